/*
 * Runs the phone-number login screen. On creation it restores the saved phone, password and
 * country code, defaulting the code to 86, and asks Webinterface for app version info. The login
 * button checks the input and calls mobilelogin with this activity as the callback. onRequestData
 * passes each reply to mHandler, using either the command or a negative error code as the message
 * type. The handler parses the Response JSON: a successful LOGIN saves the account to FileUtils
 * and MyApplication and opens MenuActivity, while a GETAPP reply may show a forced update dialog
 * or an optional one at most once a day.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.menu.MenuActivity;
import com.alvevel.menu.data.AppData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.AppUtils;
import com.alvevel.tools.ComUtils;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.WebviewActivity;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.alvevel.viewtools.dialogbar.TextSureDialog;
import com.jaeger.library.StatusBarUtil;

import java.util.HashMap;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback{
    /**
     * The country name and code views show the current selection; DataInit and onActivityResult
     * change them together with countryname and code.
     */
    private TextView tv_countryname;//国家名字
    private TextView tv_countrycode;//国家区号
    private EditText ed_phone;//输入电话
    private EditText ed_pass;//输入密码
    private Handler mHandler;//消息处理
    /**
     * The login button overwrites phone and pass before each request, and the success branch saves
     * exactly these values.
     */
    private String phone,pass,countryname;//电话号码、密码、国家名字
    /**
     * Holds the dialing code sent with the login request; it is 86 when nothing is saved, and
     * onActivityResult sets it to -1 if ChooseCountry returns no "code" extra.
     */
    private Integer code;//国家区号
    /**
     * Request code for ChooseCountry; onActivityResult only acts on results carrying this value.
     */
    public static final int CHOOSE_COUNTRY = 1;
    private LinearLayout reprotocol;
    private TextView tv_policy;
    /**
     * Starts checked in DataInit and is only consulted when the app language resolves to "zh".
     */
    private CheckBox checkBox;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.colorApp),0);
        ViewInit();
        DataInit();
        // Created on the UI thread inside onCreate, so the handler runs every reply on the main
        // looper, where it can touch dialogs and views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the raw reply string that onRequestData attached to the message.
                String data = (String) msg.obj;
                // A negative code goes on to setLoginStatus below, with or without data.
                if ((data == null || data.length() == 0) && msg.what >= 0) {
                    // An empty reply with a non-negative command only closes the loading dialog.
                    ProgressBarTextDialog.newinstance(LoginActivity.this).dismissDialog();
                    return;
                }
                // 处理接收到的数据
                switch (msg.what) {
                    case Webinterface.LOGIN: // 手机登录
                        // The reply is wrapped in a Response whose status 0 means success; any
                        // other status is turned into a toast message by GetError.showErr.
                        Response response = JSONObject.parseObject(data, Response.class);
                        int status = response.getStatus();
                        if (status == 0) {
                            // Content is read only when getSendPackage is nonzero, so a status 0
                            // reply without a package just closes the dialog.
                            if (response.getSendPackage() != 0) {
                                String dataJson = response.getContent();
                                if (dataJson != null) {
                                    JSONObject result = JSONObject.parseObject(dataJson);
                                    if(result != null){
                                        // fastjson's getIntValue yields 0 when "userid" is absent,
                                        // while getString yields null for the two name fields.
                                        int userid = result.getIntValue("userid");
                                        String nickname = result.getString("nickname");
                                        String username = result.getString("username");
                                        //保存当前的登陆模式
                                        FileUtils.getInstance().setIntData("mode", 0);
                                        //保存国家
                                        FileUtils.getInstance().setIntData("countrycode", code);
                                        //保存手机号
                                        FileUtils.getInstance().setInfo("mobile", phone);
                                        //保存数据
                                        FileUtils.getInstance().setInfo("mobilepass", pass);
                                        // The email password is blanked so that only phone
                                        // credentials stay saved once mode 0 is stored.
                                        FileUtils.getInstance().setInfo("emailpass", "");
                                        // Copies the same values into MyApplication so the rest of
                                        // the app can read them without going back to the
                                        // preferences.
                                        MyApplication.getInstance().setMode(0);
                                        MyApplication.getInstance().setCode(code );
                                        MyApplication.getInstance().setEmailpass("" );
                                        MyApplication.getInstance().setMobile(phone );
                                        MyApplication.getInstance().setMobilepass(pass);


                                        MyApplication.getInstance().setUserid(userid);
                                        MyApplication.getInstance().setNickname(nickname);
                                        MyApplication.getInstance().setUsername(username);
                                        // Opens the main menu, then finishes this activity so that
                                        // Back does not return to the login screen.
                                        Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
                                        startActivity(intent);

                                        LoginActivity.this.finish();

                                    }
                                }
                            }
                        }else{
                            ToastUtils.showShort(LoginActivity.this, GetError.showErr(status));
                        }
                        // Runs after both success and failure, so the loading dialog shown by the
                        // login button is always closed once a LOGIN reply is parsed.
                        ProgressBarTextDialog.newinstance(LoginActivity.this).dismissDialog();
                        break;
                    case Webinterface.GETAPP: // 应用版本信息
                        // Handles the version check started in DataInit; this branch never closes
                        // the loading dialog, because the startup request does not open one.
                        Response response2 = JSONObject.parseObject(data, Response.class);
                        if (response2.getStatus() == 0) {
                          if (response2.getSendPackage() != 0) {
                            String dataJson = response2.getContent();
                            if (dataJson != null) {
                              Object result = JSONObject.parse(dataJson);
                              AppData appData = JSONObject.parseObject(result.toString(),
                                AppData.class);
                              // Compares three version codes: the installed one, the newest one
                              // and the minimum one. For example, installed 5 and minimum 6 forces
                              // an update, while installed 6, minimum 6 and newest 8 offers an
                              // optional one.
                              int curver = MyApplication.getInstance().getLocalVersionCode();
                              int newver = appData.getVernum();
                              int vermin = appData.getVermininum();
                              String ver = appData.getVer();
                              // The new version name and code are stored whether or not any dialog
                              // follows.
                              MyApplication.getInstance().setNewVersion(ver);
                              MyApplication.getInstance().setNewVersionCode(newver);
                              //当前版本低于最小版本
                              if(curver < vermin){
                                // Forced-update dialog that cannot be cancelled; confirming opens
                                // the app's detail page and clears the activity stack through
                                // ActivityUtil.
                                TextSureDialog textSureDialog = new TextSureDialog(LoginActivity.this);
                                textSureDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.dialog_update_ver_tip));
                                textSureDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                    AppUtils.launchAppDetail(AppUtils.getPackageName(),"");
                                    ActivityUtil.getInstance().clearActivity();
                                    textSureDialog.dismiss();
                                  }
                                });
                                textSureDialog.setCancelable(false);
                                textSureDialog.show();

                              }else{
                                if(curver < newver){
                                  // vertime holds when the optional update prompt was last shown;
                                  // -1 is treated as never shown.
                                  long upver = FileUtils.getInstance().getLongData("vertime");
                                  //第一次启动或者超过24小时
                                  if(upver == -1 || System.currentTimeMillis() - upver > 24 * 60 * 60 * 1000){
                                    // The timestamp is saved before the dialog opens, so choosing
                                    // "later" or leaving the dialog still holds the prompt back
                                    // for 24 hours.
                                    FileUtils.getInstance().setLongData("vertime",System.currentTimeMillis());
                                    TextOneDialog textOneDialog = new TextOneDialog(LoginActivity.this);
                                    textOneDialog.setinit(
                                      getResources().getString(R.string.version) + ver + "  " +
                                        getResources().getString(R.string.update)
                                      ,appData.getRemark());
                                    textOneDialog.setOnPositiveListener(
                                      getResources().getString(R.string.update_now), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                          AppUtils.launchAppDetail(AppUtils.getPackageName(),"");
                                          textOneDialog.dismiss();
                                        }
                                      });
                                    textOneDialog.setOnNegativeListener(getResources().
                                      getString(R.string.update_later), new View.OnClickListener() {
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
                          }
                        }
                    break;
                    // Negative error codes from onRequestData land here, as does any unhandled
                    // command; the dialog is closed and the code is handed to setLoginStatus.
                    default:
                        ProgressBarTextDialog.newinstance(LoginActivity.this).dismissDialog();
                        setLoginStatus(msg.what);
                        break;
                }
            }
        };

    }


    //关联界面控件
    private void ViewInit(){
        // Turns off the over-scroll glow and bounce on the login scroll view.
        findViewById(R.id.login_scroll).setOverScrollMode(View.OVER_SCROLL_NEVER);
        //找到邮箱登陆绑定事件
        findViewById(R.id.login_other_email).setOnClickListener(this);
        //找到选择国家绑定事件
        findViewById(R.id.login_recountry).setOnClickListener(this);
        //找到忘记密码绑定事件
        findViewById(R.id.login_bt_forget_pass).setOnClickListener(this);
        //找到注册绑定事件
        findViewById(R.id.login_bt_register).setOnClickListener(this);
        //语言设置
        findViewById(R.id.login_btn_language).setOnClickListener(this);

        // Every clickable view sends its clicks to onClick, which tells them apart by view id.
        findViewById(R.id.login_btn).setOnClickListener(this);

        checkBox = (CheckBox) findViewById(R.id.login_cbx);
        tv_policy = (TextView) findViewById(R.id.login_protocol);
        ed_phone = (EditText) findViewById(R.id.login_edit_phone);
        ed_pass = (EditText) findViewById(R.id.login_edit_passwrod);
        tv_countrycode = (TextView) findViewById(R.id.login_text_country);
        tv_countryname = (TextView) findViewById(R.id.login_text_countryname);
        reprotocol = (LinearLayout) findViewById(R.id.login_main_reprotocol) ;
        tv_policy.setOnClickListener(this);

        // setFlags replaces all paint flags, which clears anti-aliasing, so the next line turns it
        // back on after the underline is set.
        tv_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_policy.getPaint().setAntiAlias(true);

    }

    private void DataInit(){
        //获取本地保存的手机号，并显示
        phone = FileUtils.getInstance().getInfo("mobile");
        ed_phone.setText(phone);

        //获取本地保存的密码，并显示
        pass = FileUtils.getInstance().getInfo("mobilepass");
        ed_pass.setText(pass);

        // The country map is keyed by the dialing code as a string, e.g. "86", which is why code
        // is converted with String.valueOf before the lookup.
        HashMap<String,String> countrylist =  ComUtils.initCountryList(LoginActivity.this);
        code = FileUtils.getInstance().getIntData("countrycode");

        // getIntData returns -1 here when no country has been saved, so the screen falls back to
        // +86 and its name.
        if(code == -1){
            code = 86;
        }
        countryname = countrylist.get(String.valueOf(code));
        tv_countrycode.setText("+" + code);
        tv_countryname.setText(countryname);

        String language = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
        // The protocol row is hidden and the checkbox starts checked, so the "zh" agreement check
        // passes unless the box is cleared.
        reprotocol.setVisibility(View.GONE);
        checkBox.setChecked(true);
        // Starts the version check at startup; the reply arrives later through onRequestData as a
        // GETAPP message.
        Webinterface.getInstance().getappinfo(language,    this);
    }

    //控件的点击事件
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Email login replaces this screen rather than stacking on top of it.
            case R.id.login_other_email:   //跳转到邮箱登陆界面
                startActivity(new Intent(LoginActivity.this,EmailLoginActivity.class));
                finish();
                break;
            case R.id.login_recountry://跳转到选择国家界面
                Intent intent_cc = new Intent(LoginActivity.this, ChooseCountry.class);
                // The chosen country comes back in onActivityResult under CHOOSE_COUNTRY.
                startActivityForResult(intent_cc,CHOOSE_COUNTRY);
                break;
            case R.id.login_bt_forget_pass://跳转到忘记密码界面

                Intent intent_fp = new Intent();
                //传递手机登陆模式
                intent_fp.putExtra("mode", 0);
                intent_fp.setClass(LoginActivity.this,ForgetpassActivity.class);
                startActivity(intent_fp);
                break;
            case R.id.login_bt_register:

                Intent intent = new Intent();
                //传递手机登陆模式
                intent.putExtra("mode", 0);
                intent.setClass(LoginActivity.this,RegisterVerifyActivity.class);
                startActivity(intent);
                break;
            case R.id.login_btn://登陆
                // Turns the app's language setting into the locale code sent with the login and
                // used for the policy check.
                String language = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());

                phone = ed_phone.getText().toString();
                pass = ed_pass.getText().toString();
                // All spaces are removed, so "138 0000 0000" is sent as "13800000000"; an input of
                // only spaces counts as empty.
                phone = phone.replace(" ", "");
                if (phone.length() == 0) {
                    ToastUtils.showShort(this,getResources().getString(R.string.toast_phone_emty));
                    return;
                }
                //密码长度不能小于 3
                if (pass.length() < 3) {
                  ToastUtils.showShort(this,getResources().getString(R.string.toast_pwd_less_than));
                    return;
                }
                // Agreement to the privacy policy is required only when the locale code is "zh".
                if(language.equals("zh")){
                  if(!checkBox.isChecked()){
                    ToastUtils.showShort(this,getResources().getString(R.string.toast_agree_policy));
                    return;
                  }
                }
                //调用手机登陆接口
                Webinterface.getInstance().mobilelogin(phone, pass, 0,
                        code, language, LoginActivity.this);
                //弹出显示加载框
                ProgressBarTextDialog.newinstance(this).showDialog(getResources().getString(R.string.loading),"" ,0);

                break;
            case R.id.login_btn_language:
                Intent lgin_intent = new Intent();
                // flag 0 is passed to LanguageSetting along with the request to open it.
                lgin_intent.putExtra("flag",0);
                lgin_intent.setClass(this,LanguageSetting.class);
                startActivity(lgin_intent);
                break;
            case R.id.login_protocol:
                Intent protocol =  new Intent();
                protocol.putExtra("title",getResources().getString(R.string.privacy_policy));
                // The privacy policy is a local asset page shown in WebviewActivity with a
                // localized title.
                protocol.putExtra("url","file:///android_asset/protocol.html");
                protocol.setClass(this,WebviewActivity.class);
                startActivity(protocol);
                break;
            default:
                break;
        }
    }


    //请求选择国家，返回国家的cod和country名字
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CHOOSE_COUNTRY:
                // A cancelled pick leaves the previous code and name in place.
                if (resultCode == RESULT_OK) {
                    countryname = data.getStringExtra("name");
                    code = data.getIntExtra("code", -1);
                    tv_countrycode.setText("+" + code);
                    tv_countryname.setText(countryname);
                }
                break;
            default:
                break;
        }
    }

    // 接收数据
    @Override
    public void onRequestData(String data, int command, int errCode) {
      // A negative errCode becomes the message type, which sends it to the handler's default
      // branch; otherwise the command selects the branch and the reply is logged.
      if(errCode < 0){
        mHandler.obtainMessage(errCode, data).sendToTarget();
      }else{
        LogUtils.i("LoginActivity","手机登录返回的数据：" + data);
        mHandler.obtainMessage(command, data).sendToTarget();
      }

    }

    /**
     * Left empty; the status bar color is set directly in onCreate with StatusBarUtil.
     */
    @Override
    public void setStatusBar() {

    }
}
