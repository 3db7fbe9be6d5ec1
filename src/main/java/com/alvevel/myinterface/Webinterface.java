/*
 * Builds JSON request bodies for a lock-management service covering accounts, devices, keys,
 * sharing and records, and sends each on its own background thread. Each public request method
 * fills a JSONObject, logs it with password fields removed where present, and starts a
 * PostJSONThread tagged with one of the request flag constants. That thread encrypts the JSON with
 * a random AES key, signs the ciphertext, timestamp and IV, RSA-encrypts the key, posts it, and
 * decrypts the reply's content with the key the server sends back. Results reach the caller
 * through Webcallback on the worker thread. The shared mHandler shows network and server error
 * text as a toast.
 */
package com.alvevel.myinterface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.tools.Aes;
import com.alvevel.tools.AesUtils;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.DictOrderMd5Signature;
import com.alvevel.tools.HttpUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.OkHttpUtil;
import com.alvevel.tools.RSAUtils;
import com.alvevel.tools.ToastUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Single shared instance obtained through getInstance; request methods return at once and never
 * block the caller on network I/O.
 */
public class Webinterface {
    private static Webinterface instance;
    /**
     * Base address for every encrypted JSON endpoint; each request method appends its own path,
     * and a system property of this name overrides the default.
     */
    private static final String urlStr = System.getProperty("bluetoothlock.url", "https://api.vendor.example:8223/customer");
    /**
     * Fixed target of PostNewThread, which getDeviceFromMac uses; requests to it are sent as plain
     * form posts.
     */
    private static final String urlmac = System.getProperty("bluetoothlock.urlmac", "http://admin.vendor.example:9998/admin/device/lock/getDeviceFromMac");
    /**
     * Placed between the account id and the time bucket when jsondata builds the token text that
     * is then MD5-hashed.
     */
    private static final String TOKENKEY = "80A018";
    /**
     * Appended to a plain password before MD5 hashing, so every password-carrying request except
     * adddevice sends MD5(password + PASSKEY) rather than the password itself.
     */
    private static final String PASSKEY = "A03840";

    //接口请求标志
    public static final int LOGIN = 1;
    /**
     * Request flags: each request method passes one of these to its worker thread, and the
     * callback gets it back as its flag argument so one callback can tell replies apart.
     */
    public static final int REGISTERVERIFY = 2;
    public static final int REQUESTSMS = 3;
    public static final int REGISTER = 4;
    public static final int FORGETPWDVERIFY = 5;   //密码找回，验证短信
    public static final int SETPWD = 6;
    public static final int GETDEVICE = 7;
    public static final int UPDATEDEVICEINFO = 8;
    public static final int UPDATENICKNAME = 9; //修改用户昵称
    public static final int UPDATEPASS = 10;    //修改用户密码
    public static final int UPDATEOFFDEVICEID = 11; //更新离线密码标志
    public static final int SETDEVICENAME = 12; //设置物理名称
    public static final int GETDEVICESHAREFROM = 13; //获取通过哪些账户共享给当前账户的设备列表
    public static final int GETDEVICESHARETO = 14;
    public static final int ADDDEVICEKEY = 15;  //添加秘钥
    public static final int GETKEYLIST = 16;    //获取设备的秘钥列表
    public static final int SETLOCKADDRESS = 17;  //设置门锁地址
    public static final int SETROOMNAME = 18;
    public static final int ADDOPENRECORDS = 19;  //上传开锁记录
    public static final int GETOPENRECORD = 20;   //获取开锁记录
    public static final int ADDDEVICE = 21;
    public static final int DELETEDEV = 22;  //删除智能锁
    public static final int DELKEY = 23;      //删除秘钥信息
    public static final int GETAPP = 24;    //获取应用信息
    public static final int SHAREDEVICE = 25;   //进行分享设备
    public static final int DELSHAREDEVICE = 26;    //删除被分享的设备
    public static final int UPDATESHAREDEVICE = 27; //更新分享的设备
    public static final int GETDEVICEMAC = 28;  //获取设备信息
    public static final int ADDUSERRECORDS = 29; //上传账户列表
    public static final int CHANGEKEY = 30;  //更新秘钥信息
    public static final int DEVICECOMMAND = 31;

