/*
 * Sets up a compose screen for replying to, replying to all, or forwarding a stored mail, and asks
 * whether to keep a draft when the user backs out after making changes. initReply loads the mail
 * by id. It fills recipients, CC, BCC, subject, body and attachments according to action and the
 * "algin", HAS_ATTACH and HAS_CONTENT extras, and records each starting value in the old* fields.
 * isSave compares those snapshots with the live compose state. absBack uses that result to either
 * finish at once or offer to delete or save a draft.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailSettingMgr;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SendReplyForwardActivity extends AbstractSendActivity
{

	private String TAG = "SendReplyForwardActivity";

	/**
	 * Intent extra keys read in initReply; both default to true when absent, so attachments and
	 * quoted content are carried over unless the caller passes false.
	 */
	public static final String HAS_ATTACH = "HAS_ATTACH";
	public static final String HAS_CONTENT = "HAS_CONTENT";
	private String oldZhuti;// 之前主题
	private String oldContent;// 之前内容
	/**
	 * Snapshots filled in initReply and compared with the live lists in isSave; order matters
	 * because isSave compares comma-joined strings.
	 */
	private List<String> oldSend = new ArrayList<String>();// 之前选择的收件人
	private List<String> oldMi = new ArrayList<String>();// 之前选择的密件人
	private List<String> oldCopy = new ArrayList<String>();// 之前选择的抄送人

	/**
	 * Attachments taken from the original mail; a non-empty list also stops initReply from adding
	 * them a second time.
	 */
	private List<Bean> OldFileList = new ArrayList<Bean>();

	/**
	 * Starting IMPORTANCE and REPLY_SIGN values; isSave maps each toggle to 1 when selected and 2
	 * otherwise before comparing.
	 */
	private int oldImportence;
	private int oldReply;
	private Bean bean;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getTag()
	{
		return TAG;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent() calls, including the "algin" checks,
		// read the new extras.
		setIntent(intent);
		urls = getIntent().getStringArrayListExtra("urls");
		if (urls != null)
		{
			addPic();
		}
	}

	@Override
	public ArrayList<String> getUrls()
	{
		return urls;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void initReply(String mailId)
	{
		boolean hasAttach = getIntent().getBooleanExtra(HAS_ATTACH, true);
		boolean hasContent = getIntent().getBooleanExtra(HAS_CONTENT, true);
		// A missing mail falls back to an empty Bean, so the getStr, getInt and getList calls
		// below run on it instead of on a null reference.
		bean = MailFactory.getMaiMgr().getMail(mailId);
		if (bean == null)
		{
			bean = new Bean();
		}
		switch (action)
		{
			case REPLY:
			{
				OPERATION_FLAG = 1;
				replyMailId = mailId;
				// With "algin" set, the stored mail is reopened as it is: its own OPERATION_FLAG,
				// recipients, attachments and toggles are restored rather than a fresh reply being
				// built.
				if (getIntent().getBooleanExtra("algin", false))
				{
					OPERATION_FLAG = bean.getInt("OPERATION_FLAG");
					receiver(action);
					List<Bean> beanList = bean.getList("FILE_LIST");
					OldFileList.addAll(beanList);
					for (Bean beanTemp : beanList)
					{
						addAttachView(beanTemp);
					}
					// performClick toggles the view, so a stored 1 ends up selected, which isSave
					// reads back as 1.
					if (bean.getInt("IMPORTANCE") == 1)
					{
						ll_important.performClick();
					}
					if (bean.getInt("REPLY_SIGN") == 1)
					{
						ll_callback.performClick();
					}
				}
				else
				{
					String name = bean.getStr("USER_NAME");
					if (StringUtils.isEmpty(name))
					{
						name = bean.getStr("MAIL_FROM");
					}
					String str = ping(name, bean.getStr("MAIL_FROM"));

					if (!oldSend.contains(str))
					{
						oldSend.add(str);
					}
					addChildView(str, req);
					// Posting the focus request defers it to a later pass of the UI thread's
					// message queue instead of running it inside initReply.
					neirong.post(new Runnable()
					{
						@Override
						public void run()
						{
							neirong.requestFocus();
						}
					});
					InputTools.KeyBoard(neirong, true);
				}
				break;
			}
			case REPLY_ALL:
			{
				OPERATION_FLAG = 1;
				replyMailId = mailId;
				String userName = bean.getStr("USER_NAME");
				String mailFrom = bean.getStr("MAIL_FROM");
				if (TextUtils.isEmpty(userName))
				{
					userName = mailFrom;
				}
				// The original sender becomes the only direct recipient; the other original
				// addresses are added to CC further below.
				oldSend.add(ping(userName, mailFrom));
				addChildView(ping(userName, mailFrom), req);
				neirong.post(new Runnable()
				{
					@Override
					public void run()
					{
						neirong.requestFocus();
					}
				});
				InputTools.KeyBoard(neirong, true);

				break;
			}
			case FORWARD:
				// Forwarding adds no recipients; only subject, body and attachments are carried
				// over.
				OPERATION_FLAG = 2;
				break;
		}

		// The size check skips attachments already restored by the reopened-reply branch, so each
		// file is added once.
		if (hasAttach && OldFileList.size() == 0)
		{
			List<Bean> beanList = bean.getList("FILE_LIST");
			OldFileList.addAll(beanList);
			for (Bean beanTemp : beanList)
			{
				addAttachView(beanTemp);
			}
		}

		oldImportence = bean.getInt("IMPORTANCE");
		oldReply = bean.getInt("REPLY_SIGN");

		// Example: forwarding subject "Plan" gives "转发：Plan"; a reopened REPLY keeps the stored
		// subject with no prefix added.
		String titlePre = "";
		if (action == SEND_TYPE.FORWARD)
		{
			titlePre = "转发：";
		}
		else if (action == SEND_TYPE.REPLY_ALL)
		{
			titlePre = "回复：";
		}
		else if (action == SEND_TYPE.REPLY && !getIntent().getBooleanExtra("algin", false))
		{
			titlePre = "回复：";
		}
		zhuti.setText(String.format("%s%s", titlePre, bean.getStr("SUBJECT")));
		oldZhuti = zhuti.getText().toString();

		if (hasContent)
		{
			if (getIntent().getBooleanExtra("algin", false))
			{
				String con = bean.getStr("CONTENT");
				// A reopened body that holds the marker written for new replies is split there:
				// the text above goes back into the editor, and the marker plus everything after
				// it goes to iWebView.
				if (con.contains("<!-- SEPARATOR_CONTENT -->"))
				{
					// 包含
					int index = con.indexOf("<!-- SEPARATOR_CONTENT -->");
					String top = con.substring(0, index);

					neirong.setText(Html.fromHtml(top, imgGetter, null));
					oldMailContent = con.substring(index);
					iWebView.loadDataWithBaseURL(null, oldMailContent,
							"text/html", "UTF-8", null);
					iWebView.setVisibility(View.VISIBLE);
				}
				else
				{
					// 不包含
					String str = con.replace("<br/>", "\n");
					str = getSafeHtml(str);
					str = str.replace("\n", "<br/>");
					neirong.setText(Html.fromHtml(str, imgGetter, null));
				}
			}
			else
			{
				// 签名
				neirong.setText(Html.fromHtml("<br/><br/><br/><br/>"
						+ MailSettingMgr.getMailSettingSign() + "<br/>",
						imgGetter, null));
				// New replies and forwards start with four blank lines and the signature in the
				// editor; the original mail is quoted after the marker so that the reopen path
				// above can split it there.
				oldMailContent = "<!-- SEPARATOR_CONTENT -->"
						+ getForwardHeader(bean) + bean.getStr("CONTENT");
				iWebView.loadDataWithBaseURL(null, oldMailContent,
						"text/html", "UTF-8", null);
				iWebView.setVisibility(View.VISIBLE);
			}
			// oldContent comes from the editor text after it is filled, so isSave compares against
			// what the user first saw.
			oldContent = neirong.getText().toString();
		}
		else
		{
			neirong.setText(Html.fromHtml("<br/><br/><br/><br/>"
					+ MailSettingMgr.getMailSettingSign() + "<br/>"));
		}

		if (getIntent().getBooleanExtra("algin", false))
		{
			String CC = bean.getStr("CC");
			if (!TextUtils.isEmpty(CC))
			{
				List<Bean> beanList = MailUtils.parseMailList(CC, "");
				for (Bean b : beanList)
				{
					String beanName = b.getStr("BEAN_NAME");
					String beanMail = b.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					oldCopy.add(wholeMail);
					addChildView(wholeMail, req_chao);
				}
			}
		}

		// For reply-all, the original To and CC addresses go into CC, skipping the logged-in
		// user's address and any entry already listed.
		if (action.equals(SEND_TYPE.REPLY_ALL))
		{
			String mailTo = bean.getStr("MAIL_TO");
			List<Bean> beanList = MailUtils.parseMailList(mailTo, "");

			for (Bean b : beanList)
			{
				String beanName = b.getStr("BEAN_NAME");
				String beanMail = b.getStr("BEAN_MAIL");
				String wholeMail = ping(beanName, beanMail);
				if (!beanMail.equals(EMSessionManager.getLoginInfo().getEmail())
						&& !oldCopy.contains(wholeMail))
				{
					oldCopy.add(wholeMail);
					addChildView(wholeMail, req_chao);
				}
			}

			String CC = bean.getStr("CC");
			if (!TextUtils.isEmpty(CC))
			{
				List<Bean> beanListCC = MailUtils.parseMailList(CC, "");
				for (Bean b : beanListCC)
				{
					String beanName = b.getStr("BEAN_NAME");
					String beanMail = b.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					if (!beanMail.equals(EMSessionManager.getLoginInfo().getEmail())
							&& !oldCopy.contains(wholeMail))
					{
						oldCopy.add(wholeMail);
						addChildView(wholeMail, req_chao);
					}
				}
			}
		}

		// BCC is restored only when reopening; fresh replies and forwards start with none.
		if (getIntent().getBooleanExtra("algin", false))
		{
			String BCC = bean.getStr("BCC");

			if (!TextUtils.isEmpty(BCC))
			{
				List<Bean> beanList = MailUtils.parseMailList(BCC, "");
				for (Bean b : beanList)
				{
					String beanName = b.getStr("BEAN_NAME");
					String beanMail = b.getStr("BEAN_MAIL");
					String wholeMail = ping(beanName, beanMail);
					oldMi.add(wholeMail);
					addChildView(wholeMail, req_mi);
				}
			}
		}

	}

	private void receiver(SEND_TYPE action)
	{
		String mailTo = bean.getStr("MAIL_TO");

		if (action == SEND_TYPE.REPLY_ALL)
		{
			String userName = bean.getStr("USER_NAME");
			String mailFrom = bean.getStr("MAIL_FROM");
			if (TextUtils.isEmpty(userName))
			{
				userName = mailFrom;
			}
			mailTo = mailTo + "," + userName + "<" + mailFrom + ">";
		}

		List<Bean> beanList = MailUtils.parseMailList(mailTo, "");
		for (Bean b : beanList)
		{
			String beanName = b.getStr("BEAN_NAME");
			String beanMail = b.getStr("BEAN_MAIL");
			String wholeMail = ping(beanName, beanMail);
			// With "algin" set, every address is kept; otherwise the logged-in user's own address
			// is dropped.
			if (getIntent().getBooleanExtra("algin", false)
					|| !beanMail.equals(EMSessionManager.getLoginInfo().getEmail()))
			{
				if (!oldSend.contains(wholeMail))
				{
					oldSend.add(wholeMail);
				}
				addChildView(wholeMail, req);
			}
		}

	}

	/**
	 * Reports whether anything differs from the snapshots taken in initReply; each mismatch throws
	 * to jump straight to returning true, and the importance and reply toggles are compared only
	 * when all six checks pass.
	 */
	private boolean isSave()
	{
		String nowContent = neirong.getText().toString();
		try
		{
			// Comparison is on comma-joined strings, so [A,B] against [B,A] counts as changed.
			if (!Lang.arrayJoin(oldSend, ",").equals(Lang.arrayJoin(mailToList, ",")))
			{
				throw new Throwable();// 收件人
			}
			if (!Lang.arrayJoin(oldCopy, ",").equals(Lang.arrayJoin(ccList, ",")))
			{
				throw new Throwable();// 抄送
			}
			if (!Lang.arrayJoin(oldMi, ",").equals(Lang.arrayJoin(bccList, ",")))
			{
				throw new Throwable();// 密送
			}
			if (!zhuti.getText().toString().equals(oldZhuti))
			{
				throw new Throwable();// 主题
			}
			if (!nowContent.equals(oldContent))
			{
				throw new Throwable();// 内容
			}
			// Attachments are compared by the toString forms of the two lists.
			if (!files.toString().equals(OldFileList.toString()))
			{
				throw new Throwable();// 文件
			}
		}
		catch(Throwable e)
		{
			return true;
		}
		return oldImportence != (ll_important.isSelected() ? 1 : 2)
				|| oldReply != (ll_callback.isSelected() ? 1 : 2);
	}

	@Override
	protected void absBack()
	{
		InputTools.hideInput(this);
		// Unchanged compose state closes the screen directly; otherwise a bottom menu offers to
		// delete or save the draft.
		if (isSave())
		{
			final List<CommonMenuItem> menuList = new ArrayList<>();
			menuList.add(CommonMenuItem.create("del", getString(R.string.delete_draft), 0, "red"));
			menuList.add(CommonMenuItem.create("save", getString(R.string.save_draft)));
			final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this, menuList);
			dialog.itemClick(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CommonMenuItem menu = (CommonMenuItem)v.getTag();
					if (menu != null)
					{
						if (menu.getCode().equals("del"))
						{
							// Delete only finishes the screen; nothing is written.
							finish();
						}
						else if (menu.getCode().equals("save"))
						{

							int filenum = files.size();
							Bean mailBean = getMailBean();
							// Reopening a mail from the DRAFT folder reuses newMailId, so that
							// draft is overwritten; any other case stores a new draft under a
							// fresh UUID, and FOLDER "DRAFT" and SEND_FLAG 3 are set either way.
							if (getIntent().getBooleanExtra("algin", false))
							{
								if ("DRAFT".equals(getIntent().getStringExtra("FOLDER")))
								{
									mailBean.set("MAIL_ID", newMailId).set("FOLDER", "DRAFT").set(
											"SEND_FLAG", 3);
								}
								else
								{
									mailBean = getMailBean().set("MAIL_ID", Lang.getUUID()).set("FOLDER", "DRAFT").set(
											"SEND_FLAG", 3);
								}
							}
							else
							{
								mailBean = getMailBean().set("MAIL_ID", Lang.getUUID()).set("FOLDER", "DRAFT").set("SEND_FLAG",
										3);
							}
							// FILE_FLAG is set to 1 only when at least one attachment is present.
							if (filenum > 0)
							{
								mailBean.set("FILE_FLAG", 1);
							}
							MailFactory.getMaiMgr().saveMail(mailBean);
							finish();
						}
					}
					// The dialog is dismissed after any tap, including one whose view carries no
					// menu tag.
					dialog.dismiss();
				}
			});
		}
		else
		{
			finish();
		}
	}
}
