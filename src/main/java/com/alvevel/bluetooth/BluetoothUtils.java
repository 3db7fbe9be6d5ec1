/*
 * Wraps one BLE connection made through FastBle's BleManager in a process-wide singleton.
 * conncetBLe starts the connection. On success, bleGattCallback stores the service with
 * Constant.SERVICE_UUID plus a notify and a write characteristic, and reports the result through
 * ConnectCallback. receiveNotify and goWrite read those stored values, so they can run only after
 * connectsuccess. Notified bytes build up in one shared Netty buffer and are cut into frames by
 * the rules protocoltype selects: hex text behind a two-byte header for 0, raw bytes behind a
 * one-byte header for 1. Valid frames go to RWCallBack.notifySuccess, and the buffer and
 * isreceiving persist between notifications.
 */
package com.alvevel.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

public class BluetoothUtils {
    private static BluetoothUtils instance;
    private BluetoothGattService bluetoothGattService ;
    /**
     * Both stay null until a connection succeeds and are not cleared on a later one, so a service
     * lacking either keeps the value from an earlier connection; receiveNotify and goWrite
     * dereference them.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic, mWriteCharacteristic;
    /**
     * Holds notification bytes across callbacks so that a frame split over several notifications
     * can be joined; consumed bytes are dropped with discardReadBytes.
     */
    private ByteBuf buffer = Unpooled.buffer();
    /**
     * True once a header has been consumed but its frame is still incomplete; the next pass then
     * skips the header check and rereads from the mark left just after the header.
     */
    private boolean isreceiving=false;
    /**
     * 0 selects hex-text framing and 1 raw binary framing; with any other value notifications are
     * appended and the size logged, but nothing is parsed.
     */
    private int protocoltype=0;
    private RWCallBack rwCallBack;
    private ConnectCallback connectCallback;
    private static final String TAG = "BluetoothUtils";
    public static BluetoothUtils getInstance() {
        if (instance == null) {         //在外包一层null的判断为了更小粒度的锁
            synchronized (BluetoothUtils.class) {   //保证线程同步
                if (instance == null) {
                    instance =  new BluetoothUtils();
                }
            }
        }
        return instance;
    }

    /*
        连接操作
    */
    public void conncetBLe(final BleDevice bleDevice, ConnectCallback connectCallback,RWCallBack rwCallBack){
        // Each call replaces both listeners, and the single bleGattCallback reads these fields
        // when events fire, so late events from an earlier connection reach the new listeners.
        this.connectCallback=connectCallback;
        this.rwCallBack=rwCallBack;
        BleManager.getInstance().connect(bleDevice, bleGattCallback);
    }

    public void setProtocoltype(int protocoltype) {
        this.protocoltype = protocoltype;
    }


    public int getProtocoltype() {
        return protocoltype;
    }

    private BleGattCallback bleGattCallback=new BleGattCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtils.e(TAG,"connectfaile:exception="+exception.getDescription());
            connectCallback.connectfaile(bleDevice,exception);

        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // If the device has no SERVICE_UUID service, connectfaile is called instead.
            bluetoothGattService = gatt.getService(UUID.fromString(Constant.SERVICE_UUID));
            if (bluetoothGattService!=null){
                List<BluetoothGattCharacteristic> chars = bluetoothGattService.getCharacteristics();
                // Because of the else-if, a characteristic with both notify and write properties
                // becomes only the notify one, and when several match, the last in the list wins.
                for (BluetoothGattCharacteristic Characteristic :
                        chars) {
                    // 找到具有notify属性的特征值
                    if ((Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        // 赋值通知特征值
                        mNotifyCharacteristic =Characteristic;
                        LogUtils.i(TAG,"nofifyuuid:"+Characteristic.getUuid().toString());
                    } else if ((Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        // 赋值写特征值
                        mWriteCharacteristic =Characteristic;
                        LogUtils.i(TAG,"writeuuid:"+Characteristic.getUuid().toString());
                    }
                }
               // Reported whether or not a notify or write characteristic was found.
               connectCallback.connectsuccess(bleDevice,gatt,status);
            }else {
                connectCallback.connectfaile(bleDevice,new BleException(BleException.ERROR_CODE_OTHER,"service not found"));
            }

        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
           connectCallback.disconnected(isActiveDisConnected,device,gatt,status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //断开时close gatt，如果不close的话，连接的最大数量限制很快会被耗完
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
            }
        }
    };



