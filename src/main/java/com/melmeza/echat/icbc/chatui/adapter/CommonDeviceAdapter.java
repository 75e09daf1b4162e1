package com.melmeza.echat.icbc.chatui.adapter;

import android.view.View;
import android.view.ViewGroup;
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
 * Rows of the bound devices: LoginLogAdapter's row (bind time S_ATIME, MODEL, OS) without the login
 * result. In edit mode (CommonDeviceActivity's SHOW_FLAG is YES) each row has a delete button that
 * unbinds DEVICE_ID after a confirmation and then reloads the list.
 */
public class CommonDeviceAdapter extends LoginLogAdapter
{
	private CommonDeviceActivity activity;

	/**
	 * Binds to the activity type so the delete flow can reach its loading dialog, messages and
	 * renderList.
	 */
	public CommonDeviceAdapter(final CommonDeviceActivity context, int res, List<Bean> beanList)
	{
		super(context, res, beanList);
		this.activity = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		convertView = super.getView(position, convertView, parent);
		// The inherited row's phone_action is not used for bound devices, so it is hidden on every
		// bind.
		convertView.findViewById(R.id.phone_action).setVisibility(View.GONE);
		TextView device_delete = (TextView) convertView.findViewById(R.id.device_delete);

		final Bean data = getItem(position);
		// Read on every bind, so switching edit mode and refreshing the adapter shows or hides the
		// delete buttons; when the key is unset the buttons stay hidden.
		boolean editing = KeyValueMgr.getValue(CommonDeviceActivity.SHOW_FLAG, CommonDeviceActivity.NO)
				.equals(CommonDeviceActivity.YES);
		device_delete.setVisibility(editing ? View.VISIBLE : View.GONE);
		// Set again on every bind because rows are recycled; the click must delete the bean now
		// shown in this row.
		device_delete.setOnClickListener(new View.OnClickListener()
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
				// The confirmation closes before the loading dialog opens, so the two dialogs are
				// never shown together.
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
								// Reloads the list from the server, so the unbound device drops
								// out of it.
								activity.renderList();
							}
						});
					}

					@Override
					public void onError(OutBean outBean)
					{
						// On failure the list is left as it was and the server's error text is
						// shown.
						activity.cancelLoadingDlg();
						activity.showShortMsg(outBean.getRealErrorMsg());
					}
				});
			}
		}).setContentText(activity.getString(R.string.common_device_delete_confirm, data.getStr("MODEL")));
	}
}
