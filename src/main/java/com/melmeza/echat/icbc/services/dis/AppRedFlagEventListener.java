package com.melmeza.echat.icbc.services.dis;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.EMLog;

/**
 * Event "APP_RED_FLAG": an app on the discovery tab has news. datas holds APP_CODE and any of
 * UNREAD, RED_FLAG (1 show, 2 clear), CONTENT, TIME and url; fields not sent keep their stored
 * values. Opening the app clears it again (OpenUrlUtils).
 */
public class AppRedFlagEventListener extends AbstractRhEventListener {

	@Override
	public void onEvent(Bean datas) {
		// Without APP_CODE there is no row to update, so the event is dropped.
		if (datas == null || datas.isEmpty("APP_CODE")) {
			return;
		}
		EMLog.d(logTag, datas.toString());
		Bean flag = datas.copyOf("APP_CODE", "UNREAD", "RED_FLAG", "CONTENT", "TIME", "url");
		// Stored under the "discovery" tab; a row for the same APP_CODE is updated in place.
		RedFlagEventMgr.instance().save(flag, "discovery");
	}
}
