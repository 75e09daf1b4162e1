package com.melmeza.echat.icbc.chatui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.chatui.user.NewOrgFragment;
import com.melmeza.echat.icbc.chatui.user.SearchFragment;
import com.melmeza.echat.icbc.chatui.user.SelectContactFragement;
import com.melmeza.echat.icbc.chatui.user.SelectOrgAddressFragement;
import com.melmeza.echat.icbc.chatui.user.SelectOrgAddressFrameAbs;
import com.melmeza.echat.icbc.chatui.user.TagFragment;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.mail.activity.InputTools;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.GroupMember;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 选人界面。首页为常用联系人（SelectContactFragement），从其中进入单位通讯录（isShowNewOrg 时为
 * NewOrgFragment，否则为 SelectOrgAddressFragement）、标签（TagFragment）和搜索（SearchFragment）；
 * 各页共用同一份已选集合，选中的人列在底部，确定后返回 ids、names（email 为 true 时还有 USER_EMAIL）。
 * <p>
 * 参数：DISPLAY_TYPE（2 时首页为单位通讯录）、title、isShowNewOrg、disabledIds / selectIds（逗号分隔的
 * 用户编码：不可选的 / 预先选中的）、invite（1 邀请同事，不显示标签行）、groupId（群成员不可选）、
 * email、showme（"1" 时自己也可选）、dataIds / dataNames（只在这些人中选）。
 */
public class UserSelectorActivity extends BaseActivity {

	/** 常用联系人页：点击单位通讯录行 */
	private static final int MSG_SHOW_ORG = 122;
	/** 常用联系人页：点击标签行 */
	private static final int MSG_SHOW_TAG = 125;
	/** 单位通讯录在根目录时返回 */
	private static final int MSG_ORG_BACK = 126;
	/** 点击搜索框 */
	private static final int MSG_SHOW_SEARCH = 128;
	/** 搜索页点击取消 */
	private static final int MSG_SEARCH_CANCEL = 1;

	/**
	 * ids, names and emails are parallel lists: index i of each describes the same person, so
	 * every add or remove must touch all three. selectedIds holds the same codes for lookups.
	 */
	private HashSet<String> selectedIds = new HashSet<String>();
	/**
	 * Filled once in onCreate, then only read.
	 */
	private HashSet<String> disabledIds = new HashSet<String>();
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();

	private SelectContactFragement contactFragment;
	private SelectOrgAddressFrameAbs orgFragment;
	private TagFragment tagFragment;
	private SearchFragment searchFragment;
	/** 当前显示的页 */
	private Fragment current;
	/** 打开搜索前显示的页，取消搜索时回到这里 */
	private Fragment beforeSearch;

	private boolean isShowNewOrg;
	private boolean returnEmail;

