/*
 * Checksummed address-like bytes built with the fixed version 253; the constructor rejects any
 * payload whose length is not exactly 32 bytes.
 */
package org.telegram.startcoin.model;

import com.google.common.base.Preconditions;

import org.bitcoinj.core.VersionedChecksummedBytes;

public class PrivateAddress extends VersionedChecksummedBytes {
    public static final int LENGTH = 20;

    public PrivateAddress(byte[] hash160) {
        super(253, hash160);
        Preconditions.checkArgument(hash160.length == 32, "Addresses are 160-bit hashes, so you must provide 32 bytes");
    }

}
