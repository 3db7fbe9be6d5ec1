/*
 * Lets the user edit one device or account value, chosen by the integer "flag" extra in the
 * launching intent, and returns the new value to the caller. DataInit shows either the text row or
 * the masked offline-id row and pre-fills it. The toolbar confirm item checks the input and sends
 * one Webinterface request with this activity as callback. onRequestData hands each reply to the
 * main-thread handler, which parses a Response and, on status 0, sets a result intent and
 * finishes. The handler must exist before any reply arrives, which holds because requests are only
 * sent from the menu click.
 */
package com.alvevel.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.EditTextDialog;

public class DeviceinfoActivity extends BaseActivity implements Webinterface.Webcallback {
    private TextView tv_name, tv_title;
    private EditText editText, ed_lockid;
    private Toolbar toolbar;
    private CheckBox checkBox;
    private LinearLayout relockinfo, relockid;
    /**
     * flag picks the edited value (0 lock name, 1 offline id, 2 room, 3 user nickname, 4
     * authorization name); any other value, such as the default -1, leaves the form unfilled and
     * makes the confirm item send nothing.
     */
    private int flag, isshare;
    private String deviceid;
    private String devicename;
    private String offlineid;
    private String nickname;
    private String room;
    private String accountid;
    /**
     * Only read for flag 1: 1 demands a 7-character offline id, 0 demands 8, and any other value
     * skips the length check.
     */
    private short protocoltype;
    /**
     * Used only for flag 4, where it is passed to changedevicekey next to the new name.
     */
    private int authid;
    /**
     * Marshals web replies onto the thread that ran onCreate; its what field is either a
     * Webinterface request code or a negative status.
     */
    private Handler handler;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_set_info);
        // findInit must run first because DataInit writes text and visibility into the views it
        // binds.
        findInit();
        DataInit();
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the view and finish() calls below run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String str = (String) msg.obj;
                // Empty bodies and the literal text "null" are dropped before JSON parsing, so no
                // result is set for them.
                if (str == null || str.length() == 0 || str.equals("null"))
                    return;
                // Negative codes come from onRequestData when the web layer reports a failure
                // status, and go to setLoginStatus instead of being parsed.
                if (msg.what < 0) {
                    setLoginStatus(msg.what);
                    return;
                }
                Response response = JSONObject.parseObject(str, Response.class);
                int status = response.getStatus();
                switch (msg.what) {
                    // On success the saved devicename goes back with result code 1 and the
                    // original flag, so the caller can tell which field changed.
                    case Webinterface.SETDEVICENAME:
                        if (status == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("info", devicename);
                            intent.putExtra("flag", flag);
                            setResult(1, intent);
                            finish();
                        } else {
                            ToastUtils.showShort(DeviceinfoActivity.this, GetError.showErr(status));
                        }
                        break;
                    // Unlike the name branch this uses RESULT_OK, and the GetError toast after the
                    // if runs on success as well as failure.
                    case Webinterface.UPDATENICKNAME:
                        if (status == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("info", nickname);
                            intent.putExtra("flag", flag);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        ToastUtils.showShort(DeviceinfoActivity.this, GetError.showErr(status));
                        break;
                    case Webinterface.SETROOMNAME:
                        if (status == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("info", room);
                            intent.putExtra("flag", flag);
                            setResult(1, intent);
                            finish();
                        } else {
                            ToastUtils.showShort(DeviceinfoActivity.this, GetError.showErr(status));
                        }
                        break;
                    case Webinterface.UPDATEOFFDEVICEID:
                        if (status == 0) {
                            // A successful offline-id change zeroes the two long values stored
                            // under the device id plus each Constant key before returning.
                            FileUtils.getInstance().setLongData(deviceid + Constant.OFFLINE_LIMIT_TIME, 0L);
                            FileUtils.getInstance().setLongData(deviceid + Constant.OFFLINE_COUNT_TIME, 0L);
                            Intent intent = new Intent();
                            intent.putExtra("info", offlineid);
                            intent.putExtra("flag", flag);
                            setResult(1, intent);
                            finish();
                        }
                        ToastUtils.showShort(DeviceinfoActivity.this, GetError.showErr(status));
                        break;
                    // The reply for the flag 4 request carries only the new name under "authname",
                    // with no flag extra.
                    case Webinterface.CHANGEKEY:
                        if (status == 0) {
                            Intent intent = new Intent();
                            intent.putExtra("authname", devicename);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        ToastUtils.showShort(DeviceinfoActivity.this, GetError.showErr(status));
                        break;
                }
            }
        };
    }

    /**
     * Binds the views and installs the back, confirm, checkbox and dialog listeners; it reads no
     * intent data, so the fields it uses in the listeners are filled later by DataInit.
     */
    private void findInit() {
        toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        tv_name = (TextView) findViewById(R.id.device_set_info_text);
        editText = (EditText) findViewById(R.id.device_set_info_textinfo);
        ed_lockid = (EditText) findViewById(R.id.device_set_info_offlineid);
        checkBox = (CheckBox) findViewById(R.id.device_set_info_cb);
        relockid = (LinearLayout) findViewById(R.id.device_set_info_relockid);
        relockinfo = (LinearLayout) findViewById(R.id.device_set_info_relockinfo);
        tv_title = (TextView) findViewById(R.id.title_toolbar_text);

        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_confirm);
        // Each branch reads its field from the view, rejects bad input with a toast, stores the
        // value in a field for the handler to return, and starts one web request.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (flag == 0) {
                    devicename = editText.getText().toString();
                    if (devicename.length() == 0) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_lock_nickname_emty));
                        return false;
                    }
                    Webinterface.getInstance().setdevicename(accountid, deviceid, devicename, isshare, DeviceinfoActivity.this);
                } else if (flag == 1) {
                    offlineid = ed_lockid.getText().toString();
                    // For example, with protocoltype 1 the input "1234567" passes and "12345678"
                    // is rejected; with protocoltype 0 only 8 characters pass.
                    if (protocoltype == 1 && offlineid.length() != 7) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_offlineid_emty7));
                        return false;
                    } else if (protocoltype == 0 && offlineid.length() != 8) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_offlineid_emty));
                        return false;
                    }
                    Webinterface.getInstance().updateoffdeviceid(accountid, deviceid, offlineid, DeviceinfoActivity.this);
                } else if (flag == 2) {
                    room = editText.getText().toString();
                    if (room.length() == 0) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_room_emty));
                        return false;
                    }
                    Webinterface.getInstance().setroomname(accountid, deviceid, room, DeviceinfoActivity.this);
                } else if (flag == 3) {
                    nickname = editText.getText().toString();
                    if (nickname.length() == 0) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_user_nickname_emty));
                        return false;
                    }
                    // The nickname request is keyed by the signed-in user id, not by deviceid.
                    Webinterface.getInstance().updatenickname(String.valueOf(MyApplication.getInstance().getUserid()), nickname, DeviceinfoActivity.this);
                } else if (flag == 4) {
                    devicename = editText.getText().toString();
                    if (devicename.length() == 0) {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_user_nickname_emty));
                        return false;
                    }
                    // The two null arguments are passed as given; only the user id, device id,
                    // authid and new name come from this screen.
                    Webinterface.getInstance().changedevicekey(String.valueOf(MyApplication.getInstance().getUserid()), deviceid, authid, devicename, null, null, DeviceinfoActivity.this);
                }
                // The click is never reported as consumed; the outcome arrives later through
                // onRequestData.
                return false;
            }
        });


        // Shows the offline id in plain text while checked and masks it when unchecked.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ed_lockid.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    ed_lockid.setSelection(ed_lockid.length());
                } else {
                    ed_lockid.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ed_lockid.setSelection(ed_lockid.length());
                }
            }
        });

        final EditTextDialog editTextDialog = new EditTextDialog(this);
        editTextDialog.init(getResources().getString(R.string.tips), getResources().getString(R.string.operation_verify_tips), "");
        editTextDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String input = editTextDialog.getEditText();
                int mode = MyApplication.getInstance().getMode();
                if (mode == 0) {
                    if (input.equals(MyApplication.getInstance().getMobilepass())) {
                        ed_lockid.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        editTextDialog.dismiss();
                        return;
                    } else {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_pass_verify_error));
                    }
                } else if (mode == 1) {
                    if (input.equals(MyApplication.getInstance().getEmailpass())) {
                        ed_lockid.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        editTextDialog.dismiss();
                        return;
                    } else {
                        ToastUtils.showShort(DeviceinfoActivity.this, getResources().getString(R.string.toast_pass_verify_error));
                    }
                }
                ed_lockid.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

    }

    /**
     * Reads the intent extras into fields and sets up the one layout row that matches flag.
     */
    private void DataInit() {
        accountid = String.valueOf(MyApplication.getInstance().getUserid());
        Intent intent = getIntent();
        // A missing flag gives -1, which matches no branch, so both rows keep their layout-defined
        // visibility.
        flag = intent.getIntExtra("flag", -1);
        deviceid = intent.getStringExtra("deviceid");
        // isshare is read as a short extra with default -1 and is only passed on by the flag 0
        // request.
        isshare = intent.getShortExtra("isshare", (short) -1);
        if (flag == 0) {
            relockinfo.setVisibility(View.VISIBLE);
            relockid.setVisibility(View.GONE);
            devicename = intent.getStringExtra("devicename");
            tv_title.setText(getResources().getString(R.string.setlockname));
            tv_name.setText(getResources().getString(R.string.lockname));
            editText.setHint(getResources().getString(R.string.locknamehint));
            editText.setText(devicename);
        } else if (flag == 1) {
            relockinfo.setVisibility(View.GONE);
            relockid.setVisibility(View.VISIBLE);
            offlineid = intent.getStringExtra("offlineid");
            // A missing protocoltype defaults to 0, which means the 8-character rule at confirm
            // time.
            protocoltype = intent.getShortExtra("protocoltype", (short) 0);
            tv_title.setText(getResources().getString(R.string.setofflineid));
            // The offline id starts masked, which matches the unchecked state of the show
            // checkbox.
            ed_lockid.setTransformationMethod(PasswordTransformationMethod.getInstance());
            ed_lockid.setText(offlineid);
            ed_lockid.setSelection(ed_lockid.length());
        } else if (flag == 2) {
            relockinfo.setVisibility(View.VISIBLE);
            relockid.setVisibility(View.GONE);
            room = intent.getStringExtra("roomnum");
            tv_title.setText(getResources().getString(R.string.setroomnum));
            tv_name.setText(getResources().getString(R.string.roomnum));
            editText.setHint(getResources().getString(R.string.locknamehint));
            editText.setText(room);
        } else if (flag == 3) {
            relockinfo.setVisibility(View.VISIBLE);
            relockid.setVisibility(View.GONE);
            nickname = intent.getStringExtra("nickname");
            tv_title.setText(getResources().getString(R.string.setnickname));
            tv_name.setText(getResources().getString(R.string.user_nickname));
            editText.setHint(getResources().getString(R.string.locknamehint));
            editText.setText(nickname);
        } else if (flag == 4) {
            relockinfo.setVisibility(View.VISIBLE);
            relockid.setVisibility(View.GONE);
            devicename = intent.getStringExtra("authname");
            // A missing authid defaults to 0.
            authid = intent.getIntExtra("authid", 0);
            tv_title.setText(getResources().getString(R.string.setauthname));
            tv_name.setText(getResources().getString(R.string.authname));
            editText.setHint(getResources().getString(R.string.locknamehint));
            editText.setText(devicename);
        }
    }

    @Override
    public void onRequestData(String data, int flag, int status) {
        if (status < 0) {
            // For a failure the status itself becomes the message code, so the request code is
            // lost and the handler only sees the negative value.
            Message message = handler.obtainMessage(status, data);
            message.sendToTarget();
        } else {
            LogUtils.i("DeviceinfoActivity","设备信息的数据："+data);
            Message message = handler.obtainMessage(flag, data);
            message.sendToTarget();
        }
    }

}
