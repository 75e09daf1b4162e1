package com.melmeza.echat.icbc.services.connection.listener;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.RhEventListener;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.utils.EMLog;

/**
 * Event "CC_COMM_FEEDS": a colleague ("from") posted to the moments. Puts the red dot with the
 * poster on the moments entry of the discovery tab; the moments screen fetches the new posts and
 * clears it.
 */
public class MomentsEventListener implements RhEventListener {
	private static final String TAG = "MomentsEventListener";

	@Override
	public void onEvent(String category, Bean event) {
		if (event == null) {
			return;
		}
		try {
			// The flag is set to 1 rather than counted: there is one dot for any number of posts,
			// and it carries the latest poster and time.
			Bean flag = new Bean().set("APP_CODE", RedFlagEventMgr.MOMENTS_CODE).set("RED_FLAG", 1)
					.set("USER_CODE", event.getBean("from").getStr("id")).set("TIME", event.getLong("timeMillis"));
			RedFlagEventMgr.instance().save(flag, "discovery");
		} catch (Exception e) {
			// Failures are only logged; the event is not retried.
			EMLog.e(TAG, e.getMessage(), e);
		}
	}
}
