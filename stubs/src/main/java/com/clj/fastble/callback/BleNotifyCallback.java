// Stand-in for FastBle's BleNotifyCallback (com.clj.fastble), written from this app's callers.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** Once per notification, in arrival order. */
    public abstract void onCharacteristicChanged(byte[] data);
}
