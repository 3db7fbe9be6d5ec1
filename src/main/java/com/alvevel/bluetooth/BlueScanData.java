package com.alvevel.bluetooth;

import com.clj.fastble.data.BleDevice;

/**
 * One row of the scan list: a found device and whether it is waiting to be bound.
 */
public class BlueScanData {
    private BleDevice bleDevice;
    private boolean binding;

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean getBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }
}
