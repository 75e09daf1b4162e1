/*
 * Binds the shared mail list screen to the OUTBOX folder; its batch menu list is always empty, so
 * no batch actions are offered.
 */
package com.melmeza.echat.icbc.mail.activity;

import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 发件箱
 */
public class OutBoxMailActivity extends AbstractMailActivity {
	@Override
	public String getFolder() {
		return "OUTBOX";
	}
	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		return new ArrayList<>();
	}
}
