/*
 * Binds the results of a Bluetooth scan to blue_scan_item rows showing MAC, name, signal strength
 * and a waiting-to-bind label. Tapping a row stops the scan and, if Bluetooth is on, opens a
 * dialog asking for a device name. A confirmed non-empty name is passed together with the scanned
 * device to the MyInterface callback, which the hosting context must implement.
 */
package com.alvevel.menu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.alvevel.bluetooth.BlueScanData;
import com.alvevel.bluetoothlock.R;
import com.alvevel.myinterface.MyInterface;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.dialogbar.EditTextDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanAdapter extends BaseAdapter {

    private List<BlueScanData> list = new ArrayList<BlueScanData>();
    private Context context;
    private MyInterface myInterface;

    public DeviceScanAdapter(Context context) {
        this.context = context;
        // The context is cast to MyInterface here, so constructing the adapter with a context that
        // does not implement it fails immediately with a ClassCastException.
        myInterface = (MyInterface) context;
    }

    /**
     * Replaces the scan list by reference and redraws; scan code is expected to call this again
     * whenever results change.
     */
    public void setList(List<BlueScanData> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.blue_scan_item, parent, false);
            holder = new ViewHolder();
            holder.binded = convertView.findViewById(R.id.blue_scan_item_binded);
            holder.mac = (TextView) convertView.findViewById(R.id.blue_scan_item_mac);
            holder.sign = (TextView) convertView.findViewById(R.id.blue_scan_item_sign);
            holder.name = (TextView) convertView.findViewById(R.id.blue_scan_item_name);
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.blue_scan_item_relayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The handler captures this call's position, so a new one is attached on every bind to
        // match recycled rows.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan is cancelled before the Bluetooth check, so a tap stops scanning even
                // when Bluetooth is off and no dialog appears.
                BleManager.getInstance().cancelScan();
                if (BleManager.getInstance().isBlueEnable()) {
                    final EditTextDialog dialog = new EditTextDialog(context);
                    dialog.init(context.getResources().getString(R.string.binding_device), context.getResources().getString(R.string.devicename), "");
                    dialog.setOnPositiveListener(context.getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String string = dialog.getEditText();
                            // An empty name keeps the dialog open with a toast; only a non-empty
                            // name triggers the connect callback and closes it.
                            if (string.length() != 0) {
                                myInterface.conncetBLe(list.get(position).getBleDevice(), string);
                                dialog.dismiss();
                            } else {
                                ToastUtils.showShort(context, context.getString(R.string.toast_devicename_emty));
                            }
                        }
                    });
                    dialog.setOnNegativeListener(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Rows whose scan entry is marked as binding show the wait_bind label; other rows are
        // explicitly cleared so recycled views lose any old label.
        if (list.get(position).getBinding()) {
            holder.binded.setText(context.getResources().getString(R.string.wait_bind));
        } else {
            holder.binded.setText("");
        }
        holder.mac.setText("MAC:" + list.get(position).getBleDevice().getMac());
        holder.name.setText(list.get(position).getBleDevice().getName());
        // The RSSI is shown in brackets, for example "(-60)".
        holder.sign.setText("(" + list.get(position).getBleDevice().getRssi() + ")");
        return convertView;
    }

    class ViewHolder {
        RelativeLayout relativeLayout;
        TextView mac, name, sign;
        TextView binded;
    }

}
