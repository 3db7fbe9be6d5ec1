/*
 * Lets the user turn a gesture lock on or off and, while it is on, modify or reset it. DataInit
 * reads the saved on/off flag and uses it to set the switch and to show or hide the modify and
 * forget rows. Tapping the switch opens a draw screen when turning on, or a check screen when
 * turning off, each for a result. onActivityResult then either keeps the new state and updates the
 * rows, or puts the switch back. The forget row asks for the account password and, if it matches
 * the copy MyApplication holds for the current login mode, opens the draw screen.
 */
package com.alvevel.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.EditTextDialog;
import com.alvevel.viewtools.dialogbar.TextSureDialog;

public class GesureSetting extends BaseActivity implements View.OnClickListener{
	private Toolbar toolbar;
	private RelativeLayout remodify,reforget;
	private Switch gesureswitch;
	private boolean isgestrueOpen;
	private LinearLayout re_modify,re_forget;
	/**
	 * Request codes that let onActivityResult tell whether the draw screen or the check screen has
	 * returned.
	 */
	private static final int SETPWD=1;
	private static final int VERIFYPWD=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesure_setting);
		findInit();
		DataInit();
	}
	private void findInit(){
		toolbar=(Toolbar) findViewById(R.id.title_toolbar);
		re_modify=(LinearLayout) findViewById(R.id.gesure_setting_relayoutmodify);
		re_forget=(LinearLayout)findViewById(R.id.gesure_setting_relayoutforget);
		remodify=(RelativeLayout) findViewById(R.id.gesure_setting_remodify);
		reforget=(RelativeLayout) findViewById(R.id.gesure_setting_reforget);
		gesureswitch=(Switch) findViewById(R.id.gesure_setting_switch);
		toolbar.setNavigationIcon(R.mipmap.btn_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gesureswitch.setOnClickListener(this);
		remodify.setOnClickListener(this);
		reforget.setOnClickListener(this);
		toolbar.setTitle(getResources().getString(R.string.set_gesture_pass));
	}
	private void DataInit(){
		// This activity only reads the flag and never writes it itself.
		isgestrueOpen= FileUtils.getInstance().getBool(Constant.IS_GESTURE_OPEN);
		if(isgestrueOpen){
			re_modify.setVisibility(View.VISIBLE);
			re_forget.setVisibility(View.VISIBLE);
		}else{
			re_modify.setVisibility(View.GONE);
			re_forget.setVisibility(View.GONE);
		}
		// The switch uses a click listener, not a checked-change listener, so setting it here does
		// not open any dialog or screen.
		gesureswitch.setChecked(isgestrueOpen);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
			case R.id.gesure_setting_switch:
				// By the time onClick runs the Switch has already toggled, so checked means the
				// user is turning the lock on.
				if(gesureswitch.isChecked()){
					final TextSureDialog textSureDialog=new TextSureDialog(this);
					textSureDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.gesture_set_tips));
					textSureDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent();
							intent.putExtra("title",getResources().getString(R.string.set_gesture_pass));
							intent.setClass(GesureSetting.this,GestureDraw.class);
							startActivityForResult(intent,SETPWD);
							textSureDialog.dismiss();
						}
					});
					// Back-press dismissal is off, and the switch stays checked until the draw
					// screen returns to onActivityResult.
					textSureDialog.setCancelable(false);
					textSureDialog.show();
				}else{
					// Turning the lock off first needs the current gesture verified; the rows are
					// hidden only on RESULT_OK.
					intent.putExtra("title",getResources().getString(R.string.verify_gesture_pass));
					intent.setClass(this,GestureCheck.class);
					startActivityForResult(intent, VERIFYPWD);
				}
				break;
			case R.id.gesure_setting_remodify:
				intent.putExtra("title",getResources().getString(R.string.modify_gesture_pass));
				intent.putExtra("flag",1);
				intent.setClass(this,GestureCheck.class);
				// Started without a result, so the switch and rows are left as they are.
				startActivity(intent);
				break;
			case R.id.gesure_setting_reforget:
				final EditTextDialog editTextDialog=new EditTextDialog(this);
				editTextDialog.init(getResources().getString(R.string.verify_oper),getResources().getString(R.string.operation_verify_tips),"");
				editTextDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String password=editTextDialog.getEditText();
						int mode= MyApplication.getInstance().getMode();
						// && binds tighter than ||, so this reads as (mode 0 and mobile password
						// matches) or (mode 1 and email password matches); any other mode never
						// matches and always shows the error toast.
						if((mode==0&&password.equals(MyApplication.getInstance().getMobilepass()))
								||mode==1&&password.equals(MyApplication.getInstance().getEmailpass())){
							Intent intent=new Intent();
							intent.putExtra("title",getResources().getString(R.string.set_gesture_pass));
							intent.putExtra("flag",1);
							intent.setClass(GesureSetting.this,GestureDraw.class);
							startActivity(intent);
							// The dialog closes only on a match; after a wrong entry it stays open
							// so the user can retry.
							editTextDialog.dismiss();
						}else{
							ToastUtils.showShort(GesureSetting.this,getResources().getString(R.string.toast_pass_verify_error));
						}
					}
				});
				editTextDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editTextDialog.dismiss();
					}
				});
				editTextDialog.show();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if(requestCode==SETPWD){
			// Any result other than RESULT_OK, such as RESULT_CANCELED after back is pressed,
			// turns the switch off again; the rows are left untouched.
			if(resultCode!=RESULT_OK) {
				gesureswitch.setChecked(false);
			}else{
				re_modify.setVisibility(View.VISIBLE);
				re_forget.setVisibility(View.VISIBLE);
			}
		}else if(requestCode==VERIFYPWD){
			// A failed or cancelled check turns the switch back on, so the lock still shows as
			// enabled.
			if(resultCode!=RESULT_OK){
				gesureswitch.setChecked(true);
			}else{
				re_modify.setVisibility(View.GONE);
				re_forget.setVisibility(View.GONE);
			}
		}
	}
}
