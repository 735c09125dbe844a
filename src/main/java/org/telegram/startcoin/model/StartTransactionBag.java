/*
 * Ownership queries a wallet answers for key hashes, script hashes and public keys.
 */
package org.telegram.startcoin.model;

public interface StartTransactionBag {

    boolean isPubKeyHashMine(byte[] pubKeyHash);

    boolean isPayToScriptHashMine(byte[] payToScriptHash);

    boolean isPubKeyMine(String pubKey);

}
