/*
 * Shows the signed-in account's lock list and runs the main screen: a navigation drawer, a
 * toolbar, a pull-to-refresh list and a name search box. Server requests go through Webinterface
 * with this activity as the callback. onRequestData turns each reply into a Handler message, so
 * parsing and view updates happen in handleMessage. Device replies are given pinyin sort keys,
 * sorted and handed to DeviceAdapter. App-info replies may open a forced update dialog or an
 * optional one shown at most once a day. On start it also sends the user to gesture setup or
 * gesture check, sets up the BLE manager, and later reacts to results from the device screen and
 * to a double back press.
 */
package com.alvevel.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.alvevel.bluetooth.common.ConsError;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.LanguageSetting;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.DeviceActivity;
import com.alvevel.menu.adapter.DeviceAdapter;
import com.alvevel.menu.data.AppData;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.AppUtils;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.user.GestureCheck;
import com.alvevel.user.GestureDraw;
import com.alvevel.user.UserInformation;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.alvevel.viewtools.dialogbar.TextSureDialog;
import com.alvevel.viewtools.navigationbar.CharacterParserUtil;
import com.alvevel.viewtools.navigationbar.DeviceComparator;
import com.alvevel.viewtools.navigationbar.GetCountryNameSort;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own listener for the drawer menu, toolbar menu, clicks, swipe refresh and web
 * replies, so each of those callbacks lands in a method below.
 */
