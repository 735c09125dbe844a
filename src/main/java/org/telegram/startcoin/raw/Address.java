package org.telegram.startcoin.raw;

import java.util.Arrays;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;
import org.bitcoinj.core.Utils;
import org.telegram.startcoin.model.StartAddress;

/**
 * A START pay-to-pubkey-hash address: version byte 125 and RIPEMD160(SHA256(public key)), written
 * in Base58Check by toString().
 */
public class Address extends StartAddress {

    private Address(byte[] hash160) {
        super(hash160);
    }

    public static Address fromPublicKey(byte[] pubKey) {
        return new Address(Utils.sha256hash160(pubKey));
    }

    /**
     * Throws IllegalArgumentException on a bad character or checksum, a wrong length or a version
     * other than 125.
     */
    public static Address fromAddressString(String address) {
        byte[] versionAndHash;
        try {
            versionAndHash = Base58.decodeChecked(address);
        } catch (AddressFormatException e) {
            throw new IllegalArgumentException("Not a START address: " + address, e);
        }
        if (versionAndHash.length != LENGTH + 1 || (versionAndHash[0] & 0xff) != 125) {
            throw new IllegalArgumentException("Not a START address: " + address);
        }
        return new Address(Arrays.copyOfRange(versionAndHash, 1, versionAndHash.length));
    }
}
