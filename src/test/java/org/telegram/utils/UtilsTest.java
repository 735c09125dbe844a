/*
 * Tests two helpers. The first encrypts bytes with a password into text, and only that password
 * gives the bytes back. The second restores a Bitcoin wallet from a stream that holds either a
 * protobuf wallet or lines of Base58 private keys, and throws IOException on anything else.
 */
package org.telegram.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.store.WalletProtobufSerializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static Wallet restore(byte[] bytes) throws IOException {
        return WalletUtils.restoreWalletFromProtobufOrBase58(new ByteArrayInputStream(bytes));
    }

    @Test
    public void cryptoDecryptsWithItsPasswordOnly() throws IOException {
        byte[] plain = "wallet bytes".getBytes(StandardCharsets.UTF_8);
        // The encrypted form is text; decrypting it with a different password must throw
        // IOException, not return other bytes.
        String text = Crypto.encrypt(plain, "secret".toCharArray());
        assertArrayEquals(plain, Crypto.decryptBytes(text, "secret".toCharArray()));
        try {
            Crypto.decryptBytes(text, "wrong".toCharArray());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void walletUtilsReadsProtobufOrBase58KeysAndRejectsJunk() throws IOException {
        Wallet wallet = new Wallet(MainNetParams.get());
        ByteArrayOutputStream protobuf = new ByteArrayOutputStream();
        new WalletProtobufSerializer().writeWallet(wallet, protobuf);
        // A wallet written as protobuf reads back with the same receive address.
        assertEquals(wallet.currentReceiveAddress(), restore(protobuf.toByteArray()).currentReceiveAddress());

        ECKey first = new ECKey();
        ECKey second = new ECKey();
        // The key text has a comment line, a key followed by a date, a blank line and a key alone.
        // The restore accepts all of these, and both keys end up in the wallet.
        String keys = "# keys\n" + first.getPrivateKeyEncoded(MainNetParams.get()) + " 2015-01-01\n\n"
                + second.getPrivateKeyEncoded(MainNetParams.get()) + "\n";
        Wallet imported = restore(keys.getBytes(StandardCharsets.UTF_8));
        assertTrue(imported.isPubKeyMine(first.getPubKey()) && imported.isPubKeyMine(second.getPubKey()));

        try {
            // Text that is neither protobuf nor a key list is rejected with IOException.
            restore("not a wallet".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (IOException expected) {
        }
    }
}
