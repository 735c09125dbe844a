package org.telegram.startcoin.raw.crypto;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

import org.bitcoinj.core.Utils;

/**
 * A 32-byte hash in the order its hex is written (a txid as the explorer shows it). Wallet pools
 * are Java-serialized maps keyed by it.
 */
public class Sha256Hash implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    /**
     * Throws IllegalArgumentException unless hex holds 64 hex digits.
     */
    public Sha256Hash(String hex) {
        Preconditions.checkArgument(hex.length() == 64, "A hash is 64 hex digits: %s", hex);
        this.bytes = Utils.HEX.decode(hex.toLowerCase());
    }

    public static Sha256Hash fromHexString(String hex) {
        return new Sha256Hash(hex);
    }

    /**
     * The bytes in the opposite order, as a transaction input carries the hash of the transaction
     * it spends.
     */
    public byte[] getReversedBytes() {
        return Utils.reverseBytes(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha256Hash && Arrays.equals(bytes, ((Sha256Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Utils.HEX.encode(bytes);
    }
}
