/*
 * Base for the app's screens. On create, it registers itself with ActivityUtil, colors the status
 * bar, and on API 24+ registers a connectivity receiver; onDestroy undoes each of these.
 * attachBaseContext wraps the context with MyApplication's language on API 24+. setLoginStatus
 * turns codes -3, -5 and -7 into a blocking dialog that clears activities and opens the login
 * screen for the current mode.
 */
package com.alvevel.viewtools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alvevel.bluetooth.NetBroadcastReceiver;
import com.alvevel.bluetoothlock.EmailLoginActivity;
import com.alvevel.bluetoothlock.LoginActivity;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.LanguageUtils;
import com.alvevel.viewtools.dialogbar.TextSureDialog;
import com.jaeger.library.StatusBarUtil;

public class BaseActivity extends AppCompatActivity implements NetBroadcastReceiver.NetChangeListener{
	public static NetBroadcastReceiver.NetChangeListener netEvent;//网络变化状态监听
	private NetBroadcastReceiver netBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static field holding whichever activity was created most recently, until it is
		// destroyed. Every new screen overwrites it.
		netEvent = this;
		ActivityUtil.getInstance().addActivity(this);
		// Runs inside super.onCreate, so a subclass override runs before that subclass has set its
		// content view.
		setStatusBar();
		// The receiver is registered only on API 24+; onDestroy checks the same condition, so each
		// registration is paired with an unregister.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			netBroadcastReceiver = new NetBroadcastReceiver();
			registerReceiver(netBroadcastReceiver,intentFilter);
		}


	}

	@Override
	public void onNetChange(int state) {
		
	}
	public void setLoginStatus(Integer i){
		// Any other code is ignored with no dialog; for example, -5 picks the login-timeout
		// message.
		if(i==-3||i==-5||i==-7){
			String tips="";
			if(i==-3) tips=getResources().getString(R.string.dialog_user_unlogin);
			else if(i==-5) tips=getResources().getString(R.string.dialog_user_login_timeout);
			else tips=getResources().getString(R.string.dialog_user_other_login);
			final TextSureDialog textsureDialog=new TextSureDialog(this);
			textsureDialog.setinit(getResources().getString(R.string.tips),tips);
			textsureDialog.setOnPositiveListener(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityUtil.getInstance().clearActivity();
					// Mode 0 goes to the phone login screen; any other mode goes to the email
					// login screen.
					if(MyApplication.getInstance().getMode()==0){
						startActivity(new Intent(BaseActivity.this,LoginActivity.class));
					}else{
						startActivity(new Intent(BaseActivity.this,EmailLoginActivity.class));
					}
					textsureDialog.dismiss();
				}
			});
			// The dialog cannot be cancelled, so the user must confirm, which always leads to the
			// login screen.
			textsureDialog.setCancelable(false);
			textsureDialog.show();
		}
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Below API 24 the language wrapper is skipped and newBase is used unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			super.attachBaseContext(LanguageUtils.attachBaseContext(newBase, MyApplication.getInstance().getLanguage()));
		}else{
			super.attachBaseContext(newBase);
		}
	}

	public void setStatusBar(){
		StatusBarUtil.setColor(this,getResources().getColor(R.color.colorPrimary),0);
	}
	@Override
	protected void onDestroy() {
		ActivityUtil.getInstance().removeActivity(this);
		// Cleared only if it still points here, so a newer screen's listener is not wiped when an
		// older screen is destroyed.
		if (netEvent == this) netEvent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			unregisterReceiver(netBroadcastReceiver);
		}
		super.onDestroy();
	}
}
