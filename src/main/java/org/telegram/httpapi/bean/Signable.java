package org.telegram.httpapi.bean;

/**
 * A request object that SigningManager signs from its toString().
 */
public abstract class Signable {
    private String sign;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
