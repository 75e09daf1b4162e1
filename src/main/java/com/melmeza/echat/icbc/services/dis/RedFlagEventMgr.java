package com.melmeza.echat.icbc.services.dis;

import com.melmeza.echat.icbc.dao.RedFlagEventDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

/**
 * Keeps the red flags of the main screen's entries (table redFlagEvent, one row per APP_CODE): the
 * row's PARENT_CODE is the tab it belongs to ("discovery", "settings"), UNREAD a count, RED_FLAG 1
 * a dot (2 none), CONTENT and TIME the last news, USER_CODE who brought it, url where it leads.
 */
public class RedFlagEventMgr {
	/** colleague moments: UNREAD = likes and comments on my posts, RED_FLAG = new posts */
	public static final String MOMENTS_CODE = "MOMENTS";
	/** a newer app version, in "settings" */
	public static final String VERSION_CODE = "VERSION";

	/**
	 * Eager singleton: every red flag write goes through this one instance, so its synchronized
	 * methods serialize them.
	 */
	private static RedFlagEventMgr instance = new RedFlagEventMgr();

	private RedFlagEventDao dao = new RedFlagEventDao();

	public static RedFlagEventMgr instance() {
		return instance;
	}

	private RedFlagEventMgr() {
	}

	/**
	 * Saves the fields of bean (which holds APP_CODE) under the tab parentCode; fields not in the
	 * bean keep their stored values.
	 */
	public synchronized void save(Bean bean, String parentCode) {
		// Sets PARENT_CODE on the caller's own bean, so the caller sees the change afterwards.
		bean.set("PARENT_CODE", parentCode);
		dao.save(bean);
	}

	public void save(EMRedFlagEvent event, String parentCode) {
		save(event.getData(), parentCode);
	}

	/**
	 * The red flag of appCode, or null when there is none.
	 */
	public EMRedFlagEvent find(String appCode) {
		Bean bean = dao.find(appCode);
		return bean == null ? null : new EMRedFlagEvent(bean);
	}

	public synchronized void delete(String parentCode, String appCode) {
		// Deletes only when both the tab and the app code match, so an entry under another tab
		// stays.
		dao.delete(new SqlBean().and("PARENT_CODE", parentCode).and("APP_CODE", appCode));
	}

	/**
	 * Takes away the dot and who brought it; the unread count stays.
	 */
	public synchronized void clearRedFlagAndUserCode(String appCode) {
		// Writes only for an existing row, so clearing never creates a row of its own.
		if (dao.find(appCode) != null) {
			// Only these three fields go to the dao, so UNREAD, CONTENT and TIME keep their stored
			// values.
			dao.save(new Bean().set("APP_CODE", appCode).set("RED_FLAG", 2).set("USER_CODE", ""));
		}
	}

	public synchronized void clearUnread(String appCode) {
		if (dao.find(appCode) != null) {
			// RED_FLAG, CONTENT and TIME are not in this bean and stay as stored.
			dao.save(new Bean().set("APP_CODE", appCode).set("UNREAD", 0));
		}
	}
}
