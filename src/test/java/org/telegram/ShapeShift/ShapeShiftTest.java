/*
 * Runs ShapeShiftCoin and ShapeShiftMarket against the stub server under Robolectric. Each request
 * answers through a callback, so every test registers one that records into a local holder.
 * StubServer.await then runs the main looper until the holder is filled. The coin test checks the
 * fields filled from the coin list and the address validation. The market test checks the market
 * figures and the deposit addresses, and stops the market in a finally block.
 */
package org.telegram.ShapeShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.params.MainNetParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.StubServer;
import org.telegram.startcoin.raw.Address;

@RunWith(RobolectricTestRunner.class)
public class ShapeShiftTest {

    /**
     * Fresh keys give a valid address for each coin on every run.
     */
    private final String btcAddress = new ECKey().toAddress(MainNetParams.get()).toString();
    private final String startAddress = Address.fromPublicKey(new ECKey().getPubKey()).toString();

    @Test
    public void coinIsUpdatedFromTheListAndValidatesAddresses() throws Exception {
        ShapeShiftCoin coin = new ShapeShiftCoin("BTC");
        final ShapeShiftCoin[] updated = new ShapeShiftCoin[1];
        // A one-element array lets the lambda store the coin it was called with.
        coin.addUpdateEvent(c -> updated[0] = c);
        StubServer.await(() -> updated[0] != null);
        assertEquals("Bitcoin", coin.name);
        assertEquals("https://shapeshift.io/images/coins/bitcoin.png", coin.imageUrl);
        assertTrue(coin.available);

        // A changed last character breaks the Base58Check checksum.
        String broken = btcAddress.substring(0, btcAddress.length() - 1) + (btcAddress.endsWith("z") ? "y" : "z");
        final Map<String, Boolean> valid = new HashMap<>();
        ShapeShiftAddressEvent event = (c, address, isValid) -> valid.put(address, isValid);
        coin.validateAddress(btcAddress, event);
        coin.validateAddress(broken, event);
        // Both validations are in flight at once, and the map reaches two entries only when each
        // has answered.
        StubServer.await(() -> valid.size() == 2);
        assertTrue(valid.get(btcAddress));
        assertFalse(valid.get(broken));
    }

    @Test
    public void marketGetsItsInfoAndDepositAddresses() throws Exception {
        // Startcoin is given first and Bitcoin second; the expected figures below are what the
        // stub serves for this pair.
        ShapeShiftMarket market = new ShapeShiftMarket(new ShapeShiftCoin("Startcoin", "START", null, true),
                new ShapeShiftCoin("Bitcoin", "BTC", null, true));
        try {
            final boolean[] updated = {false};
            market.addUpdateEvent(m -> updated[0] = true);
            StubServer.await(() -> updated[0]);
            assertEquals(0.0001, market.rate, 0);
            assertEquals(500, market.maximumDeposit, 0);
            assertEquals(0.5, market.minimumDeposit, 0);
            assertEquals(0.0001, market.minerFee, 0);

            final Map<String, String> deposits = new HashMap<>();
            // The bad call puts the START address where the good call has the BTC one, and it gets
            // null as its deposit.
            market.getDepositAddress(btcAddress, startAddress, (from, to, deposit) -> deposits.put("good", deposit));
            market.getDepositAddress(startAddress, startAddress, (from, to, deposit) -> deposits.put("bad", deposit));
            StubServer.await(() -> deposits.size() == 2);
            // Parsing the deposit as a START address and printing it again returns the same text
            // only when it is a well-formed START address.
            assertEquals(deposits.get("good"), Address.fromAddressString(deposits.get("good")).toString());
            assertNull(deposits.get("bad"));
        } finally {
            // In finally, so stop() runs whatever the outcome of the assertions.
            market.stop();
        }
    }
}
