/*
 * Request and answer object for a wallet backup. Jackson uses the no-argument constructor and the
 * setters, skips unknown properties and writes only non-null fields. So wallet and sign are left
 * out when unset, while userId, an int, is always written. toString() gives the text that
 * SigningManager signs.
 */
package org.telegram.httpapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An encrypted wallet kept by the server for one user and device. The two-argument constructor
 * asks for it, so wallet stays null and is omitted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WalletBackup extends Signable {
    private int userId;
    private String deviceId;
    private String wallet;

    public WalletBackup() {
    }

    public WalletBackup(int userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    public WalletBackup(int userId, String deviceId, String wallet) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.wallet = wallet;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getWallet() {
        return wallet;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    @Override
    public String toString() {
        // Fields are joined with no separator and a null prints as null: user 12, device ab and no
        // wallet give WalletBackup12abnull.
        return "WalletBackup" + userId + deviceId + wallet;
    }
}
