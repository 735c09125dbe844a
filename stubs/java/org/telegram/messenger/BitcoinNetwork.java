package org.telegram.messenger;

import com.google.common.util.concurrent.SettableFuture;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionBroadcast;
import org.bitcoinj.core.TransactionBroadcaster;
import org.bitcoinj.core.Wallet;

/**
 * Stand-in for the Bitcoin peer network, which is not rebuilt here: a broadcast transaction comes
 * back to the wallet as pending, as a sent one waits there (one the wallet holds already changes
 * nothing), and the broadcast completes with it.
 */
public class BitcoinNetwork implements TransactionBroadcaster {

    private final Wallet wallet;

    public BitcoinNetwork(Wallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public TransactionBroadcast broadcastTransaction(Transaction tx) {
        wallet.receivePending(tx, null);
        SettableFuture<Transaction> future = SettableFuture.create();
        future.set(tx);
        return TransactionBroadcast.createMockBroadcast(tx, future);
    }
}
