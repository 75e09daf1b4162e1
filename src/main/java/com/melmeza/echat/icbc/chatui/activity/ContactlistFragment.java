/*
 * Shows the common-contacts list as a tab fragment. onActivityCreated wires the views and adapter,
 * and getContactList rebuilds the shared contactList from OrgAddrDao plus fixed entry rows
 * whenever refresh, onResume, onHiddenChanged or sortHandler asks. The adapter holds that same
 * list object, so each rebuild is followed by notifyDataSetChanged on the UI thread. Clicks are
 * routed by each row's ID string to the matching screen. A long-press delete removes the contact
 * through OrgAddressMgr, then from the list and the local table. The sort mode lives in
 * EChatApp.FRIENDS_SORT_TYPE, and sortHandler flips it.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.adapter.ContactAdapter;
import com.melmeza.echat.icbc.chatui.app.SubscriptionEnableActivity;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.chatui.user.OrgAddressActivity;
import com.melmeza.echat.icbc.chatui.user.SearchActivity;
import com.melmeza.echat.icbc.chatui.user.TagActivity;
import com.melmeza.echat.icbc.chatui.widget.Sidebar;
import com.melmeza.echat.icbc.dao.OrgAddrDao;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.user.NewFriendsMgr;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.TimeIntervalValidator;
import com.melmeza.echat.icbc.utils.ToastUtils;
import com.melmeza.echat.icbc.utils.Trans2PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContactlistFragment extends BaseFragment {
	private static final String TAG = "ContactlistFragment";

	/**
	 * Key under which getContactList stores the department name on each contact Bean: the name in
	 * DEPT_NAME mode and "" in LETTER mode.
	 */
	public static final String deptName = "deptName";
	private ContactAdapter adapter;
	private List<Bean> contactList;
	private ListView listView;
	/**
	 * Mirrors the last onHiddenChanged value, so onResume rebuilds the list only while this tab is
	 * shown.
	 */
	private boolean hidden;
	private Sidebar sidebar;
	private InputMethodManager inputMethodManager;
	// 黑名单列表
	private List<String> blackList;
	private EditText query;
	private ImageButton clearSearch;
	/**
	 * Header bar that is hidden while SearchActivity is open and shown again in onActivityResult
	 * for request code 122.
	 */
	private RelativeLayout head; 

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contact_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 账号冲突后重建时不初始化
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false)) {
			return;
		}
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (ListView) getView().findViewById(R.id.list);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		head = (RelativeLayout) getView().findViewById(R.id.ssss);
		blackList = EMContactManager.getInstance().getBlackListUsernames();
		contactList = new ArrayList<Bean>();
		// A stored non-empty sort type overrides the app-wide default; an empty stored value keeps
		// whatever EChatApp already holds.
		if (!KeyValueMgr.getValue("FRIENDS_SORT_TYPE").equals("")) {
			EChatApp.FRIENDS_SORT_TYPE = KeyValueMgr
					.getValue("FRIENDS_SORT_TYPE");
		}
		// 获取设置contactlist
		getContactList();
		// 输入框
		query = (EditText) getView().findViewById(R.id.query);
		query.setHint(getResources().getString(R.string.search));
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		// With focus disabled, a tap never opens the keyboard here; the click listener below opens
		// SearchActivity instead.
		query.setFocusable(false); //键盘不可用
		query.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TranslateAnimation show = new TranslateAnimation(0, 0,	head.getHeight(), 0);
				show.setDuration(180); 
				show.setFillAfter(false);
				head.setAnimation(show);			
				head.setVisibility(View.GONE);
				// Request code 122 lets onActivityResult recognise the return from search and make
				// the header visible again.
				startActivityForResult(
						new Intent(getActivity(), SearchActivity.class), 122);
				getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						
						
			}
		});
		// 设置adapter
		adapter = new ContactAdapter(getActivity(), R.layout.row_contact,
				contactList, listView, sortHandler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClick);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides any open keyboard unless the window's soft-input state
				// is already hidden; returning false leaves scrolling and item clicks to the
				// ListView.
				if (getActivity().getWindow()
						.getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getActivity().getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(
							getActivity().getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		// The bar's add button opens OrgAddressActivity with the ISSHOWRIGH flag and the
		// add_common_use title.
		setBarRightDrawable(R.drawable.add_red, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						OrgAddressActivity.class);
				intent.putExtra("ISSHOWRIGH", true);
				intent.putExtra("title", getResources().getString(R.string.add_common_use));
				startActivity(intent);
			}
		});
		// 注册上下文菜单
		registerForContextMenu(listView);
		// The common contacts changed on the server since the last sync (all of them on a fresh
		// install) come in, and the list shows them when they answer.
		OrgAddressMgr.syncContacts(new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {
				refresh();
			}

			@Override
			public void onError(OutBean outBean) {
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Bean user = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// Only contact rows get the delete menu. The first four positions hold the fixed
		// company_code, item_tag, new-friends and groups rows, and the user_count row is excluded by its ID.
		if (!user.getStr("ID").equals("user_count") && ((AdapterView.AdapterContextMenuInfo) menuInfo).position > 3) {
			getActivity().getMenuInflater().inflate(R.menu.context_contact_list, menu);
		}
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are told apart only by their ID string, so the fixed rows built in
			// getContactList must keep these exact IDs.
			String userCode = adapter.getItem(position).getStr("ID");
			if ("user_count".equals(userCode) || "pai_xu".equals(userCode)) {
				// 人数和排序行不响应点击
			} else if ("item_new_friends".equals(userCode) || "item_new_friends_notify".equals(userCode)) {
				// Clears the unread count on the stored item_new_friends entry before the screen
				// opens, so the next rebuild shows no badge unless NewFriendsMgr still reports a
				// count.
				EMContactManager.getInstance().getContactList().get("item_new_friends").setUnreadMsgCount(0);
				startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
			} else if ("item_groups".equals(userCode)) {
				startActivity(new Intent(getActivity(), GroupListActivity.class));
			} else if ("item_tag".equals(userCode)) {
				Intent i = new Intent(getActivity(), TagActivity.class);
				i.putExtra("title", getActivity().getResources().getString(R.string.tag));
				startActivity(i);
			} else if ("TAG_SUB".equals(userCode)) {
				Intent intent = new Intent(getActivity(), SubscriptionEnableActivity.class);
				startActivity(intent);
			} else if ("company_code".equals(userCode)) {
				Intent intent = new Intent(getActivity(),OrgAddressActivity.class);
				intent.putExtra("ISSHOWADD",true);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), ContactDetailActivity.class)
						.putExtra("userId", adapter.getItem(position).getStr("ID")));
					getActivity()
                    .overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
			}
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_contact) {
			showLoadingDlg("");
			// The row is taken from the long-pressed position; onCreateContextMenu only offers
			// this item for contact rows, so the Bean is a real contact.
			final Bean tobeDeleteUser = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			OrgAddressMgr.delContacts(tobeDeleteUser, new CmdCallback() {

				@Override
				public void onSuccess(OutBean outBean) {
					cancelLoadingDlg();
					// On success the row leaves the in-memory list and the local OrgAddrDao table,
					// so the next getContactList rebuild does not bring it back.
					contactList.remove(tobeDeleteUser);
					OrgAddrDao dao = new OrgAddrDao();
					dao.del(tobeDeleteUser.getStr("ID"));
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
								adapter.notifyDataSetChanged();
						}
					});

				}

				@Override
				public void onError(OutBean outBean) {
					// On failure the list is left as it was and only redrawn.
					cancelLoadingDlg();
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
								adapter.notifyDataSetChanged();
						}
					});
				}
			}, getActivity());
		return true;
	 }
		return super.onContextItemSelected(item);
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		// Showing the tab rebuilds at once from local data. When TimeIntervalValidator reports
		// that the ORG_FRIENDS interval has passed, contacts are also pulled from the server and
		// the list is rebuilt again when they arrive.
		if (!hidden) {
			refresh();
			if (TimeIntervalValidator.exceed("ORG_FRIENDS")) {
				EMContactManager.getInstance().appenAllFromServer(
						new CmdCallback() {

							@Override
							public void onSuccess(OutBean outBean) {
								refresh();
							}

							@Override
							public void onError(OutBean outBean) {
							}
						});
	
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// The ids returned for USER_ADD_CODE are only shown in a toast.
			if(requestCode == USER_ADD_CODE){
				if (data.getStringArrayListExtra("ids") != null) {
					List<String> ids = data.getStringArrayListExtra("ids");
					Toast.makeText(getActivity(), ""+ids.toString(), Toast.LENGTH_LONG).show();
				}
			}
		} 
			// This check sits outside the data null test because leaving search may return no
			// Intent, and the header must reappear either way.
			if(requestCode == 122){
				head.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * 创建要监听的新的朋友的item，并获取未读数量
	 */
	private User createNewFriendsItem(Map<String, User> users) {
		// If NewFriendsMgr has a pending notice whose applicant is a known contact with ufFlag 3,
		// a synthetic item_new_friends_notify row is built showing the applicant's name, message
		// and count. Otherwise the stored item_new_friends entry is reused with the notice's
		// count, or with 0 when there is no notice. Those two branches need users to hold an
		// item_new_friends entry.
		Bean bean = NewFriendsMgr.getNotify();
		User user;
		if (bean != null) {
			String userName = bean.getStr("NAME");
			String userCode = bean.getStr("CODE");
			String msg = bean.getStr("MSG");
			int count = bean.getInt("COUNT");
			User applyUser = EMContactManager.getContact(userCode);
			if (applyUser != null && applyUser.getUfFlag()==3) {
				user = new User();
				user.setHeader("#");
				user.setCode("item_new_friends_notify");
				user.setNick(userName);
				user.set("USER_POST", msg);
				user.setUnreadMsgCount(count);
				user.set("_APPLY_USER_CODE", userCode);
			} else {
				user = users.get("item_new_friends");
				user.setUnreadMsgCount(count);
			}
		} else {
			user = users.get("item_new_friends");
			user.setUnreadMsgCount(0);
		}
		return user;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!hidden) {
			refresh();
		}
	}

	/**
	 * 删除联系人
	 *
	 * @param tobeDeleteUser
	 */
	public void deleteContact(final User tobeDeleteUser) {
		String deletingMsg = getResources().getString(R.string.deleting);
		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage(deletingMsg);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// Deletes by the contact's ID. Both callbacks post back to the UI thread before touching
		// the dialog or adapter.
		EMContactManager.deleteContact(tobeDeleteUser.getStr("ID"), new CmdCallback() {

			@Override
			public void onSuccess(OutBean outBean) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						adapter.remove(tobeDeleteUser);
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						String deleteFailedMsg = getResources().getString(R.string.Delete_failed);
						// The failure toast appends the server's real error message to the
						// localized Delete_failed text.
						ToastUtils.longMsg(deleteFailedMsg+outBean.getRealErrorMsg());
					}
				});
			}
		});

	}


	/**
	 * 刷新ui
	 */
	public void refresh() {
		try {
			// getContactList reads resources and changes both the sidebar and the list the adapter
			// draws from, so the rebuild and the notify run together on the UI thread. Any
			// exception, such as one from a fragment with no activity, is logged instead of
			// thrown.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					getContactList();
					adapter.notifyDataSetChanged();
				}
			});
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}

	}

	private static final int USER_ADD_CODE = 3;
	/**
	 * Any message toggles the sort mode between LETTER and DEPT_NAME and rebuilds the list at
	 * once; the new mode is not written back to KeyValueMgr here.
	 */
	Handler sortHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (EChatApp.FRIENDS_SORT_TYPE.equals("LETTER")) {
				EChatApp.FRIENDS_SORT_TYPE = "DEPT_NAME";
			} else {
				EChatApp.FRIENDS_SORT_TYPE = "LETTER";
			}
			getContactList();
			adapter.notifyDataSetChanged();
		};
	};
	/**
	 * Rebuilds contactList in place, because the adapter holds this same list object. The final
	 * order is: company_code, item_tag, new friends, groups, then the HEADER-sorted rows with pai_xu among them, then
	 * user_count last. Callers must call notifyDataSetChanged afterwards.
	 */
	private void getContactList() {
		contactList.clear();
		OrgAddrDao dao = new OrgAddrDao();
		List<Bean> users = dao.findCommon();
		// 设置首字母
		for (Bean bean : users) {
			contactList.add(bean);
			// A contact without a NAME gets header "Z", so it sorts among the last headers.
			if (StringUtils.isEmpty(bean.getStr("NAME"))) {
				bean.set("HEADER", "Z");
			} else {
				// In DEPT_NAME mode the section header comes from the department's initial;
				// otherwise it comes from the SNAME initial.
				if (EChatApp.FRIENDS_SORT_TYPE.equals("DEPT_NAME")) {
					bean.set("HEADER", Trans2PinYin.getInstance()
							.toShouzimuCapital(
									bean.getStr("DEPT_NAME")));
					bean.set(deptName, bean.getStr("DEPT_NAME"));
				} else {
					bean.set("HEADER", Trans2PinYin.getInstance()
							.toShouzimuCapital(bean.getStr("SNAME")));
					bean.set(deptName, "");
				}
			}
		}
		// 排序
		if (EChatApp.FRIENDS_SORT_TYPE
				.equals("DEPT_NAME")) {
			// This pre-sort sets the order within each header group, because the later HEADER sort
			// through Collections.sort is stable and keeps that order among equal headers.
			Collections.sort(contactList, new Comparator<Bean>() {
				@Override
				public int compare(Bean lhs, Bean rhs) {
					return lhs.getStr("DEPT_NAME").compareTo(
							rhs.getStr("DEPT_NAME"));
				}
			});
			sidebar.setVisibility(View.VISIBLE);
		} else {
			Collections.sort(contactList, new Comparator<Bean>() {
				@Override
				public int compare(Bean lhs, Bean rhs) {
					return lhs.getStr("SNAME").compareTo(
							rhs.getStr("SNAME"));
				}
			});
			sidebar.setVisibility(View.VISIBLE);
		}
		
		// The pai_xu row joins the header sort with header "#". Because '#' sorts below digits and
		// letters, it lands before any row whose HEADER begins with one.
		Bean sort = new Bean();
		sort.set("ID", "pai_xu");
		sort.set("HEADER", "#");
		sort.set("NICK_NAME", getActivity().getResources()
				.getString(R.string.tag));
		contactList.add(0, sort);
		// Example with rows headed "L" and "A": this sort gives pai_xu, A, L. The inserts below
		// then give company_code, item_tag, new friends, groups, pai_xu, A, L, user_count.
		Collections.sort(contactList, new Comparator<Bean>() {

			@Override
			public int compare(Bean lhs, Bean rhs) {
				return lhs.getStr("HEADER").compareTo(
						rhs.getStr("HEADER"));
			}
		});
		Bean tagItem = new Bean();
		tagItem.set("ID", "item_tag");
		tagItem.set("HEADER", "#");
		tagItem.set("NICK_NAME", getActivity().getResources()
				.getString(R.string.tag));
		// Inserting at index 0 after the sort keeps these rows out of the header order;
		// company_code is inserted last, so it ends up first, ahead of item_tag.
		contactList.add(0, tagItem);
		Bean companyItem = new Bean();
		companyItem.set("ID", "company_code");
		companyItem.set("HEADER", "#");
		companyItem.set("NICK_NAME", getActivity().getString(R.string.unitContacts));
		contactList.add(0, companyItem);
		// The new-friends row (a User keyed by USER_CODE) goes after them; the list reads its ID.
		User newFriends = createNewFriendsItem(EMContactManager.getContactList());
		newFriends.set("ID", newFriends.getCode());
		// Index 2 is right after company_code and item_tag.
		contactList.add(2, newFriends);
		// The groups row (item_groups, 群聊) follows it; a click opens GroupListActivity.
		User groups = EMContactManager.getContactList().get("item_groups");
		groups.set("ID", groups.getCode());
		contactList.add(3, groups);
		Bean userCountItem = new Bean();
		userCountItem.set("ID", "user_count");
		userCountItem.set("HEADER", "Z");
		// Added after every sort, so it stays the last row whatever its header.
		contactList.add(userCountItem);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Only a MainActivity host can set these flags; with any other host the cast throws,
			// the exception is swallowed, and nothing extra is saved. onActivityCreated skips all
			// setup when isConflict is true.
			if (((MainActivity) getActivity()).isConflict) {
				outState.putBoolean("isConflict", true);
			} else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
				outState.putBoolean("account_removed", true);
			}
		} catch (Exception e) {
		}
	}
}
