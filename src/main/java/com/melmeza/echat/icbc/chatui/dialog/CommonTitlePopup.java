package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 标题下拉菜单：点击标题区域 clickView 时在 anchorView 下方居中弹出，当前项带勾选标记
 */
public class CommonTitlePopup extends CommonTopRightMenuDialog {
    private String selectedCode;

    public CommonTitlePopup(Activity activity, LinearLayout clickView, View anchorView,
                            List<CommonMenuItem> menuItems, String selectedCode) {
        super(activity, clickView, anchorView, menuItems, R.layout.common_title_popup);
        this.selectedCode = selectedCode;
    }

    /** Centred under the anchor. */
    @Override
    protected int xOffset(int room) {
        // Example: a 400 px wide anchor and a 200 px menu leave room 200, so the offset is 100 and
        // 100 px stays free on each side.
        return room / 2;
    }

    @Override
    protected View bindItem(CommonMenuItem menuItem) {
        // This layout must also hold a view with id line, because itemClick hides it on the last
        // row.
        View item = View.inflate(activity, R.layout.common_title_popup_item, null);
        TextView name = (TextView) item.findViewById(R.id.name);
        ImageView selected = (ImageView) item.findViewById(R.id.selected);
        name.setText(menuItem.getName());
        // A null selectedCode marks no row; every item code must be non-null here.
        boolean isSelected = menuItem.getCode().equals(selectedCode);
        name.setSelected(isSelected);
        selected.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        return item;
    }
}
