package com.alvevel.viewtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alvevel.bluetoothlock.R;

/**
 * The records tab's "more" menu: a time-range row and an update-from-lock row. RecordFragment
 * handles both rows for owners and shared users alike, so isshare hides nothing here.
 */
public class MyPopupWindow extends PopupWindow {
    private final View tv_time, tv_update;

    public MyPopupWindow(Context context, Activity activity, short isshare) {
        super(LayoutInflater.from(context).inflate(R.layout.record_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tv_time = getContentView().findViewById(R.id.record_popup_reshijian);
        tv_update = getContentView().findViewById(R.id.record_popup_reupdate);
        // A background is needed for a touch outside to dismiss the popup on older platforms.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    public void setOnTimeListener(View.OnClickListener listener) {
        tv_time.setOnClickListener(listener);
    }

    public void setOnUpdateListener(View.OnClickListener listener) {
        tv_update.setOnClickListener(listener);
    }

    public void showpopupwindow(View anchor) {
        showAsDropDown(anchor);
    }
}
