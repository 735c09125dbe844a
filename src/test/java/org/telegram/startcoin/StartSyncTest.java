package org.telegram.startcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bitcoinj.core.ECKey;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.StubServer;
import org.telegram.startcoin.controller.TransactionResolverThread;
import org.telegram.startcoin.listeners.StartWalletEventListener;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;

@RunWith(RobolectricTestRunner.class)
public class StartSyncTest {

    private final StartWallet wallet = new StartWallet();
    private final String address = wallet.getPublicAddress().toString();

    @After
    public void stopSync() {
        wallet.stopSync();
    }

    private long available() {
        return wallet.getBalance(StartWallet.BalanceType.AVAILABLE).getSatoshis();
    }

    @Test
    public void syncPicksUpBalanceAndHistory() throws Exception {
        String txid = StubServer.fund(address, "1.5");
        wallet.startSync();
        StubServer.await(() -> wallet.getTransactions().size() == 1);
        assertEquals(txid, wallet.getTransactions().iterator().next().getTxid());
        assertEquals(150000000L, available());
    }

    @Test
    public void transactionFundedWhileConnectedComesThroughTheSocket() throws Exception {
        final Set<String> received = ConcurrentHashMap.newKeySet();
        wallet.addEventListener(new Heard(received), Runnable::run);
        wallet.startSync();

        // The socket's connection can't be seen, so the address is paid until an event arrives.
        final Set<String> funded = new HashSet<>();
        final int[] polls = {0};
        StubServer.await(() -> {
            if (polls[0]++ % 40 == 0) {
                funded.add(StubServer.fund(address, "0.1"));
            }
            return !received.isEmpty();
        });
        assertTrue(funded.containsAll(received));
    }

    @Test
    public void transactionHeardBeforeTheFirstBalanceIsKept() throws Exception {
        String txid = StubServer.fund(address, "0.3");
        // What a socket event starts, here before any balance came from the explorer.
        new TransactionResolverThread(wallet, txid).run();
        assertEquals(30000000L, available());
    }

    @Test
    public void sendCoinsOfflineIsSpentOnTheExplorer() throws Exception {
        StubServer.fund(address, "2");
        wallet.startSync();
        StubServer.await(() -> available() == 200000000L);

        String recipient = Address.fromPublicKey(new ECKey().getPubKey()).toString();
        StartTransaction tx = wallet.sendCoinsOffline(StartWallet.SendRequest.to(
                Address.fromAddressString(recipient), StartCoin.fromString("0.5 START")));
        assertEquals(-50000000L, tx.getValue(wallet).getSatoshis());
        assertEquals(50000000L, StubServer.explorer("/api/addr/" + recipient).get("balanceSat").asLong());
        assertEquals(150000000L, StubServer.explorer("/api/addr/" + address).get("balanceSat").asLong());
    }

    /** Records the txid of every transaction the wallet says it received. */
    private static class Heard implements StartWalletEventListener {
        private final Set<String> txids;

        Heard(Set<String> txids) {
            this.txids = txids;
        }

        @Override
        public void onCoinsReceived(StartWallet wallet, StartTransaction tx, StartCoin prevBalance, StartCoin newBalance) {
            txids.add(tx.getTxid());
        }

        @Override
        public void onCoinsSent(StartWallet wallet, StartTransaction tx, double prevBalance, double newBalance) {
        }

        @Override
        public void onWalletChanged(StartWallet wallet) {
        }

        @Override
        public void onKeysAdded(List<ECKey> keys) {
        }
    }
}