    //错误码
    public static final int NETWORK_ERROR = 101;    //网络错误
    /**
     * On a transport failure the worker thread replaces the request flag with one of these error
     * codes. Both lie above the largest request flag (31), so they never collide with a request
     * flag.
     */
    public static final int SERVER_ERROR = 102;    //服务器错误

    /**
     * Lazily creates the single instance under a class lock, so mHandler is built on the thread
     * that makes the first call.
     */
    public static Webinterface getInstance() {
        if (instance == null) {
            synchronized (Webinterface.class) {
                if (instance == null) {
                    instance = new Webinterface();
                }
            }
        }
        return instance;
    }

    /**
     * 将token，command，content数据，转换成相应的JSON类型字符串
     * token = accountid+"80A018"+curtime;   curtime = new Date().getTime()/1000/60/4;
     */
    private String jsondata(String command, String accountid, int accountmode, Object content) {
        // Wraps content in an envelope with timestamp, token, command, account mode and fixed
        // platform and system type fields set to 0, then returns it as a JSON string.
        JSONObject commandjson = new JSONObject();
        long curtime = new Date().getTime();
        commandjson.put("timestamp", String.valueOf(curtime));
        // The token changes every four minutes: curtime 1,000,000,000,000 ms / 1000 / 60 gives
        // 16,666,666 minutes, and / 4 gives bucket 4,166,666. Any time in the same 240,000 ms
        // window yields the same MD5 token.
        String token = accountid + TOKENKEY + String.valueOf(curtime / 1000 / 60 / 4);
        commandjson.put("token", DataUtils.GetMD5Code(token));
        commandjson.put("command", command);
        commandjson.put("accountmode", accountmode);
        commandjson.put("platformid", 0);
        commandjson.put("systemtype", 0);
        commandjson.put("content", content);
        return commandjson.toString();
    }

    //日志中隐藏密码字段
    private static String maskPass(JSONObject command) {
        // Works on a copy so the outgoing command keeps its pass and newpass fields. Only the log
        // text loses them.
        JSONObject copy = (JSONObject) command.clone();
        copy.remove("pass");
        copy.remove("newpass");
        return copy.toJSONString();
    }

