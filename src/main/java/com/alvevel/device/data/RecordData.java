package com.alvevel.device.data;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

/**
 * One door-opening record. fastjson maps it from the getopenrecord reply.
 */
public class RecordData {

    /**
     * Opening method: 0 card, 1 mechanical key, 2 password, 3 remote, 4 fingerprint, 5 unknown,
     * 6 offline password, 7 phone.
     */
    private int keytype;

    private String username;

    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date opentime;

    public int getKeytype() {
        return keytype;
    }

    public void setKeytype(int keytype) {
        this.keytype = keytype;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getOpentime() {
        return opentime;
    }

    public void setOpentime(Date opentime) {
        this.opentime = opentime;
    }
}
