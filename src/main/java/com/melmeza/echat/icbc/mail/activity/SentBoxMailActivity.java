/*
 * Lists the mail in the "SENT" folder through AbstractMailActivity, with a batch menu that offers
 * a single red delete entry.
 */
package com.melmeza.echat.icbc.mail.activity;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.adpter.MailAdapter;

import java.util.ArrayList;
import java.util.List;

public class SentBoxMailActivity extends AbstractMailActivity
{
	@Override
	public String getFolder()
	{
		return "SENT";
	}

	@Override
	protected List<CommonMenuItem> getBatchMenuList(MailAdapter adapter)
	{
		List<CommonMenuItem> list = new ArrayList<>();
		list.add(CommonMenuItem.create("DELETE", getString(R.string.delete), 0, "red"));
		return list;
	}
}
