/*
 * Lets JavaScript pick a location on a map activity. GetLocation stores the callback in a static
 * field and starts the activity for a result. setLocation reads latitude, longitude and address
 * from the returned intent and replies through that callback.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

public class GetLocationPlugin  extends BasePluginImpl{
    public static GetLocationPlugin instance;
    private static Object lock = new Object();
    /**
     * Static, so it holds the callback of the most recent GetLocation call. setLocation does
     * nothing when it is still null.
     */
    private static CallbackContext callback = null;
    /**
     * Request code passed to startActivityForResult when the map is opened.
     */
    public static int location = 23;

    public static GetLocationPlugin instance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new GetLocationPlugin();
            }
            return instance;
        }
    }

    /**
     * The context must be a MelmezaWebViewActivity, or the cast throws. A newer call replaces any
     * stored callback.
     */
    public void GetLocation(Context context, Bean param,
                            CallbackContext callbackContext) {
        callback = callbackContext;
        Intent intent = new Intent(context, GaoDeMapActivity.class);
        ((MelmezaWebViewActivity) context).startActivityForResult(intent,
                location);
    }

    /**
     * A missing coordinate comes through as 0. The reply is a single Chinese-labelled string:
     * "经度：lon;纬度：lat;地点：address".
     */
    public void setLocation(Intent data) {
        double lat =data.getDoubleExtra(GaoDeMapActivity.KEY_LATITUDE, 0);
        double lon = data.getDoubleExtra(GaoDeMapActivity.KEY_LONGITUDE, 0);
        String add = data.getStringExtra(GaoDeMapActivity.KEY_ADDRESS);
        if (callback != null)
            callback.success("经度：" + lon + ";纬度：" + lat
                    + ";地点：" + add);
    }
}
