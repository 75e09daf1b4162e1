/*
 * Builds a row of first-level menu items inside a given container, one row per CommonMenuItem. An
 * item whose data Bean has a non-empty "children" list opens a second level. In BOTTOM mode, a
 * click on such an item goes through firstItemClick: a registered FirstItemClickListener handles
 * it if one is set, and otherwise a bottom dialog lists the children. In MENU_TOP mode, a
 * CommonBottomMenuPopup is attached to the item and shows the children above it. Leaf items and
 * every child click go to the single listener passed to itemClick, which receives the clicked view
 * with its CommonMenuItem as the tag.
 */
package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.docview.TextViewUtils;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.List;

/**
 * @description 底部菜单集合（支持二级菜单）
 */
public class CommonBottomMenuComplex {
    /**
     * Key in an item's data Bean under which its child CommonMenuItem list is stored.
     */
    public static final String KEY_SECOND_MENUS = "children";

    private Activity activity;
    private List<CommonMenuItem> menuItems = null;
    private TYPE type;
    private ViewGroup target;
    private FirstItemClickListener firstItemClickListener;

    /**
     * Defaults to BOTTOM, where items with children open a bottom dialog or the custom callback.
     */
    public CommonBottomMenuComplex(Activity activity, List<CommonMenuItem> menuItems, ViewGroup target) {
        this(activity, menuItems, target, TYPE.BOTTOM);
    }

    public CommonBottomMenuComplex(Activity activity, List<CommonMenuItem> menuItems, ViewGroup target, TYPE type) {
        this.activity = activity;
        this.menuItems = menuItems;
        this.target = target;
        this.type = type;
    }

    /**
     * Builds the menu into target, despite the method's name. target is cleared first, so calling
     * this again replaces the previous menu instead of adding to it.
     */
    public void itemClick(final View.OnClickListener listener) {
        target.removeAllViews();
        View rootView= View.inflate(activity,R.layout.common_bottom_menu_complex, null);
        target.addView(rootView);
        ViewGroup menuContainer = rootView.findViewById(R.id.ll_menu_container);
        for (CommonMenuItem item : menuItems) {
            // Inflating with menuContainer as root attaches the row and returns the container
            // itself, so the new row is fetched as the container's last child.
            View.inflate(activity, R.layout.op_container_item, menuContainer);
            View menuView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);
            // The CommonMenuItem tag lets the click listener tell which item was pressed.
            menuView.setTag(item);
            ImageView icon = menuView.findViewById(R.id.img);
            TextView text = menuView.findViewById(R.id.name);
            // An icon id of 0 means no icon. The image is hidden and the text size is taken from
            // the theme's app_size attribute, applied in pixels because getDimensionPixelSize
            // already returns pixels.
            if(item.getIconResId() != 0) {
                icon.setImageResource(item.getIconResId());
            } else {
                icon.setVisibility(View.GONE);
                TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[] {R.attr.app_size});
                int with = typedArray.getDimensionPixelSize(0, R.attr.app_size);
                typedArray.recycle();
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, with);
            }
            if(!TextUtils.isEmpty(item.getName())) {
                text.setText(item.getName());
                // A color string that Color.parseColor rejects falls back to red. An empty color
                // keeps the layout's default text color.
                if(!TextUtils.isEmpty(item.getColor())) {
                    int color = Color.RED;
                    try {
                        color = Color.parseColor(item.getColor());
                    } catch(Exception ex) {
                    }
                    ColorStateList colors = TextViewUtils.createColorStateList(color, color, color, Color.LTGRAY);
                    text.setTextColor(colors);
                }
            } else {
                // An empty name hides the label and leaves an icon-only item.
                text.setVisibility(View.GONE);
            }

            Bean bean = item.getData();
            // Only a non-empty children list makes this a parent item; other items click straight
            // through to the listener.
            if(bean != null && bean.isNotEmpty(KEY_SECOND_MENUS)) { //含有子菜单
                final List<CommonMenuItem> menuList = bean.getList(KEY_SECOND_MENUS);
                if(type == TYPE.BOTTOM) {
                    menuView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firstItemClick(view, menuList, listener);
                        }});
                } else {
                    // In MENU_TOP mode the popup's itemClick sets its own toggle listener on
                    // menuView. Child clicks close the popup before reaching the caller's
                    // listener.
                    final CommonBottomMenuPopup popup = new CommonBottomMenuPopup(activity, menuView, menuList);
                    popup.itemClick(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            popup.dismiss();
                            listener.onClick(view);
                        }});
                }
            } else {
                menuView.setOnClickListener(listener);
            }
        }
    }

    /**
     * The custom listener is read at click time, so setFirstItemClickListener takes effect even
     * when it is called after itemClick.
     */
    private void firstItemClick(View view, List<CommonMenuItem> menuList, View.OnClickListener listener) {
        if(firstItemClickListener != null) {
            firstItemClickListener.OnClickListener(view, menuList, listener);
        } else {
            defaultFirstItemClick(menuList, listener);
        }
    }

    /**
     * Public so a custom FirstItemClickListener can fall back to it. The dialog is shown as soon
     * as it is constructed and is dismissed before each child click is forwarded.
     */
    public void defaultFirstItemClick(List<CommonMenuItem> menuList, final View.OnClickListener listener) {
        // show the sub menu items in a bottom dialog
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(activity, menuList);
        dialog.itemClick(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                listener.onClick(view);
            }});
    }

    public void setFirstItemClickListener(FirstItemClickListener listener) {
        this.firstItemClickListener = listener;
    }

    /**
     * Receives the clicked parent view, its child items, and the listener that child clicks should
     * be forwarded to.
     */
    public interface FirstItemClickListener {
        void OnClickListener(View view, List<CommonMenuItem> menuList, View.OnClickListener listener);
    }

    /**
     * BOTTOM opens children through firstItemClick; MENU_TOP opens them in a popup above the item.
     */
    public enum TYPE {
        BOTTOM,
        MENU_TOP,
    }
}
