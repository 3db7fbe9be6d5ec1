/*
 * Shows the details of one lock key handed in by the launching screen and passes delete, clear and
 * rename requests back out. onCreate binds views in ViewInit, then DataInit reads the KeyData and
 * protocol type from the Intent and fills the labels, so views must be bound before any data is
 * shown. onClick opens confirm dialogs that end the screen with result code 2 (delete) or 3
 * (clear) plus the key's identifiers. It reveals the stored key value only after the account's
 * operation password is entered, and starts DeviceinfoActivity for a rename whose reply
 * onActivityResult writes back into the label and the KeyData.
 */
package com.alvevel.device;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.EditTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

import java.util.Date;

public class KeyDetail extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private TextView tv_user;
    private TextView tv_type;
    private TextView tv_id;
    private TextView tv_create;
    private TextView tv_validity;
    private TextView tv_pass;
    private TextView tv_nickname;
    private LinearLayout re_validity;
    private LinearLayout re_pass;
    private CheckBox cb_pass;
    private Button bt_clear;
    private Button bt_delete;
    /**
     * Key being shown, taken from the "keydata" extra; DataInit dereferences it at once, so the
     * launching screen must always supply it. Its tousername is replaced after a successful
     * rename.
     */
    private KeyData keyData;
    /**
     * Taken from the "protocoltype" short extra, or 0 when the extra is absent; only the delete
     * handler reads it, to choose how the key type is translated.
     */
    private int protocoltype;
    private RelativeLayout re_changename;
    /**
     * Becomes true once the operation password has been entered correctly, so later reveals of the
     * key value skip the password dialog; only DataInit resets it.
     */
    private boolean isverify;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_key_detail);
        // ViewInit must run before DataInit, because DataInit writes into the view fields that
        // ViewInit binds.
        ViewInit();
        DataInit();
    }

    private void ViewInit(){
        toolbar= findViewById(R.id.title_toolbar);
        tv_nickname=findViewById(R.id.device_key_detail_nickname);
        tv_user=findViewById(R.id.device_key_detail_user);
        tv_type=findViewById(R.id.device_key_detail_keytype);
        tv_id=findViewById(R.id.device_key_detail_id);
        tv_create=findViewById(R.id.device_key_detail_createtime);
        tv_validity=findViewById(R.id.device_key_detail_validity);
        tv_pass=findViewById(R.id.device_key_detail_password);
        cb_pass=findViewById(R.id.device_key_detail_password_cbox);
        re_pass=findViewById(R.id.device_key_detail_repassword);
        re_validity=findViewById(R.id.device_key_detail_retime);
        bt_clear=findViewById(R.id.device_key_detail_btclear);
        bt_delete=findViewById(R.id.device_key_detail_btdelete);
        re_changename=findViewById(R.id.device_key_detail_btchangename);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back finishes without setting a result, so the caller sees the default
                // cancelled result.
                finish();
            }
        });
        // All four clickable views share the activity's onClick, which tells them apart by view
        // id.
        bt_delete.setOnClickListener(this);
        bt_clear.setOnClickListener(this);
        cb_pass.setOnClickListener(this);
        re_changename.setOnClickListener(this);
    }

    private void DataInit(){
        TextView textView=findViewById(R.id.title_toolbar_text);
        textView.setText(getResources().getString(R.string.key_detail));
        Intent intent = getIntent();
        keyData = (KeyData) intent.getSerializableExtra("keydata");
        protocoltype = intent.getShortExtra("protocoltype", (short) 0);
        short authoritytype = keyData.getAuthoritytype();
        short keytype = keyData.getKeytype();
        isverify=false;
        //授权是临时的 可以判断钥匙类型
        if (authoritytype == 0) {
            // Only temporary keys show the validity row, printed as start~end. Either side is left
            // empty when DataUtils returns no date, so a missing end time gives "start~".
            re_validity.setVisibility(View.VISIBLE);
            Date starttime = DataUtils.getDateTime(keyData.getStarttime());
            Date endtime = DataUtils.getDateTime(keyData.getEndtime());
            String startstr="";
            String endstr="";
            if (starttime!=null){
                startstr=DataUtils.getDateTimeCommon(starttime);
            }
            if (endtime!=null){
                endstr=DataUtils.getDateTimeCommon(endtime);
            }
            tv_validity.setText(startstr+"~"+endstr);
            tv_user.setText(getResources().getString(R.string.temporary_user));
            // For temporary keys the key type alone picks the method label: 3 fingerprint, 7
            // password, 10 card. Any other value leaves the type text as the layout set it.
            if (keytype == 3) {
                tv_type.setText(getResources().getString(R.string.finger_user));
            } else if (keytype == 7) {
                tv_type.setText(getResources().getString(R.string.pass_user));
            } else if (keytype == 10) {
                tv_type.setText(getResources().getString(R.string.card_user));
            }
        } else {
            re_validity.setVisibility(View.GONE);
            // For other authority types one code carries both role and method: 1, 5, 8 and 11 mean
            // admin, and 2, 6, 9 and 12 mean general user. Codes 1–2 are fingerprint, 5–6
            // password, and 8–9 and 11–12 card. Unlisted codes leave both labels unchanged.
            switch (keytype) {
                case 1:
                    tv_user.setText(getResources().getString(R.string.admin_user));
                    tv_type.setText(getResources().getString(R.string.finger_user));
                    break;
                case 2:
                    tv_user.setText(getResources().getString(R.string.general_user));
                    tv_type.setText(getResources().getString(R.string.finger_user));
                    break;
                case 5:
                    tv_user.setText(getResources().getString(R.string.admin_user));
                    tv_type.setText(getResources().getString(R.string.pass_user));
                    break;
                case 6:
                    tv_user.setText(getResources().getString(R.string.general_user));
                    tv_type.setText(getResources().getString(R.string.pass_user));
                    break;
                case 8:
                    tv_user.setText(getResources().getString(R.string.admin_user));
                    tv_type.setText(getResources().getString(R.string.card_user));
                    break;
                case 9:
                    tv_user.setText(getResources().getString(R.string.general_user));
                    tv_type.setText(getResources().getString(R.string.card_user));
                    break;
                case 11:
                    tv_user.setText(getResources().getString(R.string.admin_user));
                    tv_type.setText(getResources().getString(R.string.card_user));
                    break;
                case 12:
                    tv_user.setText(getResources().getString(R.string.general_user));
                    tv_type.setText(getResources().getString(R.string.card_user));
                    break;
            }
        }
        // The password row is hidden here for every key, whatever its type.
        re_pass.setVisibility(View.GONE);
        tv_nickname.setText(keyData.getTousername());
        // The creation time is turned into a string and parsed back into a Date before being
        // formatted for display.
        Date date = DataUtils.getDatetimeFormat(DataUtils.getDatetimeStr(keyData.getCreatetime()));
        String cdata = DataUtils.getDateTimeCommon(date);
        tv_create.setText(cdata);
        // Left-pads the authority id with zeros to at least three characters, so 7 becomes "007"
        // and 42 becomes "042"; ids of three or more digits show as they are.
        String strid=String.valueOf(keyData.getAuthorityid());
        while (strid.length()<3){
            strid="0"+strid;
        }
        tv_id.setText(strid);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.device_key_detail_btdelete:
                final TextOneDialog textDialog=new TextOneDialog(KeyDetail.this);
                textDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.delete_key_tips));
                textDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int authid = keyData.getAuthorityid();
                        short keytype = keyData.getKeytype();
                        Integer type=null;
                        // With protocol type 1 the stored key type is sent unchanged up to 3 and
                        // one lower above 3. For example 5 becomes 4 and 3 stays 3.
                        if (protocoltype ==1) {
                            if (keytype > 3) {
                                type = (int) keytype - 1;
                            }else{
                                type=(int)keytype;
                            }
                        } else {
                            // For other protocols every temporary key (authority 0) maps to 5.
                            // Permanent keys (authority 1) map fingerprint codes 1–2 to 8,
                            // password codes 5–6 to 1 and card codes 8–9 to 2. Any other
                            // combination, such as card codes 11–12, leaves type null.
                            if (keyData.getAuthoritytype() == 0) {
                                type = 5;
                            } else if (keyData.getAuthoritytype() == 1) {
                                if (keytype == 1 || keytype == 2) {
                                    type = 8;
                                } else if (keytype == 5 || keytype == 6) {
                                    type = 1;
                                } else if (keytype == 8 || keytype == 9) {
                                    type = 2;
                                }

                            }
                        }


                        // Only a resolved type closes the screen with result code 2, carrying
                        // authid, type and the key's record id. When type is null the dialog
                        // closes and the activity stays open.
                        if (type != null) {
                            Intent intent=new Intent();
                            intent.putExtra("authid", authid);
                            intent.putExtra("type",type);
                            intent.putExtra("id",keyData.getId());
                            setResult(2,intent);
                            finish();
                        }
                        textDialog.dismiss();
                    }
                });
                textDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textDialog.dismiss();
                    }
                });
                textDialog.show();
                break;
            case R.id.device_key_detail_btclear:
                final TextOneDialog textOneDialog=new TextOneDialog(KeyDetail.this);
                textOneDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.clear_key_tips));
                textOneDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing needs only the record id and returns result code 3. The actual
                        // clearing is left to the activity that receives the result.
                        Intent intent=new Intent();
                        intent.putExtra("id",keyData.getId());
                        setResult(3,intent);
                        finish();
                        textOneDialog.dismiss();
                    }
                });
                textOneDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        textOneDialog.dismiss();
                    }
                });
                textOneDialog.show();
                break;
            case R.id.device_key_detail_password_cbox:
                // isChecked already holds the new state when the click listener runs, so checked
                // means the user asked to reveal the value.
                if (cb_pass.isChecked()){
                    //显示密码
                    if (!isverify){
                        //验证操作密码
                        final EditTextDialog editTextDialog=new EditTextDialog(KeyDetail.this);
                        editTextDialog.init(getResources().getString(R.string.verify_oper),getResources().getString(R.string.operation_verify_tips),"");
                        editTextDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String operationpass=editTextDialog.getEditText();
                                // The mode chooses which stored password the entry is compared
                                // with: 0 uses the mobile password and 1 the email password, so
                                // any other mode never matches. A wrong entry shows a toast and
                                // leaves the dialog open for another try.
                                int modei= MyApplication.getInstance().getMode();
                                if ((modei==0&&operationpass.equals(MyApplication.getInstance().getMobilepass()))||(modei==1&&operationpass.equals(MyApplication.getInstance().getEmailpass()))){
                                    tv_pass.setText(keyData.getKeyvalue());
                                    cb_pass.setText(getResources().getString(R.string.hide));
                                    isverify=true;
                                    editTextDialog.dismiss();
                                }else {
                                    ToastUtils.showShort(KeyDetail.this,getResources().getString(R.string.toast_pass_verify_error));
                                }
                            }
                        });
                        editTextDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling unchecks the box again, so it does not suggest the
                                // value is shown while it stays masked.
                                cb_pass.setChecked(false);
                                editTextDialog.dismiss();
                            }
                        });
                        editTextDialog.show();
                    }else {
                        // Once verified, the value is revealed again without asking.
                        tv_pass.setText(keyData.getKeyvalue());
                        cb_pass.setText(getResources().getString(R.string.hide));
                    }
                }else {
                    // Unchecking masks the value with a fixed eight asterisks, whatever the real
                    // length is.
                    tv_pass.setText("********");
                    cb_pass.setText(getResources().getString(R.string.check));
                }
                break;
            case R.id.device_key_detail_btchangename:
                Intent intent=new Intent();
                // Flag 4, with the current name, device id and authority id, asks
                // DeviceinfoActivity for a rename. Request code 1 sends its reply to
                // onActivityResult.
                intent.putExtra("flag",4);
                intent.putExtra("authname",keyData.getTousername());
                intent.putExtra("deviceid",keyData.getDeviceid());
                intent.putExtra("authid",keyData.getAuthorityid());
                intent.setClass(KeyDetail.this,DeviceinfoActivity.class);
                startActivityForResult(intent,1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode){
            case 1:
                // Only an OK result with a non-null "authname" updates both the label and keyData,
                // so a second rename starts from the new name.
                if (resultCode==RESULT_OK){
                    String name = data.getStringExtra("authname");
                    if (name!=null){
                        tv_nickname.setText(name);
                        keyData.setTousername(name);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
