/*
 * Exercises StartWallet's handling of explorer transactions: how they are sorted into the unspent
 * and spent pools, which confirmations count toward each balance, the order they are listed in,
 * the insufficient-money error, balance reads racing with additions, and a save followed by a
 * load. JUnit builds a new instance for every test method, so each test starts from a fresh wallet
 * with zero balances. `me` is that wallet's address and `other` is the address of an unrelated new
 * key. The tx helper writes each transaction as the explorer's JSON and parses it with Jackson, so
 * it goes through the same path as real data.
 */
package org.telegram.startcoin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.ECKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telegram.startcoin.exception.InsufficientMoneyException;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.crypto.Sha256Hash;

public class StartWalletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Field initializers run in textual order, so the wallet exists before `me` reads its address.
     */
    private final StartWallet wallet = newWallet();
    private final String me = wallet.getPublicAddress().toString();
    private final String other = Address.fromPublicKey(new ECKey().getPubKey()).toString();

    /**
     * Both balances start at zero, so each asserted balance counts up from nothing.
     */
    private static StartWallet newWallet() {
        StartWallet wallet = new StartWallet();
        wallet.setBalance(StartCoin.ZERO);
        wallet.setEstimateBalance(StartCoin.ZERO);
        return wallet;
    }

    /**
     * Repeats the character 64 times, the length of a SHA-256 hash in hex; for example 'a' gives
     * "aaa…a", which Sha256Hash can parse back.
     */
    private static String id(char c) {
        return Strings.repeat(String.valueOf(c), 64);
    }

    /** As the explorer sends it; vin entries are "spentTxid:addr:value", vout entries "addr:value". */
    private static StartTransaction tx(char txid, Long confirmations, Long time, String vin, String vout) throws IOException {
        List<String> ins = new ArrayList<>();
        // An empty vin gives no inputs; without this guard, "".split(" ") yields one empty entry
        // and f[1] would be out of range.
        for (String in : vin.isEmpty() ? new String[0] : vin.split(" ")) {
            String[] f = in.split(":");
            // Every input refers to output 0 of the transaction named by its letter, so "a:…"
            // spends the first output listed in tx a.
            ins.add("{'txid':'" + id(f[0].charAt(0)) + "','vout':0,'addr':'" + f[1] + "','value':" + f[2] + "}");
        }
        List<String> outs = new ArrayList<>();
        for (String out : vout.split(" ")) {
            String[] f = out.split(":");
            // n is taken from outs.size() before the add, so outputs are numbered 0, 1, … in the
            // order written; vout must not be empty.
            outs.add("{'value':" + f[1] + ",'n':" + outs.size() + ",'scriptPubKey':{'addresses':['" + f[0] + "'],'type':'pubkeyhash'}}");
        }
        // A null confirmations or time concatenates as the JSON literal null, which is how the
        // undated and unconfirmed cases are built.
        String json = "{'txid':'" + id(txid) + "','confirmations':" + confirmations + ",'time':" + time
                + ",'vin':[" + String.join(",", ins) + "],'vout':[" + String.join(",", outs) + "]}";
        // The JSON is written with single quotes to avoid escaping and swapped to double quotes
        // just before parsing; ids and addresses contain no quote characters.
        return new ObjectMapper().readValue(json.replace('\'', '"'), StartTransaction.class);
    }

    @Test
    public void spendingOurOutputMovesItsTransactionToSpent() throws IOException {
        wallet.newTransaction(tx('a', 5L, 100L, "", me + ":2.0 " + other + ":1.0"), true);
        assertTrue(wallet.unspent.containsKey(new Sha256Hash(id('a'))));

        // b spends output 0 of a, which is the 2.0 paid to `me`, so a leaves the unspent pool and
        // both a and b end up in spent.
        wallet.newTransaction(tx('b', 1L, 200L, "a:" + me + ":2.0", other + ":1.9"), true);
        assertTrue(wallet.unspent.isEmpty());
        assertEquals(2, wallet.spent.size());
        assertTrue(wallet.spent.containsKey(new Sha256Hash(id('a'))) && wallet.spent.containsKey(new Sha256Hash(id('b'))));
    }

    @Test
    public void transactionOfZeroValueToUsIsDropped() throws IOException {
        // The input and the output both belong to `other`, so the wallet neither pays nor receives
        // anything here and must keep no record of it.
        wallet.newTransaction(tx('a', 5L, 100L, "c:" + other + ":2.0", other + ":1.0"), false);
        assertTrue(wallet.getTransactions().isEmpty() && wallet.unspent.isEmpty() && wallet.spent.isEmpty());
        assertEquals(0L, wallet.getBalance().getSatoshis());
    }

    @Test
    public void onlyMoreThanThreeConfirmationsCountToBalance() throws IOException {
        // Only a (4 confirmations) passes the "more than three" rule, so the balance is 1.0 START
        // = 100000000; the estimate holds b and c, 0.1 + 0.2 = 30000000.
        wallet.newTransaction(tx('a', 4L, 100L, "", me + ":1.0"), true);
        wallet.newTransaction(tx('b', 3L, 200L, "", me + ":0.1"), true);
        wallet.newTransaction(tx('c', null, null, "", me + ":0.2"), true);
        assertEquals(100000000L, wallet.getBalance().getSatoshis());
        assertEquals(30000000L, wallet.getEstimateBalance().getSatoshis());
    }

    @Test
    public void transactionsComeNewestFirstThenUndated() throws IOException {
        // The transactions arrive in the order 100, undated, 200, but they must be listed as 200,
        // 100, then undated.
        wallet.newTransaction(tx('a', 4L, 100L, "", me + ":1.0"), true);
        wallet.newTransaction(tx('b', 4L, null, "", me + ":1.0"), true);
        wallet.newTransaction(tx('c', 4L, 200L, "", me + ":1.0"), true);
        List<Long> times = new ArrayList<>();
        for (StartTransaction tx : wallet.getTransactions()) {
            times.add(tx.getTime());
        }
        assertEquals(200L, (long) times.get(0));
        assertEquals(100L, (long) times.get(1));
        assertNull(times.get(2));
    }

    @Test
    public void sendingMoreThanTheBalanceThrows() throws IOException {
        wallet.newTransaction(tx('a', 4L, 100L, "", me + ":1.0"), true);
        try {
            // Requesting 2.5 START against 1.0 available leaves exactly 1.5 = 150000000 missing.
            wallet.sendCoinsOffline(StartWallet.SendRequest.to(Address.fromAddressString(other), StartCoin.fromString("2.5 START")));
            fail();
        } catch (InsufficientMoneyException e) {
            assertEquals(150000000L, e.missing.getSatoshis());
        }
    }

    @Test
    public void balanceIsReadWhileTheListenerAddsTransactions() throws Exception {
        final List<StartTransaction> arriving = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // All 2000 would share the id "aaa…" from tx('a'), so setTxid replaces it with the
            // index as 64 hex digits (255 becomes "00…0ff") to keep them distinct.
            StartTransaction tx = tx('a', 5L, (long) i, "", me + ":1.0");
            tx.setTxid(String.format("%064x", i));
            arriving.add(tx);
        }
        // The main thread keeps reading the balance while this thread adds transactions; a read
        // that throws fails the test, and the final sum of 2000 coins shows that no addition was
        // lost.
        Thread listener = new Thread(() -> arriving.forEach(tx -> wallet.newTransaction(tx, true)));
        listener.start();
        while (listener.isAlive()) {
            wallet.getBalance(StartWallet.BalanceType.AVAILABLE);
        }
        assertEquals(2000 * 100000000L, wallet.getBalance(StartWallet.BalanceType.AVAILABLE).getSatoshis());
    }

    @Test
    public void savedWalletLoadsWithSameAddressAndPools() throws Exception {
        wallet.newTransaction(tx('a', 5L, 100L, "", me + ":2.0"), true);
        wallet.newTransaction(tx('b', 5L, 200L, "", me + ":1.0"), true);
        // c spends b's output to `me`, so the saved wallet has both pools populated.
        wallet.newTransaction(tx('c', 5L, 300L, "b:" + me + ":1.0", other + ":1.0"), true);
        File file = new File(folder.getRoot(), "start.wallet");
        // With a one-hour autosave delay, only saveNow writes the file, and the shutdown waits for
        // that write to finish before the folder is checked.
        wallet.autosaveToFile(file, 1, TimeUnit.HOURS);
        wallet.saveNow();
        wallet.shutdownAutosaveAndWait();
        assertEquals(1, folder.getRoot().list().length);

        FileInputStream in = new FileInputStream(file);
        // Loading from the stream must restore the same key (shown by the same address) and the
        // same pool keys.
        StartWallet loaded = new StartWallet(in);
        in.close();
        assertEquals(me, loaded.getPublicAddress().toString());
        assertEquals(wallet.unspent.keySet(), loaded.unspent.keySet());
        assertEquals(wallet.spent.keySet(), loaded.spent.keySet());
        assertEquals(3, loaded.getTransactions().size());
    }
}
