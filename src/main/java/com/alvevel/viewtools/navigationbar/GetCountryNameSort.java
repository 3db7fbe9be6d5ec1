package com.alvevel.viewtools.navigationbar;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Section letters for the sorted lists: "A" to "Z", matching SideBar, or "#".
 */
public class GetCountryNameSort {

    /** The upper-cased first letter of the pinyin key, or null when it does not start with A-Z. */
    public String getSortLetterBySortKey(String sortKey) {
        if (sortKey == null || sortKey.length() == 0) {
            return null;
        }
        String letter = sortKey.substring(0, 1).toUpperCase(Locale.ENGLISH);
        return letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' ? letter : null;
    }

    /** The first letter of the name with accents dropped (Österreich -> "O"); "#" otherwise. */
    public String getSortLetter(String name) {
        if (name == null || name.length() == 0) {
            return "#";
        }
        String base = Normalizer.normalize(name.substring(0, 1), Normalizer.Form.NFD);
        String letter = getSortLetterBySortKey(base);
        return letter != null ? letter : "#";
    }
}
