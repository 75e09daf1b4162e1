package com.melmeza.echat.icbc.services.dis;

import com.melmeza.echat.icbc.services.base.Bean;

/**
 * One red flag (a row of the redFlagEvent table, keyed by APP_CODE): an unread count and/or a red
 * dot (RED_FLAG 1 shown, 2 cleared) on an entry of a main-screen tab (PARENT_CODE), with the last
 * content and time. Only the fields set on it are written when it is saved, so a partial event
 * updates just those.
 */
public class EMRedFlagEvent {
	private final Bean data;

	public EMRedFlagEvent() {
		this(new Bean());
	}

	/**
	 * Wraps a row read by RedFlagEventMgr.find; the bean is kept as given, not copied, so setters
	 * change that same bean.
	 */
	EMRedFlagEvent(Bean data) {
		this.data = data;
	}

	public EMRedFlagEvent setAppCode(String appCode) {
		data.set("APP_CODE", appCode);
		return this;
	}

	public EMRedFlagEvent setUnread(int unread) {
		data.set("UNREAD", unread);
		return this;
	}

	public int getUnread() {
		return data.getInt("UNREAD");
	}

	public boolean hasRedFlag() {
		// Only 1 means shown; any other value, such as 2 (cleared), gives false.
		return data.getInt("RED_FLAG") == 1;
	}

	public String getContent() {
		return data.getStr("CONTENT");
	}

	public String getTime() {
		return data.getStr("TIME");
	}

	/**
	 * Package-private so that RedFlagEventMgr can save this bean directly.
	 */
	Bean getData() {
		return data;
	}
}
