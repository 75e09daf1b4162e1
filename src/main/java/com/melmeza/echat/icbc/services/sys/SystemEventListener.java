/*
 * Handles system events from the connection. It acts only on an error-type event whose code is 402
 * and whose deviceId is not this device's UUID. In that case it sends the user to the login screen
 * with the server's message and the other device's name. Null payloads are ignored. Every non-null
 * payload is logged.
 */
package com.melmeza.echat.icbc.services.sys;

import android.text.TextUtils;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.EMLog;

public class SystemEventListener extends AbstractRhEventListener {
	private static final String TAG = "SystemEventListener";
	public static final String EVENT_NAME = "system";
	/**
	 * Error code that triggers the jump to the login screen; other error codes are only logged.
	 */
	private static final int ERROR_LOGOUT = 402;

	@Override
	public void onEvent(Bean datas) {
		if(datas!=null){
			EMLog.d(TAG, datas.toString());
			if (datas.equals("type", "error")) {
				// The code is compared only after the type check, so non-error events never reach
				// the login path.
				int code = datas.getInt("code");
				if (code == ERROR_LOGOUT) {
					// 如果是当前设备，不弹出错误提示
					if (!datas.equals("deviceId", ServiceContext.getUUID())) {
						String message = datas.getStr("message");
						if (TextUtils.isEmpty(message)) {
							// 判断一次，错误信息有可能是 "message:"，至于为什么。。。。。
							message = datas.getStr("message:");
						}
						// The message here may still be empty if neither key carried text; it is
						// passed on as is.
						EChatApp.getInstance().gotoLoginActivity(null, true, message, datas.getStr("deviceName"));
					}
				}
			}
		}
	}
}
