/*
 * Reads the active network from ConnectivityManager on each connectivity broadcast and forwards a
 * state code to the single static listener in BaseActivity. Broadcasts with any other action, or
 * arriving while no listener is set, are dropped.
 */
package com.alvevel.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvevel.viewtools.BaseActivity;

/**
 * Passes connectivity changes to the screen in BaseActivity.netEvent. The state is -1 for no
 * network, 0 for mobile and 1 for Wi-Fi.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetChangeListener {
        void onNetChange(int state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && BaseActivity.netEvent != null) {
            BaseActivity.netEvent.onNetChange(getNetWorkState(context));
        }
    }

    /**
     * A missing ConnectivityManager counts as no active network, so both give -1. Any connected
     * type other than Wi-Fi, such as Ethernet, reports 0.
     */
    private static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
