package org.telegram.startcoin.raw.generator;

/**
 * Writes items to bytes: startGen, then generate for each item, then finishGen for the bytes.
 */
public interface Generator<T> {

    void startGen();

    void generate(T item);

    byte[] finishGen();
}
