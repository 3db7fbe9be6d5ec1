/*
 * Shows the about screen: the installed version, a red dot when a newer version is already known,
 * links to web and asset pages, and an on-demand update check. A tap on the check row sends a
 * request through Webinterface with this activity as callback. onRequestData turns each reply into
 * a Message, and the Handler built in onCreate handles it on the thread that created it, so toasts
 * and dialogs run there. The Handler then either compares version codes and offers an update, or
 * passes the code to setLoginStatus. Known versions are cached in MyApplication, so a later visit
 * can show the dot without a request.
 */
package com.alvevel.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.data.AppData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.AppUtils;
import com.alvevel.tools.DensityUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.WebviewActivity;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.jauker.widget.BadgeView;

public class Aboutus extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback {

	private Toolbar toolbar;
	private TextView tv_version;
	private TextView tv_newver;
	private String localVer;
	private String newVer;
	private RelativeLayout re_about;
	private RelativeLayout re_check;
	private int localVerCode;
	private BadgeView badgeView;

	private LinearLayout re_user;

	private TextView tv_protocol;
	private TextView tv_privicy;

	private Handler handler;

	private String lan;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_about);
		// findInit must run before DataInit, because DataInit writes to re_user, tv_version and
		// tv_newver, which are only assigned in findInit.
		findInit();
		DataInit();
		handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
					// Code 24 is the app-info reply. Any other code is a login status.
					case Webinterface.GETAPP:
						String msgtext = (String) msg.obj;
						// A null, empty or literal "null" reply is dropped with no toast.
						if (msgtext == null || msgtext.length() == 0 || msgtext.equals("null")) {
							return;
						}
						if (msg.what < 0) {
							setLoginStatus(msg.what);
						} else {
							Response response = JSONObject.parseObject(msgtext, Response.class);
							int code = response.getStatus();
							String content;
							// Only status 0 with a non-zero sendPackage and non-null content
							// reaches the version check. Any other non-zero status is shown as a
							// GetError message.
							if (code == 0) {
								if (response.getSendPackage() != 0) {

									content = response.getContent();
									if (content != null) {

										Object jsonObject = JSONObject.parse(content);
										final AppData data = JSONObject.parseObject(jsonObject.toString(), AppData.class);
										final int ver_code = data.getVernum();
										newVer = data.getVer();
										// Saving the server version here lets DataInit show the
										// red dot the next time this screen opens, even without a
										// new check.
										MyApplication.getInstance().setNewVersion(newVer);
										MyApplication.getInstance().setNewVersionCode(ver_code);
										// With local code 12, a server code of 12 gives the
										// "already newest" toast and a server code of 13 opens the
										// update dialog.
										if (localVerCode >= ver_code) {
											ToastUtils.showShort(Aboutus.this, getResources().getString(R.string.toast_new_ver));
										} else {
											//提示更新
											final TextOneDialog textOneDialog=new TextOneDialog(Aboutus.this);
											textOneDialog.setinit(getResources().getString(R.string.version)+newVer+"  "+getResources().getString(R.string.update),data.getRemark());
											textOneDialog.setOnPositiveListener(getResources().getString(R.string.update_now), new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													// The dot is hidden only when the user chooses to
													// update now. Choosing later leaves it as it was.
													badgeView.setVisibility(View.GONE);
													AppUtils.launchAppDetail(AppUtils.getPackageName(),"");
													textOneDialog.dismiss();
												}
											});

											textOneDialog.setOnNegativeListener(getResources().getString(R.string.update_later), new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													textOneDialog.dismiss();
												}
											});
											textOneDialog.show();
										}
									}
								}
							} else {
								ToastUtils.showShort(Aboutus.this, GetError.showErr(code));
							}
						}
						break;
					default:
						// Every other what value, including the negative ids forwarded by
						// onRequestData, is treated as a login status.
						setLoginStatus(msg.what);
						break;
				}
			}
		};
	}

	private void findInit() {
		toolbar = (Toolbar) findViewById(R.id.title_toolbar);
		tv_version = (TextView) findViewById(R.id.menu_about_vernum);
		tv_newver = (TextView) findViewById(R.id.menu_about_newver);
		re_about = (RelativeLayout) findViewById(R.id.menu_about_reus);
		re_check = (RelativeLayout) findViewById(R.id.menu_about_rever);
		re_user = (LinearLayout) findViewById(R.id.menu_about_re_user);
		tv_protocol = (TextView) findViewById(R.id.menu_about_user_protocol);
		tv_privicy = (TextView) findViewById(R.id.menu_about_user_privacy);

		// All four clickable views share the onClick switch below, which tells them apart by view
		// id.
		re_about.setOnClickListener(this);
		re_check.setOnClickListener(this);
		tv_privicy.setOnClickListener(this);
		tv_protocol.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.title_toolbar_text);
		textView.setText(getResources().getString(R.string.about));

		toolbar.setNavigationIcon(R.mipmap.btn_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void DataInit() {

		lan = LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
		// The user-agreement and privacy row is shown only when the app language resolves to "zh".
		if (lan.equals("zh")) {
			re_user.setVisibility(View.VISIBLE);
		} else {
			re_user.setVisibility(View.GONE);
		}
		// An 8dp red dot with no text is attached to tv_newver. It starts hidden and is shown only
		// when a newer version code is known.
		badgeView = new BadgeView(this);
		badgeView.setTargetView(tv_newver);
		badgeView.setHeight((int) DensityUtils.dip2px(this, 8));
		badgeView.setWidth((int) DensityUtils.dip2px(this, 8));
		badgeView.setBackground((int) DensityUtils.dip2px(this, 8), Color.RED);
		badgeView.setText("");
		badgeView.setVisibility(View.GONE);
		localVer = MyApplication.getInstance().getLocalVersion();
		newVer = MyApplication.getInstance().getNewVersion();
		localVerCode = MyApplication.getInstance().getLocalVersionCode();
		if (localVer != null) {
			tv_version.setText(localVer);
		}

		// Both version names must be non-null. The dot is shown only when the stored new code is
		// greater, for example local 5 against stored 6.
		if (localVer != null && newVer != null) {
			if (localVerCode < MyApplication.getInstance().getNewVersionCode()) {
				tv_newver.setText(newVer);
				badgeView.setVisibility(View.VISIBLE);
			} else {
				tv_newver.setText("");
				badgeView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_about_reus:
				Intent intent = new Intent();
				intent.putExtra("title", getResources().getString(R.string.about_us));
				// The language picked in DataInit also chooses which about page is opened.
				if (lan.equals("zh")) {
					intent.putExtra("url", "https://vendor.example:5566/about/aboutus_zh.html");
				} else {
					intent.putExtra("url", "https://vendor.example:5566/about/aboutus_en.html");
				}


				intent.setClass(this, WebviewActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_about_rever:
				// Passes this activity as the callback, so the reply arrives in onRequestData.
				Webinterface.getInstance().getappinfo(lan, this);
				break;
			case R.id.menu_about_user_privacy:
				Intent intent2 = new Intent();
				intent2.putExtra("title", getResources().getString(R.string.privacy_policy));
				intent2.putExtra("url", "file:///android_asset/protocol.html");
				intent2.setClass(this, WebviewActivity.class);
				startActivity(intent2);
				break;
			case R.id.menu_about_user_protocol:
				Intent intent1 = new Intent();
				intent1.putExtra("title", getResources().getString(R.string.user_protocol));
				intent1.putExtra("url", "file:///android_asset/xieyi.html");
				intent1.setClass(this, WebviewActivity.class);
				startActivity(intent1);
				break;
			default:
				break;
		}

	}

	/**
	 * 处理网络请求返回的数据
	 */
	@Override
	public void onRequestData(String result, int type, int id) {
		// A negative id becomes the message code itself and so falls into the Handler's default
		// branch. Otherwise the request type decides the branch.
		if (id < 0) {
			handler.obtainMessage(id, result).sendToTarget();
		} else {
			LogUtils.i("AboutActivity","获取app信息的数据："+result);
			handler.obtainMessage(type, result).sendToTarget();
		}
	}
}
