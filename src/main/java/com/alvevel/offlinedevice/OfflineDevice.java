/*
 * Activity that lists a device's offline passwords, split into two tabs: mode 0 (temporary) keys
 * and keys of every other mode. Web callbacks come in through onRequestData, which posts them to a
 * Handler. The Handler parses the JSON Response, refills the two lists and calls ListInit, which
 * gives the selected tab's list to OfflineAdapter or shows an empty tip. Adding a key goes to
 * AddOfflineDevice for a result, and deleting goes from the adapter's WebData callback to delkey.
 * Both end by fetching the key list again.
 */
package com.alvevel.offlinedevice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.ConsError;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class OfflineDevice extends BaseActivity implements Webinterface.Webcallback, OfflineAdapter.WebData{
    private OfflineAdapter offlineAdapter;
    private String accountid, deviceid,offlineid;
    /**
     * false selects the temporary (mode 0) list, true the list of all other modes.
     */
    private boolean isflag;
    private ListView listView;
    private List<KeyData> permenlist = new ArrayList<>();
    private List<KeyData> temper_list = new ArrayList<>();
    private Handler handler;
    private short protocoltype;
    /**
     * Counts keys of mode 1 to 3 added during this activity; it is not restored from storage and
     * is reset to 0 when it passes 3.
     */
    private int countpass;
    /**
     * Time of the last mode 0 key added for this device, stored per device id and passed to the
     * add screen.
     */
    private long counttime;
    private long limittime;
    private TextView tv_tips;
    private String lockname,address;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_list);
        // DataInit must run before ViewInit because the adapter is built with protocoltype, lock
        // name and address read from the Intent.
        DataInit();
        ViewInit();
        // Created on the main thread before the first request, so replies posted by onRequestData
        // are handled on the UI thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                String content = (String)msg.obj;
                // An empty reply is dropped before the negative check, so even a failure code with
                // no content is ignored.
                if(content == null || content.length() == 0)
                    return;
                if(msg.what < 0){//负值则联网失败
                    setLoginStatus(msg.what);
                    return;
                }
                Response response = JSONObject.parseObject(content,Response.class);
                int status = response.getStatus();
                switch (msg.what){
                    case Webinterface.GETKEYLIST:
                        if(status == 0) {
                            int sendpackage = response.getSendPackage();
                            // A reply with sendPackage 0 leaves both lists and the screen
                            // unchanged.
                            if(sendpackage != 0) {
                                String list = response.getContent();
                                if(list != null) {
                                    List<KeyData> listData = JSONObject.parseArray(list, KeyData.class);
                                    // Both lists are cleared before refilling, so a repeated fetch
                                    // does not duplicate rows.
                                    temper_list.clear();
                                    permenlist.clear();
                                    for(KeyData keyData : listData){
                                        if(keyData.getMode() == 0)
                                            temper_list.add(keyData);
                                        else
                                            permenlist.add(keyData);
                                    }
                                    ListInit();
                                }
                            }
                        }else if(status == ConsError.ERR_NO_DEVICEPASS){
                            temper_list.clear();
                            permenlist.clear();
                            ListInit();
                        }
                        else
                            ToastUtils.showShort(OfflineDevice.this, GetError.showErr(status));
                        break;
                    case Webinterface.DELKEY:
                        // After a successful delete, the list is fetched again with the same type
                        // 2 used for the first request.
                        if(status == 0)
                            Webinterface.getInstance().getkeylist(accountid,deviceid,2,OfflineDevice.this);
                        else
                            ToastUtils.showShort(OfflineDevice.this, GetError.showErr(status));
                        break;
                }
            }
        };
        Webinterface.getInstance().getkeylist(accountid,deviceid,2,this);
    }
    private void ViewInit(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.title_toolbar);
        TabLayout rg_py = (TabLayout)findViewById(R.id.offline_list_rg);
        listView = (ListView)findViewById(R.id.offline_listview);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        tv_tips = (TextView)findViewById(R.id.offline_list_tips);
        TextView titleText = (TextView)findViewById(R.id.title_toolbar_text);
        titleText.setText(getResources().getString(R.string.offline_list));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_add);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.putExtra("offlineid", offlineid);
                intent.putExtra("deviceid",deviceid);
                // The counter is wrapped back to 0 once it passes 3, e.g. a value of 4 is sent as
                // 0.
                if(countpass > 3)
                    countpass = 0;
                intent.putExtra("countpass",countpass);
                intent.putExtra("counttime",counttime);
                intent.putExtra("limittime",limittime);
                intent.putExtra("protocoltype",protocoltype);
                intent.setClass(OfflineDevice.this, AddOfflineDevice.class);
                // Request code 1 is matched in onActivityResult to refresh after a key is added.
                startActivityForResult(intent,1);
                return false;
            }
        });
        rg_py.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CharSequence s = tab.getText();
                if(s == null)
                    return;
                // The tab is chosen by its visible text; text matching neither string resource
                // keeps the current isflag but still redraws.
                if(s.toString().equals(getResources().getString(R.string.temporary_pass)))
                    isflag = false;
                else if(s.toString().equals(getResources().getString(R.string.time_limit_pass)))
                    isflag = true;
                ListInit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        offlineAdapter = new OfflineAdapter(this, protocoltype, lockname, address);
        listView.setAdapter(offlineAdapter);
    }
    private void DataInit(){
        Intent intent = getIntent();
        isflag = false;
        accountid = String.valueOf(MyApplication.getInstance().getUserid());
        deviceid = intent.getStringExtra("deviceid");
        offlineid = intent.getStringExtra("offlineid");
        protocoltype = intent.getShortExtra("protocoltype", (short)0);
        lockname = intent.getStringExtra("lockName");
        address = intent.getStringExtra("address");
        // Both times are read per device, using the device id joined with a Constant key suffix.
        counttime = FileUtils.getInstance().getLongData(deviceid+Constant.OFFLINE_COUNT_TIME);
        limittime = FileUtils.getInstance().getLongData(deviceid+Constant.OFFLINE_LIMIT_TIME);
    }

    private void ListInit(){
        if(!isflag){//临时密码
            // When the chosen list is empty the adapter is not updated; the ListView is just
            // hidden behind the tip.
            if(temper_list.size() == 0){
                tv_tips.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }else {
                tv_tips.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                offlineAdapter.setList(temper_list);
            }
        }else{
            if(permenlist.size() == 0){
                tv_tips.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }else {
                tv_tips.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                offlineAdapter.setList(permenlist);
            }
        }
    }

    @Override
    public void onRequestData(String data, int action, int result) {
        // A negative result is sent as the message code so handleMessage treats it as a network
        // failure; otherwise the action code tells the request type.
        if(result < 0)
            handler.obtainMessage(result,data).sendToTarget();
        else {
            LogUtils.i("OfflineDevice","获取离线密码列表返回的数据："+data);
            handler.obtainMessage(action, data).sendToTarget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1){
            // Result code 5 means the add screen created a key; any other result leaves the list
            // as it is.
            if(resultCode == 5){
                int mode = data.getIntExtra("mode",-1);
                // Mode 0 updates the count-key time, and every other mode updates the limit time;
                // only modes 1 to 3 increase countpass.
                if(mode == 0) {
                    counttime = System.currentTimeMillis();
                    FileUtils.getInstance().setLongData(deviceid+Constant.OFFLINE_COUNT_TIME, counttime);
                }else {
                    limittime = System.currentTimeMillis();
                    FileUtils.getInstance().setLongData(deviceid+Constant.OFFLINE_LIMIT_TIME, limittime);
                    if(mode == 1 || mode == 2 || mode == 3)
                        countpass++;
                }
                Webinterface.getInstance().getkeylist(accountid,deviceid,2,this);
            }
        }
    }
    @Override
    public void sendWebdata(KeyData keyData) {
        // Deletion uses the user and device id stored on the key itself, not this activity's
        // accountid; the reply arrives as a DELKEY message.
        Webinterface.getInstance().delkey(String.valueOf(keyData.getUserid()),keyData.getDeviceid(),
                keyData.getId(), OfflineDevice.this);
    }
}
