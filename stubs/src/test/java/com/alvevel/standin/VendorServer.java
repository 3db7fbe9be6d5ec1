// Test stand-in for the lock vendor's backend server (no real server is available here), which the app's
// myinterface/Webinterface talks to: an HTTP server on 127.0.0.1 with an in-memory store (accounts, SMS codes
// and verifyIds, devices, shares, keys, open records, app info). It serves every /customer path Webinterface
// calls, wrapped as the app's transport does (RSA/ECB/PKCS1 key exchange with its own key pair, AES/CBC/PKCS5
// payloads, MD5 signature), and the admin getDeviceFromMac lookup (plain form POST). No SMS gateway exists:
// codes are random, printed and readable with lastSms. Downlink lock frames come from LockFrames.
package com.alvevel.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.tools.Aes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a loopback HTTP server on a port the system picks, with one shared instance from get(), and
 * answers each /customer request in a fixed sequence. It reads the body and honours a one-shot
 * status override first. It then recovers the request's AES key from the RSA-encrypted encryptKey
 * header, checks the MD5 signature over data, iv and timestamp, decrypts the JSON query and hands
 * it to answer() by path. Any content in the reply goes out AES-encrypted under a fresh random
 * key, which is RSA-wrapped with the private key and sent in the encryptKey header. Both handlers
 * are synchronized, so the in-memory lists and maps change one request at a time, and every
 * outcome, including Fail, returns HTTP 200 with a status field. Call install() before the app
 * sends requests, and keep the call order the checks enforce: requestsms before registerverifysms
 * or forgetpassverify, and the verifyId these return before registeruser or setforgetpass.
 */
public final class VendorServer {
    private static final String MAC_PATH = "/admin/device/lock/getDeviceFromMac";
    private static final long CODE_LIFE = 10 * 60 * 1000L;
    private static VendorServer instance;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa;
    private final HttpServer http;
    private final String base;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final List<JSONObject> keys = new ArrayList<>();
    private final List<JSONObject> records = new ArrayList<>();
    /** Upper-case MAC to DeviceData fields. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Upper-case MAC to {commandEncrypt, encrypt} of new-protocol locks. */
    private final Map<String, String[]> registry = new HashMap<>();
    /** "logintype:account" to {code, sent at}. */
    private final Map<String, Object[]> codes = new HashMap<>();
    /** verifyId to {"logintype:account", issued at}. */
    private final Map<String, Object[]> verifyIds = new HashMap<>();
    private JSONObject appInfo;
    private Integer statusOverride;
    private int nextId = 1;
    private long reqId;

    /** Starts the server once (per class loader). */
    public static synchronized VendorServer get() {
        if (instance == null) instance = new VendorServer();
        return instance;
    }

