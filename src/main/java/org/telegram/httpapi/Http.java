/*
 * Builds one HTTP request through chained setters that fill instance fields, then send() hands
 * execute() to a shared thread pool. execute() turns data into a query parameter or a body, opens
 * an HttpURLConnection and sorts the answer into three outcomes: an IOException gives failure, a
 * non-2xx code gives error with the raw body, and a 2xx body is deserialized into type and gives
 * success. Each outcome is posted to the main looper. The fields are read when the task runs, so
 * set the instance fully before send() and leave it alone until its callback arrives.
 */
package org.telegram.httpapi;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telegram.httpapi.serializers.HttpSerializer;
import org.telegram.messenger.FileLog;

/**
 * One request: http.post(url).handler(handler, type).data(body).send(). The request runs on a
 * background thread and the handler is called on the main thread. A KeyValuePair goes as one
 * parameter (query string for GET, form body otherwise) whose value is the serializer's text;
 * any other object is the whole body.
 */
public class Http {

    /**
     * Shared by all instances; a cached pool starts threads on demand and reuses idle ones, so
     * concurrent requests do not wait on each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final HttpSerializer serializer;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread built the
     * instance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String method;
    private String url;
    private ResponseHandler handler;
    private TypeReference type;
    private Object data;

    public Http(HttpSerializer serializer) {
        this.serializer = serializer;
    }

    public Http get(String url) {
        return request("GET", url);
    }

    public Http post(String url) {
        return request("POST", url);
    }

    public Http put(String url) {
        return request("PUT", url);
    }

    private Http request(String method, String url) {
        this.method = method;
        this.url = url;
        return this;
    }

    public Http handler(ResponseHandler handler, TypeReference type) {
        this.handler = handler;
        this.type = type;
        return this;
    }

    public Http data(Object data) {
        this.data = data;
        return this;
    }

    public void send() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String target = url;
        String body = null;
        String contentType = serializer.getContentType();
        HttpResponse response;
        try {
            if (data instanceof KeyValuePair) {
                KeyValuePair pair = (KeyValuePair) data;
                // Example: key q whose value serializes to the text a b becomes q=a+b, because
                // URLEncoder writes a space as a plus sign.
                String param = pair.getKey() + "=" + URLEncoder.encode(serializer.serialize(pair.getValue()), "UTF-8");
                if ("GET".equals(method)) {
                    // The parameter joins any existing query: /list?id=1 becomes /list?id=1&q=a+b,
                    // and /list becomes /list?q=a+b.
                    target = url + (url.contains("?") ? "&" : "?") + param;
                } else {
                    body = param;
                    contentType = "application/x-www-form-urlencoded";
                }
            } else if (data != null) {
                body = serializer.serialize(data);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // The body has to be written before getResponseCode(), which completes the
                // request.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up carry their text in the error stream. That stream can be null
            // when there is no text, which gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = new HttpResponse(code, in == null ? "" : read(in));
        } catch (IOException e) {
            FileLog.e("tmessages", method + " " + url + " failed", e);
            deliverFailure(NetworkError.UNREACHABLE);
            return;
        }
        // Example: 200 and 204 divide to 2 and pass; 304 gives 3 and 404 gives 4, and both are
        // reported as error with the raw body.
        if (response.getCode() / 100 != 2) {
            deliverError(response.getBody(), response);
            return;
        }
        Object result;
        try {
            // An empty 2xx body, such as a 204 answer, yields a null result without calling the
            // serializer.
            result = response.getBody().isEmpty() ? null : serializer.deserialize(response.getBody(), type);
        } catch (IOException e) {
            FileLog.e("tmessages", "unreadable answer from " + url, e);
            deliverFailure(NetworkError.UNREADABLE_RESPONSE);
            return;
        }
        final Object parsed = result;
        final HttpResponse answer = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.success(parsed, answer);
            }
        });
    }

    private void deliverError(final String message, final HttpResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.error(message, response);
            }
        });
    }

    private void deliverFailure(final NetworkError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.failure(error);
            }
        });
    }

    /**
     * Copies the stream in 4096-byte chunks until its end, closes it and decodes the whole as
     * UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
