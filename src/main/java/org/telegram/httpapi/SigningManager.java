/*
 * Signs a request object in place. A fresh HMAC-SHA256 Mac, keyed with the build's sign key, runs
 * over the UTF-8 bytes of the object's toString(), and the lowercase hex digest is stored with
 * setSign(). There is one shared instance, and no Mac is kept between calls.
 */
package org.telegram.httpapi;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.telegram.httpapi.bean.Signable;
import org.telegram.messenger.BuildVars;

/**
 * Signs request objects: the sign is the hex HMAC-SHA256 of the object's toString() under the
 * key in BuildVars.
 */
public class SigningManager {

    private final static SigningManager INSTANCE = new SigningManager();

    public static SigningManager getInstance() {
        return INSTANCE;
    }

    public void sign(Signable signable) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(BuildVars.API_SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(signable.toString().getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two hex digits, so the 32-byte digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            signable.setSign(hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign request", e);
        }
    }
}
