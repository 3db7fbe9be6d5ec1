/*
 * Scans for nearby BLE devices and takes a chosen one through binding: it connects, enables
 * notifications, asks the server about the device by MAC, relays the server-built command to the
 * device, decodes the device's reply and registers the device with the server. Web replies reach
 * mHandler through onRequestData. The BLE steps are spaced by messages on that same handler, so
 * these steps and the view updates run on the main thread. One TimeThread at a time guards the
 * current step with a 12 s timeout, and each failure path and the first device reply interrupt and
 * clear it. The protocol type stored in the BluetoothUtils singleton is chosen when the server
 * answers the MAC query, and it decides how outgoing commands are encoded and how notify data is
 * parsed. The encrypt, deviceKey and offlinecode fields carry values from that answer to the final
 * add-device request.
 */
package com.alvevel.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.alvevel.bluetooth.BlueScanData;
import com.alvevel.bluetooth.BluetoothUtils;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.adapter.DeviceScanAdapter;
import com.alvevel.menu.data.ApiResponse;
import com.alvevel.myinterface.MyInterface;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.Aes;
import com.alvevel.tools.AesHandle;
import com.alvevel.tools.CRC16;
import com.alvevel.tools.ComUtils;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.NetUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.CompletedView;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the scan list's selection callback (conncetBLe), the BluetoothUtils connection and
 * read/write callbacks and the Webinterface reply callback, so this one activity receives every
 * step of the binding flow.
 */
