/*
 * Holds a wallet built on one EC key: the key, a confirmed balance and an estimated balance, and
 * its transactions filed by hash into unspent, spent, pending and dead pools plus one combined
 * map. Incoming transactions go through newTransaction, which moves pool entries, adds the amount
 * to one of the two balances, notifies listeners on their executors and asks the autosave manager
 * for a later save. startSync hands the wallet to a balance resolver thread and a websocket
 * listener. Persistence writes the 32 raw private key bytes and then the four pools in a fixed
 * order, which the stream constructor reads back in that same order. sendCoinsOffline spends every
 * available own output, then signs and broadcasts the result.
 */
package org.telegram.startcoin.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.telegram.messenger.FileLog;
import org.telegram.startcoin.controller.TransactionBroadcast;
import org.telegram.startcoin.controller.TransactionInfo;
import org.telegram.startcoin.controller.TransactionResolverThread;
import org.telegram.startcoin.controller.WalletBalanceResolverThread;
import org.telegram.startcoin.controller.WebSocketTransactionListener;
import org.telegram.startcoin.exception.CompletionException;
import org.telegram.startcoin.exception.InsufficientMoneyException;
import org.telegram.startcoin.listeners.ListenerRegistration;
import org.telegram.startcoin.listeners.StartWalletEventListener;
import org.telegram.startcoin.model.wallet.StartWalletFiles;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.StartCoinUtils;
import org.telegram.startcoin.raw.crypto.Sha256Hash;
import org.telegram.startcoin.raw.crypto.StartCoinECKey;
import org.telegram.startcoin.raw.generator.Generator;
import org.telegram.startcoin.raw.generator.raw.TransactionGeneratorRawImpl;
import org.telegram.startcoin.raw.script.Script;
import org.telegram.startcoin.raw.script.StandardOutputScript;
import org.telegram.startcoin.raw.transaction.HashType;
import org.telegram.startcoin.raw.transaction.Transaction;
import org.telegram.startcoin.raw.transaction.TransactionInput;
import org.telegram.startcoin.raw.transaction.TransactionOutput;

public class StartWallet implements StartTransactionBag {

    /**
     * The only key the wallet has: its public key gives the address used for ownership checks and
     * change, and its private key signs every input in sendCoinsOffline.
     */
    private ECKey privKey;

    /**
     * Sum of amounts from transactions with three or fewer confirmations (or none known), kept
     * apart from balance by newTransaction.
     */
    private StartCoin estimateBalance = StartCoin.ZERO;
    private StartCoin balance = StartCoin.ZERO;

    /**
     * The four pools are keyed by transaction hash and are the only ones written to disk; the
     * transactions map is rebuilt from them on load.
     */
    @VisibleForTesting
    Map<Sha256Hash, StartTransaction> unspent;
    @VisibleForTesting
    Map<Sha256Hash, StartTransaction> spent;
    @VisibleForTesting
    Map<Sha256Hash, StartTransaction> pending;
    @VisibleForTesting
    Map<Sha256Hash, StartTransaction> dead;
    /**
     * Union of all pools, used for getBalance and getTransactions; newTransaction adds to it but
     * nothing in this class removes from it.
     */
    protected Map<Sha256Hash, StartTransaction> transactions;

    /**
     * Transient and not part of the saved format, so init recreates it for every constructor.
     */
    private transient CopyOnWriteArrayList<ListenerRegistration<StartWalletEventListener>> eventListeners;
    /**
     * Null means autosave is off; saveLater and saveNow then do nothing, and autosaveToFile
     * refuses to run while it is set.
     */
    protected volatile StartWalletFiles vFileManager;

    private WebSocketTransactionListener transactionListener;

    /**
     * Reads the layout written by saveToFileStream: 32 private key bytes, then the unspent, spent,
     * pending and dead maps in that order.
     */
    public StartWallet(InputStream walletStream) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(walletStream);
        byte[] privKeyBytes = new byte[32];
        ois.read(privKeyBytes, 0, 32);
        // The key is rebuilt as a compressed-pubkey key, so the derived address depends on this
        // flag.
        init(ECKey.fromPrivate(privKeyBytes, true));

