package org.telegram;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;
import org.telegram.messenger.ApplicationLoader;

/**
 * Test access to the stub server that the test command starts, and waiting on the main looper.
 */
public class StubServer {

    public static final String EXPLORER = "https://explorer.startcoin.org";

    /** Pays a START address through the stub explorer; answers the txid. */
    public static String fund(String address, String amount) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(EXPLORER + "/stub/fund").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("address=" + URLEncoder.encode(address, "UTF-8") + "&amount=" + amount).getBytes(StandardCharsets.UTF_8));
        }
        return new ObjectMapper().readTree(connection.getInputStream()).get("txid").asText();
    }

    /** A JSON answer of the stub explorer, e.g. "/api/addr/" + address. */
    public static JsonNode explorer(String path) throws IOException {
        return new ObjectMapper().readTree(new URL(EXPLORER + path));
    }

    /** Signs a user in through the sign-in stand-in's preference. */
    public static void signIn(int userId) {
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE)
                .edit().putInt("user_id", userId).commit();
    }

    /** Whether a log line holds the text. */
    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
