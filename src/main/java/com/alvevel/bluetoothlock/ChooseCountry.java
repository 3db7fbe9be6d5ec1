/*
 * Shows a searchable, letter-indexed list of countries and returns the chosen country's name and
 * numeric code to the calling screen. DataInit reads a string-array resource, turns each entry
 * into a CountryData with pinyin and a sort letter, sorts the list and hands it to the adapter.
 * Typing in the search field swaps the adapter's data for a filtered, re-sorted copy. The side bar
 * jumps to a letter's first row, and tapping a row returns "name" and "code" with RESULT_OK and
 * closes the screen. The text and side-bar listeners use the adapter, which exists only once
 * DataInit has run.
 */
package com.alvevel.bluetoothlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.bluetoothlock.adapter.ChooseCountryAdapter;
import com.alvevel.bluetoothlock.tooldata.CountryData;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.navigationbar.CharacterParserUtil;
import com.alvevel.viewtools.navigationbar.CountryComparator;
import com.alvevel.viewtools.navigationbar.GetCountryNameSort;
import com.alvevel.viewtools.navigationbar.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseCountry extends BaseActivity {

    private Toolbar toolbar;
    private ListView countryview;
    private EditText ed_scan;
    private SideBar sideBar;

    /**
     * Full sorted list. Filtering starts from it, and row clicks index it directly while the
     * search box is empty.
     */
    private List<CountryData> list = new ArrayList<>();
    /**
     * Set in DataInit, so filterData can only sort once DataInit has run.
     */
    private CountryComparator comparator;
    private ChooseCountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_country);
        ViewInit();
        Listener();
        DataInit();
    }

    private void ViewInit() {
        toolbar = (Toolbar) findViewById(R.id.title_toolbar);
        ed_scan = (EditText) findViewById(R.id.scan_edit);
        sideBar = (SideBar) findViewById(R.id.choose_country_slidebar);
        countryview = (ListView) findViewById(R.id.choose_country_list);
        //===名称====//
        ((TextView) findViewById(R.id.title_toolbar_text)).setText(getResources().getString(R.string.choose_country));
        ed_scan.setHint(getResources().getString(R.string.search_by_areaname));
        //===滑动条===//
        sideBar.setTextView((TextView) findViewById(R.id.choose_country_textdialog));
        //===列表===//
        countryview.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
    }

    private void Listener() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseCountry.this.finish();
            }
        });
        countryview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The filtered list is rebuilt from the current search text so that position
                // indexes the same rows onTextChanged handed to the adapter; with empty text the
                // adapter shows list itself.
                String input = ed_scan.getText().toString();
                List<CountryData> new_list;
                if (input.length() > 0) {
                    new_list = filterData(input);
                    CountryData cuntrydata = new_list.get(position);
                    String name=cuntrydata.getCountryname();
                    Integer code=cuntrydata.getCountrycode();
                    Intent intent=new Intent();
                    intent.putExtra("name",name);
                    intent.putExtra("code",code);
                    setResult(RESULT_OK,intent);
                    ChooseCountry.this.finish();
                } else{
                    CountryData cuntrydata = list.get(position);
                    String name=cuntrydata.getCountryname();
                    Integer code=cuntrydata.getCountrycode();
                    Intent intent=new Intent();
                    intent.putExtra("name",name);
                    intent.putExtra("code",code);
                    setResult(RESULT_OK,intent);
                    ChooseCountry.this.finish();
                }
            }
        });
        ed_scan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s.toString();
                if (input.length() > 0) {
                    List<CountryData> new_list = filterData(input);
                    adapter.updateListView(new_list);
                } else {
                    // Clearing the search restores the full list rather than filtering on an empty
                    // string.
                    adapter.updateListView(list);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection gives -1 when no row carries that letter, and the list
                // then stays where it is.
                if (position != -1) {
                    countryview.setSelection(position);
                }
            }
        });
    }

    /***
     * @param filterStr
     * @return 根据输入进行过滤
     */
    private List<CountryData> filterData(String filterStr) {
        // A country matches if its name contains the text (case-sensitive) or its pinyin starts
        // with it; for example "ab" matches pinyin "abc" but not "xab". No match gives an empty
        // list.
        List<CountryData> filterList = new ArrayList<>();
        for (CountryData temp : list) {
            if (temp.getCountryname().contains(filterStr) || temp.getPingyin().startsWith(filterStr)) {
                filterList.add(temp);
            }
        }
        Collections.sort(filterList, comparator);
        return filterList;
    }

    private void DataInit() {
        comparator = new CountryComparator();
        GetCountryNameSort getCountryNameSort = new GetCountryNameSort();
        CharacterParserUtil characterParserUtil = new CharacterParserUtil();
        String[] countryname = getResources().getStringArray(R.array.country_code_list);
        for (String temp : countryname) {
            // The regex split needs the escaped asterisk. An entry "Alpha*12" yields name "Alpha"
            // and code 12; a non-numeric code makes parseInt throw, and an entry without '*' fails
            // at value[1].
            String[] value = temp.split("\\*");
            CountryData cuntrydata = new CountryData();
            cuntrydata.setCountryname(value[0]);
            cuntrydata.setCountrycode(Integer.parseInt(value[1]));
            //获取名称的拼音
            String pingyin = characterParserUtil.getSelling(value[0]);
            cuntrydata.setPingyin(pingyin);
            //从pingyin中获取首字母
            String sortletter = getCountryNameSort.getSortLetterBySortKey(pingyin);
            // When no sort letter comes out of the pinyin, the letter is taken from the raw name
            // instead.
            if (sortletter == null) {
                sortletter = getCountryNameSort.getSortLetter(value[0]);
            }
            cuntrydata.setLetter(sortletter);
            list.add(cuntrydata);
        }
        // Sorting before the adapter is built keeps click positions and side-bar section positions
        // in the same order as the rows shown.
        Collections.sort(list, comparator);
        adapter = new ChooseCountryAdapter(this, list);
        countryview.setAdapter(adapter);
    }
}
