package com.melmeza.echat.icbc.chatui.domain;

import com.melmeza.echat.icbc.services.EMContact;
import com.melmeza.echat.icbc.services.base.Bean;

/**
 * 通讯录中的一行：联系人数据，加上列表用的分组首字母（HEADER）和未读数（UNREAD）
 */
public class User extends EMContact {

	/**
	 * Stored in the same bean as the contact's own fields, so this key must not clash with one of
	 * theirs.
	 */
	private static final String HEADER = "HEADER";

	public User() {
		super();
	}

	public User(Bean bean) {
		super(bean);
	}

	/**
	 * 列表分组用的首字母，如 "#"、"A"
	 */
	public void setHeader(String header) {
		set(HEADER, header);
	}

	/**
	 * 未读数，没有设置过时为 0
	 */
	public int getUnreadMsgCount() {
		// UNREAD comes from EMContact; HEADER is the only key defined here.
		return getInt(UNREAD);
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		set(UNREAD, unreadMsgCount);
	}
}
