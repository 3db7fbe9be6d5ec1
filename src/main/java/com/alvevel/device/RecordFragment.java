/*
 * Shows the device's history records in a pull-to-refresh list, with a popup menu for choosing the
 * viewing period and for pulling records off the lock. The host is cast to both DeviceActivity and
 * TransportData at attach, and it owns the record list and the transport. A pull sends a RECORD
 * request through senddata. DataInit both rebinds the host's current list and stops the spinner,
 * so it is the call that ends a refresh. The popup's update item builds a device command whose
 * shape depends on the device's protocol type, and sends it only while the lock is connected over
 * BLE.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.adapter.RecordAdapter;
import com.alvevel.device.data.RecordData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.MyPopupWindow;
import com.alvevel.viewtools.dialogbar.EditTextDialog;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史记录
 */
public class RecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View view;
    private TextView tv_tips;
    private ListView listView;
    private ImageButton bt_more;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecordAdapter recordAdapter;
    /**
     * Holds the reference returned by the host's getRecordDataList at the last DataInit.
     */
    private List<RecordData> list;
    private MyPopupWindow myPopupWindow;
    /**
     * Request code used on two paths: onRefresh passes it as the senddata type, and the period
     * picker is started for result with it on the host activity, so the host's onActivityResult
     * sees 4.
     */
    public static final int RECORD = 4;
    private DeviceActivity activity;
    private TransportData transportData;
    //记录是否Fragment可见
    private boolean isvisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads lead into onAttachToContext; on API 23 and above this overload
        // supplies the context.
        onAttachToContext(context);
    }

    //标识 Fragment 视图对用户是否可见。
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isvisible = true;
        } else {
            isvisible = false;
        }
    }

    /**
     * 处理Android6.0以下的注册
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23 this overload does the binding; running it in addition to the Context
        // overload is harmless because onAttachToContext only stores casts.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        // Both casts need the host to be a DeviceActivity that also implements TransportData; any
        // other host throws ClassCastException at attach.
        activity = (DeviceActivity)context;
        transportData = (TransportData) context;
    }

    /**
     * Reports the last value given to setUserVisibleHint, or false once onDestroy has run.
     */
    public boolean getVisible() {
        return isvisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewInit must run first, because DataInit uses the swipe layout, tips view and adapter
        // that it creates.
        ViewInit();
        DataInit();
    }

    private void ViewInit() {
        // getView() is non-null here because onViewCreated runs after onCreateView has returned
        // the inflated layout.
        this.view = getView();
        listView = (ListView) view.findViewById(R.id.fragment_record_listview);
        bt_more = (ImageButton) view.findViewById(R.id.fragment_record_btmore);
        tv_tips = (TextView) view.findViewById(R.id.fragment_record_tips);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_record_swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

        recordAdapter = new RecordAdapter(getActivity());
        listView.setAdapter(recordAdapter);
        bt_more.setOnClickListener(this);

        // The popup is built with the device's share flag, and this fragment is registered for the
        // popup's time and update actions, whose ids onClick handles.
        myPopupWindow = new MyPopupWindow(getActivity(), getActivity(),activity.getDeviceData().getIsshare().shortValue());
        myPopupWindow.setOnTimeListener(this);
        myPopupWindow.setOnUpdateListener(this);
    }


    /**
     * Also serves to end a refresh: it stops the spinner and rebinds whatever list the host holds
     * at that moment.
     */
    public void DataInit() {
        //第一次进入禁止
        swipeRefreshLayout.setRefreshing(false);
        list = activity.getRecordDataList();
        // An empty list shows the tip and hides the list; setList is skipped, so the adapter keeps
        // its previous rows, which stay hidden.
        if (list.size() == 0) {
            tv_tips.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            tv_tips.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            recordAdapter.setList(list);
        }
    }

    @Override
    public void onRefresh() {
        // No parameters are sent; the spinner keeps turning until DataInit runs again.
        transportData.senddata(RECORD, Webinterface.GETOPENRECORD, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_record_btmore:
                myPopupWindow.showpopupwindow(view);
                break;
            case R.id.record_popup_reshijian:
                // Started from the host activity rather than the fragment, so the result with code
                // RECORD reaches DeviceActivity; RecordShjian answers with result code 1 after
                // saving the chosen period index.
                getActivity().startActivityForResult(new Intent(getActivity(), RecordShjian.class), RECORD);
                myPopupWindow.dismiss();
                break;
            case R.id.record_popup_reupdate:
                // Protocol type 1 asks for a count and sends command 14; every other type asks
                // only for confirmation and sends command 15.
                if (activity.getDeviceData().getProtocoltype().shortValue() == 1){
                    EditTextDialog editTextDialog = new EditTextDialog(getActivity());
                    editTextDialog.init(getResources().getString(R.string.update_by_doorlock), getResources().getString(R.string.record_update_hint), "");
                    editTextDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editTextDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String string = editTextDialog.getEditText();
                            // Accepts 0 to 500. The number input type admits digits only, so no
                            // sign can reach the parse; a digit string too long for an int is
                            // read as a double and refused as over 500.
                            if (string.length()==0||Double.parseDouble(string)>500){
                                ToastUtils.showShort(getActivity(),getResources().getString(R.string.record_num_error));
                                // Returning before dismiss keeps the dialog open, so the number
                                // can be corrected.
                                return;
                            }else{
                                String deviceid = activity.getDeviceData().getDeviceid();
                                boolean bleConnected = BleManager.getInstance().isConnected(deviceid);
                                // Without a BLE link nothing is sent, and the dialog stays open as
                                // well.
                                if (!bleConnected){
                                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                                    return;
                                }
                                // The count becomes lowercase hex padded to four digits. For
                                // example, 300 gives 12c and then 012c. The largest allowed value,
                                // 500, gives 1f4, so padding always ends at exactly four
                                // characters.
                                String data = Integer.toHexString(Integer.parseInt(string));
                                while (data.length() < 4) { //左补零
                                    data = "0" + data;
                                }
                                Map<String, String> map = new HashMap<>();
                                map.put("command", "14");
                                map.put("info", data);
                                transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                                ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.loading), "", 0);
                            }
                            editTextDialog.dismiss();
                        }
                    });
                    editTextDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editTextDialog.dismiss();
                        }
                    });
                    editTextDialog.show();
                }else{
                    final TextOneDialog dialog = new TextOneDialog(getActivity());
                    dialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.record_update_info));
                    dialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String deviceid = activity.getDeviceData().getDeviceid();
                            boolean bleConnected = BleManager.getInstance().isConnected(deviceid);
                            if (!bleConnected){
                                ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                                return;
                            }
                            // Fixed info and operator type values go with command 15; no user
                            // input enters this branch.
                            String data = "000000";
                            Map<String, String> map = new HashMap<>();
                            map.put("command", "15");
                            map.put("info", data);
                            map.put("operusertype", "0A");
                            transportData.senddata(Webinterface.DEVICECOMMAND, 0, map);
                            ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.loading), "", 0);
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // The popup closes as soon as either dialog is shown, whatever the user later
                // chooses in it.
                myPopupWindow.dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that getVisible reports false once the fragment is destroyed, even without a
        // final visibility-hint call.
        isvisible = false;
    }
}
