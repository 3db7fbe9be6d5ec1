/*
 * Drives one lock's screen. onCreate starts web loads of keys, shares and records, then scans for
 * the lock's MAC, connects and opens notifications. Fragments call senddata, which either
 * reconnects, asks the server to build a lock command, or starts a web request. Every web reply is
 * posted through a Handler to webReply, which rebuilds the shared lists and refreshes the
 * fragments whose views exist; a built command is written to the lock. The lock's notifications
 * reach notifySuccess, which parses them and updates status, adds or deletes keys, or uploads
 * records. sendmap and frames carry state from a command to its reply, and each new command resets
 * them.
 */
package com.alvevel.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.BluetoothUtils;
import com.alvevel.bluetooth.common.ConsError;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.AuthorizeData;
import com.alvevel.device.data.KeyData;
import com.alvevel.device.data.RecordData;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.offlinedevice.OfflineAdapter;
import com.alvevel.tools.Aes;
import com.alvevel.tools.AesHandle;
import com.alvevel.tools.CRC16;
import com.alvevel.tools.ComUtils;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One lock: door lock, keys, offline passwords, authorize, records and settings tabs. It finds the
 * lock by a scan, connects, turns the fragments' requests into web calls and lock commands, and
 * hands the replies back to the fragments.
 *
 * Lock reply payloads (frames as AddDeviceScan parses them; the lock answers in its own protocol):
 * - command, result and payload: protocol 1 = decrypted private part [0..2], [2..4], [24..]
 *   (atype "01", no custom key); protocol 0 = decrypted frame [26..28], [44..46], [46..crc).
 *   Result 00 means success, any other value failure.
 * - "04"/"06" unlock: payload byte 0 = battery percent.
 * - "03" (sent by the lock when it locks or unlocks by itself): payload byte 0 = 00 locked, 01 open.
 * - "00"/"23" add key: payload byte 0 = the slot (authorityid) the lock gave the key.
 * - "01" delete key, "08"/"0B" unbind, "13"/"40" settings and time: result only.
 * - "12" (devicestatus "01") and "39": payload = version as ASCII bytes; "12" (devicestatus "02"):
 *   payload = lock time as the 12 digits yyMMddHHmmss.
 * - "14"/"15" records and "17" user list: one or more frames; payload byte 0 = 00 when more frames
 *   follow, 01 on the last one, then entries. Record entry = open method (RecordData keytype 0-7),
 *   slot, yyMMddHHmmss (8 bytes); user entry = the lock's user type code (as sent in operusertype),
 *   slot (2 bytes). The entries of all frames, concatenated as upper-case hex, are uploaded as
 *   openrecords / userrecords.
 * Keys are fetched with getkeylist(authoritytype null) = all keys of the lock; authoritytype 2
 * (offline passwords) go to the offline tab, the rest to the keys tab. getopenrecord's opentime is
 * "yyyy-MM-dd HH:mm:ss", RECORD_DAYS[index] days back, index = the record_timelist row stored by
 * RecordShjian (24 hours, 7 days, 30 days); any other index ("All records", unset -1) sends none.
 */
