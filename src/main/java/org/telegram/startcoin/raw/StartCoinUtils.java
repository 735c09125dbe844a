package org.telegram.startcoin.raw;

import org.bitcoinj.core.Utils;

public class StartCoinUtils {

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        return Utils.HEX.encode(bytes);
    }
}
