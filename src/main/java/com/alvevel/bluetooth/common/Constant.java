/*
 * Holds app-wide constants read by other classes: preference key names, the GATT service UUID that
 * BluetoothUtils looks up on connect, two-character code strings, the buffered sizes at which
 * BluetoothUtils starts frame parsing, and two static fields that are not final.
 */
package com.alvevel.bluetooth.common;

public class Constant {
    public final static String GESTURE_PWD_KEY = "gesture_pwd_key";
    public final static String IS_GESTURE_OPEN = "isGestrueOpen";
    public final static String DEVICE_VIBRATE = "isDeviceVibrate";
    /**
     * Not final, so any code can switch it at run time.
     */
    public static boolean isDebug=false;
    /**
     * BluetoothUtils.onConnectSuccess parses this with UUID.fromString, and a connected device
     * without this service gets connectfaile.
     */
    public final static String SERVICE_UUID="6E405566-B5A3-F393-E0A9-E50E24DCCA9E";
    public final static String ADD_AUTHORIZATION="00";
    public final static String DELETE_AUTHORIZATION="01";
    public final static String CHANGE_AUTHORIZATION="02";
    public final static String DEVICE_STATUS="03";
    public final static String DEVICE_UNLOCK="06";
    /**
     * Several code strings share a value: ADD_AUTHORIZATION and DEVICE_ADD_KEY are both "00", and
     * UPDATE_GATEWAY_SCROLLCODE and DEVICE_CHECK_RECORD are both "15". A received code therefore
     * cannot be mapped back to a single constant.
     */
    public final static String DEVICE_ADD_KEY="00";
    public final static String DEVICE_DELETE_KEY="01";
    public final static String DEVICE_BIND="09";
    public final static String DEVICE_REMOTE_OPERATION="04";
    public final static String DEVICE_SECOND_ALARM ="05";
    public final static String DEVICE_UNBIND="0B";
    public final static String RENEW_TIME="40";
    public static final String UPDATE_GATEWAY_SCROLLCODE = "15";
    public static final String DEVICE_CHECK_RECORD = "15";
    public static final String DEVICE_REQUEST_UNBIND = "0E";
    public static final String UPDATE_DEVICE_SECOND_ONLINE = "0F";
    public static final String DEVICE_RENEW_INFO = "11";
    public static final String GATEWAY_REQUEST_UPDATE_RELATIVE = "16";
    public static final String UPDATE_DEVICE_RELATIVE = "0B";
    public static final String DEVICE_ADD_TEMERORY_KEY = "23";
    public static final String DEVICE_FIRST_REGISTER = "09";
    public static final String DEVICE_FIRST_UNBIND = "0A";
    public static final String GET_OPEN_RECORD = "14";
    public static final String DEVICE_FIRST_LOGIN = "0D";
    public static final String DEVICE_LOCK_STATUS = "03";
    public static final String DEVICE_SECOND_REQUEST_REGISTER = "06";
    public static final String DEVICE_SECOND_REGISTER = "07";
    public static final String DEVICE_SECOND_UNBIND = "08";
    public static final String GET_VERSION = "39";
    public static final String REQUEST_DEVICE_FIRST_LOGIN = "0C";
    public static final String RECORD_DATA = "recorddata";
    public static final String GET_DEVICE_USERLIST = "17";
    public static final String APPINIT = "isAppInit";
    public static final String LANGUAGE_SETTING = "bluetoothlanguage";
    public static final String GET_DEVICE_INFO = "12";
    public static final String SET_DEVICE_INFO = "13";
    /**
     * Buffered byte count, here hex-text characters, that protocol type 0 needs before it tries to
     * parse a frame.
     */
    public static final int FRAME_LENGTH = 66;
    /**
     * Raw byte count that protocol type 1 needs before it tries to parse a frame.
     */
    public static final int FRAME_NEW_LENGTH = 41;
    public static final String OFFLINE_COUNT_TIME = "offlineCountTime";
    public static final String OFFLINE_LIMIT_TIME = "offlineLimitTime";
    /**
     * Also not final, so any code can replace it at run time.
     */
    public static String publicKey = "MIGWMA0GCSqGSIb3DQEBAQUAA4GEADCBgAJ5AJ6p9YnKPjdzP3MSxR+NW6vMSQjv5mQKh0+adjyE\nHksRWb+YH/SXTXmLH6NUg4V1iNGBoZ/G4vKDI6J47A3+2bZ2JNb2ZAafSgE5GF50VtctNlpWQZV5\nrdNBAJEQRJPJVa2rQAeBYc4ewm+LneWPjv0kmekcrPZrOQIDAQAB\n" ;

}
