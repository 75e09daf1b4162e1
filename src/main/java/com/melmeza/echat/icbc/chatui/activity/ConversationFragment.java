/*
 * Shows the locally stored conversations sorted by descending sort value, and routes a tap to a
 * chat, the subscription screen or the task screen. A top-right menu starts a conversation,
 * invites colleagues, opens the work circle or starts a code scan, and onActivityResult handles
 * what the pickers and scanner return. conversationList is handed to the adapter once and then
 * only cleared and refilled in place. Both refresh and the nickname-change receiver change it
 * while holding lock. Refresh runs on resume and whenever the fragment becomes visible again, but
 * onResume skips it while MainActivity reports a conflict.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.adapter.ConversationAdapter;
import com.melmeza.echat.icbc.chatui.app.SubscriptionActivity;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.CommonTopRightMenuDialog;
import com.melmeza.echat.icbc.chatui.jobTask.TaskActivity;
import com.melmeza.echat.icbc.chatui.zxing.CaptureActivity;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.dis.RedFlagEventMgr;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.webview.WebviewParam;
import com.melmeza.echat.icbc.utils.CommTypeUtils;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.OpenUrlUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 会话历史fragment
 * 
 */
public class ConversationFragment extends BaseFragment {
	// 广播ACTION。当检测到当前的昵称有变化时，发送这个广播，在会话列表时接到这个广播后刷新列表
	public static final String BROADCAST_ACT_NICKNAME_CHANGE = "melmeza_conversation_nickname_change";
	/**
	 * Action of the broadcast sent when a group conversation is opened from the list; the group's
	 * code travels in the "code" extra.
	 */
	public static final String group_order_change = "group_order_change";
	/**
	 * Request code for the scanner activity; its "result" extra is opened as a bar-code URL in
	 * onActivityResult.
	 */
	private final static int ERWEIMA = 78;
	/**
	 * 发起沟通选人
	 */
	private static int user_select = 13;
	/**
	 * 邀请同事
	 */
	private static int ask = 13;
	private InputMethodManager inputMethodManager;
	private ConversationAdapter adapter;
	private EditText query;
	private ImageButton clearSearch;
	/**
	 * Holds the last value passed to onHiddenChanged, so onResume does not reload the list while
	 * the fragment is hidden.
	 */
	private boolean hidden;
	/**
	 * Passed to the adapter when it is created; refresh and the receiver change its contents
	 * rather than assigning a new list to the field.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	public View errorItem;
	public TextView errorText;
	/**
	 * Serializes refresh against the nickname receiver so neither sees the list half rebuilt.
	 */
	private final Object lock = new Object();

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conversation_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore during a conflict, setup stops here: no adapter, listeners or receiver
		// are created, and refresh and the receiver both check for a null adapter.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			return;
		}

		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		errorItem = getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		// 从本地获取会话列表
		conversationList.addAll(loadConversationsWithRecentChat());
		ListView listView = (ListView) getView().findViewById(R.id.list);
		adapter = new ConversationAdapter(getActivity(), 1, conversationList);
		listView.setAdapter(adapter);

		setBarTitle(R.string.communication);
		setBarRightDrawable(R.drawable.add, null);
		hideBarBackBtn();
		// The left bar slot, whose back button is hidden just above, opens the address book
		// instead.
		setBarleftText("通讯录", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startToAddress();
			}
		});
		// The same right_image view is passed twice as the menu dialog's anchor arguments.
		View clickView = getView().findViewById(R.id.right_image);

		List<CommonMenuItem> menuItemList = new ArrayList<CommonMenuItem>();
		menuItemList.add(CommonMenuItem.create("GOU_TONG", "发起沟通", R.drawable.mm_title_btn_compose_normal));
		menuItemList.add(CommonMenuItem.create("YAO_QING", "邀请同事", R.drawable.mm_title_btn_add_contact_normal));
		menuItemList.add(CommonMenuItem.create("TASK", "工作圈", R.drawable.web_menu_task));
		menuItemList.add(CommonMenuItem.create("SAO_YI_SAO", "扫一扫", R.drawable.saoyisao));
		
		final CommonTopRightMenuDialog dialog = new CommonTopRightMenuDialog(getActivity(), clickView,
				clickView, menuItemList);

		dialog.itemClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Each menu item view carries its CommonMenuItem as its tag; without a tag, the
				// click only dismisses the dialog.
				CommonMenuItem menu = (CommonMenuItem) v.getTag();
				if (menu != null)
					switch (menu.getCode()) {
					case "YAO_QING":
						// 提出emcontact中的联系人
						String ids = EMContactManager.getContactUserCodes();
						Intent inviteIntent = new Intent(getActivity(), UserSelectorActivity.class);
						inviteIntent.putExtra("DISPLAY_TYPE", 2);
						inviteIntent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME_YES);

						inviteIntent.putExtra("title", getResources().getString(R.string.title));
						inviteIntent.putExtra("isShowNewOrg", true);
						inviteIntent.putExtra("disabledIds", ids);
						inviteIntent.putExtra("invite", 1);
						startActivityForResult(inviteIntent, ask);
						break;
					case "GOU_TONG":
						Intent intent = new Intent(getActivity(), UserSelectorActivity.class);
						intent.putExtra("DISPLAY_TYPE", 1);
						intent.putExtra(GroupListActivity.SHOW_ME, GroupListActivity.SHOW_ME);
						intent.putExtra("title", "发起沟通");
						startActivityForResult(intent, user_select);
						break;
					case "TASK":
						startActivity(new Intent(getActivity(), TaskActivity.class));
						break;
					case "SAO_YI_SAO":
						startActivityForResult(new Intent(getActivity(), CaptureActivity.class), ERWEIMA);
						break;

					default:
						break;
					}
			}
		});

		final String cantChatWithSelfMsg = getString(R.string.Cant_chat_with_yourself);
		// 点击进入会话页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EMConversation conversation = adapter.getItem(position);
				String code = conversation.getCode();
				// Tapping your own login name only shows a toast; APP_SUB_CHATTER and
				// TASK_CONVERSATION are pseudo-entries that open their own screens instead of a
				// chat.
				if (code.equals(EChatApp.getHxSDKHelper().getLoginName())) {
					Toast.makeText(getActivity(), cantChatWithSelfMsg, Toast.LENGTH_SHORT).show();
				} else if (code.equals("APP_SUB_CHATTER")) {
					startActivity(new Intent(getActivity(), SubscriptionActivity.class));
				} else  if (code.equals("TASK_CONVERSATION")) {
					// Before the task screen opens, a task record with UNREAD 0 and RED_FLAG 2 is
					// saved under "discovery".
					Bean bean = new Bean().set("APP_CODE", "TASK").set("UNREAD", 0).set("RED_FLAG", 2);
					RedFlagEventMgr.instance().save(bean, "discovery");
					startActivity(new Intent(getActivity(), TaskActivity.class));
				} else {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("id", code);
					intent.putExtra("name", conversation.getNickname());
					
					int type = IDUtils.toCommonType(conversation.getType());
					intent.putExtra("type", type);
					// Only codes that IDUtils classifies as groups also send the
					// group_order_change broadcast before the chat opens.
					if(IDUtils.getType(conversation.getCode()) == IDUtils.IDType.TYPE_GROUP) {
						Intent resIntent = new Intent();
						resIntent.putExtra("code", conversation.getCode());
						resIntent.setAction(group_order_change);
						getActivity().sendBroadcast(resIntent);
					}

					startActivity(intent);
				}
			}
		});

		// Makes long presses open the delete menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				// Returning false leaves the touch unconsumed, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});

		query = (EditText) getView().findViewById(R.id.query);
		query.setHint(getResources().getString(R.string.search));
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change re-filters the adapter, and the clear button is visible only
				// while the query is non-empty.
				adapter.getFilter().filter(s);
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				query.getText().clear();
				hideSoftKeyboard();
			}
		});
		// The receiver is registered only after the adapter and views exist, and never on the
		// early conflict return above.
		registerReceiver(BROADCAST_ACT_NICKNAME_CHANGE, nicknameChangeReceiver);
	}

	private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The first conversation whose code equals FULL_ID gets its nickname cleared and the
			// list is redrawn; with no match, nothing is redrawn.
			String fullId = intent.getStringExtra("FULL_ID");
			boolean needReload = false;
			synchronized (lock) {
				if (conversationList != null) {
					for (EMConversation conv : conversationList) {
						if (conv.getCode().equals(fullId)) {
							conv.setNickname(null);
							needReload = true;
							break;
						}
					}
				}
				if (adapter != null && needReload) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Shows the count badge only for positive values but always sets its text: 3 shows "3", while
	 * 0 hides the badge with text "0".
	 */
	public void setUnread(int unreadCount) {
		TextView textView = (TextView) getView().findViewById(R.id.unread_address_number);
		if (unreadCount > 0) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}
		textView.setText("" + unreadCount);
	}
	private void startToAddress() {
		Intent intent = new Intent(getActivity(), AddressActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (data != null) {
				// Requests that return without data are ignored; the scanner's result string is
				// opened as a URL with type BAR_CODE under app id ERWEIMA.
				if (requestCode == ERWEIMA) {
					WebviewParam param = new WebviewParam();
					param.appId = "ERWEIMA";
					param.type = CommTypeUtils.BAR_CODE;
					param.url = data.getStringExtra("result");
					OpenUrlUtils.open(getActivity(), param);
				}
				// 选人后发起沟通：多人建群，单人直接聊天
				if (requestCode == user_select) {
					ArrayList<String> ids = data.getStringArrayListExtra("ids");
					ArrayList<String> names = data.getStringArrayListExtra("names");
					// More than one selected person creates a group, exactly one starts a direct
					// chat through MainActivity, and an empty selection does nothing.
					if (ids.size() > 1) {
						// createGroup is started from a new thread, so the loading dialog has to
						// be shown through runOnUiThread.
						new Thread() {
							public void run() {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										((MainActivity) getActivity()).showLoadingDlg("请稍候...");
									}
								});
								EMGroupManager.createGroup(ids, names, new CmdCallback() {

									@Override
									public void onSuccess(OutBean outBean) {
										// The returned Bean's id is used to look the new group up
										// in EMGroupManager before its chat is opened.
										Bean bean = (Bean) outBean.getData();
										EMGroup group = EMGroupManager.getGroup(bean.getId());
										((MainActivity) getActivity()).cancelLoadingDlg();
										startChat(group);
									}

									@Override
									public void onError(OutBean outBean) {
										ToastUtils.longMsg(outBean.getRealErrorMsg());
										((MainActivity) getActivity()).cancelLoadingDlg();
									}

								});
							}
						}.start();
					} else if (ids.size() == 1) {
						((MainActivity) getActivity()).startChat(ids.get(0), names.get(0), IDUtils.IDType.TYPE_USER);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void startChat(EMGroup group) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("type", CommTypeUtils.GROUP);
		// The group code is turned into a group-type full id, under the same "id", "name" and
		// "type" keys that list taps use.
		intent.putExtra("id", IDUtils.getFullId(group.getCode(), IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name", group.getName());
		startActivity(intent);
	}

	void hideSoftKeyboard() {
		// The keyboard is hidden only when the window's softInputMode is not
		// SOFT_INPUT_STATE_HIDDEN and a focused view exists to supply the window token.
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.delete_message, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_message) {
			// The context menu position indexes the adapter's items, which are the filtered ones
			// while a search is active.
			EMConversation conversation = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			// The subscription pseudo-entry deletes every subscription conversation held by the
			// manager and then reloads the whole list.
			if (conversation.getCode().equals("APP_SUB_CHATTER")) {
				Hashtable<String, EMConversation> map = EMConversationManager.getInstance().getSubConversations();
				Set<Entry<String, EMConversation>> set = map.entrySet();
				for (Iterator it = set.iterator(); it.hasNext(); ){
					EMConversation con = (EMConversation)((Map.Entry)it.next()).getValue();
					EMConversationManager.getInstance().deleteConversation(con.getCode(), con.isGroup());
				}
				refresh();
			} else if (conversation.getCode().equals("TASK_CONVERSATION")) {
				// The task entry deletes nothing; it stores TASK_CHAT_SHOW_FLAG as "false" and
				// reloads.
				KeyValueMgr.saveValue("TASK_CHAT_SHOW_FLAG", "false");
				refresh();
			} else {
				// An ordinary conversation is deleted in the manager and removed straight from the
				// adapter, without a full reload.
				EMConversationManager.getInstance().deleteConversation(conversation.getCode(), conversation.isGroup());
				adapter.remove(conversation);
				adapter.notifyDataSetChanged();
			}
			// Returning true consumes the delete item; any other item goes to the superclass.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// The list is cleared and refilled while lock is held, so the receiver never iterates a
		// half-built list.
		synchronized (lock) {
			conversationList.clear();
			conversationList.addAll(loadConversationsWithRecentChat());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 获取会话历史
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// The Hashtable's values come out in no defined order, which is why the copy is sorted
		// before it is returned.
		Hashtable<String, EMConversation> conversations = EMConversationManager.getInstance().getConversationsForChat();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			list.add(conversation);
		}

		sortConversationByLastChatTime(list);
		return list;
	}

	/**
	 * 按会话的排序值降序排序
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				// Orders by getSort, highest first: sort values 5, 9 and 7 come out as 9, 7, 5,
				// and entries with equal values keep their order because Collections.sort is
				// stable.
				long sort1 = con1.getSort();
				long sort2 = con2.getSort();
				if (sort1 > sort2) {
					return -1;
				}
				if (sort1 == sort2) {
					return 0;
				}
				return 1;
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		// Reloads each time the fragment becomes visible, so changes made while it was hidden show
		// up.
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads only when the fragment is visible and MainActivity is not in conflict.
		if (!hidden && !((MainActivity) getActivity()).isConflict) {
			refresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The conflict flag takes precedence over account removal; onActivityCreated reads
		// isConflict to skip setup on restore.
		if (((MainActivity) getActivity()).isConflict) {
			outState.putBoolean("isConflict", true);
		} else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
			outState.putBoolean("account_removed", true);
		}

	}
}
