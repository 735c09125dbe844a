/*
 * Describes one transaction input as an immutable value built through Builder. Because
 * Builder.script is package-private, the signing code in this package is what produces a copy with
 * a scriptSig set.
 */
package org.telegram.startcoin.raw.transaction;

import com.google.common.base.Preconditions;

import org.telegram.startcoin.raw.crypto.Sha256Hash;
import org.telegram.startcoin.raw.script.Script;

/**
 * Spends output txIndex of transaction txHash. The script (scriptSig) is empty until the
 * transaction is signed; the sequence is always 0xffffffff.
 */
public class TransactionInput {

    private static final long SEQUENCE_FINAL = 0xffffffffL;

    private final Sha256Hash txHash;
    private final int txIndex;
    private final Script script;

    private TransactionInput(Builder builder) {
        // A missing hash fails at build with NullPointerException; txIndex defaults to 0 and the
        // script to an empty one.
        this.txHash = Preconditions.checkNotNull(builder.txHash, "txHash");
        this.txIndex = builder.txIndex;
        this.script = builder.script;
    }

    public Sha256Hash getTxHash() {
        return txHash;
    }

    public int getTxIndex() {
        return txIndex;
    }

    public Script getScript() {
        return script;
    }

    public long getSequence() {
        return SEQUENCE_FINAL;
    }

    public static class Builder {
        private Sha256Hash txHash;
        private int txIndex;
        private Script script = new Script(new byte[0]);

        public Builder txHash(Sha256Hash txHash) {
            this.txHash = txHash;
            return this;
        }

        public Builder txIndex(int txIndex) {
            this.txIndex = txIndex;
            return this;
        }

        /**
         * Package-private, so only code in this package, such as Transaction's signing, can set
         * the script.
         */
        Builder script(Script script) {
            this.script = script;
            return this;
        }

        public TransactionInput build() {
            return new TransactionInput(this);
        }
    }
}
