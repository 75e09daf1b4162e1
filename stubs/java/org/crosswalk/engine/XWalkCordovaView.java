// Stand-in for org.crosswalk.engine.XWalkCordovaView of the Crosswalk Cordova engine (not served by
// any registry). Crosswalk's own renderer is not reproduced: this is Cordova's system WebView view
// (which already gives getCordovaWebView and getTitle) with the user-agent setter the app calls.
// Where no WebView renders (Robolectric), it does the part of loading a page that the app sees: it
// fetches an http(s) page, hands a server redirect to the client as a navigation
// (shouldOverrideUrlLoading, as WebView does), and reports the page's start, <title>, progress
// (as Crosswalk posts "onProgressChanged") and end, or the error.
package org.crosswalk.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.engine.SystemWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XWalkCordovaView extends SystemWebView {

    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    private String title;

    public XWalkCordovaView(Context context) {
        super(context);
    }

    public XWalkCordovaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            new Thread() {
                @Override
                public void run() {
                    fetch(url);
                }
            }.start();
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    private void fetch(final String url) {
        String redirect = null;
        String page = null;
        String error = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", getSettings().getUserAgentString());
            int status = c.getResponseCode();
            if (status / 100 == 3) {
                redirect = new URL(new URL(url), c.getHeaderField("Location")).toString();
            } else {
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                page = in == null ? "" : IOUtils.toString(in, "UTF-8");
                error = status < 400 ? null : "HTTP " + status;
            }
        } catch (Exception e) {
            error = e.toString();
        }
        final String location = redirect, html = page, failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (location != null) {
                    if (!client.shouldOverrideUrlLoading(XWalkCordovaView.this, location)) {
                        loadUrl(location);
                    }
                    return;
                }
                client.onPageStarted(XWalkCordovaView.this, url, null);
                if (failure != null) {
                    client.onReceivedError(XWalkCordovaView.this, WebViewClient.ERROR_CONNECT, failure, url);
                    return;
                }
                Matcher m = TITLE.matcher(html);
                title = m.find() ? m.group(1).trim() : null;
                if (getCordovaWebView() != null) {
                    getCordovaWebView().getPluginManager().postMessage("onProgressChanged", 100);
                }
                client.onPageFinished(XWalkCordovaView.this, url);
            }
        });
    }
}
