/*
 * Shows the group list offered when sharing a post; each row has the group name, its member count
 * in parentheses and a strip of member avatars. getView inflates a new row, reads GROUP_NAME and
 * GROUP_MEMBERS from the Bean, and adds avatar views built by getUserView.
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
import com.melmeza.echat.icbc.utils.ImageLoaderUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;

import java.util.List;

/**
 * 分享朋友圈发布消息是的群组列表
 */
public class MomentsShareGroupAdapter extends BaseAdapter {

	List<Bean> dataList;
	Context context;

	public MomentsShareGroupAdapter(Context context, List<Bean> dataList) {
		super();
		this.dataList = dataList;
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 加载布局
		convertView = LayoutInflater.from(context).inflate(
			R.layout.row_moments_share_group, null);
		// Because the row is freshly inflated, userList starts empty, and the avatars added below
		// do not pile up on a reused row.
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		TextView countView = (TextView) convertView.findViewById(R.id.count);
		ViewGroup userListView = (ViewGroup) convertView
				.findViewById(R.id.userList);
		// 获取数据
		Bean bean = getItem(position);

		String groupId = bean.getStr("GROUP_ID");

		List<Bean> memberList = bean
				.getList("GROUP_MEMBERS");

		String name = bean.getStr("GROUP_NAME");

		// 加载数据
		nameView.setText(name);
		// The count shows the full member total even though at most six avatars are drawn; ten
		// members give (10) with six icons.
		countView.setText("(" + memberList.size() + ")");

		// 显示群成员
		for (int i = 0, len = memberList.size(); i < len && i < 6; i++) {
			Bean userBean = memberList.get(i);
			userListView.addView(getUserView(userBean));
		}

		return convertView;
	}

	/**
	 * Builds a square avatar the size of the 40 dp dimension, with 5 dp left and bottom margins,
	 * and loads the MEMBER's icon stretched with FIT_XY.
	 */
	private View getUserView(Bean userBean){
		int w = (int) context.getResources().getDimension(R.dimen.image_40dp) ;
		int h = w;
		int margin = MomentsUtils.dip2px(context, 5);
		String uCode = userBean.getStr("MEMBER");

		ImageView userView = new ImageView(context);
		
		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(w, h);
		marginLayoutParams.leftMargin = margin;
		marginLayoutParams.bottomMargin = margin;
		userView.setLayoutParams(marginLayoutParams);
		userView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		String uri = ImageUtils.getUserIconUrl(uCode);
		
		ImageLoaderUtils.displayImage(uri,
				userView, ImageUtils.getUserImageOptions(),
				ImageLoaderParam.getIconImageParam());
		return userView;
	}
}
