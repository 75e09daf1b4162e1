/*
 * Adapter that draws each per-day calendar bean as a row: a date header on the first row of each
 * date, a time range, up to three urgency icons, the title and one avatar for each id in
 * DONE_USERS. It reads the same List<Bean> the activity owns, so the activity's clear, add and
 * notifyDataSetChanged calls decide what is shown. Tapping a row opens the details screen with
 * back_code, tapping an avatar opens that contact, and a long press offers delete, which sends
 * what 79 and the row's bean to the handler given to the constructor.
 */
package com.melmeza.echat.icbc.chatui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarAdpter extends ArrayAdapter {
	private List<Bean> dataBean;
	private Calendar today = null; // 今天 时间
	private Handler todoHander;
	/**
	 * Year at construction; headers in this year are shown without the year.
	 */
	private int year = 0;

	public CalendarAdpter(Context context, int resource, List<Bean> objects,Handler h) {
		super(context, resource, objects);
		this.dataBean = objects;

		// 创建以“当前时间”为初值的Calendar对象
		today = new GregorianCalendar();
		long l = System.currentTimeMillis();
		today.setTimeInMillis(l);
		year = today.get(Calendar.YEAR);
		todoHander = h;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserViewHolder userholder = null;
		// A recycled row brings its holder in the tag; only a row without one is inflated and
		// looked up again.
		if (convertView != null) {
			userholder = (UserViewHolder) convertView.getTag();
		}
		if (userholder == null) {
			convertView = View.inflate(getContext(), R.layout.row_item_time,
					null);
			userholder = new UserViewHolder();
			convertView.setTag(userholder);

			userholder.heander = ((TextView) convertView
					.findViewById(R.id.row_time));
			userholder.timetop = ((TextView) convertView
					.findViewById(R.id.row_time_top));
			userholder.timecenter = ((TextView) convertView
					.findViewById(R.id.time_bottom));
			userholder.timebottom = ((TextView) convertView
					.findViewById(R.id.time_bottom2));
			userholder.one = (ImageView) convertView.findViewById(R.id.one);
			userholder.two = (ImageView) convertView.findViewById(R.id.two);
			userholder.three = (ImageView) convertView.findViewById(R.id.three);
			userholder.row_text_content = (TextView) convertView
					.findViewById(R.id.row_text_content);
			userholder.row_container_icon = (LinearLayout) convertView
					.findViewById(R.id.row_container_icon);
			userholder.item = (RelativeLayout) convertView
					.findViewById(R.id.item);

		}
		final Bean bean = dataBean.get(position);

		// The header shows only on the first row or when the full header text differs from the row
		// above. This relies on the list being sorted by date.
		if ((position == 0)
				|| ((position > 0) && (!(bean.getStr("header")
						.equals(dataBean.get(position - 1).getStr("header")))))) {
			userholder.heander.setVisibility(View.VISIBLE);

			String header = bean.getStr("header");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
			Date date = DateUtils.stringToDate(header.substring(0, 0 + 10));
			// head is yyyy年MM月dd日 followed by the header's weekday part; character 5 is the first
			// digit of the month.
			String head = sdf.format(date)
					+ header.substring(10, header.length());

			if (year == Integer.parseInt(head.substring(0, 4))) {
				// A leading zero in the month is dropped: March shows from "3月", December from
				// "12月".
				if(Integer.parseInt(head.substring(5, 6)) == 0){
					userholder.heander
						.setText(head.substring(6, head.length()));
				}else{
				userholder.heander.setText(head.substring(5, head.length()));
				}
			} else {
				userholder.heander.setText(head);
			}
		} else {
			userholder.heander.setVisibility(View.GONE);
		}
		
		userholder.heander.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// 日程时间
		String FULL_DAY = bean.getStr("FULL_DAY");
		if (FULL_DAY.equals("1")) {
			userholder.timetop.setText("全天");
			userholder.timecenter.setVisibility(View.GONE);
			userholder.timebottom.setVisibility(View.GONE);
		} else {
			userholder.timecenter.setVisibility(View.VISIBLE);
			userholder.timebottom.setVisibility(View.VISIBLE);
			String endtimestr = bean.getStr("CAL_END_TIME");
			String starttimestr = bean.getStr("CAL_START_TIME");

			Date end = DateUtils.stringToDate(endtimestr);
			Calendar e = new GregorianCalendar();
			e.setTime(end);

			Date from = DateUtils.stringToDate(bean.getStr("header").substring(
					0, 0 + 10));
			Calendar c = new GregorianCalendar();
			c.setTime(from);

			// If the entry ends on a later day than this row's date, the row is all day, except on
			// the start day, which shows the start time to 23:59. Otherwise this is the last day,
			// shown from 00:00, or from the start time if the entry starts and ends on the same
			// day.
			if (e.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) > (0)) {
				userholder.timetop.setText("全天");
				userholder.timecenter.setVisibility(View.GONE);
				userholder.timebottom.setVisibility(View.GONE);

				Date start = DateUtils.stringToDate(starttimestr);
				Calendar s = new GregorianCalendar();
				s.setTime(start);
				if (s.get(Calendar.DAY_OF_YEAR) - c.get(Calendar.DAY_OF_YEAR) == 0) {
					userholder.timecenter.setVisibility(View.VISIBLE);
					userholder.timebottom.setVisibility(View.VISIBLE);
					userholder.timebottom.setText("23:59");
					// The time text is whatever follows the first ten characters of the stored
					// time string.
					userholder.timetop.setText(starttimestr.substring(10,
							starttimestr.length()));

				}
			} else {
				userholder.timetop.setText("00:00");
				userholder.timebottom.setText(endtimestr.substring(10,
						endtimestr.length()));

				Date start = DateUtils.stringToDate(starttimestr);
				Calendar s = new GregorianCalendar();
				s.setTime(start);
				if (s.get(Calendar.DAY_OF_YEAR) == e.get(Calendar.DAY_OF_YEAR)) {
					userholder.timetop.setText(starttimestr.substring(10,
							starttimestr.length()));
				}
			}
		}

		// 紧急程度
		String CAL_EMERGENCY = bean.getStr("CAL_EMERGENCY");
		// An empty CAL_EMERGENCY counts as 0. 10, 11 and 12 show one, two and three icons; any
		// other value shows none.
		int i = 0;
		if (StringUtils.isNotEmpty(CAL_EMERGENCY)) {
			i = Integer.parseInt(CAL_EMERGENCY);
		}

		// All three icons are hidden first because a recycled row may still show the last row's
		// level.
		userholder.one.setVisibility(View.GONE);
		userholder.two.setVisibility(View.GONE);
		userholder.three.setVisibility(View.GONE);

		if (i == 10) {
			userholder.one.setVisibility(View.VISIBLE);
		} else if (i == 11) {
			userholder.one.setVisibility(View.VISIBLE);
			userholder.two.setVisibility(View.VISIBLE);
		} else if (i == 12) {
			userholder.one.setVisibility(View.VISIBLE);
			userholder.two.setVisibility(View.VISIBLE);
			userholder.three.setVisibility(View.VISIBLE);
		}
		// 日程内容
		userholder.row_text_content.setText(bean.getStr("CAL_TITLE"));

		// 与会人员头像
		final String[] ids = bean.getStr("DONE_USERS").split(",");
		// Clears avatars left by a recycled row; empty ids, such as the one produced by an empty
		// DONE_USERS, are skipped.
		userholder.row_container_icon.removeAllViews();
		for(String id:ids){
			if(!StringUtils.isEmpty(id))
			addIcon(id, userholder.row_container_icon);
		}
		// 跳转
		userholder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(),
						CalendarDetailsActivity.class);
				i.putExtra("calendar", bean);

				((Activity) getContext()).startActivityForResult(i,
						CalendarActivity.back_code);
			}
		});

		userholder.item.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				List<CommonMenuItem> items = new ArrayList<>();
				items.add(CommonMenuItem.create("DELETE", "删除"));
				final CommonMenuDialog dialog = new CommonMenuDialog((Activity) getContext(), items);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
							Message m = new Message();
							m.what = 79;
							// position is the one captured when this row was bound, read when the
							// menu item is clicked.
							m.obj = getItem(position);
							todoHander.sendMessage(m);
					}
				});
				
				return true;
			}
		});

		return convertView;
	}

	// 添加人员
	private void addIcon(final String id, LinearLayout layout) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.image_icon, null);
		v.setLayoutParams(lp);
		ImageView icon = (ImageView) v.findViewById(R.id.image_icon_o);

		String uri = ImageUtils.getUserIconUrl(id);
		ImageLoaderService.getInstance().displayImage(uri, icon,
				ImageUtils.getUserImageOptions(),
				ImageLoaderParam.getIconImageParam());

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						ContactDetailActivity.class).putExtra("userId", id);
				((Activity) getContext()).startActivity(intent);
			}
		});
		layout.addView(v);
	}

	/**
	 * Cached child views of one inflated row, stored in its tag so a recycled row skips
	 * findViewById.
	 */
	private static class UserViewHolder {
		TextView timetop;
		TextView timecenter;
		TextView timebottom;

		ImageView one;
		ImageView two;
		ImageView three;

		TextView row_text_content;
		LinearLayout row_container_icon;
		RelativeLayout item;

		TextView heander;
	}
}
