package com.alvevel.bluetooth.common;

import android.content.Context;

import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;

/**
 * Turns a backend code into a localized message.
 */
public class GetError {
    /**
     * Needs MyApplication.getContext() to return a context, or this throws NullPointerException.
     * Every code defined in ConsError has a case here.
     */
    public static String showErr(int errCode) {
        Context context=MyApplication.getContext();
        String err;
        // Cases are literals mirroring ConsError and are not in numeric order. A duplicate literal
        // fails to compile, so a code added twice is caught.
        switch (errCode) {
            // 0 is ConsError.OK, so success also yields a message, the operation-success text.
            case 0:
                err = context.getResources().getString(R.string.toast_operation_success);
                break;
            case 4:
                err = context.getResources().getString(R.string.err_request_sms);
                break;
            case 14:
                err = context.getResources().getString(R.string.err_request_sms_much);
                break;
            case 15:
                err = context.getResources().getString(R.string.err_request_sms_frquen);
                break;
            case 16:
                err = context.getResources().getString(R.string.err_request_sms_format);
                break;
            case 5:
                err = context.getResources().getString(R.string.err_data_input);
                break;
            case 6:
                err = context.getResources().getString(R.string.err_sms_country_close);
                break;
            case 86:
                err = context.getResources().getString(R.string.err_no_phone_user);
                break;
            case 82:
                err = context.getResources().getString(R.string.err_phone_not_existed);
                break;
            case 3:
                err = context.getResources().getString(R.string.err_save_data);
                break;
            case 80:
                err = context.getResources().getString(R.string.err_wechatid_has_binded);
                break;
            case 81:
                err = context.getResources().getString(R.string.err_phone_registered);
                break;
            case 83:
                err = context.getResources().getString(R.string.err_no_this_wechat);
                break;
            case 94:
                err = context.getResources().getString(R.string.err_email_has_register);
                break;
            case 12:
                err = context.getResources().getString(R.string.err_timetamp);
                break;
            case 10:
                err = context.getResources().getString(R.string.err_token);
                break;
            case 9:
                err = context.getResources().getString(R.string.err_email_sms);
                break;
            case 89:
                err = context.getResources().getString(R.string.err_no_device);
                break;
            case 8:
                err = context.getResources().getString(R.string.err_file_notexisted);
                break;
            case 7:
                err = context.getResources().getString(R.string.err_save_file);
                break;
            case 90:
                err = context.getResources().getString(R.string.err_device_not_existed);
                break;
            case 95:
                err = context.getResources().getString(R.string.err_share_user_has_existed);
                break;
            case 98:
                err = context.getResources().getString(R.string.err_share_user_not_existed);
                break;
            case 99:
                err = context.getResources().getString(R.string.err_country_not_math);
                break;
            case 100:
                err = context.getResources().getString(R.string.err_share_yourself);
                break;
            case 102:
                err = context.getResources().getString(R.string.err_pass_verify);
                break;
            case 122:
                err = context.getResources().getString(R.string.err_no_record);
                break;
            case 111:
                err = context.getResources().getString(R.string.err_no_authorize_info);
                break;
            case 105:
                err = context.getResources().getString(R.string.err_sms_verify);
                break;
            case 106:
                err = context.getResources().getString(R.string.err_sms_code_failed);
                break;
            case 180:
                err = context.getResources().getString(R.string.err_wechat_no_empty);
                break;
            case 109:
                err = context.getResources().getString(R.string.err_subid);
                break;
            case 181:
                err = context.getResources().getString(R.string.err_subid_empty);
                break;
            case 182:
                err = context.getResources().getString(R.string.err_no_this_pass);
                break;
            case 25:
                err = context.getResources().getString(R.string.err_no_device_pass);
                break;
            case 79:
                err = context.getResources().getString(R.string.err_login_flag);
                break;
            // Any other value, negative ones included, yields the generic unknown-error text
            // instead of throwing.
            default:
                err = context.getResources().getString(R.string.err_unknown);
                break;
        }

        return err;
    }
}
