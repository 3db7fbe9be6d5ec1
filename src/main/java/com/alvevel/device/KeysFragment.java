/*
 * Runs the key list screen for one lock. It is hosted by DeviceActivity, which also serves as the
 * TransportData channel for server requests and device commands. ViewInit wires the views and
 * adapter, then DataInit fills the list from the host or shows the empty add panel. Buttons start
 * other activities through the host, so their results arrive in the host activity rather than
 * here. addkeyResult and deletekeyResult take such result intents, check the Bluetooth link, send
 * a device command and store the fields that addkey and deletekey later read, so each of those
 * must follow its result call.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.adapter.KeyAdapter;
import com.alvevel.device.data.KeyData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.offlinedevice.OfflineDevice;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeysFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for the key activities started here and in OfflineFragment; it is also the
     * first argument of the server requests sent below.
     */
    public static final int KEYS = 2;
    /**
     * Starts empty for the adapter, and DataInit reassigns it to whatever the host's
     * getKeyDataList returns.
     */
    private List<KeyData> list = new ArrayList<>();
    private KeyAdapter keyAdapter;
    private DeviceActivity activity;
    private TransportData transportData;
    private TextView bt_re_register,bt_renew_user;
    private ImageButton bt_add,btn_add;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Record id of the key being deleted; deletekeyResult sets it and deletekey sends it, and it
     * stays null until the first delete result.
     */
    private Integer deleteid = null;
    /**
     * Values from the add-key result intent, kept by addkeyResult so that addkey can fill the
     * KeyData it sends to the server.
     */
    private String addnickname, keypass, starttime, endtime;
    private LinearLayout re_offline,re_add;
    /**
     * True only between onViewCreated and onDestroyView, while the view fields point at live
     * views.
     */
    private boolean isvisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The SDK check limits this path to platforms below M; on newer ones onAttachToContext
        // runs only from the Context overload.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Casts the host to both DeviceActivity and TransportData, so a host that is not both fails
     * here with ClassCastException.
     */
    private void onAttachToContext(Context context) {
        this.activity = (DeviceActivity) context;
        transportData = (TransportData) context;
    }

    /**
     * Check this before calling DataInit, which dereferences view fields that only ViewInit
     * assigns.
     */
    public boolean getVisible() {
        return isvisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_keys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: DataInit uses swipeRefreshLayout, keyAdapter and listView, which ViewInit
        // assigns.
        ViewInit();
        DataInit();
        isvisible = true;
    }

    private void ViewInit() {
        re_offline = (LinearLayout) getView().findViewById(R.id.fragment_keys_reoffline);
        bt_re_register = (TextView) getView().findViewById(R.id.fragment_keys_btregister);
        bt_renew_user = (TextView) getView().findViewById(R.id.fragment_keys_btupdateuser);
        bt_add = (ImageButton) getView().findViewById(R.id.fragment_keys_btadd);
        listView = (ListView) getView().findViewById(R.id.fragmnet_keys_listview);
        btn_add = (ImageButton) getView().findViewById(R.id.fragment_keys_btn_add);
        re_add = (LinearLayout) getView().findViewById(R.id.fragment_keys_readd);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.fragment_keys_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        re_offline.setOnClickListener(this);
        bt_add.setOnClickListener(this);;
        btn_add.setOnClickListener(this);
        bt_re_register.setOnClickListener(this);
        bt_renew_user.setOnClickListener(this);
        // The adapter starts on the empty initial list; DataInit supplies the real data through
        // setList.
        keyAdapter = new KeyAdapter(getActivity(), getActivity(), list);
        listView.setAdapter(keyAdapter);
        // Only protocol type 1 shows the renew-user button; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if(activity.getDeviceData().getProtocoltype() == (short)1){
            bt_renew_user.setVisibility(View.VISIBLE);
        }else{
            bt_renew_user.setVisibility(View.INVISIBLE);
        }
    }

    public void DataInit() {
        // Refreshing is switched off first, so calling this after new key data arrives ends a
        // pull-to-refresh started by onRefresh.
        swipeRefreshLayout.setRefreshing(false);
        list = activity.getKeyDataList();
        keyAdapter.setProtocoltype(activity.getDeviceData().getProtocoltype());
        // With an empty list the adapter is not updated and only the add panel shows; otherwise
        // the adapter gets the new list and the protocol type set just above.
        if (list.isEmpty()) {
            listView.setVisibility(View.GONE);
            re_add.setVisibility(View.VISIBLE);
        } else {
            re_add.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            keyAdapter.setList(list);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_keys_reoffline:
                String offlineid = activity.getDeviceData().getOffdeviceid();
                // Without an offline device id, a dialog offers to open DeviceinfoActivity to set
                // one; with an id, OfflineDevice opens directly with the lock's id, name and
                // address.
                if(offlineid == null){
                    TextOneDialog oneDialog = new TextOneDialog(getActivity());
                    oneDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.set_offlineid_tips));
                    oneDialog.setOnPositiveListener(getResources().getString(R.string.set_now), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent1 = new Intent();
                            intent1.putExtra("flag", 1);
                            intent1.putExtra("offlineid",activity.getDeviceData().getOffdeviceid());
                            intent1.putExtra("deviceid", activity.getDeviceData().getDeviceid());
                            intent1.putExtra("protocoltype", activity.getDeviceData().getProtocoltype());
                            intent1.setClass(getActivity(), DeviceinfoActivity.class);
                            // Started through the host activity, so the result goes to the host's
                            // onActivityResult under DevicesetFragment's request code.
                            getActivity().startActivityForResult(intent1, DevicesetFragment.DEVICESEET);
                            oneDialog.dismiss();
                        }
                    });
                    oneDialog.setOnNegativeListener(getResources().getString(R.string.set_later), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oneDialog.dismiss();
                        }
                    });
                    oneDialog.show();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("offlineid", offlineid);
                    intent.putExtra("deviceid", activity.getDeviceData().getDeviceid());
                    intent.putExtra("protocoltype", activity.getDeviceData().getProtocoltype());
                    intent.putExtra("lockName", activity.getDeviceData().getDevicename());
                    intent.putExtra("address", activity.getDeviceData().getAddress());
                    intent.setClass(getActivity(), OfflineDevice.class);
                    startActivity(intent);
                }
                break;
            case R.id.fragment_keys_btupdateuser:
                final TextOneDialog textOneDialog = new TextOneDialog(getActivity());
                textOneDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.update_user_list));
                textOneDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The connection is checked when the user confirms rather than when the
                        // dialog opens, so a lock that dropped in between is caught.
                        if(!BleManager.getInstance().isConnected(activity.getDeviceData().getDeviceid())){
                            ToastUtils.showShort(getActivity(),getResources().getString(R.string.toast_device_disconnect));
                            return;
                        }
                        Map<String,Object>map = new HashMap<>();
                        map.put("command","17");
                        // Device commands go through the same senddata with the Webinterface code
                        // first and 0 second, which is the reverse of the server requests below
                        // that pass KEYS first.
                        transportData.senddata(Webinterface.DEVICECOMMAND,0,map);
                        ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.loading),"",0);
                        textOneDialog.dismiss();
                    }
                });
                textOneDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textOneDialog.dismiss();
                    }
                });
                textOneDialog.show();
                break;
            case R.id.fragment_keys_btregister:
                Intent intent = new Intent();
                intent.putExtra("deviceid",activity.getDeviceData().getDeviceid());
                intent.setClass(getActivity(),KeyReregister.class);
                getActivity().startActivityForResult(intent,KeysFragment.KEYS);
                break;
            // Both add buttons fall through to the same launch, which passes the lock's protocol
            // type to AddKeyActivity.
            case R.id.fragment_keys_btadd:
                case R.id.fragment_keys_btn_add:
                Intent intent2 = new Intent();
                intent2.putExtra("protocoltype",activity.getDeviceData().getProtocoltype());
                intent2.setClass(getActivity(), AddKeyActivity.class);
                getActivity().startActivityForResult(intent2, KeysFragment.KEYS);
                break;
        }

    }

    /**
     * Builds the server record for a newly added key. Kind is 0 and keytype is the user type.
     * Types 0x03, 0x07, 0x0A and 0x0D get authority type 0 plus the stored start and end times;
     * all other types get authority 1. For example, 0x07 also takes the stored keypass, while 0x05
     * gets authority 1 and keypass.
     */
    public void addkey(KeyData keyData, int operusertype) {
        keyData.setKind((short) 0);
        keyData.setKeytype((short) operusertype);
        if (operusertype == 0x03 || operusertype == 0x07 || operusertype == 0x0A || operusertype == 0x0D) {
            keyData.setAuthoritytype((short) 0);
            keyData.setStarttime(starttime);
            keyData.setEndtime(endtime);
        } else {
            keyData.setAuthoritytype((short) 1);
        }
        keyData.setTousername(addnickname);
        if (operusertype == 0x05 || operusertype == 0x06 || operusertype == 0x07) {
            keyData.setKeyvalue(keypass);
        }
        transportData.senddata(KEYS, Webinterface.ADDDEVICEKEY, keyData);

    }
    /**
     * Sends the deleteid stored by the latest deletekeyResult; before any such call it sends null.
     */
    public void deletekey(){
        transportData.senddata(KEYS, Webinterface.DELKEY, deleteid);
    }

    @Override
    public void onRefresh() {
        // Only requests the list; the refresh spinner keeps running until DataInit is called.
        transportData.senddata(KEYS, Webinterface.GETKEYLIST, null);
    }

    /**
     * Turns the AddKeyActivity result into device command data. It stores the name, password and
     * times for addkey, then builds info from the password info plus a suffix chosen by protocol
     * and user type. It returns before reading any extra if the lock is not connected.
     */
    public void addkeyResult(Intent data) {
        if(!BleManager.getInstance().isConnected(activity.getDeviceData().getDeviceid())){
            ToastUtils.showShort(getActivity(),getResources().getString(R.string.toast_device_disconnect));
            return;
        }
        String info = data.getStringExtra("pwdinfo");
        String peridinfo = data.getStringExtra("timeinfo");
        String operusertype = data.getStringExtra("usertype");
        addnickname = data.getStringExtra("keyname");
        keypass = data.getStringExtra("keypass");
        starttime = data.getStringExtra("btime");
        endtime = data.getStringExtra("etime");
        Map<String, Object> map = new HashMap<>();
        // On protocol 1, types "03", "06" and "09" append "01" plus the period and all others
        // append "00", always with command "00". For example, info "P" with period "T" gives
        // "P01T" for type "06" and "P00" for type "05", dropping the period.
        if (activity.getDeviceData().getProtocoltype() == (short) 0x01) {
            if(operusertype.equals("03") || operusertype.equals("06") || operusertype.equals("09")){
                info += "01" + peridinfo;
            }else {
                info += "00";
            }
            map.put("command", "00");
        } else {
            //密码携带周期时间
            if(operusertype.equals("03") || operusertype.equals("07") || operusertype.equals("0A")) {
                map.put("command", "23");
                info = "03" + info + peridinfo;
            }else {
                map.put("command", "00");
                info += peridinfo;
            }
        }
        // The user type stays a two-character string here, unlike the int passed to addkey.
        map.put("operusertype", operusertype);
        map.put("info", info);
        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
        if(keypass == null){
            ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.sending_data),"00",200);
        }else {
            ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.sending_data),"00",120);
        }
    }

    /**
     * Turns the delete result into command "01" and keeps the record id for deletekey; missing int
     * extras default to -1.
     */
    public void deletekeyResult(Intent data){
        if(!BleManager.getInstance().isConnected(activity.getDeviceData().getDeviceid())){
            ToastUtils.showShort(getActivity(),getResources().getString(R.string.toast_device_disconnect));
            return;
        }
        deleteid = data.getIntExtra("id",-1);
        int operuserid = data.getIntExtra("authid",-1);
        int operusertype = data.getIntExtra("type",-1);
        String operuserhex;
        String authidhex;
        Map<String, Object> map = new HashMap<>();
        if (activity.getDeviceData().getProtocoltype() == (short) 0x01) {
            // Protocol 1 pads the type to two lowercase hex digits (5 gives "05", 12 gives "0c")
            // and sends type and id as separate map entries, so info ends up empty.
            operuserhex = Integer.toHexString(operusertype);
            while (operuserhex.length() < 2) {
                operuserhex = "0" + operuserhex;
            }
            map.put("command", "01");
            map.put("operusertype", operuserhex);
            map.put("operuserid", operuserid);
            operuserhex = "";
        } else {
            map.put("command", "01");
            // Other protocols pad the id to three hex digits and prefix the type in decimal, so
            // type 3 and id 26 give "3" + "01a" = "301a". A -1 default becomes "ffffffff" and
            // needs no padding.
            authidhex = Integer.toHexString(operuserid);
            while (authidhex.length() < 3) {
                authidhex = "0" + authidhex;
            }
            operuserhex = String.valueOf(operusertype) + authidhex;
        }
        map.put("info", operuserhex);
        transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
        ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.sending_data),"01",120);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so getVisible reports false once the views are gone.
        isvisible = false;
    }
}
