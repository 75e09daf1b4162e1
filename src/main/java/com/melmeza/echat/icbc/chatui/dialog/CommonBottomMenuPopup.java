/*
 * Second-level menu shown in a PopupWindow centered horizontally above a given view. The
 * constructor inflates and configures the popup. itemClick adds one row per item and then sets
 * clickView's click listener to a toggle that shows or hides the popup, replacing any earlier
 * listener on that view. When a views list is supplied, each click resets all those views to full
 * opacity and dims the clicked one to half, marking the active entry.
 */
package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 二级菜单弹出框
 */

public class CommonBottomMenuPopup {
    private Activity activity;
    private View clickView;
    private List<CommonMenuItem> menuItems;
    private PopupWindow pop;
    private LinearLayout layout;
    private List<View> views;

    public CommonBottomMenuPopup(Activity activity, View clickView, List<CommonMenuItem> menuItems) {
        this.activity = activity;
        this.clickView = clickView;
        this.menuItems = menuItems;
        View popMenu = View.inflate(activity, R.layout.menu_second, null);
        layout = (LinearLayout) popMenu.findViewById(R.id.list);
        // The popup is focusable. A background drawable plus outside-touchable lets a touch
        // outside the popup dismiss it.
        pop = new PopupWindow(popMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    /**
     * Same setup as the other constructor, plus the views whose alpha marks the active entry.
     */
    public CommonBottomMenuPopup(Activity activity, View clickView, List<CommonMenuItem> menuItems, List<View> views) {
        this.activity = activity;
        this.clickView = clickView;
        this.menuItems = menuItems;
        View popMenu = View.inflate(activity, R.layout.menu_second, null);
        layout = (LinearLayout) popMenu.findViewById(R.id.list);
        pop = new PopupWindow(popMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
        this.views = views;
    }

    /**
     * Each row's TextView carries its CommonMenuItem as the tag for the listener. Rows do not
     * dismiss the popup themselves, so the caller does that.
     */
    public void itemClick(final View.OnClickListener listener) {
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View popItem = View.inflate(activity, R.layout.menu_second_item, null);
            layout.addView(popItem);
            TextView menu_name = (TextView) popItem.findViewById(R.id.menu_name);
            menu_name.setTag(menuItem);
            menu_name.setOnClickListener(listener);
            menu_name.setText(menuItem.getName());
        }
        // Measuring with 0 specs, which is MeasureSpec.UNSPECIFIED, gives the content its natural
        // size before the first show. The position math below depends on that measured size.
        pop.getContentView().measure(0, 0);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a views list, no alpha changes are made.
                if(views != null) {
                    for(View view : views) {
                        view.setAlpha(1);
                    }
                    v.setAlpha(0.5f);
                }
                if (pop != null) {
                    // A second click on the same view hides the popup again.
                    if (pop.isShowing()) {
                        pop.dismiss();
                    } else {
                        // show the popup centered above the clicked view
                        int[] positions = new int[2];
                        v.getLocationOnScreen(positions);
                        View popView = pop.getContentView();
                        // X adds half the width difference to the view's left edge. For example, a
                        // view at x=100 that is 200 wide with a popup 120 wide gives 100 + 80/2 =
                        // 140, centering the popup on 200. Y puts the popup's bottom edge on the
                        // view's top edge: y=1800 with a popup 300 high gives 1500.
                        int X_position = positions[0] + Math.abs(v.getMeasuredWidth() - popView.getMeasuredWidth()) / 2;
                        int Y_position = positions[1] - popView.getMeasuredHeight();
                        pop.showAtLocation(v, Gravity.NO_GRAVITY, X_position, Y_position);
                    }
                }
            }
        });
    }

    /**
     * Checks isShowing first, so calling dismiss() when the popup is hidden does nothing.
     */
    public void dismiss() {
        if(pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }
}
