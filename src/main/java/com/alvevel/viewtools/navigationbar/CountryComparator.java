package com.alvevel.viewtools.navigationbar;

import com.alvevel.bluetoothlock.tooldata.CountryData;

import java.util.Comparator;

/**
 * Orders countries by section letter, "#" last, then by pinyin, so each letter's rows stay
 * together.
 */
public class CountryComparator implements Comparator<CountryData> {

    @Override
    public int compare(CountryData a, CountryData b) {
        int result = DeviceComparator.compareLetters(a.getLetter(), b.getLetter());
        return result != 0 ? result : DeviceComparator.compareText(a.getPingyin(), b.getPingyin());
    }
}
