package org.telegram.startcoin.raw.transaction;

/**
 * Which parts of a transaction a signature covers; the value ends the signature and the signed
 * bytes.
 */
public enum HashType {
    ALL(1);

    final int value;

    HashType(int value) {
        this.value = value;
    }
}
