package org.telegram.startcoin.exception;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.telegram.startcoin.raw.StartCoin;

/**
 * Thrown when there are not enough coins in the wallet.
 */
public class InsufficientMoneyException extends Exception {
    /**
     * The amount that is missing, or null if it is not known.
     */
    @Nullable public final StartCoin missing;

    /**
     * For subclasses only; leaves missing null, which the public constructors never allow.
     */
    protected InsufficientMoneyException() {
        this.missing = null;
    }

    public InsufficientMoneyException(StartCoin missing) {
        this(missing, "Insufficient money,  missing " + missing + " satoshis");
    }

    /**
     * Passing null throws NullPointerException after the message is built.
     */
    public InsufficientMoneyException(StartCoin missing, String message) {
        super(message);
        this.missing = Preconditions.checkNotNull(missing);
    }
}
