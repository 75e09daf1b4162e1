package com.melmeza.echat.icbc.services.kv;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmeza.echat.icbc.chatui.EChatApp;

/**
 * 与登录用户无关、整个设备共用的键值（如软键盘高度），保存在单独的 SharedPreferences 中。
 */
public class SharedKeyValueMgr {

    private static final String PREF_NAME = "shared_key_value";

    private static SharedPreferences getPrefs() {
        return EChatApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored as a real int, unlike KeyValueMgr; a key saved under another type makes getInt throw
     * ClassCastException.
     */
    public static int getValue(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public static void saveValue(String key, int value) {
        // commit() writes synchronously, so the value is on disk when this returns.
        getPrefs().edit().putInt(key, value).commit();
    }
}
