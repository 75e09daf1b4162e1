/*
 * Starts the map activity to show a point sent by the page. Latitude and longitude must both be
 * present. They are parsed from strings into doubles, while the address is passed through as given
 * and may be empty.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.activity.GaoDeMapActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

public class OpenLocationPlugin extends BasePluginImpl {
    public static OpenLocationPlugin instance;
    private static Object lock = new Object();

    /**
     * Double-checked lazy creation under lock, so concurrent first callers get the same single
     * instance.
     */
    public static OpenLocationPlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new OpenLocationPlugin();
            return instance;
        }
    }

    public void openLocation(Context context, Bean param, CallbackContext callbackContext) {
        assertNotEmpty(param, GaoDeMapActivity.KEY_LATITUDE);
        assertNotEmpty(param, GaoDeMapActivity.KEY_LONGITUDE);
        Intent intent = new Intent(context, GaoDeMapActivity.class);
        // parseDouble throws NumberFormatException on non-numeric text: "31.2" becomes 31.2, but
        // "north" fails before any activity starts.
        intent.putExtra(GaoDeMapActivity.KEY_LATITUDE, Double.parseDouble(param.getStr(GaoDeMapActivity.KEY_LATITUDE)));
        intent.putExtra(GaoDeMapActivity.KEY_LONGITUDE, Double.parseDouble(param.getStr(GaoDeMapActivity.KEY_LONGITUDE)));
        intent.putExtra(GaoDeMapActivity.KEY_ADDRESS, param.getStr(GaoDeMapActivity.KEY_ADDRESS));
        // The context comes from the caller and is used both to build the intent and to launch it.
        context.startActivity(intent);
    }
}
