/*
 * Turns a backend error code into a localized message string. showErr looks the code up in a
 * switch over the ConsError constants, every one of which has its own case. It loads the matching
 * string resource through the application Context from MyApplication, and codes not declared in
 * ConsError fall to err_unknown. Sharing the package with ConsError lets it use the
 * package-private codes.
 */
package com.alvevel.bluetooth.common;

import android.content.Context;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;

public class GetError {
    /**
     * Returns a message for any int: showErr(14) gives err_request_sms_much, while showErr(13),
     * which no constant holds, gives err_unknown.
     */
    public static String showErr(int errCode) {
        // Uses the application Context, so no Activity is needed; the text follows the app's
        // current resource configuration, such as its locale.
        Context context=MyApplication.getContext();
        String err;
        // Cases are not in numeric order. A duplicate value fails to compile, so a code added twice
        // is caught.
        switch (errCode) {
            // Code 0 means success, so it yields the success toast text rather than an error.
            case ConsError.OK:
                err = context.getResources().getString(R.string.toast_operation_success);
                break;
            // Codes 4, 14, 15 and 16 each have their own SMS-related string, while 105 and 106
            // further down are separate cases with their own strings.
            case ConsError.ERR_REQUEST_SMS:
                err = context.getResources().getString(R.string.err_request_sms);
                break;
            case ConsError.ERR_REQUEST_SMS_MUCH:
                err = context.getResources().getString(R.string.err_request_sms_much);
                break;
            case ConsError.ERR_REQUEST_SMS_FRQUEN:
                err = context.getResources().getString(R.string.err_request_sms_frquen);
                break;
            case ConsError.ERR_REQUEST_SMS_FORMAT:
                err = context.getResources().getString(R.string.err_request_sms_format);
                break;
            case ConsError.ERR_DATA_INPUT:
                err = context.getResources().getString(R.string.err_data_input);
                break;
            case ConsError.ERR_SMS_COUNTRY_CLOSE:
                err = context.getResources().getString(R.string.err_sms_country_close);
                break;
            // Resource names do not always mirror constant names: 86 gives err_no_phone_user and
            // 82 gives err_phone_not_existed.
            case ConsError.ERR_NOT_REGISTERED_MOBILE:
                err = context.getResources().getString(R.string.err_no_phone_user);
                break;
            case ConsError.ERR_NO_THE_USER:
                err = context.getResources().getString(R.string.err_phone_not_existed);
                break;
            case ConsError.ERR_SAVE_DATA:
                err = context.getResources().getString(R.string.err_save_data);
                break;
            case ConsError.ERR_THE_WECHATUSER_EXISTED:
                err = context.getResources().getString(R.string.err_wechatid_has_binded);
                break;
            case ConsError.ERR_THE_MOBILE_REGISTERED:
                err = context.getResources().getString(R.string.err_phone_registered);
                break;
            case ConsError.ERR_NO_THE_WECHATUSER:
                err = context.getResources().getString(R.string.err_no_this_wechat);
                break;
            case ConsError.ERR_THE_EMAIL_REGISTERED:
                err = context.getResources().getString(R.string.err_email_has_register);
                break;
            case ConsError.ERR_TIMESTAMP:
                err = context.getResources().getString(R.string.err_timetamp);
                break;
            case ConsError.ERR_TOKEN:
                err = context.getResources().getString(R.string.err_token);
                break;
            case ConsError.ERR_REQUEST_EMAIL_SMS:
                err = context.getResources().getString(R.string.err_email_sms);
                break;
            // 89 (ERR_NO_DEVICE) and 90 (ERR_NO_THE_DEVICE_ID) map to different strings,
            // err_no_device and err_device_not_existed.
            case ConsError.ERR_NO_DEVICE:
                err = context.getResources().getString(R.string.err_no_device);
                break;
            case ConsError.ERR_FILE_NOT_EXISTED:
                err = context.getResources().getString(R.string.err_file_notexisted);
                break;
            case ConsError.ERR_SAVE_FILE:
                err = context.getResources().getString(R.string.err_save_file);
                break;
            case ConsError.ERR_NO_THE_DEVICE_ID:
                err = context.getResources().getString(R.string.err_device_not_existed);
                break;
            case ConsError.ERR_HAS_SHARE_USER:
                err = context.getResources().getString(R.string.err_share_user_has_existed);
                break;
            case ConsError.ERR_NO_SHARE_USER:
                err = context.getResources().getString(R.string.err_share_user_not_existed);
                break;
            case ConsError.ERR_MOBILE_COUNTRYCODE:
                err = context.getResources().getString(R.string.err_country_not_math);
                break;
            case ConsError.ERR_SHARE_OWNER:
                err = context.getResources().getString(R.string.err_share_yourself);
                break;
            case ConsError.ERR_USER_PASSWORD:
                err = context.getResources().getString(R.string.err_pass_verify);
                break;
            case ConsError.ERR_NO_RECORDS:
                err = context.getResources().getString(R.string.err_no_record);
                break;
            case ConsError.ERR_NO_AUTHORITY:
                err = context.getResources().getString(R.string.err_no_authorize_info);
                break;
            case ConsError.ERR_VERIFY_SMS:
                err = context.getResources().getString(R.string.err_sms_verify);
                break;
            case ConsError.ERR_VERIFY_SMS_TIMEOUT:
                err = context.getResources().getString(R.string.err_sms_code_failed);
                break;
            case ConsError.ERR_WECHATID_NONE:
                err = context.getResources().getString(R.string.err_wechat_no_empty);
                break;
            // 109 gives err_subid and 181 (ERR_DOOR_NONE) gives err_subid_empty, another pair
            // where resource and constant names differ.
            case ConsError.ERR_DEVICE_ID:
                err = context.getResources().getString(R.string.err_subid);
                break;
            case ConsError.ERR_DOOR_NONE:
                err = context.getResources().getString(R.string.err_subid_empty);
                break;
            case ConsError.ERR_NO_THIS_PASS:
                err = context.getResources().getString(R.string.err_no_this_pass);
                break;
            // 25 is public in ConsError, so code outside the package can compare against it
            // directly before calling showErr.
            case ConsError.ERR_NO_DEVICEPASS:
                err = context.getResources().getString(R.string.err_no_device_pass);
                break;
            case ConsError.ERR_LOGIN_FLAG:
                err = context.getResources().getString(R.string.err_login_flag);
                break;
            // Any code without a case, such as 1, 2 or 13, lands here, so unexpected server values
            // still produce text.
            default:
                err = context.getResources().getString(R.string.err_unknown);
                break;
        }

        // Every branch, default included, assigns err, which Java's definite-assignment rule
        // requires before this return.
        return err;
    }
}
