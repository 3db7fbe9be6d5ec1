/*
 * Shows the authorization list of the device held by the hosting DeviceActivity. DataInit copies
 * the list and the isshare flag from that activity, then switches between the list view and an
 * empty-state panel. onRefresh asks the activity through TransportData for the share-to list when
 * isshare is 0, or the share-from list when it is 1. Both add buttons open AddAuthorizeActivity
 * through the activity with request code AUTHORIZE. isvisible follows the user-visible hint so the
 * activity can query it through getVisible.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

import com.alvevel.bluetoothlock.R;
import com.alvevel.device.adapter.AuthorizeAdapter;
import com.alvevel.device.data.AuthorizeData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;

import java.util.ArrayList;
import java.util.List;

public class AuthorizeFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private List<AuthorizeData> list = new ArrayList<>();
    private TextView tv_share;
    private ImageButton btn_add, bt_add;
    private LinearLayout re_add;
    private DeviceActivity activity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private AuthorizeAdapter authorizeAdapter;
    private TransportData transportData;
    private int isshare;
    /**
     * Request code for the add screen, also used as the tag of refresh requests.
     */
    public static final int AUTHORIZE = 3;
    private boolean isvisible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override//老版本Sdk回调
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        // Both casts throw ClassCastException unless the host is a DeviceActivity that also
        // implements TransportData.
        activity = (DeviceActivity) context;
        transportData = (TransportData) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Mirrors the latest hint value. getVisible exposes it, and onDestroy resets it to false.
        if (isVisibleToUser) {
            isvisible = true;
        } else {
            isvisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authorize, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInit();
        DataInit();
    }

    public boolean getVisible(){
        return isvisible;
    }

    private void ViewInit() {
        tv_share = (TextView) getView().findViewById(R.id.fragment_authorize_tv_user);
        btn_add = (ImageButton) getView().findViewById(R.id.fragment_authorize_btn_add);
        re_add = (LinearLayout) getView().findViewById(R.id.fragment_authorize_readd);
        swipeRefreshLayout = (SwipeRefreshLayout) getView()
                .findViewById(R.id.fragment_authorize_swipe_refresh);
        listView = (ListView) getView().findViewById(R.id.fragment_authorize_listview);
        bt_add = (ImageButton) getView().findViewById(R.id.fragment_authorize_btadd);

        bt_add.setOnClickListener(this);
        btn_add.setOnClickListener(this);

        // The adapter starts with the empty list field; real data reaches it only through setList
        // in DataInit.
        authorizeAdapter = new AuthorizeAdapter(getActivity(), getActivity(), list);
        listView.setAdapter(authorizeAdapter);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);

    }

    /**
     * Public and runs again whenever called after the views exist. It also stops the
     * pull-to-refresh indicator started by onRefresh.
     */
    public void DataInit() {
        swipeRefreshLayout.setRefreshing(false);
        isshare = activity.getDeviceData().getIsshare();
        // Replaces the field with the activity's list object. The adapter receives it only when it
        // is non-empty.
        list = activity.getAuthorizeDataList();
        // A value of 1 hides the header add button and shows the invite label, while 0 shows the
        // button and the owners label. Any other value leaves both as they were.
        if (isshare == 1) {
            bt_add.setVisibility(View.INVISIBLE);
            tv_share.setText(getResources().getString(R.string.invite));
        } else if (isshare == 0) {
            bt_add.setVisibility(View.VISIBLE);
            tv_share.setText(getResources().getString(R.string.owners));
        }
        // When the list is empty, the list view is hidden and the add panel appears only for
        // isshare 0.
        if (list.isEmpty()) {
            listView.setVisibility(View.GONE);
            if (isshare == 0) {// 拥有者
                re_add.setVisibility(View.VISIBLE);
            } else {
                re_add.setVisibility(View.GONE);
            }
        } else {
            re_add.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            authorizeAdapter.setList(list, isshare);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_authorize_btadd:// 添加授权
            case R.id.fragment_authorize_btn_add:
                Intent intent = new Intent();
                intent.putExtra("title", activity.getDeviceData().getDevicename());
                intent.putExtra("deviceid", activity.getDeviceData().getDeviceid());
                intent.setClass(getActivity(), AddAuthorizeActivity.class);
                // Started from the host activity, so the AUTHORIZE result is delivered to that
                // activity rather than to this fragment.
                getActivity().startActivityForResult(intent, AUTHORIZE);
                break;
            default:
                break;
        }
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // isshare values other than 0 and 1 send no request.
        if (isshare == 0) {
            transportData.senddata(AUTHORIZE, Webinterface.GETDEVICESHARETO, null);
        } else if (isshare == 1) {
            transportData.senddata(AUTHORIZE, Webinterface.GETDEVICESHAREFROM, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isvisible=false;
    }
}
