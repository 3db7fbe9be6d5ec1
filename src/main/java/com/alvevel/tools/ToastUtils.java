/*
 * Shows short or long toasts, and skips them when there is no context.
 */
package com.alvevel.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    /**
     * A null context (a fragment's activity after detach) shows nothing.
     */
    public static void showShort(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String msg, int duration) {
        if (context != null) {
            // The application context keeps the toast from holding on to a screen that may close
            // before the toast fades.
            Toast.makeText(context.getApplicationContext(), msg, duration).show();
        }
    }
}
