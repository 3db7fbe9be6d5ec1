/*
 * Lets the user grant, edit or remove another account's access to a device. The intent supplies a
 * title, the device id and an optional existing authorization record. Whether that record is
 * present decides between add mode and edit mode. Clicks choose permanent or temporary access and
 * pick the start and end times, and save or remove send a request through Webinterface. Replies
 * come back through onRequestData and are posted to a handler, which closes the progress dialog.
 * On status 0 the handler sets result 1 and finishes; otherwise it shows an error toast.
 */
package com.alvevel.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.AuthorizeData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.DateTimePickerPopWin;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;
import com.alvevel.viewtools.dialogbar.TextOneDialog;

import java.util.Calendar;
import java.util.Date;

public class AddAuthorizeActivity extends BaseActivity implements
		View.OnClickListener, Webinterface.Webcallback {
	private Toolbar toolbar;
	private ImageView iv_permer, iv_tempor;
	private LinearLayout re_tempor, re_permer, re_datetime, re_bdate, re_edate,
			re_remove, re_save;
	private TextView tv_btime, tv_etime;
	private EditText ed_account;
	private Switch sw_key;
	private View remove_line;
	/**
	 * Both stay null for permanent access; temporary access needs both set before saving.
	 */
	private Date fromtime, untiltime;
	/**
	 * 0 means permanent and 1 means temporary; these are the only values the code assigns.
	 */
	private int usertype;
	private Handler handler;
	private String deviceid, accountid, lan;
	/**
	 * Null in add mode, and otherwise the record being edited; several click paths branch on this.
	 */
	private AuthorizeData data;

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_authorize_add);
		findInit();
		DataInit();
		// Created on the thread running onCreate, so the UI work in handleMessage runs on that
		// thread, whatever thread delivers the web callback.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// The progress dialog is closed first, so it also goes away for empty replies and
				// error replies.
				ProgressBarTextDialog.newinstance(AddAuthorizeActivity.this)
						.dismissDialog();
				int errstatus;
				String json = (String) msg.obj;

				// Empty replies, or the text null, are ignored and leave the screen open.
				if (json == null || json.length() == 0 || json.equals("null")) {
				} else {

					// Negative message codes carry the failure status from onRequestData and go to
					// setLoginStatus before any JSON parsing.
					if (msg.what < 0) {
						setLoginStatus(msg.what);
						return;
					}
					errstatus = JSONObject.parseObject(json, Response.class)
							.getStatus();

					switch (msg.what) {

					case Webinterface.SHAREDEVICE:
						if (errstatus == 0) {
							// Result 1 tells the calling screen that the share list changed; the
							// share, delete and update cases all handle success this way.
							setResult(1);
							finish();
						} else {
							ToastUtils.showShort(AddAuthorizeActivity.this,
									GetError.showErr(errstatus));
						}

						break;

					case Webinterface.DELSHAREDEVICE:
						if (errstatus == 0) {
							setResult(1);
							finish();
						} else {
							ToastUtils.showShort(AddAuthorizeActivity.this,
									GetError.showErr(errstatus));
						}
						break;

					case Webinterface.UPDATESHAREDEVICE:
						if (errstatus == 0) {
							setResult(1);
							finish();
						} else {
							ToastUtils.showShort(AddAuthorizeActivity.this,
									GetError.showErr(errstatus));
						}
						break;
					default:
						break;
					}
				}
			}
		};
	}

	private void findInit() {

		toolbar = (Toolbar) findViewById(R.id.title_toolbar);
		iv_permer = (ImageView) findViewById(R.id.device_authorize_perman_img);
		iv_tempor = (ImageView) findViewById(R.id.device_authorize_tempory_img);
		re_tempor = (LinearLayout) findViewById(R.id.device_authorize_retempory);
		re_permer = (LinearLayout) findViewById(R.id.device_authorize_reperman);
		re_datetime = (LinearLayout) findViewById(R.id.device_authorize_redatetime);
		re_bdate = (LinearLayout) findViewById(R.id.device_authorize_refrom);
		re_edate = (LinearLayout) findViewById(R.id.device_authorize_reuntil);
		tv_btime = (TextView) findViewById(R.id.device_authorize_from);
		tv_etime = (TextView) findViewById(R.id.device_authorize_until);
		ed_account = (EditText) findViewById(R.id.device_authorize_shareuser);
		sw_key = (Switch) findViewById(R.id.device_authorize_switch);
		re_remove = (LinearLayout) findViewById(R.id.device_authorize_reremove);
		re_save = (LinearLayout) findViewById(R.id.device_authorize_resave);
		remove_line = (View) findViewById(R.id.device_authorize_reremove_line);

		toolbar.setNavigationIcon(R.mipmap.btn_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		re_bdate.setOnClickListener(this);
		re_edate.setOnClickListener(this);
		re_permer.setOnClickListener(this);
		re_tempor.setOnClickListener(this);
		re_remove.setOnClickListener(this);
		re_save.setOnClickListener(this);
	}

	/**
	 * Runs before the handler exists, so it only sets up views and state and sends no request.
	 */
	private void DataInit() {

		Intent intent = this.getIntent();
		String title = intent.getStringExtra("title");
		deviceid = intent.getStringExtra("deviceid");
		lan = LanguageUtils.getlocale(MyApplication.getInstance()
				.getLanguage());
		accountid = String.valueOf(MyApplication.getInstance().getUserid());
        // Starts as permanent; the record's dates below may switch it to temporary.
        usertype=0;

		data = (AuthorizeData) intent.getSerializableExtra("authorizedata");

		if (data == null) {
			// 添加用户界面
			ed_account.setEnabled(true);
			re_remove.setVisibility(View.GONE);
			remove_line.setVisibility(View.GONE);

		} else {

			// 授权用户界面
			remove_line.setVisibility(View.VISIBLE);
			re_remove.setVisibility(View.VISIBLE);
			// In edit mode the account cannot be changed; only mode, times and the switch can be
			// updated.
			ed_account.setEnabled(false);
			// 授权用户
			Date mfromtime = data.getStarttime();
			Date muntiltime = data.getEndtime();
			// Access counts as permanent only when both dates are null. If just one is null, the
			// record still opens as temporary, and the missing date takes the temporary default
			// (from now, until a day later).
			if ((mfromtime == null) && (muntiltime == null)) {

				// 初始化数据日期
				iv_permer.setVisibility(View.VISIBLE);
				iv_tempor.setVisibility(View.INVISIBLE);
				usertype = 0;
				re_datetime.setVisibility(View.GONE);
			} else {
				iv_tempor.setVisibility(View.VISIBLE);
				iv_permer.setVisibility(View.INVISIBLE);
				usertype = 1;
				re_datetime.setVisibility(View.VISIBLE);
				this.fromtime = mfromtime != null ? mfromtime : new Date();
				this.untiltime = muntiltime != null ? muntiltime : new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
				tv_btime.setText(DataUtils.getDatetimeStrmmCommon(fromtime));
				tv_etime.setText(DataUtils.getDatetimeStrmmCommon(untiltime));

			}
			// A record with no mobile number shows its email instead.
			String mobile = data.getAuthoritymobile();
			if (mobile == null) {
				// 显示邮箱
				ed_account.setText(data.getAuthorityemail());

			} else {
				// 显示手机号
				ed_account.setText(mobile);

			}

			// Only the value 0x01 turns the switch on; any other value leaves it off.
			if (data.getOperkey() == 0x01) {
				sw_key.setChecked(true);

			} else {
				sw_key.setChecked(false);
			}
		}
		((TextView) findViewById(R.id.title_toolbar_text)).setText(title);
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.device_authorize_reperman:
			// 设置永久
			iv_permer.setVisibility(View.VISIBLE);
			iv_tempor.setVisibility(View.INVISIBLE);
			re_datetime.setVisibility(View.GONE);
			// Clearing both times keeps the invariant that permanent access has no dates.
			usertype = 0;
			fromtime = null;
			untiltime = null;
			break;
		case R.id.device_authorize_retempory:
			// 设置用户临时
			iv_permer.setVisibility(View.INVISIBLE);
			iv_tempor.setVisibility(View.VISIBLE);
			re_datetime.setVisibility(View.VISIBLE);
			usertype = 1;
			// 初始化起始时间
			if (fromtime == null)
				fromtime = new Date();
			// An earlier start time is kept, but the end time below is always reset to the current
			// time plus one day, even if an end had already been picked.
			tv_btime.setText(DataUtils.getDatetimeStrmmCommon(fromtime));
			// 初始化终止时间再加一天
			Calendar cals = Calendar.getInstance();
			cals.add(Calendar.DATE, 1);
			untiltime = cals.getTime();
			tv_etime.setText(DataUtils.getDatetimeStrmmCommon(untiltime));
			break;
		// Code 0 targets the start time and code 1 the end time; openDateTimePicker writes back by
		// this code.
		case R.id.device_authorize_refrom:
			// 弹出起始时间
			openDateTimePicker(0, fromtime);
			break;
		case R.id.device_authorize_reuntil:
			openDateTimePicker(1, untiltime);
			break;
		case R.id.device_authorize_reremove:
			// 弹出询问是否删除
			final TextOneDialog dialog = new TextOneDialog(
					AddAuthorizeActivity.this);
			dialog.setinit(getResources().getString(R.string.remove_guest),
					getResources().getString(R.string.authorize_delete_tips));
			dialog.setOnPositiveListener(
					getResources().getString(R.string.confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The remove row is only visible in edit mode, so data is non-null
							// when this runs.
							Webinterface.getInstance().cancelsharedevice(
									accountid, data.getId(), deviceid,
									AddAuthorizeActivity.this);
							ProgressBarTextDialog
									.newinstance(AddAuthorizeActivity.this)
									.showDialog(
											getResources().getString(
													R.string.sending_data), "",
											0);
							// The dialog closes right after the request is sent; the progress
							// dialog stays until the handler receives the reply.
							dialog.dismiss();

						}
					});
			dialog.setOnNegativeListener(

			getResources().getString(R.string.cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

						}
					});
			dialog.show();

			break;

		case R.id.device_authorize_resave:
			// 保存提交
			String account = ed_account.getText().toString();
			// Only an empty account is rejected here; the format is not checked on the device.
			if (account.length() == 0) {
				ToastUtils.showShort(this, getResources().getString(
						R.string.tost_share_account_error));
				return;
			}

			// The switch becomes the 1 or 0 operation flag sent with both the share and the update
			// requests.
			int isop = sw_key.isChecked() ? 1 : 0;

			if (usertype == 0) {
				// 永久授权
				if (data == null) {
					// Permanent access sends null for both times.
					Webinterface.getInstance().sharedevice(accountid, account,
							deviceid, 0, isop, null, null,
							AddAuthorizeActivity.this);
				} else {
					// 更新授权用户
					Webinterface.getInstance().updatesharedevice(accountid,
							data.getId(), deviceid, 0, isop, null, null,
							AddAuthorizeActivity.this);
				}
			} else if (usertype == 1) {
				// 有限授权
				if (fromtime.compareTo(untiltime) >= 0) {
					// Reached when the start is not strictly before the end, for example both at
					// 10:00 on the same day; no request is sent.
					ToastUtils.showShort(this, getResources().getString(
							R.string.toast_begin_endtime_error));
					return;
				}
				// Times are formatted with getDatetimeStr for the request, while the labels use
				// getDatetimeStrmmCommon.
				if (data == null) {
					Webinterface.getInstance().sharedevice(accountid, account,
							deviceid, 0, isop,
							DataUtils.getDatetimeStr(fromtime),
							DataUtils.getDatetimeStr(untiltime),
							AddAuthorizeActivity.this);
				} else {
					// 更新授权用户
					Webinterface.getInstance().updatesharedevice(accountid,
							data.getId(), deviceid, 0, isop,
							DataUtils.getDatetimeStr(fromtime),
							DataUtils.getDatetimeStr(untiltime),
							AddAuthorizeActivity.this);
				}

			}
			// Shown after either request is queued, and dismissed by the handler when the reply
			// arrives.
			ProgressBarTextDialog.newinstance(AddAuthorizeActivity.this)
					.showDialog(
							getResources().getString(R.string.sending_data),
							"", 0);
			break;
		}
	}

	/**
	 * Opens a picker pre-set to date; on confirm it rebuilds a Date from the picked values and
	 * stores it in fromtime or untiltime according to what.
	 */
	private void openDateTimePicker(final int what, final Date date) {

		// Any language code other than zh uses the day-month-year layout.
		boolean isCommon = lan.equals("zh") ? false : true;
		DateTimePickerPopWin pop = new DateTimePickerPopWin.Builder(
				AddAuthorizeActivity.this,
				new DateTimePickerPopWin.OnDateTimePickListener() {
					@Override
					public void onDateTimePick24Completed(int year, int month,
							int day, int segment, int h, String min) {
						Calendar cal = Calendar.getInstance();
						// Starting from the old date keeps its seconds and milliseconds; only the
						// picked fields are replaced.
						cal.setTime(date);
						cal.set(cal.YEAR, year);
						// Calendar months count from 0, so a picked month 3 becomes 2, which is
						// March.
						cal.set(cal.MONTH, month - 1);
						cal.set(cal.DATE, day);
						// The callback's segment value is used as the hour and h as the minute.
						cal.set(cal.HOUR_OF_DAY, segment);
						cal.set(cal.MINUTE, h);
						if (what == 0) {
							fromtime = cal.getTime();
							tv_btime.setText(DataUtils
									.getDatetimeStrmmCommon(fromtime));

						} else if (what == 1) {
							untiltime = cal.getTime();
							tv_etime.setText(DataUtils
									.getDatetimeStrmmCommon(untiltime));
						}

					}
				}).textConfirm(getResources().getString(R.string.confirm)) // text of confirm
																// button
				.textCancel(getResources().getString(R.string.cancel)) // text of cancel
															// button
				.btnTextSize(16) // button text size
				.viewTextSize(20) // pick view text size
				.colorCancel(getResources().getColor(R.color.colorTextLight))// color of cancel button
				.colorConfirm(getResources().getColor(R.color.colorText))// color of confirm button
				.minYear(2015) // min year in loop
				.maxYear(2099) // max year in loop
				.dateChose(date) // date chose when init popwindow
				.showDayMonthYear(isCommon)
				.timeDate(date).build();
		pop.showPopWin(AddAuthorizeActivity.this);
	}

	/**
	 * Bridges the web callback to the handler: failures pass their negative status as the message
	 * code, and successes pass the request code.
	 */
	@Override
	public void onRequestData(String json, int what, int status) {
		if (status < 0) {
			handler.obtainMessage(status, json).sendToTarget();
		} else {
			LogUtils.i("AddAuthorizeActivity", "设备授权的数据：" + json);
			handler.obtainMessage(what, json).sendToTarget();
		}
	}
}
