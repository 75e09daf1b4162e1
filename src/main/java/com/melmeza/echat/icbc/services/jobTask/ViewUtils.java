package com.melmeza.echat.icbc.services.jobTask;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

/**
 * Small views built in code for the task screens.
 */
public class ViewUtils {

    /**
     * 成员头像加名字（row_user），70dp 宽
     */
    public static View getUserView(String userCode, String userName, Context context) {
        // The 70 dp width in pixels for this device's screen density.
        int width = MomentsUtils.dip2px(context, 70);
        View view = View.inflate(context, R.layout.row_user, null);
        // A fixed width keeps every member cell the same size; the height follows the name text.
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView userImg = (ImageView) view.findViewById(R.id.userImg);
        TextView userNameView = (TextView) view.findViewById(R.id.userName);
        userNameView.setText(userName);
        String uri = ImageUtils.getUserIconUrl(userCode);
        ImageLoaderUtils.displayImage(uri, userImg, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
        return view;
    }
}
