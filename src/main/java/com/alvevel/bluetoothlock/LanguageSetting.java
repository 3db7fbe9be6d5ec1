/*
 * Lets the user pick an app language from a list built from three parallel string-array resources,
 * and applies it on save. The index pos tracks the checked row: ViewInit checks the row whose type
 * matches the current language, onItemClick moves the check, and the toolbar save item reads
 * lantype[pos]. When the screen is opened with flag 2, the choice is first sent with a fresh login
 * through Webinterface and applied only after a successful LOGIN reply; for other flags it is
 * applied at once. setLanguage stores the choice, updates the locale and restarts into a login or
 * menu screen chosen by flag.
 */
package com.alvevel.bluetoothlock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetooth.common.GetError;
import com.alvevel.bluetooth.common.Response;
import com.alvevel.bluetoothlock.tooldata.LanguageData;
import com.alvevel.menu.MenuActivity;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.tools.LogUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;

import java.util.ArrayList;
import java.util.List;

//语言设置
public class LanguageSetting extends BaseActivity implements AdapterView.OnItemClickListener, Webinterface.Webcallback {
    /**
     * Receives replies posted by onRequestData; only the LOGIN reply applies a language.
     */
    private Handler mHandler;
    private List<LanguageData> list = new ArrayList<>();
    private LanguageAdapter adapter;
    /**
     * Index into list and lantype of the checked row; it stays 0 if no type matches the current
     * language.
     */
    int pos;
    /**
     * Launch extra: 0 phone login, 1 email login, 2 changed from the menu, -1 when missing; it
     * picks both the save path and the screen setLanguage opens.
     */
    int flag;
    /**
     * lang and lantype are indexed in step with each other and with list.
     */
    String[] lang, lantype;

