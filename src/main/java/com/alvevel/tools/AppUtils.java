package com.alvevel.tools;

import android.content.Intent;
import android.net.Uri;

import com.alvevel.bluetoothlock.MyApplication;

public class AppUtils {

    public static String getPackageName() {
        return MyApplication.getContext().getPackageName();
    }

    /**
     * Opens the store page of appPkg. An empty marketPkg lets any store handle it; with no store
     * installed nothing happens.
     */
    public static void launchAppDetail(String appPkg, String marketPkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
            if (marketPkg != null && marketPkg.length() != 0) {
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            LogUtils.e("AppUtils", "launchAppDetail: " + e.getMessage());
        }
    }
}
