// Stand-in for FastBle's BleDevice (com.clj.fastble), written from this app's callers: a scanned
// BluetoothDevice with the name and signal strength seen while scanning.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public BleDevice(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The MAC in the colon form BluetoothDevice gives, e.g. "AA:BB:CC:DD:EE:FF". */
    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
