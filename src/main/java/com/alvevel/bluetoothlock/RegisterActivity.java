/*
 * Runs the final registration step. It reads the mode, account, country code and verifyid from the
 * launching intent, collects a name and a confirmed password, and calls Webinterface.registeruser
 * with this activity as the callback. Replies come back through onRequestData into mHandler.
 * Status 0 shows a success toast and opens the phone or email login screen according to mode; any
 * other status shows the text from GetError.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;

public class RegisterActivity extends BaseActivity implements Webinterface.Webcallback,View.OnClickListener{
    private EditText ed_pwd,ed_pwd_ok,ed_name;
    private String verifyid,account;
    /**
     * mode is -1 when the intent has no "mode" extra; code keeps its default of 0 unless mode is
     * 0.
     */
    private int code,mode;
    private Handler mHandler;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_main);
        ViewInit();
        DataInit();
        // Created on the UI thread in onCreate, so replies are handled on the main looper.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String data = (String) msg.obj;
                // Unlike the login screen, an empty reply returns here even for negative error
                // codes, so setLoginStatus only receives errors that carry data.
                if(data == null || data.length() == 0){
                    ProgressBarTextDialog.newinstance(RegisterActivity.this).dismissDialog();
                    return ;
                }
                // 处理接收到的数据
                switch (msg.what){
                    case Webinterface.REGISTER: // 注册
                        Response response  = JSONObject.parseObject(data, Response.class);
                        int status = response.getStatus();
                        if(status == 0){
                            ToastUtils.showShort(RegisterActivity.this,getResources().getString(R.string.toast_register_ok));
                            // Mode 0 opens the phone login and mode 1 the email login; any other
                            // mode only shows the toast. This activity is not finished in either
                            // case.
                            if (mode == 0) {
                                startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
                            }else if(mode == 1){
                                startActivity(new Intent(RegisterActivity.this,EmailLoginActivity.class));
                            }
                        }else{
                            ToastUtils.showShort(RegisterActivity.this, GetError.showErr(status));
                        }
                        ProgressBarTextDialog.newinstance(RegisterActivity.this).dismissDialog();
                        break;
                    default:
                        ProgressBarTextDialog.newinstance(RegisterActivity.this).dismissDialog();
                        // Negative error codes and any command other than REGISTER are closed off
                        // here and passed to setLoginStatus.
                        setLoginStatus(msg.what);
                        break;
                }
            }
        };

    }

    private void ViewInit(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        ed_name = (EditText) findViewById(R.id.regiseter_edit_actualname);
        ed_pwd = (EditText) findViewById(R.id.regiseter_edit_pwd);
        ed_pwd_ok = (EditText) findViewById(R.id.regiseter_edit_comfirmpwd);
        findViewById(R.id.regiseter_btn).setOnClickListener(this);
        // The toolbar's navigation button just finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
        TextView tv_title = (TextView) findViewById(R.id.title_toolbar_text);
        tv_title.setText(getResources().getString(R.string.register));
    }

    private void DataInit(){
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", -1);
        account = intent.getStringExtra("account");
        // The country code is read only for phone registration (mode 0).
        if(mode == 0){
            code = intent.getIntExtra("countrycode",-1);
        }
        verifyid = intent.getStringExtra("verifyid");
    }

    @Override
    public void onRequestData(String data, int command,int errCode) {
        // A negative errCode is used as the message type so the handler takes its default branch.
        if(errCode < 0){
            mHandler.obtainMessage(errCode, data).sendToTarget();
        }else{
            LogUtils.i("Register","注册返回的数据：" + data);
            mHandler.obtainMessage(command,data).sendToTarget();
        }

    }


    /**
     * Only the register button is bound to this listener, so no id check is needed. The checks run
     * in order: a non-empty name, a password of at least 3 characters, then matching entries. For
     * example, "ab" fails on length before the match is checked.
     */
    @Override
    public void onClick(View v) {
        String name,pwd,pwdok;
        name = ed_name.getText().toString();
        if(name.length() == 0){
            ToastUtils.showShort(this,getResources().getString(R.string.toast_actualname_emty));
            return ;
        }
        pwd = ed_pwd.getText().toString();
        pwdok = ed_pwd_ok.getText().toString();
        if (pwd.length() < 3) {
            ToastUtils.showShort(this,getResources().getString(R.string.toast_pwd_less_than));
            return ;
        }
        if(!pwd.equals(pwdok)){
            ToastUtils.showShort(this,getResources().getString(R.string.toast_pass_same));
            return ;
        }
        // The request goes out first and the loading dialog is shown afterwards; the handler
        // closes the dialog when the reply arrives.
        Webinterface.getInstance().registeruser(account, pwd,mode, code,name,verifyid , RegisterActivity.this);
        ProgressBarTextDialog.newinstance(this).showDialog(getResources().getString(R.string.loading),"" ,0);
    }


}
