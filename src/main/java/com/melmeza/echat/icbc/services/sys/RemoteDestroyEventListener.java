/*
 * Reacts to this event by calling ServiceContext.remoteDestroy(), without reading anything from
 * the event payload.
 */
package com.melmeza.echat.icbc.services.sys;

import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;

public class RemoteDestroyEventListener extends AbstractRhEventListener {

	public static final String EVENT_NAME = "REMOTE_DESTORY";

	@Override
	public void onEvent(Bean datas) {
		ServiceContext.remoteDestroy();
	}

}
