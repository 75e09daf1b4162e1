/*
 * Turns tag records into list rows that show the tag name and a member count in brackets, counted
 * from the comma-separated user codes. In selection mode each row shows a chooser image, selected
 * or normal depending on whether the tag id is in the shared selected-id list. Otherwise the
 * chooser is hidden and the right-hand image is shown. The constructor stores the data list and
 * the selected ids as references, so the owner changes them in place and then calls
 * notifyDataSetChanged to redraw.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagAdapter extends BaseAdapter {
    private List<Bean> dataList;
    private Context context;
    private boolean show;
    private List<String> selectedTagIds;

    /**
     * Both lists are stored by reference, so later changes the caller makes to them show up on the
     * next redraw.
     */
    public TagAdapter(Context context, List<Bean> list, boolean isShow, List<
            String> tagids) {
        this.dataList = list;
        this.context = context;
        this.show = isShow;
        this.selectedTagIds = tagids;
    }

    @Override
    public Bean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_moments_share_group, null);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView countView = (TextView) view.findViewById(R.id.count);
        ImageView choose = (ImageView) view.findViewById(R.id.avatar_xuan);
        ImageView image_right = (ImageView) view.findViewById(R.id.image_right);

        Bean bean = getItem(position);
        String id = bean.getStr("TAG_ID");
        String userids = bean.getStr("USER_CODES");
        String name = bean.getStr("TAG_NAME");
        if (show) {
            // With a null id list the chooser keeps the layout's default image but is still made
            // visible below.
            if (selectedTagIds != null) {
                if (selectedTagIds.contains(id)) {
                    choose.setImageResource(R.drawable.selected);
                } else {
                    choose.setImageResource(R.drawable.normal);
                }
            }
            choose.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the right image's space in the row, while GONE on the chooser below
            // removes its space.
            image_right.setVisibility(View.INVISIBLE);
        } else {
            choose.setVisibility(View.GONE);
            image_right.setVisibility(View.VISIBLE);
        }
        List<String> memberList = new ArrayList<String>();
        // The count is the number of comma-separated pieces, so "u1,u2,u3" shows "(3)". An empty
        // string still splits into one empty piece and shows "(1)", and trailing empty pieces are
        // dropped by split.
        Collections.addAll(memberList, userids.split(","));
        nameView.setText(name);
        countView.setText("(" + memberList.size() + ")");

        return view;
    }

    /**
     * Builds a square image view sized by image_40dp, with 5dp left and bottom margins. It scales
     * the image to fill and loads the user icon for str through the shared image loader.
     */
    private View getUserView(String str) {
        int leng = (int) context.getResources().getDimension(R.dimen.image_40dp);
        int hang = leng;
        int margin = MomentsUtils.dip2px(context, 5.0F);
        ImageView userView = new ImageView(context);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(leng, hang);
        layoutParams.leftMargin = margin;
        layoutParams.bottomMargin = margin;
        userView.setLayoutParams(layoutParams);
        userView.setScaleType(ImageView.ScaleType.FIT_XY);
        String url = ImageUtils.getUserIconUrl(str);
        ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
        ImageLoaderService.getInstance().displayImage(url, userView, ImageUtils.getUserImageOptions(), param);
        return userView;
    }
}
