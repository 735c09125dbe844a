/*
 * Calls the application's onCreate a second time under Robolectric to check what start-up does
 * with both wallets. A restart must build new wallet objects that still show the same receive
 * addresses. With a user id in the "userconfig" preferences, it must also publish both addresses
 * so that StartChatHttpManager can read them back for that user and device.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.StubServer;
import org.telegram.httpapi.StartChatHttpManager;
import org.telegram.httpapi.bean.WalletParameters;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {

    private final ApplicationLoader app = (ApplicationLoader) RuntimeEnvironment.getApplication();

    private static String btcAddress() {
        return ApplicationLoader.getWallet().currentReceiveAddress().toString();
    }

    private static String startAddress() {
        return ApplicationLoader.getStartWallet().getPublicAddress().toString();
    }

    @Test
    public void secondStartReloadsBothWallets() {
        Object btc = ApplicationLoader.getWallet();
        Object start = ApplicationLoader.getStartWallet();
        String btcAddress = btcAddress();
        String startAddress = startAddress();

        // A second start on the same application; the wallets from the first start are expected to
        // be replaced.
        app.onCreate();
        assertNotSame(btc, ApplicationLoader.getWallet());
        assertNotSame(start, ApplicationLoader.getStartWallet());
        // The same addresses coming from new objects show the wallets were loaded from what the
        // first start kept, not made anew.
        assertEquals(btcAddress, btcAddress());
        assertEquals(startAddress, startAddress());
    }

    @Test
    public void startWithSignedInUserPublishesBothAddresses() throws Exception {
        final int userId = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        // user_id is written before onCreate, since start-up is where the addresses are published.
        StubServer.signIn(userId);
        app.onCreate();

        final WalletParameters stored = new WalletParameters();
        // Publishing is asynchronous, so the stored addresses are read again on each poll until
        // the Startcoin one is there.
        StubServer.await(() -> {
            StartChatHttpManager.getInstance().getWalletAddresses(app, userId, app.getDeviceId_2(), stored);
            return stored.getStartcoinAddress() != null;
        });
        assertEquals(btcAddress(), stored.getBitcoinAddress());
        assertEquals(startAddress(), stored.getStartcoinAddress());
    }
}
