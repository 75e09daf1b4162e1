/*
 * Renders CommonMenuItem entries as rows of the web view's left menu. Each row shows the item's
 * name and, when one is given, its icon.
 */
package com.melmeza.echat.icbc.chatui.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;

import java.util.List;

public class WebViewLeftMenuAdapter extends ArrayAdapter<CommonMenuItem> {
    public WebViewLeftMenuAdapter(Context context, int resource, List<CommonMenuItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row.
        View view = View.inflate(getContext(), R.layout.layout_web_veiw_left_menu_item, null);
        CommonMenuItem item = getItem(position);
        // 当前item的文字显示
        TextView textView = (TextView) view.findViewById(R.id.web_veiw_left_menu_item_name);
        textView.setText(item.getName());
        // Only positive resource ids are applied; zero or negative leaves the icon view as the
        // layout defines it.
        if (item.getIconResId() > 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.web_view_left_menu_item_icon);
            imageView.setImageResource(item.getIconResId());
        }
        return view;
    }
}
