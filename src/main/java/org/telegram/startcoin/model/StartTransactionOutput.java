/*
 * Holds one transaction output read from JSON: its amount, index and locking script, plus the
 * spending transaction's id, input index and timestamp once it is spent. Spent state is read from
 * spentTxId alone. Ownership is decided by handing the script's first address to a
 * StartTransactionBag.
 */
package org.telegram.startcoin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

import org.telegram.startcoin.raw.STARTUnit;
import org.telegram.startcoin.raw.StartCoin;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StartTransactionOutput implements Serializable {

    private double value;
    private int n;
    private ScriptPubKey scriptPubKey;
    /**
     * Null until a spending transaction is recorded; isAvailableForSpending depends on this field
     * alone, not on spentIndex or spentTs.
     */
    private String spentTxId;
    private int spentIndex;
    private long spentTs;

    public double getValue() {
        return value;
    }

    /**
     * Converts the double amount with new BigDecimal(double), which keeps the exact binary value,
     * so 0.1 arrives as a number slightly above 0.1, in START units.
     */
    public StartCoin getValueCoin() {
        return new StartCoin(new BigDecimal(this.value), STARTUnit.START);
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public ScriptPubKey getScriptPubKey() {
        return scriptPubKey;
    }

    public void setScriptPubKey(ScriptPubKey scriptPubKey) {
        this.scriptPubKey = scriptPubKey;
    }

    public String getSpentTxId() {
        return spentTxId;
    }

    public void setSpentTxId(String spentTxId) {
        this.spentTxId = spentTxId;
    }

    public int getSpentIndex() {
        return spentIndex;
    }

    public void setSpentIndex(int spentIndex) {
        this.spentIndex = spentIndex;
    }

    public long getSpentTs() {
        return spentTs;
    }

    public void setSpentTs(long spentTs) {
        this.spentTs = spentTs;
    }
    // An output is unspent while no spending transaction is recorded
    public boolean isAvailableForSpending() {
        return spentTxId == null;
    }
    /**
     * Answers with isMine alone; nothing beyond ownership is checked here.
     */
    public boolean isMineOrWatched(StartTransactionBag transactionBag) {
        return isMine(transactionBag);
    }
    // Only the first address of the script is checked
    public boolean isMine(StartTransactionBag transactionBag) {
        ScriptPubKey script = getScriptPubKey();

        // An empty address list leaves pubKeyMine false, so an output with no addresses counts as
        // not owned.
        Iterator<String> iterator = script.getAddresses().iterator();
        boolean pubKeyMine = false;
        if (iterator.hasNext()) {
            String address = iterator.next();
            pubKeyMine = transactionBag.isPubKeyMine(address);
        }
        return pubKeyMine;
    }


}
