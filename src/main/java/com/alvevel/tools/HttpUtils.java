/*
 * Wraps blocking OkHttp GET and POST calls that return the response body as a string, plus async
 * versions that start a new thread per request and pass the result to a callback. A fresh
 * OkHttpClient is built for every call. The HTTP status is only printed, so an error response's
 * body is returned just like a success, and a caught exception yields "".
 */
package com.alvevel.tools;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpUtils {
	
public interface PostCallBack{
	/**
	 * code receives the flag given to doPostAsyn, not the HTTP status.
	 */
	void onRequestData(String response, int code);
}

public interface CallBack{
	void onRequestComplete(String result);
}

public static void doGetAsyn(final String url, final CallBack proxyCallBack){
	// The callback runs on this new background thread, not on the caller's thread.
	new Thread() {
		@Override
		public void run() {
			String result = null;
			result = doGet(url);
			if (proxyCallBack != null) {
				proxyCallBack.onRequestComplete(result);
			}
		}
	}.start();
}
/**
 * 
 * @param url
 * @param jbuData:json格式的字符串
 * @param proxyCallBack
 */
public static void doPostAsyn(final String url, final String jbuData, final int flag, final PostCallBack proxyCallBack){
	new Thread() {
		@Override
		public void run() {
			String result = null;
            result = doPost(url, jbuData);
			if (proxyCallBack != null) {
				// flag is passed back unchanged so one callback can tell its requests apart.
				proxyCallBack.onRequestData(result, flag);
			}
		}
	}.start();
}

private static String doGet (String url){
    String str = "";
    // Any exception is caught, so failure returns ""; ResponseBody.string() reads the whole body
    // into memory.
    try {
    	Request request = new Request.Builder()
                .url(url).get().build();
    	
    	Call call = new OkHttpClient().newCall(request);
    	Response response = call.execute();

    	ResponseBody body = response.body();
        if(body != null){
            str = body.string();
        }

    	System.out.println(response.code() +":"+ str);

    } catch (Exception e) {
		e.printStackTrace();
        LogUtils.e("Http "+"Get Exception", e.getMessage());
    }
	return  str;
}
/**
 * 以字符串的形式提交参数
 * @param url
 * @param jbuData
 * @return
 */
public static String doPost(String url,String jbuData) {
    String str = "";
    // Only IOException is caught, so runtime errors such as a URL the request builder rejects
    // propagate to the caller.
    try {
    	MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        RequestBody jsonBody= RequestBody.create(jsonType,jbuData);
        Request request = new Request
            .Builder()
            .url(url)
            .post(jsonBody)
            .build();

        Call call = new OkHttpClient().newCall(request);

    	Response response = call.execute();

    	ResponseBody body = response.body();
        if(body!=null){
            str =body.string();
        }
    	System.out.println(response.code() +":"+ str);
    	
    } catch (IOException e) {
		e.printStackTrace();
        LogUtils.e("Http "+"Post Exception", e.getMessage());

    }
    return  str;
}

    /**
     * 以RequestBody的形式提交参数
     * @param url
     * @param requestBody
     * @return
     */
    public static String doPost(String url,RequestBody requestBody) {
        // The caller supplies the body together with its content type.
        String str = "";
        try {
            Request request = new Request
                .Builder()
                .url(url)
                .post(requestBody)
                .build();

            Call call = new OkHttpClient().newCall(request);

            Response response = call.execute();

            ResponseBody body = response.body();
            if(body!=null){
                str =body.string();
            }
            System.out.println(response.code() +":"+ str);

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e("Http "+"Post Exception", e.getMessage());

        }
        return  str;
    }

}
