/*
 * Turns a list of Bean rows into list items that each show a text and, when selected, a selected
 * icon. select() gathers the TAG_ID of every row whose SELECTED flag is set. Rows are read from
 * the list passed in, so SELECTED changes made elsewhere show on the next select() call or redraw.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.ArrayList;
import java.util.List;

public class MomentsShareVisitorAdapter extends BaseAdapter {

    List<Bean> dataList;
    Context context;

    public MomentsShareVisitorAdapter(Context context, List<Bean> data) {
        this.dataList = data;
        this.context = context;
    }

    /**
     * Walks the rows in list order and keeps duplicate tag ids. It returns an empty list when no
     * row is selected.
     */
    public List<String> select() {
        List<String> tagIds = new ArrayList<>();
        for (Bean select : this.dataList) {
            if (select.getBoolean("SELECTED")) {
                tagIds.add(select.getStr("TAG_ID"));
            }
        }
        return tagIds;
    }

    @Override
    public Bean getItem(int position) {
        return this.dataList.get(position);
    }

    @Override
    public int getCount() {
        return this.dataList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored. The icon is only set
        // when the row is selected, so unselected rows keep the layout's default image rather than
        // a recycled one.
        convertView = LayoutInflater.from(context).inflate(R.layout.row_moments_share_visitor, null);
        ImageView selectImgView = (ImageView) convertView.findViewById(R.id.selectImg);
        TextView selectTextView = (TextView) convertView.findViewById(R.id.selectText);
        Bean bean = getItem(position);
        String text = bean.getStr("TEXT");
        boolean selected = bean.getBoolean("SELECTED");
        int value = bean.getInt("VALUE");

        selectTextView.setText(text);
        // VALUE is stored as the text view's tag, a boxed Integer, so code holding the view can
        // read it back with getTag().
        selectTextView.setTag(value);

        if (selected) {
            selectImgView.setImageResource(R.drawable.selected);
        }
        return convertView;
    }
}
