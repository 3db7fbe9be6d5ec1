// Test stand-in for the Bluetooth door lock (no real lock is available here): a BLE peripheral on
// Robolectric's Bluetooth shadows. It advertises the app's service, offers one notify and one write
// characteristic, reassembles the frames the app writes, acts on them with its own state and answers in
// 20-byte notifications, in the layout the app parses. Frames are built by LockFrames.
//
// Frames (hex offsets; both directions use one layout, lock -> app is what AddDeviceScan parses):
//  protocol 1, binary: B5 LEN BODY CRC(2, CRC16 of the encrypted BODY, high byte first) SEL 5A0D0A,
//    LEN = |BODY|+3. SEL 01/02 = BODY under AesHandle.encryptCommandAes (00 = plain). BODY: 03, 6 x 00,
//    MAC, atype, 7 x 00, then the private part under AesHandle.encryptAes(atype, .., MAC, key):
//    [0,2) command, [2,4) result, [4,6) devicestatus, [6,8) operusertype, [8,12) operuserid,
//    [12,24) zero, [24..) info (down) / payload (up).
//  protocol 0, text: "A5" + hex of LEN X 5A0D0A, LEN = |X|; X = 7 x 00, MAC, D under Aes.encrytCFBStr
//    (key no. = first MAC byte % 7), CRC16 of X before it over the plain D, low byte first. D: [0,2)
//    command, [2,4) devicestatus, [4,6) operusertype, [6,10) operuserid, [10,18) zero, [18,20) result,
//    [20..) info / payload. Lock -> app frames are padded with 00 (see LockFrames.encode).
//  Downlink (server, LockFrames.downlink): SEL = the request's encrypt (null: 01); atype 01 (key
//    library) until the device has a devicekey, then 02 with the binding key recovered from it. Info is
//    carried as hex, a "0" put before an odd-length one. Uplink: SEL as the request's, atype 01.
// Lock replies (same command, result 00 = done, 01 = refused / not possible; payloads as DeviceActivity
// reads them):
//  07 bind (p1): info tz, yyMMddHHmmss, 8-digit offline code, 16-hex half key. Refused when bound.
//     Payload: security policy 0000, interface type 0001, the lock's 16-hex half; binding key = app's
//     half + lock's half. 09 bind (p0): info 0001 + yyMMddHHmmss, no payload. Bound, the lock advertises
//     "HACLock" instead of "HACMobileBD". Every other command is refused while unbound, and by a bound
//     protocol 1 lock unless under its binding key (atype 02).
//  04 (devicestatus 01) / 06 unlock: payload battery %. Adds a record; after the relay delay the lock
//     locks again and sends an unasked 03 with payload 00.
//  00 / 23 add key: new slot 1..255 (type = operusertype); payload the slot (1 byte).
//  01 delete key: slot = operuserid (p1) or the last 3 hex digits of info (p0); refused if missing.
//  08 / 0B unbind: clears binding key and keys.  40 set time: info yyMMddHHmmss.
//  13 settings by devicestatus: 06 info tz+yyMMddHHmmss, 09 relay delay 2..10 s, 0A work mode 0/1,
//     0B power saving 0/1, 0C wire control 0/1; out of range refused.
//  12 / 39 read: devicestatus 02 -> payload lock time yyMMddHHmmss (6 bytes), else the version's ASCII.
//  14 (info = count, 4 hex) / 15 (all) records, 17 users: one frame per 4 records / 8 users; payload
//     00 (more follow) or 01 (last), then entries: record = method 07 (phone), slot, yyMMddHHmmss
//     (8 bytes, oldest first); user = type, slot (2 bytes). No entries: one frame "01" (protocol 0
//     pads it to "010000": readers take whole entries only).
package com.alvevel.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.tools.DataUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class FakeLock {
    public static final UUID SERVICE = UUID.fromString(Constant.SERVICE_UUID);
    public static final UUID NOTIFY = UUID.fromString("6E405567-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID WRITE = UUID.fromString("6E405568-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final int protocol;
    /** Error paths: no answer at all, result 01 to everything, a wrong CRC, another MAC in replies,
     *  a stray byte before each text (protocol 0) reply. */
    public boolean silent, refuse, corruptCrc, wrongMac, noise;
    public boolean bound;
    /** Binding key (32 hex) of a protocol 1 lock. */
    public String key;
    public String version = "V1.0";
    public int battery = 90, state, tz, relay = 2, mode, power, wire;
    /** Lock time minus phone time, ms. */
    public long clock;
    /** Slot -> user type. */
    public final Map<Integer, Integer> keys = new TreeMap<>();
    /** Open records as 8-byte hex entries. */
    public final List<String> records = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private ScanResult advert;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;
    private byte[] buf = new byte[0];
    private final Runnable relock = new Runnable() {
        @Override
        public void run() {
            state = 0;
            reply("03", "01", 0, java.util.Collections.singletonList("00"));
        }
    };

    /** Puts a lock (unbound) in range of the app's scans; Bluetooth must be on. */
    public static FakeLock inRange(String mac, int protocol) {
        return new FakeLock(mac.toUpperCase(), protocol);
    }

    private FakeLock(String mac, int protocol) {
        this.mac = mac;
        this.protocol = protocol;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::connected);
        advertise();
    }

    /** Presets the bound state (key: the binding key, protocol 1); see LockFrames.storedKey. */
    public FakeLock bind(String key) {
        bound = true;
        this.key = key;
        advertise();
        return this;
    }

    /** Drops the connection, as when the lock goes out of reach. */
    public void disconnect() {
        if (gatt != null) ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(mac);
    }

    private void advertise() {
        String name = bound ? "HACLock" : "HACMobileBD";
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (advert != null) ((Set<?>) ReflectionHelpers.getField(scanner, "scanResults")).remove(advert);
        byte[] n = name.getBytes();
        ByteBuffer b = ByteBuffer.allocate(20 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 17).put((byte) 7).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        b.put((byte) (n.length + 1)).put((byte) 9).put(n);
        advert = new ScanResult(device, ScanRecord.parseFromBytes(b.array()), -50, 0);
        scanner.addScanResult(advert);
    }

    /** A new GATT connection from the app: offer the service and report connected. */
    private void connected(BluetoothGatt g) {
        final ShadowBluetoothGatt s = Shadow.extract(g);
        gatt = g;
        app = s.getGattCallback();
        buf = new byte[0];
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(notifyChar);
        s.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(WRITE)) receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> s.notifyConnection(mac));
    }

    /** Collects written packets and handles each whole frame. */
    private void receive(byte[] v) {
        byte[] all = Arrays.copyOf(buf, buf.length + v.length);
        System.arraycopy(v, 0, all, buf.length, v.length);
        buf = all;
        while (buf.length >= 4) {
            int n = -1;
            if (buf[0] == (byte) 0xB5) {
                n = (buf[1] & 0xFF) + 5;
            } else if ((buf[0] == 'A' || buf[0] == 'a') && buf[1] == '5') {
                try {
                    n = 2 + 2 * (Integer.parseInt(new String(buf, 2, 2), 16) + 4);
                } catch (NumberFormatException e) {
                    n = -1;
                }
            }
            if (n < 0) {
                buf = Arrays.copyOfRange(buf, 1, buf.length);
            } else if (buf.length < n) {
                return;
            } else {
                byte[] frame = Arrays.copyOf(buf, n);
                buf = Arrays.copyOfRange(buf, n, buf.length);
                handle(frame);
            }
        }
    }

    private void handle(byte[] frame) {
        LockFrames.Msg q = LockFrames.decode(frame, key);
        if (silent || q == null || !q.mac.equals(mac.replace(":", "")) || (frame[0] == (byte) 0xB5) != (protocol == 1)) return;
        List<String> out = new ArrayList<>();
        int result = 1;
        if (!refuse) {
            try {
                result = act(q, out);
            } catch (RuntimeException e) {
                result = 1;
            }
        }
        if (result != 0 || out.isEmpty()) out = java.util.Collections.singletonList("");
        reply(q.cmd, q.sel, result, out);
    }

    private int act(LockFrames.Msg q, List<String> out) {
        String c = q.cmd, p = q.payload;
        if (c.equals("07") || c.equals("09")) {
            if (bound) return 1;
            if (c.equals("07")) {
                tz = LockFrames.hex(p.substring(0, 2));
                setClock(p.substring(2, 14));
                String half = String.format("%016X", new Random().nextLong());
                key = p.substring(22, 38) + half;
                out.add("00000001" + half);
            } else {
                setClock(p.substring(4, 16));
            }
            bind(key);
            return 0;
        }
        if (!bound || protocol == 1 && !q.atype.equals("02")) return 1;
        switch (c) {
            case "04":
                if (q.ds != 1) return 1;
            case "06":
                state = 1;
                records.add("07" + LockFrames.h(q.id) + now());
                main.removeCallbacks(relock);
                main.postDelayed(relock, relay * 1000L);
                out.add(LockFrames.h(battery));
                return 0;
            case "00":
            case "23":
                for (int slot = 1; slot < 256 && q.ut != 0; slot++) {
                    if (!keys.containsKey(slot)) {
                        keys.put(slot, q.ut);
                        out.add(LockFrames.h(slot));
                        return 0;
                    }
                }
                return 1;
            case "01":
                return keys.remove(protocol == 1 ? q.id : LockFrames.hex(p.substring(p.length() - 3))) == null ? 1 : 0;
            case "08":
            case "0B":
                bound = false;
                key = null;
                keys.clear();
                advertise();
                return 0;
            case "40":
                setClock(p.substring(0, 12));
                return 0;
            case "12":
            case "39":
                out.add(q.ds == 2 ? now() : DataUtils.byteToHexString(version.getBytes()));
                return 0;
            case "13":
                int v = LockFrames.hex(p.substring(0, 2));
                if (q.ds == 9 && v >= 2 && v <= 10) relay = v;
                else if (q.ds == 0x0A && v <= 1) mode = v;
                else if (q.ds == 0x0B && v <= 1) power = v;
                else if (q.ds == 0x0C && v <= 1) wire = v;
                else if (q.ds == 6) {
                    setClock(p.substring(2, 14));
                    tz = v;
                } else return 1;
                return 0;
            case "14":
            case "15":
                int n = c.equals("14") ? LockFrames.hex(p.substring(0, 4)) : records.size();
                chunks(records.subList(Math.max(0, records.size() - n), records.size()), 4, out);
                return 0;
            case "17":
                List<String> users = new ArrayList<>();
                for (Map.Entry<Integer, Integer> k : keys.entrySet()) users.add(LockFrames.h(k.getValue()) + String.format("%04X", k.getKey()));
                chunks(users, 8, out);
                return 0;
        }
        return 1;
    }

    private static void chunks(List<String> entries, int per, List<String> out) {
        for (int i = 0; i == 0 || i < entries.size(); i += per) {
            StringBuilder s = new StringBuilder(i + per >= entries.size() ? "01" : "00");
            for (String e : entries.subList(i, Math.min(entries.size(), i + per))) s.append(e);
            out.add(s.toString());
        }
    }

    private String now() {
        return DataUtils.getShortDatetimeStr(new Date(System.currentTimeMillis() + clock));
    }

    private void setClock(String yyMMddHHmmss) {
        clock = DataUtils.getShortDateTime(yyMMddHHmmss).getTime() - System.currentTimeMillis();
    }

    /** Sends one frame per payload, each in 20-byte notifications, once the current write is done. */
    private void reply(String cmd, String sel, int result, List<String> payloads) {
        final List<byte[]> frames = new ArrayList<>();
        for (String p : payloads) {
            LockFrames.Msg m = new LockFrames.Msg();
            m.mac = mac.replace(":", "");
            if (wrongMac) m.mac = m.mac.substring(0, 11) + (m.mac.charAt(11) == '0' ? '1' : '0');
            m.cmd = cmd;
            m.sel = sel;
            m.result = result;
            m.payload = p;
            m.badCrc = corruptCrc;
            String f = LockFrames.encode(m, protocol, null, true);
            frames.add(protocol == 1 ? DataUtils.HexStringToArrayBytes(f) : ((noise ? "0" : "") + f).getBytes());
        }
        main.post(() -> {
            for (byte[] f : frames) {
                for (int i = 0; i < f.length; i += 20) {
                    if (gatt == null || !notifying || !((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected()) return;
                    byte[] chunk = Arrays.copyOfRange(f, i, Math.min(f.length, i + 20));
                    notifyChar.setValue(chunk);
                    app.onCharacteristicChanged(gatt, notifyChar, chunk);
                }
            }
        });
    }
}
