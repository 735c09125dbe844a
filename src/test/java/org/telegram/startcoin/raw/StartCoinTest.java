/*
 * Checks StartCoin's parsing of "amount START" text, its rejection of malformed amounts, its
 * several output formats and its conversion from a decimal value, along with Address's
 * parse-and-print round trip and its rejection of altered strings.
 */
package org.telegram.startcoin.raw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.bitcoinj.core.ECKey;
import org.junit.Test;

public class StartCoinTest {

    @Test
    public void parsesAmountWithOrWithoutSpace() {
        assertEquals(150000000L, StartCoin.fromString("1.5 START").getSatoshis());
        assertEquals(150000000L, StartCoin.fromString("1.5START").getSatoshis());
        // Amounts carry eight decimal places, so the smallest unit, 1 satoshi, is 0.00000001.
        assertEquals(1L, StartCoin.fromString("0.00000001 START").getSatoshis());
    }

    @Test
    public void rejectsBadAmounts() {
        // Each of these must throw IllegalArgumentException: empty text, a non-number, a missing
        // unit, a negative value, a comma as the decimal mark, and a different unit.
        for (String text : new String[] {"", "abc START", "1.5", "-1 START", "1,5 START", "1.5 BTC"}) {
            try {
                StartCoin.fromString(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Nine decimals is finer than one satoshi and fails with ArithmeticException rather
            // than IllegalArgumentException.
            StartCoin.fromString("0.123456789 START");
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void formats() {
        StartCoin coin = new StartCoin(150000000L);
        assertEquals("1.50000000 START", coin.toPrettyString(STARTUnit.START));
        assertEquals("1.5 START", coin.toBestString());
        assertEquals("1.5", coin.toBTCString());
        assertEquals("0", StartCoin.ZERO.toBTCString());
        // Subtracting 0.5 from zero gives a negative coin, which is printed with a minus sign.
        assertEquals("-0.5", StartCoin.ZERO.subtract(new StartCoin(50000000L)).toBTCString());
        // explorer values arrive as doubles
        assertEquals(10000000L, new StartCoin(new BigDecimal(0.1), STARTUnit.START).getSatoshis());
    }

    @Test
    public void addressRoundTripsAndRejectsOthers() {
        String address = Address.fromPublicKey(new ECKey().getPubKey()).toString();
        assertEquals(address, Address.fromAddressString(address).toString());
        char last = address.charAt(address.length() - 1);
        // The last character is swapped between '2' and '3', so this string differs from a valid
        // address in exactly one place.
        String[] bad = {address.substring(0, address.length() - 1) + (last == '2' ? '3' : '2'),
                "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", address + "0"};
        for (String text : bad) {
            try {
                Address.fromAddressString(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
