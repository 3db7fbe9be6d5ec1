// Test stand-in: the frame codec of the Bluetooth door lock (no real lock is available here). It builds
// and reads frames in the layout the app parses (bluetooth/BluetoothUtils, menu/AddDeviceScan,
// device/DeviceActivity) with the app's own tools.Aes, tools.AesHandle and tools.CRC16. The server
// stand-in builds deviceCommand's "data" with downlink(); FakeLock reads it with decode() and answers
// with encode(). The layouts and every payload are written down at the top of FakeLock.
package com.alvevel.standin;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.tools.Aes;
import com.alvevel.tools.AesHandle;
import com.alvevel.tools.CRC16;
import com.alvevel.tools.DataUtils;

public class LockFrames {

    /** One frame's content; hex fields are upper-case hex, mac has no colons. */
    public static class Msg {
        public String mac, cmd, payload = "", sel = "01", atype = "01";
        public int result, ds, ut, id;
        public boolean badCrc;
    }

    /**
     * The "data" of a deviceCommand reply: protocol 1 the hex of the binary frame, protocol 0 the text
     * frame "A5"+hex. deviceKey is the device's stored devicekey (as adddevice gave it) or null.
     * Throws if info is not hex.
     */
    public static String downlink(JSONObject q, String deviceKey) {
        Msg m = new Msg();
        m.mac = q.getString("deviceid").replace(":", "").toUpperCase();
        m.cmd = q.getString("command").toUpperCase();
        m.ds = hex(q.getString("devicestatus"));
        m.ut = hex(q.getString("operusertype"));
        m.id = q.getIntValue("operuserid");
        String info = q.getString("info") == null ? "" : q.getString("info").toUpperCase();
        m.payload = info.length() % 2 == 1 ? "0" + info : info;
        String sel = q.getString("encrypt");
        m.sel = sel != null && sel.length() == 2 ? sel : "01";
        String key = plainKey(m.mac, deviceKey);
        m.atype = key == null ? "01" : "02";
        return encode(m, q.getIntValue("protocoltype"), key, false);
    }

    /** The binding key from the devicekey AddDeviceScan stored (encrypted twice with atype "01"). */
    public static String plainKey(String mac, String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) return null;
        return AesHandle.decryptAes("01", AesHandle.decryptAes("01", deviceKey, mac, null), mac, null);
    }

    /** The devicekey AddDeviceScan would store for a binding key (for presetting a bound lock). */
    public static String storedKey(String mac, String key) {
        return AesHandle.encryptAes("01", AesHandle.encryptAes("01", key, mac, null), mac, null);
    }

    /** Frame as hex (protocol 1) or "A5"+hex text (protocol 0); up pads protocol 0 for the app's parser. */
    public static String encode(Msg m, int protocol, String key, boolean up) {
        String mid = h(m.ds) + h(m.ut) + String.format("%04X", m.id & 0xFFFF) + "00000000";
        if (protocol == 1) {
            String priv = AesHandle.encryptAes(m.atype, m.cmd + h(m.result) + mid + "0000" + m.payload, m.mac, key);
            String body = AesHandle.encryptCommandAes(m.sel, "03000000000000" + m.mac + m.atype + "00000000000000" + priv);
            return "B5" + h(body.length() / 2 + 3) + body + crc(body, m) + m.sel + "5A0D0A";
        }
        StringBuilder d = new StringBuilder(m.cmd + mid + h(m.result) + m.payload);
        // BluetoothUtils parses from 66 buffered chars on and drops a frame whose 20-byte notifications
        // leave it short by 2 or 3 decoded bytes: decrypted part >= 13 bytes, length % 10 not 1 or 2.
        while (up && (d.length() < 26 || d.length() / 2 % 10 == 1 || d.length() / 2 % 10 == 2)) d.append("00");
        String x = "00000000000000" + m.mac;
        String c = crc(x + d, m);
        x += Aes.encrytCFBStr(d.toString(), keyNo(m.mac)) + c.substring(2) + c.substring(0, 2);
        return "A5" + h(x.length() / 2) + x + "5A0D0A";
    }

    /** Reads a whole frame as written on the wire; null if it is malformed or its CRC is wrong. */
    public static Msg decode(byte[] wire, String key) {
        try {
            Msg m = new Msg();
            if (wire[0] == (byte) 0xB5) {
                String f = DataUtils.byteToHexString(wire);
                int n = Integer.parseInt(f.substring(2, 4), 16) * 2;
                String body = f.substring(4, n - 2);
                m.sel = f.substring(n + 2, n + 4);
                if (!f.substring(n + 4).equals("5A0D0A") || !CRC16.getCRC16(body).equals(f.substring(n - 2, n + 2))) return null;
                body = AesHandle.decryptCommandAes(m.sel, body);
                m.mac = body.substring(14, 26);
                m.atype = body.substring(26, 28);
                if (!body.startsWith("03") || m.atype.equals("02") && key == null) return null;
                String p = AesHandle.decryptAes(m.atype, body.substring(42), m.mac, key);
                m.cmd = p.substring(0, 2);
                m.result = hex(p.substring(2, 4));
                m.ds = hex(p.substring(4, 6));
                m.ut = hex(p.substring(6, 8));
                m.id = hex(p.substring(8, 12));
                m.payload = p.substring(24);
                return m;
            }
            String t = new String(wire, "US-ASCII");
            if (!t.substring(0, 2).equalsIgnoreCase("A5")) return null;
            String f = DataUtils.byteToHexString(DataUtils.HexStringToArrayBytes(t.substring(2)));
            int n = Integer.parseInt(f.substring(0, 2), 16) * 2;
            String x = f.substring(2, n + 2);
            if (!f.substring(n + 2).equals("5A0D0A")) return null;
            m.mac = x.substring(14, 26);
            String d = Aes.decryptCFBStr(x.substring(26, n - 4), keyNo(m.mac));
            String c = CRC16.getCRC16(x.substring(0, 26) + d);
            if (!x.substring(n - 4).equals(c.substring(2) + c.substring(0, 2))) return null;
            m.cmd = d.substring(0, 2);
            m.ds = hex(d.substring(2, 4));
            m.ut = hex(d.substring(4, 6));
            m.id = hex(d.substring(6, 10));
            m.result = hex(d.substring(18, 20));
            m.payload = d.substring(20);
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    private static int keyNo(String mac) {
        return Integer.parseInt(mac.substring(0, 2), 16) % 7;
    }

    private static String crc(String hex, Msg m) {
        int c = Integer.parseInt(CRC16.getCRC16(hex), 16);
        return String.format("%04X", m.badCrc ? c ^ 0xFFFF : c);
    }

    static String h(int v) {
        return String.format("%02X", v & 0xFF);
    }

    static int hex(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s, 16);
    }
}
