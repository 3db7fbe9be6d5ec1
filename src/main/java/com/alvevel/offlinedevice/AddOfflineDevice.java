/*
 * Builds the Android screen where the user sets up and submits an offline lock password for one
 * device. Intent extras fix the device ids, two throttle timestamps and protocoltype. protocoltype
 * picks one of two spinner mode lists. DataNewInit or DataInit then shows the rows for the chosen
 * mode and seeds the Date fields, and the picker pop-ups edit those Dates, choosing the target
 * field through dataflag or timeflag. The generate click checks the Dates, packs them into a
 * KeyData and sends it with Webinterface.adddevicekey. The reply reaches onRequestData and is
 * posted to the Handler; on status 0 a dialog returns the chosen mode with result code 5 and
 * closes the screen.
 */
package com.alvevel.offlinedevice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.KeyData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.DatePickerPopWin;
import com.alvevel.viewtools.DateTimePickerPopWin;
import com.alvevel.viewtools.MyArraySpinnerAdapter;
import com.alvevel.viewtools.TimePickerPopWin;
import com.alvevel.viewtools.dialogbar.TextSureDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * 添加"离线锁"密码
 *
 */

public class AddOfflineDevice extends BaseActivity implements View.OnClickListener, Webinterface.Webcallback {

    /**
     * Read for layout changes and again at submit and in the success dialog, so the spinner's
     * current position, not pos, decides the mode that is sent.
     */
    private Spinner spinner;
    /**
     * Last position passed to onItemSelected; only DataInit and DataNewInit read it.
     */
    private int pos;
    /**
     * Both come from intent extras unchanged; offlineid is sent as the KeyData offdeviceid.
     */
    private String deviceid, offlineid;
    /**
     * Millisecond timestamps compared with System.currentTimeMillis at submit; a submit within
     * 120000 ms of the matching one is refused. counttime guards the unlimited modes (and
     * old-protocol count mode), limittime all others. The default of 0 never blocks.
     */
    private long counttime, limittime;
    /**
     * Copied into KeyData only for old-protocol spinner positions 2 and 3.
     */
    private int countpass;
    /**
     * 1 selects the new mode list and its rules; any other value, including the default 0, uses
     * the old list.
     */
    private short protocoltype;
    private Handler handler;

    private EditText ed_time;
    /**
     * Row containers that DataInit and DataNewInit show or hide per mode.
     */
    private LinearLayout re_start, re_startend, reformuntil, re_begindatetime, re_betweendatetime, re_betweenenddate, re_enddatetime, re_times;
    private View line;
    private RadioGroup radioGroup;
    private RadioButton rb1;

    private TextView tv_start, tv_end, tv_from, tv_until, tv_enddate, tv_endhour, tv_describe, tv_begindatetime, tv_betweenenddate;

    /**
     * startdate and enddate hold old-protocol ranges and the new-protocol mode 1 daily window,
     * where only hour and minute count. begindatetime is the new-protocol start, and enddatetime
     * the new-protocol end. They stay null until the init methods or the radio listener set them.
     */
    private Date startdate, enddate, begindatetime, enddatetime;
    /**
     * Set in onClick just before a picker opens, so the shared picker callbacks know which Date
     * and TextView to update.
     */
    private int dataflag, timeflag;

