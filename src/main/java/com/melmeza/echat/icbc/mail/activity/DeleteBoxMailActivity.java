/*
 * Binds the shared mail list screen to the TRASH folder and offers two red batch menu entries: one
 * coded MORE_DESTROY, labelled as complete deletion, and one coded ALL_REMOVE.
 */
package com.melmeza.echat.icbc.mail.activity;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 已删除
 */
public class DeleteBoxMailActivity extends AbstractMailActivity {
	@Override
	public String getFolder() {
		return "TRASH";
	}
	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter) {
		List<CommonMenuItem> list = new ArrayList<>();
		// Only these red entries pass the extra 0 and "red" arguments to create.
		list.add(CommonMenuItem.create("MORE_DESTROY", getString(R.string.completely_delete),0,"red"));
		list.add(CommonMenuItem.create("ALL_REMOVE", getString(R.string.all_remove),0,"red"));
		return list;
	}
}
