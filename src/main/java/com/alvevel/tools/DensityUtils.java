package com.alvevel.tools;

import android.content.Context;

public class DensityUtils {

    /**
     * Callers cast the result to int; the added 0.5 makes that cast round.
     */
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density + 0.5f;
    }
}
