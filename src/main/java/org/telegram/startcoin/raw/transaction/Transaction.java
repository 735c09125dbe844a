/*
 * Holds an immutable transaction and makes its signed copy. signInputs walks the inputs and, for
 * each one, builds the signing preimage with bytesToSign and double-SHA-256 hashes it. It signs
 * that hash with the key found for the spent transaction and wraps the signature and public key in
 * a scriptSig. bytesToSign reuses TransactionGeneratorRawImpl, so the signed bytes follow the same
 * layout the transaction is serialized in. Every change returns a new Transaction, and this one is
 * left as it was.
 */
package org.telegram.startcoin.raw.transaction;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.crypto.Sha256Hash;
import org.telegram.startcoin.raw.crypto.StartCoinECKey;
import org.telegram.startcoin.raw.generator.Generator;
import org.telegram.startcoin.raw.generator.raw.TransactionGeneratorRawImpl;
import org.telegram.startcoin.raw.script.Script;

/**
 * A transaction with Bitcoin's legacy layout and signing rules.
 */
public class Transaction {

    /**
     * 0.001 START.
     */
    public static final StartCoin REFERENCE_DEFAULT_MIN_TX_FEE = new StartCoin(100000);

    private final long version;
    private final ImmutableList<TransactionInput> inputs;
    private final ImmutableList<TransactionOutput> outputs;
    private final long lockTime;

    private Transaction(long version, List<TransactionInput> inputs, List<TransactionOutput> outputs, long lockTime) {
        this.version = version;
        // Guava's copyOf makes immutable lists, so later changes to a builder's lists don't reach
        // this transaction, and a null element throws NullPointerException here.
        this.inputs = ImmutableList.copyOf(inputs);
        this.outputs = ImmutableList.copyOf(outputs);
        this.lockTime = lockTime;
    }

    public long getVersion() {
        return version;
    }

    public List<TransactionInput> getInputs() {
        return inputs;
    }

    public List<TransactionOutput> getOutputs() {
        return outputs;
    }

    public long getLockTime() {
        return lockTime;
    }

    /**
     * Returns a copy whose every input carries the script push(DER signature + hash type)
     * push(public key). Each input is signed with the key, against the script of the output it
     * spends, found in the maps under the hash of the transaction it spends.
     */
    public Transaction signInputs(ImmutableMap<Sha256Hash, StartCoinECKey> keys, ImmutableMap<Sha256Hash, Script> scripts, HashType hashType) {
        List<TransactionInput> signed = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            TransactionInput input = inputs.get(i);
            // Both maps are keyed by the spent transaction's hash alone, not by hash and output
            // index, so two inputs spending outputs of one transaction get the same key and
            // script. A missing entry throws NullPointerException naming the input index.
            StartCoinECKey key = Preconditions.checkNotNull(keys.get(input.getTxHash()), "No key for input %s", i);
            Script prevScript = Preconditions.checkNotNull(scripts.get(input.getTxHash()), "No script for input %s", i);

            // Each preimage is built from this transaction's own inputs, not from the growing
            // signed list, so signatures made earlier in the loop never enter later preimages.
            byte[] hash = org.bitcoinj.core.Sha256Hash.hashTwice(bytesToSign(i, prevScript, hashType));
            ByteArrayOutputStream sigAndType = new ByteArrayOutputStream();
            byte[] sig = key.sign(hash);
            sigAndType.write(sig, 0, sig.length);
            // One byte after the DER signature; for ALL that is 0x01.
            sigAndType.write(hashType.value);

            ByteArrayOutputStream scriptSig = new ByteArrayOutputStream();
            push(scriptSig, sigAndType.toByteArray());
            push(scriptSig, key.getPubKey());
            // copy rebuilds the input from its hash and index only; the sequence needs no copying
            // because every input reports the same constant.
            signed.add(copy(input, new Script(scriptSig.toByteArray())));
        }
        return new Transaction(version, signed, outputs, lockTime);
    }

    /**
     * The transaction with every script empty but input index's, which holds prevScript, then the
     * hash type as a 4-byte little-endian number.
     */
    private byte[] bytesToSign(int index, Script prevScript, HashType hashType) {
        // Example with three inputs and index 1: inputs 0 and 2 get empty scripts, written as the
        // length byte 00, and input 1 gets the spent output's script.
        List<TransactionInput> stripped = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i++) {
            stripped.add(copy(inputs.get(i), i == index ? prevScript : new Script(new byte[0])));
        }
        Generator<Transaction> gen = new TransactionGeneratorRawImpl();
        gen.startGen();
        gen.generate(new Transaction(version, stripped, outputs, lockTime));
        byte[] tx = gen.finishGen();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tx, 0, tx.length);
        for (int i = 0; i < 4; i++) {
            // Only the low byte of each shift reaches the stream, so ALL becomes 01 00 00 00.
            out.write(hashType.value >>> (8 * i));
        }
        return out.toByteArray();
    }

    private static TransactionInput copy(TransactionInput input, Script script) {
        return new TransactionInput.Builder().txHash(input.getTxHash()).txIndex(input.getTxIndex()).script(script).build();
    }

    /**
     * Direct push: data of up to 75 bytes (signatures and public keys always are).
     */
    private static void push(ByteArrayOutputStream out, byte[] data) {
        // Length bytes from 0x4c upward are the OP_PUSHDATA opcodes, so a bare length byte works
        // only below that; larger data throws IllegalArgumentException.
        Preconditions.checkArgument(data.length < 0x4c, "Push of %s bytes", data.length);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    public static class Builder {
        /**
         * Defaults are version 1, no inputs or outputs, and lock time 0.
         */
        private long version = 1;
        private List<TransactionInput> inputs = new ArrayList<>();
        private List<TransactionOutput> outputs = new ArrayList<>();
        private long lockTime;

        public Builder version(long version) {
            this.version = version;
            return this;
        }

        public Builder inputs(List<TransactionInput> inputs) {
            // Kept by reference until build, which copies it.
            this.inputs = inputs;
            return this;
        }

        public Builder outputs(List<TransactionOutput> outputs) {
            this.outputs = outputs;
            return this;
        }

        public Builder lockTime(long lockTime) {
            this.lockTime = lockTime;
            return this;
        }

        public Transaction build() {
            return new Transaction(version, inputs, outputs, lockTime);
        }
    }
}
