package com.alvevel.tools;

import java.util.Map;
import java.util.TreeMap;

public class DictOrderMd5Signature {

    /**
     * MD5 (upper-case hex) of "k1=v1&k2=v2..." with the keys in dictionary order. A null value
     * counts as "".
     */
    public static String generateSignature(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() != 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return DataUtils.GetMD5Code(builder.toString());
    }
}
