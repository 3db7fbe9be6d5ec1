// Stand-in for FastBle's BleScanCallback (com.clj.fastble), written from this app's callers.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Once per device (by MAC) found during one scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** At the time-out and also after cancelScan, with every device found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
