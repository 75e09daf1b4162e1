package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 标题栏右上角弹出菜单：点击 clickView 时在 anchorView 下方右对齐弹出
 */
public class CommonTopRightMenuDialog {
    protected Activity activity;
    private View clickView;
    private View anchorView;
    private List<CommonMenuItem> menuItems;
    private PopupWindow pop;
    private LinearLayout layout;

    /**
     * The popup is focusable and has a transparent background, so touching outside it dismisses
     * it.
     */
    public CommonTopRightMenuDialog(Activity activity, View clickView, View anchorView, List<CommonMenuItem> menuItems) {
        this(activity, clickView, anchorView, menuItems, R.layout.common_top_right_menu);
    }

    /** A popup whose layout holds ll_menu_container, for the items that bindItem fills. */
    protected CommonTopRightMenuDialog(Activity activity, View clickView, View anchorView, List<CommonMenuItem> menuItems,
                                       int popupLayout) {
        this.activity = activity;
        this.clickView = clickView;
        this.anchorView = anchorView;
        this.menuItems = menuItems;
        View popMenu = View.inflate(activity, popupLayout, null);
        // Every popupLayout must contain ll_menu_container, or itemClick cannot add rows.
        layout = (LinearLayout) popMenu.findViewById(R.id.ll_menu_container);
        pop = new PopupWindow(popMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Without a background drawable, outside touches and back do not dismiss a PopupWindow on
        // older platform versions.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    /**
     * Fills the menu and takes over clickView's click listener; a second click dismisses the
     * menu. Each item view carries its CommonMenuItem as tag. Call once.
     */
    public void itemClick(final View.OnClickListener listener) {
        // An empty list still yields a popup, shown with no rows.
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View item = bindItem(menuItem);
            layout.addView(item);
            if (i == menuItems.size() - 1) {
                // Each row view must contain a view with id line; only the last row's divider is
                // hidden.
                item.findViewById(R.id.line).setVisibility(View.GONE);
            }
            // Listeners find the tapped item through this tag, as FavoritesActivity does with
            // getCode.
            item.setTag(menuItem);
            item.setOnClickListener(listener);
        }
        // Measured once with unspecified specs, after all rows are in, so the width is known
        // before the first show; rows added later would leave it stale.
        pop.getContentView().measure(0, 0);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    // Example: an anchor 300 px wide and a menu 180 px wide give room 120, so the
                    // right edges meet. A menu wider than the anchor gets negative room and
                    // reaches out to the left.
                    pop.showAsDropDown(anchorView, xOffset(anchorView.getWidth() - pop.getContentView().getMeasuredWidth()), 0);
                }
            }
        });
    }

    /** The menu's offset from the anchor's left edge, given the room beside it: its right edge lines up with the anchor's. */
    protected int xOffset(int room) {
        return room;
    }

    /** One row: the item's icon (or none), its name and its colour. */
    protected View bindItem(CommonMenuItem menuItem) {
        View item = View.inflate(activity, R.layout.common_top_right_menu_item, null);
        ImageView icon = (ImageView) item.findViewById(R.id.img);
        TextView name = (TextView) item.findViewById(R.id.name);
        if (menuItem.getIconResId() != 0) {
            icon.setImageResource(menuItem.getIconResId());
        } else {
            icon.setVisibility(View.GONE);
        }
        name.setText(menuItem.getName());
        // A null or empty colour keeps the layout's text colour; a non-empty but unparsable one
        // turns red.
        if (!TextUtils.isEmpty(menuItem.getColor())) {
            name.setTextColor(CommonMenuItem.parseColor(menuItem.getColor()));
        }
        return item;
    }

    public void dismiss() {
        // Does nothing when the popup is not showing, so it may be called repeatedly.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }
}
