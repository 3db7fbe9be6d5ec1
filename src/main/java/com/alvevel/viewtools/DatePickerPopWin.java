/*
 * Builds a bottom popup for picking a date. The builder collects texts, sizes, colours and the
 * year range; the constructor turns the starting date into wheel indexes, and confirm turns the
 * indexes back into a date for the listener. Each wheel's value is an index, not the number it
 * shows, so every read adds the range start back. The day wheel follows the year and month wheels
 * through linkDays, and setup lays out the button bar that all three pickers share.
 */
package com.alvevel.viewtools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom popup with year, month and day wheels under a cancel/confirm bar. The month handed to
 * the listener is 1-based; the popup closes on confirm only when the listener accepts the date.
 * The static helpers build the wheels and the popup for TimePickerPopWin and DateTimePickerPopWin
 * too.
 */
public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        /**
         * Returning false keeps the popup open, so the listener can reject a date and let the user
         * choose again.
         */
        boolean onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    /** What the three pickers' builders share; B is the builder itself, so the setters chain. */
    public abstract static class Settings<B extends Settings<B>> {
        final Context context;
        /**
         * textConfirm and textCancel stay null unless set, and setup then uses the platform's OK
         * and Cancel texts; the sizes are in sp.
         */
        String textConfirm, textCancel;
        int btnTextSize = 16, viewTextSize = 25, colorCancel = Color.GRAY, colorConfirm = Color.BLACK;
        int minYear = 1900, maxYear = 2100;
        /**
         * When true, the wheels run day, month, year from left to right; otherwise they run year,
         * month, day.
         */
        boolean showDayMonthYear;

        Settings(Context context) {
            this.context = context;
        }

        /**
         * The cast holds as long as each subclass names itself as B, as Builder does.
         */
        @SuppressWarnings("unchecked")
        private B self() { return (B) this; }

        public B textConfirm(String text) { textConfirm = text; return self(); }
        public B textCancel(String text) { textCancel = text; return self(); }
        public B btnTextSize(int size) { btnTextSize = size; return self(); }
        public B viewTextSize(int size) { viewTextSize = size; return self(); }
        public B colorCancel(int color) { colorCancel = color; return self(); }
        public B colorConfirm(int color) { colorConfirm = color; return self(); }
        public B minYear(int year) { minYear = year; return self(); }
        public B maxYear(int year) { maxYear = year; return self(); }
        public B showDayMonthYear(boolean dayFirst) { showDayMonthYear = dayFirst; return self(); }
    }

    public static class Builder extends Settings<Builder> {
        private final OnDatePickedListener listener;
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            super(context);
            this.listener = listener;
        }

        /** The date shown first, "yyyy-MM-dd"; today when missing or unreadable. */
        public Builder dateChose(String date) { dateChose = date; return this; }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }

    private DatePickerPopWin(final Builder b) {
        super(b.context);
        Calendar calendar = Calendar.getInstance();
        // Calendar months count from 0, so one is added to match the 1-based month used here.
        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH) + 1, day = calendar.get(Calendar.DAY_OF_MONTH);
        if (b.dateChose != null) {
            String[] parts = b.dateChose.split("-");
            try {
                // All three parts are parsed before any is kept. A text like "2024-05" fails on
                // the missing day with an ArrayIndexOutOfBoundsException and leaves today whole
                // rather than mixing two dates.
                int y = Integer.parseInt(parts[0].trim()), m = Integer.parseInt(parts[1].trim()), d = Integer.parseInt(parts[2].trim());
                year = y;
                month = m;
                day = d;
            } catch (RuntimeException e) {
                // keep today
            }
        }
        // A year outside minYear to maxYear is clamped to the nearest end by picker.
        final NumberPicker np_year = picker(b.context, b.minYear, b.maxYear, 1, year, b.viewTextSize);
        final NumberPicker np_month = picker(b.context, 1, 12, 1, month, b.viewTextSize);
        // The day wheel starts with 31 entries; linkDays then trims it to the length of the month.
        final NumberPicker np_day = picker(b.context, 1, 31, 1, day, b.viewTextSize);
        linkDays(np_year, b.minYear, np_month, np_day);
        View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indexes become numbers again: with minYear 1900, a year index of 124, a month
                // index of 2 and a day index of 14 give 2024-03-15.
                int y = b.minYear + np_year.getValue(), m = np_month.getValue() + 1, d = np_day.getValue() + 1;
                String desc = String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
                if (b.listener.onDatePickCompleted(y, m, d, desc)) {
                    dismiss();
                }
            }
        };
        setup(this, b.context, b.textCancel, b.textConfirm, b.btnTextSize, b.colorCancel, b.colorConfirm, confirm,
                b.showDayMonthYear ? new NumberPicker[]{np_day, np_month, np_year} : new NumberPicker[]{np_year, np_month, np_day});
    }

    public void showPopWin(Activity activity) {
        // Anchoring on the decor view places the popup across the bottom of the whole window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * A wheel over min, min+step, ... up to max, shown with two digits at least. Its value is the
     * index: the number is min + getValue() * step.
     */
    static NumberPicker picker(Context context, int min, int max, int step, int value, int textSizeSp) {
        NumberPicker picker = new NumberPicker(context);
        // For min 0, max 59 and step 5, the count is 12, labelled 00 to 55; a max that the steps
        // do not reach exactly is left out.
        int count = (max - min) / step + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.US, "%02d", min + i * step);
        }
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        // Values between steps round down and values out of range are clamped: with min 0 and step
        // 5, a value of 37 gives index 7, shown as 35.
        picker.setValue(Math.max(0, Math.min(count - 1, (value - min) / step)));
        // Blocking descendant focus keeps the wheel's inner edit field from taking focus and
        // bringing up the keyboard.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker has setTextSize only from API 29, so older systems keep the default size.
        if (Build.VERSION.SDK_INT >= 29) {
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    context.getResources().getDisplayMetrics()));
        }
        // Zero width with weight 1 gives every wheel an equal share of the row.
        picker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /** Keeps the day wheel (index = day - 1) within the length of the chosen month. */
    static void linkDays(final NumberPicker year, final int minYear, final NumberPicker month, final NumberPicker day) {
        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar calendar = Calendar.getInstance();
                // clear resets every field first, so only the year and month set next decide the
                // month's length.
                calendar.clear();
                // The month index counts from 0 just as Calendar does, so it is passed on
                // unchanged.
                calendar.set(minYear + year.getValue(), month.getValue(), 1);
                // For February 2024 the actual maximum is 29, so the highest day index becomes 28;
                // NumberPicker pulls a current value above the new maximum down to it.
                day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
            }
        };
        year.setOnValueChangedListener(listener);
        month.setOnValueChangedListener(listener);
        // Running the listener once at the start fits the day wheel to the starting month, so a
        // starting day of 31 in April already shows as 30.
        listener.onValueChange(null, 0, 0);
    }

    /** Fills the popup: the cancel/confirm bar at the top, then the wheels side by side. */
    static void setup(final PopupWindow popup, Context context, String cancel, String confirm, int btnTextSize,
                      int colorCancel, int colorConfirm, View.OnClickListener onConfirm, NumberPicker... pickers) {
        LinearLayout bar = new LinearLayout(context);
        TextView tv_cancel = button(context, cancel != null ? cancel : context.getString(android.R.string.cancel),
                btnTextSize, colorCancel, Gravity.START);
        TextView tv_confirm = button(context, confirm != null ? confirm : context.getString(android.R.string.ok),
                btnTextSize, colorConfirm, Gravity.END);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        tv_confirm.setOnClickListener(onConfirm);
        bar.addView(tv_cancel);
        bar.addView(tv_confirm);
        LinearLayout wheels = new LinearLayout(context);
        for (NumberPicker picker : pickers) {
            wheels.addView(picker);
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(wheels);
        popup.setContentView(root);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Being focusable lets the back key close the popup, and with a background set, a touch
        // outside closes it too.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
    }

    private static TextView button(Context context, String text, int sizeSp, int color, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(color);
        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // This is 15 dp converted to pixels and truncated, for example 45 at density 3.
        int pad = (int) (15 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return textView;
    }
}
