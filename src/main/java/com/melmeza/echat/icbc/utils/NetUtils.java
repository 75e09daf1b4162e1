package com.melmeza.echat.icbc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetUtils {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean hasNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The active network may still be connecting; only a connected one counts.
        return info != null && info.isConnected();
    }

    /**
     * 当前连接的网络是否为WIFI
     */
    public static boolean isWifiConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated like having no network.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }
}
