/*
 * Holds general settings: a vibrate switch stored through FileUtils under Constant.DEVICE_VIBRATE,
 * and a row that opens gesture settings. The switch listener writes each toggle straight to
 * storage. The stored value is then read to set the switch's first state.
 */
package com.alvevel.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.FileUtils;
import com.alvevel.user.GesureSetting;
import com.alvevel.viewtools.BaseActivity;

public class GeneralSetting extends BaseActivity {

    private Toolbar toolbar;
    private RelativeLayout re_geture;
    private Switch doorswitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_general_setting);
        toolbar=(Toolbar)findViewById(R.id.title_toolbar);
        re_geture=(RelativeLayout)findViewById(R.id.menu_general_regusture);
        doorswitch=(Switch)findViewById(R.id.menu_general_switch);

        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView=(TextView)findViewById(R.id.title_toolbar_text);
        textView.setText(getResources().getString(R.string.general_set));

        // The listener is set before the stored value is applied. So if the stored value is true,
        // setChecked(true) below changes the state and writes true back once. A stored false
        // leaves the unchecked default alone and fires nothing.
        doorswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new state is saved on every toggle, with no separate save step, so leaving
                // the screen keeps the last choice.
                FileUtils.getInstance().setBool(Constant.DEVICE_VIBRATE,b);
            }
        });

        // Whatever getBool returns when the key was never written decides the switch's first
        // state.
        boolean isvibrate=FileUtils.getInstance().getBool(Constant.DEVICE_VIBRATE);
        if (isvibrate){

            doorswitch.setChecked(true);
        }else{
            doorswitch.setChecked(false);
        }
        re_geture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GeneralSetting.this, GesureSetting.class));
            }
        });

    }
}
