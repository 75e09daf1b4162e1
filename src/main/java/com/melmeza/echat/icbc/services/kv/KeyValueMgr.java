package com.melmeza.echat.icbc.services.kv;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmeza.echat.icbc.chatui.EChatApp;

/**
 * 本地键值存储（同步时间戳、环境变量、各种设置），保存在应用的 SharedPreferences 中。
 * 所有值都以字符串保存，取值时按需要的类型转换，所以按 long 保存的值也能按字符串读取，反之亦然。
 */
public class KeyValueMgr {

    /**
     * A file of its own, separate from SharedKeyValueMgr's "shared_key_value".
     */
    private static final String PREF_NAME = "key_value";

    public static final String CONF_VARS = "CONF_VARS";
    public static final String ORG_VARS = "ORG_VARS";
    public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
    public static final String FRIENDS_LASTMODIFIED = "FRIENDS_LASTMODIFIED";
    public static final String NEWFRIENDS_LASTMODIFIED = "NEWFRIENDS_LASTMODIFIED";
    public static final String GROUPS_LASTMODIFIED = "GROUPS_LASTMODIFIED";
    public static final String COMMEN_LASTMODIFIED = "COMMEN_LASTMODIFIED";
    public static final String ORG_ADDR_LASTMODIFIED = "ORG_ADDR_LASTMODIFIED";
    public static final String ORG_ADDR_STRATEGY = "ORG_ADDR_STRATEGY";
    public static final String MOMENTS_LASTMODIFIED = "MOMENTS_LASTMODIFIED";
    public static final String TAG_LASTMODIFIED = "TAG_LASTMODIFIED";
    public static final String CALENDAR_LASTTIME = "CALENDAR_LASTTIME";
    public static final String NEW_FRIENDS_NOTIFY_MSG = "NEW_FRIENDS_NOTIFY_MSG";
    public static final String FRIENDS_SORT_TYPE = "FRIENDS_SORT_TYPE";
    public static final String FRIEND_NOT_VALIDATE = "FRIEND_NOT_VALIDATE";
    public static final String VERSION_DETIL = "VERSION_DETIL";
    public static final String shoushi_mima = "shoushi_mima";
    public static final String switch_shoushi_mima = "switch_shoushi_mima";

    /**
     * Looked up on every call from the application instance, so callers need no Context.
     */
    private static SharedPreferences getPrefs() {
        return EChatApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 取值，没有保存过时返回 ""
     */
    public static String getValue(String key) {
        return getValue(key, "");
    }

    public static String getValue(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    /**
     * 取数值，没有保存过或为空时返回默认值
     */
    public static long getValue(String key, long defaultValue) {
        // Read as a string because every value, numbers included, is stored as a string.
        String value = getPrefs().getString(key, null);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        // A stored value that is not a number throws NumberFormatException here.
        return Long.parseLong(value);
    }

    public static void saveValue(String key, String value) {
        // commit() writes synchronously, so the value is on disk when this returns.
        getPrefs().edit().putString(key, value).commit();
    }

    public static void saveValue(String key, long value) {
        // Stored as text: 1700 becomes "1700", so getValue(key) can read it back as a string too.
        saveValue(key, String.valueOf(value));
    }
}
