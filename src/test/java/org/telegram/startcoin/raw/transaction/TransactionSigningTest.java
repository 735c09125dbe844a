/*
 * Builds a transaction with the app's own Transaction classes, signs its inputs, serializes it
 * with the raw generator, and parses the bytes with bitcoinj. Comparing against bitcoinj shows
 * that the format, outpoints, values, scripts, signatures and txid follow Bitcoin's rules.
 */
package org.telegram.startcoin.raw.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.Address;
import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.crypto.Sha256Hash;
import org.telegram.startcoin.raw.crypto.StartCoinECKey;
import org.telegram.startcoin.raw.generator.Generator;
import org.telegram.startcoin.raw.generator.raw.TransactionGeneratorRawImpl;
import org.telegram.startcoin.raw.script.Script;
import org.telegram.startcoin.raw.script.StandardOutputScript;

public class TransactionSigningTest {

    @Test
    public void rawTransactionIsSignedByBitcoinRules() throws Exception {
        ECKey key = new ECKey();
        // The wallet and the signer share the same key, so myScript, the output script of the
        // wallet's address, is the script each input claims to spend.
        StartWallet wallet = new StartWallet(key);
        Script myScript = StandardOutputScript.create(wallet.getPublicAddress());
        Address other = Address.fromPublicKey(new ECKey().getPubKey());
        Sha256Hash prevA = new Sha256Hash(Strings.repeat("0123456789abcdef", 4));
        Sha256Hash prevB = new Sha256Hash(Strings.repeat("fedcba9876543210", 4));
        StartCoinECKey signer = new StartCoinECKey(key.getPrivKey());

        // Two inputs spend outputs 0 and 2 of prevA and one spends output 1 of prevB. signInputs
        // looks up the signer and the script by previous hash, so both prevA inputs share one
        // entry. The outputs pay 1.5 START to `other` and 0.5 START back to myScript.
        Transaction trans = new Transaction.Builder().version(1)
                .inputs(Arrays.asList(new TransactionInput.Builder().txHash(prevA).txIndex(0).build(),
                        new TransactionInput.Builder().txHash(prevA).txIndex(2).build(),
                        new TransactionInput.Builder().txHash(prevB).txIndex(1).build()))
                .outputs(Arrays.asList(StartWallet.SendRequest.to(other, StartCoin.fromString("1.5 START")).tout,
                        new TransactionOutput.Builder().value(StartCoin.fromLong(50000000L)).script(myScript).build()))
                .lockTime(0).build()
                .signInputs(ImmutableMap.of(prevA, signer, prevB, signer), ImmutableMap.of(prevA, myScript, prevB, myScript), HashType.ALL);
        Generator<Transaction> gen = new TransactionGeneratorRawImpl();
        // The generator has to be driven in this order: startGen, generate, then finishGen, which
        // returns the bytes.
        gen.startGen();
        gen.generate(trans);
        byte[] raw = gen.finishGen();

        org.bitcoinj.core.Transaction parsed = new org.bitcoinj.core.Transaction(MainNetParams.get(), raw);
        // Re-serializing the parsed transaction must reproduce the same bytes, so bitcoinj read
        // every field the generator wrote.
        assertArrayEquals(raw, parsed.bitcoinSerialize());
        // Input 1 must point to prevA index 2, and both libraries must print the hash in the same
        // byte order.
        assertEquals(prevA.toString(), parsed.getInput(1).getOutpoint().getHash().toString());
        assertEquals(2L, parsed.getInput(1).getOutpoint().getIndex());
        assertEquals(150000000L, parsed.getOutput(0).getValue().value);
        assertArrayEquals(StandardOutputScript.create(other).getProgram(), parsed.getOutput(0).getScriptBytes());
        for (int i = 0; i < 3; i++) {
            org.bitcoinj.script.Script scriptSig = parsed.getInput(i).getScriptSig();
            // checks the public key against the address and the signature against the sighash
            scriptSig.correctlySpends(parsed, i, new org.bitcoinj.script.Script(myScript.getProgram()));
            // The first chunk of the scriptSig is the signature with its hash-type byte; it must
            // be canonical and use SIGHASH ALL.
            TransactionSignature sig = TransactionSignature.decodeFromBitcoin(scriptSig.getChunks().get(0).data, true);
            assertTrue(sig.isCanonical() && sig.sigHashMode() == org.bitcoinj.core.Transaction.SigHash.ALL);
        }
        // The txid is the double SHA-256 of the raw bytes, reversed for display, and must equal
        // bitcoinj's own hash.
        String txid = Utils.HEX.encode(Utils.reverseBytes(org.bitcoinj.core.Sha256Hash.hashTwice(raw)));
        assertEquals(txid, parsed.getHashAsString());
    }
}
