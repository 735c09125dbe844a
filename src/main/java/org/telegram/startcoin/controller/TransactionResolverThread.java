/*
 * Fetches one transaction's details from the explorer's JSON API on a background thread and hands
 * the parsed StartTransaction to the wallet. run resolves the id given at construction.
 * getTransaction does the actual fetch and can also be called directly, with no wallet involved.
 * The isSync flag is passed to the wallet unchanged, which lets it tell newly received
 * transactions apart from synced ones.
 */
package org.telegram.startcoin.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;

/**
 * Retrieve transaction details by transaction id
 */
public class TransactionResolverThread extends Thread {

    /**
     * The %s is replaced by the transaction id exactly as given, without URL encoding.
     */
    private final String GET_TRANSACTION_DETAILS_URL  = "https://explorer.startcoin.org/api/tx/%s";

    private final StartWallet wallet;

    private final boolean isSync;
    private final String transactionId;

    public TransactionResolverThread() {
        super();
        this.wallet = null;
        this.isSync = false;
        this.transactionId = null;
    }

    /**
     * Transaction resolver for newly received transactions
     */
    public TransactionResolverThread(StartWallet wallet, String transactionId) {
        // New-transaction form: isSync defaults to false.
        super("TransactionResolverThread");
        this.wallet = wallet;
        this.isSync = false;
        this.transactionId = transactionId;
    }

    /**
     * Transaction resolver for synced transactions
     */
    public TransactionResolverThread(StartWallet wallet, String transactionId, boolean isSync) {
        super("TransactionResolverThread");
        this.wallet = wallet;
        this.isSync = isSync;
        this.transactionId = transactionId;
    }

    @Override
    public void run() {
        // A null tx means fetching or parsing failed. The wallet is never told, so that
        // transaction is silently dropped.
        StartTransaction tx = getTransaction(transactionId);
        if (tx != null) {
            wallet.newTransaction(tx, isSync);
        }
    }

    /**
     * readValue opens the URL and parses the whole response into a StartTransaction. The catches
     * go from subclass to superclass. MalformedURLException, JsonMappingException and
     * JsonParseException all extend IOException, so they must come before it or the code would not
     * compile. Every caught case prints the trace and returns null.
     */
    public StartTransaction getTransaction(String txId) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            URL url = new URL(String.format(GET_TRANSACTION_DETAILS_URL, txId));
            return mapper.readValue(url, StartTransaction.class);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
