/*
 * Shows the tips screen for readying a lock before it is added. The back arrow closes it, and Next
 * moves on to AddDeviceInform.
 */
package com.alvevel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.viewtools.BaseActivity;

/**
 * First step of adding a lock: tips on readying it. Next opens AddDeviceInform in its place.
 */
public class AddDeviceTips extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_tips);
        Toolbar toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        ((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.add_device));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only closes this screen and passes nothing on.
                finish();
            }
        });
        findViewById(R.id.add_device_tips_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddDeviceTips.this, AddDeviceInform.class));
                // Finishing here takes the tips screen off the back stack, so leaving
                // AddDeviceInform does not return to it.
                finish();
            }
        });
    }
}
