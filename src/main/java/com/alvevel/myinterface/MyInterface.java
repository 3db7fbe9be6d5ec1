package com.alvevel.myinterface;

import com.clj.fastble.data.BleDevice;

/**
 * Implemented by the scan screen; its scan list calls it to bind the chosen device under a name.
 */
public interface MyInterface {
    void conncetBLe(BleDevice bleDevice, String devName);
}
