package com.melmeza.echat.icbc.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melmeza.echat.icbc.chatui.EChatApp;

/**
 * Toasts from any thread: network callbacks arrive on their own threads, so the toast is always
 * shown from the main looper.
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, whichever thread touches it first.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void shortMsg(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void shortMsg(int resId) {
        // The string is looked up on the caller's thread; only the toast waits for the main
        // thread.
        show(EChatApp.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void longMsg(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        // The toast is posted even from the main thread, so it appears after the current message
        // finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EChatApp.getInstance(), msg, duration).show();
            }
        });
    }
}
