package com.melmeza.echat.icbc.utils;

import android.util.Log;

/**
 * Log wrapper: debug lines are written only in debug mode (EMChat.setDebugMode); warnings and
 * errors are always written.
 */
public class EMLog {

    /**
     * Public and static, so flipping it affects every tag at once.
     */
    public static boolean debugMode = false;

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debugMode) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Not gated by debugMode; warnings are always written.
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
