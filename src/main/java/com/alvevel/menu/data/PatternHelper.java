/*
 * Validates gesture-pattern input, given as lists of point indices, in two modes. In setting mode
 * a pattern must be drawn twice the same way: the first draw is held in tmpPwd and the second is
 * compared with it. In checking mode a draw is compared with a stored string, and failures are
 * counted until MAX_TIMES ends the attempt. After each call, callers read getMessage, isOk,
 * isFinish and isPwdWrong.
 */
package com.alvevel.menu.data;

import android.content.Context;
import android.text.TextUtils;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.tools.FileUtils;

import java.util.List;

public class PatternHelper {

    /**
     * Number of failed checks allowed before checking finishes as a failure.
     */
    public static final int MAX_TIMES = 5;
    /**
     * Minimum number of points in a pattern; shorter draws are rejected without counting as an
     * attempt.
     */
    public static final int MAX_SIZE = 4;
    /**
     * Failed-check count for the life of this instance; it is only ever incremented.
     */
    private int times;
    private String message;
    private String storagePwd;
    private boolean isFinish;
    private Context context;
    /**
     * First draw in setting mode, held until the confirming draw arrives; it is cleared by a short
     * draw or a mismatch, so the user starts over.
     */
    private String tmpPwd;
    private boolean isPwdWrong;
    private boolean isOk;

    public PatternHelper(Context context) {
        this.context = context;
        tmpPwd = null;
    }

    public void validateForSetting(List<Integer> data) {
        isFinish = false;
        isOk = false;
        // A short or null draw resets the first draw, so the next valid draw is treated as a new
        // first draw.
        if (data == null || data.size() < MAX_SIZE) {
            tmpPwd = null;
            message = getSizeErrorMsg();
            return;
        }
        // An empty tmpPwd means this is the first draw; isOk is true but isFinish is false because
        // confirmation is still needed.
        if (TextUtils.isEmpty(tmpPwd)) {
            tmpPwd = convert2String(data);
            message = getReDrawMsg();
            isOk = true;
        } else {
            if (tmpPwd.equals(convert2String(data))) {
                message = getSettingSuccessMsg();
                isOk = true;
                isFinish = true;
            } else {
                tmpPwd = null;
                message = getDiffPreErrorMsg();
            }
        }
    }

    public void validateForChecking(List<Integer> data, String pwd) {
        isOk = false;
        // A short draw leaves times and isFinish untouched and clears isPwdWrong.
        if (data == null || data.size() < MAX_SIZE) {
            tmpPwd = null;
            message = getSizeErrorMsg();
            isPwdWrong = false;
            return;
        }
        storagePwd = pwd;
        if (!TextUtils.isEmpty(storagePwd) && storagePwd.equals(convert2String(data))) {
            message = getCheckingSuccessMsg();
            isOk = true;
            isFinish = true;
            isPwdWrong = false;
        } else {
            // Each mismatch counts; after the fifth, isFinish and isPwdWrong both become true. An
            // empty stored password always counts as a mismatch.
            ++times;
            isFinish = times >= MAX_TIMES;
            if (isFinish) isPwdWrong = true;
            message = getPwdErrorMsg();
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public boolean isOk() {
        return isOk;
    }

    public String getTmpPwd() {
        return tmpPwd;
    }

    /**
     * 密码错误达到五次
     */
    public boolean isPwdWrong() {
        return isPwdWrong;
    }

    /**
     * 再次绘制
     */
    private String getReDrawMsg() {
        return context.getResources().getString(R.string.draw_gesture_pass_again);
    }

    /**
     * 密码设置成功
     */
    private String getSettingSuccessMsg() {
        return context.getResources().getString(R.string.pass_set_success);
    }

    /**
     * 密码验证成功
     */
    private String getCheckingSuccessMsg() {
        return context.getResources().getString(R.string.pass_verify_success);
    }

    /**
     * 长度错误
     */
    private String getSizeErrorMsg() {
        return String.format(context.getResources().getString(R.string.draw_atleast_four), MAX_SIZE);
    }

    /**
     * 前后不一致
     */
    private String getDiffPreErrorMsg() {
        return context.getResources().getString(R.string.draw_not_same);
    }

    /**
     * 密码错误
     */
    private String getPwdErrorMsg() {
        return String.format(context.getResources().getString(R.string.pass_input_change), getRemainTimes());
    }

    /**
     * 转换成String
     */
    private String convert2String(List<Integer> data) {
        return data.toString();
    }

    private String getFromStorage() {
        return FileUtils.getInstance().getInfo(Constant.GESTURE_PWD_KEY);
    }

    /**
     * Remaining tries, never negative: times 3 gives 2, and times 5 or more gives 0.
     */
    private int getRemainTimes() {
        return times < MAX_TIMES ? MAX_TIMES - times : 0;
    }
}
