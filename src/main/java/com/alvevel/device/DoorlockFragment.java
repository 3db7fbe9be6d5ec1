/*
 * Shows the state of a Bluetooth door lock hosted by DeviceActivity, which also implements
 * TransportData. The host supplies the BleDevice and DeviceData; ViewRenew draws the connection
 * and lock state, and DataInit draws the battery level. Button clicks turn into senddata requests
 * on the host: a reconnect, or an unlock command map whose content depends on the protocol type. A
 * state change can be drawn as a two-stage 3D flip, where a listener swaps the picture midway.
 */
package com.alvevel.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.alvevel.bluetooth.BluetoothUtils;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.myinterface.TransportData;
import com.alvevel.myinterface.Webinterface;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.Rotate3dAnimation;
import com.alvevel.viewtools.dialogbar.ProgressBarTextDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DoorlockFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code that asks the host for a reconnect, sent with no parameters.
     */
    public static final int DOORLOCK = 1;
    private TextView tv_battery, tv_lock;
    private ImageView iv_battery, iv_lock;
    private ImageButton bt_close, bt_open;
    /**
     * True only between onViewCreated and onDestroyView, while the view fields are bound, so
     * callers can check it before calling ViewRenew or DataInit.
     */
    private boolean isVisible = false;
    private LinearLayout linearLayout, re_connect;
    private DeviceActivity activity;
    private TransportData transportData;
    /**
     * Last raw packet handed in through setOldData; the close button writes it again in debug
     * builds.
     */
    private byte[] oldSenddata;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and up the Context overload already does the wiring, so this overload only
        // does it on older platforms.
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        // The host must be a DeviceActivity and implement TransportData, or these casts throw
        // ClassCastException.
        this.activity = (DeviceActivity) context;
        transportData = (TransportData) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doorlock, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before ViewRenew and DataInit write into them, and the flag is set
        // last so it is only true once the views are filled.
        ViewInit();
        ViewRenew(activity.getBledevice(), activity.getDeviceData(), false);
        DataInit(activity.getDeviceData());
        isVisible = true;
    }

    public boolean getVisible() {
        return isVisible;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisible = false;
    }

    private void ViewInit() {
        linearLayout = (LinearLayout) getView().findViewById(R.id.fragment_dev_linearlayout);
        re_connect = (LinearLayout) getView().findViewById(R.id.fragment_dev_btreconnect);
        tv_battery = (TextView) getView().findViewById(R.id.fragment_dev_power_text);
        tv_lock = (TextView) getView().findViewById(R.id.fragment_dev_lock_state_text);
        iv_battery = (ImageView) getView().findViewById(R.id.fragment_dev_power_img);
        iv_lock = (ImageView) getView().findViewById(R.id.fragment_dev_lock_state_img);
        bt_open = (ImageButton) getView().findViewById(R.id.fragment_dev_bt_open);
        bt_close = (ImageButton) getView().findViewById(R.id.fragment_dev_bt_close);
        re_connect.setOnClickListener(this);
        bt_close.setOnClickListener(this);
        bt_open.setOnClickListener(this);
    }

    /**
     * A null DeviceData or a null battery is shown as 0% with the empty icon.
     */
    public void DataInit(DeviceData data) {
        if (data == null) {
            tv_battery.setText("0%");
            iv_battery.setImageResource(R.mipmap.power0);
        } else {
            Short battery = data.getBattery();
            if (battery == null) {
                tv_battery.setText("0%");
                iv_battery.setImageResource(R.mipmap.power0);
            } else {
                // Values are clamped to 0..100 before display, so 130 shows "100%" with power3,
                // and 60 shows "60%" with power2 because it is not below 50 but is below 75.
                if (battery >= 100) {
                    battery = 100;
                } else if (battery <= 0) {
                    battery = 0;
                }
                tv_battery.setText(battery + "%");
                //电池电量小于25%,显示0格
                if (battery < 25) {
                    iv_battery.setImageResource(R.mipmap.power0);
                }
                //电池电量小于50%,显示1格
                else if (battery < 50) {
                    iv_battery.setImageResource(R.mipmap.power1);
                }
                //电池电量小于75%,显示2格
                else if (battery < 75) {
                    iv_battery.setImageResource(R.mipmap.power2);
                }
                //电池电量不低于75%,显示3格
                else {
                    iv_battery.setImageResource(R.mipmap.power3);
                }
            }
        }
    }

    /**
     * With no device, or a device the BleManager does not see as connected, both buttons are
     * disabled and the lock shows as disconnected, whatever deviceData holds.
     */
    public void ViewRenew(BleDevice device, DeviceData deviceData, boolean isanim) {
        if (device == null || !BleManager.getInstance().isConnected(device)) {
            bt_open.setEnabled(false);
            bt_close.setEnabled(false);
            iv_lock.setImageResource(R.mipmap.lock_none);
            tv_lock.setText(getResources().getString(R.string.disconnected));
        } else {
            bt_open.setEnabled(true);
            bt_close.setEnabled(true);
            // Only 0 (locked) and 1 (unlocked) change the picture; any other status keeps what is
            // shown, though the buttons are still enabled.
            int status = deviceData.getStatus();
            // isanim picks the flip animation, where the picture changes midway, over an instant
            // image and text change.
            if (isanim) {
                if (status == 0) {
                    rotatePicture(R.mipmap.lock_off, getResources().getString(R.string.lock));
                } else if (status == 1) {
                    rotatePicture(R.mipmap.lock_on, getResources().getString(R.string.unlock));
                }
            } else {
                if (status == 0) {
                    iv_lock.setImageResource(R.mipmap.lock_off);
                    tv_lock.setText(getResources().getString(R.string.lock));
                } else if (status == 1) {
                    iv_lock.setImageResource(R.mipmap.lock_on);
                    tv_lock.setText(getResources().getString(R.string.unlock));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_dev_btreconnect:
                // Draws the disconnected state at once by passing a null device, then asks the
                // host to reconnect.
                ViewRenew(null, activity.getDeviceData(), false);
                transportData.senddata(DOORLOCK, 0, null);
                break;
            case R.id.fragment_dev_bt_open:
                // Connectivity is checked by the device id from DeviceData, not by the BleDevice
                // object.
                if (!BleManager.getInstance().isConnected(activity.getDeviceData().getDeviceid())) {
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                    return;
                }
                Map<String, String> paramsmap = new HashMap<String, String>();
                if (activity.getDeviceData().getProtocoltype() == 1) {
                    //协议1
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    // Whole hours of the raw UTC offset, truncated toward zero; for example +5:30
                    // gives 19800000 ms and h = 5.
                    int h = zoneOffset / 1000 / 3600;
                    // Negative offsets set bit 0x80 on the absolute value: UTC-5 gives 0x85, so
                    // "85", and UTC+8 gives "8".
                    String timezone = Integer.toHexString(h < 0 ? (0xff & (0x80 | Math.abs(h))) : h);
                    // Pads to two hex digits, so "8" becomes "08".
                    while (timezone.length() < 2) {
                        timezone = "0" + timezone;
                    }
                    // For protocol 1 the info is the two-digit zone code followed by the short
                    // datetime string of now.
                    String info = timezone + DataUtils.getShortDatetimeStr(new Date());
                    String devicestatus = "01";
                    paramsmap.put("command", "04");
                    paramsmap.put("info", info);
                    paramsmap.put("devicestatus", devicestatus);
                    // The progress dialog is tagged with the same command code that is sent, with
                    // 120 as its last argument.
                    ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.unlocking), "04", 120);
                } else {
                    // Other protocol types send command "06" with only the datetime string and an
                    // operusertype field.
                    String info = DataUtils.getShortDatetimeStr(new Date());
                    paramsmap.put("command", "06");
                    paramsmap.put("info", info);
                    paramsmap.put("operusertype", "A0");
                    ProgressBarTextDialog.newinstance(getActivity()).showDialog(getResources().getString(R.string.unlocking), "06", 120);
                }

                // The host performs the request; this fragment only builds the parameter map.
                transportData.senddata(Webinterface.DEVICECOMMAND, 0, paramsmap);
                break;
            case R.id.fragment_dev_bt_close:
                // Outside debug builds the close button shows only a notice and sends nothing.
                if (!Constant.isDebug) {
                    ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_function_unenabled));
                } else {
                    if (BleManager.getInstance().isConnected(activity.getDeviceData().getDeviceid())) {
                        // Nothing is written until setOldData has supplied a packet.
                        if (oldSenddata != null) {
                            BluetoothUtils.getInstance().goWrite(activity.getBledevice(), oldSenddata);
                            ToastUtils.showShort(getActivity(), getResources().getString(R.string.send));
                        }
                    } else {
                        ToastUtils.showShort(getActivity(), getResources().getString(R.string.toast_device_disconnect));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the array reference as passed, for a later rewrite by the close button.
     */
    public void setOldData(byte[] data) {
        oldSenddata = data;
    }

    /**
     * Turns the lock row from 0 to 90 degrees; TurnToImageView then swaps the picture and text
     * while the row is edge-on and finishes the turn.
     */
    public void rotatePicture(int drawable, String finalString) {
        /**
         * 先旋转0到90度，在动画结束时才设置上新图片
         */

        float centerX = linearLayout.getWidth() / 2.0f;
        // The pivot is the centre of the layout at call time, so a layout not yet measured gives
        // 0, 0.
        float centerY = linearLayout.getHeight() / 2.0f;
        //旋转90度
        Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(0, 90, centerX,
                centerY, 310.0f, true);
        // 设置动画的时长
        rotate3dAnimation.setDuration(700);
        // Holding the end pose keeps the row edge-on until the listener starts the second stage.
        rotate3dAnimation.setFillAfter(true);
        // 设置动画的插入器，这里AccelerateInterpolator()表示加速
        rotate3dAnimation.setInterpolator(new AccelerateInterpolator());
        // 设置动画监听器
        TurnToImageView turnToImageView = new TurnToImageView(drawable, finalString);
        rotate3dAnimation.setAnimationListener(turnToImageView);
        // 执行动画
        linearLayout.startAnimation(rotate3dAnimation);
    }

    /**
     * Holds the target picture and text until the first stage ends.
     */
    class TurnToImageView implements Animation.AnimationListener {
        private int draw;
        private String txt;

        private TurnToImageView(int drawable, String finalString) {
            this.draw = drawable;
            this.txt = finalString;
        }

        /**
         * Runs when the first stage ends: applies the stored picture and text, then turns from 270
         * to 360 degrees over 750 ms so the row comes back facing front.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // 为ImageView设置另一张图片，重新应用动画
            iv_lock.setImageResource(draw);
            tv_lock.setText(txt);
            // 旋转270到360度
            float centerX = linearLayout.getWidth() / 2.0f;
            float centerY = linearLayout.getHeight() / 2.0f;
            iv_lock.setVisibility(View.VISIBLE);
            iv_lock.requestFocus();
            // 旋转90度
            Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(270, 360,
                    centerX, centerY, 310.0f, false);
            // 设置动画的时长
            rotate3dAnimation.setDuration(750);
            rotate3dAnimation.setFillAfter(true);
            // 设置动画的插入器，这里AccelerateInterpolator()表示加速
            rotate3dAnimation.setInterpolator(new AccelerateInterpolator());
            linearLayout.startAnimation(rotate3dAnimation);
        }

        /**
         * Only the end of the animation matters, so start and repeat do nothing.
         */
        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

}
