package com.melmeza.echat.icbc.chatui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports whether the current touch uses one finger or several, so a scrolling
 * parent can leave multi-finger gestures (pinch zoom) to the page.
 */
public class IWebView extends WebView {

    private ITouch iTouch;

    public IWebView(Context context) {
        super(context);
    }

    public IWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setITouch(ITouch iTouch) {
        this.iTouch = iTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener set, touches go straight to the page and nothing is reported.
        if (iTouch != null) {
            // This runs on every event, moves included, so the listener is called many times
            // during one gesture.
            if (event.getPointerCount() > 1) {
                iTouch.onTouchPointerMult();
            } else {
                iTouch.onTouchPointerSingle();
            }
        }
        // The page always gets the event as well; reporting never consumes it.
        return super.onTouchEvent(event);
    }

    public interface ITouch {
        /**
         * 单指触摸
         */
        void onTouchPointerSingle();

        /**
         * 多指触摸
         */
        void onTouchPointerMult();
    }
}
