package com.melmeza.echat.icbc.utils;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A string of spaces is not empty.
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
