/*
 * Collects the settings for a new lock key and returns them to the caller as encoded strings. The
 * settings are a name, a user kind chosen in spinner_user, a credential kind chosen in
 * spinner_type, an optional password and, for user position 2, a validity window. The window lives
 * in the shared start and end fields. onCheckedChanged sets both from a preset, and the date and
 * time pickers then edit whichever bound dateflag points at. The confirm menu item validates the
 * form and turns the two spinner positions into a two-digit code. It pads the password and formats
 * the window according to protocoltype, then finishes with result code 1 and the values as intent
 * extras.
 */
package com.alvevel.device;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.DatePickerPopWin;
import com.alvevel.viewtools.MyArraySpinnerAdapter;
import com.alvevel.viewtools.TimePickerPopWin;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the listener for the toolbar menu, both spinners, the preset radio group and the four
 * date and time labels, so each callback branches on the id of the view or item that fired it.
 */
public class AddKeyActivity extends BaseActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
    private Toolbar toolbar;
    private Spinner spinner_type, spinner_user;
    private TextInputEditText ed_keypass;
    private EditText ed_keyname;
    private TextInputLayout textInputLayout_pass;
    private LinearLayout re_validity;
    private RadioGroup radioGroup;
    private TextView tv_add_tips;
    private ArrayAdapter<String> mkeyadapter, mtypeadatper;
    private RadioButton rb3;
    private TextView tv_startdate, tv_starttime, tv_enddate, tv_endtime;
    /**
     * Bounds of the validity window. Both stay null until a button in radioGroup is checked; after
     * that they are shown in the four labels and sent as btime and etime.
     */
    private Date start, end;
    Calendar calendar;
    /**
     * Selects the bound that the next picker result is written to: 0 means start and 1 means end.
     * onClick sets it before a picker opens, and the picker callbacks read it only when they
     * complete.
     */
    private int dateflag;
    /**
     * Taken from the launching intent, with 0 as the default. A value of 1 selects the
     * 16-character padding, the hex epoch-second window and the first code table in
     * onMenuItemClick; any other value selects the second set.
     */
    private short protocoltype;
    /**
     * Locale code of the app language, used only to choose the date order shown by the date
     * picker.
     */
    private String lan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_add_key);
        ViewInit();
        // Read after the views are built; it is needed only when confirm is tapped.
        protocoltype = getIntent().getShortExtra("protocoltype", (short) 0);
    }

    private void ViewInit() {
        toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        spinner_type = (Spinner) findViewById(R.id.device_add_key_type_spinner);
        spinner_user = (Spinner) findViewById(R.id.device_add_key_user_spinner);
        ed_keypass = (TextInputEditText) findViewById(R.id.device_add_key_password);
        ed_keyname = (EditText) findViewById(R.id.device_add_key_name);
        textInputLayout_pass = (TextInputLayout) findViewById(R.id.device_add_key_layout_password);
        re_validity = (LinearLayout) findViewById(R.id.device_add_key_layout_temptime);
        radioGroup = (RadioGroup) findViewById(R.id.device_add_key_rg);
        tv_add_tips = (TextView) findViewById(R.id.device_add_key_layout_addtips);
        rb3 = (RadioButton) findViewById(R.id.device_add_key_rb3);
        tv_startdate = (TextView) findViewById(R.id.device_addkey_startdate);
        tv_starttime = (TextView) findViewById(R.id.device_addkey_starttime);
        tv_enddate = (TextView) findViewById(R.id.device_addkey_enddate);
        tv_endtime = (TextView) findViewById(R.id.device_addkey_endtime);

        // 更改标题栏
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_confirm);// 设置右上角的填充菜单
        toolbar.setOnMenuItemClickListener(this);
        ((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.zidingyi));

        // Both adapters use text size 16 with colorText for both colours. The order of the
        // key_list and key_type arrays fixes the positions 0 to 2 tested in onItemSelected and
        // onMenuItemClick.
        mkeyadapter=new MyArraySpinnerAdapter(this,getResources().getStringArray(R.array.key_list),16,getResources().getColor(R.color.colorText),getResources().getColor(R.color.colorText));
        mtypeadatper=new MyArraySpinnerAdapter(this,getResources().getStringArray(R.array.key_type),16,getResources().getColor(R.color.colorText),getResources().getColor(R.color.colorText));

        spinner_user.setAdapter(mkeyadapter);
        spinner_type.setAdapter(mtypeadatper);

        spinner_user.setOnItemSelectedListener(this);
        spinner_type.setOnItemSelectedListener(this);

        radioGroup.setOnCheckedChangeListener(this);

        tv_startdate.setOnClickListener(this);
        tv_starttime.setOnClickListener(this);
        tv_enddate.setOnClickListener(this);
        tv_endtime.setOnClickListener(this);

        // Any edit clears the length error that onMenuItemClick may have put on the password
        // layout.
        ed_keypass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textInputLayout_pass.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lan= LanguageUtils.getlocale(MyApplication.getInstance().getLanguage());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.item_confirm) {
            // Fallback code, kept only when no branch below matches the pair of spinner positions.
            String typeinfo = "00";
            String keyName = ed_keyname.getText().toString();
            // An empty name stops the confirm before anything is returned.
            if (keyName.length() == 0) {
                ToastUtils.showShort(this, getResources().getString(R.string.toast_nickname_emty));
                return false;
            }
            int key = spinner_user.getSelectedItemPosition();
            int ptype = spinner_type.getSelectedItemPosition();
            String pwdinfo = "";
            // Six Fs are sent when the key is not time-limited.
            String timeinfo = "FFFFFF";
            // Stays null unless the password type (position 1) is chosen, so the keypass extra is
            // null for the other two types.
            String keypass = null;
            if (ptype == 1) {// 密码需要验证
                pwdinfo = ed_keypass.getText().toString();
                // Accepts 3 to 12 characters. The error stays on the layout until the text watcher
                // clears it.
                if (pwdinfo.length() < 3 || pwdinfo.length() > 12) {
                    textInputLayout_pass.setError(getResources().getString(R.string.toast_pass_length));
                    return false;
                }
                keypass = pwdinfo;
            }
            // A time-limited key needs an end strictly after its start, so equal bounds are
            // rejected too.
            if (key == 2 && start.compareTo(end) >= 0) {
                ToastUtils.showShort(this, getResources().getString(R.string.toast_begin_endtime_error));
                return false;
            }
            if (protocoltype == 1) {
                // Pads with F up to 16 characters. An empty pwdinfo, as for the non-password
                // types, becomes sixteen Fs, and "1234" becomes "1234FFFFFFFFFFFF".
                while (pwdinfo.length() < 16) {
                    pwdinfo = pwdinfo + "F";
                }
                if (key == 2) {// 限时用户
                    // Formats each bound with DataUtils and parses it back, then divides the
                    // milliseconds by 1000 to get seconds since the epoch.
                    long msstart = DataUtils.getDatetimeFormat(DataUtils.getDatetimeStr(start))
                            .getTime() / 1000;
                    long msend = DataUtils.getDatetimeFormat(DataUtils.getDatetimeStr(end))
                            .getTime() / 1000;
                    // Each bound becomes uppercase hex, left-padded with zeros to 8 digits, so
                    // timeinfo is 16 hex characters. For example, 1500000000 seconds gives
                    // 59682F00, and 255 would give 000000FF.
                    String startstr = Integer.toHexString((int) msstart).toUpperCase();
                    while (startstr.length() < 8) {
                        startstr = "0" + startstr;
                    }
                    String endstr = Integer.toHexString((int) msend).toUpperCase();
                    while (endstr.length() < 8) {
                        endstr = "0" + endstr;
                    }
                    timeinfo = startstr + endstr;
                }
                // Code table for protocol 1: the code equals key + 3 * ptype + 1, written as two
                // digits from 01 to 09. For example, key 2 with ptype 1 gives 06.
                if (key == 0 && ptype == 0) {
                    typeinfo = "01";
                } else if (key == 1 && ptype == 0) {
                    typeinfo = "02";
                } else if (key == 2 && ptype == 0) {
                    typeinfo = "03";
                } else if (key == 0 && ptype == 1) {
                    typeinfo = "04";
                } else if (key == 1 && ptype == 1) {
                    typeinfo = "05";
                } else if (key == 2 && ptype == 1) {
                    typeinfo = "06";
                } else if (key == 0 && ptype == 2) {
                    typeinfo = "07";
                } else if (key == 1 && ptype == 2) {
                    typeinfo = "08";
                } else if (key == 2 && ptype == 2) {
                    typeinfo = "09";
                }
            } else {
                // Other protocols pad to 12 characters instead, so "1234" becomes "1234FFFFFFFF"
                // and an empty value becomes twelve Fs.
                while (pwdinfo.length() < 12) {
                    pwdinfo = pwdinfo + "F";
                }
                if (key == 2) {// 限时用户
                    // Here the window is the two bounds formatted by
                    // DataUtils.getShortDatetimeStrmm and joined, start first.
                    timeinfo = DataUtils.getShortDatetimeStrmm(start) + DataUtils.getShortDatetimeStrmm(end);
                }
                // Code table for other protocols. ptype 0 gives 01 to 03, ptype 1 gives 05 to 07
                // and ptype 2 gives 08 to 0A, so 04 never appears; for example, key 1 with ptype 2
                // gives 09.
                if (key == 0 && ptype == 0) {
                    typeinfo = "01";
                } else if (key == 1 && ptype == 0) {
                    typeinfo = "02";
                } else if (key == 2 && ptype == 0) {
                    typeinfo = "03";
                } else if (key == 0 && ptype == 1) {
                    typeinfo = "05";
                } else if (key == 1 && ptype == 1) {
                    typeinfo = "06";
                } else if (key == 2 && ptype == 1) {
                    typeinfo = "07";
                } else if (key == 0 && ptype == 2) {
                    typeinfo = "08";
                } else if (key == 1 && ptype == 2) {
                    typeinfo = "09";
                } else if (key == 2 && ptype == 2) {
                    typeinfo = "0A";
                }

            }
            // btime and etime are added whenever a preset has set start and end. This holds even
            // if the user spinner has since left position 2, because changing the spinner never
            // resets those fields.
            Intent intent = new Intent();
            intent.putExtra("pwdinfo", pwdinfo);
            intent.putExtra("usertype", typeinfo);
            intent.putExtra("timeinfo", timeinfo);
            intent.putExtra("keyname", keyName);
            intent.putExtra("keypass", keypass);
            if (start != null) {
                intent.putExtra("btime", DataUtils.getDatetimeStr(start));
            }
            if (end != null) {
                intent.putExtra("etime", DataUtils.getDatetimeStr(end));
            }
            // Returns result code 1 with the extras, then closes the screen.
            setResult(1, intent);
            finish();
        }
        // Returns false on every path, including after a successful confirm.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this callback, so the parent's id decides which one changed.
        switch (parent.getId()) {
            case R.id.device_add_key_type_spinner:
                // Position 1 shows the password field. Positions 0 and 2 hide it and show the hint
                // view with the add_fingerprint_tips or add_card_tips text.
                if (position == 1) {// 密码
                    textInputLayout_pass.setVisibility(View.VISIBLE);
                    tv_add_tips.setVisibility(View.GONE);
                } else {
                    textInputLayout_pass.setVisibility(View.GONE);
                    tv_add_tips.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        tv_add_tips.setText(getResources().getString(R.string.add_fingerprint_tips));
                    } else if (position == 2) {
                        tv_add_tips.setText(getResources().getString(R.string.add_card_tips));
                    }
                }
                break;
            case R.id.device_add_key_user_spinner:
                // Position 2 shows the validity panel and checks rb3. The radio group then reports
                // rb3 to onCheckedChanged, which fills start and end with that preset.
                if (position == 2) {// 限时用户
                    re_validity.setVisibility(View.VISIBLE);
                    rb3.setChecked(true);
                } else {
                    rb3.setChecked(false);
                    re_validity.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // 单选按钮
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Every check change rebuilds both bounds from the current time. Start is the current hour
        // with minutes and seconds set to zero, so 14:37:52 becomes 14:00:00.
        start = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.set(Calendar.SECOND, 0);

        calendar.set(Calendar.MINUTE, 0);
        start = calendar.getTime();
        tv_startdate.setText(DataUtils.getDateStrCommon(start));
        tv_starttime.setText(DataUtils.getTimeStr(start));

        // End is start plus the preset of the checked button: 2 hours, 1 day, 1 week, 1 month or 1
        // year for rb1 to rb5. Any other id leaves end equal to start, which a time-limited
        // confirm rejects.
        switch (i) {
            case R.id.device_add_key_rb1:
                calendar.add(Calendar.HOUR_OF_DAY, 2);
                break;
            case R.id.device_add_key_rb2:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case R.id.device_add_key_rb3:
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
                break;
            case R.id.device_add_key_rb4:
                calendar.add(Calendar.MONTH, 1);
                break;
            case R.id.device_add_key_rb5:
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                break;
        }
        end = calendar.getTime();
        tv_enddate.setText(DataUtils.getDateStrCommon(end));
        tv_endtime.setText(DataUtils.getTimeStr(end));
    }

    @Override
    public void onClick(View v) {
        // Each label stores in dateflag the bound it edits before opening its picker, because the
        // shared picker callbacks decide which field to change by reading dateflag.
        switch (v.getId()) {
            case R.id.device_addkey_startdate:// 开始日期
                dateflag = 0;
                openDatePicker(start);
                break;
            case R.id.device_addkey_starttime:// 开始时间
                dateflag = 0;
                openTimePicker(start, 0);
                break;
            case R.id.device_addkey_enddate:// 结束日期
                dateflag = 1;
                openDatePicker(end);
                break;
            case R.id.device_addkey_endtime:// 结束时间
                dateflag = 1;
                openTimePicker(end, 0);
                break;
        }
    }

    private void openDatePicker(Date date) {
        // need is false only when lan equals "zh". It is passed to showDayMonthYear to set the
        // order of the picker columns.
        boolean need=true;
        if(lan.equals("zh")){
            need=false;
        }else {
            need=true;
        }
        new DatePickerPopWin.Builder(this, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public boolean onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // Copies the chosen bound into a new Calendar and replaces only the year, month
                // and day, so the time of day is kept. The month is reduced by one because
                // Calendar months start at 0.
                Calendar calendar1 = Calendar.getInstance();
                if (dateflag == 0) {
                    calendar1.setTime(start);
                    calendar1.set(Calendar.YEAR, year);
                    calendar1.set(Calendar.MONTH, month - 1);
                    calendar1.set(Calendar.DAY_OF_MONTH, day);
                    start = calendar1.getTime();
                    tv_startdate.setText(DataUtils.getDateStrCommon(start));
                } else if (dateflag == 1) {
                    calendar1.setTime(end);
                    calendar1.set(Calendar.YEAR, year);
                    calendar1.set(Calendar.MONTH, month - 1);
                    calendar1.set(Calendar.DAY_OF_MONTH, day);
                    end = calendar1.getTime();
                    tv_enddate.setText(DataUtils.getDateStrCommon(end));
                }
                return true;
            }
        }).textConfirm(getResources().getString(R.string.confirm)) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .colorCancel(getResources().getColor(R.color.colorTextLight)) //color of cancel button
                .colorConfirm(getResources().getColor(R.color.colorText))//color of confirm button
                .minYear(2015) //min year in loop
                .maxYear(2099) // max year in loop
                .showDayMonthYear(need) // shows like dd mm yyyy
                .dateChose(DataUtils.getDateStr(date)) // date chose when init popwindow
                .build()
                .showPopWin(this);
    }

    /**
     * Opens a time picker starting at date. Its result replaces HOUR_OF_DAY and MINUTE of the
     * bound chosen by dateflag and keeps that bound's date; hournum is passed to setHourNum.
     */
    private void openTimePicker(Date date, int hournum) {
        new TimePickerPopWin.Builder(this, new TimePickerPopWin.OnTimePickListener() {
            @Override
            public void onTimePick24Completed(int hour, int minute, String dateDesc) {
                // Seconds are left as they were, so after a preset they stay at zero.
                Calendar calendar1 = Calendar.getInstance();
                if (dateflag == 0) {
                    calendar1.setTime(start);
                    calendar1.set(Calendar.HOUR_OF_DAY, hour);
                    calendar1.set(Calendar.MINUTE, minute);
                    start = calendar1.getTime();
                    tv_starttime.setText(DataUtils.getTimeStr(start));
                } else if (dateflag == 1) {
                    calendar1.setTime(end);
                    calendar1.set(Calendar.HOUR_OF_DAY, hour);
                    calendar1.set(Calendar.MINUTE, minute);
                    end = calendar1.getTime();
                    tv_endtime.setText(DataUtils.getTimeStr(end));
                }
            }

        }).textConfirm(getResources().getString(R.string.confirm)) //text of confirm button
                .textCancel(getResources().getString(R.string.cancel)) //text of cancel button
                .btnTextSize(16) // button text size
                .viewTextSize(25) // pick view text size
                .setHourNum(hournum)
                .timeDate(date)
                .colorCancel(getResources().getColor(R.color.colorTextLight)) //color of cancel button
                .colorConfirm(getResources().getColor(R.color.colorText))//color of confirm button
                .build()
                .showPopWin(this);
    }
}
