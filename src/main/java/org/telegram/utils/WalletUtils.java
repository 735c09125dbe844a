/*
 * Turns a stream into a Bitcoin main-net wallet, first as a bitcoinj protobuf wallet and, failing
 * that, as text with one Base58 private key per line. The whole stream is read into memory so the
 * same bytes can be tried both ways. A bad key line, or a text with no keys, ends in an
 * IOException; in the second case the protobuf error is kept as the cause.
 */
package org.telegram.utils;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Wallet;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.store.UnreadableWalletException;
import org.bitcoinj.store.WalletProtobufSerializer;

/**
 * Reads restored Bitcoin wallets.
 */
public class WalletUtils {

    /**
     * A bitcoinj protobuf wallet, else lines of Base58 private keys (blank lines and # comments
     * skipped); anything else is an IOException.
     */
    public static Wallet restoreWalletFromProtobufOrBase58(InputStream is) throws IOException {
        // Buffered whole because the stream can be read only once and may need two parses.
        byte[] bytes = ByteStreams.toByteArray(is);
        try {
            return new WalletProtobufSerializer().readWallet(new ByteArrayInputStream(bytes));
        } catch (UnreadableWalletException | RuntimeException x) {
            List<ECKey> keys = new ArrayList<>();
            try {
                // Decoded as UTF-8 and split on both LF and CRLF line ends.
                for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
                    String key = line.trim();
                    if (!key.isEmpty() && !key.startsWith("#")) {
                        // Only the first whitespace-separated token is read, so text after the key
                        // on a line is ignored; one malformed key rejects the whole file.
                        keys.add(new DumpedPrivateKey(MainNetParams.get(), key.split("\\s+")[0]).getKey());
                    }
                }
            } catch (AddressFormatException e) {
                throw new IOException("neither a wallet nor private keys", e);
            }
            // Reached when every line was blank or a # comment.
            if (keys.isEmpty()) {
                throw new IOException("neither a wallet nor private keys", x);
            }
            return Wallet.fromKeys(MainNetParams.get(), keys);
        }
    }
}
