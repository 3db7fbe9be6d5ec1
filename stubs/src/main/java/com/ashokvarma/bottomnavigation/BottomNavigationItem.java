// Stand-in for BottomNavigation's BottomNavigationItem (com.ashokvarma.bottomnavigation): one tab's
// icon and title.
package com.ashokvarma.bottomnavigation;

public class BottomNavigationItem {
    final int iconRes;
    final String title;

    public BottomNavigationItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }
}
