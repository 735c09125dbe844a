/*
 * Keeps a Socket.IO connection to the explorer and starts a TransactionResolverThread for each
 * "tx" event, which fetches that transaction into the wallet. The constructor builds the socket
 * and registers the handlers, run connects, and stopSync disconnects. Each connect, including each
 * automatic reconnect, re-subscribes to "inv". Every transaction announced there is resolved; this
 * class does no filtering of its own.
 */
package org.telegram.startcoin.controller;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.startcoin.model.StartWallet;

/**
 * Receive wallet transactions from startcoin webSocket api
 */
public class WebSocketTransactionListener extends Thread {
    private Socket socket;

    private static final String STARTCOIN_API_URL = "https://explorer.startcoin.org/";
    private static final String STARTCOIN_API_PATH = "/socket.io";

    public WebSocketTransactionListener(final StartWallet wallet) throws URISyntaxException {
        IO.Options opts = new IO.Options();
        // forceNew gives this listener its own connection instead of a shared one. reconnection
        // retries after dropped connections. timestampRequests adds a timestamp to each request so
        // responses are not cached.
        opts.forceNew = true;
        opts.reconnection = true;
        opts.path = STARTCOIN_API_PATH;
        opts.timestampRequests = true;
        socket = IO.socket(STARTCOIN_API_URL, opts);

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                FileLog.d("tmessages", "startcoin syncronization connect");
                // Sent on every connect event, so the subscription is restored after a reconnect.
                socket.emit("subscribe", "inv");
            }

        }).on("tx", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // args[0] is expected to be a JSONObject. A missing txid makes get throw
                    // JSONException, which is logged below and the event is dropped.
                    String txId = (String) ((JSONObject) args[0]).get("txid");
                    if (txId != null) {
                        // Starts one new thread per announced transaction.
                        new TransactionResolverThread(wallet, txId).start();
                    }
                } catch (JSONException e) {
                    FileLog.e("tmessages", "cannot parse json " + e.getMessage());
                }
            }

        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                FileLog.d("tmessages", "stoped startcoin syncronization");

            }

        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                FileLog.e("tmessages", "error start startcoin syncronization " + args[0]);
            }

        });
    }


    /**
     * Socket.connect starts the connection on the library's own event thread and returns. The run
     * thread therefore ends quickly while the socket keeps running.
     */
    private void connect() {
        socket.connect();
    }

    @Override
    public void run() {
        FileLog.d("tmessages", "start startcoin syncronization");
        this.connect();
    }

    /**
     * A manual disconnect is not retried by the reconnection option. It also fires the
     * EVENT_DISCONNECT handler.
     */
    public void stopSync() {
        FileLog.d("tmessages", "stop startcoin syncronization");
        socket.disconnect();
    }
}
