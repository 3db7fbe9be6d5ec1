package com.alvevel.myinterface;

/**
 * Request body of every encrypted server call: {"data","signature","timestamp"}. data is the
 * AES-encrypted request JSON.
 */
public class ReqData {
    private String data;
    private String signature;
    private String timestamp;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
