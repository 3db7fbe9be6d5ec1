/*
 * Edits a lock's address. The text field starts with the address from the launching intent, and
 * the confirm item sends the field's text with the user id and deviceid through
 * Webinterface.setlockaddress. The reply comes to onRequestData and is posted to the handler. The
 * handler parses a SETLOCKADDRESS reply as a Response; on status 0 it returns flag 3 and the new
 * address with result code 1, then finishes. Other message codes go to setLoginStatus, and a
 * nonzero status shows the GetError text.
 */
package com.alvevel.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;

public class DeviceAddAddress extends BaseActivity implements
		Webinterface.Webcallback {
	private EditText editText;
	private Toolbar toolbar;
	private Handler handler;
	private String address, deviceid;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add_address);
		editText = (EditText) findViewById(R.id.device_add_adddress_ed);
		toolbar = (Toolbar) findViewById(R.id.title_toolbar);
		((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.add_manager));
		toolbar.setNavigationIcon(R.mipmap.btn_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.inflateMenu(R.menu.menu_confirm);// 设置右上角的填充菜单
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Read when the item is tapped and stored in the field, because the handler
				// returns this value once the server accepts it.
				address = editText.getText().toString();
				Webinterface.getInstance().setlockaddress(String.valueOf(MyApplication.getInstance().getUserid()),
						deviceid, address, DeviceAddAddress.this);
				return false;
			}
		});
		Intent intent = getIntent();
		deviceid = intent.getStringExtra("deviceid");
		address = intent.getStringExtra("address");
		editText.setText(address);
		// Moves the cursor to the end of the prefilled text; skipped when the intent carried no
		// address.
		if(address!=null) {
			editText.setSelection(address.length());
		}
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = (String) msg.obj;
				// A null or empty reply, or the literal text "null", is dropped without any
				// message.
				if (result == null || result.length() == 0 || result.equals("null")) {
					return;
				}
				if (msg.what != Webinterface.SETLOCKADDRESS) {
					setLoginStatus(msg.what);
				} else {
					Response response = JSONObject.parseObject(result,
							Response.class);
					int status = response.getStatus();
					if (status == 0) {
						Intent intent = new Intent();
						intent.putExtra("flag", 3);
						intent.putExtra("info", address);
						setResult(1, intent);
						finish();
					} else {
						ToastUtils.showShort(DeviceAddAddress.this, GetError.showErr(status));
						return;
					}
				}
			}
		};

	}

	@Override
	public void onRequestData(String data, int tag, int flag) {
		// A negative flag becomes the message code and so reaches setLoginStatus. Otherwise the
		// request tag decides the handler branch.
		if (flag < 0) {
			handler.obtainMessage(flag, data).sendToTarget();
		} else {
			LogUtils.i("DeviceAddAddress", "设置地址的数据：" + data);
			handler.obtainMessage(tag, data).sendToTarget();
		}
	}

}