    /**
     * Builds the list first, then the handler; the handler's LOGIN branch is the only path that
     * applies the language after a fresh login.
     */
    @SuppressLint("HandlerLeak")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_setting);

        ViewInit();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = (String) msg.obj;
                // Empty replies are ignored without a toast.
                if (result == null || result.length() == 0) {
                    return;
                }
                int status;
                switch (msg.what) {
                    case Webinterface.LOGIN:
                        Response response = JSONObject.parseObject(result, Response.class);
                        status = response.getStatus();
                        // The language is applied only when status is 0, sendPackage is non-zero
                        // and content parses as a JSON object; a non-zero status shows the error
                        // and keeps the current language.
                        if (status == 0) {
                            int sendPackage = response.getSendPackage();
                            if (sendPackage != 0) {//返回成功
                                String content = response.getContent();
                                if (content != null && JSONObject.parseObject(content) != null) {
                                    setLanguage();
                                }
                            }
                        } else {
                            ToastUtils.showShort(LanguageSetting.this, GetError.showErr(status));
                        }

                        break;
                    // Negative statuses and other request types go to setLoginStatus.
                    default:
                        setLoginStatus(msg.what);
                        break;
                }
            }
        };
    }

    /**
     * Wires the toolbar and builds the list; languageinfo_list and language_typelist must have at
     * least as many entries as language_list, since the loop indexes all three by the same i.
     */
    private void ViewInit() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        ListView listView = (ListView) findViewById(R.id.language_listview);

        TextView centermeno = (TextView) findViewById(R.id.title_toolbar_text);
        centermeno.setText(getResources().getString(R.string.language_setting));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageSetting.this.finish();
            }
        });

        toolbar.inflateMenu(R.menu.menu_save);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                // With flag 2 the new locale is sent with a fresh login using the stored
                // credentials; mode 0 passes the stored dialling code and mode 1 passes null.
                if (id == R.id.item_save) {
                    String language = lantype[pos];
                    language = LanguageUtils.getlocale(language);
                    if (flag == 2) {//自己修改语言的时候
                        int mode = MyApplication.getInstance().getMode();
                        if (mode == 0) {//登录成功的是手机
                            String phone = MyApplication.getInstance().getMobile();
                            String phonepass = MyApplication.getInstance().getMobilepass();
                            int code = MyApplication.getInstance().getCode();
                            Webinterface.getInstance().mobilelogin(phone, phonepass, 0, code, language, LanguageSetting.this);
                        } else if (mode == 1) {//登录成功的是邮箱
                            String email = MyApplication.getInstance().getEmail();
                            String emailpass = MyApplication.getInstance().getEmailpass();
                            Webinterface.getInstance().mobilelogin(email, emailpass, 1, null, language, LanguageSetting.this);
                        }

                    } else {
                        // 不需要提交到服务器，直接设置语言
                        setLanguage();
                    }
                }
                return false;
            }
        });

        flag = getIntent().getIntExtra("flag", -1);
        String mylan = MyApplication.getInstance().getLanguage();
        lang = getResources().getStringArray(R.array.language_list);
        lantype = getResources().getStringArray(R.array.language_typelist);
        String[] languageInfos = getResources().getStringArray(R.array.languageinfo_list);

        // Each row takes its fields from the same index of the three arrays, and the row whose
        // type equals the saved language is checked and kept in pos.
        for (int i = 0; i < lang.length; i++) {
            LanguageData data = new LanguageData();
            data.setLanguage(lang[i]);
            data.setLauguagetype(lantype[i]);
            data.setLanguageInfo(languageInfos[i]);
            if (lantype[i].equals(mylan)) {
                data.setIschoose(true);
                pos = i;
            } else {
                data.setIschoose(false);
            }

            list.add(data);
        }

        adapter = new LanguageAdapter();

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Unchecks the old row before checking the new one, so tapping the already checked row leaves
     * it checked; pos is updated last because the lookup of the old row needs it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LanguageData mylan = list.get(position);
        LanguageData lastlan = list.get(pos);
        lastlan.setIschoose(false);
        list.set(pos, lastlan);
        mylan.setIschoose(true);
        list.set(position, mylan);
        adapter.notifyDataSetChanged();
        pos = position;
    }

    /**
     * 语言列表适配器
     *
     */
    class LanguageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position itself rather than the LanguageData; rows are read from list
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through its ViewHolder tag and sets the checkbox image from
         * isIschoose, so notifyDataSetChanged redraws every row's check state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(LanguageSetting.this).inflate(R.layout.language_item, parent, false);
                viewHolder.tv_type = (TextView) convertView.findViewById(R.id.language_item_type);
                viewHolder.iView = (ImageView) convertView.findViewById(R.id.language_item_cb);
                viewHolder.tv_content = (TextView) convertView.findViewById(R.id.language_item_info);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LanguageData data = list.get(position);
            viewHolder.tv_type.setText(data.getLanguage());

            viewHolder.tv_content.setText(data.getLanguageInfo());
            if (data.isIschoose()) {
                viewHolder.iView.setImageResource(R.mipmap.checkbox_p);
            } else
                viewHolder.iView.setImageResource(R.mipmap.check_box);
            return convertView;
        }

        class ViewHolder {
            TextView tv_type;
            ImageView iView;
            TextView tv_content;
        }
    }

    /**
     * Negative statuses are posted with the status as the message code, other replies with the
     * request type.
     */
    @Override
    public void onRequestData(String result, int type, int status) {
        if (status < 0) {
            mHandler.obtainMessage(status, result).sendToTarget();
        } else {
            LogUtils.i("LanguageSetting", "语言设置返回的数据：" + result);
            mHandler.obtainMessage(type, result).sendToTarget();
        }

    }

    //设置语言
    private void setLanguage() {
        // Stores the choice, updates the application and locale, then starts the screen chosen by
        // flag in a cleared task.
        FileUtils.getInstance().setInfo(Constant.LANGUAGE_SETTING, lantype[pos]);
        MyApplication.getInstance().setLanguage(lantype[pos]);
        LanguageUtils.setLocale(getApplicationContext(), lantype[pos]);

        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK removes the existing activities, this one included, before the
        // target starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // 返回给登录页面的
        if (flag == 0) {//手机登录的页面
            intent.setClass(LanguageSetting.this, LoginActivity.class);
        }
        if (flag == 1) {//邮箱登录的页面
            intent.setClass(LanguageSetting.this, EmailLoginActivity.class);
        } else if (flag == 2) {// 自己修改的语言
            intent.setClass(LanguageSetting.this, MenuActivity.class);
        }

        // When flag is -1 nothing is started, and this activity stays open with the new language
        // already stored.
        if (flag != -1) {
            startActivity(intent);
        }
    }
}
