/*
 * Explains how to add a device and, on Next, opens the scan screen once Bluetooth is on. If the
 * adapter is off, it first asks the system to enable it under request code 1. onActivityResult
 * moves on to scanning only when that request comes back RESULT_OK. If the user refuses, the
 * screen stays here and Next can be tapped again.
 */
package com.alvevel.menu;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetoothlock.R;
import com.alvevel.viewtools.BaseActivity;

public class AddDeviceInform extends BaseActivity {

    private Toolbar toolbar;
    private Button bt_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_add_inform);
        toolbar=(Toolbar)findViewById(R.id.title_toolbar);
        bt_next=(Button)findViewById(R.id.device_add_btn);

        toolbar.setNavigationIcon(R.mipmap.btn_back);
        TextView textView=(TextView)findViewById(R.id.title_toolbar_text);
        textView.setText(getResources().getString(R.string.add_device));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BleManager.getInstance().isBlueEnable()){
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1 must match the check in onActivityResult. A different value
                    // would stop the scan screen from opening after Bluetooth is enabled.
                    startActivityForResult(enableIntent, 1);

                }else{
                    startActivity(new Intent(AddDeviceInform.this,AddDeviceScan.class));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other code, or a cancel, is ignored and the superclass still receives
        // it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startActivity(new Intent(AddDeviceInform.this,AddDeviceScan.class));

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
