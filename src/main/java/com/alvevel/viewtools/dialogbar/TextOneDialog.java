/*
 * Two-button confirmation dialog with a title and one line of content, inflated from
 * dialog_textone when constructed. Callers set the texts with setinit, and give each button its
 * label and click listener.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;

/**
 * 一行提示的dialog
 */
public class TextOneDialog extends Dialog {
	private TextView tv_title,tv_content,bt_cancel,bt_ok;

	public TextOneDialog(Context context) {
		super(context, R.style.dialog);
		initDialog();
	}
	private void initDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_textone, null);
		tv_title = (TextView) view.findViewById(R.id.dialog_textone_title);
		tv_content = (TextView) view.findViewById(R.id.dialog_textone_content);
		bt_cancel = (TextView) view.findViewById(R.id.dialog_textone_btcancel);
		bt_ok = (TextView) view.findViewById(R.id.dialog_textone_btsure);
		super.setContentView(view);
	}

	public void setinit(String title, String content) {
		tv_title.setText(title);
		tv_content.setText(content);
	}
	/**
	 * A button click only runs the given listener; closing the dialog is up to that listener.
	 */
	public void setOnPositiveListener(String string,View.OnClickListener listener) {
		bt_ok.setText(string);
		bt_ok.setOnClickListener(listener);
	}
	public void setOnNegativeListener(String string,View.OnClickListener listener) {
		bt_cancel.setText(string);
		bt_cancel.setOnClickListener(listener);
	}
}
