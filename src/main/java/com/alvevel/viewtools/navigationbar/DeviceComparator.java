package com.alvevel.viewtools.navigationbar;

import com.alvevel.menu.data.DeviceData;

import java.util.Comparator;

/**
 * Orders devices by section letter, "#" last, then by pinyin.
 */
public class DeviceComparator implements Comparator<DeviceData> {

    @Override
    public int compare(DeviceData a, DeviceData b) {
        int result = compareLetters(a.getShortLetter(), b.getShortLetter());
        return result != 0 ? result : compareText(a.getPinyin(), b.getPinyin());
    }

    /** A missing letter counts as "#", which sorts after every letter. */
    static int compareLetters(String a, String b) {
        boolean otherA = a == null || a.equals("#"), otherB = b == null || b.equals("#");
        if (otherA != otherB) {
            return otherA ? 1 : -1;
        }
        return otherA ? 0 : a.compareTo(b);
    }

    static int compareText(String a, String b) {
        return (a == null ? "" : a).compareTo(b == null ? "" : b);
    }
}
