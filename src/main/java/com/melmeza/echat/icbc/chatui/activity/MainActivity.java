package com.melmeza.echat.icbc.chatui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.echat.icbc.EMConnectionListener;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.ThemeManager;
import com.melmeza.echat.icbc.chatui.app.FunctionActivity;
import com.melmeza.echat.icbc.chatui.calendar.CalendarActivity;
import com.melmeza.echat.icbc.chatui.favorites.FavoritesActivity;
import com.melmeza.echat.icbc.chatui.jobTask.TaskActivity;
import com.melmeza.echat.icbc.chatui.login.LoginActivity;
import com.melmeza.echat.icbc.chatui.moments.MomentsActivity;
import com.melmeza.echat.icbc.dao.RedFlagEventDao;
import com.melmeza.echat.icbc.docview.activity.DocListActivity;
import com.melmeza.echat.icbc.mail.activity.InBoxMailActivity;
import com.melmeza.echat.icbc.chatui.setting.DiagnoseActivity;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.chatui.user.AppVersionActivity;
import com.melmeza.echat.icbc.chatui.user.IntimitySettingActivity;
import com.melmeza.echat.icbc.chatui.user.MessagesRemindSettingActivity;
import com.melmeza.echat.icbc.chatui.user.RemindActivity;
import com.melmeza.echat.icbc.chatui.zxing.ShowMeBarcodeActivity;
import com.melmeza.echat.icbc.services.EMChat;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMNotifier;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.LongConnection;
import com.melmeza.echat.icbc.services.dis.EMRedFlagEvent;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.user.NewFriendsMgr;
import com.melmeza.echat.icbc.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：底部四个页签（沟通、资讯、发现、设置）。
 * 沟通、资讯页签显示未读消息数；发现、设置页签在其红点分类（"discovery"、"settings"）有红点时显示红点。
 * 负责收到 echat.logout 广播后转到登录页，账号冲突或被移除时退出登录，以及连接断开提示。
 */
public class MainActivity extends BaseActivity {

	protected static final String TAG = "MainActivity";

	/**
	 * Red-flag categories; the discovery and settings tabs show a dot while their category has one.
	 */
	public static final String CATEGORY_DISCOVERY = "discovery";
	public static final String CATEGORY_SETTINGS = "settings";

	private static final String[] FRAGMENT_TAGS = { "conversation", "information", CATEGORY_DISCOVERY,
			CATEGORY_SETTINGS };

	/**
	 * 账号在别处登录
	 */
	public boolean isConflict = false;
	/**
	 * 账号被移除
	 */
	private boolean isCurrentAccountRemoved = false;

	private ConversationFragment conversationFragment;
	private InformationDataFragment informationDataFragment;
	private EntryFragment discoveryFragment;
	private EntryFragment settingsFragment;
	private Fragment[] fragments;
	private View[] tabs;
	private int currentTabIndex = 0;

	private TextView unreadMsgLabel;
	private TextView unreadInfoLabel;
	private View discoveryRedFlag;
	private View settingsRedFlag;

	private EMConnectionListener connectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored after the account was removed or logged in elsewhere: back to the login screen.
		if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
			EChatApp.getInstance().logout(null);
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		setContentView(R.layout.activity_main);

