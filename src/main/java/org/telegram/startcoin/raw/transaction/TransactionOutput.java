/*
 * Holds one output's amount and locking script as an immutable value, created only through
 * Builder.
 */
package org.telegram.startcoin.raw.transaction;

import com.google.common.base.Preconditions;

import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.script.Script;

/**
 * Pays value to whoever can satisfy the script.
 */
public class TransactionOutput {

    private final StartCoin value;
    private final Script script;

    private TransactionOutput(Builder builder) {
        // build throws NullPointerException naming whichever of value or script was never set,
        // since both start null in the builder.
        this.value = Preconditions.checkNotNull(builder.value, "value");
        this.script = Preconditions.checkNotNull(builder.script, "script");
    }

    public StartCoin getValue() {
        return value;
    }

    public Script getScript() {
        return script;
    }

    public static class Builder {
        private StartCoin value;
        private Script script;

        public Builder value(StartCoin value) {
            this.value = value;
            return this;
        }

        public Builder script(Script script) {
            this.script = script;
            return this;
        }

        public TransactionOutput build() {
            return new TransactionOutput(this);
        }
    }
}
