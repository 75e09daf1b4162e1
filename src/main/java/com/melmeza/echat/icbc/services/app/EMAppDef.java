/*
 * Wraps a Bean that describes one application and reads its fields through the key constants
 * declared here. The getters look up one key each. The predicates compare ACCESS_TYPE or COL
 * against fixed values, so a definition can be sorted by how it is opened and which column it
 * belongs to.
 */
package com.melmeza.echat.icbc.services.app;

import android.text.TextUtils;

import com.melmeza.echat.icbc.services.base.Bean;

import java.io.Serializable;

public class EMAppDef extends Bean implements Serializable{
	public static final String APP_ID = "APP_ID";
	public static final String APP_CODE = "APP_CODE";
	public static final String NAME = "NAME";
	public static final String IMG = "IMG";
	public static final String ACCESS_TYPE = "ACCESS_TYPE";
	public static final String ACCESS_URL = "ACCESS_URL";
	public static final String HIDE_HEADER = "HIDE_HEADER";
	public static final String COL = "COL";
	public static final String TOP_CHAT = "TOP_CHAT";
	/**
	 * COL_INFO, COL_WF and COL_COLL are values stored under COL, not field keys; the isCOL_
	 * methods compare against them.
	 */
	public static final String COL_INFO = "INFO";
	public static final String COL_WF = "WF";
	public static final String COL_COLL = "COLL";
	public static final String S_MTIME = "S_MTIME";
	public static final String APP_SORT = "APP_SORT";
	public static final String DEFAULT_ENABLED = "DEFAULT_ENABLED";
	public static final String USER_ENABLED = "USER_ENABLED";
	public static final String GROUP_NUM = "GROUP_NUM";
	public static final String DISPLAY_SHARE = "DISPLAY_SHARE";
	public static final String SETTING_URL = "SETTING_URL";
	public static final String MORE_URL = "MORE_URL";

	public EMAppDef() {
		super();
	}

	public EMAppDef(Bean data) {
		super(data);
	}

	@Override
	public String getId() {
		return getStr(APP_ID);
	}

	public String getName() {
		return getStr(NAME);
	}

	public String getCode() {
		return getStr(APP_CODE);
	}

	/**
	 * IMG may hold a comma-separated list, and only the first entry is returned. For "a.png,b.png"
	 * the comma is at 5, so the result is "a.png". A comma at index 0, as in ",b.png", fails the >
	 * 0 test and the string comes back unchanged.
	 */
	public String getImg() {
		String img = getStr(IMG);

		if (!TextUtils.isEmpty(img) && img.indexOf(",") > 0) {
			img = img.substring(0, img.indexOf(","));
		}

		return img;
	}

	public boolean enabled() {
		// Reads the AU_FLAG key, which has no constant here.
		return getBoolean("AU_FLAG");
	}

	public boolean hideChatInput() {
		return getBoolean("HIDE_CHAT_INPUT");
	}

	// 是否置顶会话列表
	public boolean isTopChat() {
		return getBoolean(TOP_CHAT);
	}

	/**
	 * The four access-type checks each match one literal value, so a definition with any other
	 * ACCESS_TYPE value answers false to all of them.
	 */
	public boolean isLink() {
		return equals(ACCESS_TYPE, "LINK");
	}

	public boolean isPrivate() {
		return equals(ACCESS_TYPE, "PRIVATE");
	}

	public boolean isMsg() {

		return equals(ACCESS_TYPE, "MSG");
	}

	public boolean isSub() {
		return equals(ACCESS_TYPE, "SUB");
	}

	public boolean isCOL_COLL() {
		return equals(COL, COL_COLL);
	}

	public boolean isCOL_INFO() {
		return equals(COL, COL_INFO);
	}

	public boolean isCOL_WF() {
		return equals(COL, COL_WF);
	}
}
