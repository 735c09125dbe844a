/*
 * Unchecked exception with no message or fields of its own.
 */
package org.telegram.startcoin.exception;

public class CompletionException extends RuntimeException {

}
