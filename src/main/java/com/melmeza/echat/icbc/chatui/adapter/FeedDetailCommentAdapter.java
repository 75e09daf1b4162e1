/*
 * Renders each feed comment as a freshly inflated row built from a Bean, filling the avatar,
 * sender, optional reply target, text and relative time from fixed keys. Taps on the avatar, the
 * sender name or the reply target open that user's moments page through MomentsUtils, using the id
 * and name read from the same Bean. The adapter reads the caller's list directly, so the count and
 * the rows follow whatever that list holds when the list view asks.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.List;

public class FeedDetailCommentAdapter extends BaseAdapter
{
	Context context;
	List<Bean> dataList;
	private LayoutInflater inflater;
	/**
	 * Layout resource inflated for every row; it must contain the userImg, from_userName,
	 * to_userName, replayText, line, text and time ids that getView looks up.
	 */
	private int res;

	public FeedDetailCommentAdapter(Context context, int rowComment, List<Bean> allcomments)
	{
		this.dataList = allcomments;
		this.context = context;
		this.res = rowComment;
		this.inflater = LayoutInflater.from(this.context);
	}

	@Override
	public Bean getItem(int position)
	{
		return this.dataList.get(position);
	}

	@Override
	public int getCount()
	{
		return this.dataList.size();
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the index, so it shifts whenever items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Bean commentBean = this.dataList.get(position);
		// A new row is inflated on each call and convertView is not reused, so listeners and
		// visibility set below never carry over from another comment.
		View view = this.inflater.inflate(this.res, null);
		ImageView userImgView = (ImageView) view.findViewById(R.id.userImg);
		TextView fromUserView = (TextView) view.findViewById(R.id.from_userName);
		TextView toUserView = (TextView) view.findViewById(R.id.to_userName);
		View replayView = view.findViewById(R.id.replayText);
		View lineView = view.findViewById(R.id.line);
		TextView textViewView = (TextView) view.findViewById(R.id.text);
		TextView timeView = (TextView) view.findViewById(R.id.time);
		// These are final because the click listeners below capture them.
		final String from = commentBean.getStr("FROM");
		final String fromName = commentBean.getStr("FROM_NAME");
		final String toUser = commentBean.getStr("TO");
		final String toUserName = commentBean.getStr("TO_NAME");
		String text = commentBean.getStr("TEXT");
		final long time = commentBean.getLong("TIME_MILLIS");

		// 设置值
		String uri = ImageUtils.getUserIconUrl(from);
		ImageLoaderUtils.displayImage(uri, userImgView, ImageUtils.getUserImageOptions(), ImageLoaderParam.getIconImageParam());
		fromUserView.setText(fromName);
		// With no TO id, the reply label and target name keep whatever visibility the layout gives
		// them; otherwise both are shown and the target name links to that user's page.
		if (TextUtils.isEmpty(toUser))
		{
		}
		else
		{
			toUserView.setText(toUserName);
			replayView.setVisibility(View.VISIBLE);
			toUserView.setVisibility(View.VISIBLE);
			toUserView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MomentsUtils.toMomentsMeActivity(context, toUser, toUserName);

				}
			});
		}
		textViewView.setText(text);
		timeView.setText(DateUtils.timeAgo(time));
		fromUserView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MomentsUtils.toMomentsMeActivity(context, from, fromName);
			}
		});
		userImgView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MomentsUtils.toMomentsMeActivity(context, from, fromName);
			}
		});
		// Hides the divider only under the last row; with 5 comments, only position 4 drops it.
		if (position == getCount() - 1)
		{
			lineView.setVisibility(View.GONE);
		}
		return view;
	}

}
