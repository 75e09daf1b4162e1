/*
 * Repeats the platform Activity touch dispatch. A down press calls onUserInteraction, the window's
 * views get the event first, and onTouchEvent runs only if they did not consume it.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.view.MotionEvent;

public class BaseActivity2 extends BaseActivity {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onUserInteraction();
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

}
