package com.melmeza.echat.icbc.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Times travel as "yyyy-MM-dd HH:mm:ss" strings (or shorter forms of it) and as
 * milliseconds.
 */
public class DateUtils {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats tried by stringToDate, longest first: "2020-01-02 09:30" fails the first pattern and
     * parses with the second.
     */
    private static final String[] PARSE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** Messages closer than this (30 s) share one timestamp in the chat list. */
    private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1: Sunday is 1, so it comes first.
     */
    private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Parses with the given pattern; null when the text does not parse.
     */
    public static Date StringToDate(String dateStr, String format) {
        Date date = null;
        try {
            // A new SimpleDateFormat on each call, because instances are not thread-safe.
            date = new SimpleDateFormat(format).parse(dateStr);
        } catch (ParseException e) {
            // Logged in debug mode only; the caller just gets null.
            EMLog.d("DateUtils", dateStr + " does not match " + format);
        }
        return date;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null when none fits.
     */
    public static Date stringToDate(String dateStr) {
        for (String format : PARSE_FORMATS) {
            try {
                // Order matters: parse(String) ignores trailing text, so trying "yyyy-MM-dd" first
                // would accept "2020-01-02 09:30" and drop the time.
                return new SimpleDateFormat(format).parse(dateStr);
            } catch (ParseException e) {
                // try the next, shorter pattern
            }
        }
        return null;
    }

    /**
     * Milliseconds from the given time to now; 0 when the time does not parse.
     */
    public static long diffCurrentTime(String dateStr) {
        Date date = stringToDate(dateStr);
        if (date == null) {
            return 0;
        }
        // Negative when the time lies in the future.
        return System.currentTimeMillis() - date.getTime();
    }

    /**
     * The current time in the given pattern; a null pattern means "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime(String format) {
        if (format == null) {
            format = DEFAULT_FORMAT;
        }
        return new SimpleDateFormat(format).format(new Date());
    }

    public static String longToStr(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * The current time in milliseconds, as a string.
     */
    public static String getTimestampStr() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Chat-style time: "09:30" today, "昨天 09:30", "3月5日 09:30" this year, otherwise
     * "2019年3月5日 09:30". Always ends with the five characters "HH:mm".
     */
    public static String getTimestampString(Date date) {
        long time = date.getTime();
        String format;
        if (isToday(time)) {
            format = "HH:mm";
        } else if (isYesterday(time)) {
            format = "昨天 HH:mm";
        } else if (isThisYear(time)) {
            format = "M月d日 HH:mm";
        } else {
            format = "yyyy年M月d日 HH:mm";
        }
        // Uses the default time zone, as isToday and isYesterday do.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Mail list time: "09:30" today, "昨天" yesterday, "3月5日" this year, otherwise "2019/3/5".
     */
    public static String getMailTime(Date date) {
        long time = date.getTime();
        if (isToday(time)) {
            return new SimpleDateFormat("HH:mm").format(date);
        } else if (isYesterday(time)) {
            return "昨天";
        } else if (isThisYear(time)) {
            return new SimpleDateFormat("M月d日").format(date);
        }
        return new SimpleDateFormat("yyyy/M/d").format(date);
    }

    /**
     * Relative time for feeds and comments: "刚刚" under a minute, "N分钟前" under an hour,
     * "N小时前" under a day, "昨天 HH:mm" yesterday, then "M月d日 HH:mm" this year or
     * "yyyy-MM-dd HH:mm". Times in the future count as now.
     */
    public static String timeAgo(long time) {
        long diff = System.currentTimeMillis() - time;
        // A future time gives a negative diff and lands here, so it reads as "刚刚".
        if (diff < 60 * 1000L) {
            return "刚刚";
        } else if (diff < 60 * 60 * 1000L) {
            // Whole minutes, rounded down: 150 000 ms gives "2分钟前".
            return (diff / (60 * 1000L)) + "分钟前";
        } else if (diff < 24 * 60 * 60 * 1000L) {
            // Whole hours, rounded down: 5 400 000 ms gives "1小时前".
            return (diff / (60 * 60 * 1000L)) + "小时前";
        } else if (isYesterday(time)) {
            return longToStr(time, "昨天 HH:mm");
        } else if (isThisYear(time)) {
            return longToStr(time, "M月d日 HH:mm");
        }
        return longToStr(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * "星期一" ... "星期日" for the given day.
     */
    public static String getWeekStr(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs from 1 to 7, so the index stays within 0 to 6.
        return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static boolean isCloseEnough(long time1, long time2) {
        // The order of the two times does not matter; the gap is made absolute.
        long delta = time1 - time2;
        if (delta < 0) {
            delta = -delta;
        }
        // Strict bound: two times exactly 30 000 ms apart are not close enough.
        return delta < INTERVAL_IN_MILLISECONDS;
    }

    /**
     * Whether both times fall on the same calendar day.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // The year is compared too, because DAY_OF_YEAR repeats every year; both dates use the
        // default time zone.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long time) {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isYesterday(long time) {
        Calendar yesterday = Calendar.getInstance();
        // One day back from now, which also crosses month and year ends correctly.
        yesterday.add(Calendar.DATE, -1);
        return isSameDay(time, yesterday.getTimeInMillis());
    }

    private static boolean isThisYear(long time) {
        Calendar c = Calendar.getInstance();
        // The current year is read before setTimeInMillis reuses the same Calendar.
        int year = c.get(Calendar.YEAR);
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) == year;
    }
}