    /**
     * Extras are read before ViewInit because ViewInit picks the spinner list and row visibility
     * from protocoltype. The Handler is built with no Looper argument in onCreate, so it binds to
     * the main thread and replies are handled there whatever thread calls onRequestData.
     */
    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_offline_pass);

        Intent intent = getIntent();
        deviceid = intent.getStringExtra("deviceid");
        offlineid = intent.getStringExtra("offlineid");
        counttime = intent.getLongExtra("counttime", 0);
        limittime = intent.getLongExtra("limittime", 0);
        countpass = intent.getIntExtra("countpass", 0);
        protocoltype = intent.getShortExtra("protocoltype", (short) 0);

        ViewInit();

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {

                // A null or empty payload is dropped before what is checked, so no dialog, toast
                // or status handling runs for it.
                String result = (String) msg.obj;
                if (result == null || result.length() == 0) {
                    return;
                }
                // what carries the posttype for non-negative replies; ADDDEVICEKEY is the only one
                // handled in place.
                if (msg.what == Webinterface.ADDDEVICEKEY) {
                    // Status 0 means the key was added; any other status is turned into a toast
                    // text by GetError.showErr.
                    Response response = JSONObject.parseObject(result, Response.class);
                    int status = response.getStatus();
                    if (status == 0) {
                        final TextSureDialog dialog = new TextSureDialog(AddOfflineDevice.this);
                        dialog.setinit(getResources().getString(R.string.tips),
                                getResources().getString(R.string.pass_add_success));
                        dialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // Old-protocol spinner positions 0 and 1 were both sent as mode 0,
                                // and later positions as position minus one (position 4 gives 3).
                                // This mapping makes the returned extra match the mode set in
                                // onClick. New-protocol positions already equal their modes.
                                int mode = spinner.getSelectedItemPosition();
                                if (protocoltype == 0) {
                                    if (mode == 0 || mode == 1) {
                                        mode = 0;
                                    } else {
                                        mode = mode - 1;
                                    }
                                }
                                intent.putExtra("mode", mode);
                                // The caller receives result code 5 with extra "mode"; finish is
                                // called before dismiss.
                                setResult(5, intent);
                                finish();
                                dialog.dismiss();
                            }
                        });
                        // Non-cancelable, so the only way out is the confirm button, the sole path
                        // that sets the result.
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        ToastUtils.showShort(AddOfflineDevice.this, GetError.showErr(status));
                    }
                } else {
                    // Other what values, meaning negative status codes from onRequestData and any
                    // other posttype, go to setLoginStatus.
                    setLoginStatus(msg.what);
                }
            }
        };
    }

    private void ViewInit() {
        // Finds every view and wires listeners. protocoltype must already be set, since it picks
        // the spinner list.
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        // These six rows share this activity's onClick; re_start, re_begindatetime and
        // re_betweenenddate are wired at the end of this method.
        findViewById(R.id.add_offline_pass_refrom_mode).setOnClickListener(this);
        findViewById(R.id.add_offline_pass_reuntil_mode).setOnClickListener(this);
        findViewById(R.id.add_offline_pass_reend_mode).setOnClickListener(this);
        findViewById(R.id.add_offline_pass_reenddatetime).setOnClickListener(this);
        findViewById(R.id.add_offline_pass_reend_hour).setOnClickListener(this);
        findViewById(R.id.add_offline_pass_generate).setOnClickListener(this);

        spinner = (Spinner) findViewById(R.id.add_offline_pass_spinner);
        re_begindatetime = (LinearLayout) findViewById(R.id.add_offline_pass_restart_datetime);
        tv_begindatetime = (TextView) findViewById(R.id.add_offline_pass_start_datetime);
        re_betweendatetime = (LinearLayout) findViewById(R.id.add_offline_pass_rebetween_datetime);
        tv_betweenenddate = (TextView) findViewById(R.id.add_offline_pass_between_enddate);
        re_betweenenddate = (LinearLayout) findViewById(R.id.add_offline_pass_rebetween_enddate);
        radioGroup = (RadioGroup) findViewById(R.id.add_offline_pass_between_rg);
        rb1 = (RadioButton) findViewById(R.id.add_offline_pass_between_rb1);
        re_enddatetime = (LinearLayout) findViewById(R.id.add_offline_pass_reenddatetime_mode);
        tv_enddate = (TextView) findViewById(R.id.add_offline_pass_enddatetime);
        tv_endhour = (TextView) findViewById(R.id.add_offline_pass_end_hour);
        re_times = (LinearLayout) findViewById(R.id.add_offline_pass_renum_mode);
        ed_time = (EditText) findViewById(R.id.add_offline_pass_validtimes);
        re_startend = (LinearLayout) findViewById(R.id.add_offline_pass_redate_mode);
        re_start = (LinearLayout) findViewById(R.id.add_offline_pass_restart_mode);
        line = (View) findViewById(R.id.add_offline_pass_reline);
        tv_start = (TextView) findViewById(R.id.add_offline_pass_startdate);
        tv_end = (TextView) findViewById(R.id.add_offline_pass_enddate);
        reformuntil = (LinearLayout) findViewById(R.id.add_offline_pass_reformutil);
        tv_from = (TextView) findViewById(R.id.add_offline_pass_from);
        tv_until = (TextView) findViewById(R.id.add_offline_pass_until);
        tv_describe = (TextView) findViewById(R.id.add_offline_pass_descrypt);
        ((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.add_offline));

        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each preset counts from the moment of checking, not from begindatetime. Checking
                // rb2 on 10 Jan at 14:20 sets enddatetime to 10 Apr at 14:20.
                Calendar calendar = Calendar.getInstance();
                switch (checkedId) {
                    case R.id.add_offline_pass_between_rb1:
                        // rb1 keeps the end-date row tappable and resets the end to now; the
                        // presets make the row non-tappable so their computed end stays.
                        re_betweenenddate.setClickable(true);
                        enddatetime = calendar.getTime();
                        tv_betweenenddate.setText(DataUtils.getDateStrCommon(enddatetime));
                        break;
                    case R.id.add_offline_pass_between_rb2:
                        re_betweenenddate.setClickable(false);
                        calendar.add(Calendar.MONTH, 3);
                        enddatetime = calendar.getTime();
                        tv_betweenenddate.setText(DataUtils.getDateStrCommon(enddatetime));
                        break;
                    case R.id.add_offline_pass_between_rb3:
                        re_betweenenddate.setClickable(false);
                        calendar.add(Calendar.MONTH, 6);
                        enddatetime = calendar.getTime();
                        tv_betweenenddate.setText(DataUtils.getDateStrCommon(enddatetime));
                        break;
                    case R.id.add_offline_pass_between_rb5:
                        re_betweenenddate.setClickable(false);
                        calendar.add(Calendar.YEAR, 1);
                        enddatetime = calendar.getTime();
                        tv_betweenenddate.setText(DataUtils.getDateStrCommon(enddatetime));
                        break;
                }
            }
        });

        MyArraySpinnerAdapter spadapter;
        // The new protocol also shows the start date-time row; the old one hides it.
        if (protocoltype == 1) {  //区分两种协议，不同协议，不同spinner
            re_begindatetime.setVisibility(View.VISIBLE);
            spadapter = new MyArraySpinnerAdapter(this, getResources().getStringArray(R.array.offline_newmode), 16,
                    getResources().getColor(R.color.colorText), getResources().getColor(R.color.colorText));
        } else {
            re_begindatetime.setVisibility(View.GONE);
            spadapter = new MyArraySpinnerAdapter(this, getResources().getStringArray(R.array.offline_mode), 16,
                    getResources().getColor(R.color.colorText), getResources().getColor(R.color.colorText));
        }

        spinner.setAdapter(spadapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Every change of mode reseeds the Date fields from the current time, which drops
                // values chosen earlier in pickers.
                pos = position;
                if (protocoltype == 1) {
                    DataNewInit();
                } else {
                    DataInit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Wired here, after findViewById, because these rows are only looked up above; onClick
        // handles all three.
        re_start.setOnClickListener(this);
        re_begindatetime.setOnClickListener(this);
        re_betweenenddate.setOnClickListener(this);
    }

    /**
     * 初始化设置界面(新协议)
     */
    private void DataNewInit() {
        // Each case sets the description text and visible rows for one new-protocol mode and seeds
        // the Dates it needs from now.
        Calendar calendar = Calendar.getInstance();

        switch (pos) {
            case 0: {  //永久有效
                // Cuts the start to the top of the current hour: 14:37:22 becomes 14:00:00.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                begindatetime = calendar.getTime();
                tv_begindatetime.setText(DataUtils.getDatetimeStrmmCommon(begindatetime));

                tv_describe.setText(getResources().getString(R.string.offline_describe6));
                reformuntil.setVisibility(View.GONE);

                re_betweendatetime.setVisibility(View.GONE);
                re_enddatetime.setVisibility(View.GONE);
            }
                break;
            case 1: {  //限定时段有效
                // Daily window mode: shows the from/until rows and the end-date radio row.
                tv_describe.setText(getResources().getString(R.string.offline_describe7));
                reformuntil.setVisibility(View.VISIBLE);

                re_betweendatetime.setVisibility(View.VISIBLE);
                re_enddatetime.setVisibility(View.GONE);

                // Checking rb1 runs the radio-group listener; clearing the group first makes it run
                // even when rb1 is still checked from before. That listener sets enddatetime to
                // now, which is needed for the mode 1 submit.
                radioGroup.clearCheck();
                rb1.setChecked(true);
                // From 14:37 this gives startdate and begindatetime 14:00 and enddate 15:00, a
                // one-hour daily window.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                startdate = calendar.getTime();
                begindatetime = calendar.getTime();
                tv_begindatetime.setText(DataUtils.getDatetimeStrmmCommon(begindatetime));

                calendar.add(Calendar.HOUR_OF_DAY, 1);
                enddate = calendar.getTime();

                tv_from.setText(DataUtils.getTimeStr(startdate));
                tv_until.setText(DataUtils.getTimeStr(enddate));
            }
                break;
            case 2: {   //限定日期有效
                // Fixed end mode: shows the end date and end time rows.
                tv_describe.setText(getResources().getString(R.string.offline_describe8));
                reformuntil.setVisibility(View.GONE);
                re_betweendatetime.setVisibility(View.GONE);
                re_enddatetime.setVisibility(View.VISIBLE);

                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                begindatetime = calendar.getTime();
                tv_begindatetime.setText(DataUtils.getDatetimeStrmmCommon(begindatetime));

                // The end is one hour after the truncated start, 14:00 to 15:00 the same day,
                // shown split into a date row and a time row.
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                enddatetime = calendar.getTime();
                tv_enddate.setText(DataUtils.getDateStrCommon(enddatetime));
                tv_endhour.setText(DataUtils.getTimeStr(enddatetime));
            }
                break;
        }
    }

    /**
     * 初始化设置界面(旧协议)
     */
    private void DataInit() {
        // Old-protocol version of DataNewInit: for each of five modes it sets rows and seeds
        // startdate and enddate from now.
        Calendar calendar = Calendar.getInstance();

        switch (pos) {
            case 0: {
                tv_describe.setText(getResources().getString(R.string.offline_describe1));
                reformuntil.setVisibility(View.GONE);
                re_startend.setVisibility(View.GONE);
                re_times.setVisibility(View.GONE);
            }
                break;
            case 1: {
                tv_describe.setText(getResources().getString(R.string.offline_describe2));
                reformuntil.setVisibility(View.GONE);
                re_startend.setVisibility(View.GONE);
                re_times.setVisibility(View.VISIBLE);
                // Count mode starts at 2 uses, with the cursor put after the text.
                ed_time.setText("2");
                ed_time.setSelection(ed_time.length());
            }
                break;
            case 2: {  //区间时段有效
                tv_describe.setText(getResources().getString(R.string.offline_describe4));
                reformuntil.setVisibility(View.VISIBLE);
                re_startend.setVisibility(View.VISIBLE);
                re_start.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                re_times.setVisibility(View.GONE);

                // Only hour and minute are set, so seconds keep their current value. The window is
                // 08:00 to 12:00 today, and submit reads only hour and minute from it.
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                startdate = calendar.getTime();

                calendar.set(Calendar.HOUR_OF_DAY, 12);
                enddate = calendar.getTime();

                tv_end.setText(DataUtils.getDateStrCommon(enddate));
                tv_from.setText(DataUtils.getTimeStr(startdate));
                tv_until.setText(DataUtils.getTimeStr(enddate));
            }
                break;
            case 3: {   //区间日期有效
                tv_describe.setText(getResources().getString(R.string.offline_describe3));
                reformuntil.setVisibility(View.GONE);
                re_startend.setVisibility(View.VISIBLE);
                re_start.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                re_times.setVisibility(View.GONE);

                // Only enddate is seeded; submit in this mode reads only enddate.
                enddate = calendar.getTime();
                tv_end.setText(DataUtils.getDateStrCommon(enddate));
            }
                break;
            case 4: {    //区间日期时段有效
                tv_describe.setText(getResources().getString(R.string.offline_describe5));
                reformuntil.setVisibility(View.GONE);
                re_startend.setVisibility(View.VISIBLE);
                re_start.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                re_times.setVisibility(View.GONE);

                // Start now and end one day later: 10 Jan 09:15 gives a range to 11 Jan 09:15.
                startdate = calendar.getTime();
                calendar.add(Calendar.DATE, 1);
                enddate = calendar.getTime();

                tv_start.setText(DataUtils.getDateStrCommon(startdate));
                tv_end.setText(DataUtils.getDateStrCommon(enddate));
            }
                break;

        }
    }


    @Override
    public void onClick(View v) {
        // The picker callbacks read timeflag or dataflag, so each case sets the flag before
        // opening the picker that writes back to that field.
        switch (v.getId()) {
            case R.id.add_offline_pass_refrom_mode://---------开始时间
                timeflag = 0;
                openTimePicker(startdate, 1);
                break;
            case R.id.add_offline_pass_reuntil_mode://---------结束时间
                timeflag = 1;
                openTimePicker(enddate, 1);
                break;
            case R.id.add_offline_pass_reend_hour://----------时效性结束时间
                timeflag = 2;
                // Hour mode 2 is passed here and mode 1 for the daily window rows.
                openTimePicker(enddatetime, 2);
                break;
            case R.id.add_offline_pass_restart_mode://---------开始日期
                dataflag = 0;
                openDatePicker(startdate);
                break;
            case R.id.add_offline_pass_reend_mode://---------结束日期
                dataflag = 1;
                openDatePicker(enddate);
                break;
            case R.id.add_offline_pass_reenddatetime://---------时效性结束日期
                dataflag = 2;
                openDatePicker(enddatetime);
                break;
            case R.id.add_offline_pass_rebetween_enddate://---------密码结束日期（新协议）
                // Flag 3 differs from flag 2 though both start from enddatetime: the callback
                // rebuilds the date at midnight and caps it at 59 days after begindatetime.
                dataflag = 3;
                openDatePicker(enddatetime);
                break;
            case R.id.add_offline_pass_restart_datetime://---------密码开始日期时间（新协议）
                // Needs no flag because only begindatetime is edited by this picker.
                openDateTimePicker(begindatetime);
                break;
            case R.id.add_offline_pass_generate: {
                // kind, keytype and authoritytype are fixed values for this screen; the rest
                // depends on mode.
                KeyData keydata = new KeyData();
                keydata.setDeviceid(deviceid);
                keydata.setAccountid(String.valueOf(MyApplication.getInstance().getUserid()));
                keydata.setKind((short) 0);
                keydata.setKeytype((short) 2);
                keydata.setAuthoritytype((short) 2);
                keydata.setOffdeviceid(offlineid);

                // Reused below to split Dates into hour, minute and calendar fields.
                Calendar calendar = Calendar.getInstance();
                int mode = spinner.getSelectedItemPosition();

                if (protocoltype == 1) { //新协议
                    if (mode == 0) {  //永久有效
                        // counttime 90 s ago gives 90000 < 120000, so the submit is refused; 150 s
                        // ago passes.
                        if (System.currentTimeMillis() - counttime < 2 * 60 * 1000) { //超过120秒点，才能提交
                            ToastUtils.showShort(this, getResources().getString(R.string.toast_try_after_two));
                            return;
                        }
                    } else {
                        if (System.currentTimeMillis() - limittime < 2 * 60 * 1000) {
                            ToastUtils.showShort(this, getResources().getString(R.string.toast_try_after_two));
                            return;
                        }
                    }
                    // Formatted once because all three new modes send it.
                    String begindatetimeStr = DataUtils.getDatetimeStr(begindatetime);
                    switch (mode) {
                        case 0:
                            keydata.setCountnum(0);
                            keydata.setMode(0);
                            keydata.setBegindatetime(begindatetimeStr);
                            break;
                        case 1:    //限定时段有效
                            keydata.setBegindatetime(begindatetimeStr);
                            // Only hour and minute of startdate and enddate are read, so their
                            // calendar dates don't matter here.
                            calendar.setTime(startdate);
                            int bhour = calendar.get(Calendar.HOUR_OF_DAY);
                            int bminute = calendar.get(Calendar.MINUTE);

                            calendar.setTime(enddate);
                            int ehour = calendar.get(Calendar.HOUR_OF_DAY);
                            int eminute = calendar.get(Calendar.MINUTE);

                            // The end must be strictly later within one day: 09:30 to 09:30 and
                            // 10:00 to 09:00 are both refused.
                            if (bhour > ehour) {
                                ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                                return;
                            } else if (bhour == ehour) {
                                if (bminute >= eminute) {
                                    ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                                    return;
                                }
                            }
                            // Whole hours only; the minute checks below refine the limit.
                            int diffhour = ehour - bhour;        //开始时间和结束时间的差值（0-24）

                            // With a start minute below 30, 08:10 to 16:00 (diffhour 8) is refused
                            // and 08:10 to 15:50 passes. With start and end minutes both 30 or
                            // more, diffhour 8 is refused. A start minute of 30 or more with an
                            // end minute below 30 allows diffhour 8, so 08:40 to 16:20 passes.
                            if (bminute < 30) {
                                if (diffhour >= 8) {
                                    ToastUtils.showShort(this, getResources().getString(R.string.toast_valid_time_less));
                                    return;
                                }
                            } else {
                                if (eminute >= 30) {
                                    if (diffhour >= 8) {
                                        ToastUtils.showShort(this, getResources().getString(R.string.toast_valid_time_less));
                                        return;
                                    }
                                } else {
                                    if (diffhour > 8) {
                                        ToastUtils.showShort(this, getResources().getString(R.string.toast_valid_time_less));
                                        return;
                                    }
                                }
                            }
                            // Minutes are sent as half-hour flags, 0 below 30 and 1 from 30: 08:45
                            // gives bhour 8, bmin 1.
                            keydata.setBhour(bhour);
                            if (bminute < 30) {
                                keydata.setBmin(0);
                            } else {
                                keydata.setBmin(1);
                            }

                            keydata.setEhour(ehour);

                            if (eminute < 30) {
                                keydata.setEmin(0);
                            } else {
                                keydata.setEmin(1);
                            }
                            keydata.setMode(1);

                            // enddatetime was set by the radio group or the flag 3 date picker.
                            String enddatetimeStr = DataUtils.getDatetimeStr(enddatetime);
                            keydata.setEnddatetime(enddatetimeStr);
                            break;
                        case 2:    //限定日期有效
                            // An end more than 366 days after begindatetime is refused.
                            int days = DataUtils.differentDays(begindatetime, enddatetime);
                            if (days > 366) {
                                ToastUtils.showShort(this, getResources().getString(R.string.toast_enddate_over));
                                return;
                            }

                            keydata.setBegindatetime(begindatetimeStr);
                            keydata.setMode(2);

                            keydata.setEnddatetime(DataUtils.getDatetimeStr(enddatetime));
                            break;
                    }

                } else {//老协议
                    // Old positions 0 and 1 share counttime; positions 2 to 4 use limittime.
                    if (mode == 0 || mode == 1) {
                        if (System.currentTimeMillis() - counttime < 2 * 60 * 1000) { //超过120秒点，才能提交
                            ToastUtils.showShort(this, getResources().getString(R.string.toast_try_after_two));
                            return;
                        }
                    } else {
                        if (System.currentTimeMillis() - limittime < 2 * 60 * 1000) {
                            ToastUtils.showShort(this, getResources().getString(R.string.toast_try_after_two));
                            return;
                        }
                    }
                    switch (spinner.getSelectedItemPosition()) {
                        case 0:
                            keydata.setCountnum(0);
                            keydata.setMode(0);
                            break;
                        case 1:    //限定次数有效
                            // An empty field or 0 is refused. Counts above 16 are refused too.
                            String m = ed_time.getText().toString();
                            if (m.length() == 0 || Integer.parseInt(m) == 0) {
                                ToastUtils
                                        .showShort(this, getResources().getString(R.string.toast_number_emty));
                                return;
                            }
                            int time = Integer.parseInt(m);
                            if (time > 16) {
                                ToastUtils.showShort(this,
                                        getResources().getString(R.string.toast_number_less_than));
                                return;
                            }

                            keydata.setMode(0);
                            // Stored minus one, so the allowed 1 to 16 uses are sent as 0 to 15;
                            // 16 gives 15.
                            keydata.setCountnum(time - 1);
                            break;
                        case 2:    //限定时段有效

                            // Same order check as the new daily window, but with no length limit.
                            calendar.setTime(startdate);
                            int bhour = calendar.get(Calendar.HOUR_OF_DAY);
                            int bminute = calendar.get(Calendar.MINUTE);

                            calendar.setTime(enddate);
                            int ehour = calendar.get(Calendar.HOUR_OF_DAY);
                            int eminute = calendar.get(Calendar.MINUTE);

                            if (bhour > ehour) {
                                ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                                return;
                            } else if (bhour == ehour) {
                                if (bminute >= eminute) {
                                    ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                                    return;
                                }
                            }

                            keydata.setBhour(bhour);
                            if (bminute < 30) {
                                keydata.setBmin(0);
                            } else {
                                keydata.setBmin(1);
                            }
                            // The calendar still holds enddate from above, so the end date comes
                            // from enddate. Years are sent minus 2018, and MONTH plus 1 turns
                            // 0-based into 1-based: 15 Mar 2025 gives 7, 3, 15.
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH) + 1;
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            keydata.setEyear(year - 2018);
                            keydata.setEmonth(month);
                            keydata.setEday(day);

                            keydata.setEhour(ehour);
                            if (eminute < 30) {
                                keydata.setEmin(0);
                            } else {
                                keydata.setEmin(1);
                            }
                            keydata.setCountpass(countpass);
                            keydata.setMode(1);
                            break;
                        case 3:    //限定日期有效
                            calendar.setTime(enddate);
                            // year, month and day were declared in case 2; Java switch cases share
                            // one scope, and each case assigns them before reading.
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH) + 1;
                            day = calendar.get(Calendar.DAY_OF_MONTH);

                            keydata.setEyear(year - 2018);
                            keydata.setEmonth(month);
                            keydata.setCountpass(countpass);
                            keydata.setEday(day);
                            keydata.setMode(2);
                            break;
                        case 4:    //限定日期时段有效
                            // compareTo includes time of day, so the range must end strictly after
                            // it starts.
                            if (startdate.compareTo(enddate) >= 0) {
                                ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                                return;
                            }
                            // Both ends are sent as year minus 2018, 1-based month and day; times
                            // of day are not sent in this mode.
                            calendar.setTime(startdate);
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH) + 1;
                            day = calendar.get(Calendar.DAY_OF_MONTH);
                            keydata.setByear(year - 2018);
                            keydata.setBmonth(month);
                            keydata.setBday(day);

                            calendar.setTime(enddate);
                            year = calendar.get(Calendar.YEAR);
                            month = calendar.get(Calendar.MONTH) + 1;
                            day = calendar.get(Calendar.DAY_OF_MONTH);
                            keydata.setEyear(year - 2018);
                            keydata.setEmonth(month);
                            keydata.setEday(day);
                            keydata.setMode(3);
                            break;
                    }
                }
                // The request runs asynchronously; its reply arrives through onRequestData.
                Webinterface.getInstance().adddevicekey(keydata, this);
                break;
            }
        }
    }

    /**
     * 年月日选择器
     */
    private void openDatePicker(final Date curdate) {
        new DatePickerPopWin.Builder(AddOfflineDevice.this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public boolean onDatePickCompleted(int year, int month, int day, String dataChose) {
                // Starts at now, so flag 3 builds on today while flags 0 to 2 first load the
                // existing Date.
                Calendar calendar = Calendar.getInstance();
                // Flags 0 to 2 replace only year, month and day, keeping the time of day already
                // stored in that Date.
                if (dataflag == 0) {
                    calendar.setTime(startdate);
                    calendar.set(Calendar.YEAR, year);
                    // The picker gives months 1 to 12 and Calendar expects 0 to 11: month 3
                    // (March) is stored as 2.
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    startdate = calendar.getTime();
                    tv_start.setText(DataUtils.getDateStrCommon(startdate));
                } else if (dataflag == 1) {
                    calendar.setTime(enddate);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    enddate = calendar.getTime();
                    tv_end.setText(DataUtils.getDateStrCommon(enddate));
                } else if (dataflag == 2) {
                    calendar.setTime(enddatetime);
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    enddatetime = calendar.getTime();
                    tv_enddate.setText(DataUtils.getDateStrCommon(enddatetime));
                } else if (dataflag == 3) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    // Flag 3 pins the end to midnight of the chosen day.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    // More than 59 days after begindatetime is refused with a toast, and false is
                    // returned with enddatetime unchanged.
                    int days = DataUtils.differentDays(begindatetime, calendar.getTime());
                    if (days > 59) {
                        ToastUtils.showShort(AddOfflineDevice.this, getResources().getString(R.string.toast_custom_time_over));
                        return false;
                    }

                    enddatetime = calendar.getTime();
                    tv_betweenenddate.setText(DataUtils.getDateStrCommon(enddatetime));
                }
                return true;
            }
        })
                .textConfirm(getResources().getString(R.string.confirm)) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(getResources().getColor(R.color.colorTextLight)) //color of cancel button
                .colorConfirm(getResources().getColor(R.color.colorText))//color of confirm button
                .minYear(2018) //min year in loop
                .maxYear(2049) // max year in loop
                .showDayMonthYear(false)
                .dateChose(DataUtils.getDateStr(curdate)) // date chose when init popwindow
                .build()
                .showPopWin(AddOfflineDevice.this);
    }

    /**
     * 时分选择器
     */
    private void openTimePicker(final Date curdate, int hournum) {
        new TimePickerPopWin.Builder(AddOfflineDevice.this, new TimePickerPopWin.OnTimePickListener() {
            @Override
            public void onTimePick24Completed(int hour, int minute, String AmOrPm) {
                // Loads the existing Date and replaces only hour and minute, so the date part and
                // seconds stay.
                Calendar calendar = Calendar.getInstance();
                if (timeflag == 0) {
                    calendar.setTime(startdate);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    startdate = calendar.getTime();
                    tv_from.setText(DataUtils.getTimeStr(startdate));
                } else if (timeflag == 1) {
                    calendar.setTime(enddate);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    enddate = calendar.getTime();
                    tv_until.setText(DataUtils.getTimeStr(enddate));
                } else if (timeflag == 2) {
                    calendar.setTime(enddatetime);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    enddatetime = calendar.getTime();
                    tv_endhour.setText(DataUtils.getTimeStr(enddatetime));
                }
            }
        })
                .textConfirm(getResources().getString(R.string.confirm)) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .timeDate(curdate)
                .setHourNum(hournum)
                .colorCancel(getResources().getColor(R.color.colorTextLight)) //color of cancel button
                .colorConfirm(getResources().getColor(R.color.colorText))//color of confirm button
                .build()
                .showPopWin(AddOfflineDevice.this);
    }

    /**
     * 年月日时分选择器(新密码协议使用)
     */
    private void openDateTimePicker(final Date curdate) {
        boolean showMonth;
        // A "zh" locale turns off showDayMonthYear for this picker; any other locale turns it on.
        String lang = MyApplication.getInstance().getLanguage();
        if (LanguageUtils.getlocale(lang).equals("zh")) {
            showMonth = false;
        } else {
            showMonth = true;
        }
        new DateTimePickerPopWin.Builder(AddOfflineDevice.this, new DateTimePickerPopWin.OnDateTimePickListener() {

            @Override
            public void onDateTimePick24Completed(int year, int month, int day, int hour, int minute, String AmOrPm) {
                Calendar calendar = Calendar.getInstance();
                // Built on the current begindatetime so its seconds stay while every other field
                // is replaced.
                calendar.setTime(begindatetime);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                begindatetime = calendar.getTime();
                tv_begindatetime.setText(DataUtils.getDatetimeStrmmCommon(begindatetime));
            }
        })
                .textConfirm(getResources().getString(R.string.confirm)) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(20) // pick view text size
                .colorCancel(getResources().getColor(R.color.colorTextLight)) //color of cancel button
                .colorConfirm(getResources().getColor(R.color.colorText))//color of confirm button
                .minYear(2015) //min year in loop
                .maxYear(2099) // max year in loop
                .dateChose(curdate)
                .minuteEnable(true)
                .showDayMonthYear(showMonth)
                .timeDate(curdate)
                .build()
                .showPopWin(AddOfflineDevice.this);
    }

    @Override
    public void onRequestData(String data, int posttype, int status) {
        // Negative status codes become the message what, so the handler passes them to
        // setLoginStatus; otherwise the posttype is used so ADDDEVICEKEY replies reach the result
        // branch.
        if (status < 0) {
            handler.obtainMessage(status, data).sendToTarget();
        } else {
            LogUtils.i("AddOfflineDevice", "添加离线密码返回的数据：" + data);
            handler.obtainMessage(posttype, data).sendToTarget();
        }
    }
}
