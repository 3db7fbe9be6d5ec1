/*
 * Shows date and time wheels in a popup at the bottom of an activity and passes the picked values
 * to a listener. Builder holds the settings it inherits from DatePickerPopWin.Settings, plus the
 * listener and the starting date and time. build() hands the Builder to the private constructor,
 * which reads the starting values into Calendars, makes each wheel with DatePickerPopWin.picker,
 * and passes the wheels and a confirm handler to DatePickerPopWin.setup. The popup appears only
 * when showPopWin is called; confirm reports the values and dismisses it.
 */
package com.alvevel.viewtools;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Bottom popup with year, month, day, hour and minute wheels under a cancel/confirm bar. Month is
 * 1-based and hour 0-23. Without minutes (minuteEnable(false)) the minute is 0.
 */
public class DateTimePickerPopWin extends PopupWindow {

    public interface OnDateTimePickListener {
        void onDateTimePick24Completed(int year, int month, int day, int hour, int minute, String amPm);
    }

    public static class Builder extends DatePickerPopWin.Settings<Builder> {
        private final OnDateTimePickListener listener;
        private boolean minuteEnable = true;
        private Date dateChose, timeDate;

        public Builder(Context context, OnDateTimePickListener listener) {
            super(context);
            this.listener = listener;
            // This runs after super(context), so 20 replaces whatever wheel text size Settings
            // starts with.
            viewTextSize = 20;
        }

        public Builder minuteEnable(boolean enable) { minuteEnable = enable; return this; }
        /** The date shown first; today when not set. */
        public Builder dateChose(Date date) { dateChose = date; return this; }
        /** The hour and minute shown first; now when not set. */
        public Builder timeDate(Date date) { timeDate = date; return this; }

        public DateTimePickerPopWin build() {
            return new DateTimePickerPopWin(this);
        }
    }

    private DateTimePickerPopWin(final Builder b) {
        super(b.context);
        // There are two Calendars because the date wheels read dateChose and the hour and minute
        // wheels read timeDate; if either is null, the current date or time is used.
        Calendar date = Calendar.getInstance(), time = Calendar.getInstance();
        if (b.dateChose != null) {
            date.setTime(b.dateChose);
        }
        if (b.timeDate != null) {
            time.setTime(b.timeDate);
        }
        final NumberPicker np_year = DatePickerPopWin.picker(b.context, b.minYear, b.maxYear, 1, date.get(Calendar.YEAR), b.viewTextSize);
        final NumberPicker np_month = DatePickerPopWin.picker(b.context, 1, 12, 1, date.get(Calendar.MONTH) + 1, b.viewTextSize);
        final NumberPicker np_day = DatePickerPopWin.picker(b.context, 1, 31, 1, date.get(Calendar.DAY_OF_MONTH), b.viewTextSize);
        // linkDays also gets minYear, the same base that the confirm handler adds back to the year
        // wheel's value.
        DatePickerPopWin.linkDays(np_year, b.minYear, np_month, np_day);
        final NumberPicker np_hour = DatePickerPopWin.picker(b.context, 0, 23, 1, time.get(Calendar.HOUR_OF_DAY), b.viewTextSize);
        final NumberPicker np_minute = b.minuteEnable
                ? DatePickerPopWin.picker(b.context, 0, 59, 1, time.get(Calendar.MINUTE), b.viewTextSize) : null;
        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = np_hour.getValue();
                // Each wheel's value is read as a position in its range. The year is minYear plus
                // that value, and month and day add one, so a month value of 0 reports month 1. AM
                // or PM comes from the 0-23 hour: 0 gives AM and 12 gives PM. Without a minute
                // wheel the minute is 0.
                b.listener.onDateTimePick24Completed(b.minYear + np_year.getValue(), np_month.getValue() + 1,
                        np_day.getValue() + 1, hour, np_minute == null ? 0 : np_minute.getValue(), hour < 12 ? "AM" : "PM");
                dismiss();
            }
        };
        List<NumberPicker> wheels = new ArrayList<>();
        // showDayMonthYear only reverses the order of the date wheels. The hour wheel, and the
        // minute wheel when enabled, always come after them, and setup receives the wheels in this
        // list's order.
        if (b.showDayMonthYear) {
            wheels.add(np_day);
            wheels.add(np_month);
            wheels.add(np_year);
        } else {
            wheels.add(np_year);
            wheels.add(np_month);
            wheels.add(np_day);
        }
        wheels.add(np_hour);
        if (np_minute != null) {
            wheels.add(np_minute);
        }
        DatePickerPopWin.setup(this, b.context, b.textCancel, b.textConfirm, b.btnTextSize, b.colorCancel, b.colorConfirm, confirm,
                wheels.toArray(new NumberPicker[0]));
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
