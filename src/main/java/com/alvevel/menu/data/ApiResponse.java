package com.alvevel.menu.data;

/**
 * Reply of getDeviceFromMac. Code 200 means a new-protocol device; data is then JSON text with
 * commandEncrypt and encrypt, kept as a String so the caller can parse it again.
 */
public class ApiResponse {
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
