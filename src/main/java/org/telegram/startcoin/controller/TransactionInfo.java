/*
 * Jackson target for the explorer's answer; only txid is read and other fields are skipped.
 */
package org.telegram.startcoin.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The explorer's answer to a sent transaction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionInfo {

    /**
     * Null if the answer has no txid.
     */
    private String txid;

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }
}
