package com.melmeza.echat.icbc.chatui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;

import java.util.List;

/**
 * @description 居中的菜单列表对话框，创建时即显示
 */
public class CommonMenuDialog {

    private AlertDialog dialog;
    private Activity activity;
    private LinearLayout ll_menu_container;
    private List<CommonMenuItem> menuItems = null;

    public CommonMenuDialog(Activity activity, List<CommonMenuItem> menuItems) {
        this.activity = activity;
        // The dialog shows empty until itemClick adds the items.
        this.menuItems = menuItems;
        this.dialog = new AlertDialog.Builder(activity).create();
        dialog.setCanceledOnTouchOutside(true);
        // The window must exist before the custom content replaces the dialog's own layout.
        dialog.show();
        View view = View.inflate(activity, R.layout.common_menu_dialog, null);
        dialog.setContentView(view);
        ll_menu_container = (LinearLayout) view.findViewById(R.id.ll_menu_container);
    }

    /**
     * Adds the items to the dialog; call once. Each item's text view carries its CommonMenuItem as
     * tag and gets the listener, and the divider under the last item is hidden.
     */
    public void itemClick(final View.OnClickListener listener) {
        // Every call adds all items again, so the menu would list them twice if it is called
        // twice.
        for (int i = 0; i < menuItems.size(); i++) {
            CommonMenuItem menuItem = menuItems.get(i);
            View view = View.inflate(activity, R.layout.common_menu_dialog_item, null);
            TextView tv_menu_name = (TextView) view.findViewById(R.id.text);
            tv_menu_name.setText(menuItem.getName());
            // An icon id of 0 means the item has no icon.
            if (menuItem.getIconResId() != 0) {
                tv_menu_name.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIconResId(), 0, 0, 0);
            }
            // An empty color leaves the layout's default text color.
            if (!TextUtils.isEmpty(menuItem.getColor())) {
                tv_menu_name.setTextColor(CommonMenuItem.parseColor(menuItem.getColor()));
            }
            // The listener finds out which item was tapped through this tag.
            tv_menu_name.setTag(menuItem);
            tv_menu_name.setOnClickListener(listener);

            ll_menu_container.addView(view);

            // An empty list adds nothing and hides no divider.
            if (i == menuItems.size() - 1) {
                view.findViewById(R.id.line).setVisibility(View.GONE);
            }
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
