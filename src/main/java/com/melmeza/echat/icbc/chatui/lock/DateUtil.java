package com.melmeza.echat.icbc.chatui.lock;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 日期转为 "yyyy-MM-dd HH:mm:ss" 格式的字符串
     */
    public static String date2Str(Date date) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
