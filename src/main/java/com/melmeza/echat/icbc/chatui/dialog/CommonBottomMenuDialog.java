/*
 * Shows a list of CommonMenuItem names in an AlertDialog docked at the bottom of the screen, with
 * a cancel button. The constructor shows the dialog and sets up its window; itemClick then fills
 * the list, so no item appears until it is called. Each row's TextView carries its CommonMenuItem
 * as the tag for the caller's listener. Rows do not close the dialog on their own, so callers
 * dismiss it in their listener.
 */
package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 底部菜单
 */
public class CommonBottomMenuDialog {

    private AlertDialog dialog;
    private Activity activity;
    private LinearLayout ll_menu_container;
    private List<CommonMenuItem> menuItems = null;

    public CommonBottomMenuDialog(Activity activity, List<CommonMenuItem> menuItems) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.dialog = new AlertDialog.Builder(activity).create();
        // The window is adjusted and its content set only after show(), since AlertDialog sets up
        // its own layout on first show. The whole window is drawn at 0.9 alpha and slides in with
        // AnimBottom.
        dialog.show();
        Window menuDialog = dialog.getWindow();
        menuDialog.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = menuDialog.getAttributes();
        params.alpha = 0.9f;
        menuDialog.setAttributes(params);
        menuDialog.setWindowAnimations(R.style.AnimBottom);
        View view = View.inflate(activity, R.layout.common_bottom_menu, null);
        dialog.setContentView(view);
        ll_menu_container = (LinearLayout) view.findViewById(R.id.ll_menu_container);

        // The cancel button only dismisses the dialog; the item listener is not called.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Appends one row per item each time it is called, so calling it more than once duplicates the
     * rows.
     */
    public void itemClick(final View.OnClickListener listener) {
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View view = View.inflate(activity, R.layout.common_bottom_menu_item, null);
            TextView tv_menu_name = (TextView) view.findViewById(R.id.text);
            tv_menu_name.setText(menuItem.getName());
            // Unparsable colors fall back to red; an empty color keeps the layout's text color.
            if(!TextUtils.isEmpty(menuItem.getColor())) {
                int color = Color.RED;
                try {
                    color = Color.parseColor(menuItem.getColor());
                } catch(Exception ex) {
                }
                tv_menu_name.setTextColor(color);
            }
            tv_menu_name.setTag(menuItem);
            tv_menu_name.setOnClickListener(listener);

            ll_menu_container.addView(view);

            // Hides the last row's divider so that no line sits above the cancel button area.
            if (i == menuItems.size() - 1) {
                View line = view.findViewById(R.id.line);
                line.setVisibility(View.GONE);
            }
        }
        // With 8 or fewer items, the list's parent wraps its content. With more, the parent keeps
        // the height set in the layout. For example, 5 items give a parent exactly as tall as the
        // rows.
        if(menuItems.size() <= 8) {
            View parent = (View)ll_menu_container.getParent();
            if(parent != null) {
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                parent.setLayoutParams(params);
            }
        }
    }

    /**
     * Checks isShowing first, so dismissing an already hidden dialog does nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
