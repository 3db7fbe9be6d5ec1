/*
 * Mutable holder for one reply: reqId, status, msg, content and sendPackage, each written and read
 * only through its plain setter and getter, with no validation. Unset fields keep Java defaults: 0
 * for the numbers and null for the strings.
 */
package com.alvevel.bluetooth.common;

public class Response {
    private long reqId;
    private int status;
    private String msg;
    private String content;
    private int sendPackage;

    public void setReqId(long reqId) {
        this.reqId = reqId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSendPackage(int sendPackage) {
        this.sendPackage = sendPackage;
    }

    public long getReqId() {
        return reqId;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getContent() {
        return content;
    }


    public int getSendPackage() {
        return sendPackage;
    }


}
