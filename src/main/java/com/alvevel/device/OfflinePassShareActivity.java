/*
 * Builds the share text for one offline password from the launching intent's extras and lets the
 * user copy it. Labels come from string resources and values from the extras, and mode selects the
 * validity line. The same StringBuilder fills the TextView and is later copied to the clipboard,
 * so the copied text matches what is shown.
 */
package com.alvevel.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;

public class OfflinePassShareActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView tv_content;
    private Button bt_copy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinepassshare);
        toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        tv_content = (TextView) findViewById(R.id.offline_share_tips);
        bt_copy = (Button) findViewById(R.id.offline_share_btn);
        toolbar.setTitle(getResources().getString(R.string.send));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String password = bundle.getString("password");
        // Bundle.getInt returns 0 when "mode" is absent, so a missing mode is shown as the
        // single-use case.
        int mode = bundle.getInt("mode");
        String beginTime = bundle.getString("beginTime");
        String endTime = bundle.getString("endTime");
        String btime = bundle.getString("btime");
        String etime = bundle.getString("etime");
        String lockName = bundle.getString("lockName");
        String address = bundle.getString("address");
        final StringBuilder stringBuilder = new StringBuilder(getResources().getString(R.string.offline_share_tips1));
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_code));
        stringBuilder.append(password);
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_btime));
        stringBuilder.append(beginTime);
        stringBuilder.append("\n");
        // Mode 0 adds a use count of 1. Mode 1 adds the end time plus the window, so btime B and
        // etime E give "(B~E)". Mode 2 adds only the end time. Any other mode adds no validity
        // text but still the line break below.
        if (mode == 0) {
            stringBuilder.append(getResources().getString(R.string.available_times));
            stringBuilder.append(":1");
        } else if (mode == 1) {
            stringBuilder.append(getResources().getString(R.string.offline_share_etime));
            stringBuilder.append(endTime);
            stringBuilder.append("(" + btime + "~" + etime + ")");
        } else if (mode == 2) {
            stringBuilder.append(getResources().getString(R.string.offline_share_etime));
            stringBuilder.append(endTime);
        }
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_lockname));
        // A null name or address leaves its label with nothing after it; appending null directly
        // would print "null".
        if (lockName != null) {
            stringBuilder.append(lockName);
        }
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_address));
        if (address != null) {
            stringBuilder.append(address);
        }
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_tips2));
        stringBuilder.append("\n");
        stringBuilder.append(getResources().getString(R.string.offline_share_tips3));
        tv_content.setText(stringBuilder.toString());
        bt_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "text" is only the clip label; the clip content is the full message built above.
                ClipData clip = ClipData.newPlainText("text", stringBuilder.toString());
                clipboard.setPrimaryClip(clip);
                ToastUtils.showShort(OfflinePassShareActivity.this,getResources().getString(R.string.toast_operation_success));
            }
        });
    }
}
