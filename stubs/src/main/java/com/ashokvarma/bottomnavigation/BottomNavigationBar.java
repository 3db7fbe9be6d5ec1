// Stand-in for BottomNavigation's BottomNavigationBar (com.ashokvarma.bottomnavigation): a row of
// equal-width tabs, each an icon over a title, in fixed mode only. Each tab holds the app's ids
// fixed_bottom_navigation_container (FrameLayout), _icon (ImageView) and _title (TextView) inside
// the private LinearLayout mTabContainer, which tools/ComUtils reaches by reflection.
package com.ashokvarma.bottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationBar extends FrameLayout {
    public static final int MODE_FIXED = 1;

    private LinearLayout mTabContainer;
    private final List<BottomNavigationItem> items = new ArrayList<>();
    /**
     * These colors are fixed and have no setter in this stub. The library takes its default active
     * color from the theme's accent and uses light gray for inactive tabs, and setActiveColor and
     * setInActiveColor can change them.
     */
    private int activeColor = 0xFF3F51B5;
    private int inActiveColor = 0xFF757575;
    private int selected = -1;
    private OnTabSelectedListener listener;

    public interface OnTabSelectedListener {
        void onTabSelected(int position);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        mTabContainer = new LinearLayout(context);
        mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Only MODE_FIXED exists here: every tab shows its icon and title. */
    public BottomNavigationBar setMode(int mode) {
        // This stub ignores the mode argument. The library stores it and also offers a default
        // mode and a shifting mode, which lay the tabs out differently.
        return this;
    }

    public BottomNavigationBar addItem(BottomNavigationItem item) {
        items.add(item);
        return this;
    }

    public BottomNavigationBar setTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the tabs from the added items and selects tab 0 without telling the listener. */
    public void initialise() {
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;
        mTabContainer.removeAllViews();
        selected = -1;
        for (int i = 0; i < items.size(); i++) {
            FrameLayout container = new FrameLayout(context);
            container.setId(id("fixed_bottom_navigation_container"));
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            container.addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            FrameLayout iconBox = new FrameLayout(context);
            column.addView(iconBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            ImageView icon = new ImageView(context);
            icon.setId(id("fixed_bottom_navigation_icon"));
            icon.setImageResource(items.get(i).iconRes);
            iconBox.addView(icon, new LayoutParams((int) (24 * density), (int) (24 * density),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            TextView title = new TextView(context);
            title.setId(id("fixed_bottom_navigation_title"));
            title.setText(items.get(i).title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setPadding(0, 0, 0, (int) (6 * density));
            column.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            FrameLayout tab = new FrameLayout(context);
            tab.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (56 * density)));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position, true);
                }
            });
            mTabContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (!items.isEmpty()) {
            select(0, false);
        }
    }

    /** Selects a tab as a click on it would, telling the listener. */
    public void selectTab(int position) {
        select(position, true);
    }

    private void select(int position, boolean callListener) {
        int old = selected;
        selected = position;
        for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            View tab = mTabContainer.getChildAt(i);
            int color = i == position ? activeColor : inActiveColor;
            ((ImageView) tab.findViewById(id("fixed_bottom_navigation_icon"))).setColorFilter(color);
            ((TextView) tab.findViewById(id("fixed_bottom_navigation_title"))).setTextColor(color);
        }
        if (callListener && listener != null) {
            if (old == position) {
                listener.onTabReselected(position);
            } else {
                listener.onTabSelected(position);
                if (old >= 0) {
                    listener.onTabUnselected(old);
                }
            }
        }
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
