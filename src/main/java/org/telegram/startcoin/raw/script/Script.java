package org.telegram.startcoin.raw.script;

/**
 * The raw bytes of a script, as they go into a transaction.
 */
public class Script {

    private final byte[] program;

    public Script(byte[] program) {
        this.program = program;
    }

    public byte[] getProgram() {
        return program;
    }
}
