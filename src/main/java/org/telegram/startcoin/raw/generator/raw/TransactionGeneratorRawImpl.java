/*
 * Serializes one transaction into the legacy raw byte layout through a single in-memory stream:
 * startGen creates it, generate appends to it and finishGen returns its bytes and drops it. The
 * private writers all share that stream, so calls must come in the order startGen, generate,
 * finishGen.
 */
package org.telegram.startcoin.raw.generator.raw;

import java.io.ByteArrayOutputStream;

import org.telegram.startcoin.raw.generator.Generator;
import org.telegram.startcoin.raw.transaction.Transaction;
import org.telegram.startcoin.raw.transaction.TransactionInput;
import org.telegram.startcoin.raw.transaction.TransactionOutput;

/**
 * Bitcoin's legacy raw layout: version, inputs (spent hash byte-reversed, index, script,
 * sequence), outputs (satoshis, script), lock time; numbers little-endian, counts and script
 * lengths as variable-length integers.
 */
public class TransactionGeneratorRawImpl implements Generator<Transaction> {

    /**
     * Null outside a startGen/finishGen pair.
     */
    private ByteArrayOutputStream out;

    @Override
    public void startGen() {
        out = new ByteArrayOutputStream();
    }

    @Override
    public void generate(Transaction tx) {
        writeLE(tx.getVersion(), 4);
        writeVarInt(tx.getInputs().size());
        for (TransactionInput input : tx.getInputs()) {
            // Reversed so the txid, held in its displayed order, goes out in wire order.
            writeBytes(input.getTxHash().getReversedBytes());
            writeLE(input.getTxIndex(), 4);
            writeVarBytes(input.getScript().getProgram());
            writeLE(input.getSequence(), 4);
        }
        writeVarInt(tx.getOutputs().size());
        for (TransactionOutput output : tx.getOutputs()) {
            // Eight little-endian bytes; for example 100000 satoshis writes a0 86 01 00 00 00 00
            // 00.
            writeLE(output.getValue().getSatoshis(), 8);
            writeVarBytes(output.getScript().getProgram());
        }
        writeLE(tx.getLockTime(), 4);
    }

    @Override
    public byte[] finishGen() {
        byte[] result = out.toByteArray();
        out = null;
        return result;
    }

    private void writeLE(long value, int size) {
        for (int i = 0; i < size; i++) {
            // Takes byte i from the low end; ByteArrayOutputStream.write keeps only the low 8 bits
            // of the int, so no mask is needed. Example: 1 with size 4 gives 01 00 00 00.
            out.write((int) (value >>> (8 * i)));
        }
    }

    /**
     * Example: 3 writes the single byte 03, 300 writes fd 2c 01, and 70000 writes fe 70 11 01 00.
     */
    private void writeVarInt(long value) {
        if (value < 0xfd) {
            writeLE(value, 1);
        } else if (value <= 0xffff) {
            out.write(0xfd);
            writeLE(value, 2);
        } else if (value <= 0xffffffffL) {
            out.write(0xfe);
            writeLE(value, 4);
        } else {
            out.write(0xff);
            writeLE(value, 8);
        }
    }

    private void writeVarBytes(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    private void writeBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
