/*
 * Shows the device details from the launching intent and lets the user submit a device binding
 * audit request for them. onCreate builds the info rows through createDeviceInfoView, which gives
 * each row a position code, and addItem draws the divider lines or spacer for that code. The
 * register button sends the intent's USER_CODE and LOGIN_NAME, plus current device data, to the
 * CC_DEVICE_BINDING_AUDIT service. Either way the screen then closes.
 */
package com.melmeza.echat.icbc.chatui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.DeviceUtils;

public class DeviceRegisterActivity extends BaseActivity {
	private static final String TAG = "DeviceRegisterActivity";
	/**
	 * Passed to setResult only when the server reply carries ADD_DEVICE_OK equal to 1; otherwise
	 * no result is set before finishing.
	 */
	public static final int RESULT_ADD_DEVICE_OK = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_register);
		createDeviceInfoView();
		//存在待审核信息
		if (getIntent().getIntExtra("EXIST_BINDING", 2) == 1) {
			findViewById(R.id.device_auditing_msg).setVisibility(android.view.View.VISIBLE);
		}
		Button okBtn = (Button) findViewById(R.id.btn_device_register);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bean param = new Bean();
				param.set("USER_CODE", getIntent().getStringExtra("USER_CODE"));
				// DEVICE_ID is set after putAll, so the locally generated UUID replaces any
				// DEVICE_ID that the device info map holds.
				param.putAll(EMSessionManager.getInstance().createDeviceInfoMap());
				param.set("DEVICE_ID", DeviceUtils.getUUID(DeviceRegisterActivity.this));
				param.set("LOGIN_NAME", getIntent().getStringExtra("LOGIN_NAME"));
				ShortConnection.doAct("CC_DEVICE_BINDING_AUDIT", "addDeviceBindingAuditInfo", param, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {
						//成功
						if (outBean.getInt("ADD_DEVICE_OK") == 1) {
							setResult(RESULT_ADD_DEVICE_OK);
						}
						finish();
					}

					@Override
					public void onError(OutBean outBean) {
						// The activity finishes before the error text is shown, so the message is
						// shown while the screen is closing.
						finish();
						showLongMsg(outBean.getRealErrorMsg());
					}
				});

			}
		});
	}

	private void createDeviceInfoView() {
		LinearLayout container = (LinearLayout) findViewById(R.id.device_info_container);
		// A leading ';' marks the first row of a new group; here it splits the rows into two
		// groups of four, and it is stripped before display.
		String[] names = new String[] {"登录名", "姓名", "部门", "机构", ";设备ID", "型号", "操作系统", "是否越狱"};
		String[] codes = new String[] {"LOGIN_NAME", "USER_NAME", "TDEPT_NAME", "ODEPT_NAME", "DEVICE_ID", "MODEL", "OS", "JAILBREAKING"};
		int count = names.length;
		for (int i = 0; i < count; i++) {
			int pos = 0;
			String name = names[i];
			// The last-row test comes first, so the final row always gets code 3; a ';' on it
			// would not be stripped. Trace: codes come out 0,2,2,3,1,2,2,3.
			if ((i + 1) == count) {
				pos = 3;
			} else if (name.startsWith(";")) {
				name = name.substring(1);
				pos = 1;
			} else if (i == 0) {
				pos = 0;
			} else {
				// Safe to read i + 1 here because the first branch has already handled the last
				// index.
				if (names[i + 1].startsWith(";")) {
					pos = 3;
				} else {
					pos = 2;
				}
			}
			addItem(container, name, codes[i], pos);
		}
	}

	private void addItem(LinearLayout container, String name, String key, int pos) {
		View view = View.inflate(this, R.layout.row_device_info, null);
		TextView nameView = (TextView) view.findViewById(R.id.device_info_name);
		nameView.setText(name);
		// Each row's value comes from the intent extra named by its code; when that extra is
		// missing, the layout's own text is kept.
		String value = getIntent().getStringExtra(key);
		if (value != null) {
			TextView valueView = (TextView) view.findViewById(R.id.device_info_value);
			valueView.setText(value);
		}
		Log.i(TAG,"=====>"+name+", "+key+", "+value+", "+pos);
		// Codes: 0 draws the top line; 1 adds a blank spacer row before the item and draws the top
		// line; 2 draws a middle divider; 3 draws the middle and bottom lines to close a group.
		if (pos == 0) {
			view.findViewById(R.id.line_top).setVisibility(android.view.View.VISIBLE);
		} else if (pos == 1) {
			View blank = View.inflate(this, R.layout.row_disc_app_list_blank_item, null);
			container.addView(blank);
			view.findViewById(R.id.line_top).setVisibility(android.view.View.VISIBLE);
		} else if (pos == 2) {
			view.findViewById(R.id.line_middle).setVisibility(android.view.View.VISIBLE);
		} else if (pos == 3) {
			view.findViewById(R.id.line_middle).setVisibility(android.view.View.VISIBLE);
			view.findViewById(R.id.line_bottom).setVisibility(android.view.View.VISIBLE);
		}
		container.addView(view);
	}
}
