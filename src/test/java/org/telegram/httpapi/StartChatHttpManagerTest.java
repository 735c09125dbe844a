/*
 * Exercises StartChatHttpManager's wallet-address and wallet-backup calls against the stub server.
 * Each test uses a random user id and device id, so data stored by earlier runs can't answer for
 * it. Stored data appear only after the write request has finished, so the read is repeated inside
 * StubServer.await until an answer arrives. The last test changes the signing key for one request
 * and restores it in a finally block.
 */
package org.telegram.httpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Random;
import java.util.UUID;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.StubServer;
import org.telegram.httpapi.bean.WalletBackup;
import org.telegram.httpapi.bean.WalletParameters;
import org.telegram.httpapi.serializers.HttpResultListener;
import org.telegram.messenger.BuildVars;
import org.telegram.startcoin.raw.Address;

@RunWith(RobolectricTestRunner.class)
public class StartChatHttpManagerTest {

    private final StartChatHttpManager manager = StartChatHttpManager.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so ids run from 1 to
     * Integer.MAX_VALUE - 1 and are never 0.
     */
    private final int userId = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
    private final String deviceId = UUID.randomUUID().toString();

    /** Takes the restored backup; the store is asked again on every poll until it answers. */
    private static class Restored implements HttpResultListener<WalletBackup> {
        /**
         * volatile, so a value set by the thread that delivers the callback is seen by the polling
         * condition.
         */
        volatile WalletBackup result;

        @Override
        public void success(WalletBackup result) {
            this.result = result;
        }
    }

    @Test
    public void updatedAddressesComeBack() throws Exception {
        String btc = new ECKey().toAddress(MainNetParams.get()).toString();
        String start = Address.fromPublicKey(new ECKey().getPubKey()).toString();
        manager.updateWalletAddresses(context, userId, deviceId, btc, start);

        final WalletParameters result = new WalletParameters();
        // The read is sent again on each poll, and result is filled once the update has been
        // stored.
        StubServer.await(() -> {
            manager.getWalletAddresses(context, userId, deviceId, result);
            return result.getStartcoinAddress() != null;
        });
        assertEquals(btc, result.getBitcoinAddress());
        assertEquals(start, result.getStartcoinAddress());
    }

    @Test
    public void eachWalletIsRestoredFromItsOwnBackup() throws Exception {
        // Both backups carry the device id, so each run's contents are unique and the two wallets
        // can't be mistaken for each other.
        manager.backupBtcWallet(context, userId, deviceId, "btc " + deviceId);
        manager.backupStartcoinWallet(context, userId, deviceId, "start " + deviceId);

        final Restored btc = new Restored();
        final Restored start = new Restored();
        StubServer.await(() -> {
            manager.restoreBtcWallet(context, userId, deviceId, btc);
            manager.restoreStartcoinWallet(context, userId, deviceId, start);
            return btc.result != null && start.result != null;
        });
        assertEquals("btc " + deviceId, btc.result.getWallet());
        assertEquals("start " + deviceId, start.result.getWallet());
    }

    @Test
    public void wronglySignedRequestIsRefusedWithoutCallback() throws Exception {
        manager.backupBtcWallet(context, userId, deviceId, "btc " + deviceId);
        // Waits for the backup's success log, so the backup went out under the real key before the
        // key is changed.
        StubServer.await(() -> StubServer.logged("wallet is beckuped"));

        Restored restored = new Restored();
        String key = BuildVars.API_SIGN_KEY;
        // Only this restore request is signed with the wrong key.
        BuildVars.API_SIGN_KEY = "not-the-key";
        try {
            manager.restoreBtcWallet(context, userId, deviceId, restored);
            StubServer.await(() -> StubServer.logged("INVALID_SIGN_PARAM"));
        } finally {
            // Restored in finally so later tests sign with the real key even if the wait fails.
            BuildVars.API_SIGN_KEY = key;
        }
        // The refused request is only logged; the listener's success is never called.
        assertNull(restored.result);
    }
}