public class MenuActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
                        Toolbar.OnMenuItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, Webinterface.Webcallback {

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private ImageView iv_header;
    private ListView listView;
    private ImageButton bt_add;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout re_add,navigation_layout;
    private TextView tv_nickname;
    /**
     * Account id as a decimal string, set once in DataInit and reused by every device-list reload.
     */
    private String accountid;
    private DeviceAdapter deviceAdapter;
    /**
     * Full device list from the last successful reply; the search box filters from this list, and
     * ListInit sorts it in place.
     */
    private List<DeviceData> list = new ArrayList<>();
    /**
     * Created in onCreate before DataInit sends any request, because onRequestData posts every
     * reply to this handler.
     */
    private Handler mHandler;
    /**
     * The two name helpers and the comparator are built in DataInit before the first request,
     * since handleMessage needs them to prepare each device.
     */
    private GetCountryNameSort countryChangeUtil;
    private CharacterParserUtil characterParserUtil;
    private EditText ed_scan;
    private DeviceComparator deviceComparator;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_main);

        ViewInit();
        // Anonymous subclass on the main thread; msg.obj carries the raw reply text and msg.what
        // is either a request type or a negative code from onRequestData.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                final String jsonResult = (String) msg.obj;
                // A null, empty or literal "null" reply skips all parsing and only stops the
                // refresh spinner in the else branch.
                if(jsonResult != null && jsonResult.length() != 0 && !jsonResult.equals("null")){
                    switch (msg.what){
                        case Webinterface.GETDEVICE:
                            final Response result = JSONObject.parseObject(jsonResult, Response.class);
                            int resultCode = result.getStatus();
                            // Status 0 with a zero send-package count changes nothing but the
                            // spinner; only a nonzero count rebuilds the list.
                            if(resultCode == 0){
                                if(result.getSendPackage() != 0){
                                    String strresult = result.getContent();
                                    if(strresult != null){
                                        List<DeviceData> databuf = JSONObject.parseArray(strresult, DeviceData.class);
                                        // The list is cleared only after parsing, so the set from
                                        // this reply replaces the old one rather than being added
                                        // to it.
                                        list.clear();
                                        for(DeviceData data:databuf){
                                            //将名字转换成拼音
                                            String pinyin = characterParserUtil.getSelling(data.getDevicename());
                                            data.setPinyin(pinyin);

                                            //将名字转换成进行第二次转换的排序所用的key
                                            String sortLetter = countryChangeUtil.getSortLetterBySortKey(pinyin);
                                            if(sortLetter == null){
                                                sortLetter = countryChangeUtil.getSortLetter(data.getDevicename());
                                            }
                                            data.setShortLetter(sortLetter);

                                            list.add(data);
                                        }
                                    }else {
                                        list.clear();
                                    }
                                    // Runs for both filled and null content, so visibility and
                                    // sort order are refreshed either way.
                                    ListInit();
                                }
                            }else if(resultCode == ConsError.ERR_NO_DEVICE){
                                list.clear();
                                ListInit();
                            }else {
                                //给出提示错误信息
                                ToastUtils.showShort(MenuActivity.this, GetError.showErr(resultCode));
                            }
                            // Reached on every GETDEVICE outcome, errors included, so the
                            // pull-to-refresh spinner stops.
                            swipeRefreshLayout.setRefreshing(false);
                            break;
                        case Webinterface.GETAPP:
                            Response vresult = JSONObject.parseObject(jsonResult, Response.class);
                            if(vresult.getStatus() == 0 && vresult.getSendPackage() != 0){
                                String strvresult = vresult.getContent();
                                if(strvresult != null){
                                    // Content is parsed and serialised again before it is mapped
                                    // onto AppData.
                                    String json = JSONObject.parse(strvresult).toString();
                                    final AppData appData = JSONObject.parseObject(json, AppData.class);
                                    int localCode = MyApplication.getInstance().getLocalVersionCode();
                                    int serviceCode = appData.getVernum();
                                    int minserviceCode = appData.getVermininum();
                                    String newVersion = appData.getVer();
                                    // The server's version name and code are stored on the
                                    // application object before any comparison, whatever the
                                    // outcome.
                                    MyApplication.getInstance().setNewVersion(newVersion);
                                    MyApplication.getInstance().setNewVersionCode(serviceCode);
                                    // Below the minimum supported code the user must update: the
                                    // dialog cannot be cancelled, and its only button opens the
                                    // app's store details and clears the activity stack through
                                    // ActivityUtil. Example: local 5 with minimum 6 takes this
                                    // branch even if the latest is 9.
                                    if(localCode < minserviceCode) {
                                        final TextSureDialog textSureDialog = new TextSureDialog(MenuActivity.this);
                                        textSureDialog.setinit(getResources().getString(R.string.tips), getResources().getString(R.string.dialog_update_ver_tip));
                                        textSureDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AppUtils.launchAppDetail(AppUtils.getPackageName(), "");
                                                ActivityUtil.getInstance().clearActivity();
                                                textSureDialog.dismiss();
                                            }
                                        });
                                        textSureDialog.setCancelable(false);
                                        textSureDialog.show();
                                    }else if(localCode < serviceCode){
                                        long time =FileUtils.getInstance().getLongData("vertime");
                                        // -1 is treated as no stored time; otherwise the dialog
                                        // shows only when more than 24*3600*1000 = 86,400,000 ms
                                        // have passed since the last showing.
                                        if(time == -1 || System.currentTimeMillis() - time > 24*3600*1000){
                                            // The timestamp is saved before the dialog appears, so
                                            // choosing later or leaving the screen still
                                            // suppresses it for a day.
                                            FileUtils.getInstance().setLongData("vertime",System.currentTimeMillis());
                                            final TextOneDialog textOneDialog = new TextOneDialog(MenuActivity.this);
                                            textOneDialog.setinit(getResources().getString(R.string.version) +
                                                    newVersion+"  "+getResources().getString( R.string.update), appData.getRemark());
                                            textOneDialog.setOnPositiveListener(getResources().getString(R.string.update_now), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AppUtils.launchAppDetail(AppUtils.getPackageName(), "");
                                                    textOneDialog.dismiss();
                                                }
                                            });
                                            textOneDialog.setOnNegativeListener(getResources().getString(R.string.update_later), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    textOneDialog.dismiss();
                                                }
                                            });
                                            textOneDialog.show();
                                        }
                                    }
                                }
                            }
                            break;
                        // Negative codes from onRequestData and any type other than the two above
                        // end up here and are handed to setLoginStatus.
                        default:
                            swipeRefreshLayout.setRefreshing(false);
                            setLoginStatus(msg.what);
                            break;
                    }
                }else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        DataInit();

    }

    /**
     * Binds views, wires listeners and sets the adapter; it must run before the handler and
     * DataInit, which write to these views.
     */
    private void ViewInit() {
        mDrawerLayout = (DrawerLayout)findViewById(R.id.menu_drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.menu_navigation_view);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.menu_swipe_refresh);
        toolbar =(Toolbar)findViewById(R.id.title_toolbar);
        listView = (ListView) findViewById(R.id.menu_listview);
        bt_add = (ImageButton) findViewById(R.id.menu_btn_add);
        re_add = (LinearLayout)findViewById(R.id.menu_readd);
        ed_scan = (EditText)findViewById(R.id.scan_edit_list);
        ed_scan.setHint(getResources().getString(R.string.search_by_lockname));
        // The drawer header is inflated here so its nickname text and clickable layout can be
        // looked up.
        View headerView = navigationView.inflateHeaderView(R.layout.menu_navigation_header);
        navigation_layout =(LinearLayout)headerView.findViewById(R.id.navigation_layout);
        tv_nickname = (TextView)headerView.findViewById(R.id.navigation_nickname);
        iv_header = (ImageView)headerView.findViewById(R.id.navigation_img_header);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(MenuActivity.this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();//将滑块和 drawerlayout 绑定在一起

        bt_add.setOnClickListener(this);
        navigation_layout.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(this);
        toolbar.setNavigationIcon(R.mipmap.bt_user);
        toolbar.inflateMenu(R.menu.menu_add);
        toolbar.setOnMenuItemClickListener(this);
        TextView title = (TextView)findViewById(R.id.title_toolbar_text);
        title.setText(getResources().getString(R.string.ble_lock_list));
        deviceAdapter = new DeviceAdapter(this, MenuActivity.this);
        listView.setAdapter(deviceAdapter);
        ed_scan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text filters the full list; clearing the box gives the adapter the full list
                // back.
                String filterStr = s.toString();
                if(filterStr.length() > 0){
                    List<DeviceData> filterList = filterData(filterStr);
                    deviceAdapter.setList(filterList);
                }else {
                    deviceAdapter.setList(list);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        StatusBarUtil.setColorForDrawerLayout(this,mDrawerLayout,getResources().getColor(R.color.colorPrimary),0);
    }

    /**
     * Case-sensitive substring match on the device name against the full list, returning a new
     * list so the full one stays untouched; e.g. "Door" keeps "Front Door" but not "door 2".
     */
    private List<DeviceData> filterData(String filterStr){
        List<DeviceData> filterList = new ArrayList<>();
        for(DeviceData data:list){
            if(data.getDevicename().contains(filterStr)){
                filterList.add(data);
            }
        }
        return filterList;
    }

    /**
     * Creates the helpers, shows the nickname, sends the device and app-info requests, picks the
     * gesture screen and sets up BLE. Replies come back later through onRequestData, so both
     * requests can be sent before the handler is used.
     */
    private void DataInit() {
        countryChangeUtil = new GetCountryNameSort();
        characterParserUtil = new CharacterParserUtil();
        deviceComparator = new DeviceComparator();
        String nickname = MyApplication.getInstance().getNickname();
        tv_nickname.setText(nickname);
        // The stored user id's int value, turned into text.
        accountid = String.valueOf(MyApplication.getInstance().getUserid().intValue());
        Webinterface.getInstance().getalldevice(accountid,this);
        // App info is requested in the locale derived from the saved language setting.
        String lang = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
        Webinterface.getInstance().getappinfo(lang, MenuActivity.this);

        boolean gestureFlag = FileUtils.getInstance().getBool(Constant.IS_GESTURE_OPEN);
        // The first launch, with APPINIT unset, opens gesture drawing with flag 1 and then sets
        // APPINIT, so this happens once. Later launches open gesture checking with flag 2 only
        // when gestures are switched on.
        if(!FileUtils.getInstance().getBool(Constant.APPINIT)){
            Intent intent = new Intent();
            intent.putExtra("title", getResources().getString(R.string.set_gesture_pass));
            intent.putExtra("flag",1);
            intent.setClass(MenuActivity.this,GestureDraw.class);
            startActivity(intent);
            FileUtils.getInstance().setBool(Constant.APPINIT,true);
        }else if(gestureFlag){
            Intent intent = new Intent();
            intent.putExtra("title", getResources().getString(R.string.gesture_unlocking));
            intent.putExtra("flag",2);
            intent.setClass(MenuActivity.this,GestureCheck.class);
            startActivity(intent);
        }

        // 检查系统是否有蓝牙功能
        BleManager.getInstance().init(getApplication());
        if(!BleManager.getInstance().isSupportBle()){
            ToastUtils.showShort(this,getResources().getString(R.string.hasble));
        }else {
            // Turns logging off and sets reconnect and operation limits; the scan rule below
            // filters on the single service UUID given and does not auto-connect.
            BleManager.getInstance()
                    .enableLog(false)
                    .setReConnectCount(1, 5000)
                    .setOperateTimeout(5000);
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(18000)
                    .setServiceUuids(new UUID[]{UUID.fromString("6E405566-B5A3-F393-E0A9-E50E24DCCA9E")})
                    .setAutoConnect(false)
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);

            BleManager.getInstance().destroy();//在不需要的时候需要释放资源
        }
    }

    /**
     * Shows the add panel when the list is empty and the list view otherwise, then sorts the full
     * list with DeviceComparator and gives it to the adapter.
     */
    private void ListInit(){
        if(list.isEmpty()){
            re_add.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else {
            re_add.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // Because the sort is in place, filterData later returns its matches in this same order.
        Collections.sort(list, deviceComparator);
        deviceAdapter.setList(list);
    }

    @Override
    protected void onNewIntent(Intent intent){
        // Each new intent delivered to this activity reloads the device list from the server.
        Webinterface.getInstance().getalldevice(accountid, MenuActivity.this);
        super.onNewIntent(intent);
    }

    //NavigationView点击事件
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()){
            case R.id.menu_nav_about:
                intent = new Intent(MenuActivity.this,Aboutus.class);
                startActivity(intent);
                break;
            case R.id.menu_nav_userinform:
                intent = new Intent(MenuActivity.this,UserInformation.class);
                startActivity(intent);
                break;
            case R.id.menu_nav_general_set:
                intent = new Intent(MenuActivity.this,GeneralSetting.class);
                startActivity(intent);
                break;
            case R.id.menu_nav_langauage:
                intent = new Intent();
                intent.putExtra("flag",2);
                intent.setClass(MenuActivity.this,LanguageSetting.class);
                startActivity(intent);
                break;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        switch (item.getItemId()){
            case R.id.item_add:
                // BLE support is checked again at tap time, so phones without it get a toast
                // instead of the add-device tips, the same check the add button makes in onClick.
                if(BleManager.getInstance().isSupportBle()){
                    intent = new Intent(MenuActivity.this,AddDeviceTips.class);
                    startActivity(intent);
                }else {
                    ToastUtils.showShort(this,getResources().getString(R.string.hasble));
                }
                break;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // Swipe refresh only sends the request again; handleMessage stops the spinner when the
        // reply arrives.
        Webinterface.getInstance().getalldevice(accountid, MenuActivity.this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if(v.getId() == R.id.menu_btn_add){
            if(BleManager.getInstance().isSupportBle()){
                intent = new Intent(MenuActivity.this, AddDeviceTips.class);
                startActivity(intent);
            }else {
                ToastUtils.showShort(this,getResources().getString(R.string.hasble));
            }
        }else if(v.getId() == R.id.navigation_layout){
            intent = new Intent(MenuActivity.this, UserInformation.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestData(String result,int type, int what) {
        // A negative what is used as the message code, so handleMessage falls to its default
        // branch; otherwise type picks the case.
        if(what < 0){
            mHandler.obtainMessage(what,result).sendToTarget();
        }else {
            LogUtils.i("MenuActivity", "获取设备类别返回的数据：" + result);
            mHandler.obtainMessage(type, result).sendToTarget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request 1 on success opens DeviceActivity for the adapter item at getPos(), expecting a
        // result under request 2; request 2 on success reloads the list so changes show.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                Intent intent = new Intent();
                intent.putExtra("devicedata",(DeviceData) deviceAdapter.getItem(deviceAdapter.getPos()));
                intent.setClass(MenuActivity.this, DeviceActivity.class);
                startActivityForResult(intent,2);
            }
        }else if(requestCode == 2){
            if(resultCode == RESULT_OK){
                Webinterface.getInstance().getalldevice(accountid,this);
            }
        }
    }

    /**
     * 双击退出函数
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // An open drawer takes the back press and is closed instead of counting toward exit.
            if(mDrawerLayout.isDrawerOpen(GravityCompat.START)){
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }else {
                // A second press within 3000 ms of the toast exits through ActivityUtil; e.g.
                // presses at 10,000 and 12,500 ms exit, while 10,000 and 13,500 ms show the toast
                // again.
                if ((System.currentTimeMillis() - exitTime) > 3000) {
                    ToastUtils.showLong(MenuActivity.this, getResources().getString(R.string.toast_system_exit));
                    exitTime = System.currentTimeMillis();
                } else {
                    ActivityUtil.getInstance().exitSystem();
                }
            }
            // Back presses handled here never reach the default handler, so the activity is not
            // simply finished.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
