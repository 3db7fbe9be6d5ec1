/*
 * Lets the user pick how far back history records are shown, from the periods in the
 * record_timelist string array, and stores the pick as a row index. DataInit reads the saved index
 * from FileUtils under Constant.RECORD_DATA and ticks that row. Taps move the tick and update pos,
 * and the confirm menu item writes pos back under the same key and returns result code 1. Back
 * navigation finishes without writing anything or setting a result.
 */
package com.alvevel.device;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.device.data.RecordTimeData;
import com.alvevel.tools.FileUtils;
import com.alvevel.viewtools.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览历史记录时间选择
 */

public class RecordShjian extends BaseActivity implements AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private RecordTimeAdatper recordTimeAdatper;
    private List<RecordTimeData> list = new ArrayList<>();

    private ListView listView;
    /**
     * Index of the ticked row; it stays 0 if the saved index matches no row, so confirming in that
     * case saves 0.
     */
    private int pos;
    private int timetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_viewday);
        ViewInit();
        DataInit();
    }

    private void ViewInit() {
        toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        listView = (ListView) findViewById(R.id.record_viewday_listview);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        ((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.record_view_days));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.inflateMenu(R.menu.menu_confirm);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Saved before finishing, so the caller can read the new period from storage once
                // it sees result code 1.
                FileUtils.getInstance().setIntData(Constant.RECORD_DATA, pos);
                setResult(1);
                finish();
                return false;
            }
        });
        recordTimeAdatper = new RecordTimeAdatper();
        listView.setOnItemClickListener(this);
    }


    private void DataInit() {
        list.clear();
        // The saved value must be a row index into record_timelist; a value outside that range
        // leaves every row unticked.
        timetype = FileUtils.getInstance().getIntData(Constant.RECORD_DATA);
        String[] record_timelist = getResources().getStringArray(R.array.record_timelist);
        for (int i = 0; i < record_timelist.length; i++) {
            RecordTimeData recordTimeData = new RecordTimeData();
            recordTimeData.setTime(record_timelist[i]);
            if (timetype == i) {
                recordTimeData.setIschoose(true);
                pos = i;
            } else {
                recordTimeData.setIschoose(false);
            }
            list.add(recordTimeData);
        }
        // The adapter is attached only after the list is filled, because it reads the outer list
        // directly.
        listView.setAdapter(recordTimeAdatper);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        RecordTimeData recordTimeData = list.get(i);
        // The old row is unticked before the new one is ticked, so one row ends up marked; tapping
        // the already ticked row clears it and then sets it again. The set calls store the same
        // objects back.
        RecordTimeData recordTime = list.get(pos);
        recordTime.setIschoose(false);
        list.set(pos, recordTime);
        recordTimeData.setIschoose(true);
        list.set(i, recordTimeData);
        recordTimeAdatper.notifyDataSetChanged();
        pos = i;
    }


    private class RecordTimeAdatper extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the RecordTimeData; rows are read from list instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered, and its views are kept in a
            // ViewHolder tag for reuse.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(RecordShjian.this).inflate(R.layout.recordshijian_item, null);
                holder.tv_time = (TextView) view.findViewById(R.id.recordshijian_item_time);
                holder.iv_gou = (ImageView) view.findViewById(R.id.recordshijian_item_gou);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            RecordTimeData recordTimeData = list.get(i);
            holder.tv_time.setText(recordTimeData.getTime());
            // Visibility is set in both cases because a recycled row may still show the tick of
            // another item.
            if (recordTimeData.isIschoose()) {
                holder.iv_gou.setVisibility(View.VISIBLE);
            } else {
                holder.iv_gou.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {
            TextView tv_time;
            ImageView iv_gou;
        }

    }


}
