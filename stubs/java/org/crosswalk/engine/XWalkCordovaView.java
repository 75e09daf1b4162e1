// Stand-in for org.crosswalk.engine.XWalkCordovaView of the Crosswalk Cordova engine (not served by
// any registry). Crosswalk's own renderer is not reproduced: this is Cordova's system WebView view
// (which already gives getCordovaWebView and getTitle) with the user-agent setter the app calls.
package org.crosswalk.engine;

import android.content.Context;
import android.util.AttributeSet;

import org.apache.cordova.engine.SystemWebView;

public class XWalkCordovaView extends SystemWebView {

    public XWalkCordovaView(Context context) {
        super(context);
    }

    public XWalkCordovaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }
}
