/*
 * Jackson target for one transaction input, with unknown fields skipped. getValueCoin turns the
 * double value into a whole number of satoshis.
 */
package org.telegram.startcoin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;

import org.telegram.startcoin.raw.STARTUnit;
import org.telegram.startcoin.raw.StartCoin;

/**
 * One vin entry of the explorer's transaction JSON: the output it spends (txid, vout), the
 * address that owned it and its value, a double in START.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartTransactionInput implements Serializable {

    private String txid;
    private int vout;
    private int n;
    private String addr;
    private double value;
    /**
     * Read separately from value; getValueCoin does not use it.
     */
    private long valueSat;

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public int getVout() {
        return vout;
    }

    public void setVout(int vout) {
        this.vout = vout;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public long getValueSat() {
        return valueSat;
    }

    public void setValueSat(long valueSat) {
        this.valueSat = valueSat;
    }

    public StartCoin getValueCoin() {
        // new BigDecimal(double) keeps the double's full binary value, and StartCoin rounds it to
        // 8 decimals half up: 0.1 is 0.1000000000000000055… and becomes 10000000 satoshis. NaN or
        // an infinite value throws NumberFormatException, and an amount too large for a long
        // throws ArithmeticException.
        return new StartCoin(new BigDecimal(this.value), STARTUnit.START);
    }
}
