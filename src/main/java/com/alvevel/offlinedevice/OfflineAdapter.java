/*
 * Shows one row per offline password in a list, formats each row's validity from its mode and the
 * lock's protocol type, and handles the row's copy, share and delete buttons. The host sets the
 * rows with setList, and getView builds each row's text through DataUtils and a per-row
 * ViewHolder. Each button gets a myclick listener that stores the row position and reads the
 * current list when clicked. Copy puts the key on the clipboard. Share starts
 * OfflinePassShareActivity with the key's details. Delete asks for confirmation and then hands the
 * key to the WebData host, which must be the Context passed to the constructor.
 */
package com.alvevel.offlinedevice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.device.OfflinePassShareActivity;
import com.alvevel.device.data.KeyData;
import com.alvevel.tools.DataUtils;
import com.alvevel.viewtools.dialogbar.TextOneDialog;
import com.alvevel.viewtools.dialogbar.TextSureDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OfflineAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns 0 before setList is first called; setList later replaces
     * this reference with the caller's own list.
     */
    private List<KeyData> list = new ArrayList<>();
    private Context context;
    /**
     * Same object as context, seen through the WebData interface; the cast throws
     * ClassCastException if the Context does not implement WebData.
     */
    private WebData webData;
    /**
     * Picks how dates are read: 1 means parse the start/end time strings, any other value means
     * build dates from the split year/month/day fields.
     */
    private short protocoltype;
    private String lockName;
    private String address;
    public OfflineAdapter(Context context, short protocoltype, String lockName, String address) {
        super();
        this.context = context;
        this.webData = (WebData)context;
        this.protocoltype = protocoltype;
        this.lockName = lockName;
        this.address = address;
    }
    public void setList(List<KeyData> list){
        // Keeps the caller's list rather than a copy, then asks the ListView to redraw every row
        // from it.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated and its TextViews cached in a ViewHolder tag
        // only when convertView is null, otherwise the cached holder is reused.
        ViewHolder holder = null;
        if(convertView == null){
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.offline_pass_item, parent, false);
            holder = new ViewHolder();
            holder.tv_create = (TextView)convertView.findViewById(R.id.ofline_pass_item_create);
            holder.tv_info = (TextView)convertView.findViewById(R.id.ofline_pass_item_time);
            holder.tv_mode = (TextView)convertView.findViewById(R.id.ofline_pass_item_mode);
            holder.tv_begintime = (TextView)convertView.findViewById(R.id.ofline_pass_item_begintime);
            holder.tv_value = (TextView)convertView.findViewById(R.id.ofline_pass_item_value);

            holder.bt_copy = (TextView)convertView.findViewById(R.id.ofline_pass_item_copy);
            holder.bt_del = (TextView)convertView.findViewById(R.id.ofline_pass_item_delete);
            holder.bt_share = (TextView)convertView.findViewById(R.id.ofline_pass_item_share);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Listeners are set again on every bind, even for recycled rows, so each button's position
        // always matches the row now shown.
        holder.bt_copy.setOnClickListener(new myclick(position));
        holder.bt_share.setOnClickListener(new myclick(position));
        holder.bt_del.setOnClickListener(new myclick(position));
        KeyData keyData = list.get(position);
        // One Calendar starting at the current moment is shared by the date calculations below;
        // each case overwrites only the fields it needs.
        int bmin = 0,emin = 0;
        Date date;
        Calendar calendar = Calendar.getInstance();
        int mode = keyData.getMode();
        // Protocol 1 reads dates from the start/end time strings and also shows the begin-time
        // line; other protocols hide that line and use the split date fields.
        if(protocoltype == 1){
            holder.tv_begintime.setVisibility(View.VISIBLE);
            date = DataUtils.getDateTime(keyData.getStarttime());
            // An unparseable start time leaves the line blank rather than showing a partial label.
            if(date != null)
                holder.tv_begintime.setText(context.getResources().getString(R.string.isvalid_tips)+":" +
                        DataUtils.getDatetimeStrmmCommon(date));
            else
                holder.tv_begintime.setText("");
            switch (mode){
                case 0:
                    holder.tv_mode.setText(context.getResources().getString(R.string.count_pass));
                    // The stored count is shown plus one, e.g. countnum 0 is shown as 1 available
                    // use.
                    String info0 = context.getResources().getString(R.string.available_times)+":"+String.valueOf(keyData.getCountnum()+1);
                    holder.tv_info.setText(info0);
                    break;
                case 1:
                    holder.tv_mode.setText(context.getResources().getString(R.string.interval_pass));
                    bmin = keyData.getBmin();
                    emin = keyData.getEmin();
                    // Minutes are shown only on the hour or half hour: any positive stored minute
                    // becomes 30 and zero or less becomes 0, e.g. bmin 15 shows as :30.
                    if(bmin > 0)
                        bmin = 30;
                    else
                        bmin = 0;
                    if(emin > 0)
                        emin = 30;
                    else
                        emin = 0;
                    // The begin time is today's date with the stored hour; only its time of day is
                    // displayed.
                    calendar.set(Calendar.HOUR_OF_DAY,keyData.getBhour());
                    calendar.set(Calendar.MINUTE,bmin);
                    Date beginedate = calendar.getTime();
                    Date enddata = DataUtils.getDateTime(keyData.getEndtime());
                    // If the end time string fails to parse, the calendar keeps today's date and
                    // the deadline shows today.
                    if(enddata != null)
                        calendar.setTime(enddata);
                    // The stored end hour and half-hour minute overwrite the parsed time, so the
                    // shown end time comes from ehour/emin and not from the string.
                    calendar.set(Calendar.HOUR_OF_DAY,keyData.getEhour());
                    calendar.set(Calendar.MINUTE,emin);
                    enddata = calendar.getTime();
                    info0 = context.getResources().getString(R.string.effect_time)+":"+
                            DataUtils.getTimeStr(beginedate)+" ~ "+DataUtils.getTimeStr(enddata)+
                            "("+context.getResources().getString(R.string.deadline)+":"+
                            DataUtils.getDateStrCommon(enddata)+")";
                    holder.tv_info.setText(info0);
                    break;
                case 2:
                    holder.tv_mode.setText(context.getResources().getString(R.string.time_limit_pass));
                    date = DataUtils.getDateTime(keyData.getEndtime());
                    info0 = context.getResources().getString(R.string.valid_until)+":"+
                            DataUtils.getDatetimeStrmmCommon(date);
                    holder.tv_info.setText(info0);
                    break;
            }
        }else {
            holder.tv_begintime.setVisibility(View.GONE);
            switch (mode) {
                case 0:
                    holder.tv_mode.setText(context.getResources().getString(R.string.count_pass));
                    String info0 = context.getResources().getString(R.string.available_times) + ":" + String.valueOf(keyData.getCountnum() + 1);
                    holder.tv_info.setText(info0);
                    break;
                case 1: {
                    bmin = keyData.getBmin();
                    emin = keyData.getEmin();
                    if (bmin > 0)
                        bmin = 30;
                    else
                        bmin = 0;
                    if (emin > 0)
                        emin = 30;
                    else
                        emin = 0;
                    holder.tv_mode.setText(context.getResources().getString(R.string.interval_pass));
                    calendar.set(Calendar.HOUR_OF_DAY, keyData.getBhour());
                    calendar.set(Calendar.MINUTE, bmin);
                    Date beginedate = calendar.getTime();
                    // The stored year is an offset added to 2018.
                    int year = keyData.getEyear() + 2018;
                    int month = keyData.getEmonth();
                    int day = keyData.getEday();
                    calendar.set(Calendar.YEAR, year);
                    // Calendar months start at 0, so the stored month, which starts at 1, is
                    // reduced by one; e.g. stored 5 becomes Calendar.MONTH 4.
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    calendar.set(Calendar.HOUR_OF_DAY, keyData.getEhour());
                    calendar.set(Calendar.MINUTE, emin);
                    Date enddata = calendar.getTime();
                    info0 = context.getResources().getString(R.string.effect_time) + ":" +
                            DataUtils.getTimeStr(beginedate) + " ~ " + DataUtils.getTimeStr(enddata) +
                            "(" + context.getResources().getString(R.string.deadline) + ":" +
                            DataUtils.getDateStrCommon(enddata) + ")";
                    holder.tv_info.setText(info0);
                }
                    break;
                case 2: {
                    holder.tv_mode.setText(context.getResources().getString(R.string.time_limit_pass));
                    // Only the date part is displayed, so the time of day left in the calendar
                    // from now does not matter.
                    int year = keyData.getEyear() + 2018;
                    int month = keyData.getEmonth();
                    int day = keyData.getEday();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    info0 = context.getResources().getString(R.string.valid_until) + ":" +
                            DataUtils.getDateStrCommon(calendar.getTime());
                    holder.tv_info.setText(info0);
                }
                    break;
                case 3: {
                    holder.tv_mode.setText(context.getResources().getString(R.string.interval_time_limit_pass));
                    // The begin date is taken from the calendar before its fields are reused for
                    // the end date, so the begin values are kept before being overwritten.
                    int year = keyData.getByear() + 2018;
                    int month = keyData.getBmonth();
                    int day = keyData.getBday();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    Date beginDate = calendar.getTime();
                    year = keyData.getEyear() + 2018;
                    month = keyData.getEmonth();
                    day = keyData.getEday();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    Date endDate = calendar.getTime();
                    info0 = context.getResources().getString(R.string.validity_period) + ":" +
                            DataUtils.getDateStrCommon(beginDate) + " ~ " + DataUtils.getDateStrCommon(endDate);
                    holder.tv_info.setText(info0);
                }
                break;
            }
        }
        // Groups the key into blocks of four characters for display, e.g. "12345678" becomes "1234
        // 5678"; a key of four or fewer characters gets no space.
        String keyvalue = keyData.getKeyvalue();
        int length = keyvalue.length();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i++) {
            if(i != 0 && i % 4 == 0) {
                sb.append(" "); // 每隔4位添加一个空格
            }
            sb.append(keyvalue.substring(i, i + 1));
        }
        holder.tv_value.setText(sb.toString());
        // The creation time is turned into a string and parsed back to a Date before being shown
        // in the common date-time format.
        date = DataUtils.getDatetimeFormat(DataUtils.getDatetimeStr(keyData.getCreatetime()));
        holder.tv_create.setText(DataUtils.getDateTimeCommon(date));
        return convertView;
    }
    /**
     * Holds the row's views so recycled rows skip the findViewById lookups; the three bt_ fields
     * are TextViews used as buttons.
     */
    class ViewHolder{
        TextView tv_create;
        TextView tv_info;
        TextView tv_mode;
        TextView tv_begintime;
        TextView tv_value;
        TextView bt_copy;
        TextView bt_share;
        TextView bt_del;
    }
    /**
     * One instance per button per bind; the click is told apart by the view id, and the key is
     * read with list.get(pos) from whatever list is set at click time.
     */
    private class myclick implements View.OnClickListener {
        private int pos;
        private myclick(int pos) {
            this.pos = pos;
        }
        @Override
        public void onClick(View view) {
            final KeyData keyData = list.get(pos);
            switch (view.getId()){
                case R.id.ofline_pass_item_copy:
                    ClipboardManager clip=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the key value, without the grouping spaces added for display.
                    ClipData clipText=ClipData.newPlainText("text", keyData.getKeyvalue());
                    clip.setPrimaryClip(clipText);
                    final TextSureDialog textSureDialog = new TextSureDialog(context);
                    textSureDialog.setinit(context.getResources().getString(R.string.tips),
                            context.getResources().getString(R.string.offline_copy_tips));
                    textSureDialog.setOnPositiveListener(context.getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            textSureDialog.dismiss();
                        }
                    });
                    // The tip dialog cannot be cancelled, so only its confirm button closes it.
                    textSureDialog.setCancelable(false);
                    textSureDialog.show();
                    break;
                case R.id.ofline_pass_item_share:
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The extras always come from the start/end time strings, for any protocol
                    // type.
                    bundle.putString("password", keyData.getKeyvalue());
                    bundle.putInt("mode", keyData.getMode());
                    Date date = DataUtils.getDateTime(keyData.getStarttime());
                    // If the start time does not parse, the share screen shows the current moment
                    // as the begin time.
                    if(date == null)
                        date = new Date();
                    bundle.putString("beginTime", DataUtils.getDatetimeStrmmCommon(date));
                    // Mode 2 sends the full end date-time; mode 1 sends the end date plus separate
                    // begin and end times of day; other modes send no end extras.
                    if(keyData.getMode() == 2)
                        bundle.putString("endTime", DataUtils.getDatetimeStrmmCommon(DataUtils.getDateTime(keyData.getEndtime())));
                    else if(keyData.getMode() == 1) {
                        // Same half-hour rounding and date building as the interval row in
                        // getView, so the shared times match the row shown.
                        int bmin = keyData.getBmin();
                        int emin = keyData.getEmin();
                        if(bmin > 0)
                            bmin = 30;
                        else
                            bmin = 0;
                        if(emin > 0)
                            emin = 30;
                        else
                            emin = 0;
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, keyData.getBhour());
                        calendar.set(Calendar.MINUTE, bmin);
                        Date beginedate = calendar.getTime();
                        Date enddata = DataUtils.getDateTime(keyData.getEndtime());
                        if (enddata != null)
                            calendar.setTime(enddata);
                        calendar.set(Calendar.HOUR_OF_DAY, keyData.getEhour());
                        calendar.set(Calendar.MINUTE, emin);
                        enddata = calendar.getTime();
                        bundle.putString("endTime", DataUtils.getDateStrCommon(enddata));
                        bundle.putString("btime", DataUtils.getTimeStr(beginedate));
                        bundle.putString("etime", DataUtils.getTimeStr(enddata));
                    }
                    bundle.putString("lockName", lockName);
                    bundle.putString("address" ,address);
                    intent.putExtras(bundle);
                    intent.setClass(context, OfflinePassShareActivity.class);
                    context.startActivity(intent);
                    break;
                case R.id.ofline_pass_item_delete:
                    final TextOneDialog textOneDialog = new TextOneDialog(context);
                    textOneDialog.setinit(context.getResources().getString(R.string.tips),
                            context.getResources().getString(R.string.offline_delete_tips));
                    textOneDialog.setOnPositiveListener(context.getResources().getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The key is read again at confirm time, so it is whatever row sits at
                            // pos in the list then; the host does the deletion.
                            webData.sendWebdata(list.get(pos));
                            textOneDialog.dismiss();
                        }
                    });
                    textOneDialog.setOnNegativeListener(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            textOneDialog.dismiss();
                        }
                    });
                    textOneDialog.show();
                    break;
            }

        }
    }
    /**
     * Implemented by the Context that owns the adapter; receives the key the user confirmed for
     * deletion.
     */
    public interface WebData{
        void sendWebdata(KeyData keyData);
    }
}
