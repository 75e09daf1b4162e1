/*
 * Lists notification messages about feed posts, each a Bean carrying the sender, action, comment
 * text, time and the post's text or image. getView inflates a new row every time and shows the
 * sender's icon and name, then either a like marker or the comment text. It adds a thumbnail of
 * the post image, or the post text when there is no image. Tapping a row opens
 * MomentsDetailActivity for that post, and every row is tagged with its position and registered
 * for the host activity's context menu.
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
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsDetailActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class MomentsMessageAdapter extends ArrayAdapter<Bean> {
	private MomentsBaseActivity context;
	private int res;
	private List<Bean> data;

	public MomentsMessageAdapter(MomentsBaseActivity context, int resource,
			List<Bean> objects) {
		super(context, resource, objects);
		this.context = context;
		this.res = resource;
		this.data = objects;
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Bean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 获取数据
		Bean msgBean = data.get(position);
		String action = msgBean.getStr("ACTION");
		String userCode = msgBean.getStr("FROM_CODE");
		// userCode is passed as the fallback value, so a message without FROM_NAME shows the
		// sender code.
		String userName = msgBean.get("FROM_NAME", userCode);
		final String feedId = msgBean.getStr("FEED_ID");
		String feedImg = msgBean.getStr("FEED_IMAGE");
		String feedText = msgBean.getStr("FEED_TEXT");
		String commentText = msgBean.getStr("COMMENT_TEXT");
		// TIME is read as a boxed Long and formatted below as MM月dd日 HH:mm, for example 03月07日
		// 09:05.
		Long time=msgBean.getLong("TIME");

		convertView = View.inflate(context, res, null);
		ImageView userImgView = (ImageView) convertView.findViewById(R.id.userImg);
		TextView userNameView = (TextView) convertView.findViewById(R.id.userName);
		TextView msgTextView = (TextView) convertView.findViewById(R.id.msgText);
		View msgLikeView = convertView.findViewById(R.id.msgLike);
		TextView msgTimeView = (TextView) convertView.findViewById(R.id.msgTime);
		ImageView feedImageView = (ImageView) convertView.findViewById(R.id.feedImage);
		TextView feedTextView = (TextView) convertView.findViewById(R.id.feedText);

		// 加载数据
		// 头像
		String userImgUrl = ImageUtils.getUserIconUrl(userCode);
		ImageLoaderUtils.displayImage(userImgUrl, userImgView, null,
				ImageLoaderParam.getIconImageParam());
		userNameView.setText(userName);
		msgTimeView.setText(DateUtils.longToStr(time,"MM月dd日 HH:mm"));
		// Only the exact action "like" shows the like marker and hides the text; any other action,
		// including null, shows COMMENT_TEXT.
		if("like".equals(action)){
			//喜欢
			msgLikeView.setVisibility(View.VISIBLE);
			msgTextView.setVisibility(View.GONE);
		}else{
			msgTextView.setText(commentText);
		}
		// When FEED_IMAGE is empty, FEED_TEXT is shown in place of a thumbnail.
		if(TextUtils.isEmpty(feedImg)){
			feedTextView.setVisibility(View.VISIBLE);
			feedImageView.setVisibility(View.GONE);
			feedTextView.setText(feedText);
		}else{
			feedTextView.setVisibility(View.GONE);
			feedImageView.setVisibility(View.VISIBLE);
			
			final String feedImgUrl = ImageUtils.getImageUrl(feedImg);
			ImageLoaderService.getInstance().displayImage(feedImgUrl, feedImageView,
					ImageLoaderParam.getMomentsImageParam());
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toMomentsDetailActivity(feedId);
			}
		});

		
		// The position tag lets context-menu handling read which message was long-pressed.
		convertView.setTag(position);
		context.registerForContextMenu(convertView);
		
		return convertView;
	}

	/**
	 * Opens the post's detail for a result with request code 95, which the host activity receives
	 * when the detail screen closes.
	 */
	public void toMomentsDetailActivity(String feedId) {
		Intent intent = new Intent(context, MomentsDetailActivity.class);
		intent.putExtra("FEED_ID",feedId);
		context.startActivityForResult(intent, 95);
	}
	
}
