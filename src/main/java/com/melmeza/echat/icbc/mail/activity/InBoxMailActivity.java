/*
 * Binds the shared mail list screen to the INBOX folder and builds its batch menu: mark as read,
 * mark as unread, and a red delete entry.
 */
package com.melmeza.echat.icbc.mail.activity;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 收件箱
 */
public class InBoxMailActivity extends AbstractMailActivity {
	@Override
	public String getFolder() {
		return "INBOX";
	}
	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<>();
		list.add(CommonMenuItem.create("FLAG_READ", getString(R.string.marked_as_read)));
		list.add(CommonMenuItem.create("FLAG_UNREAD", getString(R.string.marked_as_unread)));
		// Only the delete entry passes the extra 0 and "red" arguments; the two read-flag entries
		// use the two-argument create.
		list.add(CommonMenuItem.create("DELETE", getString(R.string.delete),0,"red"));
		return list;
	}
}
