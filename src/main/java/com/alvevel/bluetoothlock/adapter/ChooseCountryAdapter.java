/*
 * Adapts a list of country entries into the rows of a scrolling list. Each row shows a
 * plus-prefixed code, a name, and a letter header. getView asks the SectionIndexer methods whether
 * a row is the first one with its initial, and shows the header only there. Sections are
 * identified by the character code of the uppercased first letter.
 */
package com.alvevel.bluetoothlock.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alvevel.bluetoothlock.R;
import com.alvevel.bluetoothlock.tooldata.CountryData;

import java.util.List;

/**
 * Keeps a reference to the caller's list rather than a copy, so the list must not be changed while
 * the list view is drawing it.
 */
public class ChooseCountryAdapter extends BaseAdapter implements SectionIndexer {
	private List<CountryData> addList;
	private Context mContext;

	public ChooseCountryAdapter(Context mContext,List<CountryData> addList) {
		super();
		this.mContext = mContext;
		this.addList=addList;
	}
	/**
	 * Swaps the backing list and redraws all rows; the new list is used as given, without sorting.
	 */
	public void updateListView(List<CountryData> list){
        addList = list;
        notifyDataSetChanged();
    }

	public int getCount() {
		return addList.size();
	}
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// Inflates a row only when no recycled view is offered, and stores the holder in the
		// view's tag, so the three lookups run once per row view.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.country_item, parent, false);
			viewHolder=new ViewHolder();
			viewHolder.catalog=(TextView)convertView.findViewById(R.id.country_item_catalog);
			viewHolder.code=(TextView)convertView.findViewById(R.id.country_item_code);
			viewHolder.name=(TextView)convertView.findViewById(R.id.country_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CountryData countrydata=addList.get(position);
		String code= "+"+countrydata.getCountrycode();
		viewHolder.code.setText(code);
		viewHolder.name.setText(countrydata.getCountryname());
		// A header appears only on the first row with a given initial, so groups display correctly
		// only when rows that share a letter sit next to each other; for letters A, A, B, rows 0
		// and 2 show headers.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)){
			viewHolder.catalog.setVisibility(View.VISIBLE);
			viewHolder.catalog.setText(countrydata.getLetter());
		}
		else{
			// Hiding is required because a recycled row may still have its header visible from an
			// earlier position.
			viewHolder.catalog.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView catalog;		//a b c
		TextView  code;			//+86
		TextView name;			//中国CHINE
	}	
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public int getPositionForSection(int sectionIndex) {
		// Scans from the top and returns the first row whose uppercased initial equals
		// sectionIndex as a character code, or -1 if none does; sectionIndex 66 matches the first
		// row starting with B or b.
		for (int i = 0; i < getCount(); i++) {
			if (addList.get(i).getLetter().toUpperCase().charAt(0) == sectionIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 根据ListView的position获取其所在的section
	 * 参数是需要处理的元素的位置
	 */
	@Override
	public int getSectionForPosition(int position) {
		CountryData data=addList.get(position);


		// For example, letter "C" or "c" gives section 67. An empty letter throws here.
		return data.getLetter().toUpperCase().charAt(0);
	}
}