        try {
            unspent = (Map<Sha256Hash, StartTransaction>) ois.readObject();
            spent = (Map<Sha256Hash, StartTransaction>) ois.readObject();
            pending = (Map<Sha256Hash, StartTransaction>) ois.readObject();
            dead = (Map<Sha256Hash, StartTransaction>) ois.readObject();
        } catch (InvalidClassException ex) { //incompatible stored pools: start with empty ones
            unspent = new HashMap<Sha256Hash, StartTransaction>();
            spent = new HashMap<Sha256Hash, StartTransaction>();
            pending = new HashMap<Sha256Hash, StartTransaction>();
            dead = new HashMap<Sha256Hash, StartTransaction>();
        }

        // Pools are merged in order, so if a hash sits in several pools the dead entry wins, then
        // pending, then spent, then unspent.
        transactions = new HashMap<Sha256Hash, StartTransaction>();
        transactions.putAll(unspent);
        transactions.putAll(spent);
        transactions.putAll(pending);
        transactions.putAll(dead);
    }

    public StartWallet() {
        this(new ECKey(new SecureRandom()));
    }

    public StartWallet(ECKey privKey) {
        unspent = new HashMap<Sha256Hash, StartTransaction>();
        spent = new HashMap<Sha256Hash, StartTransaction>();
        pending = new HashMap<Sha256Hash, StartTransaction>();
        dead = new HashMap<Sha256Hash, StartTransaction>();
        transactions = new HashMap<Sha256Hash, StartTransaction>();
        init(privKey);
    }

    /**
     * Shared by both construction paths so the listener list exists whether the wallet was loaded
     * or created.
     */
    private void init(ECKey privKey) {
        eventListeners = new CopyOnWriteArrayList<>();
        this.privKey = privKey;
    }

    public Address getPublicAddress() {
        byte[] publicKeyBytes = privKey.getPubKey();
        return Address.fromPublicKey(publicKeyBytes);
    }

    public StartAddress getPrivateAddress() {
        byte[] privKeyBytes = privKey.getPrivKeyBytes();
        return new StartAddress(253, privKeyBytes);
    }

    public void setEstimateBalance(StartCoin estimateBalance) {
        this.estimateBalance = estimateBalance;
    }

    public void setBalance(StartCoin balance) {
        this.balance = balance;
    }

    public StartCoin getEstimateBalance() {
        return this.estimateBalance;
    }

    public StartCoin getBalance() {
        return this.balance;
    }

    /**
     * Writes straight over destFile, so a failure part-way leaves that file truncated; the
     * two-file overload writes to a temporary file first.
     */
    public void saveToFile(File destFile) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(destFile);
            saveToFileStream(stream);
            // Attempt to force the bits to hit the disk. In reality the OS or hard disk itself may still decide
            // to not write through to physical media for at least a few seconds, but this is the best we can do.
            stream.flush();
            stream.getFD().sync();
            // Closing here and clearing the reference stops the finally block from closing the
            // stream a second time.
            stream.close();
            stream = null;
        } catch (RuntimeException rte) {
            FileLog.e("tmessages", "Failed whilst saving wallet", rte);
            throw rte;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Only one autosave manager may exist; a second call throws IllegalStateException until
     * shutdownAutosaveAndWait clears the field.
     */
    public void autosaveToFile(File f, long delayTime, TimeUnit timeUnit) throws IOException {
        Preconditions.checkState(vFileManager == null, "Already auto saving this wallet.");
        StartWalletFiles manager = new StartWalletFiles(this, f, delayTime, timeUnit);
        this.vFileManager = manager;
    }

    /**
     * Writes and syncs temp, then renames it onto destFile, so destFile is replaced only by a
     * fully written file.
     */
    public void saveToFile(File temp, File destFile) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(temp);
            saveToFileStream(stream);
            // Attempt to force the bits to hit the disk. In reality the OS or hard disk itself may still decide
            // to not write through to physical media for at least a few seconds, but this is the best we can do.
            stream.flush();
            stream.getFD().sync();
            stream.close();
            stream = null;
            if (Utils.isWindows()) {
                // On Windows the existing file is deleted before the rename.
                File canonical = destFile.getCanonicalFile();
                if (canonical.exists() && !canonical.delete())
                    throw new IOException("Failed to delete canonical wallet file for replacement with autosave");
                if (!temp.renameTo(canonical))
                    throw new IOException("Failed to rename " + temp + " to " + canonical);
            } else if (!temp.renameTo(destFile)) {
                throw new IOException("Failed to rename " + temp + " to " + destFile);
            }
        } catch (RuntimeException rte) {
            FileLog.e("tmessages", "Failed whilst saving wallet", rte);
            throw rte;
        } catch (Exception ex) {
            FileLog.e("tmessages", "Failed whilst saving wallet", ex);
            // Rethrowing the caught Exception still compiles under the IOException clause because
            // only IOException can be thrown from the try.
            throw ex;
        } finally {
            if (stream != null) {
                stream.close();
            }
            // After a successful rename temp no longer exists, so this message fires only when a
            // save failed.
            if (temp.exists()) {
                FileLog.d("tmessages", "Temp file still exists after failed save.");
            }
        }
    }

    /**
     * The caller keeps ownership of os: it is neither closed nor synced here.
     */
    public void writeTo(OutputStream os) throws IOException {
        try {
            saveToFileStream(os);
        } catch (RuntimeException rte) {
            FileLog.e("tmessages", "Failed whilst saving wallet", rte);
            throw rte;
        } catch (Exception ex) {
            FileLog.e("tmessages", "Failed whilst saving wallet", ex);
            throw ex;
        }
    }


    /**
     * Clearing the field first means later saveLater and saveNow calls skip the manager that is
     * being shut down.
     */
    public void shutdownAutosaveAndWait() {
        if (vFileManager != null) {
            StartWalletFiles files = vFileManager;
            vFileManager = null;
            Preconditions.checkState(files != null, "Auto saving not enabled.");
            files.shutdownAndWait();
        }
    }

    /**
     * Synchronized with newTransaction so the pools can't change while they are being serialized.
     */
    public synchronized void saveToFileStream(OutputStream f) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(f);
        // The key goes in as raw bytes with no length prefix, which is why the loader reads a
        // fixed 32.
        oos.write(privKey.getPrivKeyBytes());
        oos.writeObject(unspent);
        oos.writeObject(spent);
        oos.writeObject(pending);
        oos.writeObject(dead);

        // Flushes but does not close, so saveToFile can still sync the file descriptor before
        // closing it.
        oos.flush();
    }

    public void startSync() throws URISyntaxException {
        // A new balance resolver thread is started on every call.
        new WalletBalanceResolverThread(this).start();
        if (transactionListener != null) {
            // Any earlier listener is stopped before it is replaced, so the wallet holds at most
            // one websocket listener.
            transactionListener.stopSync();
        }
        this.transactionListener = new WebSocketTransactionListener(this);
        this.transactionListener.start();
    }

    public void stopSync() {
        if (transactionListener != null) {
            transactionListener.stopSync();
        }
        // Also ends autosave, so autosaveToFile must be called again before saves resume.
        shutdownAutosaveAndWait();
    }

    /**
     * With isSync true the pools and balances are updated but no listener is told.
     */
    public synchronized void newTransaction(StartTransaction tx, boolean isSync) {
        StartCoin amount = tx.getValue(this);
        // A transaction whose value to this wallet is zero changes no pool, balance or map and
        // triggers no save.
        if (amount.getSatoshis() == 0) {
            return;
        }

        List<StartTransactionInput> inputs = tx.getMyInputs(this);
        List<StartTransactionOutput> outputs = tx.getMyOutputs(this);
        // For each own input, the transaction it spends moves from unspent to spent, and the new
        // transaction leaves pending.
        for (StartTransactionInput in : inputs) {
            Sha256Hash hash = new Sha256Hash(in.getTxid());
            StartTransaction spentTx = unspent.remove(hash);
            if (spentTx != null) {
                spent.put(hash, spentTx);
            }
            Sha256Hash txHash = tx.getHash();
            // A transaction with own inputs but no own outputs is filed straight into spent.
            if (outputs.size() == 0) {
                spent.put(txHash, tx);
            }
            pending.remove(txHash);
        }

        // Each own output files the transaction by whether that output already has a spending
        // txid: none puts it in unspent, otherwise in spent.
        for (StartTransactionOutput tout : outputs) {
            if (tout.getSpentTxId() == null) {
                unspent.put(tx.getHash(), tx);
            } else {
                spent.put(tx.getHash(), tx);
            }
        }

        // Captured before the update so listeners receive both the old and the new confirmed
        // balance.
        StartCoin oldBalance = balance;
        // balance and estimateBalance start at zero until the explorer's answer. Only more
        // than 3 confirmations counts towards balance, so 3 confirmations still goes to
        // estimateBalance.
        if (tx.getConfirmations() != null && tx.getConfirmations() > 3) {
            balance = balance.add(amount);
        } else {
            estimateBalance = estimateBalance.add(amount);
        }

        transactions.put(tx.getHash(), tx);

        if (!isSync) {
            queueOnCoinsReceived(tx, oldBalance, balance);
        }

        // Schedules a write only when autosave is on.
        saveLater();
    }

    /**
     * Returns the value of the first output whose script lists this wallet's address, or 0 if none
     * does; later matching outputs are not added.
     */
    private double getValueSentToMe(StartTransaction tx) {
        for (StartTransactionOutput tout : tx.getVout()) {
            if (tout.getScriptPubKey() != null && tout.getScriptPubKey().getAddresses().contains(getPublicAddress().toString())) {
                return tout.getValue();
            }
        }

        return 0;
    }

    /**
     * Each listener is paired with its executor; the copy-on-write list lets queueOnCoinsReceived
     * iterate while listeners are added or removed.
     */
    public void addEventListener(StartWalletEventListener listener, Executor executor) {
        eventListeners.add(new ListenerRegistration<>(listener, executor));
    }

    public boolean removeEventListener(StartWalletEventListener listener) {
        return ListenerRegistration.removeFromList(listener, eventListeners);
    }

    /**
     * Callbacks run on each listener's executor, so they may run after newTransaction has returned
     * and released the wallet lock.
     */
    protected void queueOnCoinsReceived(final StartTransaction tx, final StartCoin balance, final StartCoin newBalance) {
        for (final ListenerRegistration<StartWalletEventListener> registration : eventListeners) {
            registration.executor.execute(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onCoinsReceived(StartWallet.this, tx, balance, newBalance);
                }
            });
        }
    }

    /**
     * Walks the ids from last to first and starts one resolver thread per id not found in unspent,
     * spent or dead; pending ids are resolved again.
     */
    public synchronized void syncTransactions(String[] transactions) {
        for (int i = transactions.length; i > 0; i--) {
            String transactionId = transactions[i - 1];
            Sha256Hash hash = new Sha256Hash(transactionId);
            if (!unspent.containsKey(hash) && !spent.containsKey(hash) && !dead.containsKey(hash)) {
                TransactionResolverThread resolverThread = new TransactionResolverThread(this, transactionId, true);
                resolverThread.start();
            }
        }
    }

    /**
     * Moves a transaction between unspent and spent according to whether all its own outputs are
     * spent; a transaction in neither pool is left alone, and context is used only in the log
     * line.
     */
    private void maybeMovePool(StartTransaction tx, String context) {
        if (tx.isEveryOwnedOutputSpent(this)) {
            if (unspent.remove(tx.getHash()) != null) {
                FileLog.d("tmessages", tx.getTxid() + " " + context + " <-unspent ->spent");
                spent.put(tx.getHash(), tx);
            }
        } else {
            if (spent.remove(tx.getHash()) != null) {
                FileLog.d("tmessages", tx.getTxid() + " " + context + " <-spent ->unspent");
                unspent.put(tx.getHash(), tx);
            }
        }
    }

    protected void saveLater() {
        // The volatile field is read once into a local, so a concurrent shutdown that nulls it
        // can't cause a null dereference between the check and the call.
        StartWalletFiles files = vFileManager;
        if (files != null) {
            files.saveLater();
        }
    }

    public void saveNow() throws IOException {
        StartWalletFiles files = vFileManager;
        if (files != null) {
            files.saveNow();
        }
    }

    @Override
    public boolean isPubKeyHashMine(byte[] pubkeyHash) {
        return false;
    }

    /**
     * Compares the given string with the wallet's address string, ignoring case.
     */
    @Override
    public boolean isPubKeyMine(String pubkey) {
        return pubkey.equalsIgnoreCase(getPublicAddress().toString());
    }

    @Override
    public boolean isPayToScriptHashMine(byte[] payToScriptHash) {
        return false;
    }

    @Override
    public String toString() {
        return "StartWallet{" +
                "privKey=" + privKey +
                ", estimateBalance=" + estimateBalance +
                ", balance=" + balance +
                ", pending=" + pending +
                ", unspent=" + unspent +
                ", spent=" + spent +
                ", dead=" + dead +
                ", eventListeners=" + eventListeners +
                ", vFileManager=" + vFileManager +
                ", transactionListener=" + transactionListener +
                '}';
    }


    /**
     * <p>A SendRequest gives the wallet information about precisely how to send money to a recipient or set of recipients.</p>
     */
    public static class SendRequest {

        /**
         * Public and not final, so it can be reassigned at runtime; new requests copy it into
         * feePerKb when they are created.
         */
        public static StartCoin DEFAULT_FEE_PER_KB = Transaction.REFERENCE_DEFAULT_MIN_TX_FEE;

        /**
         * This is the core definition of a transaction send request; everything else can be derived from this!
         */
        public TransactionOutput tout;

        public boolean emptyWallet = false;

        public Address changeAddress = null;

        /** The fee to be paid for the transaction. */
        public StartCoin fee = null;

        /** Fee to pay per KB. */
        public StartCoin feePerKb = DEFAULT_FEE_PER_KB;

        public boolean ensureMinRequiredFee = true;

        public boolean signInputs = true;

        public String memo = null;

        private boolean completed;

        /**
         * Requests are made only through to().
         */
        private SendRequest() {
        }

        /**
         * <p>
         * Creates a new SendRequest to the given address for the given value.
         * </p>
         *
         */
        public static SendRequest to(Address destination, StartCoin value) {
            // The output pays value to destination through a standard output script.
            SendRequest req = new SendRequest();
            req.tout = new TransactionOutput.Builder().
                    value(value).script(StandardOutputScript.create(destination)).build();
            return req;
        }

        @Override
        public String toString() {
            // Null values are omitted, so changeAddress and fee appear only once set; tout and
            // memo are never shown.
            MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this).omitNullValues();
            helper.add("emptyWallet", emptyWallet);
            helper.add("changeAddress", changeAddress);
            helper.add("fee", fee);
            helper.add("feePerKb", feePerKb);
            helper.add("ensureMinRequiredFee", ensureMinRequiredFee);
            helper.add("signInputs", signInputs);
            return helper.toString();
        }
    }

    /**
     * Only the request's tout is read. Every own output of every unspent transaction that the
     * explorer shows unspent is spent, and the remainder of those inputs returns to our own
     * address. No fee is subtracted: with 10 gathered and 3 sent, outputs are 3 and 7, and
     * sending exactly 10 adds no change output.
     */
    public StartTransaction sendCoinsOffline(SendRequest sendRequest) throws InsufficientMoneyException {
        StartCoin outCoin = sendRequest.tout.getValue();

        // Early check against the sum of values of all stored transactions, done before any
        // outputs are gathered.
        StartCoin balance = getBalance(BalanceType.AVAILABLE);
        if (balance.compareTo(outCoin) < 0) {
            throw new InsufficientMoneyException(outCoin.subtract(balance));
        }
        Map<Sha256Hash, StartCoinECKey> signingKeys = new HashMap<Sha256Hash, StartCoinECKey>();
        Map<Sha256Hash, Script> signingScripts = new HashMap<Sha256Hash, Script>();
        List<TransactionInput> inputs = new ArrayList<>();
        StartCoin gathered = StartCoin.ZERO;
        // The lock covers only the read of unspent; signing and the network broadcast run without
        // holding it.
        synchronized (this) {
            for (StartTransaction tr: unspent.values()) {
                Sha256Hash txHash = Sha256Hash.fromHexString(tr.getTxid());
                List<StartTransactionOutput> outs = tr.getMyOutputs(this);
                for (StartTransactionOutput out: outs) {
                    if (!out.isAvailableForSpending()) {
                        continue;
                    }
                    gathered = gathered.add(out.getValueCoin());
                    inputs.add(
                                new TransactionInput.Builder().txHash(txHash).txIndex(out.getN()).build()
                    );
                    // Keys and scripts are mapped by source transaction hash, so several outputs
                    // of one transaction share one entry, all using the wallet key and the
                    // wallet's own address script.
                    signingKeys.put(txHash, new StartCoinECKey(privKey.getPrivKey()));
                    signingScripts.put(txHash, StandardOutputScript.create(getPublicAddress()));
                }
            }
        }
        // The gathered amount can be below the earlier balance, since only outputs marked
        // available for spending count.
        if (gathered.compareTo(outCoin) < 0) {
            throw new InsufficientMoneyException(outCoin.subtract(gathered));
        }
        List<TransactionOutput> outputs = new ArrayList<>();
        outputs.add(sendRequest.tout);

        StartCoin remain = gathered.subtract(outCoin);
        if (remain.getSatoshis() > 0) {
            outputs.add(new TransactionOutput.Builder()
                    .value(remain)
                    .script(StandardOutputScript.create(getPublicAddress()))
                    .build());
        }

        // Built with version 1 and lockTime 0, meaning no time lock.
        Transaction trans = new Transaction.Builder().
            version(1)
            .inputs(inputs)
            .outputs(outputs)
            .lockTime(0)
            .build();

        Generator<Transaction> gen = new TransactionGeneratorRawImpl();
        // Signing returns the transaction that replaces trans, and it must come before generation
        // so the serialized bytes carry the signatures.
        trans = trans.signInputs(ImmutableMap.copyOf(signingKeys), ImmutableMap.copyOf(signingScripts), HashType.ALL);

        gen.startGen();
        gen.generate(trans);
        // The serialized transaction is sent as a hex string.
        String rawSigned = StartCoinUtils.bytesToHexString(gen.finishGen());
        TransactionInfo transactionInfo = TransactionBroadcast.broadcast(rawSigned);
        if (transactionInfo == null) {
            // A null broadcast result is reported as CompletionException, leaving the pools
            // unchanged.
            throw new CompletionException();
        }
        // The returned transaction is fetched again by txid, but it is not added to any pool here.
        StartTransaction tr = new TransactionResolverThread().getTransaction(transactionInfo.getTxid());
        if (tr == null) {
            throw new CompletionException();
        }
        return tr;
    }

    public enum BalanceType {
        ESTIMATED,
        AVAILABLE
    }

    /**
     * Sums getValue(this) over every stored transaction, whatever its pool.
     */
    public synchronized StartCoin getBalance(BalanceType balanceType) {
        StartCoin myCoin = StartCoin.ZERO;
        for (StartTransaction tr: transactions.values()) {
            myCoin = myCoin.add(tr.getValue(this));
        }

        return myCoin;
    }

    /**
     * Returns a new sorted set, so changing it does not change the wallet.
     */
    public synchronized Set<StartTransaction> getTransactions() {
        TreeSet<StartTransaction> result = new TreeSet<>(new StartTransactionComparator());
        result.addAll(transactions.values());
        return result;
    }

    /**
     * Orders newest first: with times 200 and 100, the 200 transaction comes first. A null time
     * sorts after any set time, and because 0 is never returned, the TreeSet keeps transactions
     * even when their times are equal.
     */
    class StartTransactionComparator implements Comparator<StartTransaction> {

        @Override
        public int compare(StartTransaction a, StartTransaction b) {
            // When both times are null this returns 1, so the relative order of two undated
            // transactions depends on the order they are inserted.
            if (a.getTime() == null) {
                return 1;
            } else if (b.getTime() == null) {
                return -1;
            }

            if (a.getTime() >= b.getTime()) {
                return -1;
            }

            return 1;
        }
    }

}
