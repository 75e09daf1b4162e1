/*
 * Renders like and comment notifications about feeds: each row shows the sender's avatar and name,
 * the time, either a like marker or the comment text, and a feed preview that is the image when
 * FEED_IMAGE is set and the text otherwise. Every getView inflates a new row without reusing
 * convertView, so each view starts from layout defaults. Tapping a row opens the detail screen for
 * its FEED_ID, and each row is registered for the activity's context menu with its position as
 * tag.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.jobTask.TaskMomentsDetailActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 项目动态消息 Adapter
 */
public class TaskMomentsMsgAdapter extends ArrayAdapter<Bean> {

    private MomentsBaseActivity context;
    private List<Bean> data;
    private int res;

    public TaskMomentsMsgAdapter(MomentsBaseActivity context, int resource, List<Bean> objects) {
        super(context, resource, objects);
        this.context = context;
        this.res = resource;
        // Null falls back to an empty list so getCount returns 0.
        if (objects == null) {
            objects = new ArrayList<Bean>();
        }
        data = objects;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Bean getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : new Bean();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list is read directly, so an out-of-range position throws here.
        Bean msgBean = data.get(position);
        //动作点赞/评论
        String action = msgBean.getStr("ACTION");
        //发送者
        String userCode = msgBean.getStr("FROM_CODE");
        // FROM_NAME is read with the sender code as the default value.
        String userName = msgBean.get("FROM_NAME", userCode);
        //根据动态ID
        String feedId = msgBean.getStr("FEED_ID");
        //动态图片/文字
        String feedImg = msgBean.getStr("FEED_IMAGE");
        String feedText = msgBean.getStr("FEED_TEXT");
        String commentText = msgBean.getStr("COMMENT_TEXT");

        Long time = msgBean.getLong("TIME");

        View view = View.inflate(context, res, null);
        ImageView userImgView = (ImageView) view.findViewById(R.id.userImg);
        TextView userNameView = (TextView) view.findViewById(R.id.userName);
        TextView msgTextView = (TextView) view.findViewById(R.id.msgText);
        View msgLikeView = view.findViewById(R.id.msgLike);
        TextView msgTimeView = (TextView) view.findViewById(R.id.msgTime);
        ImageView feedImageView = (ImageView) view.findViewById(R.id.feedImage);
        TextView feedTextView = (TextView) view.findViewById(R.id.feedText);
        //设置用户头像/姓名
        String userImgUrl = ImageUtils.getUserIconUrl(userCode);
        // The avatar is loaded without display options, unlike the feed preview below.
        ImageLoaderUtils.displayImage(userImgUrl, userImgView, null, ImageLoaderParam.getIconImageParam());
        userNameView.setText(userName);
        msgTimeView.setText(DateUtils.longToStr(time, "MM月dd日 HH:mm"));
        // Only the action "like" shows the like marker and hides the text; any other action shows
        // COMMENT_TEXT.
        if ("like".equals(action)) {
            msgLikeView.setVisibility(View.VISIBLE);
            msgTextView.setVisibility(View.GONE);
        } else {
            msgTextView.setText(commentText);
        }
        //动态预览图，假如有
        if (TextUtils.isEmpty(feedImg)) {
            feedTextView.setVisibility(View.VISIBLE);
            feedImageView.setVisibility(View.GONE);
            feedTextView.setText(feedText);
        } else {
            feedTextView.setVisibility(View.GONE);
            feedImageView.setVisibility(View.VISIBLE);
            String feedImgUrl = ImageUtils.getImageUrl(feedImg);
            ImageLoaderService.getInstance().displayImage(feedImgUrl, feedImageView, ImageLoaderParam.getTaskImageParam());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMomentsDetailActivity(feedId);
            }
        });

        // The position tag lets the context menu find which message was pressed.
        view.setTag(position);
        context.registerForContextMenu(view);

        return view;
    }


    /**
     * 跳转任务动态详情
     */
    public void toMomentsDetailActivity(String feedId) {
        Intent intent = new Intent(context, TaskMomentsDetailActivity.class);
        intent.putExtra("FEED_ID", feedId);
        // The detail screen is started for a result with request code 95.
        context.startActivityForResult(intent, 95);
    }

}
