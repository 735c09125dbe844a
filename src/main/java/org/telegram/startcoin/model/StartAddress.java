/*
 * Checksummed address bytes. The one-argument constructor fixes version 125 and demands a 20-byte
 * hash. The two-argument form accepts any version and any length without checking.
 */
package org.telegram.startcoin.model;

import com.google.common.base.Preconditions;

import org.bitcoinj.core.VersionedChecksummedBytes;

public class StartAddress extends VersionedChecksummedBytes {

    public static final int LENGTH = 20;

    public StartAddress(byte[] hash160) {
        super(125, hash160);
        Preconditions.checkArgument(hash160.length == LENGTH, "Addresses are 160-bit hashes, so you must provide 20 bytes");

    }

    public StartAddress(int version, byte[] privKeyBytes) {
        super(version, privKeyBytes);
    }

    public byte[] getHash160() {
        return this.bytes;
    }

}
