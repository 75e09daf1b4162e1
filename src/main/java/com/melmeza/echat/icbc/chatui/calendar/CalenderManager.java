/*
 * Sends a calendar request bean to the CC_COMM_CAL uploadCal action, the same action
 * CalendarDetailsActivity.up uses, and leaves the result handling to the caller's handler.
 */
package com.melmeza.echat.icbc.chatui.calendar;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;

public class CalenderManager {

	public static void up(Bean bean, ShortConnHandler shortHandler) {
		ShortConnection.doAct("CC_COMM_CAL", "uploadCal", bean, shortHandler);
	}
}
