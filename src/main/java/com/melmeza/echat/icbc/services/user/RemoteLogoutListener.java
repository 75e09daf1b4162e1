/*
 * Only logs the payload under the inherited logTag. This event triggers no other action, and a
 * null payload is not guarded.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.EMLog;

public class RemoteLogoutListener extends AbstractRhEventListener {

	public static final String EVENT_NAME = "REMOTE_LOGOUT";

	@Override
	public void onEvent(Bean datas) {
		EMLog.d(logTag, datas.toString());
	}

}
