package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.Random;

import org.bitcoinj.core.AbstractBlockChain;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.StoredBlock;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.testing.FakeTxBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.telegram.StubServer;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.httpapi.bean.WalletParameters;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.StartCoin;
import org.welnotec.org.messenger.R;

/** Opens the send screens as the chat and wallet screens do, and gives the wallets and partners. */
final class SendScreens {

    static SendCoinsActivity open(int userId, boolean sendToAddress, String currency) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendCoinsActivity.class)
                .putExtra("user_id", userId).putExtra("dialog_id", (long) userId * 3)
                .putExtra("send_to_address", sendToAddress).putExtra("default_send_currency", currency);
        SendCoinsActivity activity = Robolectric.buildActivity(SendCoinsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Activity child(SendCoinsActivity activity) {
        return activity.getLocalActivityManager().getCurrentActivity();
    }

    static TextView view(Activity child, int id) {
        return (TextView) child.findViewById(id);
    }

    /** Types the text into the field and answers the colour it then shows. */
    static int type(Activity child, int id, String text) {
        TextView field = view(child, id);
        field.setText(text);
        return field.getCurrentTextColor();
    }

    static int color(int colorId) {
        return RuntimeEnvironment.getApplication().getResources().getColor(colorId);
    }

    /** Taps Send as a user can: false when the button is disabled. */
    static boolean send(Activity child) {
        TextView button = view(child, R.id.send_coins_button);
        return button.isEnabled() && shadowOf(button).checkedPerformClick();
    }

    /** The latest alert dialog shown, once there is one. */
    static ShadowAlertDialog awaitDialog() throws Exception {
        StubServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    static int newUserId() {
        return 100000 + new Random().nextInt(900000000);
    }

    static String newStartAddress() {
        return new StartWallet().getPublicAddress().toString();
    }

    static String newBtcAddress() {
        return new ECKey().toAddress(MainNetParams.get()).toString();
    }

    /** A partner whose addresses the StartChat API holds. */
    static int partner(String btcAddress, String startAddress) throws Exception {
        final int userId = newUserId();
        final ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();
        StartChatHttpManager.getInstance().updateWalletAddresses(app, userId, "partner-device", btcAddress, startAddress);
        StubServer.await(() -> StubServer.logged("address updated on"));
        final WalletParameters held = new WalletParameters();
        StartChatHttpManager.getInstance().getWalletAddresses(app, userId, app.getDeviceId_2(), held);
        StubServer.await(() -> startAddress.equals(held.getStartcoinAddress()));
        // The screens' own look-ups log the same lines.
        ShadowLog.reset();
        return userId;
    }

    /** Pays the app's START wallet through the explorer and waits until the wallet counts it. */
    static StartWallet fundStart(String amount) throws Exception {
        final StartWallet wallet = ApplicationLoader.getStartWallet();
        final StartCoin expected = wallet.getBalance(StartWallet.BalanceType.AVAILABLE).add(StartCoin.fromString(amount + " START"));
        StubServer.fund(wallet.getPublicAddress().toString(), amount);
        wallet.startSync();
        StubServer.await(() -> wallet.getBalance(StartWallet.BalanceType.AVAILABLE).compareTo(expected) == 0);
        return wallet;
    }

    /** Gives the app's BTC wallet spendable coins in a block. */
    static Wallet fundBtc(Coin value) throws Exception {
        Wallet wallet = ApplicationLoader.getWallet();
        wallet.receiveFromBlock(FakeTxBuilder.createFakeTx(MainNetParams.get(), value, wallet.currentReceiveAddress()),
                new StoredBlock(MainNetParams.get().getGenesisBlock(), BigInteger.ONE, 1),
                AbstractBlockChain.NewBlockType.BEST_CHAIN, 0);
        return wallet;
    }
}
