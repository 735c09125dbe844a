/*
 * Address summary read from the explorer: confirmed and unconfirmed balances as long counts, plus
 * the address's transaction ids. Unknown JSON fields are ignored.
 */
package org.telegram.startcoin.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.telegram.startcoin.raw.StartCoin;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WalletBalance {
    private long balanceSat;
    private long unconfirmedBalanceSat;
    /**
     * Stays null if the response has no transactions field.
     */
    private String[] transactions;

    public long getBalanceSat() {
        return balanceSat;
    }

    public void setBalanceSat(long balanceSat) {
        this.balanceSat = balanceSat;
    }

    public long getUnconfirmedBalanceSat() {
        return unconfirmedBalanceSat;
    }

    public void setUnconfirmedBalanceSat(long unconfirmedBalanceSat) {
        this.unconfirmedBalanceSat = unconfirmedBalanceSat;
    }

    public String[] getTransactions() {
        return transactions;
    }

    public void setTransactions(String[] transactions) {
        this.transactions = transactions;
    }

    /**
     * Wraps the raw count unchanged. For example, a balanceSat of 150000000 becomes new
     * StartCoin(150000000), and any unit conversion is left to StartCoin.
     */
    public StartCoin getBalanceCoins() {
        return new StartCoin(balanceSat);
    }

    public StartCoin getUnconfirmedBalanceCoins() {
        return new StartCoin(unconfirmedBalanceSat);
    }
}
