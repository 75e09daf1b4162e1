package com.melmeza.echat.icbc.mail.activity;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView holding lists that scroll by themselves: a touch that starts inside one of the
 * registered "untouchable" views is left to that view instead of scrolling this one.
 */
public class ScrollViewSupportListview extends ScrollView {

    /**
     * The list holds no nulls and no duplicates; addUnTouchableView checks both.
     */
    private List<View> unTouchableViews = new ArrayList<View>();

    public ScrollViewSupportListview(Context context) {
        super(context);
    }

    public ScrollViewSupportListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewSupportListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addUnTouchableView(View view) {
        if (view != null && !unTouchableViews.contains(view)) {
            unTouchableViews.add(view);
        }
    }

    public void delAllUnTouchableView() {
        unTouchableViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves the touch with the child list. This check runs on every event,
        // so a drag that leaves the view can still be taken by this ScrollView.
        if (isInUnTouchableView(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isInUnTouchableView(MotionEvent ev) {
        // Raw coordinates are screen coordinates, the same space as getLocationOnScreen.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int[] location = new int[2];
        Rect rect = new Rect();
        for (View view : unTouchableViews) {
            // Hidden or gone views are skipped, so they never block scrolling.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(location);
            // A view at screen (0, 200) that is 480 by 300 covers (0, 200) to (480, 500).
            // Rect.contains excludes the right and bottom edges.
            rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
