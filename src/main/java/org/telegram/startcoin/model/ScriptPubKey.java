package org.telegram.startcoin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The scriptPubKey of a vout entry in the explorer's transaction JSON. A script without addresses
 * (such as OP_RETURN) keeps an empty list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptPubKey implements Serializable {

    private String hex;
    private String asm;
    private List<String> addresses = new ArrayList<String>();
    private String type;

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getAsm() {
        return asm;
    }

    public void setAsm(String asm) {
        this.asm = asm;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
