package org.telegram.startcoin.raw.crypto;

import java.math.BigInteger;

import org.bitcoinj.core.ECKey;

/**
 * A private key that signs transaction hashes; its public key is the compressed one.
 */
public class StartCoinECKey {

    private final ECKey key;

    public StartCoinECKey(BigInteger privKey) {
        this.key = ECKey.fromPrivate(privKey, true);
    }

    /**
     * DER-encoded signature of the hash, with low S.
     */
    public byte[] sign(byte[] hash) {
        return key.sign(org.bitcoinj.core.Sha256Hash.wrap(hash)).encodeToDER();
    }

    public byte[] getPubKey() {
        return key.getPubKey();
    }
}