		unreadMsgLabel = (TextView) findViewById(R.id.unread_msg_number);
		unreadInfoLabel = (TextView) findViewById(R.id.unread_info_number);
		discoveryRedFlag = findViewById(R.id.discovery_red_flag);
		settingsRedFlag = findViewById(R.id.settings_red_flag);
		tabs = new View[] { findViewById(R.id.btn_container_conversation),
				findViewById(R.id.btn_container_information), findViewById(R.id.btn_container_discovery),
				findViewById(R.id.btn_container_settings) };
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState != null) {
			// The fragment manager has already recreated the tabs.
			conversationFragment = (ConversationFragment) fm.findFragmentByTag(FRAGMENT_TAGS[0]);
			informationDataFragment = (InformationDataFragment) fm.findFragmentByTag(FRAGMENT_TAGS[1]);
			discoveryFragment = (EntryFragment) fm.findFragmentByTag(FRAGMENT_TAGS[2]);
			settingsFragment = (EntryFragment) fm.findFragmentByTag(FRAGMENT_TAGS[3]);
			currentTabIndex = savedInstanceState.getInt("currentTabIndex", 0);
		}
		if (conversationFragment == null) {
			conversationFragment = new ConversationFragment();
			informationDataFragment = new InformationDataFragment();
			discoveryFragment = EntryFragment.create(CATEGORY_DISCOVERY, R.string.main_tab_discovery);
			settingsFragment = EntryFragment.create(CATEGORY_SETTINGS, R.string.main_tab_settings);
			fm.beginTransaction().add(R.id.fragment_container, conversationFragment, FRAGMENT_TAGS[0])
					.add(R.id.fragment_container, informationDataFragment, FRAGMENT_TAGS[1])
					.add(R.id.fragment_container, discoveryFragment, FRAGMENT_TAGS[2])
					.add(R.id.fragment_container, settingsFragment, FRAGMENT_TAGS[3])
					.hide(informationDataFragment).hide(discoveryFragment).hide(settingsFragment)
					.show(conversationFragment).commit();
			currentTabIndex = 0;
		}
		fragments = new Fragment[] { conversationFragment, informationDataFragment, discoveryFragment,
				settingsFragment };
		if (savedInstanceState != null) {
			// Recreated tabs all come back shown (which were hidden is not kept): only the current one.
			FragmentTransaction trx = fm.beginTransaction();
			for (Fragment fragment : fragments) {
				trx.hide(fragment);
			}
			trx.show(fragments[currentTabIndex]).commit();
		}
		showTab(currentTabIndex);

		registerReceiver(EChatApp.ECHAT_LOGOUT, logoutReceiver);
		registerReceiver(EMChatManager.getInstance().getNewMessageBroadcastAction(), newMessageReceiver, 3);
		registerReceiver(NewFriendsMgr.BROADCAST_NEW_FRIENDS, newFriendsReceiver);

		connectionListener = new MyConnectionListener();
		EMChatManager.getInstance().addConnectionListener(connectionListener);

		// 界面已准备好接收广播：连接长连接并装载会话
		EMChat.getInstance().setAppInited();

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * DemoHXSDKHelper opens this screen with "conflict" or "account_removed" when the connection
	 * reports the account logged in elsewhere or removed; both end the session.
	 */
	private void handleIntent(Intent intent) {
		if (intent.getBooleanExtra("conflict", false) && !isConflict) {
			isConflict = true;
			EChatApp.getInstance().gotoLoginActivity(null, true, null, null);
		} else if (intent.getBooleanExtra("account_removed", false) && !isCurrentAccountRemoved) {
			isCurrentAccountRemoved = true;
			EChatApp.getInstance().gotoLoginActivity(null, true, getString(R.string.account_removed_prompt), null);
		}
	}

	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	private void selectTab(int index) {
		if (index == currentTabIndex) {
			return;
		}
		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		trx.hide(fragments[currentTabIndex]);
		trx.show(fragments[index]).commit();
		currentTabIndex = index;
		showTab(index);
	}

	private void showTab(int index) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isConflict && !isCurrentAccountRemoved) {
			updateUnreadLabel();
			updateRedFlags();
			updateUnreadAddressLabel();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isConflict", isConflict);
		outState.putBoolean("account_removed", isCurrentAccountRemoved);
		outState.putInt("currentTabIndex", currentTabIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connectionListener != null) {
			LongConnection.getInstance().removeConnectionListener(connectionListener);
			connectionListener = null;
		}
	}

	/**
	 * 刷新沟通、资讯页签的未读消息数
	 */
	private void updateUnreadLabel() {
		setCount(unreadMsgLabel, sumUnread(EMConversationManager.getInstance().getConversationsForChat().values()));
		setCount(unreadInfoLabel, sumUnread(EMConversationManager.getInstance().getConversationsForInfo().values()));
	}

	private static int sumUnread(Iterable<EMConversation> conversations) {
		int count = 0;
		for (EMConversation conversation : conversations) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	private static void setCount(TextView label, int count) {
		if (count > 0) {
			label.setText(count > 99 ? "99+" : String.valueOf(count));
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 刷新发现、设置页签的红点
	 */
	private void updateRedFlags() {
		discoveryRedFlag.setVisibility(hasRedFlag(CATEGORY_DISCOVERY) ? View.VISIBLE : View.INVISIBLE);
		settingsRedFlag.setVisibility(hasRedFlag(CATEGORY_SETTINGS) ? View.VISIBLE : View.INVISIBLE);
		if (discoveryFragment != null) {
			discoveryFragment.refresh();
		}
		if (settingsFragment != null) {
			settingsFragment.refresh();
		}
	}

	/**
	 * A category has a red flag while one of its rows is flagged (RED_FLAG 1) or has unread items.
	 */
	private static boolean hasRedFlag(String category) {
		List<Bean> list = new RedFlagEventDao().finds(new SqlBean().and("PARENT_CODE", category));
		for (Bean bean : list) {
			if (bean.getInt("RED_FLAG") == 1 || bean.getInt("UNREAD") > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 通讯录按钮上的新朋友申请数
	 */
	private void updateUnreadAddressLabel() {
		Bean notify = NewFriendsMgr.getNotify();
		int count = notify == null ? 0 : notify.getInt(NewFriendsMgr.MSG_COUNT);
		if (conversationFragment != null && conversationFragment.getView() != null) {
			conversationFragment.setUnread(count);
		}
	}

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The login screen replaces the whole task and reads showMsg, message and deviceName.
			Intent login = new Intent(MainActivity.this, LoginActivity.class);
			if (intent.getExtras() != null) {
				login.putExtras(intent.getExtras());
			}
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(login);
			finish();
		}
	};

	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 新消息通知（正在看的聊天已截下广播）：文字取自消息的 notification，再按设置响铃、振动
			if (SettingMgr.getNewMsg() == 1) {
				EMNotifier.getInstance(context).notifyText(intent.getStringExtra("notification"));
				EMNotifier.getInstance(context).notifyOnNewMsg();
			}
			updateUnreadLabel();
			// A message may also change a red flag (tasks, moments, apps).
			updateRedFlags();
			if (currentTabIndex == 0) {
				conversationFragment.refresh();
			} else if (currentTabIndex == 1) {
				informationDataFragment.refresh();
			}
		}
	};

	private BroadcastReceiver newFriendsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnreadAddressLabel();
		}
	};

	/**
	 * Shows the connection error bar of the conversation tab while the long connection is down;
	 * once connected, the red flags the replayed events set (e.g. a newer version) show.
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (conversationFragment.errorItem != null) {
						conversationFragment.errorItem.setVisibility(View.GONE);
					}
					updateRedFlags();
				}
			});
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (conversationFragment.errorItem == null) {
						return;
					}
					conversationFragment.errorItem.setVisibility(View.VISIBLE);
					if (NetUtils.hasNetwork(MainActivity.this)) {
						conversationFragment.errorText.setText(R.string.can_not_connect_chat_server_connection);
					} else {
						conversationFragment.errorText.setText(R.string.the_current_network);
					}
				}
			});
		}

		@Override
		public void onConnecting(String progress) {
		}
	}

	/**
	 * One entry of the discovery or settings tab: its red-flag code, label and screen, or (no
	 * screen) the values it offers to pick from and the array of their names.
	 */
	static class Entry {
		final String code;
		final int label;
		final Class<?> target;
		final int names;
		final String[] values;

		Entry(String code, int label, Class<?> target) {
			this(code, label, target, 0, null);
		}

		Entry(String code, int label, int names, String... values) {
			this(code, label, null, names, values);
		}

		private Entry(String code, int label, Class<?> target, int names, String[] values) {
			this.code = code;
			this.label = label;
			this.target = target;
			this.names = names;
			this.values = values;
		}
	}

	/**
	 * The entries of a red-flag tab; a screen reached from the tab adds its line here.
	 */
	static List<Entry> getEntries(String category) {
		List<Entry> list = new ArrayList<Entry>();
		if (CATEGORY_DISCOVERY.equals(category)) {
			list.add(new Entry("TASK", R.string.task_title, TaskActivity.class));
			list.add(new Entry("FUNCTION", R.string.functions, FunctionActivity.class));
			list.add(new Entry("CALENDAR", R.string.create_calendar, CalendarActivity.class));
			list.add(new Entry("DOC", R.string.doc_list_title, DocListActivity.class));
			list.add(new Entry("PRIVATE_MAIL", R.string.mail_title, InBoxMailActivity.class));
			list.add(new Entry(RedFlagEventMgr.MOMENTS_CODE, R.string.moments, MomentsActivity.class));
			list.add(new Entry("FAVORITES", R.string.chat_more_collect, FavoritesActivity.class));
		} else if (CATEGORY_SETTINGS.equals(category)) {
			list.add(new Entry("MY_QRCODE", R.string.my_qrcode, ShowMeBarcodeActivity.class));
			list.add(new Entry("INTIMITY", R.string.intimity, IntimitySettingActivity.class));
			list.add(new Entry("REMIND", R.string.new_messages_remind, RemindActivity.class));
			list.add(new Entry("MSG_NOT_ALERT", R.string.messages_remind_no, MessagesRemindSettingActivity.class));
			list.add(new Entry("LOGIN_LOG", R.string.login_log, LoginLogActivity.class));
			list.add(new Entry("DEVICE", R.string.common_equipment, CommonDeviceActivity.class));
			list.add(new Entry("DIAGNOSE", R.string.Upload_the_log, DiagnoseActivity.class));
			list.add(new Entry("ABOUT", R.string.about_cochat, AboutSettingActivity.class));
			list.add(new Entry(RedFlagEventMgr.VERSION_CODE, R.string.update_version, AppVersionActivity.class));
			list.add(new Entry("DATA_TRANSFORM", R.string.data_transform, DataTransformActivity.class));
			list.add(new Entry("THEME_COLOR", R.string.theme_color, R.array.theme_color_names,
					ThemeManager.THEME_COLOR_RED, ThemeManager.THEME_COLOR_BLUE));
			list.add(new Entry("THEME_SIZE", R.string.theme_size, R.array.theme_size_names,
					ThemeManager.THEME_SIZE_SMALL, ThemeManager.THEME_SIZE_MIDDLE, ThemeManager.THEME_SIZE_BIG,
					ThemeManager.THEME_SIZE_BIG_SUPER, ThemeManager.THEME_SIZE_BIG_SPECIAL));
			list.add(new Entry("THEME_LANGUAGE", R.string.theme_language, R.array.theme_language_names,
					ThemeManager.APP_LANGUAGE_FOLLOW, ThemeManager.APP_LANGUAGE_CHINESE, ThemeManager.APP_LANGUAGE_ENGLISH));
		}
		return list;
	}

	/**
	 * The discovery and settings tabs: a list of entries, each with the red flag of its code.
	 */
	public static class EntryFragment extends BaseFragment {
		private EntryAdapter adapter;

		public static EntryFragment create(String category, int title) {
			EntryFragment fragment = new EntryFragment();
			Bundle args = new Bundle();
			args.putString("category", category);
			args.putInt("title", title);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_main_entries, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setBarTitle(getArguments().getInt("title"));
			hideBarBackBtn();
			ListView listView = (ListView) getView().findViewById(R.id.list);
			adapter = new EntryAdapter(getActivity(), getEntries(getArguments().getString("category")));
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Entry entry = adapter.getItem(position);
					if (entry.target != null) {
						startActivity(new Intent(getActivity(), entry.target));
					} else {
						pick(entry);
					}
				}
			});
		}

		/**
		 * The theme entries: one of the values, handed to ThemeManager; the screen is made anew in it.
		 */
		private void pick(final Entry entry) {
			final ThemeManager theme = ThemeManager.instance();
			String current = "THEME_COLOR".equals(entry.code) ? theme.getThemeColor()
					: "THEME_SIZE".equals(entry.code) ? theme.getThemeSize() : theme.getThemeLanguage();
			new AlertDialog.Builder(getActivity()).setTitle(entry.label)
					.setSingleChoiceItems(entry.names, java.util.Arrays.asList(entry.values).indexOf(current),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if ("THEME_COLOR".equals(entry.code)) {
										theme.changeThemeColor(entry.values[which]);
									} else if ("THEME_SIZE".equals(entry.code)) {
										theme.changeThemeSize(entry.values[which]);
									} else {
										theme.changeThemeLanguage(entry.values[which]);
									}
									dialog.dismiss();
									getActivity().recreate();
								}
							}).show();
		}

		public void refresh() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if (!hidden) {
				refresh();
			}
		}
	}

	private static class EntryAdapter extends BaseAdapter {
		private final Context context;
		private final List<Entry> entries;

		EntryAdapter(Context context, List<Entry> entries) {
			this.context = context;
			this.entries = entries;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Entry getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_main_entry, parent, false);
			}
			Entry entry = getItem(position);
			((TextView) convertView.findViewById(R.id.name)).setText(entry.label);
			TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			View redFlag = convertView.findViewById(R.id.red_flag);
			EMRedFlagEvent event = RedFlagEventMgr.instance().find(entry.code);
			int count = event == null ? 0 : event.getUnread();
			setCount(unread, count);
			redFlag.setVisibility(count <= 0 && event != null && event.hasRedFlag() ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