public class DeviceActivity extends BaseActivity implements TransportData, OfflineAdapter.WebData,
        Webinterface.Webcallback, BluetoothUtils.ConnectCallback, BluetoothUtils.RWCallBack {
    /**
     * Days back for record_timelist rows 0, 1 and 2. For example, index 1 gives now minus 7 ×
     * 86,400,000 ms.
     */
    private static final int[] RECORD_DAYS = {1, 7, 30};
    /**
     * Request code matched in onRequestPermissionsResult to resume the scan.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 110;
    private DeviceData deviceData;
    private BleDevice bledevice;
    /**
     * The user id as text, sent as the account on most web calls.
     */
    private String accountid;
    /**
     * webReply clears and refills these same list objects instead of replacing them, so a fragment
     * that keeps a reference from a getter sees the new contents.
     */
    private List<KeyData> keyDataList = new ArrayList<>();
    private List<KeyData> offlineDataList = new ArrayList<>();
    private List<RecordData> recordDataList = new ArrayList<>();
    private List<AuthorizeData> authorizeDataList = new ArrayList<>();
    /** OfflineFragment reads getKeyDataList() too; while it refreshes it gets the offline passwords. */
    private boolean offlineRead = false;
    private DoorlockFragment doorlockFragment = new DoorlockFragment();
    private KeysFragment keysFragment = new KeysFragment();
    private OfflineFragment offlineFragment = new OfflineFragment();
    private AuthorizeFragment authorizeFragment = new AuthorizeFragment();
    private RecordFragment recordFragment = new RecordFragment();
    private DevicesetFragment devicesetFragment = new DevicesetFragment();
    /**
     * The array order matches the bottom-bar positions 0 to 5, which onTabSelected uses directly
     * as indexes.
     */
    private Fragment[] fragments = {doorlockFragment, keysFragment, offlineFragment, authorizeFragment, recordFragment, devicesetFragment};
    /**
     * Index of the fragment now shown.
     */
    private int current = 0;
    private TextView titleText;
    private Handler handler;
    /**
     * Keeps scan from starting a second scan; cleared when the scan finishes or fails to start.
     */
    private boolean scanning = false;
    /** The last lock command sent, and the entries collected from a multi-frame reply. */
    private Map sendmap;
    private StringBuilder frames = new StringBuilder();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the tabs are added anew below: the fragment manager restores none
        setContentView(R.layout.device_main);
        deviceData = (DeviceData) getIntent().getSerializableExtra("devicedata");
        accountid = String.valueOf(MyApplication.getInstance().getUserid());
        // Built on the main thread. onRequestPartData posts to it, so webReply and its UI updates
        // run here, whatever thread the reply came from.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                webReply(msg.what, (String) msg.obj);
            }
        };
        // The loads can answer before any fragment has a view. Such replies only fill the lists,
        // because ready() skips the refresh.
        ViewInit();
        loadKeys();
        loadAuthorize();
        loadRecords();
        scan();
    }

    private void ViewInit() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        titleText = (TextView) findViewById(R.id.title_toolbar_text);
        titleText.setText(deviceData.getDevicename());
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // All six fragments are added once and only shown or hidden afterwards, so each keeps its
        // view and state across tab switches. Only the first starts visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(R.id.device_main_frame, fragments[i]);
            if (i != 0) {
                transaction.hide(fragments[i]);
            }
            fragments[i].setUserVisibleHint(i == 0);
        }
        transaction.commit();
        BottomNavigationBar bar = (BottomNavigationBar) findViewById(R.id.device_main_bottom_navigation);
        bar.setMode(BottomNavigationBar.MODE_FIXED);
        bar.addItem(new BottomNavigationItem(R.mipmap.tab_doorlock, getString(R.string.tab_doorlock)))
                .addItem(new BottomNavigationItem(R.mipmap.tab_keys, getString(R.string.tab_keys)))
                .addItem(new BottomNavigationItem(R.mipmap.tab_offline, getString(R.string.tab_offline)))
                .addItem(new BottomNavigationItem(R.mipmap.tab_authorize, getString(R.string.tab_authorize)))
                .addItem(new BottomNavigationItem(R.mipmap.tab_record, getString(R.string.tab_record)))
                .addItem(new BottomNavigationItem(R.mipmap.tab_setting, getString(R.string.tab_setting)))
                .initialise();
        ComUtils.setBottomNavigationItem(this, bar, 8, 24, 12);
        bar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Hides the old tab and shows the new one in one transaction, then moves the
                // visibility hints and current. For example, going from 0 to 4 hides the door-lock
                // tab and shows the records tab.
                getSupportFragmentManager().beginTransaction().hide(fragments[current]).show(fragments[position]).commit();
                fragments[current].setUserVisibleHint(false);
                fragments[position].setUserVisibleHint(true);
                current = position;
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    public BleDevice getBledevice() {
        return bledevice;
    }

    /**
     * Gives the offline list only during keysInit's offline refresh, so one getter serves both key
     * tabs.
     */
    public List<KeyData> getKeyDataList() {
        return offlineRead ? offlineDataList : keyDataList;
    }

    public List<RecordData> getRecordDataList() {
        return recordDataList;
    }

    public List<AuthorizeData> getAuthorizeDataList() {
        return authorizeDataList;
    }

    /** Fragments are refreshed only once their views exist. */
    private boolean ready(Fragment fragment) {
        // A fragment with no view yet is skipped, and its DataInit is not called.
        return fragment.getView() != null;
    }

    /**
     * Refreshes both key tabs. offlineRead is true only around the synchronous
     * offlineFragment.DataInit call, so getKeyDataList hands that call offlineDataList and then
     * reverts.
     */
    private void keysInit() {
        if (ready(keysFragment)) keysFragment.DataInit();
        if (ready(offlineFragment)) {
            offlineRead = true;
            offlineFragment.DataInit();
            offlineRead = false;
        }
    }

    private void loadKeys() {
        Webinterface.getInstance().getkeylist(accountid, deviceData.getDeviceid(), null, this);
    }

    private void loadAuthorize() {
        // isshare 0 uses getdeviceshareto, and any other value getdevicesharefrom. Both replies go
        // through the same webReply branch.
        if (deviceData.getIsshare() == 0) {
            Webinterface.getInstance().getdeviceshareto(accountid, deviceData.getDeviceid(), this);
        } else {
            Webinterface.getInstance().getdevicesharefrom(accountid, deviceData.getDeviceid(), this);
        }
    }

    private void loadRecords() {
        // The stored record_timelist row picks the window.
        int index = FileUtils.getInstance().getIntData(Constant.RECORD_DATA);
        String opentime = null;
        if (index >= 0 && index < RECORD_DAYS.length) {
            // The 24L keeps the product in long arithmetic. For index 2 it is 30 × 24 × 3600 ×
            // 1000 = 2,592,000,000, which is past the int range.
            opentime = DataUtils.getDatetimeStr(new Date(System.currentTimeMillis() - RECORD_DAYS[index] * 24L * 3600 * 1000));
        }
        Webinterface.getInstance().getopenrecord(accountid, deviceData.getDeviceid(), opentime, this);
    }

    @Override
    public void senddata(int type, int what, Object obj) {
        if (type == DoorlockFragment.DOORLOCK) {
            reconnect();
            return;
        }
        if (type == Webinterface.DEVICECOMMAND) {
            // The map is kept so the reply handler can read operusertype and devicestatus. frames
            // is emptied so entries left from an earlier multi-frame reply are not mixed in.
            sendmap = (Map) obj;
            frames.setLength(0);
            // The server builds the frame; its reply arrives as DEVICECOMMAND in webReply. A key
            // missing from the map is passed as null.
            Webinterface.getInstance().deviceCommand(deviceData.getDeviceid(), deviceData.getProtocoltype(), deviceData.getEncrypt(),
                    (String) sendmap.get("command"), (String) sendmap.get("devicestatus"), (String) sendmap.get("operusertype"),
                    (Integer) sendmap.get("operuserid"), (String) sendmap.get("info"), this);
            return;
        }
        switch (what) {
            case Webinterface.GETDEVICESHAREFROM:
            case Webinterface.GETDEVICESHARETO:
                loadAuthorize();
                break;
            case Webinterface.ADDDEVICEKEY:
                Webinterface.getInstance().adddevicekey((KeyData) obj, this);
                break;
            case Webinterface.GETKEYLIST:
                loadKeys();
                break;
            case Webinterface.GETOPENRECORD:
                loadRecords();
                break;
            case Webinterface.DELETEDEV:
                Webinterface.getInstance().deletedevice(accountid, deviceData.getDeviceid(), this);
                break;
            case Webinterface.DELKEY:
                Webinterface.getInstance().delkey(accountid, deviceData.getDeviceid(), (Integer) obj, this);
                break;
        }
    }

    @Override
    public void sendWebdata(KeyData keyData) {
        // Deletes with the key's own user id and device id, taken from keyData rather than from
        // accountid and this lock.
        Webinterface.getInstance().delkey(String.valueOf(keyData.getUserid()), keyData.getDeviceid(), keyData.getId(), this);
    }

    @Override
    public void onRequestData(String result, int flag, int status) {
        // A negative status takes the place of the flag as msg.what, so webReply sees every
        // failure as what < 0. For example, flag GETKEYLIST with status -2 arrives as what -2.
        handler.obtainMessage(status < 0 ? status : flag, result).sendToTarget();
    }

    private void webReply(int what, String str) {
        // An empty body is handled like a network failure. The fragments are refreshed with their
        // lists unchanged, and setLoginStatus gets the code.
        if (what < 0 || str == null || str.length() == 0) {
            // Network failure: close the dialog and stop the refresh spinners.
            ProgressBarTextDialog.newinstance(this).dismissDialog();
            keysInit();
            if (ready(authorizeFragment)) authorizeFragment.DataInit();
            if (ready(recordFragment)) recordFragment.DataInit();
            setLoginStatus(what);
            return;
        }
        Response response = JSONObject.parseObject(str, Response.class);
        int status = response.getStatus();
        // A reply whose sendPackage is 0 is handled as having no content, even when content text
        // is present.
        String content = response.getSendPackage() != 0 ? response.getContent() : null;
        switch (what) {
            case Webinterface.GETDEVICESHAREFROM:
            case Webinterface.GETDEVICESHARETO:
                // Success with content, or ERR_NO_AUTHORITY, rebuilds the list, leaving it empty
                // if there is no content. Success without content keeps the old list and shows
                // nothing. Any other status shows the error and keeps the old list. The keys and
                // records branches below follow the same rule with their own "none" codes.
                if (status == 0 && content != null || status == ConsError.ERR_NO_AUTHORITY) {
                    authorizeDataList.clear();
                    if (content != null) authorizeDataList.addAll(JSONObject.parseArray(content, AuthorizeData.class));
                } else if (status != 0) {
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                if (ready(authorizeFragment)) authorizeFragment.DataInit();
                break;
            case Webinterface.GETKEYLIST:
                if (status == 0 && content != null || status == ConsError.ERR_NO_DEVICEPASS) {
                    keyDataList.clear();
                    offlineDataList.clear();
                    if (content != null) {
                        for (KeyData keyData : JSONObject.parseArray(content, KeyData.class)) {
                            (keyData.getAuthoritytype() == 2 ? offlineDataList : keyDataList).add(keyData);
                        }
                    }
                } else if (status != 0) {
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                keysInit();
                // The dialog is closed only after both tabs are refreshed.
                ProgressBarTextDialog.newinstance(this).dismissDialog();
                break;
            case Webinterface.GETOPENRECORD:
                if (status == 0 && content != null || status == ConsError.ERR_NO_RECORDS) {
                    recordDataList.clear();
                    if (content != null) recordDataList.addAll(JSONObject.parseArray(content, RecordData.class));
                } else if (status != 0) {
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                if (ready(recordFragment)) recordFragment.DataInit();
                ProgressBarTextDialog.newinstance(this).dismissDialog();
                break;
            case Webinterface.ADDDEVICEKEY:
            case Webinterface.DELKEY:
            case Webinterface.ADDUSERRECORDS:
            case Webinterface.ADDOPENRECORDS:
                // On success the affected list is reloaded, and the reload's own reply closes the
                // dialog. Record uploads reload records; key changes and user uploads reload keys.
                if (status == 0) {
                    if (what == Webinterface.ADDOPENRECORDS) loadRecords();
                    else loadKeys();
                } else {
                    ProgressBarTextDialog.newinstance(this).dismissDialog();
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                break;
            case Webinterface.DELETEDEV:
                ProgressBarTextDialog.newinstance(this).dismissDialog();
                // Success reports RESULT_OK to the caller and closes this screen.
                if (status == 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                break;
            case Webinterface.DEVICECOMMAND:
                // As AddDeviceScan: the frame the server built is written to the lock.
                if (status == 0) {
                    if (content != null) {
                        // content is a JSON object whose data field holds the frame. With protocol
                        // 1 that text is hex and is turned into raw bytes; otherwise the text's
                        // own bytes in the default charset are written.
                        String bleSend = JSONObject.parseObject(content).getString("data");
                        if (bleSend != null) {
                            byte[] buffer = BluetoothUtils.getInstance().getProtocoltype() == 1 ? DataUtils.HexStringToArrayBytes(bleSend) : bleSend.getBytes();
                            BluetoothUtils.getInstance().goWrite(bledevice, buffer);
                            doorlockFragment.setOldData(buffer);
                        }
                    }
                } else {
                    ProgressBarTextDialog.newinstance(this).dismissDialog();
                    ToastUtils.showShort(this, GetError.showErr(status));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KeysFragment.KEYS) {
            // 1 AddKeyActivity, 2 KeyDetail delete, 3 KeyDetail clear, 4 KeyReregister, 5 AddOfflineDevice.
            if (resultCode == 1) {
                keysFragment.addkeyResult(data);
            } else if (resultCode == 2) {
                keysFragment.deletekeyResult(data);
            } else if (resultCode == 3) {
                // Clear deletes by the id in the result; if the extra is missing, -1 is sent.
                Webinterface.getInstance().delkey(accountid, deviceData.getDeviceid(), data.getIntExtra("id", -1), this);
            } else {
                // Any other code, including a cancelled result (0), reloads keys. Code 5 first
                // hands the result to the offline tab.
                if (resultCode == 5) offlineFragment.setData(data);
                loadKeys();
            }
        } else if (requestCode == AuthorizeFragment.AUTHORIZE && resultCode == 1) {
            loadAuthorize();
        } else if (requestCode == RecordFragment.RECORD && resultCode == 1) {
            loadRecords();
        } else if (requestCode == DevicesetFragment.DEVICESEET && resultCode == 1 && data != null) {
            // flag 0 name, 1 offline id, 2 room (DeviceinfoActivity), 3 address (DeviceAddAddress).
            String info = data.getStringExtra("info");
            // A missing or unknown flag changes no field, but still refreshes the settings tab and
            // sets RESULT_OK.
            int flag = data.getIntExtra("flag", -1);
            if (flag == 0) {
                deviceData.setDevicename(info);
                titleText.setText(info);
            } else if (flag == 1) {
                deviceData.setOffdeviceid(info);
                keysInit();
            } else if (flag == 2) {
                deviceData.setRoom(info);
            } else if (flag == 3) {
                deviceData.setAddress(info);
            }
            if (ready(devicesetFragment)) devicesetFragment.DataInit();
            // Tells the caller the device data changed, whatever the flag.
            setResult(RESULT_OK);
        }
    }

    /** Finds the lock by a scan for its MAC; location permission is asked for first, as AddDeviceScan does. */
    private void scan() {
        if (scanning) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns without scanning; onRequestPermissionsResult calls scan again once access is
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_BLE_PERMISSIONS);
            return;
        }
        scanning = true;
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (!success) {
                    scanning = false;
                    ToastUtils.showShort(DeviceActivity.this, getResources().getString(R.string.toast_connect_faile));
                }
            }

            @Override
            public void onScanning(BleDevice device) {
                // deviceid is compared to the MAC as text, so it must match getMac's format
                // exactly. The first match is kept and the scan cancelled; the null check stops
                // later matches from replacing it.
                if (bledevice == null && deviceData.getDeviceid().equals(device.getMac())) {
                    bledevice = device;
                    BleManager.getInstance().cancelScan();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                scanning = false;
                // A scan that ends after the screen has started closing does not connect.
                if (isFinishing()) return;
                if (bledevice != null) {
                    connect();
                } else {
                    ToastUtils.showShort(DeviceActivity.this, getResources().getString(R.string.toast_connect_faile));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            // Only the first entry, fine location, decides.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scan();
            } else {
                ToastUtils.showShort(this, getResources().getString(R.string.toast_position_permission));
            }
        }
    }

    private void connect() {
        // The protocol is set on the shared BluetoothUtils before connecting, because parse and
        // the reply handling read it from there.
        BluetoothUtils.getInstance().setProtocoltype(deviceData.getProtocoltype());
        BluetoothUtils.getInstance().conncetBLe(bledevice, this, this);
    }

    /**
     * With no device found yet, this scans again, and a scan that finds the lock connects. A
     * connected device is dropped first, so connect starts a fresh session.
     */
    private void reconnect() {
        if (bledevice == null) {
            scan();
            return;
        }
        if (BleManager.getInstance().isConnected(bledevice)) {
            BleManager.getInstance().disconnect(bledevice);
        }
        connect();
    }

    @Override
    public void connectsuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // Notify is opened 500 ms after connecting, timed by a thread as AddDeviceScan does; the buttons follow.
        final Runnable open = new Runnable() {
            @Override
            public void run() {
                // Notifications are opened before the door-lock view is refreshed, with false as
                // the last argument rather than the true used after a status change.
                BluetoothUtils.getInstance().receiveNotify(bledevice);
                if (ready(doorlockFragment)) doorlockFragment.ViewRenew(bledevice, deviceData, false);
            }
        };
        // The sleep runs off the main thread, and the Runnable is posted to the handler, so the
        // notify setup and view refresh run on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    handler.post(open);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void connectfaile(BleDevice bleDevice, BleException exception) {
        ProgressBarTextDialog.newinstance(this).dismissDialog();
        ToastUtils.showShort(this, getResources().getString(R.string.toast_connect_faile));
        if (ready(doorlockFragment)) doorlockFragment.ViewRenew(bledevice, deviceData, false);
    }

    @Override
    public void disconnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        // Ignored while finishing, so no dialog or fragment is touched after the screen has
        // closed.
        if (isFinishing()) return;
        ProgressBarTextDialog.newinstance(this).dismissDialog();
        if (ready(doorlockFragment)) doorlockFragment.ViewRenew(bledevice, deviceData, false);
    }

    @Override
    public void writesuccess(int current, int total, byte[] justWrite) {
    }

    @Override
    public void writefaile() {
        ProgressBarTextDialog.newinstance(this).dismissDialog();
        ToastUtils.showShort(this, getResources().getString(R.string.toast_connect_faile));
    }

    /** Checks a lock frame as AddDeviceScan does; returns command, result and payload, or null. */
    private String[] parse(byte[] value) {
        String data = DataUtils.byteToHexString(value);
        String mac = deviceData.getDeviceid().replace(":", "");
        // Protocol 1: the notification's last 3 bytes are dropped. In what remains, byte 0 must
        // equal the count of bytes after it; for example, 20 bytes (40 hex) need 0x13. The 2 bytes
        // before the final byte must equal the CRC16 of hex 2 up to length-6, and the final byte
        // is passed to decryptCommandAes.
        if (BluetoothUtils.getInstance().getProtocoltype() == 1) {
            String single = data.substring(0, data.length() - 6);
            int length = single.length();
            String crcData = single.substring(2, length - 6);
            if (!single.substring(length - 6, length - 2).equals(CRC16.getCRC16(crcData))
                    || Integer.parseInt(single.substring(0, 2), 16) != length / 2 - 1) return null;
            single = AesHandle.decryptCommandAes(single.substring(length - 2), crcData);
            // The decrypted text must start with 03, be at least 66 hex long and carry this lock's
            // MAC, colons removed, at hex 14 to 26; otherwise the method returns null.
            if (!single.startsWith("03") || single.length() < 66 || !single.substring(14, 26).equals(mac)) return null;
            // Hex 26 to 28 and the text from hex 42 are passed with the MAC to decryptAes. The
            // result's first byte is the command, its second byte the result, and the payload
            // starts at hex 24.
            String deal = AesHandle.decryptAes(single.substring(26, 28), single.substring(42), mac, null);
            return new String[]{deal.substring(0, 2), deal.substring(2, 4), deal.substring(24)};
        }
        // Protocol 0: the notification's first byte and last 3 bytes are dropped. At least 25
        // bytes (50 hex) must remain, with the MAC at hex 14 to 26.
        String single = data.substring(2, data.length() - 6);
        int length = single.length();
        if (length < 50 || !single.substring(14, 26).equals(mac)) return null;
        // Only the part between hex 26 and the last 4 hex is decrypted. The key index is the MAC's
        // first byte mod 7; for example, a MAC starting AB gives 171 % 7 = 3.
        String plain = single.substring(0, 26) + Aes.decryptCFBStr(single.substring(26, length - 4), Integer.parseInt(mac.substring(0, 2), 16) % 7)
                + single.substring(length - 4);
        String crc16 = CRC16.getCRC16(plain.substring(0, length - 4));
        // The CRC16 of all but the last 4 hex is compared byte-swapped: its first byte must equal
        // the frame's last byte, and its second byte the one before. For example, CRC 1A2B needs a
        // frame ending in 2B1A.
        if (!crc16.substring(0, 2).equals(plain.substring(length - 2)) || !crc16.substring(2, 4).equals(plain.substring(length - 4, length - 2))) return null;
        return new String[]{plain.substring(26, 28), plain.substring(44, 46), plain.substring(46, length - 4)};
    }

    @Override
    public void notifySuccess(byte[] msgData) {
        // Frames that fail the checks are dropped without closing the dialog.
        String[] frame = parse(msgData);
        if (frame == null) return;
        String command = frame[0];
        boolean ok = Integer.parseInt(frame[1], 16) == 0;
        String payload = frame[2];
        // 03 is handled before the dialog is closed, because the lock sends it without a request.
        // A failed 03 is ignored.
        if (command.equals("03")) {
            if (ok) {
                deviceData.setStatus(Integer.parseInt(payload.substring(0, 2), 16));
                if (ready(doorlockFragment)) doorlockFragment.ViewRenew(bledevice, deviceData, true);
            }
            return;
        }
        if (ok && (command.equals("14") || command.equals("15") || command.equals("17"))) {
            // Whole entries only (user 6 hex, record 16 hex): protocol 0 frames end in padding.
            int size = command.equals("17") ? 6 : 16, end = 2 + (payload.length() - 2) / size * size;
            frames.append(payload, 2, end);
            // The dialog stays open across frames flagged 00, and then until the upload's reply
            // triggers a reload.
            if (payload.startsWith("00")) return;
            if (command.equals("17")) {
                Webinterface.getInstance().adduserrecords(accountid, deviceData.getDeviceid(), frames.toString(), this);
            } else {
                Webinterface.getInstance().addopenrecords(accountid, deviceData.getDeviceid(), frames.toString(), this);
            }
            return;
        }
        // Every other command closes the progress dialog here; a failed result only shows the
        // unknown-error text.
        ProgressBarTextDialog.newinstance(this).dismissDialog();
        if (!ok) {
            ToastUtils.showShort(this, getResources().getString(R.string.err_unknown));
            return;
        }
        switch (command) {
            case "04":
            case "06":
                // 04 and 06 set the status to open whatever the payload holds.
                deviceData.setStatus(1);
                if (ready(doorlockFragment)) doorlockFragment.ViewRenew(bledevice, deviceData, true);
                if (payload.length() >= 2) {
                    // The first payload byte is the battery percent, so 0x5A gives 90. A changed
                    // value is shown, uploaded and reported with RESULT_OK; an unchanged one is
                    // not sent.
                    short battery = (short) Integer.parseInt(payload.substring(0, 2), 16);
                    if (deviceData.getBattery() == null || deviceData.getBattery() != battery) {
                        deviceData.setBattery(battery);
                        if (ready(doorlockFragment)) doorlockFragment.DataInit(deviceData);
                        Webinterface.getInstance().updatedeviceinfo(accountid, deviceData.getDeviceid(), battery, null, null, this);
                        setResult(RESULT_OK);
                    }
                }
                break;
            case "00":
            case "23":
                // The server's key type is the old-protocol code; protocol 1 codes above 3 are one lower.
                int keytype = Integer.parseInt((String) sendmap.get("operusertype"), 16);
                if (deviceData.getProtocoltype() == 1 && keytype > 3) keytype++;
                KeyData keyData = new KeyData();
                keyData.setAccountid(accountid);
                keyData.setDeviceid(deviceData.getDeviceid());
                keyData.setAuthorityid(Integer.parseInt(payload.substring(0, 2), 16));
                keysFragment.addkey(keyData, keytype);
                break;
            case "01":
                keysFragment.deletekey();
                break;
            case "08":
            case "0B":
                // The lock has confirmed the unbind. The server record is then deleted, and the
                // DELETEDEV reply closes the screen.
                Webinterface.getInstance().deletedevice(accountid, deviceData.getDeviceid(), this);
                break;
            case "12":
            case "39":
                // With devicestatus 02, the first 12 payload digits are formatted as a date and
                // time. Otherwise the payload bytes are shown as text, so hex 3132 shows as 12.
                String shown = "02".equals(sendmap.get("devicestatus"))
                        ? DataUtils.getDateTimeCommon(DataUtils.getShortDateTime(payload.substring(0, 12)))
                        : new String(DataUtils.HexStringToArrayBytes(payload));
                ToastUtils.showLong(this, shown);
                break;
            default:
                ToastUtils.showShort(this, getResources().getString(R.string.toast_operation_success));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending replies and the notify Runnable if it has been posted, so neither touches
        // the destroyed screen. Any scan in progress is then cancelled and the lock disconnected.
        handler.removeCallbacksAndMessages(null);
        if (scanning) {
            BleManager.getInstance().cancelScan();
        }
        if (bledevice != null) {
            BleManager.getInstance().disconnect(bledevice);
        }
        super.onDestroy();
    }
}
