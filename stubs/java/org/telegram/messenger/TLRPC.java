package org.telegram.messenger;

/**
 * Stand-in for the messenger's protocol types: only the signed-in user and its id.
 */
public class TLRPC {

    public static class User {
        public int id;
    }
}
