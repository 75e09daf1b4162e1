/*
 * Binds the shared mail list screen to the DRAFT folder; its batch menu holds one red entry, coded
 * MORE_DESTROY and labelled as complete deletion.
 */
package com.melmeza.echat.icbc.mail.activity;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 草稿箱
 */
public class DraftBoxMailActivity extends AbstractMailActivity {
	@Override
	public String getFolder() {
		return "DRAFT";
	}
	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<>();
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete),0,"red"));
		return list;
	}
}
