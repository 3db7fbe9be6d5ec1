/*
 * Lists RecordData entries, one row per entry, showing the user name, a key-type label and the
 * opening time. The list starts as an empty ArrayList, so getCount is 0 until setList supplies
 * data and triggers a redraw. getView reuses a recycled row when one is given and reads its three
 * TextViews through a ViewHolder kept as the tag. It then picks a label from the record's key
 * type.
 */
package com.alvevel.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.RecordData;
import com.alvevel.tools.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter {

    /**
     * Starts empty rather than null so the list can be drawn before setList is first called.
     */
    private List<RecordData> list = new ArrayList<>();
    private Context context;

    public RecordAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<RecordData> list){
        // Keeps the caller's list reference; notifyDataSetChanged makes the view ask again for
        // count and rows.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the RecordData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        RecordAdapter.ViewHolder holder;
        // Inflates record_item only when there is no row to recycle, caching the three TextViews
        // in a holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record_item, parent, false);
            holder = new RecordAdapter.ViewHolder();

            holder.tv_user = view.findViewById(R.id.record_item_username);
            holder.tv_type = view.findViewById(R.id.record_item_usertype);
            holder.tv_date = view.findViewById(R.id.record_item_time);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RecordAdapter.ViewHolder) view.getTag();
        }

        RecordData recordData = list.get(position);
        // Key types 0 to 7 each set a label; type 5 and any value outside 0–7 both show the
        // unknown-user label. Every case sets the text, so a recycled row never keeps an old
        // label.
        switch (recordData.getKeytype()) {
            case 0:
                holder.tv_type.setText(context.getResources().getString(R.string.card_user));
                break;
            case 1:
                holder.tv_type.setText(context.getResources().getString(R.string.machine_user));
                break;
            case 2:
                holder.tv_type.setText(context.getResources().getString(R.string.pass_user));
                break;
            case 3:
                holder.tv_type.setText(context.getResources().getString(R.string.remote_user));
                break;
            case 4:
                holder.tv_type.setText(context.getResources().getString(R.string.finger_user));
                break;
            case 5:
                holder.tv_type.setText(context.getResources().getString(R.string.unknown_user));
                break;
            case 6:
                holder.tv_type.setText(context.getResources().getString(R.string.offline_user));
                break;
            case 7:
                holder.tv_type.setText(context.getResources().getString(R.string.phone_user));
                break;
            default:
                holder.tv_type.setText(context.getResources().getString(R.string.unknown_user));
                break;
        }
        holder.tv_user.setText(recordData.getUsername());
        // The opening time is formatted in the short-year common style.
        holder.tv_date.setText(DataUtils.getDateTimeShortYearCommon(recordData.getOpentime()));

        return view;
    }

    class ViewHolder{
        TextView tv_user,tv_date,tv_type;
    }
}
