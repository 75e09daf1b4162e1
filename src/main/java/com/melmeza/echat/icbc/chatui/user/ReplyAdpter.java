/*
 * Binds group members to rows showing the member's name and an avatar loaded from a URL built from
 * the member's code. Views are recycled through a holder kept under the R.id.company_item_text tag
 * key, and a reused view without that tag is replaced by a new inflation.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.List;

public class ReplyAdpter extends ArrayAdapter<GroupMember> {

	public ReplyAdpter(Context context, int resource, List<GroupMember> objects) {
		super(context, resource, objects);
	}

	@SuppressLint("InflateParams") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag(R.id.company_item_text);
		}

		if (null == holder) {
			convertView = View.inflate(getContext(), R.layout.row_send_reply, null);

			holder = new ViewHolder();

			convertView.setTag(R.id.company_item_text, holder);

			holder.nameView = (TextView) convertView.findViewById(R.id.name_reply);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_reply);

		}

		holder.nameView.setText(getItem(position).getName());
		// The URL is rebuilt from the member code and loaded into the recycled ImageView on every
		// bind, so a reused row gets this member's avatar.
		String uri = ImageUtils.getUserIconUrl(getItem(position).getCode());
		ImageLoaderService.getInstance().displayImage(uri, holder.avatarView, ImageUtils.getUserImageOptions(),
				ImageLoaderParam.getIconImageParam());

		return convertView;
	}

	private static class ViewHolder {
		TextView nameView;
		ImageView avatarView;
	}
}
