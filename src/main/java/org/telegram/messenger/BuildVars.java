package org.telegram.messenger;

/**
 * Build settings: where the StartChat API lives and the key its signed requests are signed with.
 */
public class BuildVars {
    public static String API_URL = "https://api.startchat.org/";
    public static String API_SIGN_KEY = "startchat-wallet-sign-key";
}
