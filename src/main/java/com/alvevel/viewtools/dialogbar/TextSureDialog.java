/*
 * Single-button notice dialog with a title and content, inflated from dialog_textsure; setinit
 * fills the texts and setOnPositiveListener labels the only button.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;

/**
 * 唯一确定键的dialog
 */
public class TextSureDialog extends Dialog {
	private TextView tv_title,tv_content,bt_ok;
	public TextSureDialog(Context context) {
		super(context, R.style.dialog);
		initDialog();
	}
	private void initDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_textsure, null);
		tv_title = (TextView) view.findViewById(R.id.dialog_textsure_title);
		tv_content = (TextView) view.findViewById(R.id.dialog_textsure_content);
		bt_ok = (TextView) view.findViewById(R.id.dialog_textsure_btsure);
		super.setContentView(view);
	}

	public void setinit(String title, String content) {
		tv_title.setText(title);
		tv_content.setText(content);
	}

	/**
	 * The listener is the button's only click handling, so it must dismiss the dialog itself if
	 * the dialog should close.
	 */
	public void setOnPositiveListener(String string,View.OnClickListener listener) {
		bt_ok.setText(string);
		bt_ok.setOnClickListener(listener);
	}
}
