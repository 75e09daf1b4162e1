/*
 * Opens a content editing activity for a Cordova call and later answers that call. getContent
 * stores the callback and starts the activity for a result. setContent replies to the stored
 * callback with the KEY_INTENT_CONTENT extra.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Intent;

import com.melmeza.echat.icbc.chatui.activity.ContentModifyActivity;

import org.apache.cordova.CallbackContext;

public class ContentModifyPlugin extends BasePluginImpl {
    public static ContentModifyPlugin instance;
    private static Object lock = new Object();
    private CallbackContext callbackContext;

    /**
     * Creates the single instance lazily under the lock on first use, and returns that same
     * instance afterwards.
     */
    public static ContentModifyPlugin instance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (lock) {
                if (instance != null) {
                    return instance;
                }
                instance = new ContentModifyPlugin();
            }
            return instance;
        }
    }

    /**
     * Only the latest callback is kept. A second call before setContent replaces the first
     * callback, and the first then gets no reply.
     */
    public void getContent(MelmezaWebViewActivity activity,String param, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        Intent intent = new Intent(activity, ContentModifyActivity.class);
        // The raw param string is passed to the activity under KEY_INTENT_DATA.
        intent.putExtra("KEY_INTENT_DATA", param);
        activity.startActivityForResult(intent, 90);
    }
    public void setContent(Intent intent) {
        // A null intent still answers the callback, with an empty string.
        String content = "";
        if (intent != null) {
            content = intent
                    .getStringExtra("KEY_INTENT_CONTENT");
        }
        if (callbackContext != null)
            callbackContext.success(content);
    }
}
