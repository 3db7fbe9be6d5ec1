/*
 * Holds a list of DeviceData records and binds each one to a device_item card in a list view. Each
 * card shows the device name, room, address, a battery percentage with one of four icons, and a
 * status that only a shared device can show: "not yet in effect" or "expired". A click on a card
 * first checks for BLE support and, for a shared device, that the current time falls inside its
 * start–end window. It then either opens DeviceActivity with the record (request code 2) or asks
 * the system to enable Bluetooth (request code 1). The clicked index is kept in pos and can be
 * read back through getPos.
 */
package com.alvevel.menu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.DeviceActivity;
import com.alvevel.menu.data.DeviceData;
import com.alvevel.tools.DataUtils;
import com.alvevel.tools.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {

    private Context mContext;
    private Activity activity;
    /**
     * Index of the card most recently clicked while BLE is supported; it is set before the
     * share-window check, so it changes even when opening is refused, and it stays 0 until the
     * first click.
     */
    private int pos = 0;
    /**
     * Starts empty so getCount returns 0 before setList is first called.
     */
    private List<DeviceData> list = new ArrayList<DeviceData>();

    public DeviceAdapter(Context pContext, Activity pActivity) {
        mContext = pContext;
        activity = pActivity;
    }

    /**
     * Keeps the caller's list by reference rather than a copy, then redraws every row; later
     * changes made to that list only show after another notify.
     */
    public void setList(List<DeviceData> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    public int getPos() {
        return pos;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Standard view recycling: a fresh view is inflated and its children looked up once, and
        // the holder stored in the tag is reused when the list hands back an old row.
        ViewHolder holder = null;
        if (view == null) {
            view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_item, parent, false);
            holder = new ViewHolder();
            holder.cardView = view.findViewById(R.id.device_item_card_view);
            holder.tv_devicename = view.findViewById(R.id.dev_item_devname);
            holder.tv_battery = view.findViewById(R.id.dev_item_battery);
            holder.iv_battery = view.findViewById(R.id.dev_item_battery_img);
            holder.tv_status = view.findViewById(R.id.dev_item_status);
            holder.tv_roomname = view.findViewById(R.id.dev_item_roomname);
            holder.tv_roomaddress = view.findViewById(R.id.dev_item_roomaddress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A new listener is attached on every bind because a recycled card may now stand for a
        // different position.
        holder.cardView.setOnClickListener(new myclick(position));
        DeviceData data = list.get(position);
        short isshare = data.getIsshare();
        holder.tv_devicename.setText(data.getDevicename());
        String starttime = data.getStarttime();
        String endtime = data.getEndtime();
        Date st = DataUtils.getDateTime(starttime);
        Date nt = DataUtils.getDateTime(endtime);
        Date now = new Date();
        // Only isshare == 1 can produce a status; 0 and any other value leave it blank, and a
        // recycled row must be cleared explicitly so it does not keep an old label.
        if (isshare == 0) {
            holder.tv_status.setText("");
        } else if (isshare == 1) {
            // If either time string fails to parse, the status is left blank rather than guessed.
            // Example: start in the future gives not_effect, end in the past gives expired, and
            // now between them gives blank.
            if (st != null && nt != null) {
                if (st.compareTo(now) > 0) {
                    holder.tv_status.setText(mContext.getResources().getString(R.string.not_effect));
                } else if (now.compareTo(nt) > 0) {
                    holder.tv_status.setText(mContext.getResources().getString(R.string.expired));
                } else {
                    holder.tv_status.setText("");
                }
            } else {
                holder.tv_status.setText("");
            }
        } else {
            holder.tv_status.setText("");
        }
        if (data.getRoom() != null) {
            holder.tv_roomname.setText(data.getRoom());
        } else {
            holder.tv_roomname.setText("");
        }
        if (data.getAddress() != null) {
            holder.tv_roomaddress.setText(data.getAddress());
        } else {
            holder.tv_roomaddress.setText("");
        }
        // A missing battery value is shown as "0%" with the emptiest icon.
        Short battery = data.getBattery();
        if (battery == null) {
            holder.tv_battery.setText("0%");
            holder.iv_battery.setImageResource(R.mipmap.power0);
        } else {
            // The value is clamped into 0..100 before display, so 130 shows "100%" and -5 shows
            // "0%".
            if (battery >= 100) battery = 100;
            else if (battery <= 0) battery = 0;
            String str = battery + "%";
            holder.tv_battery.setText(str);
            // Icon bands are 0–24, 25–49, 50–74 and 75–100; for example 40 falls in the second
            // band and gets power1.
            if (battery < 25) holder.iv_battery.setImageResource(R.mipmap.power0);
            else if (battery < 50) holder.iv_battery.setImageResource(R.mipmap.power1);
            else if (battery < 75) holder.iv_battery.setImageResource(R.mipmap.power2);
            else holder.iv_battery.setImageResource(R.mipmap.power3);
        }
        return view;
    }

    /**
     * Returns the first index whose shortLetter, upper-cased, starts with the character whose code
     * is section. For example section 'B' (66) matches a shortLetter of "bj". Returns -1 when
     * nothing matches.
     */
    @SuppressLint("DefaultLocale")
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = list.get(i).getShortLetter().toUpperCase();
            char firstChar = sortStr.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    class ViewHolder {
        CardView cardView;
        TextView tv_devicename, tv_battery, tv_status, tv_roomname, tv_roomaddress;
        ImageView iv_battery;
    }

    /**
     * Click handler bound to one list position at construction time.
     */
    class myclick implements View.OnClickListener {
        private int position;

        private myclick(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View view) {
            // Without BLE support nothing else is checked and only the hasble toast is shown.
            if (BleManager.getInstance().isSupportBle()) {
                pos = position;
                DeviceData data = list.get(position);
                // The window test repeats the one used for the status text, so a card labelled
                // expired or not yet in effect shows a toast and does not open.
                if (data.getIsshare() == 1) {
                    String starttime = data.getStarttime();
                    String endtime = data.getEndtime();
                    Date st = DataUtils.getDateTime(starttime);
                    Date nt = DataUtils.getDateTime(endtime);
                    Date now = new Date();
                    // When either time is missing or does not parse the window check is skipped
                    // and the device opens.
                    if (st != null && nt != null) {
                        if (st.compareTo(now) > 0) {
                            ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.toast_not_effect_tips));
                            return;
                        } else if (now.compareTo(nt) > 0) {
                            ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.toast_expired_tips));
                            return;
                        }
                    }
                }
                // The device screen is opened only when Bluetooth is already on; otherwise the
                // system enable prompt is launched, and the user has to click again after it.
                if (BleManager.getInstance().isBlueEnable()) {
                    Intent intent = new Intent();
                    intent.putExtra("devicedata", data);
                    intent.setClass(mContext, DeviceActivity.class);
                    activity.startActivityForResult(intent, 2);
                } else {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(intent, 1);
                }
            } else {
                ToastUtils.showShort(mContext, mContext.getResources().getString(R.string.hasble));
            }
        }
    }

}
