package com.melmeza.echat.icbc.chatui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.CommonDeviceActivity;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;

import java.util.List;

/**
 * Rows of the bound devices (MODEL, OS, bind time S_ATIME). In edit mode (CommonDeviceActivity's
 * SHOW_FLAG is YES) each row has a delete button that unbinds DEVICE_ID after a confirmation and
 * then reloads the list.
 */
public class CommonDeviceAdapter extends ArrayAdapter<Bean>
{
	private CommonDeviceActivity activity;

	public CommonDeviceAdapter(final CommonDeviceActivity context, int res, List<Bean> beanList)
	{
		super(context, res, beanList);
		this.activity = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		if (holder == null)
		{
			convertView = View.inflate(getContext(), R.layout.row_common_device, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.device_model = (TextView) convertView.findViewById(R.id.device_model);
			holder.device_system = (TextView) convertView.findViewById(R.id.device_system);
			holder.device_bind_time = (TextView) convertView.findViewById(R.id.device_bind_time);
			holder.device_delete = (TextView) convertView.findViewById(R.id.device_delete);
		}

		final Bean data = getItem(position);
		holder.device_model.setText(data.getStr("MODEL"));
		holder.device_system.setText(data.getStr("OS"));
		holder.device_bind_time.setText(data.getStr("S_ATIME"));

		boolean editing = KeyValueMgr.getValue(CommonDeviceActivity.SHOW_FLAG, CommonDeviceActivity.NO)
				.equals(CommonDeviceActivity.YES);
		holder.device_delete.setVisibility(editing ? View.VISIBLE : View.GONE);
		holder.device_delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmDelete(data);
			}
		});

		return convertView;
	}

	private void confirmDelete(final Bean data)
	{
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
		dialog.setConfirmListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				activity.showLoadingDlg(null);
				SettingMgr.deleteCommonDevice(data.getStr("DEVICE_ID"), new ShortConnHandler()
				{
					@Override
					public void onSuccess(OutBean outBean)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activity.renderList();
							}
						});
					}

					@Override
					public void onError(OutBean outBean)
					{
						activity.cancelLoadingDlg();
						activity.showShortMsg(outBean.getRealErrorMsg());
					}
				});
			}
		}).setContentText(activity.getString(R.string.common_device_delete_confirm, data.getStr("MODEL")));
	}

	private static class ViewHolder
	{
		TextView device_model;
		TextView device_system;
		TextView device_bind_time;
		TextView device_delete;
	}
}
