/*
 * Tests StartWallet against the stub explorer, which funds addresses, accepts broadcasts and
 * reports balances. Each test makes a fresh key and wallet. Tests that sync start it and wait with
 * StubServer.await, and stopSync runs after every test. Amounts are in START, with 1 START =
 * 100000000 satoshis, so "1.5" is 150000000. Later tests send with sendCoinsOffline and check the
 * explorer's balances. The last one builds raw transactions with pay() so the wallet's history
 * holds outputs partly spent elsewhere.
 */
package org.telegram.startcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;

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
import org.telegram.startcoin.controller.TransactionBroadcast;
import org.telegram.startcoin.controller.TransactionResolverThread;
import org.telegram.startcoin.exception.InsufficientMoneyException;
import org.telegram.startcoin.listeners.StartWalletEventListener;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.StartCoinUtils;
import org.telegram.startcoin.raw.crypto.Sha256Hash;
import org.telegram.startcoin.raw.crypto.StartCoinECKey;
import org.telegram.startcoin.raw.generator.Generator;
import org.telegram.startcoin.raw.generator.raw.TransactionGeneratorRawImpl;
import org.telegram.startcoin.raw.script.StandardOutputScript;
import org.telegram.startcoin.raw.transaction.HashType;
import org.telegram.startcoin.raw.transaction.Transaction;
import org.telegram.startcoin.raw.transaction.TransactionInput;
import org.telegram.startcoin.raw.transaction.TransactionOutput;

@RunWith(RobolectricTestRunner.class)
public class StartSyncTest {

    private final ECKey key = new ECKey();
    /**
     * The wallet is built on key, so pay(key, ...) can spend this wallet's outputs without going
     * through it.
     */
    private final StartWallet wallet = new StartWallet(key);
    private final String address = wallet.getPublicAddress().toString();

