/*
 * Forwards each tag and message to the matching android.util.Log level, but only while
 * Constant.isDebug is true; otherwise every call does nothing.
 */
package com.alvevel.tools;

import android.util.Log;

import com.alvevel.bluetooth.common.Constant;

public class LogUtils {
	public static void v(String tag, String msg){
		if(Constant.isDebug)
			 Log.v(tag, msg);
	}
	public static void e(String tag, String msg){
		if(Constant.isDebug)
			 Log.e(tag, msg);
	}
	public static void i(String tag, String msg){
		if(Constant.isDebug)
			 Log.i(tag, msg);
	}
	public static void w(String tag, String msg){
		if(Constant.isDebug)
			 Log.w(tag, msg);
	}
	public static void d(String tag, String msg){
		if(Constant.isDebug)
			 Log.d(tag, msg);
	}
}
