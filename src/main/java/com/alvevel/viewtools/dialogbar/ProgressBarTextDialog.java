/*
 * Shows a message in a dialog and can dismiss itself after a timeout, then show a toast chosen by
 * a command string. newinstance keeps one shared instance per Context. showDialog starts a
 * TimeThread that posts to mHandler when it finishes. dismissDialog, or a later showDialog,
 * interrupts that thread so no stale timeout fires.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.ToastUtils;

/**
 * 带进度条和提示文本的dialog
 */
public class ProgressBarTextDialog extends Dialog {
	private TextView textview;
	private static ProgressBarTextDialog pd = null;
	private static Context mcontext;
	public ProgressBarTextDialog(Context context) {
		super(context,R.style.dialog);
		initDialog();
	}
	/**
	 * A new dialog is built only when the Context differs by reference from the previous one; the
	 * same Context gets the cached instance back.
	 */
	public static ProgressBarTextDialog newinstance(Context context){
		if (mcontext != context){
			pd = new ProgressBarTextDialog(context);
			mcontext = context;
		}
		return pd;
	}
	private void initDialog(){
		LayoutInflater layoutInflater =LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_progressbartext, null);
		textview = (TextView) view.findViewById(R.id.dialog_progressbartext_text);
		super.setContentView(view);
	}
	public void init(String str){
		textview.setText(str);
	}
	public void showDialog(String str,String command,int overtime){
		textview.setText(str);
		// An overtime of zero or less shows the dialog with no timeout; otherwise any running
		// countdown is interrupted first, so only the newest one can fire.
		if (overtime>0){
			if (timeThread!=null){
				timeThread.interrupt();
				timeThread = null;
			}
			timeThread = new TimeThread(command,overtime);
			timeThread.start();
		}
		show();
	}
	public void dismissDialog(){
		if (timeThread!=null){
			timeThread.interrupt();
			timeThread = null;
		}
		dismiss();
	}
	TimeThread timeThread = null;
	/**
	 * The no-argument Handler uses the Looper of the thread that creates the dialog, so the
	 * timeout dismisses the dialog and shows its toast on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String command = (String)msg.obj;
			timeThread = null;
			dismiss();
			// A null command only dismisses the dialog, and commands outside the listed values
			// dismiss it with no toast.
			if (command!=null) {
				if (command.equals("09")||command.equals("07")){
					ToastUtils.showShort(mcontext,mcontext.getResources().getString(R.string.toast_bind_faile));
				}else if (command.equals("06")||command.equals("04")){
					ToastUtils.showShort(mcontext,mcontext.getResources().getString(R.string.toast_unlock_overtime));
				}else if (!command.equals("00") && command.equals("01")){
					ToastUtils.showShort(mcontext,mcontext.getResources().getString(R.string.toast_del_key_overtime));
				}
			}
		}
	};
	//延时时间
	private class TimeThread extends Thread{
		private int time;
		private String command;
		public TimeThread(String command,int time){
			this.command = command;
			this.time = time;
		}
		@Override
		public void run() {
			int rep = 0;
			while (rep<100){
				try {
					sleep(time);
					rep++;
				} catch (InterruptedException e) {
					return;
				}
			}
			mHandler.obtainMessage(1,command).sendToTarget();
		}
	}
}
