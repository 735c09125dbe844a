/*
 * Starts the app: publishes the application context, wraps the default preferences in the Bitcoin
 * settings, loads or creates both wallets from private files, starts the START sync and sends both
 * receive addresses to the server when a user is logged in. Each wallet is saved at once and then
 * autosaved to its file. Static fields hold the live wallets, so swapping one goes through
 * replaceWallet or replaceStartWallet, which stop the old wallet's work first.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.store.UnreadableWalletException;
import org.telegram.bitcoin.Configuration;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.startcoin.model.StartWallet;

/**
 * The application: holds the Bitcoin and START wallets, kept in the app's files and autosaved,
 * the device id and the Bitcoin settings, and runs the START sync.
 */
public class ApplicationLoader extends Application {

    private static final String BITCOIN_WALLET_FILE = "bitcoin.wallet";
    private static final String STARTCOIN_WALLET_FILE = "startcoin.wallet";
    private static final long AUTOSAVE_DELAY_MS = 1000;

    /**
     * Set first in onCreate, before any code here uses the static helpers that read it.
     */
    public static volatile Context applicationContext;

    /**
     * Volatile, so other threads see a replaced wallet at once.
     */
    private static volatile Wallet wallet;
    private static volatile StartWallet startWallet;

    private Configuration config;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        config = new Configuration(preferences);
        try {
            // Any load error stops start-up, since the later steps use both wallets.
            loadWallets();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load wallets", e);
        }
        // Must come after loadWallets, because the sync and the address upload use both wallets.
        startBlockchainService(false);
        publishWalletAddresses();
    }

    public static Wallet getWallet() {
        return wallet;
    }

    public static StartWallet getStartWallet() {
        return startWallet;
    }

    public Configuration getBitCoinConfig() {
        return config;
    }

    /**
     * Returns a random UUID made on the first call and stored as device_id. commit() writes it
     * before returning, so later calls get the same value.
     */
    public String getDeviceId_2() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).commit();
        }
        return deviceId;
    }

    private void loadWallets() throws IOException, ClassNotFoundException, UnreadableWalletException {
        File walletFile = getFileStreamPath(BITCOIN_WALLET_FILE);
        Wallet btcWallet;
        // A missing file means first run, which gets a fresh main-network wallet.
        if (walletFile.exists()) {
            btcWallet = Wallet.loadFromFile(walletFile);
        } else {
            btcWallet = new Wallet(MainNetParams.get());
        }
        useWallet(btcWallet);

        File startWalletFile = getFileStreamPath(STARTCOIN_WALLET_FILE);
        StartWallet loaded;
        if (startWalletFile.exists()) {
            InputStream in = new FileInputStream(startWalletFile);
            try {
                loaded = new StartWallet(in);
            } finally {
                in.close();
            }
        } else {
            loaded = new StartWallet();
        }
        useStartWallet(loaded);
    }

    private void useWallet(Wallet newWallet) throws IOException {
        File walletFile = getFileStreamPath(BITCOIN_WALLET_FILE);
        // Saved right away so the file exists before autosave starts; autosave then writes changes
        // after the delay.
        newWallet.saveToFile(walletFile);
        newWallet.autosaveToFile(walletFile, AUTOSAVE_DELAY_MS, TimeUnit.MILLISECONDS, null);
        newWallet.setTransactionBroadcaster(new BitcoinNetwork(newWallet));
        // Published last, so readers see the wallet only once it is saved and wired to the
        // network.
        wallet = newWallet;
    }

    private void useStartWallet(StartWallet newWallet) throws IOException {
        File walletFile = getFileStreamPath(STARTCOIN_WALLET_FILE);
        // Passes a .tmp sibling of the wallet file as the temporary file for the save.
        newWallet.saveToFile(new File(walletFile.getPath() + ".tmp"), walletFile);
        newWallet.autosaveToFile(walletFile, AUTOSAVE_DELAY_MS, TimeUnit.MILLISECONDS);
        startWallet = newWallet;
    }

    /**
     * The new wallet becomes the app's, saved and autosaved in place of the old one.
     */
    public void replaceWallet(Wallet newWallet) throws IOException {
        // The old wallet's autosave is stopped and drained first, so it cannot write the same file
        // after the new wallet takes it over.
        wallet.shutdownAutosaveAndWait();
        useWallet(newWallet);
        publishWalletAddresses();
    }

    public void replaceStartWallet(StartWallet newWallet) throws IOException {
        // The old wallet stops syncing before the new one starts.
        startWallet.stopSync();
        useStartWallet(newWallet);
        startBlockchainService(false);
        publishWalletAddresses();
    }

    /**
     * Starts (or restarts) the START wallet's sync with the block explorer.
     */
    public void startBlockchainService(boolean cancelCoinsReceived) {
        // A bad sync URI is only logged, and the app keeps running without sync.
        try {
            startWallet.startSync();
        } catch (URISyntaxException e) {
            FileLog.e("tmessages", "cannot start startcoin sync", e);
        }
    }

    private void publishWalletAddresses() {
        TLRPC.User user = UserConfig.getCurrentUser();
        // With no logged-in user, nothing is sent.
        if (user != null) {
            StartChatHttpManager.getInstance().updateWalletAddresses(this, user.id, getDeviceId_2(),
                    wallet.currentReceiveAddress().toString(), startWallet.getPublicAddress().toString());
        }
    }
}
