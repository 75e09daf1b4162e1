// Stand-in for org.crosswalk.engine.XWalkWebViewEngine, the Crosswalk Cordova engine (not served by
// any registry). Cordova creates the engine named by the "webview" preference of res/xml/config.xml
// through this (Context, CordovaPreferences) constructor; this one is Cordova's system engine
// running on an XWalkCordovaView.
package org.crosswalk.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

public class XWalkWebViewEngine extends SystemWebViewEngine {

    public XWalkWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new XWalkCordovaView(context), preferences);
    }
}
