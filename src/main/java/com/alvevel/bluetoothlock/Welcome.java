/*
 * Acts as the launch screen and decides where the app goes next. In the Chinese locale the user
 * must first accept a protocol dialog, remembered as "agreeProtocol". DataInit then loads the
 * saved login mode and credentials, and if any are present it logs in through Webinterface. The
 * reply goes through onRequestData into the handler, which either fills MyApplication with the
 * user's data and sets hasaccount or leaves hasaccount false. A shared TimerTask then opens
 * MenuActivity or a login screen after a 2 or 2.5 second delay; an empty reply goes to the login
 * screen at once.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.menu.MenuActivity;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.WebviewActivity;
import com.alvevel.viewtools.dialogbar.TextProtocolDialog;
import com.jaeger.library.StatusBarUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 欢迎进入界面
 */
public class Welcome extends BaseActivity implements Webinterface.Webcallback {
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;
    private String account;
    private String pass;
    /**
     * 1 means email login; any other stored value is handled as phone login.
     */
    private int mode;
    /**
     * Set only by loginSuccess and read by timerTask to choose between the menu and a login
     * screen.
     */
    private boolean hasaccount;
    private int code;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.welcome);
        StatusBarUtil.setColor(this, getResources().getColor(android.R.color.transparent), 0);// 最后的参数：透明值
        StatusBarUtil.setLightMode(this);
        // Built on the main thread in onCreate, so replies are handled on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String content = (String) msg.obj;
                // A null or empty reply goes straight to a login screen without waiting for the
                // timer.
                if (content == null || content.length() == 0) {
                    // IO操作为null，直接进入登录界面
                    exit();
                } else {
                    if (msg.what == Webinterface.LOGIN) {
                        //自动登录
                        Response response = JSONObject.parseObject(content, Response.class);
                        String str = null;
                        int status = response.getStatus();//平台返回状态
                        // str stays null unless status is 0 and sendPackage is non-zero;
                        // loginSuccess(null) then leaves hasaccount false, so the user reaches a
                        // login screen after 2 s.
                        if (status == 0) {
                            if (response.getSendPackage() != 0) {
                                //请求成功，状态正常
                                str = response.getContent();
                            }
                        }
                        loginSuccess(str);
                    } else {
                        // 运行定时器
                        timer.schedule(timerTask, 2000);
                    }
                }
            }
        };
        /**
         * 检查是否同意了用户协议
         */
        String language = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
        // Only the "zh" locale is asked to accept the protocol; every other locale goes straight
        // to DataInit.
        if (language.equals("zh")){
            if (!FileUtils.getInstance().getBool("agreeProtocol")){
                TextProtocolDialog textOneDialog = new TextProtocolDialog(this);
                textOneDialog.setinit(getResources().getString(R.string.tips)
                        , getResources().getString(R.string.protocol_detail)
                        , getResources().getString(R.string.detail_see), new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent();
                                intent.putExtra("title", getResources().getString(R.string.user_protocol));
                                intent.putExtra("url", "file:///android_asset/xieyi.html");
                                intent.setClass(Welcome.this, WebviewActivity.class);
                                Welcome.this.startActivity(intent);
                            }
                        }, new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent();
                                intent.putExtra("title", getResources().getString(R.string.privacy_policy));
                                intent.putExtra("url", "file:///android_asset/protocol.html");
                                intent.setClass(Welcome.this, WebviewActivity.class);
                                Welcome.this.startActivity(intent);
                            }
                        });
                textOneDialog.setOnPositiveListener(getResources().getString(R.string.i_agree_policy), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The flag is saved so later launches skip the dialog, and the login flow
                        // starts only once the user has accepted.
                        FileUtils.getInstance().setBool("agreeProtocol", true);
                        DataInit();
                        textOneDialog.dismiss();
                    }
                });
                textOneDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Declining closes this screen without running DataInit, so no login is
                        // attempted.
                        Welcome.this.finish();
                        textOneDialog.dismiss();
                    }
                });
                // The user cannot dismiss the dialog with the back key or an outside touch and
                // must pick one of the two buttons.
                textOneDialog.setCancelable(false);
                textOneDialog.show();
            }else {
                DataInit();
            }
        }else {
            DataInit();
        }
    }
    /**
     * Empty override; the status bar is set up in onCreate through StatusBarUtil instead.
     */
    @Override
    public void setStatusBar(){

    }
    /**
     * Opens the email or phone login screen according to the saved mode, then finishes so back
     * does not return to this screen.
     */
    private void exit(){
        if (mode == 1){
            //邮箱登录
            startActivity(new Intent(Welcome.this, EmailLoginActivity.class));
        } else {
            //手机登录
            startActivity(new Intent(Welcome.this, LoginActivity.class));
        }
        Welcome.this.finish();
    }

    private void loginSuccess(String str) {
        if (str == null) {
            timer.schedule(timerTask, 2000);
        } else {
            // If the content does not parse to an object, the delay starts with hasaccount still
            // false.
            JSONObject json = JSONObject.parseObject(str);
            if (json != null) {
                int userid = json.getIntValue("userid");
                String nickname = json.getString("nickname");
                String username = json.getString("username");
                MyApplication.getInstance().setUserid(userid);
                MyApplication.getInstance().setNickname(nickname);
                MyApplication.getInstance().setUsername(username);
                MyApplication.getInstance().setMode(mode);
                // The other mode's password is set to an empty string, so MyApplication holds only
                // the password of the mode just used.
                if (mode == 0){
                    //手机登录
                    MyApplication.getInstance().setCode(code);
                    MyApplication.getInstance().setEmailpass("");
                    MyApplication.getInstance().setMobile(account);
                    MyApplication.getInstance().setMobilepass(pass);
                } else {
                    //邮箱登录
                    MyApplication.getInstance().setEmail(account);
                    MyApplication.getInstance().setMobilepass("");
                    MyApplication.getInstance().setEmailpass(pass);
                }
                hasaccount = true;
                timer.schedule(timerTask, 2000);
            } else {
                timer.schedule(timerTask, 2000);
            }
        }
    }
    /**
     * Resets hasaccount, loads the saved credentials and creates timer and timerTask; it must run
     * before any reply arrives, since the handler schedules the task built here.
     */
    private void DataInit(){
        hasaccount = false;
        mode = FileUtils.getInstance().getIntData("mode");
        if (mode == 1){
            account = FileUtils.getInstance().getInfo("email");
            pass = FileUtils.getInstance().getInfo("emailpass");
        } else {
            account = FileUtils.getInstance().getInfo("mobile");
            pass = FileUtils.getInstance().getInfo("mobilepass");
            code = FileUtils.getInstance().getIntData("countrycode");
        }
        //设置定时器跳转界面
        timer = new Timer();
        // The task runs on the Timer's own thread once the scheduled delay ends.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!hasaccount){
                    //没有登录过账号或者登录出错
                    exit();
                }else {
                    //已经登录成功
                    Welcome.this.startActivity(new Intent(Welcome.this, MenuActivity.class));
                    Welcome.this.finish();
                }
            }
        };
        // Either a saved account or a saved password is enough to try a login; email mode passes
        // null as the country code.
        if ((account != null && account.length() != 0) || (pass != null && pass.length() != 0)) {
            /**
             * 自动登录
             */
            String language = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
            if (mode == 1){
                //邮箱登录
                Webinterface.getInstance().mobilelogin(account, pass, 1, null, language, Welcome.this);
            } else {
                //手机登录
                Webinterface.getInstance().mobilelogin(account, pass, 0, code, language, Welcome.this);
            }
        } else{
            /**
             * 没有登录过账号,直接进入登录界面
             */
            timer.schedule(timerTask, 2500);
        }
    }
    @Override
    public void onRequestData(String content, int what, int status) {
        // A negative status is sent as the message's what, which the handler treats like any other
        // non-login reply.
        if (status < 0) {
            handler.obtainMessage(status, content).sendToTarget();
        } else {
            /**
             * 说明连接正常
             */
            LogUtils.i("Welcome", "欢迎界面的数据：" + content);
            handler.obtainMessage(what, content).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling drops a pending task, so no screen is started after this activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
