/*
 * Shows a login history, one row per Bean with the login time, device model, OS and whether the
 * login succeeded, reusing row views through a ViewHolder kept in the view tag.
 */
package com.melmeza.echat.icbc.chatui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;

import java.util.List;

public class LoginLogAdapter extends ArrayAdapter<Bean>
{

	public LoginLogAdapter(final BaseActivity context, int res, List<Bean> beanList)
	{
		super(context, res, beanList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder holder = null;
		// A recycled row is reused only when it carries a holder; otherwise a fresh login_log_item
		// view is inflated and its holder is cached in the tag.
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder == null)
		{
			convertView = View.inflate(getContext(), R.layout.login_log_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.latest_login_time = (TextView) convertView.findViewById(R.id.latest_login_time);
			holder.phone_model = (TextView) convertView.findViewById(R.id.phone_model);
			holder.phone_system = (TextView) convertView.findViewById(R.id.phone_system);
			holder.phone_action = (TextView) convertView.findViewById(R.id.phone_action);
		}

		Bean data = getItem(position);
		// The record id is kept on the holder; nothing in this adapter reads it back.
		holder._PK_ = data.getId();
		holder.latest_login_time.setText(data.getStr("S_ATIME"));
		holder.phone_model.setText(data.getStr("MODEL"));
		holder.phone_system.setText(data.getStr("OS"));

		// Only the exact string "1" counts as a successful login; any other value shows the
		// failure text.
		if (data.getStr("LOGIN_TYPE").equals("1"))
		{
			holder.phone_action.setText(R.string.login_success);
		}
		else
		{
			holder.phone_action.setText(R.string.login_fail);
		}

		return convertView;
	}

	private static class ViewHolder
	{
		public String _PK_;
		TextView latest_login_time;
		TextView phone_model;
		TextView phone_system;
		TextView phone_action;

	}
}
