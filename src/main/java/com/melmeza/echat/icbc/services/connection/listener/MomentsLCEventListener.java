package com.melmeza.echat.icbc.services.connection.listener;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.RhEventListener;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.moments.FeedMessageServices;
import com.melmeza.echat.icbc.utils.EMLog;

/**
 * Event "CC_COMM_FEEDS_PM": someone liked or commented on my post. Stores it in the moments
 * message list and adds one to the unread count of the moments entry, which the moments message
 * screen clears.
 */
public class MomentsLCEventListener implements RhEventListener {
	private static final String TAG = "MomentsLCEventListener";

	@Override
	public void onEvent(String category, Bean event) {
		if (event == null) {
			return;
		}
		try {
			// The message is saved before the count is raised. If saving throws, the count stays
			// as it was.
			new FeedMessageServices(EChatApp.applicationContext).save(event);

			EMRedFlagEvent old = RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE);
			// The count grows by one from the stored flag, e.g. 2 unread becomes 3. With no flag
			// yet it starts at 1.
			int unread = (old == null ? 0 : old.getUnread()) + 1;
			Bean flag = new Bean().set("APP_CODE", RedFlagEventMgr.MOMENTS_CODE).set("UNREAD", unread)
					.set("TIME", event.getLong("timeMillis"));
			RedFlagEventMgr.instance().save(flag, "discovery");
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
	}
}
