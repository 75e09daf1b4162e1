package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 标题下拉菜单：点击标题区域 clickView 时在 anchorView 下方居中弹出，当前项带勾选标记
 */
public class CommonTitlePopup {
    private Activity activity;
    private View clickView;
    private View anchorView;
    private List<CommonMenuItem> menuItems;
    private String selectedCode;
    private PopupWindow pop;
    private LinearLayout layout;

    public CommonTitlePopup(Activity activity, LinearLayout clickView, View anchorView,
                            List<CommonMenuItem> menuItems, String selectedCode) {
        this.activity = activity;
        this.clickView = clickView;
        this.anchorView = anchorView;
        this.menuItems = menuItems;
        this.selectedCode = selectedCode;
        View popMenu = View.inflate(activity, R.layout.common_title_popup, null);
        layout = (LinearLayout) popMenu.findViewById(R.id.ll_menu_container);
        pop = new PopupWindow(popMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new ColorDrawable(0));
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.AnimFade);
    }

    /**
     * Fills the popup and takes over clickView's click listener; a second click dismisses the
     * popup. Each item view carries its CommonMenuItem as tag. Call once.
     */
    public void itemClick(final View.OnClickListener listener) {
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View item = View.inflate(activity, R.layout.common_title_popup_item, null);
            layout.addView(item);
            TextView name = (TextView) item.findViewById(R.id.name);
            ImageView selected = (ImageView) item.findViewById(R.id.selected);
            name.setText(menuItem.getName());
            boolean isSelected = menuItem.getCode().equals(selectedCode);
            name.setSelected(isSelected);
            selected.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            if (i == menuItems.size() - 1) {
                item.findViewById(R.id.line).setVisibility(View.GONE);
            }
            item.setTag(menuItem);
            item.setOnClickListener(listener);
        }
        pop.getContentView().measure(0, 0);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    int xOff = (anchorView.getWidth() - pop.getContentView().getMeasuredWidth()) / 2;
                    pop.showAsDropDown(anchorView, xOff, 0);
                }
            }
        });
    }

    public void dismiss() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }
}
