/*
 * Holds one transaction as read from JSON, with its inputs, outputs, block data and amounts, and
 * answers questions about it relative to a wallet. getValue, getMyOutputs and getMyInputs all
 * match entries against the wallet's public address string. Outputs match by membership in their
 * scriptPubKey address list, and inputs match by a case-insensitive comparison of addr.
 * isEveryOwnedOutputSpent instead asks each output, together with a StartTransactionBag, whether
 * it is both unspent and owned. Amounts are turned into StartCoin through getValueCoin on each
 * matched input and output.
 */
package org.telegram.startcoin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.telegram.startcoin.raw.StartCoin;
import org.telegram.startcoin.raw.crypto.Sha256Hash;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * input do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartTransaction implements Serializable {

    private String blockhash;
    /**
     * Boxed Long, unlike version and locktime, so confirmations, time and blocktime can stay null
     * when absent from the JSON.
     */
    private Long confirmations;
    private long version;
    private long locktime;
    private ArrayList<StartTransactionInput> vin;
    private ArrayList<StartTransactionOutput> vout;
    private String txid;
    private double valueOut;
    private int size;
    private double valueIn;
    private double fees;
    private Long time;
    private Long blocktime;

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public ArrayList<StartTransactionInput> getVin() {
        return vin;
    }

    public void setVin(ArrayList<StartTransactionInput> vin) {
        this.vin = vin;
    }

    public ArrayList<StartTransactionOutput> getVout() {
        return vout;
    }

    public void setVout(ArrayList<StartTransactionOutput> vout) {
        this.vout = vout;
    }

    public double getValueOut() {
        return valueOut;
    }

    public void setValueOut(double valueOut) {
        this.valueOut = valueOut;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double getValueIn() {
        return valueIn;
    }

    public void setValueIn(double valueIn) {
        this.valueIn = valueIn;
    }

    public double getFees() {
        return fees;
    }

    public void setFees(double fees) {
        this.fees = fees;
    }

    public long getLocktime() {
        return locktime;
    }

    public void setLocktime(long locktime) {
        this.locktime = locktime;
    }

    public String getBlockhash() {
        return blockhash;
    }

    public void setBlockhash(String blockhash) {
        this.blockhash = blockhash;
    }

    public Long getConfirmations() {
        return confirmations;
    }

    public void setConfirmations(Long confirmations) {
        this.confirmations = confirmations;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getBlocktime() {
        return blocktime;
    }

    public void setBlocktime(Long blocktime) {
        this.blocktime = blocktime;
    }

    /**
     * Net effect on the wallet: starting from ZERO, it adds every output paying the wallet's
     * address and subtracts every input drawn from it. Example: outputs of 5 and 1 to the wallet
     * and an input of 3 from it give 5 + 1 - 3 = 3.
     */
    public StartCoin getValue(StartWallet wallet) {
        StartCoin amount = StartCoin.ZERO;
        for (StartTransactionOutput tout : this.getVout()) {

            // Outputs without a scriptPubKey are skipped; the address match uses contains on the
            // address strings, so it is exact and case-sensitive.
            if ((tout.getScriptPubKey() != null) && tout.getScriptPubKey().getAddresses().contains(wallet.getPublicAddress().toString())) {
                amount = amount.add(tout.getValueCoin());
            }
        }
        for (StartTransactionInput tin : this.getVin()) {
            // Inputs are matched case-insensitively, unlike outputs, and inputs with no addr are
            // skipped.
            if (tin.getAddr() != null && tin.getAddr().equalsIgnoreCase(wallet.getPublicAddress().toString())) {
                amount = amount.subtract(tin.getValueCoin());
            }
        }

        return amount;
    }

    /**
     * Same filter as the credit side of getValue, returning the matching outputs in vout order, or
     * an empty list when none pay the wallet.
     */
    public List<StartTransactionOutput> getMyOutputs(StartWallet wallet) {
        List<StartTransactionOutput> result = new ArrayList<StartTransactionOutput>();
        for (StartTransactionOutput tout : this.getVout()) {
            if (tout.getScriptPubKey() != null && tout.getScriptPubKey().getAddresses().contains(wallet.getPublicAddress().toString())) {
                result.add(tout);
            }
        }
        return result;
    }

    /**
     * Same filter as the debit side of getValue, keeping vin order.
     */
    public List<StartTransactionInput> getMyInputs(StartWallet wallet) {
        List<StartTransactionInput> result = new ArrayList<StartTransactionInput>();
        for (StartTransactionInput tin : this.getVin()) {
            if (tin.getAddr() != null && tin.getAddr().equalsIgnoreCase(wallet.getPublicAddress().toString())) {
                result.add(tin);
            }
        }
        return result;
    }

    /**
     * Returns false at the first output that is still unspent and owned according to the bag, and
     * true otherwise, including when vout is empty. Because of the && order, ownership is only
     * queried for unspent outputs.
     */
    public boolean isEveryOwnedOutputSpent(StartTransactionBag transactionBag) {
        for (StartTransactionOutput output : getVout()) {
            if (output.isAvailableForSpending() && output.isMineOrWatched(transactionBag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps the txid string in a Sha256Hash, so the result depends entirely on txid as
     * deserialized.
     */
    public Sha256Hash getHash() {
        return new Sha256Hash(this.txid);
    }
}
