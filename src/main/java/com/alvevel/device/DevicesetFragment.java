/*
 * Shows and edits the settings of one Bluetooth lock inside DeviceActivity. It fills its rows from
 * the host's DeviceData and sends every row tap through one click handler. A tap either opens
 * another screen for a result (name, address, room, offline id) with request code DEVICESEET, or
 * builds a map of string fields, hands it to the host's TransportData.senddata and shows a loading
 * dialog. Lock commands are sent only while BleManager reports the lock connected, and most map
 * contents depend on the protocol type, where 1 selects the newer command set. The host must be
 * both a DeviceActivity and a TransportData, and ViewInit must bind the views before DataInit
 * fills them.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.Aes;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.dialogbar.EditTextDialog;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.alvevel.viewtools.dialogbar.TextRadioGroupDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DevicesetFragment extends Fragment
        implements View.OnClickListener{

    /**
     * Request code passed to the host activity's startActivityForResult, so results from the
     * editing screens arrive at the host's onActivityResult rather than this fragment's.
     */
    public static final int DEVICESEET = 5;

    /**
     * Same object as transportData; both are cast from the attaching context, which must be a
     * DeviceActivity that also implements TransportData, or attaching throws ClassCastException.
     */
    private DeviceActivity activity;
    private TransportData transportData;
    /**
     * Snapshot taken from the host in DataInit; the click handlers read device id, name, address,
     * room and offline id from it, not from the host.
     */
    private DeviceData data;
    private TextView tv_lockid;
    private TextView tv_lockname;
    private TextView tv_address;
    private TextView tv_room;
    /**
     * re_newfunc groups the newer-protocol rows and is shown only when the protocol type is 1.
     */
    private LinearLayout re_address,re_newfunc;
    private RelativeLayout re_lockname;
    private RelativeLayout re_room,re_offlineid,re_forced,re_unbind,re_readversion,re_manual;
    private RelativeLayout re_readtime,re_calibrationtime;
    //新加功能
    private RelativeLayout re_elec_relay,re_work_mode,re_power_mode,re_drive_wire;

    /**
     * Row that shows key material; it is visible only in debug builds.
     */
    private RelativeLayout re_protocoltype;
    private TextView tv_protocoltype;

    /**
     * Sets activity and transportData from the context. The support Fragment calls this on every
     * API level.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Older entry point for attaching; it assigns the same fields a second time only below API 23,
     * and assigning them twice leaves the same values.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * Both fields point at the host, so a host missing either type fails here, before any view
     * exists.
     */
    private void onAttachToContext(Context context) {
        activity=(DeviceActivity)context;
        transportData=(TransportData) context;
    }

    /**
     * Only inflates the layout; binding and filling wait for onViewCreated, when getView() no
     * longer returns null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_set, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewInit must run first, because DataInit writes into the TextViews it looks up.
        ViewInit();
        DataInit();
    }

    /**
     * Binds every row through getView(), registers this fragment as the single click listener for
     * all of them, and sets up the debug-only protocol row.
     */
    private void ViewInit() {
        tv_lockid=(TextView)getView().findViewById(R.id.fragment_set_lockid);
        tv_lockname=(TextView)getView().findViewById(R.id.fragment_set_lockname);
        tv_address=(TextView)getView().findViewById(R.id.fragment_set_address);
        tv_room=(TextView)getView().findViewById(R.id.fragment_set_room);
        re_lockname=(RelativeLayout) getView().findViewById(R.id.fragment_set_relockname);
        re_address=(LinearLayout) getView().findViewById(R.id.fragment_set_readddress);
        re_calibrationtime=(RelativeLayout) getView().findViewById(R.id.fragment_set_recalibation_time);

        re_protocoltype=(RelativeLayout)getView().findViewById(R.id.fragment_set_reprotocol_type);
        tv_protocoltype=(TextView)getView().findViewById(R.id.fragment_set_protocol_type);

        re_forced=(RelativeLayout) getView().findViewById(R.id.fragment_set_reforced_deletion);
        re_offlineid=(RelativeLayout)getView().findViewById(R.id.fragment_set_reofflineid);
        re_unbind=(RelativeLayout)getView().findViewById(R.id.fragment_set_reunbind);
        re_room=(RelativeLayout)getView().findViewById(R.id.fragment_set_reroom);
        re_readversion=(RelativeLayout) getView().findViewById(R.id.fragment_set_relock_version);
        re_readtime=(RelativeLayout) getView().findViewById(R.id.fragment_set_relock_time);
        re_newfunc=(LinearLayout) getView().findViewById(R.id.fragment_set_newfunc);
        re_manual=(RelativeLayout) getView().findViewById(R.id.fragment_set_remanual);

        re_elec_relay=(RelativeLayout) getView().findViewById(R.id.fragment_set_elec_relay_delay);
        re_work_mode=(RelativeLayout) getView().findViewById(R.id.fragment_set_word_mode);
        re_power_mode=(RelativeLayout) getView().findViewById(R.id.fragment_set_power_mode);
        re_drive_wire=(RelativeLayout) getView().findViewById(R.id.fragment_set_drive_by_wire);


        re_room.setOnClickListener(this);
        re_offlineid.setOnClickListener(this);
        re_forced.setOnClickListener(this);
        re_readversion.setOnClickListener(this);
        re_manual.setOnClickListener(this);
        re_readtime.setOnClickListener(this);
        re_calibrationtime.setOnClickListener(this);
        re_address.setOnClickListener(this);
        re_lockname.setOnClickListener(this);
        re_unbind.setOnClickListener(this);

        re_elec_relay.setOnClickListener(this);
        re_work_mode.setOnClickListener(this);
        re_power_mode.setOnClickListener(this);
        re_drive_wire.setOnClickListener(this);

        re_protocoltype.setOnClickListener(this);
        // In debug builds the protocol row is shown and labelled "new" for type 1 and "old" for
        // any other value; otherwise it is removed from the layout with GONE.
        if (Constant.isDebug) {
            re_protocoltype.setVisibility(View.VISIBLE);

            // Reads the host directly, because the data field is not set until DataInit runs.
            if(activity.getDeviceData().getProtocoltype() == 1)
                tv_protocoltype.setText("new");
            else
                tv_protocoltype.setText("old");
        }
        else
            re_protocoltype.setVisibility(View.GONE);
    }

    /**
     * Copies the host's DeviceData into the field and the text rows. Calling it again, for example
     * after an editing screen returns, refreshes the rows from whatever the host holds at that
     * moment.
     */
    public void DataInit() {
        data=activity.getDeviceData();
        tv_lockid.setText(data.getDeviceid());
        tv_lockname.setText(data.getDevicename());
        tv_room.setText(data.getRoom());
        tv_address.setText(data.getAddress());
        // Any protocol type other than 1 hides the whole group of newer settings, so their click
        // cases can only be reached for type 1 locks.
        if(data.getProtocoltype()==1){
            re_newfunc.setVisibility(View.VISIBLE);
        }else{
            re_newfunc.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        // Cases that send commands return early with a toast when the lock is not connected, so no
        // loading dialog appears for a command that was never handed off.
        switch (v.getId()){
            // Flag 0 tells DeviceinfoActivity to edit the name; flags 1 and 2 below select the
            // offline id and the room, all under the same request code.
            case R.id.fragment_set_relockname:{
                Intent intent=new Intent();
                intent.putExtra("flag", 0);
                intent.putExtra("devicename", data.getDevicename());
                intent.putExtra("deviceid", data.getDeviceid());
                intent.putExtra("isshare", data.getIsshare());
                intent.putExtra("protocoltype",data.getProtocoltype());
                intent.setClass(getActivity(), DeviceinfoActivity.class);
                getActivity().startActivityForResult(intent, DEVICESEET);
                break;
            }
            case R.id.fragment_set_readddress:{
                Intent intent=new Intent();
                intent.putExtra("deviceid", data.getDeviceid());
                intent.putExtra("address", data.getAddress());
                intent.setClass(getActivity(), DeviceAddAddress.class);
                getActivity().startActivityForResult(intent, DEVICESEET);
                break;
            }
            // Sends the phone's current time so the lock's clock can be set; the payload layout
            // depends on the protocol type.
            case R.id.fragment_set_recalibation_time:{
                // The device id is the key FastBle uses for the connection, so the lock is looked
                // up by the same id that the rows display.
                if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                    return;
                }
                // Raw HashMap holding only string keys and values; the host's senddata decides how
                // the fields are encoded.
                String infodata=null;
                Map map=new HashMap();
                if(activity.getDeviceData().getProtocoltype()==1){
                    // getRawOffset is in milliseconds and leaves out daylight saving. Integer
                    // division truncates toward zero, so a +5:30 zone gives 5 and a -3:30 zone
                    // gives -3.
                    int hour =TimeZone.getDefault().getRawOffset()/1000/60/60;  //以小时为单位的时间差
                    int h=Math.abs(hour);  //负数时取绝对值
                    // A negative offset is sent as its magnitude with bit 0x80 set, so -5 becomes
                    // 0x85 and +8 stays 0x08. The mask keeps the result within one byte.
                    if(hour<0) {   //负数时作把最高位置1
                        h = (h | 0x80) & 0x000000FF;
                    }
                    // Padded to two hex digits so the timezone is always exactly one byte of text
                    // ahead of the time string. For example 8 gives "8" and becomes "08".
                    String hex=Integer.toHexString(h);
                    while(hex.length()<2){
                        hex="0"+hex;
                    }
                    // The newer protocol puts the timezone byte in front of the short date-time
                    // string; the older protocol below sends only the date-time string.
                    infodata=hex+ DataUtils.getShortDatetimeStr(new Date());

                    map.put("command", "13");
                    map.put("info", infodata);
                    map.put("devicestatus", "06");//设备时区-数据
                }else{
                    infodata= DataUtils.getShortDatetimeStr(new Date());
                    map.put("command", "40");
                    map.put("info", infodata);
                    map.put("operusertype", "08");
                }
                // The second argument is 0 for every device command in this handler; the command,
                // info and devicestatus fields together select the operation.
                transportData.senddata(Webinterface.DEVICECOMMAND, 0 ,map);
                // The loading dialog is shown only after the command has been handed to the host.
                ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                ProgressBarTextDialog.newinstance(getActivity()).show();
                break;
            }
            // Without a stored offline id the editing screen opens at once. With one, the user
            // must first enter the account password.
            case R.id.fragment_set_reofflineid:{
                // On this path the "offlineid" extra is null, because that is exactly what the
                // test checks.
                if(data.getOffdeviceid()==null){
                    Intent intent=new Intent();
                    intent.putExtra("flag", 1);
                    intent.putExtra("offlineid", data.getOffdeviceid());
                    intent.putExtra("deviceid", data.getDeviceid());
                    intent.putExtra("isshare", data.getIsshare());
                    intent.putExtra("protocoltype",data.getProtocoltype());
                    intent.setClass(getActivity(), DeviceinfoActivity.class);
                    getActivity().startActivityForResult(intent, DEVICESEET);
                }else{
                    // Password check built around EditTextDialog; the forced-deletion case below
                    // repeats the same check.
                    final EditTextDialog verifyDialog =new EditTextDialog(getActivity());
                    verifyDialog.init(getResources().getString(R.string.verify_oper), getResources().getString(R.string.operation_verify_tips),"");
                    verifyDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String edit_oldpassword=verifyDialog.getEditText();
                            int loglistmode=MyApplication.getInstance().getMode();
                            // Since && binds tighter than ||, this means (mode 0 and the mobile
                            // password matches) or (mode 1 and the email password matches). Any
                            // other mode rejects every entry, and a wrong entry leaves the dialog
                            // open so the user can retry.
                            if(loglistmode==0 && edit_oldpassword.equals(MyApplication.getInstance().getMobilepass())||loglistmode==1 && edit_oldpassword.equals(MyApplication.getInstance().getEmailpass())) {
                                Intent intent=new Intent();
                                intent.putExtra("flag", 1);
                                intent.putExtra("offlineid", data.getOffdeviceid());
                                intent.putExtra("deviceid", data.getDeviceid());
                                intent.putExtra("isshare", data.getIsshare());
                                intent.putExtra("protocoltype",data.getProtocoltype());
                                intent.setClass(getActivity(), DeviceinfoActivity.class);
                                getActivity().startActivityForResult(intent, DEVICESEET);
                                verifyDialog.dismiss();
                            }else{
                                ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_pass_verify_error));
                            }
                        }
                    });
                    verifyDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyDialog.dismiss();
                        }
                    });
                    verifyDialog.show();
                }
                break;
            }
            // Forced deletion needs the password but does not check the Bluetooth connection, so
            // it can run while the lock is out of range.
            case R.id.fragment_set_reforced_deletion:{
                final EditTextDialog verifyDialog =new EditTextDialog(getActivity());
                verifyDialog.init(getResources().getString(R.string.verify_oper), getResources().getString(R.string.operation_verify_tips),"");
                verifyDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String edit_oldpassword=verifyDialog.getEditText();
                        int loglistmode=MyApplication.getInstance().getMode();
                        if(loglistmode==0 && edit_oldpassword.equals(MyApplication.getInstance().getMobilepass())||loglistmode==1 && edit_oldpassword.equals(MyApplication.getInstance().getEmailpass())) {
                            // Passes this fragment's request code and the delete-device interface
                            // id with no map; the dialog closes only after the password matched
                            // and the call was made.
                            transportData.senddata(DEVICESEET, Webinterface.DELETEDEV,null);
                            verifyDialog.dismiss();
                        }else{
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_pass_verify_error));
                        }
                    }
                });
                verifyDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyDialog.dismiss();
                    }
                });
                verifyDialog.show();
                break;
            }
            // Version and time queries send the same command "12" under the newer protocol and
            // differ only by devicestatus "01" or "02". Under the older protocol both send the
            // same "39" map.
            case R.id.fragment_set_relock_version:{
                if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                    return;
                }
                Map map=new HashMap();
                if(activity.getDeviceData().getProtocoltype()==1){
                    map.put("command", "12");
                    map.put("devicestatus","01");
                }else {
                    map.put("command", "39");
                }

                transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                ProgressBarTextDialog.newinstance(getActivity()).show();
                break;
            }
            // Differs from the version case above only in its devicestatus value under the newer
            // protocol.
            case R.id.fragment_set_relock_time:{
                if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                    return;
                }
                Map map=new HashMap();
                if(activity.getDeviceData().getProtocoltype()==1){
                    map.put("command", "12");
                    map.put("devicestatus","02");
                }else {
                    map.put("command", "39");
                }
                transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                ProgressBarTextDialog.newinstance(getActivity()).show();
                break;
            }
            // Opens the manual with the fragment's own startActivity and no request code, so no
            // result comes back.
            case R.id.fragment_set_remanual:{
                Intent intent=new Intent();
                intent.setClass(getActivity(), PdfViewActivity.class);
                startActivity(intent);
                break;
            }
            // Unlike the name and offline-id cases, no protocol type is passed with the room.
            case R.id.fragment_set_reroom: {
                Intent intent=new Intent();
                intent.putExtra("flag", 2);
                intent.putExtra("roomnum", data.getRoom());
                intent.putExtra("deviceid", data.getDeviceid());
                intent.putExtra("isshare", data.getIsshare());
                intent.setClass(getActivity(), DeviceinfoActivity.class);
                getActivity().startActivityForResult(intent, DEVICESEET);
                break;
            }
            // Asks for confirmation first. The connection is checked only after the user confirms,
            // and the dialog stays open if the lock is disconnected.
            case R.id.fragment_set_reunbind:{
                final TextOneDialog unbindDialog =new TextOneDialog(getActivity());
                unbindDialog.setinit(getResources().getString(R.string.tips), getResources().getString(R.string.unbind_door_lock_tips));
                unbindDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                            return;
                        }
                        Map map=new HashMap();
                        // The newer protocol sends command "08" with no info field. The older
                        // protocol sends "0B" with the current short date-time as info.
                        if(activity.getDeviceData().getProtocoltype()==1){
                            map.put("command", "08");
                        }else {
                            String infodata= DataUtils.getShortDatetimeStr(new Date());
                            map.put("command", "0B");
                            map.put("info",infodata);
                        }
                        transportData.senddata(Webinterface.DEVICECOMMAND ,0, map);
                        ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                        ProgressBarTextDialog.newinstance(getActivity()).show();
                        unbindDialog.dismiss();
                    }
                });
                unbindDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unbindDialog.dismiss();
                    }
                });
                unbindDialog.show();
                break;
            }

            // Relay delay in seconds, prefilled with "2"; the dialog's number input type keeps a
            // minus sign or letters out of the field.
            case R.id.fragment_set_elec_relay_delay:
                final EditTextDialog editTextDialog =new EditTextDialog(getActivity());
                editTextDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                editTextDialog.init(getResources().getString(R.string.elec_relay_delay), "2-10s", "2");
                editTextDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                            return ;
                        }
                        // Despite its name, this first holds the decimal text the user typed; it
                        // is replaced by the hex form after the checks pass.
                        String hex= editTextDialog.getEditText();
                        int seconds;
                        // An empty or non-numeric entry shows an input-error toast and keeps the
                        // dialog open.
                        try {
                            seconds = Integer.parseInt(hex);
                        } catch (NumberFormatException e) {
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.err_data_input));
                            return;
                        }
                        // Only 2 to 10 inclusive is accepted, matching the "2-10s" hint. 1 or 11
                        // is rejected with the same toast as bad text.
                        if(seconds > 10 || seconds < 2){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.err_data_input));
                            return;
                        }
                        // toHexString gives lowercase digits, so 10 becomes "a" and then "0a", and
                        // 2 becomes "02".
                        hex=Integer.toHexString(seconds);
                        while(hex.length() < 2) {
                            hex = "0" + hex;
                        }
                        Map map=new HashMap();
                        map.put("command","13");
                        map.put("info",hex);
                        map.put("devicestatus", "09"); // 电插锁延时
                        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                        ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                        ProgressBarTextDialog.newinstance(getActivity()).show();
                        editTextDialog.dismiss();
                    }
                });
                editTextDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTextDialog.dismiss();
                    }
                });
                editTextDialog.show();
                break;
            // Two options; the index of the selected option becomes the info byte directly.
            case R.id.fragment_set_word_mode:
                final TextRadioGroupDialog workModeDialog =new TextRadioGroupDialog(getActivity());
                workModeDialog.setinit(getResources().getString(R.string.work_mode), getResources().getString(R.string.work_hotel_mode), getResources().getString(R.string.work_home_mode));
                workModeDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                            return ;
                        }
                        // Index 0 (first option) gives "00" and index 1 gives "01" after padding
                        // to two digits.
                        String hex = Integer.toHexString(workModeDialog.getindex() );
                        while(hex.length() < 2)    {
                            hex="0"+hex;
                        }
                        Map map=new HashMap();
                        map.put("command","13");
                        map.put("info",hex);
                        map.put("devicestatus", "0A"); // 工作模式
                        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                        ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                        ProgressBarTextDialog.newinstance(getActivity()).show();
                        workModeDialog.dismiss();
                    }
                });
                workModeDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workModeDialog.dismiss();
                    }
                });
                workModeDialog.show();
                break;
            // The first option is "open" and the second "close", so the mapping to a byte below is
            // inverted relative to the index.
            case R.id.fragment_set_power_mode:
                final TextRadioGroupDialog powerModeDialog =new TextRadioGroupDialog(getActivity());
                powerModeDialog.setinit(getResources().getString(R.string.power_mode), getResources().getString(R.string.open), getResources().getString(R.string.close));
                powerModeDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                            return ;
                        }
                        // Index 0 ("open") sends "01"; any other index sends "00".
                        String hex = powerModeDialog.getindex() == 0?"01":"00";
                        Map map=new HashMap();
                        map.put("command","13");
                        map.put("info",hex);
                        map.put("devicestatus", "0B"); // 省电模式
                        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                        ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                        ProgressBarTextDialog.newinstance(getActivity()).show();
                        powerModeDialog.dismiss();
                    }
                });
                powerModeDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        powerModeDialog.dismiss();
                    }
                });
                powerModeDialog.show();
                break;
            // Same two-option layout and inverted index-to-byte mapping as the power mode case,
            // with devicestatus "0C" instead of "0B".
            case R.id.fragment_set_drive_by_wire:
                final TextRadioGroupDialog driveByWireDialog =new TextRadioGroupDialog(getActivity());
                driveByWireDialog.setinit(getResources().getString(R.string.drive_by_wire), getResources().getString(R.string.open), getResources().getString(R.string.close));
                driveByWireDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(BleManager.getInstance().isConnected(data.getDeviceid())==false){
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                            return ;
                        }
                        String hex = driveByWireDialog.getindex() == 0?"01":"00";
                        Map map=new HashMap();
                        map.put("command","13");
                        map.put("info",hex);
                        map.put("devicestatus", "0C"); // 线控开关
                        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                        ProgressBarTextDialog.newinstance(getActivity()).init(getResources().getString(R.string.loading));
                        ProgressBarTextDialog.newinstance(getActivity()).show();
                        driveByWireDialog.dismiss();
                    }
                });
                driveByWireDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        driveByWireDialog.dismiss();
                    }
                });
                driveByWireDialog.show();
                break;

            // Debug-only row: it shows an MD5 digest in a long toast and sends nothing to the
            // lock.
            case R.id.fragment_set_reprotocol_type:
                // A type 1 lock hashes its own device key. Other locks hash a key name chosen from
                // the device id.
                if(activity.getDeviceData().getProtocoltype() == 1){
                    ToastUtils.showLong(getActivity(), DataUtils.GetMD5Code(activity.getDeviceData().getDevicekey()));
                }else {
                    // Colons are removed, the first two characters are parsed as hex and reduced
                    // modulo 7, giving an index from 0 to 6. For an id starting "A3:", 0xA3 = 163
                    // and 163 % 7 = 2. An id whose first two characters are not hex throws
                    // NumberFormatException.
                    String  keyname=Aes.getKeyNo(Integer.parseInt(activity.getDeviceData().getDeviceid().replace(":","").substring(0,2),16) % 7);
                    ToastUtils.showLong(getActivity(), DataUtils.GetMD5Code(keyname));
                }
                break;

            default:
                break;
        }
    }

}