    /**
     * Subscribes to the stored notify characteristic; every notification then runs through the
     * shared buffer and the framing below.
     */
    public void receiveNotify(BleDevice bleDevice){
        BleManager.getInstance().notify(
                bleDevice,
                bluetoothGattService.getUuid().toString(),
                mNotifyCharacteristic.getUuid().toString(),
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtils.e(TAG,"nofifyfaile:exception="+exception.getDescription());

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        if (protocoltype==0){
                            LogUtils.e(TAG,"notifysuccess:data="+new String(data));
                        }else if (protocoltype==1){
                            LogUtils.e(TAG,"notifysuccess:data="+ DataUtils.byteToHexString(data));
                        }

                        // A null or empty notification adds nothing, but the loop still
                        // re-examines what is already buffered.
                        if(data != null && data.length > 0){
                            buffer.writeBytes(data);
                        }
                        LogUtils.i(TAG,"buffersize"+buffer.readableBytes());
                        if (protocoltype==0){
                            // Parsing starts only once FRAME_LENGTH (66) bytes are buffered. Each
                            // candidate frame takes every readable byte after the header, so the
                            // buffered data is treated as one frame per attempt.
                            while (buffer.readableBytes() >= Constant.FRAME_LENGTH) {
                                byte[] typetemp=new byte[2];
                                if (!isreceiving)//未处于接收包阶段时才读取并检查包头
                                buffer.readBytes(2).readBytes(typetemp);
                                if (isreceiving || (typetemp[0] == 0x41 || typetemp[0] == 0x61) && typetemp[1] == 0x35) { //以A5或a5开头或正在接收数据包
                                    // The mark sits just past the header; resetReaderIndex below
                                    // returns here, so a later pass with isreceiving true rereads
                                    // the payload without the header.
                                    buffer.markReaderIndex();
                                    int temp = buffer.readableBytes();
                                    ByteBuf byteBufFrame = buffer.readBytes(temp);
                                    byte[] result = new byte[temp];
                                    byteBufFrame.readBytes(result);
                                    // The payload arrives as hex text and is decoded to raw bytes
                                    // before the checks; a null result or fewer than 3 bytes drops
                                    // all buffered data.
                                    byte[] msgdata = DataUtils.HexStringToArrayBytes(new String(result));
                                    if (msgdata == null || msgdata.length < 3) {
                                        isreceiving=false;
                                        buffer.discardReadBytes();  //抛弃前面无用包
                                        break;
                                    }
                                    int tempcount=msgdata.length;
                                    // A complete frame ends with the bytes 90, 13, 10, and its
                                    // first byte must equal the total minus 4 (itself and the
                                    // three tail bytes): 10 decoded bytes need msgdata[0] == 6. A
                                    // complete frame with a wrong length is discarded without a
                                    // callback.
                                    if (msgdata[(tempcount-3)]==90&&msgdata[(tempcount-2)]==13&&msgdata[(tempcount-1)]==10){
                                        if (msgdata[0]==(tempcount-4)) {//长度字节与数据长度一致就返回成功数据
                                            rwCallBack.notifySuccess(msgdata);
                                        }
                                        isreceiving=false;
                                        // Everything readable was consumed, so after discarding,
                                        // the buffer is empty and the while condition ends the
                                        // loop.
                                        buffer.discardReadBytes();  //抛弃前面无用包
                                    }else{
                                        // Without the tail, a length byte below tempcount - 1
                                        // drops the data; otherwise the code waits for more: 20
                                        // decoded bytes are kept only if msgdata[0] is 19 or more.
                                        // The byte is signed, so values from 0x80 up are negative
                                        // and always drop.
                                        if (msgdata[0]<(tempcount-1)){
                                            isreceiving=false;
                                            buffer.discardReadBytes();  //抛弃前面无用包
                                            break;
                                        }else{
                                            isreceiving=true;
                                            buffer.resetReaderIndex();  //数据包不完整，恢复readerIndex的位置
                                            break;
                                        }

                                    }

                                } else {
                                    // Only the first byte is dropped, so a header one byte later is
                                    // still found on the next pass.
                                    buffer.readerIndex(buffer.readerIndex() - 1);  //包头不匹配，退回一个字节继续查找包头
                                }

                            }
                        }else if (protocoltype==1){
                            // Parsing waits for FRAME_NEW_LENGTH (41) bytes; the data is not
                            // hex-decoded, so msgdata holds the raw bytes after the header.
                            while (buffer.readableBytes() >= Constant.FRAME_NEW_LENGTH) {
                                byte[] typetemp=new byte[1];
                                if (!isreceiving)//未处于接收包阶段时才读取并检查包头
                                    buffer.readBytes(1).readBytes(typetemp);
                                // There is no else branch: a byte that is not the header stays
                                // consumed, and the next pass tests the byte after it.
                                if (isreceiving || typetemp[0] == (byte)0xB5) { //以B5开头或正在接收数据包
                                    buffer.markReaderIndex();
                                    int temp = buffer.readableBytes();
                                    ByteBuf byteBufFrame = buffer.readBytes(temp);
                                    byte[] msgdata = new byte[temp];
                                    byteBufFrame.readBytes(msgdata);
                                    if (msgdata.length < 3) {
                                        isreceiving=false;
                                        buffer.discardReadBytes();  //抛弃前面无用包
                                        break;
                                    }
                                    int tempcount=msgdata.length;
                                    if (msgdata[(tempcount-3)]==90&&msgdata[(tempcount-2)]==13&&msgdata[(tempcount-1)]==10){
                                        if (msgdata[0]==(tempcount-4)) {//长度字节与数据长度一致就返回成功数据
                                            rwCallBack.notifySuccess(msgdata);
                                        }
                                        isreceiving=false;
                                        buffer.discardReadBytes();  //抛弃前面无用包
                                    }else{
                                        // Here the keep-or-drop threshold is tempcount - 4: 50
                                        // bytes without the tail are kept only if msgdata[0] is 46
                                        // or more.
                                        if (msgdata[0]<(tempcount-4)){
                                            isreceiving=false;
                                            buffer.discardReadBytes();  //抛弃前面无用包
                                            break;
                                        }else{
                                            isreceiving=true;
                                            buffer.resetReaderIndex();  //数据包不完整，恢复readerIndex的位置
                                            break;
                                        }

                                    }

                                }

                            }
                        }
                    }
                });
    }

    /**
     * Sends data on the stored write characteristic; FastBle reports progress as current of total
     * packets, and each report is logged and forwarded to writesuccess.
     */
    public void goWrite(BleDevice device, final byte[] data){
        BleManager.getInstance().write(
                device,
                bluetoothGattService.getUuid().toString(),
                mWriteCharacteristic.getUuid().toString(),
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (protocoltype==0){
                            LogUtils.e(TAG,"writesuccess:current="+current+"total="+total+"data="+new String(justWrite));
                        }else if (protocoltype==1){
                            LogUtils.e(TAG,"writesuccess:current="+current+"total="+total+"data="+ DataUtils.byteToHexString(justWrite));
                        }
                        rwCallBack.writesuccess(current,total,justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtils.e(TAG,"writefaile:exception="+exception.toString());
                        // Only the log carries the exception; writefaile itself gets no detail.
                        rwCallBack.writefaile();
                    }
                });
    }
    public interface ConnectCallback{
        void connectsuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

        void connectfaile(BleDevice bleDevice, BleException exception);

        void disconnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

    }
    /**
     * notifySuccess receives the bytes after the header (the length byte, the payload and the
     * three tail bytes), hex-decoded in protocol 0 and raw in protocol 1.
     */
    public interface RWCallBack{
        void notifySuccess(byte[] msgData);

        void writefaile();

        void writesuccess(int current, int total, byte[] justWrite);
    }

}
