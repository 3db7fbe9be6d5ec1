/*
 * Dialog with a title, one text field and two text buttons, built from dialog_edittext when
 * constructed. Callers fill it with init, can restrict input with setInputType, attach the button
 * listeners, and read the typed text with getEditText, usually inside the positive listener.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;

public class EditTextDialog extends Dialog {
	private TextView tv_title,tv_cancel,tv_ok;
	private TextInputLayout inputLayout;
	private EditText editText;
	public EditTextDialog(Context context) {
		super(context, R.style.dialog);
		initDialog();
	}
	private void initDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_edittext, null);
		tv_title = (TextView) view.findViewById(R.id.dialog_editext_title);
		editText = (EditText) view.findViewById(R.id.dialog_editext_edittext);
		inputLayout = (TextInputLayout) view.findViewById(R.id.dialog_editext_content);
		tv_cancel = (TextView) view.findViewById(R.id.dialog_editext_btcancel);
		tv_ok = (TextView) view.findViewById(R.id.dialog_editext_btsure);
		super.setContentView(view);
	}
	/**
	 * Reads the field at call time, so it returns what the user has typed, or the str_edit preset
	 * if the field was left untouched.
	 */
	public String getEditText(){return editText.getText().toString();}

	public void init(String title,String str_hint,String str_edit) {
		tv_title.setText(title);
		// The hint goes on the TextInputLayout, which shows it as a floating label above the
		// field.
		inputLayout.setHint(str_hint);
		editText.setText(str_edit);
	}
	public void setInputType(int type){
		editText.setInputType(type);
	}
	/**
	 * The listener replaces the button's click handling and does not dismiss the dialog, so it
	 * must call dismiss itself when closing is wanted.
	 */
	public void setOnPositiveListener(String string,View.OnClickListener listener) {
		tv_ok.setText(string);
		tv_ok.setOnClickListener(listener);
	}
	public void setOnNegativeListener(String string,View.OnClickListener listener) {
		tv_cancel.setText(string);
		tv_cancel.setOnClickListener(listener);
	}
}
