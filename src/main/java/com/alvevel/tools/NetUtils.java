package com.alvevel.tools;

import android.content.Context;
import android.location.LocationManager;

public class NetUtils {

    /**
     * True when the location switch is on (GPS or network provider), which BLE scanning needs
     * from Android 6.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
