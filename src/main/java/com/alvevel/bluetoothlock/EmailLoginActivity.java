/*
 * Email-and-password sign-in screen that also checks for a newer app version when it opens.
 * DataInit fills in the stored credentials and requests version info; the login button checks the
 * fields, sends a login request and shows a progress dialog. Replies arrive in onRequestData,
 * which posts them to mHandler keyed by request code, or by a negative error code. handleMessage
 * parses the JSON Response. A successful login saves the user's identity to FileUtils and
 * MyApplication and opens MenuActivity; version info may raise a forced or a once-a-day update
 * dialog. The other buttons open phone login, registration, password recovery, language settings
 * and the policy page.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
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

import java.util.Locale;

public class EmailLoginActivity extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback {

    private EditText ed_email,ed_pass;
    private CheckBox checkBox;
    private TextView tv_policy;
    private LinearLayout reprotocol;
    /**
     * Loaded from storage in DataInit and overwritten on each login click; the success handler
     * saves these values rather than re-reading the fields.
     */
    private String email,pass;
    /**
     * Created with the no-argument constructor in onCreate, so handleMessage runs on the looper of
     * the thread that ran onCreate and can touch views.
     */
    private Handler mHandler;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_email_main);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorApp), 0);
        ViewInit();
        DataInit();
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String json=(String) msg.obj;
                // A null or empty payload ends handling here, so an error code sent with empty
                // data never reaches the default branch or setLoginStatus.
                if(json==null||json.length()==0){
                    ProgressBarTextDialog.newinstance(EmailLoginActivity.this).dismissDialog();  //确保对话框消失
                    return;
                }
                //====解析===//
                switch (msg.what){
                    case Webinterface.LOGIN:  // 登录
                        Response response= JSONObject.parseObject(json,Response.class);
                        int status=response.getStatus();
                        // Status 0 is success; any other status shows the text GetError.showErr
                        // gives for it. On success with a zero sendPackage, null content or
                        // content that parses to null, nothing happens beyond closing the dialog.
                        if(status==0){
                            if(response.getSendPackage()!=0){
                                String content=response.getContent();
                                if(content!=null){
                                    JSONObject object=JSONObject.parseObject(content);
                                    if(object!=null){
                                        int userid=object.getIntValue("userid");
                                        String nickname=object.getString("nickname");
                                        String username=object.getString("username");
                                        // Mode 1 marks an email login. The mobile password is
                                        // blanked both in storage and in the application state, so
                                        // only the email credentials stay saved.
                                        FileUtils.getInstance().setIntData("mode",1);
                                        FileUtils.getInstance().setInfo("email",email);
                                        FileUtils.getInstance().setInfo("emailpass",pass);
                                        FileUtils.getInstance().setInfo("mobilepass","");
                                        MyApplication.getInstance().setMode(1);
                                        MyApplication.getInstance().setEmail(email);
                                        MyApplication.getInstance().setMobilepass("");
                                        MyApplication.getInstance().setEmailpass(pass);
                                        MyApplication.getInstance().setUserid(userid);
                                        MyApplication.getInstance().setNickname(nickname);
                                        MyApplication.getInstance().setUsername(username);
                                        startActivity(new Intent(EmailLoginActivity.this,MenuActivity.class));
                                        // Finishing removes the login screen from the back stack
                                        // once the menu opens.
                                        finish();
                                    }
                                }
                            }
                        }else{
                            ToastUtils.showShort(EmailLoginActivity.this, GetError.showErr(status));
                        }
                        // Reached after both success and failure, so the progress dialog closes
                        // either way unless finish already ran.
                        ProgressBarTextDialog.newinstance(EmailLoginActivity.this).dismissDialog();
                        break;
                    case Webinterface.GETAPP:  // 版本信息
                        Response response1=JSONObject.parseObject(json,Response.class);
                        if(response1.getStatus()==0){
                            if(response1.getSendPackage()!=0){
                                String content=response1.getContent();
                                if(content!=null){
                                    Object contentobject=JSONObject.parse(content);
                                    // The content is parsed to a generic object and re-serialized
                                    // before it is mapped onto AppData.
                                    AppData appdata=JSONObject.parseObject(contentobject.toString(),AppData.class);
                                    int oldcode=MyApplication.getInstance().getLocalVersionCode();
                                    int newcode=appdata.getVernum();
                                    int mincode=appdata.getVermininum();
                                    String version=appdata.getVer();
                                    //==保存==//
                                    MyApplication.getInstance().setNewVersion(version);
                                    MyApplication.getInstance().setNewVersionCode(newcode);
                                    //==强制更新==//
                                    if(oldcode<mincode){
                                        final TextSureDialog textSureDialog=new TextSureDialog(EmailLoginActivity.this);
                                        textSureDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.dialog_update_ver_tip));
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
                                        // Returning here keeps the optional prompt below from also
                                        // appearing.
                                        return;
                                    }
                                    //普通提示//
                                    if(oldcode<newcode){
                                        long vertime= FileUtils.getInstance().getLongData("vertime");
                                        // -1 is treated as never prompted, and 1000*60*60*24 is
                                        // 86,400,000 ms, one day. A prompt 10 hours ago shows
                                        // nothing; one 25 hours ago shows the dialog and resets
                                        // the time. The time is stored before the dialog shows, so
                                        // choosing later still waits a full day.
                                        if(vertime==-1||System.currentTimeMillis()-vertime>1000*60*60*24){
                                            FileUtils.getInstance().setLongData("vertime",System.currentTimeMillis());
                                            final TextOneDialog textOneDialog=new TextOneDialog(EmailLoginActivity.this);
                                            textOneDialog.setinit(getResources().getString(R.string.version)+version+"  "+getResources().getString(R.string.update),appdata.getRemark());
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
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        // Negative send errors from onRequestData land here, as does any other
                        // code, with the dialog closed first.
                        ProgressBarTextDialog.newinstance(EmailLoginActivity.this).dismissDialog();
                        setLoginStatus(msg.what);
                        break;
                }
            }
        };
    }

    private void ViewInit(){
        findViewById(R.id.login_email_other_phone).setOnClickListener(this);
        findViewById(R.id.login_email_bt_forget_pass).setOnClickListener(this);
        findViewById(R.id.login_email_bt_register).setOnClickListener(this);
        findViewById(R.id.login_email_btn).setOnClickListener(this);
        findViewById(R.id.login_email_btn_language).setOnClickListener(this);
        ed_email=(EditText)findViewById(R.id.login_email_edit_email);
        ed_pass=(EditText)findViewById(R.id.login_email_edit_passwrod);
        checkBox=(CheckBox)findViewById(R.id.login_email_cbx);
        tv_policy=(TextView) findViewById(R.id.login_email_protocol);
        reprotocol=(LinearLayout) findViewById(R.id.login_email_reprotocol);
        //协议//
        tv_policy.setOnClickListener(this);
        TextPaint textPaint2=tv_policy.getPaint();
        textPaint2.setFlags(TextPaint.UNDERLINE_TEXT_FLAG);
        textPaint2.setAntiAlias(true);
    }

    private void DataInit(){
        email= FileUtils.getInstance().getInfo("email");
        ed_email.setText(email);
        pass=FileUtils.getInstance().getInfo("emailpass");
        ed_pass.setText(pass);
        // The agreement box starts checked and its row is hidden.
        checkBox.setChecked(true);
        reprotocol.setVisibility(View.GONE);
        //获取最新版本信息//
        String language= LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
        // Each time the screen is created it requests version info; the reply is handled in the
        // GETAPP branch.
        Webinterface.getInstance().getappinfo(language,this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_email_other_phone://切换到手机登录
                startActivity(new Intent(EmailLoginActivity.this,LoginActivity.class));
                finish();
                break;
            case R.id.login_email_bt_register:
                Intent intenr=new Intent();
                intenr.putExtra("mode",1);  //注册类型
                intenr.setClass(EmailLoginActivity.this,RegisterVerifyActivity.class);
                startActivity(intenr);
                break;
            case R.id.login_email_bt_forget_pass:
                Intent intentp=new Intent();
                intentp.putExtra("mode",1);  //邮箱找回密码
                intentp.setClass(EmailLoginActivity.this,ForgetpassActivity.class);
                startActivity(intentp);
                break;
            case R.id.login_email_btn:
                //===修改发送包的语言===//
                String language= LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
                //===检查账号==//
                email=ed_email.getText().toString();
                pass=ed_pass.getText().toString();
                // Email is checked before password, and each empty field stops the login with its
                // own toast.
                if(email.length()==0){
                    ToastUtils.showShort(EmailLoginActivity.this,getResources().getString(R.string.toast_email_emty));
                    return;
                }
                if(pass.length()==0){
                    ToastUtils.showShort(EmailLoginActivity.this,getResources().getString(R.string.toast_pass_emty));
                    return;
                }
                // The policy checkbox is enforced only when the language code equals
                // Locale.CHINESE.getLanguage(); other languages skip it.
                if(language.equals(Locale.CHINESE.getLanguage())){   //中文才执行
                    if(!checkBox.isChecked()){
                        ToastUtils.showShort(EmailLoginActivity.this,getResources().getString(R.string.toast_agree_policy));
                        return;
                    }
                }
                //请求//
                Webinterface.getInstance().mobilelogin(email,pass, 1,null,language,this);
                // The dialog opened after the request is closed by the handler on a LOGIN reply,
                // on an error code, or on an empty reply.
                ProgressBarTextDialog.newinstance(this).showDialog(getResources().getString(R.string.loading),"",0);
                break;
            case R.id.login_email_btn_language:
                Intent intentl=new Intent();
                intentl.putExtra("flag",1);
                intentl.setClass(EmailLoginActivity.this,LanguageSetting.class);
                startActivity(intentl);
                break;
            case R.id.login_email_protocol:
                Intent intentweb=new Intent();
                intentweb.putExtra("title",getResources().getString(R.string.privacy_policy));
                // The policy page is a bundled asset, shown by WebviewActivity from the "title"
                // and "url" extras.
                String url="file:///android_asset/protocol.html";
                intentweb.putExtra("url",url);
                intentweb.setClass(EmailLoginActivity.this, WebviewActivity.class);
                startActivity(intentweb);
                break;
        }

    }

    //==Web==//

    @Override
    public void onRequestData(String data, int requestcode, int senderror) {
        // A negative senderror becomes the message's what, sending it to the default branch;
        // otherwise the request code picks the LOGIN or GETAPP case, with the raw reply as obj.
        if(senderror<0){
            mHandler.obtainMessage(senderror,data).sendToTarget();
        }else{
            LogUtils.i("LoginEmailActivity","邮箱登录返回的数据："+data);
            mHandler.obtainMessage(requestcode,data).sendToTarget();
        }
    }
}
