/*
 * Keeps a single new-friend notice as JSON under KeyValueMgr.NEW_FRIENDS_NOTIFY_MSG. Each append
 * overwrites the sender and message with the latest application and raises a running count.
 * Clearing stores an empty value. Writes are serialized on the TAG constant so appendNotify and
 * clearNotify do not interleave their read-modify-write.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.StringUtils;

public class NewFriendsMgr {

	public static final String BROADCAST_NEW_FRIENDS = "echat.broadcast.new_friends";

	public static final String BROADCAST_VERSION = "echat.broadcast.version";

	public static final String USER_CODE = "CODE";

	public static final String USER_NAME = "NAME";

	public static final String MSG_CONTENT = "MSG";

	public static final String MSG_COUNT = "COUNT";

	private static final String TAG = "NewFriendsMgr";

	/**
	 * Returns null when nothing is stored or the stored text fails to parse; callers must handle
	 * null.
	 */
	public static Bean getNotify() {
		String val = KeyValueMgr.getValue(KeyValueMgr.NEW_FRIENDS_NOTIFY_MSG);
		Bean bean = null;
		if (!StringUtils.isEmpty(val)) {
			try {
				bean = JsonUtils.toBean(val);
			} catch (Exception e) {
				EMLog.e(TAG, e.getMessage(), e);
			}
		}
		return bean;
	}

	/**
	 * A null info is written as an empty string rather than removing the key.
	 */
	private static void saveNotify(Bean info) {
		String val = "";
		if (info != null) {
			val = JsonUtils.toJson(info);
		}
		KeyValueMgr.saveValue(KeyValueMgr.NEW_FRIENDS_NOTIFY_MSG, val);
	}

	public static void appendNotify(String userCode, String userName, String msg) {
		// The lock is the shared TAG string, so every caller of appendNotify and clearNotify
		// contends on the same monitor.
		synchronized (TAG) {
			Bean info = getNotify();
			if (info == null) {
				info = new Bean();
			}

			info.set(USER_CODE, userCode);
			info.set(USER_NAME, userName);
			info.set(MSG_CONTENT, msg);
			// The count accumulates across appends: a stored COUNT of 2 becomes 3, while code,
			// name and message hold only the newest application.
			int count = info.getInt(MSG_COUNT);
			info.set(MSG_COUNT, count + 1);
			saveNotify(info);
		}
	}

	public static void clearNotify() {
		synchronized (TAG) {
			saveNotify(null);
		}
	}
}
