// Stand-in for FastBle's BleManager (com.clj.fastble), written from this app's callers. It does the
// work on Android's own BLE API: scanning with the rule's service UUIDs and time-out, connectGatt
// plus service discovery (with reconnect attempts), notifications through the CCC descriptor, and
// writes split into 20-byte packets sent one after another. Every callback runs on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * This stub fixes the packet size at 20 bytes. FastBle uses the same default split size but
     * lets setSplitWriteNum change it.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * This stub fixes the connect time-out at 10 seconds. FastBle starts from the same value but
     * lets setConnectOverTime change it.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Live connections (connecting or connected) by MAC, colon form as BleDevice.getMac gives. */
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout = 5000;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return context != null && adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * This stub ignores the argument. In FastBle it turns the library's logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = count;
        reConnectInterval = intervalMs;
        return this;
    }

    public BleManager setOperateTimeout(int ms) {
        operateTimeout = ms;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        // This stub turns only the rule's service UUIDs into scan filters. FastBle also matches
        // the rule's device names and MAC address when the rule sets them.
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRule.getServiceUuids() != null) {
            for (UUID uuid : scanRule.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        final List<BleDevice> found = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback self = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanCallback != self) {
                            return;
                        }
                        for (BleDevice d : found) {
                            if (d.getMac().equals(result.getDevice().getAddress())) {
                                return;
                            }
                        }
                        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                        BleDevice device = new BleDevice(result.getDevice(),
                                name != null ? name : result.getDevice().getName(), result.getRssi());
                        found.add(device);
                        callback.onScanning(device);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(scanTimeout);
            }
        };
        bleScanCallback = callback;
        scanResults = found;
        scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    /** Stops a running scan; its callback still gets onScanFinished with what was found. */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        final BleScanCallback callback = bleScanCallback;
        final List<BleDevice> found = scanResults;
        scanCallback = null;
        bleScanCallback = null;
        scanResults = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(found);
            }
        });
    }

    /** Connects and discovers services; the return value is null until the GATT exists. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.drop();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.connect();
        return connection.gatt;
    }

    /**
     * FastBle answers this from the system BluetoothManager's GATT connection state. This stub
     * looks in its own map instead, where a device counts as connected only after service
     * discovery has succeeded.
     */
    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.remove(bleDevice.getMac());
        if (connection != null) {
            connection.drop();
        }
    }

    public void disconnectAllDevice() {
        List<Connection> all = new ArrayList<>(connections.values());
        connections.clear();
        for (Connection connection : all) {
            connection.drop();
        }
    }

    /** Drops every connection; the adapter, scan rule and settings stay for later use. */
    public void destroy() {
        disconnectAllDevice();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, notifyUuid);
        if (characteristic == null) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "device not connected or characteristic not found"));
        } else {
            connection.enableNotify(characteristic, callback);
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, writeUuid);
        if (characteristic == null || data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "device not connected, characteristic not found or no data"));
            return;
        }
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        for (int i = 0; i < total; i++) {
            byte[] packet = new byte[Math.min(PACKET_SIZE, data.length - i * PACKET_SIZE)];
            System.arraycopy(data, i * PACKET_SIZE, packet, 0, packet.length);
            connection.packets.add(new Packet(characteristic, packet, i + 1, total, callback));
        }
        connection.writeNext();
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    private static class Packet {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final int current, total;
        final BleWriteCallback callback;

        Packet(BluetoothGattCharacteristic characteristic, byte[] data, int current, int total, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.data = data;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }

    /** One device's GATT connection; its GATT events are handled on the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected, active;
        int retriesLeft = reConnectCount;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BleNotifyCallback pendingNotify;
        final LinkedList<Packet> packets = new LinkedList<>();
        Packet writing;

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                failConnect(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
            }
        };
        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                connect();
            }
        };
        final Runnable notifyTimeout = new Runnable() {
            @Override
            public void run() {
                notifyDone(BluetoothGatt.GATT_FAILURE);
            }
        };
        final Runnable writeTimeout = new Runnable() {
            @Override
            public void run() {
                writeDone(BluetoothGatt.GATT_FAILURE);
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
            // This stub passes no transport to connectGatt. FastBle asks for TRANSPORT_LE on
            // Android M and later.
            gatt = device.getDevice().connectGatt(context, scanRule.isAutoConnect(), this);
            if (gatt == null) {
                failConnect(new BleException(BleException.ERROR_CODE_GATT, "connectGatt returned null"));
            }
        }

        /** Gives up this attempt; tries again after the interval while retries are left. */
        void failConnect(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            closeGatt();
            if (retriesLeft-- > 0) {
                handler.postDelayed(retry, reConnectInterval);
            } else {
                forget();
                callback.onConnectFail(device, exception);
            }
        }

        /** The app asked to disconnect: an open connection reports onDisConnected(true, ...). */
        void drop() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(retry);
            active = true;
            if (connected) {
                lost(gatt, 0);
            } else {
                closeGatt();
            }
        }

        /** The connection ended: pending operations are dropped and the app is told. */
        void lost(BluetoothGatt g, int status) {
            connected = false;
            closeGatt();
            forget();
            callback.onDisConnected(active, device, g, status);
        }

        void forget() {
            if (connections.get(device.getMac()) == this) {
                connections.remove(device.getMac());
            }
        }

        void closeGatt() {
            handler.removeCallbacks(notifyTimeout);
            handler.removeCallbacks(writeTimeout);
            notifyCallbacks.clear();
            pendingNotify = null;
            packets.clear();
            writing = null;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void enableNotify(BluetoothGattCharacteristic characteristic, BleNotifyCallback notifyCallback) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "setCharacteristicNotification fail"));
                return;
            }
            handler.removeCallbacks(notifyTimeout);
            notifyCallbacks.put(characteristic.getUuid(), notifyCallback);
            pendingNotify = notifyCallback;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            handler.postDelayed(notifyTimeout, operateTimeout);
            if (!gatt.writeDescriptor(descriptor)) {
                notifyDone(BluetoothGatt.GATT_FAILURE);
            }
        }

        void notifyDone(int status) {
            handler.removeCallbacks(notifyTimeout);
            BleNotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            if (notifyCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallbacks.values().remove(notifyCallback);
                notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "write CCC descriptor fail, status " + status));
            }
        }

        void writeNext() {
            if (writing != null || packets.isEmpty()) {
                return;
            }
            writing = packets.poll();
            writing.characteristic.setValue(writing.data);
            handler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(writing.characteristic)) {
                writeDone(BluetoothGatt.GATT_FAILURE);
            }
        }

        /** Ends the packet in flight; after a failure the rest of its data is not sent. */
        void writeDone(int status) {
            handler.removeCallbacks(writeTimeout);
            Packet packet = writing;
            writing = null;
            if (packet == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packet.callback.onWriteSuccess(packet.current, packet.total, packet.data);
            } else {
                for (Iterator<Packet> it = packets.iterator(); it.hasNext(); ) {
                    if (it.next().callback == packet.callback) {
                        it.remove();
                    }
                }
                packet.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write packet " + packet.current + "/" + packet.total + " fail, status " + status));
            }
            if (gatt != null) {
                writeNext();
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionStateChange(g, status, newState);
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!connected && !g.discoverServices()) {
                            failConnect(new BleException(BleException.ERROR_CODE_GATT, "discoverServices fail"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        if (connected) {
                            lost(g, status);
                        } else {
                            failConnect(new BleException(BleException.ERROR_CODE_GATT, "connect fail, status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        handler.removeCallbacks(connectTimeout);
                        connected = true;
                        callback.onConnectSuccess(device, g, status);
                    } else {
                        failConnect(new BleException(BleException.ERROR_CODE_GATT, "discover services fail, status " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        notifyDone(status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        writeDone(status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            changed(g, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(g, characteristic.getUuid(), value);
        }

        void changed(final BluetoothGatt g, final UUID uuid, byte[] value) {
            final byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback notifyCallback = g == gatt ? notifyCallbacks.get(uuid) : null;
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                }
            });
        }
    }
}
