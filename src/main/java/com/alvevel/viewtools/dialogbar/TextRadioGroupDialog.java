/*
 * Dialog offering a choice between two radio options, with cancel and confirm buttons. A
 * checked-change listener stores the selection in pos as 0 or 1. setinit labels both options and
 * selects the first, and getindex lets the positive listener read the choice.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;

/**
 * 带两个单选项的dialog
 */
public class TextRadioGroupDialog extends Dialog {
	private TextView tv_title,bt_cancel,bt_ok;
	private RadioGroup radioGroup;
	private RadioButton rb1,rb2;
	/**
	 * 0 for the first option and 1 for the second; it is 0 before any selection.
	 */
	private int pos;
	public TextRadioGroupDialog(Context context) {
		super(context, R.style.dialog);
		initDialog();
	}
	private void initDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_radio_text, null);
		tv_title = (TextView) view.findViewById(R.id.dialog_radio_title);
		radioGroup = (RadioGroup) view.findViewById(R.id.dialog_radio_rg);
		rb1 = (RadioButton) view.findViewById(R.id.dialog_radio_rb1);
		rb2 = (RadioButton) view.findViewById(R.id.dialog_radio_rb2);
		bt_cancel = (TextView) view.findViewById(R.id.dialog_radio_btcancel);
		bt_ok = (TextView) view.findViewById(R.id.dialog_radio_btsure);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Other ids, such as -1 when the group is cleared, leave pos unchanged.
				if (checkedId == R.id.dialog_radio_rb1){
					pos = 0;
				}else if (checkedId == R.id.dialog_radio_rb2){
					pos = 1;
				}
			}
		});
		super.setContentView(view);
	}

	public void setinit(String title, String content1,String content2) {
		tv_title.setText(title);
		rb1.setText(content1);
		rb2.setText(content2);
		// If rb2 was selected, checking rb1 fires the listener and resets pos to 0, so each
		// setinit starts from the first option.
		rb1.setChecked(true);
	}
	public int getindex(){
		return pos;
	}
	public void setOnPositiveListener(String string,View.OnClickListener listener) {
		bt_ok.setText(string);
		bt_ok.setOnClickListener(listener);
	}
	public void setOnNegativeListener(String string,View.OnClickListener listener) {
		bt_cancel.setText(string);
		bt_cancel.setOnClickListener(listener);
	}
}
