/*
 * Shows the signed-in account's profile from MyApplication and routes to related screens. DataInit
 * shows the phone row in mode 0 and the email row in mode 1, together with the nickname and actual
 * name. onClick opens password change, gesture settings, or the nickname editor (for a result,
 * with request code 1), or asks to sign out. Signing out blanks the stored password for the
 * current mode, clears the tracked activities and opens the matching login screen.
 * onActivityResult writes an edited nickname back to both the view and MyApplication.
 */
package com.alvevel.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvevel.bluetoothlock.EmailLoginActivity;
import com.alvevel.bluetoothlock.LoginActivity;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.DeviceinfoActivity;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.FileUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.jaeger.library.StatusBarUtil;

public class UserInformation extends BaseActivity implements View.OnClickListener{
	private RelativeLayout re_email,re_phone;
	/**
	 * Login mode cached by DataInit and reused by the sign-out handler: 0 is phone and 1 is email,
	 * as the branches show.
	 */
	private int mode;
	private ImageButton ig_back;
	/**
	 * Kept in a field so the nickname editor receives the current value.
	 */
	private String nickname;
	private TextView tv_actualname,tv_email,tv_nickname,tv_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_inform);
		// setStatusBar is overridden as empty, so BaseActivity applies no color and this
		// translucent style is used instead.
		StatusBarUtil.setTranslucentForImageView(this,0,(LinearLayout) findViewById(R.id.user_inform_layout));
		ViewInit();
		DataInit();
	}
	private void ViewInit(){
		findViewById(R.id.user_inform_readdress).setOnClickListener(this);
		findViewById(R.id.user_inform_rechangepass).setOnClickListener(this);
		LinearLayout linearLayout=(LinearLayout)findViewById(R.id.navigation_layout);
		linearLayout.setClickable(true);
		findViewById(R.id.user_inform_regesturepwd).setOnClickListener(this);
		re_email=(RelativeLayout)findViewById(R.id.user_inform_reemail);
		re_phone=(RelativeLayout) findViewById(R.id.user_inform_rephone);
		ig_back=(ImageButton) findViewById(R.id.menu_nav_edit);
		findViewById(R.id.user_inform_resignout).setOnClickListener(this);
		tv_actualname=(TextView) findViewById(R.id.user_inform_actualname);
		tv_email=(TextView) findViewById(R.id.user_inform_email);
		tv_nickname=(TextView) findViewById(R.id.navigation_nickname);
		tv_phone=(TextView) findViewById(R.id.user_inform_phone);
		linearLayout.setOnClickListener(this);
		ig_back.setVisibility(View.VISIBLE);
		ig_back.setOnClickListener(this);
	}
	private void DataInit(){
		mode=MyApplication.getInstance().getMode();
		String email=MyApplication.getInstance().getEmail();
		String mobile=MyApplication.getInstance().getMobile();
		// For any mode other than 0 or 1, both rows keep their layout visibility and neither text
		// is set.
		if(mode==0){
			re_phone.setVisibility(View.VISIBLE);
			re_email.setVisibility(View.GONE);
			// Joins the country code and number, so code "1" and mobile "5550100" give "+1
			// 5550100".
			String m = "+"+MyApplication.getInstance().getCode()+" "+mobile;
			tv_phone.setText(m);
		}else if(mode==1){
			re_phone.setVisibility(View.GONE);
			re_email.setVisibility(View.VISIBLE);
			tv_email.setText(email);
		}
		String username=MyApplication.getInstance().getUsername();
		nickname=MyApplication.getInstance().getNickname();
		tv_nickname.setText(nickname);
		tv_actualname.setText(username);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.user_inform_rechangepass:
				Intent intent= new Intent(this,ChangePass.class);
				startActivity(intent);
				break;
			case R.id.user_inform_regesturepwd:
				Intent gesturesetting= new Intent(this,GesureSetting.class);
				startActivity(gesturesetting);
				break;
			case R.id.menu_nav_edit:
				finish();
				break;
			case R.id.navigation_layout:
				Intent nickintent=new Intent();
				// The flag value 3 and the current nickname go to the editor; request code 1 is
				// matched in onActivityResult.
				nickintent.putExtra("flag",3);
				nickintent.putExtra("nickname",nickname);
				nickintent.setClass(this,DeviceinfoActivity.class);
				startActivityForResult(nickintent,1);
				break;
			case R.id.user_inform_resignout:
				final TextOneDialog textOneDialog=new TextOneDialog(this);
				textOneDialog.setinit(getResources().getString(R.string.tips),getResources().getString(R.string.sign_out_tips));
				textOneDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tracked activities are cleared first, then the login screen is started
						// from this context.
						ActivityUtil.getInstance().clearActivity();
						if(mode==0){
							// Both the in-memory copy and the FileUtils "mobilepass" entry are
							// blanked; the mode 1 branch does the same for "emailpass".
							MyApplication.getInstance().setMobilepass("");
							FileUtils.getInstance().setInfo("mobilepass","");
							startActivity(new Intent(UserInformation.this,LoginActivity.class));
						}else if(mode==1){
							MyApplication.getInstance().setEmailpass("");
							FileUtils.getInstance().setInfo("emailpass","");
							startActivity(new Intent(UserInformation.this,EmailLoginActivity.class));
						}
						textOneDialog.dismiss();
					}
				});
				textOneDialog.setOnNegativeListener(getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						textOneDialog.dismiss();
					}
				});
				textOneDialog.show();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with RESULT_OK updates anything; the "info" extra carries the new
		// nickname. It is stored in MyApplication but not written through FileUtils here.
		if(requestCode==1&&resultCode==RESULT_OK){
			String info=data.getStringExtra("info");
			tv_nickname.setText(info);
			MyApplication.getInstance().setNickname(info);
		}
	}

	/**
	 * Left empty so that the translucent style set in onCreate is not replaced by BaseActivity's
	 * color.
	 */
	@Override
	public void setStatusBar() {

	}
}
