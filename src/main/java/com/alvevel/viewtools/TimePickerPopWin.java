/*
 * Shows a bottom popup with an hour wheel and an optional minute wheel, and reports the picked
 * 24-hour time to a listener. The constructor starts the wheels at timeDate or the current time,
 * builds them with DatePickerPopWin.picker, and passes them with a confirm handler to
 * DatePickerPopWin.setup. Confirm reports the time and dismisses the popup.
 */
package com.alvevel.viewtools;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Date;

/**
 * Bottom popup with hour (0-23) and minute wheels under a cancel/confirm bar. setHourNum picks the
 * minutes offered: 0 = 00-59, 1 = 00 or 30, 2 = none (whole hours, minute 0).
 */
public class TimePickerPopWin extends PopupWindow {

    public interface OnTimePickListener {
        void onTimePick24Completed(int hour, int minute, String amPm);
    }

    public static class Builder extends DatePickerPopWin.Settings<Builder> {
        private final OnTimePickListener listener;
        private int hourNum;
        private Date timeDate;

        public Builder(Context context, OnTimePickListener listener) {
            super(context);
            this.listener = listener;
        }

        /** The hour and minute shown first; now when not set. */
        public Builder timeDate(Date date) { timeDate = date; return this; }
        public Builder setHourNum(int num) { hourNum = num; return this; }

        public TimePickerPopWin build() {
            return new TimePickerPopWin(this);
        }
    }

    private TimePickerPopWin(final Builder b) {
        super(b.context);
        Calendar calendar = Calendar.getInstance();
        if (b.timeDate != null) {
            calendar.setTime(b.timeDate);
        }
        // Only hourNum 1 widens the minute step to 30. A value of 2 drops the minute wheel, and
        // any other value, such as 3, gets a one-minute wheel like 0.
        final int step = b.hourNum == 1 ? 30 : 1;
        final NumberPicker np_hour = DatePickerPopWin.picker(b.context, 0, 23, 1, calendar.get(Calendar.HOUR_OF_DAY), b.viewTextSize);
        final NumberPicker np_minute = b.hourNum == 2 ? null
                : DatePickerPopWin.picker(b.context, 0, 59, step, calendar.get(Calendar.MINUTE), b.viewTextSize);
        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = np_hour.getValue();
                // The minute wheel's value counts steps, so with hourNum 1 a value of 1 reports
                // 30. The hour is reported as picked, and an hour of 12 or later gives PM.
                int minute = np_minute == null ? 0 : np_minute.getValue() * step;
                b.listener.onTimePick24Completed(hour, minute, hour < 12 ? "AM" : "PM");
                dismiss();
            }
        };
        // When minutes are off, only the hour wheel is passed.
        DatePickerPopWin.setup(this, b.context, b.textCancel, b.textConfirm, b.btnTextSize, b.colorCancel, b.colorConfirm, confirm,
                np_minute == null ? new NumberPicker[]{np_hour} : new NumberPicker[]{np_hour, np_minute});
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
