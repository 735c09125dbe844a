/*
 * Checks that SendCoinsOfflineTask reports a shortfall through onInsufficientMoney, delivered
 * through a Handler on the main looper, and that it calls none of the other callbacks.
 */
package org.telegram.startcoin.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.startcoin.model.StartTransaction;
import org.telegram.startcoin.model.StartWallet;
import org.telegram.startcoin.raw.StartCoin;

@RunWith(RobolectricTestRunner.class)
public class SendCoinsOfflineTaskTest {

    @Test
    public void insufficientMoneyIsAnsweredOnTheCallersThread() {
        StartWallet wallet = new StartWallet();
        // A one-element array lets the anonymous subclass hand back the value it receives.
        final StartCoin[] missing = new StartCoin[1];
        new SendCoinsOfflineTask(wallet, new Handler(Looper.getMainLooper())) {
            @Override
            protected void onSuccess(StartTransaction transaction) {
                fail();
            }

            @Override
            protected void onInsufficientMoney(StartCoin value) {
                missing[0] = value;
            }

            @Override
            protected void onInvalidKey() {
                fail();
            }

            @Override
            protected void onFailure(Exception exception) {
                fail(exception.toString());
            }
        }.sendCoinsOffline(StartWallet.SendRequest.to(wallet.getPublicAddress(), StartCoin.fromString("1 START")));
        // Runs what was posted to the main looper, the looper the task's Handler delivers
        // callbacks on.
        shadowOf(Looper.getMainLooper()).idle();
        // Asking a wallet that has no transactions for 1 START leaves 100000000 missing.
        assertEquals(100000000L, missing[0].getSatoshis());
    }
}
