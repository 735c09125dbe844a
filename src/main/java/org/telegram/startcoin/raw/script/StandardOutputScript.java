/*
 * Builds a pay-to-public-key-hash output script from an address's hash160, writing the opcodes and
 * a direct push of the hash into one byte array that is wrapped as a Script.
 */
package org.telegram.startcoin.raw.script;

import java.io.ByteArrayOutputStream;

import org.telegram.startcoin.raw.Address;

/**
 * Output scripts of the standard kinds.
 */
public class StandardOutputScript {

    private static final int OP_DUP = 0x76;
    private static final int OP_HASH160 = 0xa9;
    private static final int OP_EQUALVERIFY = 0x88;
    private static final int OP_CHECKSIG = 0xac;

    /**
     * Pay to public key hash: OP_DUP OP_HASH160 &lt;20-byte hash&gt; OP_EQUALVERIFY OP_CHECKSIG.
     */
    public static Script create(Address address) {
        byte[] hash160 = address.getHash160();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OP_DUP);
        out.write(OP_HASH160);
        // The length byte is itself a direct-push opcode; with a 20-byte hash it is 0x14.
        out.write(hash160.length);
        out.write(hash160, 0, hash160.length);
        out.write(OP_EQUALVERIFY);
        out.write(OP_CHECKSIG);
        return new Script(out.toByteArray());
    }
}
