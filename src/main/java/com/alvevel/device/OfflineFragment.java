/*
 * Runs the offline-password screen for the lock held by DeviceActivity. DataInit splits the host's
 * key list into temporary passwords (mode 0) and time-limited ones (any other mode), and reloads
 * per-device timestamps through FileUtils. ListInit shows the list picked by the selected tab
 * through isflag, or a tip when that list is empty. The add button passes the timestamps and a
 * counter to AddOfflineDevice through the host. setData records each new password, and ViewInit
 * must run before DataInit because DataInit ends in ListInit, which uses the views.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.offlinedevice.AddOfflineDevice;
import com.alvevel.offlinedevice.OfflineAdapter;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class OfflineFragment extends Fragment {
    private List<KeyData> permenlist = new ArrayList<>();
    private ListView listView;
    private OfflineAdapter offlineAdapter;
    private ImageButton bt_add;
    private DeviceActivity activity;
    /**
     * False selects the temporary passwords and true the time-limited ones.
     */
    private boolean isflag = false;
    /**
     * Count of mode 1 to 3 passwords recorded by setData; it is held only in memory, so it starts
     * at 0 again in a new fragment instance.
     */
    private int countpass;
    /**
     * Epoch-millisecond times of the last mode-0 password and the last password of any other mode,
     * saved per device by setData and reread by DataInit.
     */
    private long counttime = 0, limittime = 0;
    private TextView tv_tips;
    private List<KeyData> temper_list = new ArrayList<>();
    private TabLayout tabLayout;
    private boolean isvisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        this.activity = (DeviceActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInit();
        DataInit();
        isvisible = true;
    }

    public boolean getVisible() {
        return isvisible;
    }

    private void ViewInit() {
        tabLayout = (TabLayout) getView().findViewById(R.id.fragment_offline_list_rg);
        isflag = false; // a new tab layout starts on its first tab, the temporary passwords
        listView = (ListView) getView().findViewById(R.id.fragment_offline_listview);
        tv_tips = (TextView) getView().findViewById(R.id.fragment_offline_tips);
        bt_add = (ImageButton) getView().findViewById(R.id.fragment_offline_btadd);
        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String offlineid = activity.getDeviceData().getOffdeviceid();
                // Without an offline device id, a toast asks the user to set one and nothing
                // starts.
                if (offlineid == null) {
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_offline_set_tips));
                    return;
                }
                intent.putExtra("offlineid", offlineid);
                intent.putExtra("deviceid", activity.getDeviceData().getDeviceid());
                // The counter wraps once it passes 3: 4 is stored and sent as 0, so
                // AddOfflineDevice only ever receives 0 to 3.
                if (countpass > 3) {
                    countpass = 0;
                }
                intent.putExtra("countpass", countpass);
                intent.putExtra("counttime", counttime);
                intent.putExtra("limittime", limittime);
                intent.putExtra("protocoltype", activity.getDeviceData().getProtocoltype());
                intent.setClass(getActivity(), AddOfflineDevice.class);
                // Uses KeysFragment's request code through the host, so the result reaches the
                // host activity rather than this fragment.
                getActivity().startActivityForResult(intent, KeysFragment.KEYS);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are matched by their text against string resources; a tab with any other
                // text keeps the current isflag but still redraws.
                if (tab.getText().equals(getResources().getString(R.string.temporary_pass))) {
                    isflag = false;
                } else if (tab.getText().equals(getResources().getString(R.string.time_limit_pass))) {
                    isflag = true;
                }
                ListInit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        offlineAdapter = new OfflineAdapter(getActivity(), activity.getDeviceData().getProtocoltype(), activity.getDeviceData().getDevicename(), activity.getDeviceData().getAddress());
        listView.setAdapter(offlineAdapter);
    }

    public void DataInit() {
        // Both lists are cleared first, so repeated calls do not duplicate entries.
        temper_list.clear();
        permenlist.clear();
        // Storage keys are the device id plus a constant, so each lock keeps its own pair of
        // times.
        counttime = FileUtils.getInstance().getLongData(activity.getDeviceData().getDeviceid() + Constant.OFFLINE_COUNT_TIME);
        limittime = FileUtils.getInstance().getLongData(activity.getDeviceData().getDeviceid() + Constant.OFFLINE_LIMIT_TIME);
        for (KeyData keyData : activity.getKeyDataList()) {
            if (keyData.getMode() == 0) {
                temper_list.add(keyData);
            } else {
                permenlist.add(keyData);
            }
        }
        ListInit();
    }

    private void ListInit() {
        if (!isflag) {
            // An empty chosen list hides the ListView and shows the tip without updating the
            // adapter, which keeps its old contents hidden.
            if (temper_list.size() == 0) {
                tv_tips.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                tv_tips.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                offlineAdapter.setList(temper_list);
            }
        } else {
            if (permenlist.size() == 0) {
                tv_tips.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                tv_tips.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                offlineAdapter.setList(permenlist);
            }
        }
    }

    /**
     * Records a newly created password. Mode 0 stamps counttime, and any other mode, including a
     * missing extra read as -1, stamps limittime. Only modes 1, 2 and 3 raise countpass. Each
     * stamp is saved at once so that DataInit restores it later.
     */
    public void setData(Intent intent) {
        int mode = intent.getIntExtra("mode", -1);
        if (mode == 0) {
            counttime = System.currentTimeMillis();
            FileUtils.getInstance().setLongData(activity.getDeviceData().getDeviceid() + Constant.OFFLINE_COUNT_TIME, counttime);
        } else {
            limittime = System.currentTimeMillis();
            FileUtils.getInstance().setLongData(activity.getDeviceData().getDeviceid() + Constant.OFFLINE_LIMIT_TIME, limittime);
            if (mode == 1 || mode == 2 || mode == 3) {
                countpass++;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isvisible = false;
    }
}