public class AddDeviceScan extends BaseActivity implements MyInterface,
        BluetoothUtils.ConnectCallback, BluetoothUtils.RWCallBack, Webinterface.Webcallback {
    private Button bt_scan; //搜索蓝牙按钮
    private CompletedView circleView;   //圆形进度条
    private ListView listView;      //蓝牙列表
    /**
     * Request codes for permission prompts; onRequestPermissionsResult switches on them, and 113
     * is the code the background-location dialog uses for its single-permission request.
     */
    private final int REQUEST_BLE_PERMISSIONS = 110;
    private final int REQUEST_ANDROID_Q_BLE_PERMISSIONS = 111;
    private final int REQUEST_ANDROID_Q_BLE__BACKGROUND_PERMISSIONS = 113;
    private Toolbar toolbar;    //标题栏
    /**
     * Built in onCreate with no looper argument, so it runs on the main thread's looper;
     * TimeThread and the delay thread in connectsuccess post here, so their follow-up UI and BLE
     * calls happen on that thread.
     */
    private Handler mHandler;
    /**
     * Internal message codes; they share one switch in handleMessage with the Webinterface reply
     * codes.
     */
    private final static int CONNECT_OVERTIME = 1;//蓝牙连接超时更新UI
    private final static int SEND_OVERTIME = 2 ;//发送超时更新UI
    private final static int DELAY_SENDDATA = 3 ;//延时发送下行请求
    private final static int DELAY_NOTIFY = 4 ;//延时打开notify
    private int mTotalProgress = 100;//默认进度总长度
    private int mCurrentProgress = 0;//默认进度起始点
    /**
     * Set to 1 in onScanStarted and to 2 by onScanFinished or the stop button; the toolbar, the
     * back key and the scan button read it to decide whether a running scan must be cancelled.
     */
    private int search_status = 0;//搜索状态:0未搜索，1正在搜索，2搜索结束
    /**
     * Cleared on each scan start and handed whole to the adapter after each change; it holds one
     * entry per non-null MAC.
     */
    private List<BlueScanData> list =new ArrayList<>() ;
    private DeviceScanAdapter deviceScanAdapter ;   //搜索蓝牙适配器
    private ProgressRunable runable ;   //进度条进度更新
    private int userid ;    //账号ID
    private String pass ;   //账号密码
    private String devicename ;     //设备名字
    private String deviceid ;   //蓝牙MAC地址
    private String encrypt ;    //服务器返回的encrypt值
    /**
     * Sixteen random hex characters generated with the new-protocol command; the device's reply
     * appends sixteen more before the result is encrypted and sent to the server.
     */
    private String deviceKey ;  //动态密钥key
    /**
     * Seven digits with a non-zero first digit, set for the new protocol and cleared once the
     * add-device request has been made.
     */
    private String offlinecode ;    //初始离线密码
    private BleDevice bleDevice;    //搜索到的蓝牙设备对象
    /**
     * Holds whichever countdown guards the current step; stop paths interrupt it and set it to
     * null so that no late timeout message is posted.
     */
    TimeThread timeThread;  //倒计时线程
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_add_scan);
        // The first four cases are this class's own timers and delays, the rest are Webinterface
        // reply codes forwarded by onRequestData, and any code not listed goes to setLoginStatus.
        mHandler =new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Reached when TimeThread counts to 12 s after the MAC query with no device
                    // reply to clear it; the dialog, the timer and the connection are all torn
                    // down.
                    case SEND_OVERTIME:
                        //新旧协议都出现超时,退出页面
                        ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
                        if(timeThread !=null){
                            timeThread.interrupt();
                            timeThread =null;
                        }
                        BleManager.getInstance().disconnect(bleDevice);
                        ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_bind_faile)) ;
                        break;
                    case CONNECT_OVERTIME:
                        //连接超时，退出页面
                        ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
                        if(timeThread !=null){
                            timeThread.interrupt();
                            timeThread =null;
                        }
                        BleManager.getInstance().disconnect(bleDevice);
                       ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_connect_faile)) ;
                        break ;
                    case DELAY_SENDDATA:
                        // The MAC is upper-cased for the server lookup; the reply is handled under
                        // GETDEVICEMAC below.
                        Webinterface.getInstance().getDeviceFromMac(bleDevice.getMac().toUpperCase(),AddDeviceScan.this);
                        // SEND_OVERTIME follows if no device reply arrives within 12 s.
                        timeThread =new TimeThread(SEND_OVERTIME);
                        timeThread.start();
                        break;
                    // Sent 500 ms after connection, so notifications are on before the server
                    // query that leads to a write.
                    case DELAY_NOTIFY:
                        BluetoothUtils.getInstance().receiveNotify(bleDevice);
                        break;
                    case Webinterface.DEVICECOMMAND://设备命令接口返回
                        String data =(String)msg.obj;
                        // A null body ends the whole attempt: the dialog, the timer and the
                        // connection are dropped and a network error is shown.
                        if(data==null){
                            ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
                            if(timeThread !=null){
                                timeThread.interrupt();
                                timeThread =null;
                            }
                            BleManager.getInstance().disconnect(bleDevice);
                            ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_network_error)) ;
                            return;
                        }
                        Response response =JSONObject.parseObject(data,Response.class);
                        int code = response.getStatus();
                        if (code == 0){
                            // Status 0 with a non-zero sendPackage means bytes must be relayed,
                            // taken from the data field of the JSON content; status 0 with nothing
                            // to send does nothing here, and the SEND_OVERTIME timer keeps
                            // running.
                            if(response.getSendPackage() != 0){//需要发送蓝牙
                                if(response.getContent()!=null){
                                    JSONObject jsonObject =JSONObject.parseObject(response.getContent());
                                    String bleSend = jsonObject.getString("data");
                                    if(bleSend != null){
                                       // Protocol 1 payloads are hex text decoded to raw bytes,
                                       // e.g. "0A1B" becomes 0x0A 0x1B; protocol 0 payloads are
                                       // written as the string's own bytes in the platform default
                                       // charset.
                                       if( BluetoothUtils.getInstance().getProtocoltype() ==1){
                                           byte [] buffer = DataUtils.HexStringToArrayBytes(bleSend);
                                           BluetoothUtils.getInstance().goWrite(bleDevice, buffer);
                                       }else {
                                           byte[] buffer = bleSend.getBytes();
                                           BluetoothUtils.getInstance().goWrite(bleDevice, buffer);
                                       }
                                    }
                                }
                            }
                        }else {
                            ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss() ;
                            if(timeThread !=null){
                                timeThread.interrupt();
                                timeThread =null;
                            }
                            BleManager.getInstance().disconnect(bleDevice);
                            // A non-zero status is turned into a message by GetError.showErr after
                            // the same teardown as the null case.
                            ToastUtils.showShort(AddDeviceScan.this,GetError.showErr(code)) ;
                        }
                        break;
                    case Webinterface.GETDEVICEMAC://根据MAC查询设备接口返回
                        String datasend =(String)msg.obj;
                        // Reset to protocol 0 first, so every branch below except the successful
                        // new-protocol one leaves type 0.
                        BluetoothUtils.getInstance().setProtocoltype(0) ;
                        if(datasend==null|| datasend.length()==0){//无数据代表网络故障，默认为旧协议设备
                            // Old-protocol request: a fixed prefix plus the current short
                            // date-time string, sent with command "09", short argument 0 and a
                            // null lock value.
                            String bleSend ="0001" + DataUtils.getShortDatetimeStr(new Date()) ;
                            Webinterface.getInstance().deviceCommand(bleDevice.getMac(),
                                    (short) 0,null, "09",null,null,null,bleSend,AddDeviceScan.this);
                            return;
                        }
                        try {
                            ApiResponse apiresponse = JSONObject.parseObject(datasend, ApiResponse.class);
                            // Only code 200 with a data field selects the new protocol; any other
                            // reply, and any exception while parsing, falls back to the
                            // old-protocol request.
                            if(apiresponse.getCode()==200&&apiresponse.getData()!=null){//新协议
                                JSONObject jsonObject = JSONObject.parseObject(apiresponse.getData());
                                String lock=jsonObject.getString("commandEncrypt") ;
                                encrypt =jsonObject.getString("encrypt") ;
                                // A missing commandEncrypt or encrypt becomes "00", so the command
                                // and the later add-device call always get a value.
                                if(lock==null){
                                    lock ="00" ;
                                }
                                if(encrypt==null){
                                    encrypt ="00" ;
                                }
                                // Whole hours of the raw UTC offset, with daylight saving ignored;
                                // the integer division truncates toward zero, so +5:30 gives 5.
                                int hourOffset = TimeZone.getDefault().getRawOffset()/1000/3600 ;
                                // Negative offsets become sign and magnitude in one byte: -5 h
                                // gives 5 | 0x80 = 0x85, written "85"; +8 h stays 8 and is padded
                                // to "08" below.
                                if(hourOffset < 0){//有符号转无符号
                                    hourOffset = Math.abs(hourOffset) | 0x80;
                                }
                                hourOffset &= 0xff;
                                StringBuilder timeZone =new StringBuilder(Integer.toHexString(hourOffset));
                                while (timeZone.length() <2){
                                    timeZone.insert(0, "0");
                                }
                                // The seven digits are redrawn until the first one is not 0; a "0"
                                // is appended afterwards, so the command carries eight digits.
                                String randomString = ComUtils.getRandomString(7, "0123456789");
                                while (randomString.substring(0, 1).equals("0")){//离线密码首位不能为0
                                    randomString = ComUtils.getRandomString(7, "0123456789");
                                }
                                offlinecode = randomString ;
                                // Command body in order: two-character time zone, short date-time,
                                // eight-digit offline code, then the sixteen-character device key.
                                StringBuilder bleSend = timeZone.append(DataUtils.getShortDatetimeStr(new Date())).
                                        append(randomString +"0") ;
                                deviceKey =ComUtils.getRandomString(16,"0123456789ABCDEF") ;
                                StringBuilder send = bleSend.append(deviceKey) ;
                                Webinterface.getInstance().deviceCommand(bleDevice.getMac(),(short) 1,lock, "07",null,null,null,send.toString(),AddDeviceScan.this);
                                // The DEVICECOMMAND handling and notifySuccess read this type to
                                // choose hex encoding and the new packet layout.
                                BluetoothUtils.getInstance().setProtocoltype(1) ;
                            }else {
                                String bleSend ="0001" + DataUtils.getShortDatetimeStr(new Date()) ;
                                Webinterface.getInstance().deviceCommand(bleDevice.getMac(),
                                        (short) 0,null, "09",null,null,null,bleSend,AddDeviceScan.this);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            String bleSend ="0001" + DataUtils.getShortDatetimeStr(new Date()) ;
                            Webinterface.getInstance().deviceCommand(bleDevice.getMac(),
                                    (short) 0,null, "09",null,null,null,bleSend,AddDeviceScan.this);
                        }
                        break;
                    case Webinterface.ADDDEVICE://添加设备接口返回
                        String str =(String)msg.obj;
                        if(str!=null){
                            Response response2 =JSONObject.parseObject(str,Response.class);
                            // Status 0 ends the flow: every BLE link is dropped and the menu
                            // screen is opened, while this activity is left running; any other
                            // status only shows the server's message.
                            if(response2.getStatus()==0){
                                BleManager.getInstance().disconnectAllDevice();
                                startActivity(new Intent(AddDeviceScan.this,MenuActivity.class)) ;
                            }else {
                                ToastUtils.showShort(AddDeviceScan.this,response2.getMsg()) ;
                            }

                        }
                        break;
                    default:
                        setLoginStatus( msg.what);
                        break;
                }
            }
        };
       // Views are set up before BLEInit because the scan callbacks use the adapter, the button
       // and the progress view.
       ViewInit();
       DataInit();
       BLEInit();
    }
    private void ViewInit(){
        circleView = findViewById(R.id.device_add_scan_circleview);
        toolbar = findViewById(R.id.title_toolbar);
        listView = findViewById(R.id.device_add_scan_listview);
        bt_scan = findViewById(R.id.device_add_scan_btsearch);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        TextView title = findViewById(R.id.title_toolbar_text) ;
        title.setText(AddDeviceScan.this.getResources().getString(R.string.search_device)) ;
        deviceScanAdapter =new DeviceScanAdapter(this) ;
        listView.setAdapter(deviceScanAdapter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running scan is cancelled before all links are dropped and the screen is
                // closed.
                if(search_status ==1){
                    BleManager.getInstance().cancelScan();//停止搜索
                }
                BleManager.getInstance().disconnectAllDevice();//断开所有蓝牙
                AddDeviceScan.this.finish();//关闭页面
            }
        });
        bt_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.device_add_scan_btsearch){
                    // An open link from an earlier bind attempt is closed before the scan is
                    // stopped or restarted.
                    if(bleDevice !=null && BleManager.getInstance().isConnected(bleDevice)){
                        BleManager.getInstance().disconnect(bleDevice);
                    }
                    if(search_status ==1){
                        search_status =2 ;
                        bt_scan.setText(getResources().getString(R.string.research)) ;
                        // Keeps the current progress value and passes true, unlike the per-tick
                        // updates.
                        circleView.setProgress(mCurrentProgress,true);//停止并进度条更新
                        BleManager.getInstance().cancelScan();//停止搜索
                    }else if(search_status==2||search_status ==0){//搜索状态为2或0的时候可以触发
                        BLEInit();//重新开始搜索
                    }
                }
            }
        });
    }
    private void DataInit(){
        userid =MyApplication.getInstance().getUserid() ;
        int modeValue =MyApplication.getInstance().getMode() ;
        // Mode 0 uses the mobile password and mode 1 the email password; any other mode leaves
        // pass null.
        if(modeValue ==0){
            pass =MyApplication.getInstance().getMobilepass() ;
        }else  if(modeValue ==1){
            pass =MyApplication.getInstance().getEmailpass() ;
        }
    }
    private void BLEInit(){
        // Request code 1 ties the enable prompt to onActivityResult, which starts the search only
        // on RESULT_OK.
        if (!BleManager.getInstance().isBlueEnable()) {//蓝牙未打开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        }else {//蓝牙已打开
            searchBLE();
        }
    }
    private void searchBLE(){
        // From API 23 a scan needs the location switch on and both location permissions; if
        // location is off, the settings screen opens under request code 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//手机系统23以上判断
            if(NetUtils.isGpsEnabled(AddDeviceScan.this)){//定位开关已打开
                // When permission is missing, checkPermission has already requested it and
                // onRequestPermissionsResult calls searchBLE again.
                if(checkPermission()){//定位权限已打开
                    startSearch() ;
                }
            }else {//未打开定位
                ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_no_local_open)) ;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 2);
            }
        }else {//系统版本23以下直接搜索
            startSearch() ;
        }
    }
    private void startSearch(){//开始搜索
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Each new scan clears earlier results, restarts the progress at 0 and sets status
                // 1.
                list.clear();
                deviceScanAdapter.setList(list);
                mCurrentProgress = 0;  //进度条重新开始
                bt_scan.setText(getResources().getString(R.string.stopsearch)) ;//按钮显示停止搜索
                circleView.setProgress(mCurrentProgress,false);
                search_status = 1;
                // A fresh runnable is made for each scan; onScanFinished and onDestroy remove it
                // through this field.
                runable =new ProgressRunable();//进度条更新
                mHandler.post(runable);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                /*显示符合条件的设备*/
                String filter = bleDevice.getMac();//过滤出mac
                // Linear check against the entries already listed; a device whose MAC is null
                // never matches, so it is always added.
                for (BlueScanData scanData:list) {
                    BleDevice device =scanData.getBleDevice() ;
                    if(filter !=null &&device.getMac().equals(filter)){//mac已存在则过滤重复的
                        return;
                    }
                }
                String name =bleDevice.getName() ;
                BlueScanData scanData =new BlueScanData() ;
                scanData.setBleDevice(bleDevice);
                // Devices advertising exactly the name HACMobileBD get the binding flag set; every
                // other device is listed with it cleared.
                if(name !=null && name.equals("HACMobileBD")){
                    scanData.setBinding(true);
                }else {
                    scanData.setBinding(false);
                }
                list.add(scanData) ;
                deviceScanAdapter.setList(list);
            }
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Status 2 here means the stop button ended the scan, so the bar stays where it
                // stopped; otherwise the scan ran out and the bar jumps to 100.
                if(search_status==2){
                    circleView.setProgress(mCurrentProgress,true);
                }else {
                    mCurrentProgress =100 ;
                    circleView.setProgress(mCurrentProgress,false);
                }
                search_status = 2;
                bt_scan.setText(getResources().getString(R.string.research)) ;
                // Stops the 200 ms ticks; status 2 lets the button start a new scan.
                mHandler.removeCallbacks(runable);
            }
        });
    }
    @Override
    public void conncetBLe(BleDevice mBleDevice,String devName) {//搜索页面，列表点击后的选中蓝牙
        devicename =devName ;
        bleDevice =mBleDevice ;
        deviceid =bleDevice.getMac() ;
        // The result comes back through connectsuccess or connectfaile; the countdown started next
        // covers a connection that reports neither.
        BluetoothUtils.getInstance().conncetBLe(bleDevice, AddDeviceScan.this, AddDeviceScan.this);
        timeThread =new TimeThread(CONNECT_OVERTIME);
        timeThread.start();//开启线程定时，如果12秒后未连接成功则中断执行超时UI
        ProgressBarTextDialog.newinstance(AddDeviceScan.this).init(getResources().getString(R.string.binding_device));
        ProgressBarTextDialog.newinstance(AddDeviceScan.this).show() ;//进度条显示更新
    }
    /**
     * Counts 120 sleeps of 100 ms, i.e. 12 s, then posts its flag to mHandler once; an interrupt
     * during any sleep ends it without posting, and this is how each stop path cancels the
     * timeout.
     */
    private class TimeThread extends Thread {
        private int flag ;
        private TimeThread(int msg){
            flag =msg ;
        }
        public void run() {
            int num = 0; //线程循环次数
            while (true) {
                try {
                    //每隔100毫秒循环一次
                    Thread.sleep(100);
                    num++;
                    //超时后通知界面
                    if (num == 120) {
                        mHandler.sendEmptyMessage(flag);
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
    /**
     * Adds 1 per tick every 200 ms, so an uninterrupted scan fills 0 to 100 in about 20 s; it
     * reposts itself through the runable field, so removeCallbacks(runable) breaks the chain.
     */
    private class ProgressRunable implements Runnable {
        @Override
        public void run() {
            if (mCurrentProgress < mTotalProgress) {//当前起点小于总长度
                mCurrentProgress += 1;//当前起点自加1
                /*动画传值 current progress 与 dest progress*/
                circleView.setProgress(mCurrentProgress,false);//不放大动画特效,实质就是传值，更新
                /*递归*/
                mHandler.postDelayed(runable, 200);//每200毫秒更新一次
            }
        }
    }
    @Override
    public void connectsuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // The connect timeout is cancelled first so CONNECT_OVERTIME cannot fire after success.
        if(timeThread !=null){
            timeThread.interrupt();
            timeThread =null;
        }
        // The background thread spaces the steps: notify is enabled after 500 ms and the server
        // query follows 500 ms later, with both run on mHandler.
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    mHandler.sendEmptyMessage(DELAY_NOTIFY);
                    Thread.sleep(500);
                    mHandler.sendEmptyMessage(DELAY_SENDDATA);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }.start();
    }
    @Override
    public void connectfaile(BleDevice bleDevice, BleException exception) {//蓝牙连接超时/失败
        // A connection failure reported by the library gets the same dialog and timer teardown,
        // plus a connect-failure toast.
        ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
        if(timeThread !=null){
            timeThread.interrupt();
            timeThread =null;
        }
        ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_connect_faile)) ;
    }
    @Override
    public void disconnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // Only logs; no flow state is changed on disconnect.
        LogUtils.i("AddDeviceScan","设备与手机蓝牙断开"+status) ;
    }
    /*
     * 处理设备通过notify返回的数据
     * */
    @Override
    public void notifySuccess(byte[] value) {
        // All indexes below count hex characters, two per byte of the received value.
        String data = DataUtils.byteToHexString(value);
        // Any notify counts as the device's answer, so the dialog and the SEND_OVERTIME timer stop
        // before the payload is checked; a packet rejected below just returns.
        ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
        if(timeThread !=null){
            timeThread.interrupt();
            timeThread =null;
        }
        int protocoltype =BluetoothUtils.getInstance().getProtocoltype() ;
        // The MAC without colons, 12 hex characters, is compared with chars 14-26 of the packet.
        String rightDeviceId =deviceid.replace(":","") ;
        if(protocoltype==0){
            // Old protocol: the first byte and the last three bytes of the raw frame are dropped.
            String singlePackage =data.substring(2,data.length()-6);
            int length =singlePackage.length() ;
            if(singlePackage.substring(14,26).equals(rightDeviceId)) {//判断macid是否一致
                // The transpose value for decryptCFBStr is the MAC's first byte mod 7: a MAC
                // starting "A4" gives 164 % 7 = 3.
                int transpose =Integer.parseInt(rightDeviceId.substring(0,2),16) % 7 ;
                String encrypt =singlePackage.substring(26,length-4);
                String needDecrypt =Aes.decryptCFBStr(encrypt,transpose) ;
                // Only the middle is encrypted; the 26-character header and the 4-character
                // trailing CRC are joined back around the plaintext.
                String afterDecrypt =singlePackage.substring(0,26)+ needDecrypt + singlePackage.substring(length-4,length);
                LogUtils.i("AddDeviceScan","解密后数据包"+afterDecrypt) ;
                String crc16 = CRC16.getCRC16(afterDecrypt.substring(0, length - 4));
                // The CRC is stored low byte first: a computed "1A2B" must appear as "2B1A" at the
                // end.
                if(crc16.substring(0, 2).equals(afterDecrypt.substring(length - 2, length)) &&
                        crc16.substring(2, 4).equals(afterDecrypt.substring(length - 4, length - 2))) {
                    if (afterDecrypt.substring(26, 28).equals("09")) {
                        // The result byte sits at chars 44-46 of the decrypted packet; 0 leads to
                        // the add-device call, which is made without encrypt, key or offline code.
                        int ret =Integer.parseInt(afterDecrypt.substring(44,46),16) ;
                        if(ret ==0){//配置流程结束，添加设备
                            Webinterface.getInstance().adddevice(String.valueOf(userid),pass,deviceid,null,null,devicename,1,0,0,
                                    0,protocoltype,"v1.0",null,null,null,AddDeviceScan.this);
                        }else {//非0--失败
                            ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_bind_faile)) ;
                        }
                    }
                }
            }
        }else if(protocoltype==1){
            // New protocol: after the last three bytes are stripped, the frame reads as a length
            // byte, a CRC-covered body, a 2-byte CRC and one final byte that is passed to
            // decryptCommandAes.
            String singlePackage = data.substring(0, data.length()-6);
            int length =singlePackage.length() ;
            String receiveCRC = singlePackage.substring(length-6,length - 2) ;
            String crcDataStr = singlePackage.substring(2,length - 6) ;
            String crc16 = CRC16.getCRC16(crcDataStr) ;//计算CRC16
            // The CRC is compared as text in the order getCRC16 returns it, not byte-swapped as in
            // the old protocol.
            if(!receiveCRC.equals(crc16)){
                LogUtils.i("AddDeviceScan","CRC校验错误"+crc16) ;
                return ;
            }
            // The first byte counts the bytes after itself: a 40-character (20-byte) frame must
            // start with 0x13 = 19.
            if(Integer.parseInt(singlePackage.substring(0, 2), 16) != length / 2 - 1){
                LogUtils.i("AddDeviceScan","数据长度错误"+length) ;
                return ;
            }
            //解密主包数据
            String aesSinglePackage =singlePackage.substring(length-2,length) ;
            // Replaces the frame with the decrypted main packet, and every later index refers to
            // this string.
            singlePackage =AesHandle.decryptCommandAes(aesSinglePackage, crcDataStr) ;
            length =singlePackage.length() ;
            if(!singlePackage.substring(0,2).equals("03")){//协议类型非0x03
                LogUtils.i("AddDeviceScan","协议类型不符"+singlePackage.substring(0,2)) ;
                return ;
            }
            // The private part starts at char 42, so shorter packets are rejected, and the private
            // part itself needs at least 24 characters.
            if(length <42){//包格式不正确
                LogUtils.i("AddDeviceScan","通用数据包长度不符"+length) ;
                return ;
            }
            // atype selects the private-data decryption and also the first re-encryption of the
            // device key.
            String atype =singlePackage.substring(26,28) ;
            String needdeal =singlePackage.substring(42) ;
            if(needdeal.length() < 24){//包格式不正确
                LogUtils.i("AddDeviceScan","私有数据包长度不符"+length) ;
                return ;
            }
            //解密数据包
            String dealsingle = AesHandle.decryptAes(atype,needdeal,rightDeviceId, null);
            // The decrypted private data holds the command byte, the result byte and, from char 24
            // on, the returned fields.
            String btcommand =dealsingle.substring(0,2) ;
            String ret =dealsingle.substring(2,4) ;
            String finaltime =dealsingle.substring(24) ;
            if(singlePackage.substring(14,26).equals(rightDeviceId)){//判断macid是否一致
                if(btcommand.equals("07")){//配置流程请求密钥结果返回, 成功后添加设备
                    if(Integer.parseInt(ret,16) ==0){//蓝牙接收成功
                        // At least 24 characters are needed: 4 for the security policy, 4 for the
                        // interface type and 16 appended to deviceKey, which gives a 32-character
                        // key.
                        if(finaltime.length() >= 24) {
                            int single = Integer.parseInt(finaltime.substring(0, 4), 16);//安全策略
                            int functiontype = Integer.parseInt(finaltime.substring(4, 8), 16);//接口类型
                            deviceKey += finaltime.substring(8, 24);//绑定密钥
                            // The combined key is encrypted with atype and then encrypted again
                            // with type "01" before it is sent; deviceKey keeps the once-encrypted
                            // form.
                            deviceKey = AesHandle.encryptAes(atype, deviceKey, rightDeviceId, null);
                            String rightkey = AesHandle.encryptAes("01", deviceKey, rightDeviceId, null);
                            Webinterface.getInstance().adddevice(String.valueOf(userid), pass, deviceid, encrypt, rightkey, devicename,
                                    functiontype, single, 0, 0, protocoltype, "v1.0", offlinecode,
                                    null, null, AddDeviceScan.this);
                            // Cleared right after the add-device request is made.
                            offlinecode = null ;
                        }
                    }else {//1--失败
                        ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_bind_faile)) ;
                    }
                }
            }
        }
    }
    @Override
    public void writesuccess(int current, int total, byte[] justWrite) {//每包发送成功的回调，此处无需处理
    }
    @Override
    public void writefaile() {
        // A failed write ends the attempt the same way as a send timeout, including the
        // disconnect.
        ProgressBarTextDialog.newinstance(AddDeviceScan.this).dismiss();
        if(timeThread !=null){
            timeThread.interrupt();
            timeThread =null;
        }
        ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_bind_faile)) ;
        BleManager.getInstance().disconnect(bleDevice);
    }
    @Override
    public void onRequestData(String data,int type_succtl,int type_failurl) {
        // Failure codes (negative) and success codes both become handler messages carrying the raw
        // reply, so the handling moves onto the main thread.
        if(type_failurl <0){//网络请求失败之后
            Message message = mHandler.obtainMessage(type_failurl,data);
            message.sendToTarget();
        }else {//网络请求成功之后
            LogUtils.i("AddDeviceScan", "添加设备返回的数据：" + data);
            Message message = mHandler.obtainMessage(type_succtl,data);
            message.sendToTarget();
        }
    }
    private boolean checkPermission(){
        // Both fine and coarse location must be granted; otherwise both are requested under
        // REQUEST_BLE_PERMISSIONS and false is returned, which leaves the retry to
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true ;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_BLE_PERMISSIONS);
        return false ;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_BLE_PERMISSIONS: {//定位权限申请返回
                // Needs exactly two results, both granted; any other outcome shows the permission
                // toast and the search does not start.
                if (permissions.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    searchBLE();
                } else {
                    ToastUtils.showShort(this,getResources().getString(R.string.toast_position_permission)) ;
                }
                break;
            }
            case REQUEST_ANDROID_Q_BLE_PERMISSIONS: {//安卓Q才会申请蓝牙后台返回
                // Expects three results: on API 29 all three must be granted; on other versions
                // either location grant is enough if the third is granted, and a missing third is
                // asked for alone through checkPermissionDialog.
                if(Build.VERSION.SDK_INT == 29){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        searchBLE();
                    } else {
                        ToastUtils.showShort(this,getResources().getString(R.string.toast_position_permission)) ;
                    }
                }else {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {//任一定位权限已授予
                        if(grantResults[2] == PackageManager.PERMISSION_GRANTED){//第三个权限已授予
                            searchBLE();
                        }else {
                            checkPermissionDialog(new String[]{permissions[2]}) ;
                        }
                    }else {
                        ToastUtils.showShort(this,getResources().getString(R.string.toast_position_permission)) ;
                    }
                }
                break;
            }
            case REQUEST_ANDROID_Q_BLE__BACKGROUND_PERMISSIONS://安卓Q后台权限申请的单个权限返回
                // Single result from the dialog's request; a grant resumes searchBLE.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//后台位置权限
                    searchBLE();
                } else {
                    ToastUtils.showShort(this,getResources().getString(R.string.toast_position_permission)) ;
                }
                break;
            default:
                break;
        }
    }
    @TargetApi(30)
    private void checkPermissionDialog(String[] permissions) {
        // The positive button requests the given permissions under the background code; the
        // negative button only closes the dialog, so the scan stays unstarted.
        TextOneDialog textOneDialog = new TextOneDialog(this) ;
        textOneDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.permission_request_meg)) ;
        textOneDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {//android 11版本上适配申请后台权限
                AddDeviceScan.this.requestPermissions(permissions,REQUEST_ANDROID_Q_BLE__BACKGROUND_PERMISSIONS);
                textOneDialog.dismiss();
            }
        });
        textOneDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textOneDialog.dismiss();
            }
        });
        textOneDialog.show() ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the Bluetooth enable prompt from BLEInit; any result other than RESULT_OK
        // leaves the screen idle.
        if(requestCode ==1){//蓝牙开关的返回
            if(resultCode == Activity.RESULT_OK){
                searchBLE() ;
            }
        }else if(requestCode ==2){//本地定位打开后的返回
            if(NetUtils.isGpsEnabled(AddDeviceScan.this)){//定位开关已打开
                if(checkPermission()){//定位权限已打开
                    startSearch() ;
                }
            }else {//未打开定位
                ToastUtils.showShort(AddDeviceScan.this,getResources().getString(R.string.toast_no_local_open)) ;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stops the scan and drops all connections before normal key handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(search_status ==1){
                BleManager.getInstance().cancelScan();
            }
            BleManager.getInstance().disconnectAllDevice();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy() {
        // Stops the progress ticks so they no longer update views, and interrupts any countdown so
        // it cannot post a timeout after destruction.
        mHandler.removeCallbacks(runable);
        BleManager.getInstance().destroy() ;
        if(timeThread !=null){
            timeThread.interrupt();
            timeThread =null;
        }
        super.onDestroy();
    }
}