    //获取验证码
    public void requestsms(String account, String lauguage, Integer logintype, Integer countryid, Webcallback webcallback) {
        // Requests a verification SMS; countryid and logintype are added only when non-null, so a
        // null leaves the key out instead of sending a null value.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            command.put("lauguage", lauguage);
            LogUtils.i("requestsms", "发送参数:" + command.toJSONString());
            // start() returns at once; the reply comes only through webcallback, called later on
            // the new thread.
            new PostJSONThread(REQUESTSMS, urlStr + "/security/requestsms", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            // If building the body throws, no thread starts and webcallback is never called, so
            // the caller gets no reply for this request.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //注册验证短信
    public void registerverifysms(String account, String sms, Integer logintype, Integer countryid, Webcallback webcallback) {
        // Sends the SMS code for registration; the callback's flag will be REGISTERVERIFY.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            command.put("sms", sms);
            LogUtils.i("registerverifysms", "发送参数:" + command.toJSONString());
            new PostJSONThread(REGISTERVERIFY, urlStr + "/security/registerverifysms", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //验证短信后，注册账户
    public void registeruser(String account, String pass, Integer logintype, Integer countryid, String username, String verifyid, Webcallback webcallback) {
        // Registers the account after SMS verification. verifyid is expected to come from the
        // reply to registerverifysms.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            // Password is hashed as MD5(pass + PASSKEY) before sending, and maskPass keeps it out
            // of the log line below.
            command.put("pass", DataUtils.GetMD5Code(pass + PASSKEY));
            command.put("username", username);
            command.put("verifyid", verifyid);
            LogUtils.i("registeruser", "发送参数:" + maskPass(command));
            new PostJSONThread(REGISTER, urlStr + "/security/registeruser", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //忘记密码，短信验证
    public void forgetpassverify(String account, String sms, Integer logintype, Integer countryid, Webcallback webcallback) {
        // Password-recovery step one: checks the SMS code, reported under flag FORGETPWDVERIFY.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            command.put("sms", sms);
            LogUtils.i("forgetpassverify", "发送参数:" + command.toJSONString());
            new PostJSONThread(FORGETPWDVERIFY, urlStr + "/security/forgetpassverify", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //找回密码，设置新密码
    public void setforgetpass(String account, String pass, Integer logintype, Integer countryid, String verifyid, Webcallback webcallback) {
        // Password-recovery step two: sets the new password hashed with PASSKEY, using the
        // verifyid from the forgetpassverify reply.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            command.put("verifyid", verifyid);
            command.put("pass", DataUtils.GetMD5Code(pass + PASSKEY));
            LogUtils.i("setforgetpass", "发送参数:" + maskPass(command));
            new PostJSONThread(SETPWD, urlStr + "/security/setforgetpass", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //手机登录
    public void mobilelogin(String account, String pass, Integer logintype, Integer countryid, String lauguage, Webcallback webcallback) {
        // Logs in with the account and hashed password; the reply comes back under flag LOGIN.
        JSONObject command = new JSONObject();
        try {
            command.put("account", account);
            if (countryid != null) command.put("countryid", countryid);
            if (logintype != null) command.put("logintype", logintype);
            command.put("lauguage", lauguage);
            // Uses the same MD5(pass + PASSKEY) form as registration and reset, so the server can
            // compare the stored hash directly.
            command.put("pass", DataUtils.GetMD5Code(pass + PASSKEY));
            LogUtils.i("mobilelogin", "发送参数:" + maskPass(command));
            new PostJSONThread(LOGIN, urlStr + "/security/mobilelogin", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //修改登陆密码
    public void updatepass(String accountid, String pass, String newpass, Webcallback webcallback) {
        // Both the old and the new password are hashed with PASSKEY, and both are stripped from
        // the log by maskPass.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("pass", DataUtils.GetMD5Code(pass + PASSKEY));
            command.put("newpass", DataUtils.GetMD5Code(newpass + PASSKEY));
            LogUtils.i("updatepass", "发送参数:" + maskPass(command));
            new PostJSONThread(UPDATEPASS, urlStr + "/security/updatepass", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //修改用户昵称(用户名)
    public void updatenickname(String accountid, String nickname, Webcallback webcallback) {
        // Changes the account's display name; no hashing or masking is needed, so the full body is
        // logged.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("nickname", nickname);
            LogUtils.i("updatenickname", "发送参数:" + command.toJSONString());
            new PostJSONThread(UPDATENICKNAME, urlStr + "/user/updatenickname", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //新增设备信息
    public void adddevice(String accountid, String pass, String deviceid, String encrypt, String devicekey, String devicename, int asyncode, int devicepass, int kind, int devicetype, int protocoltype, String version, String offdeviceid, String address, String room, Webcallback webcallback) {
        // Registers a lock under the account, sending its keys, codes, type and protocol values,
        // version, offline id, address and room.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            // This password is hashed as a bare MD5(pass), without PASSKEY.
            command.put("pass", DataUtils.GetMD5Code(pass));
            command.put("deviceid", deviceid);
            command.put("encrypt", encrypt);
            command.put("devicekey", devicekey);
            command.put("devicename", devicename);
            command.put("asyncode", asyncode);
            command.put("devicepass", devicepass);
            command.put("kind", kind);
            command.put("devicetype", devicetype);
            command.put("version", version);
            command.put("offdeviceid", offdeviceid);
            command.put("protocoltype", protocoltype);
            command.put("address", address);
            command.put("room", room);
            LogUtils.i("adddevice", "发送参数:" + maskPass(command));
            new PostJSONThread(ADDDEVICE, urlStr + "/device/adddevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //获取所有智能锁
    public void getalldevice(String accountid, Webcallback webcallback) {
        // Fetches every lock for the account; the body carries only accountid.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            LogUtils.i("getalldevice", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETDEVICE, urlStr + "/device/getalldevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //更新设备属性
    public void updatedeviceinfo(String accountid, String deviceid, Short battery, Short online, Integer asyncode, Webcallback webcallback) {
        // battery, online and asyncode are each optional; only non-null ones are sent, so a caller
        // can update just one attribute.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            if (battery != null) command.put("battery", battery);
            if (online != null) command.put("online", online);
            if (asyncode != null) command.put("asyncode", asyncode);
            LogUtils.i("updatedeviceinfo", "发送参数:" + command.toJSONString());
            new PostJSONThread(UPDATEDEVICEINFO, urlStr + "/device/updatedeviceinfo", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //调用设备操作
    public void deviceCommand(String deviceid, Short protocoltype, String encrypt, String command, String devicestatus, String operusertype, Integer operuserid, String info, Webcallback webcallback) {
        // Builds the body under the name jsoncommand, because the parameter command holds the
        // device command text.
        JSONObject jsoncommand = new JSONObject();
        try {
            jsoncommand.put("deviceid", deviceid);
            // protocoltype is always sent as text. A null Short becomes the string "null" through
            // String.valueOf, since this field has no null check.
            jsoncommand.put("protocoltype", String.valueOf(protocoltype));
            if (encrypt != null) jsoncommand.put("encrypt", encrypt);
            jsoncommand.put("command", command);
            if (devicestatus != null) jsoncommand.put("devicestatus", devicestatus);
            if (operusertype != null) jsoncommand.put("operusertype", operusertype);
            // operuserid is also sent as text and, unlike protocoltype, is left out when null.
            if (operuserid != null) jsoncommand.put("operuserid", String.valueOf(operuserid));
            if (info != null) jsoncommand.put("info", info);
            LogUtils.i("deviceCommand", "发送参数:" + jsoncommand.toJSONString());
            new PostJSONThread(DEVICECOMMAND, urlStr + "/device/deviceCommand", jsoncommand.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //更新：设备离线密码标志
    public void updateoffdeviceid(String accountid, String deviceid, String offdeviceid, Webcallback webcallback) {
        // Replaces the device's offline-password identifier with offdeviceid.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("offdeviceid", offdeviceid);
            LogUtils.i("updateoffdeviceid", "发送参数:" + command.toJSONString());
            new PostJSONThread(UPDATEOFFDEVICEID, urlStr + "/device/updateoffdeviceid", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //设置设备物理名称
    public void setdevicename(String accountid, String deviceid, String devicename, int isshare, Webcallback webcallback) {
        // isshare is sent as given, so the same call can rename an owned device or a device shared
        // to this account.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("devicename", devicename);
            command.put("isshare", isshare);
            LogUtils.i("setdevicename", "发送参数:" + command.toJSONString());
            new PostJSONThread(SETDEVICENAME, urlStr + "/device/setdevicename", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //创建分享
    public void sharedevice(String accountid, String toaccount, String deviceid, int operuser, int operkey, String starttime, String endtime, Webcallback webcallback) {
        // Creates a share from accountid to toaccount with permission integers operuser and
        // operkey; start and end times are sent only when non-null.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("toaccount", toaccount);
            command.put("operuser", operuser);
            command.put("operkey", operkey);
            if (starttime != null) command.put("starttime", starttime);
            if (endtime != null) command.put("endtime", endtime);
            LogUtils.i("sharedevice", "发送参数:" + command.toJSONString());
            new PostJSONThread(SHAREDEVICE, urlStr + "/device/sharedevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //编辑分享
    public void updatesharedevice(String accountid, int id, String deviceid, int operuser, int operkey, String starttime, String endtime, Webcallback webcallback) {
        // Edits the share selected by id. Unlike sharedevice, starttime and endtime are always
        // put, even when null.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("id", id);
            command.put("operuser", operuser);
            command.put("operkey", operkey);
            command.put("starttime", starttime);
            command.put("endtime", endtime);
            LogUtils.i("updatesharedevice", "发送参数:" + command.toJSONString());
            new PostJSONThread(UPDATESHAREDEVICE, urlStr + "/device/updatesharedevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //删除分享设备
    public void cancelsharedevice(String accountid, int id, String deviceid, Webcallback webcallback) {
        // Removes the share record selected by id for this device.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("id", id);
            LogUtils.i("cancelsharedevice", "发送参数:" + command.toJSONString());
            new PostJSONThread(DELSHAREDEVICE, urlStr + "/device/cancelsharedevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //获取共享给别人的共享人
    public void getdeviceshareto(String accountid, String deviceid, Webcallback webcallback) {
        // Lists the accounts this device has been shared to.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            LogUtils.i("getdeviceshareto", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETDEVICESHARETO, urlStr + "/device/getdeviceshareto", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //获取共享过来的device
    public void getdevicesharefrom(String accountid, String deviceid, Webcallback webcallback) {
        // Lists shares that reached this account for the given device, reported under flag
        // GETDEVICESHAREFROM.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            LogUtils.i("getdevicesharefrom", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETDEVICESHAREFROM, urlStr + "/device/getdevicesharefrom", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //添加秘钥key
    public void adddevicekey(KeyData keyData, Webcallback webcallback) {
        // Serializes the whole KeyData bean with fastjson as the body. There is no try/catch, so a
        // serialization failure propagates to the caller.
        String content = JSONObject.toJSONString(keyData);
        LogUtils.i("adddevicekey", "发送参数:" + content);
        new PostJSONThread(ADDDEVICEKEY, urlStr + "/device/adddevicekey", content, webcallback).start();
    }

    //获取key列表
    public void getkeylist(String accountid, String deviceid, Integer authoritytype, Webcallback webcallback) {
        // authoritytype is put even when null, unlike the optional fields in other requests.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("authoritytype", authoritytype);
            LogUtils.i("getkeylist", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETKEYLIST, urlStr + "/device/getkeylist", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //删除一个Key
    public void delkey(String accountid, String deviceid, int id, Webcallback webcallback) {
        // Deletes the key selected by id on the given device.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("id", id);
            LogUtils.i("delkey", "发送参数:" + command.toJSONString());
            new PostJSONThread(DELKEY, urlStr + "/device/delkey", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //更新秘钥信息
    public void changedevicekey(String accountid, String deviceid, int authorityid, String authorityname, String starttime, String endtime, Webcallback webcallback) {
        // Updates the key selected by authorityid; name, start and end time are sent only when
        // non-null, so omitted ones are left out of the body.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("authorityid", authorityid);
            if (authorityname != null) command.put("authorityname", authorityname);
            if (starttime != null) command.put("starttime", starttime);
            if (endtime != null) command.put("endtime", endtime);
            LogUtils.i("changedevicekey", "发送参数:" + command.toJSONString());
            new PostJSONThread(CHANGEKEY, urlStr + "/device/changedevicekey", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //删除智能锁信息
    public void deletedevice(String accountid, String deviceid, Webcallback webcallback) {
        // Deletes the lock with deviceid from the account; the reply uses flag DELETEDEV.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            LogUtils.i("deletedevice", "发送参数:" + command.toJSONString());
            new PostJSONThread(DELETEDEV, urlStr + "/device/deletedevice", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //设置门锁地址
    public void setlockaddress(String accountid, String deviceid, String address, Webcallback webcallback) {
        // Stores a free-text address for the lock.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("address", address);
            LogUtils.i("setlockaddress", "发送参数:" + command.toJSONString());
            new PostJSONThread(SETLOCKADDRESS, urlStr + "/device/setlockaddress", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //设置房间名称
    public void setroomname(String accountid, String deviceid, String roomname, Webcallback webcallback) {
        // Stores the room name for the lock under the key roomname.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("roomname", roomname);
            LogUtils.i("setroomname", "发送参数:" + command.toJSONString());
            new PostJSONThread(SETROOMNAME, urlStr + "/device/setroomname", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //上传开锁记录Json查询参数
    public void addopenrecords(String accountid, String deviceid, String openrecords, Webcallback webcallback) {
        // openrecords is a preformatted string placed as one field, so fastjson sends it as a
        // quoted JSON string, not as a nested array.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("openrecords", openrecords);
            LogUtils.i("addopenrecords", "发送参数:" + command.toJSONString());
            new PostJSONThread(ADDOPENRECORDS, urlStr + "/device/addopenrecords", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //上传账户记录Json查询参数
    public void adduserrecords(String accountid, String deviceid, String userrecords, Webcallback webcallback) {
        // Same shape as addopenrecords, but carries the lock's user list under userrecords.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("userrecords", userrecords);
            LogUtils.i("adduserrecords", "发送参数:" + command.toJSONString());
            new PostJSONThread(ADDUSERRECORDS, urlStr + "/device/adduserrecords", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //获取开锁记录Json查询参数
    public void getopenrecord(String accountid, String deviceid, String opentime, Webcallback webcallback) {
        // opentime is passed through unchanged as the query filter.
        JSONObject command = new JSONObject();
        try {
            command.put("accountid", accountid);
            command.put("deviceid", deviceid);
            command.put("opentime", opentime);
            LogUtils.i("getopenrecord", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETOPENRECORD, urlStr + "/device/getopenrecord", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    //根据设备mac地址获取设备信息
    public void getDeviceFromMac(String deviceMac, Webcallback webcallback) {
        // Sends the MAC as a form field through PostNewThread, so this request is neither
        // encrypted nor signed.
        RequestBody requestBody = new FormBody.Builder().add("deviceMac", deviceMac).build();
        PostNewThread postNewThread = new PostNewThread(GETDEVICEMAC, requestBody, webcallback);
        postNewThread.start();
    }

    //获取应用信息
    public void getappinfo(String lauguage, Webcallback webcallback) {
        // accountflag is fixed at 0 and no account id is sent, so this works before login.
        JSONObject command = new JSONObject();
        try {
            command.put("accountflag", 0);
            command.put("lauguage", lauguage);
            LogUtils.i("getappinfo", "发送参数:" + command.toJSONString());
            new PostJSONThread(GETAPP, urlStr + "/user/getappinfo", command.toJSONString(), webcallback).start();
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * result is the reply JSON (content decrypted when that succeeded) or the error text; flag is
     * the request flag or an error code; res is the server status, or -100 when none was parsed.
     */
    public interface Webcallback {
        void onRequestData(String result, int flag,int res);
    }

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that first calls
     * getInstance; Android's Handler() throws if that thread has none.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only msg.obj is shown as a toast; msg.what (the error code) is not read.
            Context context = MyApplication.getContext();
            String info = (String) msg.obj;
            if (info != null) {
                ToastUtils.showShort(context, info);
            }
        }

    };

    /**
     * One thread per request; the fields are set once in the constructor, and only flag may change
     * later, when an error replaces it.
     */
    private class PostJSONThread extends Thread {
        private String url;
        private String json;
        private int flag;
        private Webcallback webcallback;

        public PostJSONThread(int flag, String url, String json, Webcallback webcallback) {
            this.flag = flag;
            this.json = json;
            this.url = url;
            this.webcallback = webcallback;
        }

        /**
         * Request pipeline: encrypt the JSON body, sign it, RSA-wrap the AES key, post, then
         * decrypt the reply with the key the server returns.
         */
        public void run() {
            ReqData reqData = new ReqData();
            //请求参数
            String timestamp = String.valueOf(System.currentTimeMillis());
            // This envelope timestamp is separate from any in-body time and is one of the three
            // signed values.
            reqData.setTimestamp(timestamp);

            //AES秘钥
            String aesKey = DataUtils.getRandomString(16);
            byte[] aesIv = new byte[16];
            try {
                // The IV is derived by encrypting the key with itself, so any side holding the key
                // can rebuild it. If this throws, the freshly allocated 16-byte array is used
                // instead.
                aesIv = Aes.encrypt(aesKey.getBytes(),aesKey.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 加密数据
            try {
                // If encryption fails only a log line is written; data stays unset and the request
                // is still signed and sent.
                reqData.setData(AesUtils.encrypt(json, aesKey.getBytes(),aesIv));
            } catch (Exception e) {
                LogUtils.e("加密出错:{}", e.getMessage());
            }

            String signature = null;
            // Matches runs of whitespace. Android's Base64.DEFAULT wraps lines and ends with a
            // newline, and this pattern strips those breaks from the IV and the RSA output.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            // The TreeMap orders keys alphabetically (data, iv, timestamp) for the signature. The
            // IV is signed but not put in the body, so the receiver must rebuild it from the key.
            TreeMap<String, String> treeMap = new TreeMap<String, String>();
            treeMap.put("data",reqData.getData());
            treeMap.put("timestamp",reqData.getTimestamp());
            treeMap.put("iv",p.matcher(Base64.encodeToString(aesIv, Base64.DEFAULT)).replaceAll(""));
            signature = DictOrderMd5Signature.generateSignature(treeMap);
            // Lowercased so the hex digest always has one form, whatever case the signature helper
            // returns.
            reqData.setSignature(signature.toLowerCase());

            // AES 加密后的key
            String encryptKey = null;
            try {
                // Wraps the AES key with the RSA public key from Constant; on failure encryptKey
                // stays null and is still passed to postJson.
                encryptKey = RSAUtils.encodePublicKey(aesKey, RSAUtils.getPubKey(Constant.publicKey));
                encryptKey = p.matcher(encryptKey).replaceAll("");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The body holds only timestamp, data and signature. The wrapped key travels as a
            // separate postJson argument, and the returned map supplies both result and
            // encryptKey.
            Map<String, Object> resMap = OkHttpUtil.getInstance().postJson(encryptKey,url, JSONObject.toJSONString(reqData));
            String resStr = (String) resMap.get("result");
            // 响应状态，默认-100
            int resStatus=-100;

            // Transport failures come back as the localized toast text itself, so they are spotted
            // by comparing against the string resources. The flag becomes NETWORK_ERROR or
            // SERVER_ERROR, a toast is posted, and decoding is skipped.
            if (resStr.equals(MyApplication.getContext().getResources().getString(R.string.toast_network_error))) {
                this.flag = NETWORK_ERROR;

                mHandler.obtainMessage(this.flag, resStr).sendToTarget();
            } else if (resStr.equals(MyApplication.getContext().getResources().getString(R.string.toast_server_error))) {
                this.flag = SERVER_ERROR;
                mHandler.obtainMessage(this.flag, resStr).sendToTarget();
            }else {
                // Otherwise the text is parsed as a Response; status is taken even when content is
                // null, and content is decrypted only when present.
                Response response = JSONObject.parseObject(resStr, Response.class);
                if(response!=null){
                    resStatus = response.getStatus();
                    if (response.getContent()!=null){
                        //解密密钥
                        String resKey = (String) resMap.get("encryptKey");
                        try {
                            // The server's AES key arrives RSA-wrapped and is unwrapped with the
                            // same public key used for the request.
                            resKey = RSAUtils.decodePublicKey(resKey, RSAUtils.getPubKey(Constant.publicKey));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 由密钥生成iv
                        try {
                            // The reply IV is rebuilt from the reply key the same way as for the
                            // request, encrypting the key with itself.
                            aesIv = Aes.encrypt(resKey.getBytes(),resKey.getBytes());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 解密data到content
                        String content = null;
                        try {
                            content = AesUtils.decrypt(response.getContent(), resKey.getBytes(),aesIv);
                            response.setContent(content);
                            // The decrypted content is written back and re-serialized, so callers
                            // receive plain JSON. If decryption throws, resStr keeps the raw reply
                            // with content still encrypted.
                            resStr = JSONObject.toJSONString(response);
                        } catch (Exception e) {
                            LogUtils.e("AES解密出错:{}", e.getMessage());
                        }
                    }
                }
            }
            // The callback runs on this worker thread, not the UI thread, and is skipped when no
            // callback was given.
            if (this.webcallback != null) {
                this.webcallback.onRequestData(resStr, this.flag, resStatus);
            }
        }
    }

    /**
     * Plain form post to urlmac, with no encryption, signature or content decryption.
     */
    private class PostNewThread extends Thread {
        private RequestBody requestBody;
        private int flag;
        private Webcallback webcallback;

        public PostNewThread(int flag, RequestBody requestBody, Webcallback webcallback) {
            this.flag = flag;
            this.requestBody = requestBody;
            this.webcallback = webcallback;
        }

        public void run() {
            // Always posts to urlmac, whatever flag is held; the request body comes from
            // getDeviceFromMac.
            String resStr = HttpUtils.doPost(urlmac, requestBody);
            // 响应状态，默认-100
            int resStatus = -100;
            // An empty reply means network failure here; there is no server-error case, and the
            // empty text is what gets posted for the toast.
            if (resStr.length() <= 0) {
                this.flag = NETWORK_ERROR;
                mHandler.obtainMessage(this.flag, resStr).sendToTarget();
            } else {
                // The status is read only when the reply parses as a Response; otherwise res stays
                // -100 and the callback still receives the raw text.
                Response response = JSONObject.parseObject(resStr, Response.class);
                if (response != null) {
                    resStatus = response.getStatus();
                }
            }
            // As in PostJSONThread, the callback runs on this worker thread and is skipped when
            // null.
            if (this.webcallback != null) {
                this.webcallback.onRequestData(resStr, this.flag, resStatus);
            }
        }
    }
}
