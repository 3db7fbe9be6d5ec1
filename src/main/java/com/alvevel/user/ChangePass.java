/*
 * Changes the account password. The toolbar's confirm item checks the three fields locally, sends
 * the old and new password through Webinterface.updatepass, and reacts to the reply. DataInit must
 * run before any confirm tap, because it loads the stored password for the current login mode and
 * the account id used in the request. Replies come back through onRequestData and are posted to
 * the handler. A status of 0 shows a dialog that clears the saved password and returns to the
 * matching login screen.
 */
package com.alvevel.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.EmailLoginActivity;
import com.alvevel.bluetoothlock.LoginActivity;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.TextSureDialog;

public class ChangePass extends BaseActivity implements Webinterface.Webcallback{
    private Toolbar toolbar;
    private Handler handler;
    private TextInputEditText ed_old,ed_confirm,ed_new;
    private TextInputLayout layout_old,layout_confirm,layout_new;
    /**
     * accountid and userpass are filled by DataInit; pass holds the new password from the last
     * confirm tap that got past the old-password checks. userpass stays null when the mode is
     * neither 0 nor 1, and then the old-password check can never succeed.
     */
    private String accountid,userpass,pass;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_change_pass);
        ViewInit();
        DataInit();
        // Created with no looper argument inside onCreate, so it is bound to the main thread.
        // handleMessage therefore updates views and shows dialogs there, whichever thread
        // onRequestData was called on.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String data= (String) msg.obj;
                // An empty or missing body is dropped without any feedback, including for negative
                // codes.
                if(data==null||data.length()==0)return;
                // what is either the request id or a negative code from onRequestData. Only 10
                // is parsed as a Response; every other value goes to setLoginStatus.
                if(msg.what==Webinterface.UPDATEPASS){
                    Response response= JSONObject.parseObject(data,Response.class);
                    int status=response.getStatus();
                    // Status 0 means the change succeeded; any other status is turned into a
                    // message by GetError.showErr and shown as a toast.
                    if(status==0){
                        final TextSureDialog dialog=new TextSureDialog(ChangePass.this);
                        dialog.setinit(getResources().getString(R.string.tips)
                                ,getResources().getString(R.string.change_pass_tips));
                        dialog.setOnPositiveListener(getResources().getString(R.string.confirm),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Closes the activities tracked by ActivityUtil, then wipes the
                                // stored password for the active login mode in both memory and
                                // FileUtils before opening that mode's login screen. With a mode
                                // other than 0 or 1, nothing is wiped and no login screen starts,
                                // but the dialog still closes.
                                ActivityUtil.getInstance().clearActivity();
                                int mode=MyApplication.getInstance().getMode();
                                if(mode==0){
                                    MyApplication.getInstance().setMobilepass("");
                                    FileUtils.getInstance().setInfo("mobilepass", "");
                                    startActivity(new Intent(ChangePass.this,LoginActivity.class));
                                }else if(mode==1){
                                    MyApplication.getInstance().setEmailpass("");
                                    FileUtils.getInstance().setInfo("emailpass", "");
                                    startActivity(new Intent(ChangePass.this,EmailLoginActivity.class));
                                }
                                dialog.dismiss();
                            }
                        });
                        // Not cancelable, so the user has to press confirm and go through the
                        // re-login step.
                        dialog.setCancelable(false);
                        dialog.show();
                    }else{
                        ToastUtils.showShort(ChangePass.this,GetError.showErr(status));
                    }
                }else {
                    setLoginStatus(msg.what);
                }
            }
        };
}

    /**
     * Binds the views, sets up toolbar navigation and the confirm menu, and adds watchers that
     * clear field errors.
     */
    private void ViewInit() {
        toolbar= (Toolbar) findViewById(R.id.title_toolbar);
        ed_old= (TextInputEditText)findViewById(R.id.user_change_oldpwd);
        ed_confirm= (TextInputEditText)findViewById(R.id.user_change_confirmpwd);
        ed_new= (TextInputEditText)findViewById(R.id.user_change_newpwd);
        layout_old= (TextInputLayout)findViewById(R.id.user_change_layout_oldpwd);
        layout_confirm= (TextInputLayout)findViewById(R.id.user_change_layout_confirmpwd);
        layout_new= (TextInputLayout)findViewById(R.id.user_change_layout_newpwd);
        TextView textView=(TextView)findViewById(R.id.title_toolbar_text);
        textView.setText(getResources().getString(R.string.change_pass));
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Checks run in a fixed order and stop at the first failure: old password at least
                // 3 characters, old equals the stored userpass, new at least 3 characters, new
                // equals confirmation, new differs from old. For example, with userpass "abc", old
                // "abc", new "abcd" and confirm "abcd" pass all five.
                String old=ed_old.getText().toString();
                if(old.length()<3){
                    layout_old.setError(getResources().getString(R.string.toast_pwd_less_than));
                    return false;
                }
                // The old password is verified locally against the value loaded in DataInit before
                // any request is sent; a mismatch only shows a toast, with no field error.
                if(!old.equals(userpass)){
                    ToastUtils.showShort(ChangePass.this,getResources().getString(R.string.toast_pass_verify_error));
                    return false;
                }
                pass=ed_new.getText().toString();
                String confirm=ed_confirm.getText().toString();
                if(pass.length()<3){
                    layout_new.setError(getResources().getString(R.string.toast_pwd_less_than));
                    return false;
                }
                if(!pass.equals(confirm)){
                    ToastUtils.showShort(ChangePass.this,getResources().getString(R.string.toast_pass_noright));
                    return false;
                }
                // old already equals userpass at this point, so this rejects reusing the current
                // password.
                if(old.equals(pass)){
                    ToastUtils.showShort(ChangePass.this,getResources().getString(R.string.toast_pass_old_new_noright));
                    return false;
                }
                // Sends the request with this activity as the callback; the reply arrives later in
                // onRequestData.
                Webinterface.getInstance().updatepass(accountid,old, pass,ChangePass.this);
                return false;
            }
        });

        // Typing in a field removes the error set on its layout by the confirm checks. The confirm
        // layout never gets an error set, since a mismatch is shown as a toast.
        ed_old.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout_old.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ed_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout_confirm.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ed_new.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout_new.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Mode 0 reads the mobile password and mode 1 the email password; the user id is turned into a
     * string for the request.
     */
    private void DataInit(){
        int mode=MyApplication.getInstance().getMode();
        if(mode==0){
            userpass= MyApplication.getInstance().getMobilepass();
        }else if(mode==1){
            userpass= MyApplication.getInstance().getEmailpass();
        }
        accountid= String.valueOf(MyApplication.getInstance().getUserid());
    }


    @Override
    public void onRequestData(String response, int flag,int code) {
        // Negative codes are posted as what unchanged. Otherwise the request id becomes what,
        // so only request 10 is treated as a change reply.
        if(code<0){
            handler.obtainMessage(code,response).sendToTarget();
        }else{
            LogUtils.i("ChangePass","修改密码返回的数据："+response);
            handler.obtainMessage(flag,response).sendToTarget();
        }
    }
}
