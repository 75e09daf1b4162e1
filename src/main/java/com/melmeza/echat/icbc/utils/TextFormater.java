package com.melmeza.echat.icbc.utils;

import java.text.DecimalFormat;

public class TextFormater {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * 文件大小显示，例如 512 -> "512B"，1536 -> "1.50KB"，3145728 -> "3.00MB"
     */
    public static String getDataSize(long size) {
        // "0.00" always shows two decimals. Rounding can reach the next unit's size: 1048575 bytes
        // gives "1024.00KB".
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < KB) {
            return size + "B";
        } else if (size < MB) {
            return format.format((double) size / KB) + "KB";
        } else if (size < GB) {
            return format.format((double) size / MB) + "MB";
        } else {
            return format.format((double) size / GB) + "GB";
        }
    }
}
