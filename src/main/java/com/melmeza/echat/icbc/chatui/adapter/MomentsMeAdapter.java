/*
 * Builds the rows of a user's own feed timeline from Bean records holding TIME, TEXT, IMAGES, LINK
 * and OWNER, plus a richtext bean for links. getView inflates a new row and fills either the
 * text-and-image-grid section or the link section, depending on whether LINK is empty, then sets
 * the day and month labels. A date appears only on the first row of each day, because each row's
 * time is compared with the previous row's. Tapping a row opens the detail screen through the
 * owning MomentsMeActivity by position, and tapping an image opens the image viewer.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ImageViewActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsBaseActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsMeActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MomentsMeAdapter extends ArrayAdapter<Bean> {

	private MomentsMeActivity context;
	private int res;
	private List<Bean> data;

	public MomentsMeAdapter(MomentsMeActivity context, int resource,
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

	/**
	 * Out-of-range positions return an empty Bean instead of throwing.
	 */
	@Override
	public Bean getItem(int position) {
		if (position < 0 || position >= getCount()) {
			return new Bean();
		} else {
			return data.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// One listener per row captures the position and is shared by the text and section clicks
		// in both modes.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.toMomentsDetailActivity(position);
			}
		};

		Bean feedBean = data.get(position);
		// A new row is inflated on every call and convertView is ignored, so the visibility
		// changes below always start from the layout's defaults.
		convertView = View.inflate(context, res, null);

		TextView dayView = (TextView) convertView.findViewById(R.id.day);
		TextView monthView = (TextView) convertView.findViewById(R.id.month);
		long time = MomentsUtils.getLongTime(feedBean.getStr("TIME"));

		String link = feedBean.getStr("LINK");

		if (TextUtils.isEmpty(link)) {

			initNormalMode(convertView, feedBean, listener);

		} else {
			initLinkMode(convertView, feedBean, listener);
		}

		// Today's rows show 今天 and get no month text; when the top row is from today and owned by
		// the current user, the day label is hidden.
		if (DateUtils.isToday(time)) {
			dayView.setText("今天");
			if (position == 0
				&& feedBean.getStr("OWNER").equals(
					MomentsUtils.getUserCode())) {
				dayView.setVisibility(View.GONE);
			}
		} else if (DateUtils.isYesterday(time)) {
			dayView.setText("昨天");
		} else {
			Date date = new Date();
			date.setTime(time);

			// The day of the month is zero-padded to two digits, so the 5th shows 05; getMonth is
			// zero-based, so January shows 1月.
			String dayStr = String.valueOf(date.getDate());
			if (dayStr.length() == 1)
				dayStr = "0" + dayStr;

			dayView.setText(dayStr);

			monthView.setText(String.valueOf(date.getMonth() + 1) + "月");
		}
		// Both labels are hidden when the previous row falls on the same day, so of three posts on
		// one day only the first shows its date.
		if (position > 0) {
			long preTime = MomentsUtils.getLongTime(getItem(position - 1)
					.getStr("TIME"));
			if (DateUtils.isSameDay(time, preTime)) {
				dayView.setVisibility(View.GONE);
				monthView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private void initNormalMode(View convertView, Bean feedBean,
			View.OnClickListener listener) {

		convertView.findViewById(R.id.normalMode).setVisibility(View.VISIBLE);

		final GridView gridView = (GridView) convertView
				.findViewById(R.id.gridView);

		// 初始化数据
		List<String> imageList = new ArrayList<String>();
		String content = feedBean.getStr("TEXT");
		String images = feedBean.getStr("IMAGES");

		// IMAGES is comma-separated, and the empty pieces left by doubled or trailing commas are
		// dropped, so "a,,b," yields two images.
		String[] imagesArray = images.split(",");

		for (String img : imagesArray) {
			if (!TextUtils.isEmpty(img)) {
				imageList.add(img);
			}
		}

		TextView contentWithImgView = (TextView) convertView
			.findViewById(R.id.contentWithImg);
		TextView disView = (TextView) convertView.findViewById(R.id.dis);

		contentWithImgView.setOnClickListener(listener);
		convertView.findViewById(R.id.normalMode).setOnClickListener(listener);

		String dis = "";

		if (imageList.isEmpty()) {
			gridView.setVisibility(View.GONE);
		} else {
			// A single image gets a one-column grid; several images instead add a count label such
			// as 共3条 for three.
			if (imageList.size() == 1) {
				gridView.setNumColumns(1 * 1);
			} else {
				dis = "共" + imageList.size() + "条";
			}

			gridView.setAdapter(new MomentsMeImageAdapter(context, imageList));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The viewer receives every image entry of the post, the tapped index, size
					// "200" and the post's owner.
					MomentsUtils.toImageViewActivity(
						context,
						imageList.toArray(new String[imageList.size()]),
						position,
						"200",
						ImageViewActivity.IMAGE_PARAM_TYPE.MOMENTS,
						feedBean.getStr("OWNER"));
				}
			});

		}

		MomentsUtils.setText(context, contentWithImgView, content);
		disView.setText(dis);
		
		
		// The menu payload carries the owner as author for the copy-and-collect menu registered on
		// the content text.
		Bean bean=new Bean();
		bean.set("author", feedBean.getStr("OWNER"));
		bean.set("text", feedBean.getStr("text"));
		context.registerMenu(contentWithImgView, MomentsBaseActivity.COPY_AND_COLLECT, content,
				bean);

	}

	/**
	 * Shows TEXT as a description only when it is non-empty and differs from the link. The
	 * headline is the richtext title, falling back to its text and then to the raw link, and the
	 * media image is loaded as the thumbnail.
	 */
	private void initLinkMode(View convertView, Bean feedBean,
			View.OnClickListener listener) {

		// 链接样式
		View linkModeView = convertView.findViewById(R.id.linkMode);
		linkModeView.setVisibility(View.VISIBLE);
		linkModeView.setBackgroundResource(R.color.gray_backgroud);

		String dis = feedBean.getStr("TEXT");
		String link = feedBean
			.getStr("LINK");
		Bean linkBean = feedBean.getBean("richtext");

		String title = linkBean.getStr("title");
		String text = TextUtils.isEmpty(title) ? linkBean
			.getStr("text") : title;

		String media = linkBean.getStr("media");

		TextView linkDisView = (TextView) convertView.findViewById(R.id.linkDis);
		TextView linkTextView = (TextView) convertView
			.findViewById(R.id.linkText);
		ImageView linkImgView = (ImageView) convertView
			.findViewById(R.id.linkImg);

		convertView.findViewById(R.id.linkMode).setOnClickListener(listener);

		if (StringUtils.isNotEmpty(dis) && !dis.equals(link)) {
			linkDisView.setVisibility(View.VISIBLE);
			linkDisView.setText(dis);
		}

		if (StringUtils.isEmpty(text)) {
			linkTextView.setText(link);
		} else {
			linkTextView.setText(text);
		}

		ImageLoaderUtils.displayImage(media, linkImgView,
				ImageUtils.getLinkOptions(),
				ImageLoaderParam.getMomentsImageParam());
	}

}
