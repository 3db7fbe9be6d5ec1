/*
 * Sends JSON POST requests to the server through one shared OkHttp client, made lazily by
 * getInstance, and folds every outcome into a map so callers get displayable text instead of an
 * exception.
 */
package com.alvevel.tools;

import android.content.res.Resources;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtil instance;
    /**
     * One client for all calls lets OkHttp reuse its connection pool; connects give up after 15
     * seconds, and reads and writes after 20.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public static synchronized OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    private OkHttpUtil() {
    }

    /**
     * Synchronous POST of a JSON body, with encryptKey sent as a request header. Never throws. The
     * map holds "result": the body on HTTP 200, the toast_server_error text on any other status,
     * the toast_network_error text on any failure; and "encryptKey": the reply header, or null.
     */
    public Map<String, Object> postJson(String encryptKey, String url, String json) {
        Map<String, Object> map = new HashMap<>();
        Resources res = MyApplication.getContext().getResources();
        try {
            Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
            if (encryptKey != null) {
                builder.header("encryptKey", encryptKey);
            }
            // execute blocks the calling thread, and try-with-resources closes the response once
            // the body has been read.
            try (Response response = client.newCall(builder.build()).execute()) {
                map.put("encryptKey", response.header("encryptKey"));
                ResponseBody body = response.body();
                if (response.code() == 200) {
                    // string() reads the whole body; if that read fails, the catch below replaces
                    // result with the network error text while encryptKey stays set.
                    map.put("result", body == null ? "" : body.string());
                } else {
                    map.put("result", res.getString(R.string.toast_server_error));
                }
            }
        } catch (Exception e) {
            LogUtils.e("Http " + "PostJson Exception", e.getMessage());
            // When the failure comes before any reply, the map has no encryptKey entry at all, so
            // get returns null for it.
            map.put("result", res.getString(R.string.toast_network_error));
        }
        return map;
    }
}
