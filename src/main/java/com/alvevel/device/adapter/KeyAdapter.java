/*
 * Binds a list of KeyData records to card rows and opens KeyDetail when a card is tapped. getView
 * inflates keyslist_item only when no recycled row is given, caches the child views in a
 * ViewHolder kept as the row's tag, then fills them from the record at that position. The
 * authority type and key type choose the icons and labels, and a temporary key may also show a
 * validity period. Every row also shows the creation time and a zero-padded authority id.
 * setProtocoltype stores a value that each tap reads at click time and forwards to KeyDetail,
 * which is started for a result through the given activity.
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
import com.alvevel.device.KeyDetail;
import com.alvevel.device.KeysFragment;
import com.alvevel.device.data.KeyData;
import com.alvevel.tools.DataUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class KeyAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to look up label strings.
     */
    private Context context;
    /**
     * Only this activity starts KeyDetail, so the result comes back to it with request code
     * KeysFragment.KEYS.
     */
    private Activity activity;
    /**
     * Holds the reference handed in by the caller, not a copy; getCount calls size() on it, so it
     * must not be null.
     */
    private List<KeyData> list;
    /**
     * Stays 0 until setProtocoltype is called; a tap sends whatever value it holds at that moment.
     */
    private short protocoltype;

    public KeyAdapter(Context context,Activity activity,List<KeyData> list) {
        this.context = context;
        this.activity = activity;
        this.list = list;
    }

    public void setList(List<KeyData> list){
        // The reference is swapped before notifyDataSetChanged so that the redraw reads the new
        // list.
        this.list = list;
        notifyDataSetChanged();
    }

    public void setProtocoltype(short protocoltype){
        this.protocoltype = protocoltype;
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
        View view;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so the lookups run once here and the
        // holder is kept as the tag for later reuse.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.keyslist_item, parent, false);
            holder = new ViewHolder();
            holder.cardView = view.findViewById(R.id.keyslist_item_card_view);
            holder.tv_keyname = view.findViewById(R.id.keyslist_item_keyname);
            holder.tv_keyuser = view.findViewById(R.id.keyslist_item_user);
            holder.tv_keytype = view.findViewById(R.id.keyslist_item_usertype);
            holder.tv_keyid = view.findViewById(R.id.keyslist_item_userid);
            holder.tv_createtime = view.findViewById(R.id.keyslist_item_createtime);
            holder.tv_info = view.findViewById(R.id.keyslist_item_info);
            holder.iv_keytype = view.findViewById(R.id.keyslist_item_usertype_img);
            holder.iv_keyuser = view.findViewById(R.id.keyslist_item_user_img);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // A new listener is set on every bind because a recycled card may now stand for a
        // different position; the stored position decides which record a tap opens.
        holder.cardView.setOnClickListener(new myclick(position));
        KeyData keyData = list.get(position);
        short authoritytype = keyData.getAuthoritytype(); // 0: temporary  1: user
        holder.tv_keyname.setText(keyData.getTousername());
        short keytype = keyData.getKeytype();

        // A temporary key maps key type 3 to fingerprint, 7 to password and 10 to card, and always
        // gets the temporary-user icon and label.
        if(authoritytype == 0){
            if(keytype == 3){
                holder.iv_keytype.setImageResource(R.mipmap.fingerprint);
                holder.tv_keytype.setText(context.getResources().getString(R.string.finger_user));
            }else if(keytype == 7){
                holder.iv_keytype.setImageResource(R.mipmap.pwd);
                holder.tv_keytype.setText(context.getResources().getString(R.string.pass_user));
            }else if(keytype == 10){
                holder.iv_keytype.setImageResource(R.mipmap.card);
                holder.tv_keytype.setText(context.getResources().getString(R.string.card_user));
            }
            // 临时钥匙显示有效期
            String starttime = keyData.getStarttime();
            String endtime = keyData.getEndtime();
            // The validity line appears only when both start and end are present and parse,
            // rendered as "start ~ end" in the common date format. Otherwise it is hidden, so a
            // recycled card does not keep an old period.
            if(starttime != null && endtime != null){
                Date d1 = DataUtils.getDateTime(starttime);
                Date d2 = DataUtils.getDateTime(endtime);
                holder.tv_info.setVisibility(d1 != null && d2 != null ? View.VISIBLE : View.GONE);
                if(d1 != null && d2 != null){
                    String strDate = DataUtils.getDateTimeCommon(d1) + " ~ " + DataUtils.getDateTimeCommon(d2);
                    holder.tv_info.setText(strDate);
                }
            }else{
                holder.tv_info.setVisibility(View.GONE);
            }

            holder.iv_keyuser.setImageResource(R.mipmap.tempor);
            holder.tv_keyuser.setText(context.getResources().getString(R.string.temporary_user));

        }else if(authoritytype == 1){
            holder.tv_info.setVisibility(View.GONE);
            if(keytype == 1){ // finger admin
                holder.iv_keyuser.setImageResource(R.mipmap.admin);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.admin_user));

                holder.iv_keytype.setImageResource(R.mipmap.fingerprint);
                holder.tv_keytype.setText(context.getResources().getString(R.string.finger_user));
            }else if(keytype == 2){ // finger general
                holder.iv_keyuser.setImageResource(R.mipmap.general);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.general_user));

                holder.iv_keytype.setImageResource(R.mipmap.fingerprint);
                holder.tv_keytype.setText(context.getResources().getString(R.string.finger_user));
            }else if(keytype == 5){ // pass admin
                holder.iv_keyuser.setImageResource(R.mipmap.admin);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.admin_user));

                holder.iv_keytype.setImageResource(R.mipmap.pwd);
                holder.tv_keytype.setText(context.getResources().getString(R.string.pass_user));
            }else if(keytype == 6){ // pass general
                holder.iv_keyuser.setImageResource(R.mipmap.general);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.general_user));

                holder.iv_keytype.setImageResource(R.mipmap.pwd);
                holder.tv_keytype.setText(context.getResources().getString(R.string.pass_user));
            }else if(keytype == 8){ // card admin
                holder.iv_keyuser.setImageResource(R.mipmap.admin);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.admin_user));

                holder.iv_keytype.setImageResource(R.mipmap.card);
                holder.tv_keytype.setText(context.getResources().getString(R.string.card_user));
            }else if(keytype == 9){ // card general
                holder.iv_keyuser.setImageResource(R.mipmap.general);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.general_user));

                holder.iv_keytype.setImageResource(R.mipmap.card);
                holder.tv_keytype.setText(context.getResources().getString(R.string.card_user));
            }else if(keytype == 11){ // card admin
                holder.iv_keyuser.setImageResource(R.mipmap.admin);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.admin_user));

                holder.iv_keytype.setImageResource(R.mipmap.card);
                holder.tv_keytype.setText(context.getResources().getString(R.string.card_user));
            }else if(keytype == 12){ // card general
                holder.iv_keyuser.setImageResource(R.mipmap.general);
                holder.tv_keyuser.setText(context.getResources().getString(R.string.general_user));

                holder.iv_keytype.setImageResource(R.mipmap.card);
                holder.tv_keytype.setText(context.getResources().getString(R.string.card_user));
            }
        }

        // The creation time is turned into a string, parsed back into a Date, and then formatted
        // in the common style for display.
        String strCreatetime = DataUtils.getDatetimeStr(keyData.getCreatetime());
        Date date = DataUtils.getDatetimeFormat(strCreatetime);
        holder.tv_createtime.setText(DataUtils.getDateTimeCommon(date));
        // Left-pads the authority id with zeros to at least three characters, so 7 shows as "007",
        // 42 as "042", and 1234 stays "1234".
        StringBuilder strKeyid = new StringBuilder(String.valueOf(keyData.getAuthorityid()));
        while(strKeyid.length() < 3){
            strKeyid.insert(0,"0");
        }
        holder.tv_keyid.setText(strKeyid);

        return view;
    }

    /**
     * Keeps the position captured at bind time; the record is read from the list only when the
     * card is clicked, so it reflects the list current at click time.
     */
    private class myclick implements View.OnClickListener{
        private int pos;
        private myclick(int i){
            pos = i;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Reads the outer protocoltype field at click time rather than at bind time.
            intent.putExtra("protocoltype",protocoltype);
            // The cast selects the Serializable overload of putExtra, so the record travels to
            // KeyDetail by Java serialization.
            intent.putExtra("keydata",(Serializable)list.get(pos));
            intent.setClass(context,KeyDetail.class);
            activity.startActivityForResult(intent,KeysFragment.KEYS);
        }
    }

    /**
     * Caches the view lookups so findViewById runs only when a row is inflated, not on every
     * rebind.
     */
    class ViewHolder{
        CardView cardView;
        TextView tv_keyname;
        TextView tv_keytype;
        TextView tv_keyuser;
        TextView tv_keyid;
        TextView tv_createtime;
        TextView tv_info;
        ImageView iv_keytype;
        ImageView iv_keyuser;
    }
}
