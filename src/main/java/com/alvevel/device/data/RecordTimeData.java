package com.alvevel.device.data;

/**
 * One row of the record time-range list and whether it is the chosen one.
 */
public class RecordTimeData {
    private String time;
    private boolean ischoose;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isIschoose() {
        return ischoose;
    }

    public void setIschoose(boolean ischoose) {
        this.ischoose = ischoose;
    }
}
