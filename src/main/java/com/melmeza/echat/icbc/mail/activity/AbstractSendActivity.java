/*
 * Runs a mail compose screen that is subclassed for new mail, reply, forward and draft editing:
 * recipients typed, picked from local suggestions or chosen in a contact picker become tag views
 * in three FlowLayouts, and each tag's text is also kept in mailToList, ccList or bccList. Text
 * changes query the local address store into contactList, which one adapter shows in whichever of
 * the three suggestion lists belongs to the focused field. Attachments are added to files and to a
 * horizontal strip. Sending validates the three lists, builds one Bean in getMailBean and hands it
 * to the mail manager after the activity finishes. Subclasses must supply getTag, absBack,
 * initReply and getUrls.
 */
package com.melmeza.echat.icbc.mail.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity2;
import com.melmeza.echat.icbc.chatui.activity.GroupListActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.widget.FlowLayout;
import com.melmeza.echat.icbc.chatui.widget.IWebView;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.mail.adpter.SendMailAdapter;
import com.melmeza.echat.icbc.mail.service.MailFactory;
import com.melmeza.echat.icbc.mail.service.MailUtils;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.file.FileMgr;
import com.melmeza.echat.icbc.services.jobTask.TaskUtils;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.CameraHelper;
import com.melmeza.echat.icbc.utils.DateUtils;
import com.melmeza.echat.icbc.utils.FileUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.MomentsUtils;
import com.melmeza.echat.icbc.utils.StorageHelper;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderParam;
import com.melmeza.echat.icbc.utils.imageloader.ImageLoaderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractSendActivity extends BaseActivity2
{
	/**
	 * Public marker string in the form of an HTML comment; nothing in this class reads it.
	 */
	public static final String SEPARATOR_CONTENT = "<!-- SEPARATOR_CONTENT -->";

	/**
	 * String.matches needs the whole text to fit: a local part of letters, digits and ._%+-, an @,
	 * a domain, a dot and a final run of 2 to 4 letters; text in the form name<mail> never matches
	 * as a whole.
	 */
	private static final String MAIL_REG = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
	/**
	 * Passed unchanged to sendMail together with mailId; this class only ever holds the default 0
	 * here.
	 */
	protected int OPERATION_FLAG = 0;
	/**
	 * Read from the "action" intent extra in onCreate when a mailId extra is present; null for a
	 * fresh compose.
	 */
	protected SEND_TYPE action;
	protected LinearLayout ll_important, ll_callback;
	protected ImageView iv_important, iv_callback;

	public enum SEND_TYPE
	{
		REPLY, FORWARD, REPLY_ALL, EDIT
	}

	/**
	 * Checkbox on/off images loaded once in onCreate and shared by the importance and read-receipt
	 * toggles.
	 */
	private Drawable on, off;

	/** 控件start *** */

	protected ListView receList, recelist2, recelist3;

	/**
	 * Besides scrolling, it is told through add/delAllUnTouchableView which suggestion list is
	 * currently shown; every path that hides the lists also clears that registration.
	 */
	protected ScrollViewSupportListview scrollView;

	protected HorizontalScrollView file_container;

	protected View del_selected;
	protected EditText edittext;

	protected IWebView iWebView;
	// 收件人
	protected EditText query;
	// 抄送人
	protected EditText chao_song_query;
	// 密送人
	protected EditText misong_query;

	// 主题
	protected EditText zhuti;
	// 内容
	protected EditText neirong;

	protected TextView send_person_name;

	protected ScrollView receiver_scroll;

	protected TextView sendMailTo;

	private LinearLayout attach_parent;
	private ImageView attach_img;
	private TextView attach_text;

	// 选择图片
	protected LinearLayout choose_photo;
	// 拍摄图片
	protected LinearLayout take_photos;

	protected LinearLayout choose_file;
	protected LinearLayout show_make_copy;
	protected LinearLayout chaosong_container;

	protected ImageView img_add;
	protected ImageView img_add2;
	protected ImageView img_add3;

	// 收件人taglist
	protected FlowLayout flowlayout;
	// 抄送人taglist
	protected FlowLayout flowlayout2;
	// 密送人taglist
	protected FlowLayout flowlayout3;

	// 旧的收件人展示
	protected FlowLayout flowlayout4;
	// 旧的抄送人展示
	protected FlowLayout flowlayout5;
	// 旧的密送人展示
	protected FlowLayout flowlayout6;
	// 底部taglist
	protected FlowLayout flowlayout_below;

	protected View content_click;
	protected LinearLayout bottom_scoll;
	protected LinearLayout fujian_container;

	/** 控件end *** */

	/* 用来标记请求码 */
	protected int req = 123, req_chao = 124, req_mi = 125, atta = 456, delete = 999, request_delete = 789;

	/**
	 * Single backing list for the one adapter that all three suggestion ListViews share, so only
	 * one list is shown with results at a time.
	 */
	protected List<Bean> contactList = new ArrayList<Bean>();

	/** 展示下面listview展示 adapter start */
	protected SendMailAdapter adapter;

	/**
	 * Each entry is the exact string stored as the matching tag view's tag, so del can remove it
	 * by that tag; setSendTextState and checkMail read these three lists.
	 */
	protected List<String> mailToList = new ArrayList<String>();
	protected List<String> ccList = new ArrayList<String>();
	protected List<String> bccList = new ArrayList<String>();

	public abstract String getTag();

	/**
	 * Attachment beans in the order they were added; attachment views use the same bean as their
	 * tag, so removal from the strip and from this list stay paired.
	 */
	protected List<Bean> files = new ArrayList<Bean>();

	/**
	 * HTML of the quoted original mail, appended after the user's body in getMailBean.
	 */
	protected String oldMailContent = "";

	/**
	 * Id sent as MAIL_ID and given to each new attachment; onCreate keeps the draft's id when
	 * editing and otherwise creates a fresh UUID.
	 */
	protected String newMailId = "";

	/**
	 * Set only when editing a stored mail that carries REPLY_MAIL_ID; otherwise null is sent.
	 */
	protected String replyMailId;

	/**
	 * Id of the mail being replied to or forwarded; it stays empty for a new mail and for draft
	 * editing, and goes to sendMail as its own argument.
	 */
	private String mailId = "";

	/**
	 * FlowLayouts 4 to 6 receive this handler in onCreate; message 1 closes every suggestion list
	 * and clears the scroll view's registration, while message 0 is accepted and ignored.
	 */
	Handler flowLayoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
			} else if (msg.what == 1)
			{
				receList.setVisibility(View.GONE);
				recelist2.setVisibility(View.GONE);
				recelist3.setVisibility(View.GONE);
				scrollView.delAllUnTouchableView();
			}
			super.handleMessage(msg);
		}
	};

	protected abstract void absBack();

	/** 展示下面listview展示 adapter end */

	private int keyboardHeight = 0;
	/**
	 * Both keyboard fields are refreshed on every global layout pass of the container.
	 */
	private boolean keyboardIsDisplayed = false;

	/**
	 * Shared with SendMailAdapter; message 0 stretches the three lists to the screen bottom and
	 * message 13 scrolls each back to its first row. Being created as an activity field, it posts
	 * onto the UI thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 0:
				setListViewHeightBasedOnChildren(receList);
				setListViewHeightBasedOnChildren(recelist2);
				setListViewHeightBasedOnChildren(recelist3);
				break;
			case 13:
				receList.setSelection(0);
				recelist2.setSelection(0);
				recelist3.setSelection(0);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Supplies images for Html.fromHtml. A null source or any load failure yields the transparent
	 * drawable; a loaded bitmap is sized to its own width and height, because Html draws nothing
	 * for a drawable without bounds. loadImageSync blocks the calling thread until the image
	 * arrives.
	 */
	Html.ImageGetter imgGetter = new Html.ImageGetter()
	{

		@Override
		@SuppressWarnings("deprecation")
		public Drawable getDrawable(String source)
		{
			Drawable drawable = null;
			if (source == null)
			{
				drawable = getResources().getDrawable(R.drawable.trans);
			} else
			{
				try
				{
					Bitmap bitmap = ImageLoaderService.getInstance().loadImageSync(source, ImageLoaderParam.getDefaultImageParam());
					drawable = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e)
				{
					return getResources().getDrawable(R.drawable.trans);
				}
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mail);

		// Both toggles start unselected; the listeners below flip the selected state and the icon
		// together, and getMailBean reads only the selected state.
		ll_important = (LinearLayout) findViewById(R.id.ll_important);
		ll_callback = (LinearLayout) findViewById(R.id.ll_callback);
		ll_important.setSelected(false);
		ll_callback.setSelected(false);
		iv_important = (ImageView) findViewById(R.id.iv_important);
		iv_callback = (ImageView) findViewById(R.id.iv_callback);
		on = getResources().getDrawable(R.drawable.dx_checkbox_on);
		off = getResources().getDrawable(R.drawable.dx_checkbox_off);

		ll_callback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean is = ll_callback.isSelected();
				if (is)
				{
					iv_callback.setImageDrawable(off);
				} else
				{
					iv_callback.setImageDrawable(on);
				}
				ll_callback.setSelected(!is);
			}
		});

		ll_important.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean is = ll_important.isSelected();
				if (is)
				{
					iv_important.setImageDrawable(off);
				} else
				{
					iv_important.setImageDrawable(on);
				}
				ll_important.setSelected(!is);
			}
		});
		
		scrollView = (ScrollViewSupportListview) findViewById(R.id.scroll);
		iWebView = (IWebView) findViewById(R.id.content_webView);

		content_click = findViewById(R.id.content_click);
		// A tap on empty space in the container closes every suggestion list, the same work
		// flowLayoutHandler does for message 1.
		findViewById(R.id.container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				receList.setVisibility(View.GONE);
				recelist2.setVisibility(View.GONE);
				recelist3.setVisibility(View.GONE);
				scrollView.delAllUnTouchableView();
			}
		});
		// initView must run before the setHandler calls below, because it is where flowlayout4 to
		// 6 are looked up.
		initView();

		flowlayout4.setHandler(flowLayoutHandler);

		flowlayout5.setHandler(flowLayoutHandler);

		flowlayout6.setHandler(flowLayoutHandler);

		// Three start modes: with "algin" set an existing stored mail is reopened; a mailId
		// without it starts a reply or forward of that mail; with no mailId a blank mail gets a
		// fresh id.
		if (StringUtils.isNotEmpty(getIntent().getStringExtra("mailId")))
		{
			if (getIntent().getBooleanExtra("algin", false))
			{
				newMailId = getIntent().getStringExtra("mailId");
				action = (SEND_TYPE) getIntent().getSerializableExtra("action");
				initReply(newMailId);
				String folder = getIntent().getStringExtra("FOLDER");
				// Reopening from the SENT folder gets a new UUID, so sending again creates a
				// separate mail instead of reusing the sent one's id; any other folder keeps the
				// id and restores the stored REPLY_MAIL_ID.
				if ("SENT".equals(folder))
				{
					newMailId = Lang.getUUID();
				} else
				{
					Bean bean = MailFactory.getMaiMgr().getMail(newMailId);
					if (bean != null)
					{
						if (bean.isNotEmpty("REPLY_MAIL_ID"))
						{
							replyMailId = bean.getStr("REPLY_MAIL_ID");
						}
					}
				}
			} else
			{
				// mailId keeps the source mail for sendMail, while the outgoing mail always gets
				// its own new UUID.
				mailId = getIntent().getStringExtra("mailId");
				action = (SEND_TYPE) getIntent().getSerializableExtra("action");
				initReply(mailId);
				newMailId = Lang.getUUID();
			}
		} else
		{
			newMailId = Lang.getUUID();
		}
		// Called last so the send button reflects any recipients that initReply added.
		setSendTextState();
	}

	public abstract void initReply(String mailId);

	protected void addAttaPhoto()
	{
		CameraHelper.openAlbum(this);
	}

	protected void addAttaTackPhoto()
	{
		CameraHelper.openCamera(this);
	}

	/**
	 * Returns true when any address is invalid, so the send handler proceeds only on false. Each
	 * list is joined and parsed by MailUtils with a label naming the field, and || stops at the
	 * first list that fails, so at most one toast is shown.
	 */
	private boolean checkMail()
	{

		List<Bean> list, cc, bcc;
		list = MailUtils.parseMailList(Lang.arrayJoin(mailToList), getString(R.string.receiver));
		cc = MailUtils.parseMailList(Lang.arrayJoin(ccList), getString(R.string.cc));
		bcc = MailUtils.parseMailList(Lang.arrayJoin(bccList), getString(R.string.mi_song));
		return check(list) || check(cc) || check(bcc);
	}

	private boolean check(List<Bean> list)
	{
		if (list != null)
		{
			for (Bean bean : list)
			{
				String mail = bean.getStr("BEAN_MAIL");
				// An address passes if it fits MAIL_REG or contains "/", the same rule
				// addChildView uses to colour a tag blue.
				if (!mail.matches(MAIL_REG) && !mail.contains("/"))
				{
					ToastUtils.shortMsg(bean.getStr("BEAN_FROM") + "输入邮箱不合法");
					return true;
				}
			}
		}
		return false;
	}

	protected void initView()
	{
		setBarTitle(getString(R.string.write_mail));

		setBarRightText(R.string.hybirdtext_send, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputTools.hideInput(AbstractSendActivity.this);

				// finish() comes first; runOnUiThread then runs the send at once because this
				// click already runs on the UI thread, so sending starts while the screen is
				// closing and the result is reported only by toast or notification.
				if (!checkMail())
				{
					finish();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							MailFactory.getMaiMgr().sendMail(getMailBean(), AbstractSendActivity.this, mailId, OPERATION_FLAG, new CmdCallback()
							{
								@Override
								public void onSuccess(OutBean outBean)
								{
									showShortMsg("发送成功");

								}

								@Override
								public void onError(OutBean outBean)
								{
									// On failure a notification opens OutBoxMailActivity when
									// tapped, and two toasts give the server's error and the
									// outbox folder name.
									Intent intent = new Intent(EChatApp.applicationContext, OutBoxMailActivity.class);
									PendingIntent pendingIntent = PendingIntent.getActivity(EChatApp.applicationContext, 0, intent, 0);
									final NotificationManager manager = (NotificationManager) AbstractSendActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
									Notification notification = new Notification.Builder(AbstractSendActivity.this)
											// 设置小图标
											.setSmallIcon(R.drawable.app_icon)
											// 设置状态栏内的提示
											.setTicker(AbstractSendActivity.this.getString(R.string.send_failed))
											// 设置点击通知后打开的页面
											.setContentIntent(pendingIntent)
											// 设置下拉列表里的通知栏标题
											.setContentTitle(AbstractSendActivity.this.getString(R.string.send_failed))
											// 设置下拉列表里的通知栏内容
											.setContentText(AbstractSendActivity.this.getString(R.string.send_failed_message))
											.getNotification();
									notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
									notification.flags = Notification.FLAG_AUTO_CANCEL;
									notification.defaults = Notification.DEFAULT_VIBRATE;
									manager.notify(1, notification);

									showShortMsg(outBean.getRealErrorMsg());
									showShortMsg(String.format("%s%s%s", getString(R.string.left_tip), MailUtils.getFolderName("OUTBOX"), getString(R.string.right_tip)));
								}
							});
						}
					});
				}
			}
		});

		fujian_container = (LinearLayout) findViewById(R.id.con);
		choose_file = (LinearLayout) findViewById(R.id.choose_file);

		choose_photo = (LinearLayout) findViewById(R.id.choose_photo);
		take_photos = (LinearLayout) findViewById(R.id.take_photos);

		choose_photo.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				addAttaPhoto();
			}
		});

		take_photos.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				addAttaTackPhoto();
			}
		});

		choose_file.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showFileChooser();
			}
		});

		flowlayout = (FlowLayout) findViewById(R.id.flowlayout);
		flowlayout2 = (FlowLayout) findViewById(R.id.flowlayout2);
		flowlayout3 = (FlowLayout) findViewById(R.id.flowlayout3);

		flowlayout4 = (FlowLayout) findViewById(R.id.flowlayout4);
		flowlayout5 = (FlowLayout) findViewById(R.id.flowlayout5);
		flowlayout6 = (FlowLayout) findViewById(R.id.flowlayout6);
		flowlayout_below = (FlowLayout) findViewById(R.id.bottom_taglist);

		img_add = (ImageView) findViewById(R.id.img_add);
		img_add2 = (ImageView) findViewById(R.id.img_add2);
		img_add3 = (ImageView) findViewById(R.id.img_add3);

		receList = (ListView) findViewById(R.id.receiverList);
		recelist2 = (ListView) findViewById(R.id.receiverList2);
		recelist3 = (ListView) findViewById(R.id.receiverList3);
		query = (EditText) findViewById(R.id.receiver_edittext);
		chao_song_query = (EditText) findViewById(R.id.receiver_edittext2);
		misong_query = (EditText) findViewById(R.id.receiver_edittext3);

		zhuti = (EditText) findViewById(R.id.theme_edittext);
		neirong = (EditText) findViewById(R.id.content);

		send_person_name = (TextView) findViewById(R.id.send_person_name);

		sendMailTo = (TextView) findViewById(R.id.sendMailTo);

		attach_parent = (LinearLayout) findViewById(R.id.attach_parent);

		attach_img = (ImageView) findViewById(R.id.attach_img);

		attach_text = (TextView) findViewById(R.id.attach_text);

		chaosong_container = (LinearLayout) findViewById(R.id.chaosong_container);

		bottom_scoll = (LinearLayout) findViewById(R.id.bottom_scoll);

		file_container = (HorizontalScrollView) findViewById(R.id.file_container);
		receiver_scroll = (ScrollView) findViewById(R.id.receiver_scroll);

		show_make_copy = (LinearLayout) findViewById(R.id.show_make_copy);

		show_make_copy.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				show_make_copy.setVisibility(View.GONE);
				chao_song_query.requestFocus();
				chaosong_container.setVisibility(View.VISIBLE);
			}
		});

		send_person_name.setText(EMSessionManager.getLoginInfo().getEmail());

		// Hint text for the collapsed row; the focus listener puts the same text back when it
		// collapses the cc/bcc area again.
		sendMailTo.setText("抄送/密送，重要性，回执");

		adapter = new SendMailAdapter(this, 0, contactList, handler);

		// One footer view is inflated and added to all three lists. It holds a row that starts a
		// remote search and a no-data row; refreshRecelist writes the typed text into it.
		foot = View.inflate(this, R.layout.footview, null);
		searchView = foot.findViewById(R.id.row_search);
		searchView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only one suggestion list is shown at a time, so the visible one tells which
				// field's text to send to search.
				if (receList.getVisibility() == View.VISIBLE)
					search(query.getText().toString());
				else if (recelist2.getVisibility() == View.VISIBLE)
					search(chao_song_query.getText().toString());
				else if (recelist3.getVisibility() == View.VISIBLE)
					search(misong_query.getText().toString());
			}
		});
		noDataFoot = foot.findViewById(R.id.no_data);
		noDataFoot.setVisibility(View.GONE);
		receList.addFooterView(foot);
		recelist2.addFooterView(foot);
		recelist3.addFooterView(foot);

		receList.setAdapter(adapter);
		recelist2.setAdapter(adapter);
		recelist3.setAdapter(adapter);

		// Tapping outside the footer's own rows closes whichever suggestion list is open.
		foot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (receList.getVisibility() == View.VISIBLE)
					receList.setVisibility(View.GONE);
				if (recelist2.getVisibility() == View.VISIBLE)
					recelist2.setVisibility(View.GONE);
				if (recelist3.getVisibility() == View.VISIBLE)
					recelist3.setVisibility(View.GONE);
			}
		});

		query.addTextChangedListener(tw);
		chao_song_query.addTextChangedListener(tw);
		misong_query.addTextChangedListener(tw);

		query.setOnKeyListener(okl);
		chao_song_query.setOnKeyListener(okl);
		misong_query.setOnKeyListener(okl);

		query.setOnFocusChangeListener(listener);
		chao_song_query.setOnFocusChangeListener(listener);
		misong_query.setOnFocusChangeListener(listener);

		receList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 如果是选择的点击事件，则不触发
				if (position == adapter.getCount())
				{
					return;
				}
				// With the footer at position adapter.getCount(), every other position maps
				// directly into contactList. An empty NAME falls back to the e-mail, giving a tag
				// such as M<M>.
				Bean par = contactList.get(position);
				String s = par.getStr("NAME");

				if (mailToList.contains(s))
				{
					return;

				}
				if (StringUtils.isEmpty(s))
				{
					s = par.getStr("EMAIL");
				}
				// ping formats name and address as name<mail>, which addChildView later splits
				// back into tag text and address.
				String mail = ping(s, par.getStr("EMAIL"));
				addChildView(mail, req);
			}
		});

		recelist2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 如果是选择的点击事件，则不触发
				if (position == adapter.getCount())
				{
					return;
				}
				Bean par = contactList.get(position);
				String s = par.getStr("NAME");
				if (ccList.contains(s))
				{
					return;
				}
				String mail = ping(s, par.getStr("EMAIL"));
				addChildView(mail, req_chao);
			}
		});

		recelist3.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 如果是选择的点击事件，则不触发
				if (position == adapter.getCount())
				{
					return;
				}
				Bean par = contactList.get(position);
				String s = par.getStr("NAME");
				if (bccList.contains(s))
				{
					return;
				}
				String mail = ping(s, par.getStr("EMAIL"));
				addChildView(mail, req_mi);
			}
		});

		// The three add icons open the contact picker with different request codes, and
		// onActivityResult uses that code to pick the target list.
		img_add.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputTools.hideInput(AbstractSendActivity.this);
				goTo(req);
			}
		});

		img_add2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputTools.hideInput(AbstractSendActivity.this);
				goTo(req_chao);
			}
		});

		img_add3.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputTools.hideInput(AbstractSendActivity.this);
				goTo(req_mi);
			}
		});

		// Toggles the attachment panel; attach_parent's selected state is what the layout listener
		// uses to restore the panel after the keyboard closes.
		attach_parent.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputTools.hideInput(AbstractSendActivity.this);
				if (fujian_container.getVisibility() == View.VISIBLE)
				{

					fujian_container.setVisibility(View.GONE);
					attach_parent.setSelected(false);
					attach_img.setImageResource(R.drawable.icon_attachbtn_paperclip_active);
					attach_text.setTextColor(getResources().getColor(R.color.app_color_red));
				} else
				{
					fujian_container.setVisibility(View.VISIBLE);
					attach_parent.setSelected(true);
					attach_img.setImageResource(R.drawable.icon_attachbtn_paperclip_white);
					attach_text.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});

		// Compares the root view height with the container height on every layout pass to guess
		// whether the soft keyboard is open.
		final LinearLayout container = (LinearLayout) findViewById(R.id.container);
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// r will be populated with the coordinates of your view that
				// area still visible.
				int heightDiff = container.getRootView().getHeight() - container.getHeight();
				Log.i("sendMailActivity", "" + heightDiff);
				// Example: root 1920 px and container 1100 px give 820, so the attachment panel is
				// hidden and keyboardIsDisplayed is true; a gap of 100 px or less restores the
				// panel only if it was toggled on.
				if (heightDiff > 100)
				{
					// if more than 100 pixels, its probably a keyboard...
					fujian_container.setVisibility(View.GONE);
					keyboardIsDisplayed = true;
				} else
				{
					fujian_container.setVisibility(attach_parent.isSelected() ? View.VISIBLE : View.GONE);
					keyboardIsDisplayed = false;
				}
				Rect r = new Rect();
				container.getWindowVisibleDisplayFrame(r);
				int screenHeight = container.getRootView().getHeight();
				// Screen height minus the visible frame height; with a 1920 px root and a visible
				// frame from 0 to 1100 this is 820.
				keyboardHeight = screenHeight - (r.bottom - r.top);
				setSendTextState();
			}
		});

	}

	/**
	 * Searches the remote address book for the typed text and shows a loading dialog until either
	 * callback runs.
	 */
	public void search(String findStr)
	{
		showLoadingDlg(null);
		OrgAddressMgr.searchMail(findStr, new CmdCallback()
		{

			@Override
			public void onSuccess(final OutBean outBean)
			{
				cancelLoadingDlg();
				try
				{
					// The list change is posted to handler so it runs on the UI thread whatever
					// thread called back.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							contactList.clear();
							contactList.addAll(outBean.getDataList());
							adapter.notifyDataSetChanged();
							// With results the whole footer is hidden; with none the footer stays
							// and swaps its search row for the no-data row.
							if (adapter.getCount() > 0)
							{
								foot.setVisibility(View.GONE);
							} else
							{
								noDataFoot.setVisibility(View.VISIBLE);
								searchView.setVisibility(View.GONE);
							}
						}
					});
				} catch (Exception e)
				{
					showShortMsg("崩了");
				}
			}

			@Override
			public void onError(final OutBean outBean)
			{
				cancelLoadingDlg();
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ToastUtils.shortMsg(outBean.getRealErrorMsg());
					}
				});
			}
		});

	}

	private View foot;
	private View searchView, noDataFoot;
	private ListView activeReceList;

	TextWatcher tw = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The focused field decides which suggestion list is updated. If none of the three has
			// focus, the previous value of activeReceList is reused and may still be null.
			if (query.hasFocus())
			{
				activeReceList = receList;
			} else if (chao_song_query.hasFocus())
			{
				activeReceList = recelist2;
			} else if (misong_query.hasFocus())
			{
				activeReceList = recelist3;
			}
			// Clearing the field hides the active list; any non-empty text, or an empty one with
			// no list chosen yet, goes through refreshRecelist.
			if (StringUtils.isEmpty(s.toString()) && activeReceList != null)
			{
				activeReceList.setVisibility(View.GONE);
			} else
			{
				refreshRecelist(s, activeReceList);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Any edit to a field that already holds text clears a highlighted tag first, so
			// typing cancels the pending tag deletion.
			if (StringUtils.isNotEmpty(s.toString()))
			{
				recover();
			}

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Runs after each edit so the send button state stays in step with the recipient
			// lists.
			setSendTextState();
		}

	};

	/**
	 * Fills contactList from the local address store for the lower-cased text and shows the given
	 * list, which handler message 0 then sizes to the screen bottom.
	 */
	public void refreshRecelist(CharSequence s, View receListView)
	{
		if (foot != null)
		{
			TextView tex = (TextView) foot.findViewById(R.id.dept_item_person);
			tex.setText(s.toString());
		}
		List<Bean> localList = new OrgAddrDao().search(s.toString().toLowerCase());
		if (StringUtils.isNotEmpty(s.toString()))
		{
			receListView.setVisibility(View.VISIBLE);
			handler.sendEmptyMessage(0);
		} else
		{
			receList.setVisibility(View.GONE);
			recelist2.setVisibility(View.GONE);
			recelist3.setVisibility(View.GONE);
			scrollView.delAllUnTouchableView();
		}
		// Local results are deduplicated by EMAIL, keeping the first hit: results with e-mails X,
		// Y, X show only X and Y.
		contactList.clear();
		ArrayList<String> mail = new ArrayList<String>();
		for (int i = 0; i < localList.size(); i++)
		{
			if (!mail.contains(localList.get(i).getStr("EMAIL")))
			{
				contactList.add(localList.get(i));
				mail.add(localList.get(i).getStr("EMAIL"));
			}
		}
		adapter.notifyDataSetChanged();
		// Each local refresh resets the footer to its search row, undoing what a remote search
		// with no hits set.
		noDataFoot.setVisibility(View.GONE);
		searchView.setVisibility(View.VISIBLE);
		foot.setVisibility(View.VISIBLE);
		// Only the list just shown stays registered as untouchable on the scroll view.
		scrollView.delAllUnTouchableView();
		scrollView.addUnTouchableView(receListView);
	}

	/**
	 * Enter commits the current field's text as a tag unless that exact string is already in its
	 * list. The key is consumed either way, so the field never receives a newline.
	 */
	View.OnKeyListener okl = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				String s = "";
				boolean contain_or_not = false;
				int sign = 0;
				switch (v.getId())
				{
				case R.id.receiver_edittext:
					s = query.getText().toString();
					contain_or_not = mailToList.contains(s);
					sign = req;
					break;
				case R.id.receiver_edittext2:
					s = chao_song_query.getText().toString();
					contain_or_not = ccList.contains(s);
					sign = req_chao;
					break;
				case R.id.receiver_edittext3:
					s = misong_query.getText().toString();
					contain_or_not = bccList.contains(s);
					sign = req_mi;
					break;

				default:
					break;
				}
				if (!contain_or_not)
					addChildView(s, sign);
				return true;
			}
			return false;
		}

	};

	/**
	 * The view's on-screen position is compared with the event's x and y; a point on the edge
	 * counts as inside.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev)
	{
		int[] location = new int[2];

		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];

		if (ev.getX() < x || ev.getX() > (x + view.getWidth()) || ev.getY() < y || ev.getY() > (y + view.getHeight()))
		{
			return false;
		} else
		{
			return true;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean ret = false;
		// Handles a down event in two ways. Inside a suggestion list or flowlayout4 to 6 the event
		// goes straight to the window and then onTouchEvent, skipping the activity's own dispatch.
		// Elsewhere, text left in each field is first turned into a tag and the event is
		// dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// 按下位置不在候选列表和原收件人区域内时，把输入框中未提交的文字转为标签
			if (inRangeOfView(receList, ev) || inRangeOfView(recelist2, ev) || inRangeOfView(recelist3, ev) || inRangeOfView(flowlayout4, ev) || inRangeOfView(flowlayout5, ev) || inRangeOfView(flowlayout6, ev))
			{
				ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
			} else
			{
				check(query, req);
				check(chao_song_query, req_chao);
				check(misong_query, req_mi);
				ret = super.dispatchTouchEvent(ev);
			}
		} else
		{
			ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}

		return ret;
	}

	/**
	 * Turns leftover text into a tag; empty fields are left alone.
	 */
	private void check(EditText query, int req)
	{
		if (StringUtils.isNotEmpty(query.getText().toString()))
		{
			addChildView(query.getText().toString(), req);
		}
	}

	/**
	 * Scrolls scrollView to the focused view's screen x minus 20 dp and its screen y; a focused
	 * view is required.
	 */
	private void scroll()
	{
		int[] location = new int[2];
		View edittext = getCurrentFocus();
		edittext.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		scrollView.scrollTo(x - MomentsUtils.dip2px(this, 20), y);
	}

	View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Any focus change first clears a highlighted tag.
			if (del_selected != null)
			{
				recover();
			}

			// Text left in each of the three fields is committed as a tag on any focus change, not
			// only for the field that changed.
			if (StringUtils.isNotEmpty(query.getText().toString()))
			{
				addChildView(query.getText().toString(), req);
			}
			if (StringUtils.isNotEmpty(chao_song_query.getText().toString()))
			{
				addChildView(chao_song_query.getText().toString(), req_chao);
			}
			if (StringUtils.isNotEmpty(misong_query.getText().toString()))
			{
				addChildView(misong_query.getText().toString(), req_mi);
			}
			// The add icon next to a field is visible only while that field has focus; INVISIBLE
			// keeps its space in the layout.
			if (v.getId() == query.getId())
			{
				img_add.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			} else if (v.getId() == chao_song_query.getId())
			{
				img_add2.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			} else if (v.getId() == misong_query.getId())
			{
				img_add3.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			}
			// When neither cc nor bcc has focus the expand row returns, and the cc/bcc area
			// collapses only if both flowlayout2 and flowlayout3 hold fewer than three children.
			if (!chao_song_query.hasFocus() && !misong_query.hasFocus())
			{
				show_make_copy.setVisibility(View.VISIBLE);
				if (flowlayout2.getChildCount() < 3 && flowlayout3.getChildCount() < 3)
				{
					sendMailTo.setText("抄送/密送，重要性，回执");
					chaosong_container.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Sets the list height to the display height minus the list's current top: a 1920 px display
	 * and a list at y 400 give 1520 px, so the list reaches the screen bottom.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView)
	{

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height - (Math.round(listView.getY()));
		listView.setLayoutParams(params);

	}

	protected Bean getMailBean()
	{
		String content;
		// The plain-text body becomes HTML: "a b\nc" turns into "a&nbsp;b<br/>c", with tabs also
		// turned into &nbsp;. The quoted original in oldMailContent is appended unchanged.
		content = neirong.getText().toString().replaceAll("\n", "<br/>").replaceAll(" ", "&nbsp;").replaceAll("\t", "&nbsp;");
		content = content + oldMailContent;
		// The summary is the raw body with line breaks turned into spaces, without the quote or
		// HTML escaping.
		String summary = neirong.getText().toString().replaceAll("\n", " ");

		// MAIL_TO, CC and BCC are the joined tag strings in their name<mail> form, and the
		// attachment list is passed as the files list itself.
		Bean bean = new Bean().set("SUBJECT", zhuti.getText().toString())
				.set("CONTENT", content)
				.set("SUMMARY", summary)
				.set("MAIL_FROM", EMSessionManager.getLoginInfo().getEmail())
				.set("MAIL_TO", Lang.arrayJoin(mailToList))
				.set("CC", Lang.arrayJoin(ccList))
				.set("BCC", Lang.arrayJoin(bccList))
				.set("SEND_TIME", DateUtils.getCurrentTime(null))
				.set("S_ATIME", DateUtils.getCurrentTime(null))
				.set("USER_NAME", MomentsUtils.getUserName())
				.set("USER_CODE", MomentsUtils.getUserCode())
				.set("SSIC_ID", EMSessionManager.getLoginInfo().getLoginName())
				.set("RECEIVE_TIME", DateUtils.getCurrentTime(null))
				.set("FILE_LIST", files)
				.set("MAIL_ID", newMailId).set("SEND_FLAG", 3)
				.set("S_FLAG", 1)
				.set("REPLY_MAIL_ID", replyMailId)
				.set("IMPORTANCE", ll_important.isSelected() ? 1 : 2)
				.set("REPLY_SIGN", ll_callback.isSelected() ? 1 : 2);
		return bean;
	}

	/**
	 * Restores the normal blue or red background of the highlighted tag from its Boolean tag, set
	 * in addChildView, and then clears the selection.
	 */
	protected void recover()
	{
		if (del_selected != null)
		{
			Button button = (Button) del_selected.findViewById(R.id.receiver_tag);
			boolean islegal = (Boolean) (button.getTag());

			if (islegal)
			{
				button.setBackgroundResource(R.drawable.receiver_normal_blue);
			} else
			{
				button.setBackgroundResource(R.drawable.receiver_normal_red);
			}
			goToEdit();
		}
	}

	/**
	 * Clears the selection and brings back the cursor that mark hid.
	 */
	protected void goToEdit()
	{
		del_selected = null;
		if (edittext != null)
			edittext.setCursorVisible(true);
	}

	protected void showButtonContect()
	{
		Intent intent = new Intent(this, PersonDetailActivity.class);
		// The detail screen gets the tag's full name<mail> text; if it returns result code
		// request_delete under request delete, onActivityResult removes the tag.
		intent.putExtra("MAIL_COMPLETE", del_selected.getTag().toString());
		startActivityForResult(intent, delete);
	}

	/**
	 * Highlights a tag for deletion. Tapping the tag that is already highlighted opens its detail
	 * screen instead, and any other highlighted tag is restored first. The owning field's cursor
	 * is hidden and remembered in edittext so goToEdit can show it again.
	 */
	protected void mark(FlowLayout flowLayout, View tagView)
	{
		Button button = (Button) tagView.findViewById(R.id.receiver_tag);
		boolean islegal = (Boolean) (button.getTag());

		if (del_selected != null && del_selected == tagView)
		{
			showButtonContect();
		} else
		{
			recover();
		}
		if (islegal)
		{
			button.setBackgroundResource(R.drawable.receiver_press_blue);
		} else
		{
			button.setBackgroundResource(R.drawable.receiver_press_red);
		}
		del_selected = tagView;
		if (flowLayout.getId() == flowlayout.getId())
		{
			query.setCursorVisible(false);
			edittext = query;
		} else if (flowLayout.getId() == flowlayout2.getId())
		{
			chao_song_query.setCursorVisible(false);
			edittext = chao_song_query;
		} else if (flowLayout.getId() == flowlayout3.getId())
		{
			misong_query.setCursorVisible(false);
			edittext = misong_query;
		}

	}

	/**
	 * With a tag already highlighted it is deleted. Otherwise the last tag, at getChildCount() - 2
	 * because tags are always inserted before the final child, is highlighted, unless flag says
	 * the field still holds text. Returns whether a tag was deleted.
	 */
	protected boolean KeyEventDel(FlowLayout flowLayout, boolean flag)
	{
		boolean success = false;
		if (del_selected != null)
		{ // 删除数据
			del(flowLayout, del_selected);
			goToEdit();
			success = true;
		} else
		{
			View last_item = flowLayout.getChildAt(flowLayout.getChildCount() - 2);
			if (!flag)
				mark(flowLayout, last_item);
		}
		return success;

	}

	/**
	 * Delete acts in two steps on an empty field: the first press highlights the last tag and the
	 * second removes it. With text present the press first clears a highlighted tag; with no tag
	 * highlighted the text is edited normally. Tag handling needs more than two children in the
	 * layout.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_DEL)
		{
			if (query.hasFocus())
			{
				if (StringUtils.isNotEmpty(query.getText().toString()))
				{
					flag = true;
					if (del_selected != null)
					{
						recover();
						return true;
					}
				}
				if (flowlayout.getChildCount() > 2)
					KeyEventDel(flowlayout, flag);
			} else if (chao_song_query.hasFocus())
			{
				if (StringUtils.isNotEmpty(chao_song_query.getText().toString()))
				{
					flag = true;
					if (del_selected != null)
					{
						recover();
						return true;
					}
				}
				if (flowlayout2.getChildCount() > 2)
					KeyEventDel(flowlayout2, flag);
			} else if (misong_query.hasFocus())
			{
				if (StringUtils.isNotEmpty(misong_query.getText().toString()))
				{
					flag = true;
					if (del_selected != null)
					{
						recover();
						return true;
					}
				}
				if (flowlayout3.getChildCount() > 2)
					KeyEventDel(flowlayout3, flag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes to the subclass's absBack, and super.onKeyDown still runs for the same
			// key.
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected String ping(String name, String mail)
	{
		return String.format("%s<%s>", name, mail);
	}

	/**
	 * 聚焦所点区域对应的输入框并弹出输入法
	 */
	public void edit(View v)
	{
		// A pending tag highlight is cleared before focus moves.
		recover();
		if (v.getId() == flowlayout4.getId())
		{
			query.requestFocus();
			if (StringUtils.isNotEmpty(query.getText().toString()))
				query.setSelection(query.getText().toString().length());
		} else if (v.getId() == flowlayout5.getId())
		{
			chao_song_query.requestFocus();
			if (StringUtils.isNotEmpty(chao_song_query.getText().toString()))
				chao_song_query.setSelection(chao_song_query.getText().toString().length());
		} else if (v.getId() == flowlayout6.getId())
		{
			misong_query.requestFocus();
			if (StringUtils.isNotEmpty(misong_query.getText().toString()))
				misong_query.setSelection(misong_query.getText().toString().length());
		}
		InputTools.showInput(this);
	}

	// 打开联系人选择页面，req 为返回时的请求码
	protected void goTo(int req)
	{
		// The extras configure the shared user picker; onActivityResult reads its parallel ids,
		// USER_EMAIL and names lists under the same request code.
		Intent aintent = new Intent(this, UserSelectorActivity.class);
		aintent.putExtra("DISPLAY_TYPE", 1);
		aintent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME_YES);
		aintent.putExtra("title", getString(R.string.choose_please));
		aintent.putExtra("isShowNewOrg", true);
		aintent.putExtra("invite", 2);
		aintent.putExtra("email", true);
		startActivityForResult(aintent, req);
	}

	/**
	 * 添加子控件 <br>
	 * 若传入的名字中带有/则直接显示蓝色
	 */
	public void addChildView(String s, int diff)
	{
		// Rejects empty text and text already in the target list (with a toast), then adds it to
		// that list before any view is built. A diff other than req, req_chao or req_mi adds the
		// string to no list and attaches no view.
		if (StringUtils.isEmpty(s))
		{
			return;
		}
		if (diff == req)
		{
			if (mailToList.contains(s))
			{
				showShortMsg(getString(R.string.person_exist));
				return;
			} else
			{
				mailToList.add(s);
			}
		} else if (diff == req_chao)
		{
			if (ccList.contains(s))
			{
				showShortMsg(getString(R.string.person_exist));
				return;
			} else
			{
				ccList.add(s);
			}
		} else if (diff == req_mi)
		{
			if (bccList.contains(s))
			{
				showShortMsg(getString(R.string.person_exist));
				return;
			} else
			{
				bccList.add(s);
			}
		}
		// Tag text and address are split: a bare address is used for both; "N<M>" gives name N and
		// mail M; "N<M" without the closing bracket also gives M; text with no "<" is used for
		// both.
		boolean isPlainAddress = s.matches(MAIL_REG);
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (isPlainAddress)
		{
			hashMap.put("name", s);
			hashMap.put("mail", s);
		} else
		{
			if (StringUtils.isNotEmpty(s))
			{
				int index = s.indexOf("<");
				if (index == -1)
				{
					hashMap.put("name", s);
					hashMap.put("mail", s);
				} else
				{

					String st = s.substring(0, index);
					String en = s.substring(index + 1, s.endsWith(">") ? s.length() - 1 : s.length());
					hashMap.put("name", st);
					hashMap.put("mail", en);
				}
			}
		}

		View item = View.inflate(this, R.layout.receivertag, null);
		final Button button = (Button) item.findViewById(R.id.receiver_tag);
		button.setText(hashMap.get("name"));
		String mail = hashMap.get("mail");
		// Tags whose address fits MAIL_REG or contains "/" are blue and tagged true, others red
		// and tagged false; recover and mark read this Boolean. The view's own tag is always the
		// full original string s.
		if (mail.matches(MAIL_REG) || (mail.contains("/")))// 根据正则判断正常或者非法
		{
			button.setBackgroundResource(R.drawable.receiver_normal_blue);
			button.setTag(true);
			item.setTag(s);
		} else
		{
			button.setBackgroundResource(R.drawable.receiver_normal_red);
			button.setTag(false);
			item.setTag(s);
		}
		if (diff == req)
		{
			item.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					query.requestFocus();
					mark(flowlayout, v);
				}
			});
			// Inserting at getChildCount() - 1 keeps the layout's last child at the end, which
			// KeyEventDel relies on to find the newest tag.
			flowlayout.addView(item, flowlayout.getChildCount() - 1);
			receList.setVisibility(View.GONE);
			scrollView.delAllUnTouchableView();

			try
			{
				// Clearing the field triggers the text watcher, which hides the now-empty
				// suggestion list.
				query.setText("");
			} catch (Exception e)
			{

			}
		}
		if (diff == req_chao)
		{
			item.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					chao_song_query.requestFocus();
					mark(flowlayout2, v);
				}
			});
			flowlayout2.addView(item, flowlayout2.getChildCount() - 1);
			recelist2.setVisibility(View.GONE);
			scrollView.delAllUnTouchableView();

			try
			{
				chao_song_query.setText("");
				chao_song_query.hasFocus();
			} catch (Exception e)
			{

			}
		}
		if (diff == req_mi)
		{
			item.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					misong_query.requestFocus();
					mark(flowlayout3, v);
				}
			});
			flowlayout3.addView(item, flowlayout3.getChildCount() - 1);
			recelist3.setVisibility(View.GONE);
			scrollView.delAllUnTouchableView();

			try
			{
				misong_query.setText("");
				misong_query.hasFocus();

			} catch (Exception e)
			{

			}
		}
	}

	/**
	 * Public list filled elsewhere; addPic adds each entry as an attachment in order and does
	 * nothing when it is null.
	 */
	public ArrayList<String> urls = new ArrayList<String>();

	public abstract ArrayList<String> getUrls();

	public void addPic()
	{
		if (urls != null)
			for (int i = 0; i < urls.size(); i++)
			{
				addAttach(urls.get(i));
			}
	}

	/**
	 * 删除控件
	 */
	protected void del(FlowLayout flow, View v)
	{
		// The list entry is removed by the view's tag string, matched to the list by the layout's
		// id; the view is removed even when it has no tag.
		if (v.getTag() != null)
		{
			if (flow.getId() == flowlayout.getId())
			{
				mailToList.remove(v.getTag().toString());
			} else if (flow.getId() == flowlayout2.getId())

			{
				ccList.remove(v.getTag().toString());
			} else if (flow.getId() == flowlayout3.getId())
			{
				bccList.remove(v.getTag().toString());
			}
		}
		flow.removeView(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Picker results come as lists matched by index: names.get(i) and emails.get(i) become
		// "name<mail>" for each of the ids. A name already in the list is skipped here, and
		// addChildView also rejects an identical full string.
		if (requestCode == req && resultCode == RESULT_OK)
		{
			List<String> ids = data.getStringArrayListExtra("ids");
			List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
			List<String> names = data.getStringArrayListExtra("names");

			if (ids.size() > 0)
			{
				for (int i = 0; i < ids.size(); i++)
				{

					String name = names.get(i);
					if (!mailToList.contains(name))
					{
						String mail = ping(name, emails.get(i));
						addChildView(mail, req);
					}
				}
			}
		}

		if (requestCode == req_chao && resultCode == RESULT_OK)
		{
			List<String> ids = data.getStringArrayListExtra("ids");
			List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
			List<String> names = data.getStringArrayListExtra("names");

			if (ids.size() > 0)
			{
				for (int i = 0; i < ids.size(); i++)
				{

					String name = names.get(i);

					if (!ccList.contains(name))
					{
						String mail = (ping(name, emails.get(i)));
						addChildView(mail, req_chao);
					}
				}
			}
		}

		if (requestCode == delete && resultCode == request_delete)
		{
			if (del_selected != null)
			{
				// The highlighted tag's parent is the FlowLayout it was added to, so del updates
				// the right recipient list.
				del(((FlowLayout) (del_selected.getParent())), del_selected);
			}
		}
		if (requestCode == req_mi && resultCode == RESULT_OK)
		{
			List<String> ids = data.getStringArrayListExtra("ids");
			List<String> emails = data.getStringArrayListExtra("USER_EMAIL");
			List<String> names = data.getStringArrayListExtra("names");
			if (ids.size() > 0)
			{
				for (int i = 0; i < ids.size(); i++)
				{

					String name = names.get(i);

					if (!bccList.contains(name))
					{
						String mail = (ping(name, emails.get(i)));
						addChildView(mail, req_mi);
					}
				}
			}
		}

		// The file chooser returns a content URI, which is passed on as a string path.
		if (requestCode == atta && resultCode == RESULT_OK)
		{
			Uri uri = data.getData();
			addAttach(uri.toString());
		}
		// Request codes 1111 and 1112 are handled by reading a path from CameraHelper, the first
		// from its camera path and the second from the returned intent.
		if (requestCode == 1111 && resultCode == RESULT_OK)
		{
			addAttach(CameraHelper.getCameraFilePath());
		}
		if (requestCode == 1112 && resultCode == RESULT_OK)
		{
			addAttach(CameraHelper.getAlbumFilePath(AbstractSendActivity.this, data));
		}

	}

	protected void addAttach(String filePath)
	{

		// files.size() + 1 is passed with the mail id, so the third attachment added gets 3.
		Bean fileBean = FileMgr.getMailFileFromPath(filePath, newMailId, files.size() + 1);
		addAttachView(fileBean);
	}

	protected void addAttachView(final Bean fileBean)
	{
		// The bean is added to files before the view exists; both delete paths remove it again
		// through the view's tag, which is this same bean.
		files.add(fileBean);

		final View item = View.inflate(AbstractSendActivity.this, R.layout.activity_sendmail_gallery_item, null);

		ImageView imageView = (ImageView) item.findViewById(R.id.file_img);
		TextView fileDel = (TextView) item.findViewById(R.id.file_del);
		fileDel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				bottom_scoll.removeView(item);
				files.remove(item.getTag());
				gaugeLength();
			}
		});

		TextView filename = (TextView) item.findViewById(R.id.file_name);
		filename.setText(fileBean.getStr("FILE_NAME"));
		TextView filesize = (TextView) item.findViewById(R.id.file_size);
		filesize.setText(StorageHelper.getInstance().getFormatSize(fileBean.getLong("FILE_SIZE")));
		item.setTag(fileBean);

		item.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View vv)
			{
				// Every attachment offers delete, and files whose suffix FileUtils calls an image
				// also offer a preview.
				List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
				menuList.add(CommonMenuItem.create("del", getString(R.string.delete)));
				String suffix = FileUtils.getFileSuffix(fileBean.getStr("FILE_NAME"));
				if (FileUtils.isImage(suffix))
				{
					menuList.add(CommonMenuItem.create("preview", getString(R.string.preview)));
				}
				final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(AbstractSendActivity.this, menuList);
				dialog.itemClick(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						switch (menuItem.getCode())
						{
						case "del":
							bottom_scoll.removeView(vv);
							files.remove(item.getTag());
							gaugeLength();
							break;
						case "preview":
							FileUtils.openImage(AbstractSendActivity.this, FileMgr.getUrlFormBean(fileBean, "800"));
							break;
						}
					}
				});
			}
		});

		// The count badge is updated before the view is added, and the scroll to the right edge is
		// posted so it runs after the new item has been laid out.
		gaugeLength();
		bottom_scoll.addView(item);
		file_container.post(new Runnable()
		{
			public void run()
			{
				file_container.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});

		String suffix = FileUtils.getFileSuffix(fileBean.getStr("FILE_NAME"));
		// Images show a thumbnail from a URL built with "200", while preview uses "800"; other
		// files take an icon from TaskUtils.fileType by suffix, where 0 means none is mapped and
		// the unknown-file icon is used.
		if (FileUtils.isImage(suffix))
		{
			String url = FileMgr.getUrlFormBean(fileBean, "200");
			ImageLoaderService.getInstance().displayImage(url, imageView, ImageUtils.getDefaultOptions(), ImageLoaderParam.getDefaultImageParam());
		} else
		{
			int res = TaskUtils.fileType.getInt(suffix);
			if (res == 0)
			{
				res = R.drawable.app_attach_file_icon_unknow;
			}
			imageView.setImageResource(res);
		}

	}

	protected void showFileChooser()
	{
		// Lets the user choose any openable file; the result comes back under request code atta,
		// and a device with no matching app gets a toast.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try
		{
			startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_attachment)), atta);
		} catch (ActivityNotFoundException ex)
		{
			Toast.makeText(this, R.string.install_filemanager, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	@Override
	public void back(View v)
	{
		absBack();

	}

	/**
	 * Example: with 3 files the badge reads "3"; with none its text is cleared and its visibility
	 * is left as it was.
	 */
	protected void gaugeLength()
	{
		int size = files.size();
		if (size >= 1)
		{
			attach_text.setText(String.format("%d", size));
			attach_text.setVisibility(View.VISIBLE);
		} else
		{
			attach_text.setText("");
		}
	}

	/**
	 * 设置发送按钮状态
	 */
	public void setSendTextState()
	{
		// The send button is dimmed to half opacity and made unclickable while all three recipient
		// lists are empty; once any list has an entry it is fully opaque, clickable and padded by
		// 15 px on each side.
		TextView right_text = (TextView) findViewById(R.id.right_text);
		if (mailToList.size() <= 0 && ccList.size() <= 0 && bccList.size() <= 0)
		{
			right_text.setAlpha(0.5f);
			right_text.setClickable(false);
			right_text.setBackgroundResource(R.color.white);
		} else
		{
			right_text.setAlpha(1.0f);
			right_text.setClickable(true);
			right_text.setPadding(10 + 5, 0, 10 + 5, 0);
			right_text.setBackgroundResource(R.drawable.common_tab_bg);
		}
	}

	/**
	 * Builds the quoted header block for forwards and replies. Sender, recipients, cc and subject
	 * pass through getSafeHtml because they hold name<mail> text that would otherwise be read as
	 * HTML tags; the send time is added as is, and cc only when present.
	 */
	protected String getForwardHeader(Bean data)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<br/><span style='font-size:14px;'>------------&nbsp;原始邮件&nbsp;------------</span><br/>");

		sb.append("<p style='font-size:14px;background:#efefef;padding:8px;line-height:1.5;margin:4px 0 10px 0;word-break:break-all;'>");
		sb.append("<b>发件人：</b>").append(getSafeHtml(data.getStr("MAIL_FROM"))).append("<br/>");
		sb.append("<b>发送时间：</b>").append(data.getStr("SEND_TIME")).append("<br/>");
		sb.append("<b>收件人：</b>").append(getSafeHtml(data.getStr("MAIL_TO"))).append("<br/>");
		if (data.isNotEmpty("CC"))
		{
			sb.append("<b>抄送：</b>").append(getSafeHtml(data.getStr("CC"))).append("<br/>");
		}
		sb.append("<b>主题：</b>").append(getSafeHtml(data.getStr("SUBJECT"))).append("<br/>");
		sb.append("</p>");
		return sb.toString();
	}

	/**
	 * Only angle brackets are escaped: "N<M>" becomes "N&lt;M&gt;", while & and quotes stay as
	 * they are.
	 */
	public String getSafeHtml(String html)
	{
		String htm = html.replaceAll("<", "&lt;");
		htm = htm.replaceAll(">", "&gt;");
		return htm;
	}

	@Override
	protected void onDestroy()
	{
		// Pending messages and callbacks on both handlers are dropped so none reach views after
		// the activity is destroyed.
		super.onDestroy();
		if (flowLayoutHandler != null)
			flowLayoutHandler.removeCallbacksAndMessages(null);
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

}
