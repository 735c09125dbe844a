/*
 * Fetches the wallet's address summary on a background thread and copies it into the wallet. First
 * the confirmed balance, then the unconfirmed balance as the estimate, then the id list for
 * syncing. Fetch and parse errors are thrown before any setter runs, so a failure leaves the
 * wallet unchanged and only prints a trace.
 */
package org.telegram.startcoin.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.telegram.startcoin.model.StartWallet;

/**
 * Retrieve total wallet balance
 */
public class WalletBalanceResolverThread extends Thread {
    private final String GET_WALLET_BALANCE_URL  = "https://explorer.startcoin.org/api/addr/%s";

    private final StartWallet wallet;

    public WalletBalanceResolverThread(StartWallet wallet) {
        super("WalletBalanceResolverThread");
        this.wallet = wallet;
    }

    @Override
    public void run() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The wallet's public address is inserted without URL encoding.
            URL url = new URL(String.format(GET_WALLET_BALANCE_URL, wallet.getPublicAddress()));
            WalletBalance walletBalance = mapper.readValue(url, WalletBalance.class);
            wallet.setBalance(walletBalance.getBalanceCoins());
            // The unconfirmed figure becomes the wallet's estimate balance, not a separate pending
            // amount.
            wallet.setEstimateBalance(walletBalance.getUnconfirmedBalanceCoins());
            // Runs after both balances are set. The array is passed as is and is null if the
            // response had no transactions field.
            wallet.syncTransactions(walletBalance.getTransactions());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
