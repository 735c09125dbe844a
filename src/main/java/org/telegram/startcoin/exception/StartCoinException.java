/*
 * Unchecked exception carrying only a message, handed to RuntimeException.
 */
package org.telegram.startcoin.exception;

public class StartCoinException extends RuntimeException {
    public StartCoinException(String message) {
        super(message);
    }
}
