/*
 * Encrypts bytes under a password into one Base64 string and reverses it. encrypt draws a random
 * 16-byte salt and a 12-byte IV. cipher derives a 256-bit AES key from the password and salt with
 * PBKDF2 (HMAC-SHA1, 10000 rounds) and runs AES-GCM with a 128-bit tag. The output places salt, IV
 * and cipher text with its tag back to back, and decryptBytes splits them at the same fixed
 * offsets, so both lengths must match on each side. Every crypto failure comes out as an
 * IOException.
 */
package org.telegram.utils;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES for wallet backups. The text is Base64 of salt, IV and the authenticated
 * cipher text, so a wrong password or damaged text fails to decrypt.
 */
public class Crypto {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int KEY_ITERATIONS = 10000;

    public static String encrypt(byte[] plainBytes, char[] password) throws IOException {
        // A fresh salt and IV for each call make two encryptions of the same bytes differ; GCM
        // needs a new IV for every encryption under a key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] cipherBytes = cipher(Cipher.ENCRYPT_MODE, password, salt, iv, plainBytes);
        // GCM appends a 16-byte tag, so 10 plain bytes give 16 + 12 + 26 = 54 bytes, which Base64
        // turns into 72 characters.
        ByteBuffer out = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherBytes.length);
        out.put(salt).put(iv).put(cipherBytes);
        return Base64.encodeToString(out.array(), Base64.NO_WRAP);
    }

    public static byte[] decryptBytes(String cipherText, char[] password) throws IOException {
        byte[] all;
        try {
            // trim() lets pasted text with surrounding whitespace decode, and malformed Base64
            // becomes an IOException.
            all = Base64.decode(cipherText.trim(), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("not an encrypted backup", e);
        }
        // At least one byte must follow the salt and IV; real output always has the 16-byte tag
        // there, even for empty plain bytes.
        if (all.length <= SALT_LENGTH + IV_LENGTH) {
            throw new IOException("not an encrypted backup");
        }
        ByteBuffer in = ByteBuffer.wrap(all);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        byte[] cipherBytes = new byte[all.length - SALT_LENGTH - IV_LENGTH];
        in.get(salt).get(iv).get(cipherBytes);
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv, cipherBytes);
    }

    private static byte[] cipher(int mode, char[] password, byte[] salt, byte[] iv, byte[] input) throws IOException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, KEY_ITERATIONS, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // A wrong password or altered text fails the GCM tag check in doFinal and lands here,
            // together with any other crypto error.
            throw new IOException("bad password or damaged backup", e);
        }
    }
}
