package com.alvevel.menu.data;

/**
 * App version info from getappinfo: the newest version code and name, the lowest version code
 * still allowed, and the release notes.
 */
public class AppData {
    private int vernum;
    private int vermininum;
    private String ver;
    private String remark;

    public int getVernum() {
        return vernum;
    }

    public void setVernum(int vernum) {
        this.vernum = vernum;
    }

    public int getVermininum() {
        return vermininum;
    }

    public void setVermininum(int vermininum) {
        this.vermininum = vermininum;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
