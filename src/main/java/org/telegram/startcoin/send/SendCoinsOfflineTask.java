/*
 * Moves a wallet send off the calling thread. sendCoinsOffline posts the work to the background
 * handler. The outcome is posted back to a handler bound to the creating thread's looper, where
 * one of the four abstract callbacks reports it. Subclasses supply those callbacks, and none of
 * them runs on the background thread.
 */
package org.telegram.startcoin.send;

import android.os.Handler;
import android.os.Looper;

import org.bitcoinj.core.ECKey;
import org.telegram.startcoin.exception.InsufficientMoneyException;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.StartCoin;

/**
 * Runs StartWallet.sendCoinsOffline on the background handler and answers on the thread that
 * created the task.
 */
public abstract class SendCoinsOfflineTask {
    private final StartWallet wallet;
    private final Handler backgroundHandler;
    private final Handler callbackHandler;

    public SendCoinsOfflineTask(StartWallet wallet, Handler backgroundHandler) {
        this.wallet = wallet;
        this.backgroundHandler = backgroundHandler;
        // Looper.myLooper() is the constructing thread's looper, so the task must be created on a
        // thread that has one, such as the main thread; without one the Handler cannot be built.
        this.callbackHandler = new Handler(Looper.myLooper());
    }

    public final void sendCoinsOffline(final StartWallet.SendRequest sendRequest) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Catch order matters: the two specific exceptions come before the general one, so
                // a shortfall and a missing private key reach their own callbacks while any other
                // Exception falls to onFailure.
                try {
                    final StartTransaction transaction = wallet.sendCoinsOffline(sendRequest);
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(transaction);
                        }
                    });
                } catch (final InsufficientMoneyException x) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // missing is the shortfall carried by the exception, passed on
                            // unchanged.
                            onInsufficientMoney(x.missing);
                        }
                    });
                } catch (final ECKey.MissingPrivateKeyException x) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onInvalidKey();
                        }
                    });
                } catch (final Exception x) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure(x);
                        }
                    });
                }
            }
        });
    }

    protected abstract void onSuccess(StartTransaction transaction);

    protected abstract void onInsufficientMoney(StartCoin missing);

    protected abstract void onInvalidKey();

    protected abstract void onFailure(Exception exception);
}
