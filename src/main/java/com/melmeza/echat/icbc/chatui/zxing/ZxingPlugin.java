/*
 * Keeps a lazily created shared plugin that starts CaptureActivity for a QR scan and later passes
 * the scan text to a Cordova callback. scanQRCode must run before setCallBackStr, because the
 * callback sits in a static field that each new scan replaces.
 */
package com.melmeza.echat.icbc.chatui.zxing;

import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.webview.BasePluginImpl;
import com.melmeza.echat.icbc.chatui.webview.MelmezaWebViewActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

public class ZxingPlugin extends BasePluginImpl {

    public static ZxingPlugin instance;
    private static Object lock = new Object();
    private static CallbackContext callbackContext = null;

    /**
     * The first check skips locking once the instance exists, and the second check under the lock
     * means only the first caller constructs it.
     */
    public static ZxingPlugin instance() {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance != null) {
                return instance;
            }

            instance = new ZxingPlugin();
        }
        return instance;
    }

    public void scanQRCode(Context context, Bean param, CallbackContext callBackContext) {
        this.callbackContext = callBackContext;
        Intent intent = new Intent(context, CaptureActivity.class);
        // The needResult string is copied from the plugin parameters into the intent unchanged.
        intent.putExtra("needResult", param.getStr("needResult"));//是否需要返回结果
        // The context must be a MelmezaWebViewActivity or this cast throws.
        MelmezaWebViewActivity activity = (MelmezaWebViewActivity) context;
        // Request code 10 comes back with the scan result in the activity's onActivityResult.
        activity.startActivityForResult(intent, 10);
    }

    public void setCallBackStr(String result) {
        // Does nothing when no scan has stored a callback.
        if (callbackContext != null) {
            callbackContext.success(result);

        }
    }
}
