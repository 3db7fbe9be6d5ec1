/*
 * Binds authorization entries to card rows whose content and clickability depend on the share flag
 * passed to setList. With flag 0, each card shows the authorized user's mobile or email and opens
 * AddAuthorizeActivity for that entry, using request code AuthorizeFragment.AUTHORIZE on the given
 * activity. With flag 1, the card is disabled and shows the validity window. Any other value only
 * disables the card. A clock icon marks entries that have a start or end time.
 */
package com.alvevel.device.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.device.AddAuthorizeActivity;
import com.alvevel.device.AuthorizeFragment;
import com.alvevel.device.data.AuthorizeData;
import com.alvevel.tools.DataUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AuthorizeAdapter extends BaseAdapter {


    private List<AuthorizeData> list;
    private Context context;
    private Activity activity;
    /**
     * Defaults to 0 until setList runs, so a list given only to the constructor is bound as flag
     * 0.
     */
    private int isshare;

    public AuthorizeAdapter(Context context, Activity activity, List<AuthorizeData> list) {
        this.context = context;
        this.activity = activity;
        this.list = list;
    }


    public void setList(List<AuthorizeData> list, int isshare) {
        this.list = list;
        this.isshare = isshare;
        // Replaces the list reference and the flag together, then redraws every row.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the entry; click handling reads list directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflates with the parent but without attaching, so the row's layout params apply;
            // the ViewHolder spares repeated lookups on recycled rows.
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.authorize_item, viewGroup, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) view.findViewById(R.id.authorize_item_card_view);
            holder.tv_authorizename = (TextView) view.findViewById(R.id.authorize_item_authname);
            holder.tv_authorizeuser = (TextView) view.findViewById(R.id.authorize_item_authuser);
            holder.iv_clock = (ImageView) view.findViewById(R.id.authorize_item_clock);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        AuthorizeData authorizeData = list.get(position);
        holder.tv_authorizename.setText(authorizeData.getAuthorityusername());


        Date endtime = authorizeData.getEndtime();
        Date starttime = authorizeData.getStarttime();
        // The icon is hidden only when both times are null; either time alone shows it.
        if (starttime == null && endtime == null) {
            holder.iv_clock.setVisibility(View.GONE);
        } else {
            holder.iv_clock.setVisibility(View.VISIBLE);
        }


        if (isshare == 0) {
            holder.cardView.setEnabled(true);
            // A new listener is bound on every bind, so a recycled card opens the entry at its
            // current position.
            holder.cardView.setOnClickListener(new myclick(position));
            String mobile = authorizeData.getAuthoritymobile();
            // Email is used only when mobile is null; an empty mobile string is shown as it is.
            if (mobile == null) {
                holder.tv_authorizeuser.setText(authorizeData.getAuthorityemail());
            } else {
                holder.tv_authorizeuser.setText(mobile);
            }
        } else if (isshare == 1) {
            // Disabling the card stops clicks, so a listener left from an earlier flag-0 bind does
            // not fire.
            holder.cardView.setEnabled(false);
            if (starttime == null && endtime == null) {
                holder.tv_authorizeuser.setText(context.getResources().getString(R.string.permanent));
            } else {
                // A missing side stays empty; for example, an entry with only an end time shows "
                // ~ " followed by the formatted end time.
                String s = (starttime == null ? "" : DataUtils.getDatetimeStrmmCommon(starttime)) + " ~ "
                        + (endtime == null ? "" : DataUtils.getDatetimeStrmmCommon(endtime));
                holder.tv_authorizeuser.setText(s);
            }
        } else {
            holder.cardView.setEnabled(false);
        }
        return view;
    }

    class ViewHolder {
        CardView cardView;
        TextView tv_authorizename;
        TextView tv_authorizeuser;
        ImageView iv_clock;

    }

    private class myclick implements View.OnClickListener {

        private int pos;

        private myclick(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // The cast requires AuthorizeData to be Serializable; the started activity receives
            // the entry, its device name as title and its device id.
            intent.putExtra("authorizedata", (Serializable) list.get(pos));
            intent.putExtra("title",list.get(pos).getAuthoritydevicename());
            intent.putExtra("deviceid", list.get(pos).getDeviceid());
            intent.setClass(activity, AddAuthorizeActivity.class);
            activity.startActivityForResult(intent, AuthorizeFragment.AUTHORIZE);
        }
    }
}
