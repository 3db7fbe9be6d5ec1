/*
 * Runs the step before account registration, where the user gives a phone number (mode 0) or an
 * email (mode 1), asks the server for a verification code, then submits that code. Button clicks
 * check the input and call Webinterface with this activity as the callback. onRequestData forwards
 * each reply into mHandler, keyed by request type or by a negative status, and the handler parses
 * the JSON Response there. A successful code request starts a 120-second countdown on the code
 * button, and a successful verification opens RegisterActivity with the returned verifyId, mode
 * and account.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.ComUtils;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;

import java.util.HashMap;

/**
 * 注册验证界面
 */
public class RegisterVerifyActivity extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback {
    /**
     * Request code for ChooseCountry, matched again in onActivityResult.
     */
    private final static int CHOOSE_COUNTRY = 1;
    private EditText ed_mobile;
    private EditText ed_email;
    private EditText ed_code;
    private Button bt_code;
    /**
     * Dialling country code; in email mode it is never set, stays at the int default 0 and is
     * still passed to Webinterface.
     */
    private int code;
    /**
     * Taken from the launching intent: 0 is phone, 1 is email; any other value leaves both input
     * layouts as the layout file declares them.
     */
    private int mode;
    /**
     * Written by both button handlers before their requests and read when the verification reply
     * arrives, so RegisterActivity receives the account from the most recent click.
     */
    private String account;

