package com.melmeza.echat.icbc.chatui.activity;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.webview.BasePluginImpl;
import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

import java.util.List;

/**
 * Web page action previewImage: shows the pictures "urls" full screen in ImageViewActivity,
 * opened at "current" (the first one when it is missing or not among them).
 */
public class PreviewImagePlugin extends BasePluginImpl {

    public static PreviewImagePlugin instance;
    private static Object lock = new Object();

    /**
     * The null check is repeated inside the lock so two threads cannot both create the instance.
     */
    public static PreviewImagePlugin instance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new PreviewImagePlugin();
            return instance;
        }
    }

    public void PreviewImage(Activity activity, Bean param, CallbackContext callbackContext) {
        assertNotEmpty(param, "urls");
        List<?> urlList = param.getList("urls");
        String[] urls = new String[urlList.size()];
        int index = 0;
        String current = param.getStr("current");
        // With no match, or with current missing, index stays 0. If current appears twice, the
        // last match wins.
        for (int i = 0; i < urls.length; i++) {
            // Each entry becomes a string whatever its type; a null entry becomes "null".
            urls[i] = String.valueOf(urlList.get(i));
            if (urls[i].equals(current)) {
                index = i;
            }
        }
        Intent intent = new Intent(activity, ImageViewActivity.class);
        intent.putExtra(ImageViewActivity.FILE_URL, urls);
        intent.putExtra(ImageViewActivity.INDEX, index);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        callbackContext.success();
    }
}
