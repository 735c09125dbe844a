/*
 * Posts one raw transaction as a form and reads the explorer's JSON answer into TransactionInfo on
 * the calling thread. Android refuses network calls on its main thread, so callers use a
 * background thread. Every error, refusal or unreadable answer is logged and returns null.
 */
package org.telegram.startcoin.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.telegram.messenger.FileLog;

/**
 * Sends a signed raw transaction to the explorer.
 */
public class TransactionBroadcast {

    private static final String SEND_TRANSACTION_URL = "https://explorer.startcoin.org/api/tx/send";

    /**
     * Applies to connecting and to each read, so one call can block for up to 30 seconds at each
     * step.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * POSTs the raw transaction hex as form field rawtx. Returns the explorer's answer, or null
     * when the request fails, the answer is not 2xx or it cannot be read.
     */
    public static TransactionInfo broadcast(String rawHex) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(SEND_TRANSACTION_URL).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Example: the hex ab01 becomes rawtx=ab01, because URL-encoding leaves hex digits
            // unchanged.
            byte[] body = ("rawtx=" + URLEncoder.encode(rawHex, "UTF-8")).getBytes("UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            // Sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                FileLog.e("tmessages", "transaction broadcast refused: HTTP " + code);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // TransactionInfo ignores unknown JSON fields and keeps only the answer's txid.
                return new ObjectMapper().readValue(in, TransactionInfo.class);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            FileLog.e("tmessages", "transaction broadcast failed", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
