/*
 * Wallet address payload that ties a user and device to two coin addresses, used both as a request
 * and as a response body. Jackson skips unknown JSON fields when reading it and omits null fields
 * when writing. As a Signable, it is signed by JsonHttpSerializer before being written.
 */
package org.telegram.httpapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WalletParameters extends Signable {
    private int userId;
    private String bitcoinAddress;
    private String startcoinAddress;
    private String deviceId;

    public WalletParameters() {
    }

    /**
     * Lookup form. Both addresses stay null and are omitted on output. userId is an int, so it is
     * always written.
     */
    public WalletParameters(int userId, String deviceId) {
        this.deviceId = deviceId;
        this.userId = userId;
    }

    public WalletParameters(int userId, String deviceId, String bitcoinAddress, String startcoinAddress) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.bitcoinAddress = bitcoinAddress;
        this.startcoinAddress = startcoinAddress;
    }

    public String getBitcoinAddress() {
        return bitcoinAddress;
    }

    public void setBitcoinAddress(String bitcoinAddress) {
        this.bitcoinAddress = bitcoinAddress;
    }

    public String getStartcoinAddress() {
        return startcoinAddress;
    }

    public void setStartcoinAddress(String startcoinAddress) {
        this.startcoinAddress = startcoinAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Concatenates the fields with no separators. For example, addresses "a" and "b", device
        // "d" and user 7 give "WalletParametersabd7".
        return "WalletParameters" + bitcoinAddress + startcoinAddress + deviceId + userId;
    }
}