    private Handler mHandler;
    private String countryname;
    private TextView tv_countrycode;
    private TextView tv_countryname;
    private LinearLayout layout_email;
    private LinearLayout layout_mobile;
    /**
     * Kept as a field so onDestroy can cancel a countdown that is still running.
     */
    private TimeCount time;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.register_verify);
        ViewInit();
        DataInit();
        // Created in onCreate on the main thread, so handleMessage runs on the main thread
        // whatever thread onRequestData is called from; every view update happens in here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String content = (String) msg.obj;
                // An empty or null reply only closes the loading dialog, with no toast, and the
                // user can simply tap again.
                if (content == null || content.length() == 0) {
                    /**
                     * IO操作为null，说明连接有问题
                     */
                    ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).dismissDialog();
                } else {
                    switch (msg.what) {
                        case Webinterface.REGISTERVERIFY:
                            /**
                             * 注册验证，返回一个verifyid用于下次注册
                             */
                            Response response = JSONObject.parseObject(content, Response.class);
                            int error = response.getStatus();
                            // Status 0 is success; the content field is itself a JSON string, so
                            // it is parsed a second time to read verifyId.
                            if (error == 0) {
                                String str = response.getContent();
                                JSONObject json = JSONObject.parseObject(str);
                                String verifyid = json.getString("verifyId");
                                Intent intent = new Intent();
                                intent.putExtra("verifyid", verifyid);
                                intent.putExtra("mode", mode);
                                // The countrycode extra is added only for phone registration.
                                if (mode == 0) {
                                    intent.putExtra("countrycode", code);
                                }
                                intent.putExtra("account", account);
                                intent.setClass(RegisterVerifyActivity.this, RegisterActivity.class);
                                RegisterVerifyActivity.this.startActivity(intent);
                            } else {
                                // A non-zero status is turned into a user message by GetError and
                                // the user stays on this screen.
                                ToastUtils.showShort(RegisterVerifyActivity.this, GetError.showErr(error));
                            }
                            ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).dismissDialog();
                            break;
                        case Webinterface.REQUESTSMS:
                            /**
                             * 验证码发送
                             */
                            Response res2 = JSONObject.parseObject(content, Response.class);
                            int error2 = res2.getStatus();
                            if (error2 == 0) {
                                // The button stays disabled until TimeCount.onFinish enables it
                                // again: 120000 ms in total, ticking every 1000 ms.
                                bt_code.setEnabled(false);
                                time = new TimeCount(120000, 1000);//构造CountDownTimer对象
                                time.start();
                                ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_sms_ok));
                            } else {
                                ToastUtils.showShort(RegisterVerifyActivity.this, GetError.showErr(error2));
                            }
                            ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).dismissDialog();
                            break;
                        // Reached by negative statuses, because onRequestData uses them as
                        // msg.what, and by any unknown request type; the code is handed to
                        // setLoginStatus.
                        default:
                            /**
                             * 服务端传回错误码
                             */
                            ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).dismissDialog();
                            setLoginStatus(msg.what);
                            break;
                    }
                }
            }
        };
    }



    /**
     * Binds the views and listeners; it must run before DataInit, which writes into the layouts
     * and text views found here.
     */
    private void ViewInit(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        this.findViewById(R.id.regiseter_verify_recountry).setOnClickListener(this);
        this.findViewById(R.id.register_verify_btn).setOnClickListener(this);
        layout_mobile = (LinearLayout) findViewById(R.id.regiseter_verify_rephone);
        layout_email = (LinearLayout) findViewById(R.id.regiseter_verify_reemail);
        tv_countrycode = (TextView) findViewById(R.id.regiseter_verify_text_country);
        tv_countryname = (TextView) findViewById(R.id.regiseter_verify_text_countryname);
        ed_mobile = (EditText) findViewById(R.id.regiseter_verify_edit_phone);
        ed_email = (EditText) findViewById(R.id.regiseter_verify_edit_email);
        ed_code = (EditText) findViewById(R.id.regiseter_verify_edit_verify);
        bt_code = (Button) findViewById(R.id.regiseter_verify_btcode);
        bt_code.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /**
                 * 关闭当前界面
                 */
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title_toolbar_text);
        title.setText(getResources().getString(R.string.register_verify));
    }
    /**
     * Sets up the form for the mode and, for phone mode, fills in the country code and name shown
     * beside the number field.
     */
    private void DataInit(){
        mode = getIntent().getIntExtra("mode", -1);
        if (mode == 0) {
            layout_mobile.setVisibility(View.VISIBLE);
            layout_email.setVisibility(View.GONE);
            HashMap<String,String> country = ComUtils.initCountryList(this);
            code = FileUtils.getInstance().getIntData("countrycode");
            // A stored value of -1 means no country was saved, so 86 is used; the name comes from
            // the map keyed by the code as a string, e.g. "86", and is null if the code is not in
            // it.
            if (code == -1) {
                //没有保存过国家代码，默认使用86
                code = 86;
            }
            countryname = country.get(String.valueOf(code));
            // For example, code 86 is shown as "+86".
            String str = "+" + String.valueOf(code);
            tv_countrycode.setText(str);
            tv_countryname.setText(countryname);
        } else if (mode == 1) {
            layout_mobile.setVisibility(View.GONE);
            layout_email.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.regiseter_verify_recountry:
                /**
                 * 选择国家
                 */
                Intent it = new Intent(RegisterVerifyActivity.this, ChooseCountry.class);
                startActivityForResult(it, CHOOSE_COUNTRY);
                break;
            case R.id.regiseter_verify_btcode:
                /**
                 * 获取验证码
                 */
                String language = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());

                if (mode == 0) {
                    account = ed_mobile.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_phone_emty));
                        return;
                    }
                    // Spaces are removed after the empty check, e.g. "138 0000 0000" becomes
                    // "13800000000"; input made only of spaces therefore passes the check and is
                    // sent as "".
                    account = account.replace(" ", "");
                } else if (mode == 1){
                    account = ed_email.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_email_emty));
                        return;
                    }
                    // The only format check on an email is that it contains "@".
                    if (!account.contains("@")){
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_email_format));
                        return;
                    }
                }
                // The request is sent first and the loading dialog shown after; every handler
                // branch dismisses the dialog when a reply arrives.
                Webinterface.getInstance().requestsms(account, language, mode, code, RegisterVerifyActivity.this);
                ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).showDialog(getResources().getString(R.string.loading), "", 0);
                break;
            case R.id.register_verify_btn:
                /**
                 * 下一步
                 */
                if (mode == 0) {
                    account = ed_mobile.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_phone_emty));
                        return;
                    }
                    account = account.replace(" ", "");
                } else if (mode == 1){
                    account = ed_email.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_email_emty));
                        return;
                    }
                    if (!account.contains("@")){
                        ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_email_format));
                        return;
                    }
                }
                // The code is only checked for being non-empty, and its format is left to the
                // server.
                String verify = ed_code.getText().toString();
                if (verify.length() == 0) {
                    ToastUtils.showShort(RegisterVerifyActivity.this, getResources().getString(R.string.toast_code_emty));
                    return;
                }
                Webinterface.getInstance().registerverifysms(account, verify, mode, code, this);
                ProgressBarTextDialog.newinstance(RegisterVerifyActivity.this).showDialog(getResources().getString(R.string.loading), "", 0);
                break;
            default:
                break;
        }
    }



    /**
     * 网络请求接口回调
     */
    @Override
    public void onRequestData(String content, int what, int status) {
            // A negative status becomes the message's what, so the handler takes its default
            // branch; otherwise the request type picks the branch.
            if (status < 0) {
                mHandler.obtainMessage(status, content).sendToTarget();
            } else {
                LogUtils.i("Registerverify", "注册验证返回的数据：" + content);
                mHandler.obtainMessage(what, content).sendToTarget();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_COUNTRY && resultCode == RESULT_OK) {
            countryname = data.getStringExtra("name");
            // If the extra is missing, -1 is stored and shown as "+-1".
            code = data.getIntExtra("code", -1);
            String str = "+" + String.valueOf(code);
            tv_countrycode.setText(str);
            tv_countryname.setText(countryname);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from writing to the button after the activity is
        // gone.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }
    /* 定义一个倒计时的内部类 */
    private class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {//计时完毕时触发
            bt_code.setText(getResources().getString(R.string.retrieve));
            bt_code.setEnabled(true);
        }
        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            // Integer division truncates, e.g. 119500 ms left shows the residual prefix followed
            // by "119s".
            String str = getResources().getString(R.string.residual) + String.valueOf(millisUntilFinished / 1000) + "s";
            bt_code.setText(str);
        }
    }
}