	private View titleBar;
	private HorizontalScrollView selectedScroll;
	private LinearLayout selectedLayout;
	private Button okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_selector);
		Intent intent = getIntent();

		String title = intent.getStringExtra("title");
		setBarTitle(StringUtils.isNotEmpty(title) ? title : getString(R.string.choose_please));
		titleBar = findViewById(R.id.selector_title_bar);
		selectedScroll = (HorizontalScrollView) findViewById(R.id.selector_scroll);
		selectedLayout = (LinearLayout) findViewById(R.id.selector_selected);
		okBtn = (Button) findViewById(R.id.selector_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelected();
			}
		});

		isShowNewOrg = intent.getBooleanExtra("isShowNewOrg", false);
		returnEmail = intent.getBooleanExtra("email", false);

		initDisabledIds(intent);
		initSelectedIds(intent);

		// Every page gets these same collection objects, not copies, so a selection made on one
		// page is seen on all the others.
		contactFragment = new SelectContactFragement(this, pageHandler);
		contactFragment.isShowTag = intent.getIntExtra("invite", 0) != 1;
		contactFragment.selectedIds = selectedIds;
		contactFragment.disabledIds = disabledIds;
		contactFragment.ids = ids;
		contactFragment.names = names;
		getSupportFragmentManager().beginTransaction().add(R.id.selector_container, contactFragment).commit();
		// current is set before showOrg, so showPage hides the contact page instead of leaving
		// both shown.
		current = contactFragment;
		// DISPLAY_TYPE 2 opens on the org page; back from its root leads to the contact list.
		if (intent.getIntExtra("DISPLAY_TYPE", 1) == 2) {
			showOrg();
		}
		// Called after pre-selection, so the count includes the selectIds entries.
		updateOkButton();
	}

	/**
	 * disabledIds 中的人、groupId 群的成员，以及 showme 不为 "1" 时的自己，都不可选
	 */
	private void initDisabledIds(Intent intent) {
		String disabled = intent.getStringExtra("disabledIds");
		if (StringUtils.isNotEmpty(disabled)) {
			for (String id : disabled.split(",")) {
				if (StringUtils.isNotEmpty(id)) {
					disabledIds.add(id);
				}
			}
		}
		String groupId = intent.getStringExtra("groupId");
		if (StringUtils.isNotEmpty(groupId)) {
			EMGroup group = EMGroupManager.getGroup(groupId);
			if (group != null) {
				for (GroupMember member : group.getMembers()) {
					disabledIds.add(member.getCode());
				}
			}
		}
		// Only the exact string "1" lets the user pick themselves; a missing or other value
		// disables them.
		if (!"1".equals(intent.getStringExtra("showme"))) {
			String me = DemoHXSDKHelper.getInstance().getUserCode();
			if (StringUtils.isNotEmpty(me)) {
				disabledIds.add(me);
			}
		}
	}

	/**
	 * selectIds 中的人预先选中；名字和邮箱取自 dataIds/dataNames、单位通讯录或联系人
	 */
	private void initSelectedIds(Intent intent) {
		String select = intent.getStringExtra("selectIds");
		if (StringUtils.isEmpty(select)) {
			return;
		}
		ArrayList<String> dataIds = intent.getStringArrayListExtra("dataIds");
		ArrayList<String> dataNames = intent.getStringArrayListExtra("dataNames");
		for (String id : select.split(",")) {
			// Duplicates are skipped: "a,b,a" selects a and b once.
			if (StringUtils.isEmpty(id) || ids.contains(id)) {
				continue;
			}
			String name = null;
			// email starts as "" so emails keeps one entry per id even for unknown people.
			String email = "";
			Bean bean = OrgAddrDao.get(id);
			if (bean != null) {
				name = bean.getStr("NAME");
				email = bean.getStr("EMAIL");
			} else {
				User user = EMContactManager.getContact(id);
				if (user != null) {
					name = user.getName();
					email = user.getEmail();
				}
			}
			// A name from dataNames overrides the directory name. dataIds and dataNames pair by
			// index, and an id past the end of dataNames is ignored.
			if (dataIds != null && dataNames != null && dataIds.indexOf(id) >= 0
					&& dataIds.indexOf(id) < dataNames.size()) {
				name = dataNames.get(dataIds.indexOf(id));
			}
			// With no name found, the code itself is shown.
			if (StringUtils.isEmpty(name)) {
				name = id;
			}
			ids.add(id);
			names.add(name);
			emails.add(email);
			selectedIds.add(id);
			addSelectedView(id, name);
		}
	}

	/**
	 * 各页发来的消息：打开单位通讯录、标签、搜索，关闭搜索，从单位通讯录根目录返回
	 */
	private Handler pageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SHOW_ORG:
				showOrg();
				break;
			case MSG_SHOW_TAG:
				showTag();
				break;
			case MSG_SHOW_SEARCH:
				showSearch();
				break;
			case MSG_SEARCH_CANCEL:
				closeSearch();
				break;
			case MSG_ORG_BACK:
				leaveOrg();
				break;
			default:
				break;
			}
		}
	};

	private void showOrg() {
		// The org and tag pages are built once and reused, so the org page keeps its levels across
		// visits.
		if (orgFragment == null) {
			if (isShowNewOrg) {
				NewOrgFragment fragment = new NewOrgFragment(true, pageHandler);
				fragment.setIsShowRight(false);
				orgFragment = fragment;
			} else {
				orgFragment = new SelectOrgAddressFragement(this);
			}
			orgFragment.selectedIds = selectedIds;
			orgFragment.disabledIds = disabledIds;
			orgFragment.ids = ids;
			orgFragment.names = names;
		}
		showPage(orgFragment);
	}

	private void showTag() {
		if (tagFragment == null) {
			tagFragment = new TagFragment(true, pageHandler);
			tagFragment.selectedIds = selectedIds;
			tagFragment.disabledIds = disabledIds;
			tagFragment.ids = ids;
			tagFragment.names = names;
		}
		showPage(tagFragment);
	}

	private void showSearch() {
		// The search page is built fresh each time; beforeSearch records where cancel returns.
		beforeSearch = current;
		searchFragment = new SearchFragment();
		searchFragment.setHandler(pageHandler);
		searchFragment.setShowCheckBox(true);
		searchFragment.setIsShowRight(false);
		searchFragment.selectedIds = selectedIds;
		searchFragment.disabledIds = disabledIds;
		searchFragment.ids = ids;
		searchFragment.names = names;
		showPage(searchFragment);
	}

	/**
	 * 关掉搜索页（下次搜索重新开始），回到搜索前的页
	 */
	private void closeSearch() {
		if (searchFragment == null) {
			return;
		}
		InputTools.hideInput(this);
		Fragment search = searchFragment;
		// Cleared before switching, so a second cancel or back returns at the check above.
		searchFragment = null;
		showPage(beforeSearch != null ? beforeSearch : contactFragment);
		getSupportFragmentManager().beginTransaction().remove(search).commit();
	}

	/**
	 * 离开单位通讯录，回到常用联系人
	 */
	private void leaveOrg() {
		showPage(contactFragment);
	}

	/**
	 * 显示 page、隐藏当前页；标签页和搜索页有自己的标题栏/搜索栏，显示时隐藏本界面的标题栏
	 */
	private void showPage(Fragment page) {
		// Showing the current page again does nothing, so it is never hidden and shown in one
		// transaction.
		if (page == current) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current != null) {
			transaction.hide(current);
		}
		if (page.isAdded()) {
			transaction.show(page);
		} else {
			transaction.add(R.id.selector_container, page);
		}
		transaction.commit();
		current = page;
		titleBar.setVisibility(page == tagFragment || page == searchFragment ? View.GONE : View.VISIBLE);
		// Another page may have changed the selection, so the page now shown refreshes its check
		// marks.
		notifyCurrentPage();
	}

	/**
	 * 让当前页按已选集合刷新勾选状态
	 */
	private void notifyCurrentPage() {
		// commit() is asynchronous, so a page added just now has no view yet and is skipped.
		if (current == null || current.getView() == null) {
			return;
		}
		// Any page other than the contact page is cast to SelectOrgAddressFrameAbs; a page type
		// that does not extend it throws ClassCastException.
		if (current == contactFragment) {
			contactFragment.notifyDataSetChanged();
		} else {
			((SelectOrgAddressFrameAbs) current).notifyDataSetChanged();
		}
	}

	/**
	 * 选中一个人；已选或不可选的人不处理
	 */
	public void addSelectedUser(String id, String name, String email) {
		if (StringUtils.isEmpty(id) || ids.contains(id) || disabledIds.contains(id)) {
			return;
		}
		ids.add(id);
		names.add(name);
		emails.add(email);
		selectedIds.add(id);
		addSelectedView(id, name);
		updateOkButton();
	}

	/**
	 * 取消选中一个人
	 */
	public void removeSelectedUser(String id) {
		// selectedIds is cleared even when the id is not in ids, so a check mark without a bottom
		// entry can still be undone.
		selectedIds.remove(id);
		int index = ids.indexOf(id);
		if (index < 0) {
			return;
		}
		ids.remove(index);
		names.remove(index);
		emails.remove(index);
		// addSelectedView tags each name with its code, so the view is found by that code.
		View view = selectedLayout.findViewWithTag(id);
		if (view != null) {
			selectedLayout.removeView(view);
		}
		updateOkButton();
	}

	/**
	 * 底部已选列表滚到最右，露出最后选中的人
	 */
	public void swipeToRight() {
		// post waits until a newly added name is laid out; scrolling at once would stop short of
		// it.
		selectedScroll.post(new Runnable() {
			@Override
			public void run() {
				selectedScroll.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * 底部已选列表加一个名字，点击它取消选中
	 */
	private void addSelectedView(final String id, String name) {
		TextView view = new TextView(this);
		// 8dp in pixels, for example 16 px at density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());
		view.setPadding(padding, padding, padding, padding);
		view.setText(name);
		view.setTag(id);
		view.setTextColor(getResources().getColor(R.color.common_botton_bar_blue));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSelectedUser(id);
				// The click comes from the bottom bar, not from a page, so the visible page must
				// refresh its check marks.
				notifyCurrentPage();
			}
		});
		selectedLayout.addView(view);
	}

	private void updateOkButton() {
		okBtn.setText(getString(R.string.ok) + "(" + ids.size() + ")");
		// OK is disabled while nothing is selected, so an empty result is never returned.
		okBtn.setEnabled(ids.size() > 0);
	}

	private void returnSelected() {
		Intent data = new Intent();
		// Copies are returned, so the result does not share the live lists.
		data.putStringArrayListExtra("ids", new ArrayList<String>(ids));
		data.putStringArrayListExtra("names", new ArrayList<String>(names));
		if (returnEmail) {
			data.putStringArrayListExtra("USER_EMAIL", new ArrayList<String>(emails));
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same page order as back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回：搜索页回到搜索前的页，标签页回到常用联系人，单位通讯录先逐级返回再回到常用联系人，常用联系人页关闭界面
	 */
	@Override
	public void back(View view) {
		if (current == searchFragment) {
			closeSearch();
		} else if (current == tagFragment) {
			showPage(contactFragment);
		} else if (current == orgFragment) {
			// The org page first steps back through its own levels.
			if (orgFragment.hasHistory()) {
				orgFragment.back();
			} else {
				leaveOrg();
			}
		} else {
			finish();
		}
	}
}
