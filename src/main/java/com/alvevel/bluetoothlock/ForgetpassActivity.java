/*
 * Resets a forgotten account password by phone or email in three server round trips: request a
 * verification code, verify that code to get a verifyId, then submit the new password with that
 * verifyId. The mode extra given at launch decides which input row is shown and which login screen
 * opens on success. Button clicks check the form and start requests through Webinterface. Its
 * onRequestData callback forwards each reply to mHandler, which parses it as a Response and either
 * chains the next request or reports the result. The fields account, pass, mode and code are
 * written on click and read again when the verify reply arrives, so the final request reuses the
 * values captured at submit time.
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

public class ForgetpassActivity extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback {
    /**
     * Receives the web replies posted by onRequestData; it is created in onCreate on the main
     * thread, so its handleMessage runs there and may update views.
     */
    private Handler mHandler;
    /**
     * Countdown started after a successful code request; kept so onDestroy can cancel it.
     */
    private TimeCount time;
    private EditText ed_phone, ed_email, ed_code, ed_password, ed_password_ok;
    private LinearLayout lay_country, lay_email;
    private Button bt_code;
    private TextView tv_countrycode, tv_countryname;
    private static final int CHOOSE_COUNTRY = 1;
    private String countryname;
    /**
     * Dialling code sent with both requests; assigned only by DataInit in phone mode and by
     * onActivityResult, so in email mode it otherwise stays null.
     */
    private Integer code;
    /**
     * 0 for phone and 1 for email, taken from the launch intent; -1 when the extra is missing, in
     * which case DataInit configures no input row and onClick reads no account.
     */
    private int mode;
    /**
     * account and pass are filled on click and read again in the FORGETPWDVERIFY branch to build
     * the final request.
     */
    private String account;
    private String pass;

    /**
     * Sets up the views and mode first, then the handler that processes the replies of the three
     * requests in order.
     */
    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgetpass_main);

        ViewInit();
        DataInit();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // A missing or empty body ends the flow: the loading dialog is closed and nothing
                // else runs.
                if (result == null || result.length() == 0) {
                    ProgressBarTextDialog.newinstance(ForgetpassActivity.this).dismissDialog();
                    return;
                }
                int status;
                switch (msg.what) {
                    // Status 0 means the code was sent, so the button is locked for 120 s (120 *
                    // 1000 ms, ticking every 1000 ms) until TimeCount re-enables it.
                    case Webinterface.REQUESTSMS://发送短信
                        Response response_sms = JSONObject.parseObject(result, Response.class);
                        status = response_sms.getStatus();
                        if (status == 0) {
                            bt_code.setEnabled(false);
                            time = new TimeCount(120 * 1000, 1000);
                            time.start();
                            ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_sms_ok));
                        } else {
                            ToastUtils.showShort(ForgetpassActivity.this, GetError.showErr(status));
                        }
                        ProgressBarTextDialog.newinstance(ForgetpassActivity.this).dismissDialog();
                        break;
                    // On success the reply content is a JSON object whose verifyId goes with the
                    // saved account, password, mode and code to setforgetpass; the loading dialog
                    // stays open because the SETPWD reply closes it.
                    case Webinterface.FORGETPWDVERIFY:
                        //获取验证码的Id，验证密码
                        Response response_vattach = JSONObject.parseObject(result, Response.class);
                        status = response_vattach.getStatus();
                        if (status == 0) {
                            String content = response_vattach.getContent();
                            JSONObject jsonObject = JSONObject.parseObject(content);
                            String verifyId = jsonObject.getString("verifyId");

                            Webinterface.getInstance().setforgetpass(account, pass, mode, code, verifyId, ForgetpassActivity.this);
                        } else {
                            ProgressBarTextDialog.newinstance(ForgetpassActivity.this).dismissDialog();
                            ToastUtils.showShort(ForgetpassActivity.this, GetError.showErr(status));
                        }
                        break;
                    // On success the matching login screen opens, LoginActivity for mode 0 and
                    // EmailLoginActivity for mode 1; this activity is not finished here.
                    case Webinterface.SETPWD://忘记密码提交返回值
                        Response response_forget = JSONObject.parseObject(result, Response.class);
                        status = response_forget.getStatus();
                        if (status == 0) {
                            //跳转到登录页面
                            if (mode == 0) {
                                startActivity(new Intent(ForgetpassActivity.this, LoginActivity.class));
                            } else if (mode == 1) {
                                startActivity(new Intent(ForgetpassActivity.this, EmailLoginActivity.class));
                            }
                            ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_forgetpass_ok));
                        } else {
                            ToastUtils.showShort(ForgetpassActivity.this, GetError.showErr(status));
                        }
                        ProgressBarTextDialog.newinstance(ForgetpassActivity.this).dismissDialog();
                        break;
                    // Negative statuses from onRequestData and any unlisted request type arrive
                    // here and go to setLoginStatus once the dialog is closed.
                    default:
                        ProgressBarTextDialog.newinstance(ForgetpassActivity.this).dismissDialog();
                        setLoginStatus(msg.what);
                        break;
                }
            }
        };
    }

    /**
     * Binds the form views and click handlers; the country row, submit button and code button all
     * route to onClick, and toolbar navigation only finishes the activity.
     */
    private void ViewInit() {
        findViewById(R.id.forgetpass_recountry).setOnClickListener(this);
        findViewById(R.id.forgetpass_btn).setOnClickListener(this);

        lay_country = (LinearLayout) findViewById(R.id.forgetpass_rephone);
        lay_email = (LinearLayout) findViewById(R.id.forgetpass_reemail);
        tv_countrycode = (TextView) findViewById(R.id.forgetpass_text_country);
        tv_countryname = (TextView) findViewById(R.id.forgetpass_text_countryname);
        ed_phone = (EditText) findViewById(R.id.forgetpass_edit_phone);
        ed_email = (EditText) findViewById(R.id.forgetpass_edit_email);
        ed_code = (EditText) findViewById(R.id.forgetpass_edit_verify);
        ed_password = (EditText) findViewById(R.id.forgetpass_pwd);
        ed_password_ok = (EditText) findViewById(R.id.forgetpass_comfirmpwd);
        bt_code = (Button) findViewById(R.id.forgetpass_btcode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgetpassActivity.this.finish();
            }
        });

        TextView centermeno = (TextView) findViewById(R.id.title_toolbar_text);
        centermeno.setText(getResources().getString(R.string.forget_pass));

        bt_code.setOnClickListener(this);
    }

    /**
     * Reads the mode extra and shows either the phone row or the email row; in phone mode it also
     * fills in the country code and name.
     */
    private void DataInit() {
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", -1);
        if (mode == 0) {//手机号找回密码
            lay_country.setVisibility(View.VISIBLE);
            lay_email.setVisibility(View.GONE);
            HashMap<String, String> countryMap = ComUtils.initCountryList(this);
            code = FileUtils.getInstance().getIntData("countrycode");
            // A stored value of -1 falls back to 86, so the label shows +86 and the name is looked
            // up in countryMap under the key "86".
            if (code == -1) {
                code = 86;
            }
            countryname = countryMap.get(String.valueOf(code));
            String codestr = "+" + code;
            tv_countrycode.setText(codestr);
            tv_countryname.setText(countryname);
        } else if (mode == 1) {//邮箱找回密码
            lay_country.setVisibility(View.GONE);
            lay_email.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both request buttons check the account the same way before sending; any failed check shows a
     * toast and returns before a request or dialog starts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgetpass_recountry://选择国家
                Intent intent = new Intent(this, ChooseCountry.class);
                startActivityForResult(intent, CHOOSE_COUNTRY);
                break;
            case R.id.forgetpass_btcode://获取验证码
                // The stored app language is converted with LanguageUtils.getlocale before it is
                // sent with the code request.
                String language = MyApplication.getInstance().getLanguage();
                language = LanguageUtils.getlocale(language);
                if (mode == 0) {//手机
                    account = ed_phone.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_phone_emty));
                        return;
                    }
                    // Spaces are removed after the empty check, e.g. "12 34" becomes "1234".
                    account = account.replace(" ", "");
                } else if (mode == 1) {//邮箱
                    account = ed_email.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_email_emty));
                        return;
                    }
                    // The email check only requires an @ somewhere, e.g. "a@b" passes.
                    if (!account.contains("@")) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_email_format));
                        return;
                    }
                }
                //发送请求
                Webinterface.getInstance().requestsms(account, language, mode, code, this);
                // The dialog opens after the request call and is dismissed by mHandler when the
                // reply arrives.
                ProgressBarTextDialog.newinstance(this).showDialog(getResources().getString(R.string.loading), "", 0);
                break;
            case R.id.forgetpass_btn://忘记密码
                if (mode == 0) {//手机
                    account = ed_phone.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_phone_emty));
                        return;
                    }
                    account = account.replace(" ", "");
                } else if (mode == 1) {//邮箱
                    account = ed_email.getText().toString();
                    if (account.length() == 0) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_email_emty));
                        return;
                    }
                    if (!account.contains("@")) {
                        ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_email_format));
                        return;
                    }
                }
                // The code is only required to be non-empty here; its value is sent to
                // forgetpassverify.
                String verifycode = ed_code.getText().toString();
                if (verifycode.length() == 0) {
                    ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_code_emty));
                    return;
                }
                pass = ed_password.getText().toString();
                String password_ok = ed_password_ok.getText().toString();
                // Passwords shorter than 3 characters are rejected, e.g. "ab" fails and "abc"
                // passes, and both entries must match exactly.
                if (pass.length() < 3) {
                    ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_pwd_less_than));
                    return;
                }
                if (!pass.equals(password_ok)) {
                    ToastUtils.showShort(ForgetpassActivity.this, getResources().getString(R.string.toast_pass_same));
                    return;
                }
                // Only the code is sent here; pass stays in the field and is sent later from the
                // FORGETPWDVERIFY branch.
                Webinterface.getInstance().forgetpassverify(account, verifycode, mode, code, this);
                ProgressBarTextDialog.newinstance(this).showDialog(getResources().getString(R.string.loading), "", 0);
                break;
        }
    }

    /**
     * A country picked in ChooseCountry replaces code and countryname and refreshes both labels; a
     * cancelled pick leaves them unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_COUNTRY && resultCode == RESULT_OK) {
            countryname = data.getStringExtra("name");
            code = data.getIntExtra("code", -1);
            String codestr = "+" + code;
            tv_countrycode.setText(codestr);
            tv_countryname.setText(countryname);
        }
    }

    /**
     * Cancelling the countdown stops onTick and onFinish from updating bt_code after the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Negative statuses are posted with the status as the message code, so they reach the default
     * branch; otherwise the request type selects the branch.
     */
    @Override
    public void onRequestData(String result, int type, int status) {
        if (status < 0) {
            mHandler.obtainMessage(status, result).sendToTarget();
        } else {
            LogUtils.i("Forgetpass", "忘记密码返回的数据：" + result);
            mHandler.obtainMessage(type, result).sendToTarget();
        }

    }

    //验证码倒计时
    private class TimeCount extends CountDownTimer {
        /**
         * Counts down the wait before another code can be requested, showing the remaining seconds
         * on bt_code.
         */
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restores the button text and re-enables the button once the full period has passed.
         */
        @Override
        public void onFinish() {
            bt_code.setText(getResources().getString(R.string.retrieve));
            bt_code.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds come from integer division, e.g. 119400 ms remaining shows 119s.
            String text = getResources().getString(R.string.residual) + millisUntilFinished / 1000 + "s";
            bt_code.setText(text);
        }
    }
}
