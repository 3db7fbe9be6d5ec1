/*
 * Lets the user register a permanent key for a device again by giving a nickname, a numeric id of
 * at most 255, a role and a key method, plus a 3–12 character password when the method is
 * password. The confirm menu item validates these fields, packs them into a KeyData with authority
 * type 1 and sends it through Webinterface.adddevicekey with this activity as the callback.
 * onRequestData forwards each reply to a Handler. The Handler ignores empty or "null" text. For
 * the add-key tag, status 0 shows a toast and finishes with result code 4, and any other status
 * shows the mapped error. Every other message code goes to setLoginStatus.
 */
package com.alvevel.device;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.MyArraySpinnerAdapter;

public class KeyReregister extends BaseActivity implements AdapterView.OnItemSelectedListener, Webinterface.Webcallback {
    private Spinner user_spinner, key_spinner;
    private EditText ed_keyname, ed_keyid;
    private TextInputEditText ed_keypass;
    private TextInputLayout textInputLayout_pass;
    private Toolbar toolbar;
    private ArrayAdapter<String> mkeyadapter,mtypeadatper;
    /**
     * Taken from the "deviceid" extra and copied into the KeyData that is sent.
     */
    private String deviceid;
    /**
     * Built in onCreate on the main thread, so replies from the web callback update the UI on that
     * thread.
     */
    private Handler handler;
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_key_re_register);
        ViewInit();
        Intent intent=getIntent();
        deviceid=intent.getStringExtra("deviceid");
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String str=(String)msg.obj;
                // Empty, null or literal "null" replies are dropped without any feedback, even
                // when the message carries an error code.
                if (str==null||str.length()==0||str.equals("null")){
                    return;
                }
                // Only replies tagged ADDDEVICEKEY are parsed as a Response. Anything else,
                // including the negative error codes from onRequestData, goes to setLoginStatus.
                if (msg.what==Webinterface.ADDDEVICEKEY){
                    Response response= JSONObject.parseObject(str,Response.class);
                    int status=response.getStatus();
                    if (status==0){
                        ToastUtils.showShort(KeyReregister.this,getResources().getString(R.string.re_register_success));
                        // Result code 4 tells the calling screen that a key was registered.
                        setResult(4);
                        finish();
                    }else {
                        ToastUtils.showShort(KeyReregister.this,GetError.showErr(status));
                    }
                }else {
                    setLoginStatus(msg.what);
                }
            }
        };
    }

    private void ViewInit(){
        user_spinner=findViewById(R.id.device_key_re_register_user_spinner);
        key_spinner=findViewById(R.id.device_key_re_register_key_spinner);
        ed_keyname=findViewById(R.id.device_key_re_register_name);
        ed_keyid=findViewById(R.id.device_key_re_register_id);
        ed_keypass=findViewById(R.id.device_key_re_register_password);
        textInputLayout_pass=findViewById(R.id.device_key_re_register_repassword);
        toolbar=findViewById(R.id.title_toolbar);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_confirm);
        TextView title_text=findViewById(R.id.title_toolbar_text);
        title_text.setText(getResources().getString(R.string.re_register));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each check returns right after showing its message, so no request is sent while
                // any field is invalid.
                if (item.getItemId()==R.id.item_confirm){
                        String keyname=ed_keyname.getText().toString();
                        //判断昵称不能为空
                        if (keyname.length()==0){
                            ToastUtils.showShort(KeyReregister.this,getResources().getString(R.string.toast_nickname_emty));
                            return false;
                        }
                        //判断keyid是否为空
                        String sid=ed_keyid.getText().toString();
                        if (sid.length()==0){
                            ToastUtils.showShort(KeyReregister.this,getResources().getString(R.string.toast_keyid_emty));
                            return false;
                        }
                        //判断id是否大于255
                        if (Double.parseDouble(sid)>255){
                            ToastUtils.showShort(KeyReregister.this,getResources().getString(R.string.toast_keyid_value_error));
                            return false;
                        }
                        int user =user_spinner.getSelectedItemPosition();
                        int kpos=key_spinner.getSelectedItemPosition();
                        String pass=null;
                        // Position 1 of the key_type array is the password method, the only one
                        // that needs a value. Its length must be 3 to 12, and a bad length shows
                        // the error on the input layout instead of a toast.
                        if (kpos==1){
                            //验证密码长度
                            pass=ed_keypass.getText().toString();
                            if (pass.length()<3||pass.length()>12){
                                textInputLayout_pass.setError(getResources().getString(R.string.toast_pass_length));
                                return false;
                            }
                        }
                        // Role (0 admin, 1 general) and method position (0, 1, 2) combine into a
                        // key type code: admin gives 1, 5 or 8 and general gives 2, 6 or 9, the
                        // codes KeyDetail decodes. For example a general user with position 1
                        // gives 6.
                        int keytype=0;
                        if (user==0){
                            if (kpos==0){
                                keytype=1;
                            }else if (kpos==1){
                                keytype=5;
                            }else if (kpos==2){
                                keytype=8;
                            }

                        }else if (user==1){
                            if (kpos==0){
                                keytype=2;
                            }else if (kpos==1){
                                keytype=6;
                            }else if (kpos==2){
                                keytype=9;
                            }
                        }
                        int authid=Integer.parseInt(sid);
                        KeyData keyData=new KeyData();
                        keyData.setAuthorityid(authid);
                        // The account id is the signed-in user's id as a string. Kind 0 and
                        // authority type 1 mark the key as permanent.
                        keyData.setAccountid(String.valueOf(MyApplication.getInstance().getUserid()));
                        keyData.setKind((short) 0);
                        keyData.setDeviceid(deviceid);
                        keyData.setKeytype((short) keytype);
                        keyData.setAuthoritytype((short)1);
                        keyData.setTousername(keyname);
                        // Only password keys carry a key value; the other methods send it unset.
                        if (pass!=null){
                            keyData.setKeyvalue(pass);
                        }
                        // The request runs asynchronously, and its reply comes back through
                        // onRequestData.
                        Webinterface.getInstance().adddevicekey(keyData,KeyReregister.this);
                }
                // Returns false on every path, including after the request is sent.
                return false;
            }
        });
        // Index 0 is admin and index 1 is general user, the order the keytype mapping depends on.
        String[]userdata={getResources().getString(R.string.admin_user),getResources().getString(R.string.general_user)};
        mkeyadapter=new MyArraySpinnerAdapter(this,userdata,16,getResources().getColor(R.color.colorText),getResources().getColor(R.color.colorText));
        mtypeadatper=new MyArraySpinnerAdapter(this,getResources().getStringArray(R.array.key_type),16,getResources().getColor(R.color.colorText),getResources().getColor(R.color.colorText));
        // Only the key spinner gets the selection listener, which shows the password field when
        // the password method is chosen.
        key_spinner.setOnItemSelectedListener(this);

        user_spinner.setAdapter(mkeyadapter);
        key_spinner.setAdapter(mtypeadatper);
        ed_keypass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the length error set on confirm.
                textInputLayout_pass.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView.getId()==R.id.device_key_re_register_key_spinner){
            // Position 1 is the password method, the same position the confirm check uses to
            // require a password.
            if (i==1){
                textInputLayout_pass.setVisibility(View.VISIBLE);
            }else {
                textInputLayout_pass.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onRequestData(String data, int tag, int error) {
        // A negative error value is sent as the message code in place of the tag, so the Handler
        // passes it to setLoginStatus. Other replies are logged and sent under their request tag.
        if (error<0){
            handler.obtainMessage(error,data).sendToTarget();
        }else {
            LogUtils.i("KeyRregister","补登的数据："+data);
            handler.obtainMessage(tag,data).sendToTarget();
        }
    }
}