    private VendorServer() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024, random);
            rsa = g.generateKeyPair();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/customer", this::customer);
            http.createContext(MAC_PATH, this::deviceFromMac);
            // The dispatcher thread, which also runs the handlers, takes its daemon flag from the thread that starts it.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String url() {
        return base + "/customer";
    }

    public String macUrl() {
        return base + MAC_PATH;
    }

    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    /** Points the app at this server: Webinterface's two address properties and Constant.publicKey. */
    public void install() {
        System.setProperty("bluetoothlock.url", url());
        System.setProperty("bluetoothlock.urlmac", macUrl());
        Constant.publicKey = publicKeyBase64();
    }

    /** The last verification code sent to a phone number or e-mail address, or null. */
    public synchronized String lastSms(String account) {
        Object[] phone = codes.get("0:" + account), mail = codes.get("1:" + account.toLowerCase());
        Object[] c = phone == null ? mail : mail == null || (Long) phone[1] >= (Long) mail[1] ? phone : mail;
        return c == null ? null : (String) c[0];
    }

    /** Makes getDeviceFromMac report the MAC as a new-protocol lock. */
    public synchronized void registerNewProtocolLock(String mac, String commandEncrypt, String encrypt) {
        registry.put(mac.toUpperCase(), new String[]{commandEncrypt, encrypt});
    }

    public synchronized void setAppInfo(int vernum, int vermininum, String ver, String remark) {
        appInfo = new JSONObject();
        appInfo.put("vernum", vernum);
        appInfo.put("vermininum", vermininum);
        appInfo.put("ver", ver);
        appInfo.put("remark", remark);
    }

    /** The next /customer reply carries only this status: no content, no change of state. */
    public synchronized void setStatusOverride(int status) {
        statusOverride = status;
    }

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private synchronized void customer(HttpExchange ex) {
        JSONObject reply = new JSONObject(true);
        reply.put("reqId", ++reqId);
        String path = ex.getRequestURI().getPath().substring("/customer".length());
        JSONObject q = null;
        String encryptKey = null;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (statusOverride != null) {
                int status = statusOverride;
                statusOverride = null;
                throw new Fail(status, "status override");
            }
            try {
                JSONObject req = JSON.parseObject(new String(body, "UTF-8"));
                String key = new String(rsa(Cipher.DECRYPT_MODE, rsa.getPrivate(), b64(ex.getRequestHeaders().getFirst("encryptKey"))), "UTF-8");
                byte[] iv = Aes.encrypt(key.getBytes(), key.getBytes());
                String data = req.getString("data");
                String signed = "data=" + data + "&iv=" + Base64.getEncoder().encodeToString(iv) + "&timestamp=" + req.getString("timestamp");
                if (!md5(signed).equals(req.getString("signature"))) throw new Fail(10, "bad signature");
                q = JSON.parseObject(new String(aes(Cipher.DECRYPT_MODE, key, b64(data)), "UTF-8"));
            } catch (Fail f) {
                throw f;
            } catch (Exception e) {
                throw new Fail(10, "cannot decrypt request");
            }
            Object content = answer(path, q);
            reply.put("status", 0);
            reply.put("msg", "success");
            if (content != null) {
                String key = randomText(16, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
                encryptKey = Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, rsa.getPrivate(), key.getBytes("UTF-8")));
                reply.put("content", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, JSON.toJSONString(content).getBytes("UTF-8"))));
            }
        } catch (Fail f) {
            reply.put("status", f.status);
            reply.put("msg", f.getMessage());
        } catch (Exception e) {
            reply.put("status", 5);
            reply.put("msg", "bad input: " + e);
        }
        reply.put("sendPackage", reply.containsKey("content") ? 1 : 0);
        log(path + " " + masked(q) + " -> " + reply.getIntValue("status") + " " + reply.getString("msg"));
        if (encryptKey != null) ex.getResponseHeaders().set("encryptKey", encryptKey);
        send(ex, reply.toJSONString());
    }

    private synchronized void deviceFromMac(HttpExchange ex) {
        String mac = null;
        try {
            for (String pair : new String(readAll(ex.getRequestBody()), "UTF-8").split("&")) {
                if (pair.startsWith("deviceMac=")) mac = URLDecoder.decode(pair.substring(10), "UTF-8");
            }
        } catch (IOException ignored) {
        }
        String[] row = mac == null ? null : registry.get(mac.toUpperCase());
        JSONObject reply = new JSONObject(true);
        reply.put("code", row == null ? 404 : 200);
        if (row != null) {
            JSONObject data = new JSONObject(true);
            data.put("commandEncrypt", row[0]);
            data.put("encrypt", row[1]);
            reply.put("data", data.toJSONString());
        }
        log("getDeviceFromMac " + mac + " -> " + reply.getIntValue("code"));
        send(ex, reply.toJSONString());
    }

    private static void send(HttpExchange ex, String text) {
        try {
            byte[] out = text.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (IOException e) {
            log("reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] b64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(data);
    }

    /** AES/CBC/PKCS5Padding with the 16-character key and the IV the app derives from it. */
    private static byte[] aes(int mode, String key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(Aes.encrypt(key.getBytes(), key.getBytes())));
        return c.doFinal(data);
    }

    /** Lower-case MD5 hex of the UTF-8 text. */
    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomText(int length, String alphabet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private static String masked(JSONObject q) {
        if (q == null) return "";
        JSONObject copy = (JSONObject) q.clone();
        copy.remove("pass");
        copy.remove("newpass");
        return copy.toJSONString();
    }

    private static void log(String text) {
        System.out.println("[VendorServer] " + text);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss" in the given zone (null: this machine's zone). */
    private static String now(String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (zone != null) f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(new Date());
    }

    private Object answer(String path, JSONObject q) {
        switch (path) {
            case "/security/requestsms": {
                sameCountry(findUser(q), q);
                String code = randomText(6, "0123456789");
                codes.put(accountKey(q), new Object[]{code, System.currentTimeMillis()});
                log("SMS code for " + q.getString("account") + ": " + code);
                return null;
            }
            case "/security/registerverifysms":
                notRegistered(q);
                takeCode(q);
                return verifyId(q);
            case "/security/registeruser": {
                notRegistered(q);
                takeVerifyId(q);
                JSONObject u = new JSONObject(true);
                int lt = q.getIntValue("logintype");
                u.put("userid", nextId++);
                u.put("logintype", lt);
                u.put("countryid", q.getInteger("countryid"));
                u.put(lt == 1 ? "email" : "mobile", need(q, "account"));
                u.put("pass", need(q, "pass"));
                u.put("username", q.getString("username"));
                u.put("nickname", q.getString("username"));
                u.put("createtime", now(null));
                users.add(u);
                return null;
            }
            case "/security/forgetpassverify":
                if (sameCountry(findUser(q), q) == null) throw new Fail(82, "no such account");
                takeCode(q);
                return verifyId(q);
            case "/security/setforgetpass": {
                JSONObject u = findUser(q);
                if (u == null) throw new Fail(82, "no such account");
                takeVerifyId(q);
                u.put("pass", need(q, "pass"));
                return null;
            }
            case "/security/mobilelogin": {
                JSONObject u = sameCountry(findUser(q), q);
                if (u == null) throw new Fail(82, "no such account");
                if (!need(q, "pass").equalsIgnoreCase(u.getString("pass"))) throw new Fail(102, "wrong password");
                u.put("lauguage", q.getString("lauguage"));
                return pick(u, "userid", "nickname", "username");
            }
            case "/security/updatepass": {
                JSONObject u = user(q);
                if (!need(q, "pass").equalsIgnoreCase(u.getString("pass"))) throw new Fail(102, "wrong password");
                u.put("pass", need(q, "newpass"));
                return null;
            }
            case "/user/updatenickname":
                user(q).put("nickname", need(q, "nickname"));
                return null;
            case "/user/getappinfo":
                if (appInfo == null) {
                    try {
                        android.content.Context c = MyApplication.getContext();
                        android.content.pm.PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                        setAppInfo(p.versionCode, 0, p.versionName, "");
                    } catch (Throwable e) { // no app in this process: nothing to compare with
                        setAppInfo(0, 0, "", "");
                    }
                }
                return appInfo;
            case "/device/adddevice": {
                JSONObject u = user(q);
                String mac = mac(q);
                JSONObject old = devices.get(mac);
                if (old != null && old.getIntValue("userid") != u.getIntValue("userid")) {
                    throw new Fail(3, "This lock is bound to another account");
                }
                JSONObject d = pick(q, "deviceid", "devicename", "encrypt", "devicekey", "asyncode", "devicepass", "kind",
                        "devicetype", "version", "offdeviceid", "protocoltype", "address", "room");
                if (d.getString("devicename") == null) d.put("devicename", d.getString("deviceid"));
                d.put("protocoltype", q.getIntValue("protocoltype"));
                d.put("userid", u.getIntValue("userid"));
                d.put("status", 0);
                d.put("online", 1);
                d.put("isactive", 1);
                d.put("createtime", now(null));
                devices.put(mac, d);
                return null;
            }
            case "/device/getalldevice": {
                int uid = user(q).getIntValue("userid");
                JSONArray list = new JSONArray();
                for (JSONObject d : devices.values()) {
                    if (d.getIntValue("userid") != uid) continue;
                    JSONObject e = (JSONObject) d.clone();
                    e.put("isshare", 0);
                    list.add(e);
                }
                for (JSONObject s : shares) {
                    if (s.getIntValue("touserid") != uid) continue;
                    JSONObject e = (JSONObject) devices.get(s.getString("deviceid").toUpperCase()).clone();
                    e.put("isshare", 1);
                    e.putAll(pick(s, "touserid", "operuser", "operkey", "opernotice", "starttime", "endtime", "devicename"));
                    list.add(e);
                }
                return list;
            }
            case "/device/updatedeviceinfo": {
                JSONObject d = usable(user(q), q);
                d.putAll(pick(q, "battery", "online", "asyncode"));
                return null;
            }
            case "/device/deviceCommand": {
                JSONObject d = devices.get(mac(q));
                String frame;
                try {
                    frame = LockFrames.downlink(q, d == null ? null : d.getString("devicekey"));
                } catch (Exception e) {
                    frame = null;
                }
                if (frame == null) throw new Fail(5, "cannot build the command");
                JSONObject c = new JSONObject();
                c.put("data", frame);
                return c;
            }
            case "/device/updateoffdeviceid":
                owned(user(q), q).put("offdeviceid", need(q, "offdeviceid"));
                return null;
            case "/device/setdevicename": {
                JSONObject u = user(q);
                String name = need(q, "devicename");
                if (q.getIntValue("isshare") == 1) {
                    JSONObject s = shareTo(mac(q), u.getIntValue("userid"));
                    if (s == null) throw new Fail(98, "no share of this lock");
                    s.put("devicename", name);
                } else {
                    owned(u, q).put("devicename", name);
                }
                return null;
            }
            case "/device/setlockaddress":
                owned(user(q), q).put("address", q.getString("address"));
                return null;
            case "/device/setroomname":
                owned(user(q), q).put("room", q.getString("roomname"));
                return null;
            case "/device/sharedevice": {
                JSONObject u = user(q), d = owned(u, q);
                String to = need(q, "toaccount");
                JSONObject t = null;
                for (JSONObject x : users) {
                    if (to.equals(x.getString("mobile")) || to.equalsIgnoreCase(x.getString("email"))) t = x;
                }
                if (t == null) throw new Fail(82, "no such account");
                if (t == u) throw new Fail(100, "cannot share with yourself");
                if (shareTo(mac(q), t.getIntValue("userid")) != null) throw new Fail(95, "already shared");
                JSONObject s = new JSONObject(true);
                s.put("id", nextId++);
                s.put("deviceid", d.getString("deviceid"));
                s.put("userid", u.getIntValue("userid"));
                s.put("touserid", t.getIntValue("userid"));
                s.put("opernotice", 0);
                s.put("sharetime", now(null));
                s.put("remark", "");
                window(q, s);
                shares.add(s);
                return null;
            }
            case "/device/updatesharedevice":
                window(q, share(q));
                return null;
            case "/device/cancelsharedevice":
                shares.remove(share(q));
                return null;
            case "/device/getdeviceshareto": {
                JSONObject d = owned(user(q), q);
                JSONArray list = new JSONArray();
                for (JSONObject s : shares) {
                    if (onLock(s, d)) list.add(authorize(s, userById(s.getIntValue("touserid")), d));
                }
                return list;
            }
            case "/device/getdevicesharefrom": {
                JSONObject u = user(q);
                JSONObject s = shareTo(mac(q), u.getIntValue("userid"));
                JSONArray list = new JSONArray();
                if (s != null) {
                    JSONObject d = devices.get(mac(q));
                    list.add(authorize(s, userById(s.getIntValue("userid")), d));
                }
                return list;
            }
            case "/device/adddevicekey": {
                JSONObject u = user(q), d = usable(u, q);
                JSONObject k = (JSONObject) q.clone();
                k.remove("accountid");
                k.put("id", nextId++);
                k.put("userid", u.getIntValue("userid"));
                k.put("deviceid", d.getString("deviceid"));
                k.put("createtime", now("GMT+08:00")); // the app reads it back as UTC+8 wall time
                if (k.getString("tousername") == null) k.put("tousername", "");
                if (k.getIntValue("authoritytype") == 2) {
                    String off = d.getString("offdeviceid") != null ? d.getString("offdeviceid") : q.getString("offdeviceid");
                    if (off == null) throw new Fail(5, "no offline id");
                    k.put("offdeviceid", off);
                    if (k.getString("starttime") == null) k.put("starttime", k.getString("begindatetime"));
                    if (k.getString("endtime") == null) k.put("endtime", k.getString("enddatetime"));
                    k.put("keyvalue", offlinePassword(k));
                } else {
                    keys.remove(lockUser(d, k.getIntValue("keytype"), k.getIntValue("authorityid")));
                }
                keys.add(k);
                return null;
            }
            case "/device/getkeylist": {
                JSONObject d = usable(user(q), q);
                Integer type = q.getInteger("authoritytype");
                JSONArray list = new JSONArray();
                for (JSONObject k : keys) {
                    if (onLock(k, d) && (type == null || type == k.getIntValue("authoritytype"))) list.add(k);
                }
                return list;
            }
            case "/device/delkey": {
                JSONObject u = user(q), d = devices.get(mac(q));
                if (d == null) throw new Fail(90, "no such lock");
                JSONObject k = null;
                for (JSONObject o : keys) {
                    if (onLock(o, d) && o.getIntValue("id") == q.getIntValue("id")) k = o;
                }
                if (k == null) throw new Fail(5, "no such key");
                int uid = u.getIntValue("userid");
                if (k.getIntValue("userid") != uid && d.getIntValue("userid") != uid) throw new Fail(90, "not your key");
                keys.remove(k);
                return null;
            }
            case "/device/changedevicekey": {
                JSONObject d = usable(user(q), q);
                JSONObject k = lockUser(d, -1, q.getIntValue("authorityid"));
                if (k == null) throw new Fail(5, "no such key");
                if (q.getString("authorityname") != null) k.put("tousername", q.getString("authorityname"));
                k.putAll(pick(q, "starttime", "endtime"));
                return null;
            }
            case "/device/deletedevice": {
                JSONObject u = user(q);
                String mac = mac(q);
                JSONObject d = devices.get(mac);
                if (d != null && d.getIntValue("userid") == u.getIntValue("userid")) {
                    devices.remove(mac);
                    removeDevice(shares, mac);
                    removeDevice(keys, mac);
                    removeDevice(records, mac);
                } else {
                    JSONObject s = shareTo(mac, u.getIntValue("userid"));
                    if (s == null) throw new Fail(90, "no such lock");
                    shares.remove(s);
                }
                return null;
            }
            case "/device/addopenrecords": {
                JSONObject d = usable(user(q), q);
                for (String e : entries(q, "openrecords", 16)) { // method, slot (1 byte each), yyMMddHHmmss
                    String t = e.substring(4);
                    if (!t.matches("\\d{12}")) throw new Fail(5, "bad record time");
                    int slot = Integer.parseInt(e.substring(2, 4), 16);
                    JSONObject k = lockUser(d, -1, slot);
                    JSONObject rec = new JSONObject(true);
                    rec.put("deviceid", mac(q));
                    rec.put("keytype", Integer.parseInt(e.substring(0, 2), 16));
                    rec.put("username", k == null || "".equals(k.getString("tousername")) ? String.valueOf(slot) : k.getString("tousername"));
                    rec.put("opentime", "20" + t.substring(0, 2) + "-" + t.substring(2, 4) + "-" + t.substring(4, 6) + " "
                            + t.substring(6, 8) + ":" + t.substring(8, 10) + ":" + t.substring(10));
                    if (!records.contains(rec)) records.add(rec);
                }
                return null;
            }
            case "/device/getopenrecord": {
                usable(user(q), q);
                String from = q.getString("opentime") == null ? "" : q.getString("opentime");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject r : records) {
                    if (r.getString("deviceid").equals(mac(q)) && r.getString("opentime").compareTo(from) >= 0) {
                        list.add(pick(r, "keytype", "username", "opentime"));
                    }
                }
                list.sort((a, b) -> b.getString("opentime").compareTo(a.getString("opentime")));
                return list;
            }
            case "/device/adduserrecords": {
                JSONObject u = user(q), d = usable(u, q);
                List<JSONObject> fresh = new ArrayList<>();
                for (String e : entries(q, "userrecords", 6)) { // the lock's user type code (1 byte), slot (2 bytes)
                    int code = Integer.parseInt(e.substring(0, 2), 16);
                    int type = d.getIntValue("protocoltype") == 1 && code > 3 ? code + 1 : code;
                    JSONObject k = lockUser(d, type, Integer.parseInt(e.substring(2), 16));
                    if (k == null) {
                        k = new JSONObject(true);
                        k.put("id", nextId++);
                        k.put("userid", u.getIntValue("userid"));
                        k.put("deviceid", d.getString("deviceid"));
                        k.put("kind", 0);
                        k.put("authoritytype", type == 3 || type == 7 || type == 10 || type == 13 ? 0 : 1);
                        k.put("tousername", "");
                        k.put("createtime", now("GMT+08:00"));
                    }
                    k.put("keytype", type);
                    k.put("authorityid", Integer.parseInt(e.substring(2), 16));
                    fresh.add(k);
                }
                keys.removeIf(o -> onLock(o, d) && o.getIntValue("authoritytype") != 2);
                keys.addAll(fresh);
                return null;
            }
            default:
                throw new Fail(5, "unknown path " + path);
        }
    }

    /** The lock's entries as DeviceActivity uploads them: hex, entryLength characters each. */
    private static List<String> entries(JSONObject q, String field, int entryLength) {
        String text = q.getString(field);
        if (text == null) throw new Fail(5, field + " missing");
        text = text.trim();
        if (text.length() % entryLength != 0 || !text.matches("[0-9A-Fa-f]*")) throw new Fail(5, "bad " + field);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i += entryLength) out.add(text.substring(i, i + entryLength));
        return out;
    }

    private static String need(JSONObject q, String field) {
        String v = q.getString(field);
        if (v == null || v.isEmpty()) throw new Fail(5, field + " missing");
        return v;
    }

    private static String mac(JSONObject q) {
        return need(q, "deviceid").toUpperCase();
    }

    /** The given fields of src that are not null. */
    private static JSONObject pick(JSONObject src, String... fields) {
        JSONObject out = new JSONObject(true);
        for (String f : fields) {
            if (src.get(f) != null) out.put(f, src.get(f));
        }
        return out;
    }

    private static String accountKey(JSONObject q) {
        int lt = q.getIntValue("logintype");
        return lt + ":" + (lt == 1 ? need(q, "account").toLowerCase() : need(q, "account"));
    }

    /** The account of this login type, or null; e-mail addresses compare without case. */
    private JSONObject findUser(JSONObject q) {
        String key = accountKey(q);
        for (JSONObject u : users) {
            int lt = u.getIntValue("logintype");
            if (key.equals(lt + ":" + (lt == 1 ? u.getString("email").toLowerCase() : u.getString("mobile")))) return u;
        }
        return null;
    }

    /** A phone account belongs to its country code: a request under another one answers 99. */
    private static JSONObject sameCountry(JSONObject u, JSONObject q) {
        if (u != null && u.getIntValue("logintype") != 1 && !Objects.equals(u.getInteger("countryid"), q.getInteger("countryid"))) {
            throw new Fail(99, "country code does not match the account");
        }
        return u;
    }

    private void notRegistered(JSONObject q) {
        if (findUser(q) != null) {
            throw q.getIntValue("logintype") == 1 ? new Fail(94, "e-mail already registered") : new Fail(81, "phone already registered");
        }
    }

    /** Uses up the account's verification code. */
    private void takeCode(JSONObject q) {
        Object[] c = codes.get(accountKey(q));
        if (c == null || !c[0].equals(q.getString("sms"))) throw new Fail(105, "wrong code");
        codes.remove(accountKey(q));
        if (System.currentTimeMillis() - (Long) c[1] > CODE_LIFE) throw new Fail(106, "code expired");
    }

    private JSONObject verifyId(JSONObject q) {
        String id = randomText(32, "0123456789abcdef");
        verifyIds.put(id, new Object[]{accountKey(q), System.currentTimeMillis()});
        JSONObject c = new JSONObject();
        c.put("verifyId", id);
        return c;
    }

    /** Uses up a verifyId issued to this account. */
    private void takeVerifyId(JSONObject q) {
        Object[] v = verifyIds.get(q.getString("verifyid"));
        if (v == null || !v[0].equals(accountKey(q))) throw new Fail(105, "invalid verifyid");
        verifyIds.remove(q.getString("verifyid"));
        if (System.currentTimeMillis() - (Long) v[1] > CODE_LIFE) throw new Fail(106, "verifyid expired");
    }

    private JSONObject userById(int id) {
        for (JSONObject u : users) {
            if (u.getIntValue("userid") == id) return u;
        }
        return null;
    }

    /** The caller, named by accountid. */
    private JSONObject user(JSONObject q) {
        JSONObject u = null;
        try {
            u = userById(Integer.parseInt(need(q, "accountid")));
        } catch (NumberFormatException ignored) {
        }
        if (u == null) throw new Fail(82, "no such account");
        return u;
    }

    /** The lock, if the user owns it. */
    private JSONObject owned(JSONObject u, JSONObject q) {
        JSONObject d = devices.get(mac(q));
        if (d == null || d.getIntValue("userid") != u.getIntValue("userid")) throw new Fail(90, "not your lock");
        return d;
    }

    /** The lock, if the user owns it or has a share of it. */
    private JSONObject usable(JSONObject u, JSONObject q) {
        JSONObject d = devices.get(mac(q));
        if (d == null || d.getIntValue("userid") != u.getIntValue("userid") && shareTo(mac(q), u.getIntValue("userid")) == null) {
            throw new Fail(90, "not your lock");
        }
        return d;
    }

    private JSONObject shareTo(String mac, int touserid) {
        for (JSONObject s : shares) {
            if (s.getString("deviceid").equalsIgnoreCase(mac) && s.getIntValue("touserid") == touserid) return s;
        }
        return null;
    }

    /** The owner's share named by id. */
    private JSONObject share(JSONObject q) {
        owned(user(q), q);
        for (JSONObject s : shares) {
            if (s.getString("deviceid").equalsIgnoreCase(mac(q)) && s.getIntValue("id") == q.getIntValue("id")) return s;
        }
        throw new Fail(98, "no such share");
    }

    /** Rights and window of a share; absent times make it permanent. */
    private static void window(JSONObject q, JSONObject s) {
        s.put("operuser", q.getIntValue("operuser"));
        s.put("operkey", q.getIntValue("operkey"));
        s.put("starttime", q.getString("starttime"));
        s.put("endtime", q.getString("endtime"));
    }

    /** AuthorizeData of a share; person is the other side (recipient for the owner, owner for the recipient). */
    private static JSONObject authorize(JSONObject s, JSONObject person, JSONObject d) {
        JSONObject a = pick(s, "id", "deviceid", "userid", "touserid", "operuser", "operkey", "opernotice", "remark", "sharetime", "starttime", "endtime");
        for (String f : new String[]{"username", "nickname", "mobile", "email"}) {
            if (person.get(f) != null) a.put("authority" + f, person.get(f));
        }
        boolean fromOwner = person.getIntValue("userid") == s.getIntValue("userid"); // the recipient's view: their alias
        a.put("authoritydevicename", fromOwner && s.getString("devicename") != null ? s.getString("devicename") : d.getString("devicename"));
        return a;
    }

    private static void removeDevice(List<JSONObject> list, String mac) {
        list.removeIf(o -> o.getString("deviceid").equalsIgnoreCase(mac));
    }

    /** Whether a key, share or record row belongs to the lock. */
    private static boolean onLock(JSONObject row, JSONObject d) {
        return row.getString("deviceid").equalsIgnoreCase(d.getString("deviceid"));
    }

    /** The lock's user key (not an offline password) in this slot, of this key type unless keytype is -1; or null. */
    private JSONObject lockUser(JSONObject d, int keytype, int slot) {
        for (JSONObject k : keys) {
            if (onLock(k, d) && k.getIntValue("authoritytype") != 2 && k.getIntValue("authorityid") == slot
                    && (keytype == -1 || k.getIntValue("keytype") == keytype)) return k;
        }
        return null;
    }

    /** The offline password: 8 digits from the MD5 of the offline id and every rule of the key. */
    private static String offlinePassword(JSONObject k) {
        StringBuilder sb = new StringBuilder(k.getString("offdeviceid"));
        for (String f : new String[]{"mode", "countnum", "countpass", "bhour", "bmin", "ehour", "emin", "byear", "bmonth", "bday",
                "eyear", "emonth", "eday"}) {
            sb.append(',').append(k.getIntValue(f));
        }
        sb.append(',').append(k.getString("starttime")).append(',').append(k.getString("endtime"));
        return String.format("%08d", new BigInteger(md5(sb.toString()), 16).mod(BigInteger.valueOf(100000000)));
    }
}