    /**
     * Runs after every test, including those that never called startSync.
     */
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
        // The 1.5 START funded gives 150000000 available satoshis once the single funding
        // transaction is in the history.
        assertEquals(150000000L, available());
    }

    @Test
    public void transactionFundedWhileConnectedComesThroughTheSocket() throws Exception {
        final Set<String> received = ConcurrentHashMap.newKeySet();
        // Runnable::run as the executor calls the listener on whichever thread fires the event,
        // which is why the set is concurrent.
        wallet.addEventListener(new Heard(received), Runnable::run);
        wallet.startSync();

        // The socket's connection can't be seen, so the address is paid until an event arrives.
        final Set<String> funded = new HashSet<>();
        final int[] polls = {0};
        StubServer.await(() -> {
            // The first poll funds at once; after that, every 40th poll pays again, at least 2 s
            // apart with the 50 ms sleep, until an event arrives.
            if (polls[0]++ % 40 == 0) {
                funded.add(StubServer.fund(address, "0.1"));
            }
            return !received.isEmpty();
        });
        // Every received txid must be one of the fundings made here; extra fundings that were not
        // heard are allowed.
        assertTrue(funded.containsAll(received));
    }

    @Test
    public void transactionHeardBeforeTheFirstBalanceIsKept() throws Exception {
        String txid = StubServer.fund(address, "0.3");
        // What a socket event starts, here before any balance came from the explorer.
        new TransactionResolverThread(wallet, txid).run();
        // run() was called directly on the test thread, so the 0.3 START, 30000000 satoshis, are
        // in the balance when it returns, with no sync started.
        assertEquals(30000000L, available());
    }

    @Test
    public void sendCoinsOfflineIsSpentOnTheExplorer() throws Exception {
        StubServer.fund(address, "2");
        wallet.startSync();
        // The send needs the 2 START to be available first.
        StubServer.await(() -> available() == 200000000L);

        String recipient = Address.fromPublicKey(new ECKey().getPubKey()).toString();
        StartTransaction tx = wallet.sendCoinsOffline(StartWallet.SendRequest.to(
                Address.fromAddressString(recipient), StartCoin.fromString("0.5 START")));
        // The transaction's value for this wallet is the 0.5 START that left it, as minus
        // 50000000.
        assertEquals(-50000000L, tx.getValue(wallet).getSatoshis());
        assertEquals(50000000L, StubServer.explorer("/api/addr/" + recipient).get("balanceSat").asLong());
        // 150000000 stay with the sender: 2 funded minus 0.5 sent, with the remainder back at the
        // same address and no fee taken.
        assertEquals(150000000L, StubServer.explorer("/api/addr/" + address).get("balanceSat").asLong());
    }

    @Test
    public void sendSpendsOnlyWhatTheExplorerShowsUnspentAndReturnsTheirRemainder() throws Exception {
        // Someone pays this address twice in one transaction; a copy of the wallet elsewhere
        // spends the first output, and this wallet then hears the payment.
        ECKey payer = new ECKey();
        // The payer's address gets 3 START, which pay() then spends from output 0 of the funding
        // transaction.
        String funding = StubServer.fund(Address.fromPublicKey(payer.getPubKey()).toString(), "3");
        // paid has output 0 of 1 START and output 1 of 2 START, both to this wallet's address.
        String paid = pay(payer, funding, address, "1", address, "2");
        String recipient = Address.fromPublicKey(new ECKey().getPubKey()).toString();
        // Output 0 is spent straight through the explorer with the same key, so the wallet itself
        // never sees that spend.
        pay(key, paid, recipient, "1");
        // Only now does the wallet learn of paid, whose output 0 is already spent.
        wallet.newTransaction(new TransactionResolverThread().getTransaction(paid), true);

        // Its net value still counts 3 START, but only 2 are left to spend.
        try {
            wallet.sendCoinsOffline(StartWallet.SendRequest.to(Address.fromAddressString(recipient), StartCoin.fromString("2.5 START")));
            fail();
        } catch (InsufficientMoneyException e) {
            // Asking 2.5 against the 2 START of output 1 leaves 0.5 START, 50000000 satoshis,
            // missing.
            assertEquals(50000000L, e.missing.getSatoshis());
        }
        wallet.sendCoinsOffline(StartWallet.SendRequest.to(Address.fromAddressString(recipient), StartCoin.fromString("1.5 START")));
        // The recipient holds 1 from the outside spend plus 1.5 from this send, 250000000; this
        // address keeps the 0.5 START remainder.
        assertEquals(250000000L, StubServer.explorer("/api/addr/" + recipient).get("balanceSat").asLong());
        assertEquals(50000000L, StubServer.explorer("/api/addr/" + address).get("balanceSat").asLong());
    }

    /** Spends output 0 of prev from the key's address to the addresses and amounts given; answers the txid. */
    private static String pay(ECKey from, String prev, String... addressesAndAmounts) {
        // The output spent is always index 0 of prev, which must pay the key's address for the
        // signature to match.
        Sha256Hash hash = new Sha256Hash(prev);
        List<TransactionOutput> outputs = new ArrayList<>();
        for (int i = 0; i < addressesAndAmounts.length; i += 2) {
            outputs.add(StartWallet.SendRequest.to(Address.fromAddressString(addressesAndAmounts[i]),
                    StartCoin.fromString(addressesAndAmounts[i + 1] + " START")).tout);
        }
        // The signing maps are keyed by the previous transaction's hash, and the script signed
        // against is the standard output script of the key's own address.
        Transaction tx = new Transaction.Builder().version(1)
                .inputs(Collections.singletonList(new TransactionInput.Builder().txHash(hash).txIndex(0).build()))
                .outputs(outputs).lockTime(0).build()
                .signInputs(ImmutableMap.of(hash, new StartCoinECKey(from.getPrivKey())),
                        ImmutableMap.of(hash, StandardOutputScript.create(Address.fromPublicKey(from.getPubKey()))), HashType.ALL);
        Generator<Transaction> gen = new TransactionGeneratorRawImpl();
        gen.startGen();
        gen.generate(tx);
        // The generator serializes the signed transaction, the hex is broadcast through the
        // explorer, and the explorer's txid is returned.
        return TransactionBroadcast.broadcast(StartCoinUtils.bytesToHexString(gen.finishGen())).getTxid();
    }

    /** Records the txid of every transaction the wallet says it received. */
    private static class Heard implements StartWalletEventListener {
        private final Set<String> txids;

        Heard(Set<String> txids) {
            this.txids = txids;
        }

        @Override
        public void onCoinsReceived(StartWallet wallet, StartTransaction tx, StartCoin prevBalance, StartCoin newBalance) {
            // Only received coins are recorded; the other callbacks do nothing.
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
