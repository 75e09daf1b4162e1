/*
 * Lets a JavaScript call open the dictionary tree activity from the hosting web view activity.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.tree.TreeAcitivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

public class DicTreePlugin extends BasePluginImpl {
    public static DicTreePlugin instance;
    private static Object lock = new Object();

    /**
     * Creates the single instance lazily under the lock, then returns it unchanged on later calls.
     */
    public static DicTreePlugin instance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new DicTreePlugin();
            }
            return instance;
        }
    }

    /**
     * The context must be a MelmezaWebViewActivity, or the cast throws. The callback is never
     * invoked in this method.
     */
    public void getDicTree(final Context context, Bean param, final CallbackContext callbackContext) {
        MelmezaWebViewActivity activity = (MelmezaWebViewActivity) context;
        activity.startActivity(new Intent(context, TreeAcitivity.class));
    }
}
