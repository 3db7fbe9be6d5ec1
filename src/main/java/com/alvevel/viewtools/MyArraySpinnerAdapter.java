/*
 * Spinner adapter that restyles every row the platform layouts produce. getView and
 * getDropDownView let ArrayAdapter bind the text first, then style applies the shared sp text size
 * and the colour for that kind of view.
 */
package com.alvevel.viewtools;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over a String array, in array order, with one text size (sp) and a colour for
 * the selected view and one for the drop-down rows.
 */
public class MyArraySpinnerAdapter extends ArrayAdapter<String> {
    private final int textSize, textColor, dropDownTextColor;

    public MyArraySpinnerAdapter(Context context, String[] items, int textSize, int textColor, int dropDownTextColor) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.textSize = textSize;
        this.textColor = textColor;
        this.dropDownTextColor = dropDownTextColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent), textColor);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent), dropDownTextColor);
    }

    /**
     * The cast holds for the two platform layouts set in the constructor, whose roots are
     * TextViews. Restyling on every call also covers the recycled convertViews that ArrayAdapter
     * reuses.
     */
    private View style(View view, int color) {
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextColor(color);
        return view;
    }
}
