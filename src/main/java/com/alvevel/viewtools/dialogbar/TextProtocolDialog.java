/*
 * Two-button dialog with an extra line in which two fixed stretches of a given string become
 * coloured, tappable links. setinit sets the title and content and builds that line, and the
 * buttons get their labels and listeners from the two setters.
 */
package com.alvevel.viewtools.dialogbar;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;

/**
 * 带协议链接的提示dialog
 */
public class TextProtocolDialog extends Dialog {
	private TextView tv_title,tv_content,bt_cancel,bt_ok,tv_protocol;
	/**
	 * Kept so setinit can read the colorPrimary resource when styling the links.
	 */
	private Context context;
	public TextProtocolDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
		initDialog();
	}
	private void initDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.dialog_textprotocol, null);
		tv_title = (TextView) view.findViewById(R.id.dialog_textprotocol_title);
		tv_content = (TextView) view.findViewById(R.id.dialog_textprotocol_content);
		bt_cancel = (TextView) view.findViewById(R.id.dialog_textprotocol_btcancel);
		bt_ok = (TextView) view.findViewById(R.id.dialog_textprotocol_btsure);
		tv_protocol = (TextView)view.findViewById(R.id.dialog_textprotocol_detail);
		super.setContentView(view);
	}

	public void setinit(String title, String content,String span,ClickableSpan sp1,ClickableSpan sp2) {
		tv_title.setText(title);
		tv_content.setText(content);
		SpannableString spannableString = new SpannableString(span);
		// Each link covers a fixed, end-exclusive range: characters 4 to 7 go to sp1 and
		// characters 9 to 12 go to sp2. So span must be at least 13 characters long, and
		// characters 0 to 3 and 8 stay plain.
		spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),4,8,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(sp1,4,8,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)),9,13,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(sp2,9,13,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_protocol.setText(spannableString);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
		tv_protocol.setMovementMethod(LinkMovementMethod.getInstance());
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
