/*
 * Shows an organization directory as a drill-down list, which can also pick people for a host
 * selector. The root page is built from the local database: the user's own unit, an
 * all-organization entry, an "add" row and the followed units. Tapping or long-pressing a unit
 * loads its first page through OrgAddressMgr.findNext, and later pages load when the last row
 * comes into view. Each loaded page is pushed onto listOutBean, which back() pops. dataList holds
 * the rows the adapter shows, and concernList holds the followed units. Selected people can be
 * added as contacts one at a time through a chain of handler messages.
 */
package com.melmeza.echat.icbc.chatui.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.activity.ContactDetailActivity;
import com.melmeza.echat.icbc.chatui.activity.UserSelectorActivity;
import com.melmeza.echat.icbc.chatui.adapter.NewOrgAdadper;
import com.melmeza.echat.icbc.chatui.dialog.AddContactDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.chatui.dialog.ConfirmAndCancelDialog;
import com.melmeza.echat.icbc.dao.OrgAddressAttentionOrgDao;
import com.melmeza.echat.icbc.services.CompanyFavoritesManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.user.OrgAddressMgr;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 选择组织架构片段
 */
@SuppressLint("ValidFragment")
public class NewOrgFragment extends SelectOrgAddressFrameAbs implements View.OnTouchListener {
	private ListView orgListView;
	private PullToRefreshListView listView;
	private NewOrgAdadper newOrgAdadper;
	/**
	 * Request code for ContactDetailActivity. onActivityResult matches it together with result
	 * code 12 to copy UF_FLAG back onto userBean.
	 */
	private int toUser = 190;
	/**
	 * Static, so setIsShowRight on any instance changes it for every instance. It is passed to the
	 * adapter and to SearchActivity, and it gates the visibility of succ.
	 */
	private static boolean isShowRight = false;
	/**
	 * When true, the title bar and the adapter checkboxes are hidden, and tapping a person toggles
	 * them in UserSelectorActivity instead of opening their details.
	 */
	private boolean ISSHOWHEADER = false;
	private ArrayList<Bean> dataList = new ArrayList<Bean>();
	/**
	 * Snapshot of the last local search results. back() shows it again when the page it returns to
	 * has an empty CURR_ORG, which is true of the search marker entry.
	 */
	private ArrayList<Bean> list;
	/**
	 * Navigation stack. Index 0 is the root built by createOutBean, each drill-down appends the
	 * server's page, and query appends a {search: yes} marker. A size above 1 means back() has
	 * somewhere to go.
	 */
	private List<OutBean> listOutBean = new ArrayList<OutBean>();
	/**
	 * Set by setIsShowAdd. The "add" row opens the favorites screen only when this is true.
	 */
	private boolean clickAble = false;
	/**
	 * When set, tapping the search box sends 128 to the host, and back() at the root sends 126
	 * instead of finishing the activity.
	 */
	public Handler hostHandler;
	private EditText queryOrgAdress;
	/**
	 * ID of the synthetic last row of local search results. Tapping that row runs the server
	 * search.
	 */
	private static String searchId = "dearchid";
	private Drawable selectedIcon;
	private Drawable normalIcon;
	/**
	 * Followed units, plus the "add" row bean that render() puts in. Long-press uses their IDs to
	 * offer delete, and startToCompanyFav sends them to the favorites screen.
	 */
	private HashSet<Bean> concernList = new HashSet<Bean>();
	private Bean userBean;
	private RelativeLayout head;
	/**
	 * Cleared by the Cancel button of the sync dialog, so addContactHandler stops calling
	 * addFriend for the rest of addList.
	 */
	private boolean syncing = true;
	/**
	 * Visible only away from the root while isShowRight is true and at least one person is
	 * selected (see isShowAddImage).
	 */
	private TextView succ;

	public NewOrgFragment() {}

	public NewOrgFragment(boolean isShowHeader, Handler hostHandler) {
		ISSHOWHEADER = isShowHeader;
		this.hostHandler = hostHandler;
	}

	@Override
	public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragement_user_select_orgaddress, container, false);
		// onTouch returns true, so touches on the fragment's root view are consumed there.
		view.setOnTouchListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The footer must exist before initOrgAddress, which adds it to the list and hides its
		// parts.
		footview = View.inflate(getActivity(), R.layout.jiazhai, null);
		setBarRightText(this.getActivity().getString(R.string.all_add), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm dialog shows persionCount, the number of selected people last
				// reported by the adapter.
				String text = String.format(getString(R.string.reminder));
				View center = View.inflate(getActivity(), R.layout.dialog_center, null);
				TextView textView = (TextView) center.findViewById(R.id.person_count);
				textView.setText("" + persionCount);
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog((BaseActivity) getActivity());
				dialog.addContentView(center);
				dialog.setContentText(text).setConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						syncing = true;
						// Copying the adapter's selected set removes duplicates. If nothing is
						// selected, the confirm does nothing.
						HashSet<Bean> hashSet = new HashSet<Bean>();
						hashSet.addAll(newOrgAdadper.getSet());
						if (hashSet.size() > 0) {
							addContactDialog = new AddContactDialog((BaseActivity) getActivity());
							addContactDialog.setContentText("正在同步数据...");
							addContactDialog.setCancelListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									addContactDialog.dismiss();
									syncing = false;
								}
							});
							if (addList != null) {
								addList.clear();
							}
							// A fresh queue of the selected beans. addFriend takes them from the
							// front one at a time, and each end message from addContactHandler
							// asks for the next.
							addList = new ArrayList<Bean>(hashSet);
							addFriend();
						}
					}
				});
			}
		});

		head = (RelativeLayout) this.getView().findViewById(R.id.title_company_book2);
		succ = (TextView) this.getView().findViewById(R.id.right_text);
		succ.setVisibility(View.INVISIBLE);
		setBarRightDrawable(R.drawable.add, null);
		View title_layout = this.getView().findViewById(R.id.title_company_book2);
		selectedIcon = getResources().getDrawable(R.drawable.selected);
		normalIcon = getResources().getDrawable(R.drawable.normal);
		TextView title = (TextView) getView().findViewById(R.id.message_title22);
		// The caller can set the title through the "title" intent extra; otherwise the company
		// directory title is used.
		String titleStr = this.getActivity().getIntent().getStringExtra("title");
		if (StringUtils.isNotEmpty(titleStr)) {
			title.setText(titleStr);
		} else {
			title.setText(getResources().getString(R.string.company_book));
		}
		queryOrgAdress = (EditText) getView().findViewById(R.id.queryOrgAdress);
		queryOrgAdress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A change that arrives less than 1500 ms after lastTime is skipped and moves
				// lastTime forward. A lastTime of 0 turns the check off.
				if (lastTime != 0) {
					long thisTime = System.currentTimeMillis();
					if (thisTime - lastTime < 1500) {
						lastTime = thisTime;
						return;
					}
				}
				// Empty text starts no lookup and leaves the current rows in place. Otherwise the
				// database lookup runs off the UI thread.
				if (StringUtils.isNotEmpty(s.toString())) {

					new Thread(new Runnable() {
						@Override
						public void run() {
							query(s.toString());
						}
					}).start();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		// The box does not take focus, so a tap reaches the click listener below, which opens the
		// search screen or tells the host.
		queryOrgAdress.setFocusable(false);
		queryOrgAdress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hostHandler != null) {
					hostHandler.sendEmptyMessage(128);
				} else {
					head.setVisibility(View.GONE);
					Intent intent = new Intent(getActivity(), SearchActivity.class);
					intent.putExtra("ISSHOWRIGHT", isShowRight);
					intent.putExtra("add", true);
					// Result 122 brings the header back in onActivityResult, which only does so
					// when the host is OrgAddressActivity.
					startActivityForResult(intent, 122);
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
		LinearLayout back = (LinearLayout) this.getView().findViewById(R.id.lay_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back();
			}
		});
		// Must run before the listeners below, because it assigns orgListView.
		initOrgAddress();
		orgListView.setOnItemClickListener(itemClickListener);
		orgListView.setOnItemLongClickListener(longClickListener);
		add_organizationy = (ImageView) this.getView().findViewById(R.id.right_image);
		if (ISSHOWHEADER) {
			title_layout.setVisibility(View.GONE);
		}
		add_organizationy.setOnClickListener(addClickListener);
		add_organizationy.setVisibility(View.INVISIBLE);
	}

	private ImageView add_organizationy;

	View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startToCompanyFav();
		}
	};

	/**
	 * Takes the first queued bean and starts its add, with addContactHandler as the callback. An
	 * empty queue does nothing, which ends the chain.
	 */
	private void addFriend() {
		if (addList.size() > 0) {
			Bean bean = addList.get(0);
			addList.remove(bean);
			OrgAddressMgr.addContact(bean, getActivity(), addContactHandler);
		}
	}

	/**
	 * Runs on a worker thread. Only the DB read happens here; all changes to dataList and the
	 * adapter are posted to the UI handler.
	 */
	private void query(final String strQuery) {
		// Reads the local database on the calling worker thread. Everything that touches views or
		// dataList is posted to handler.
		final List<Bean> localList = OrgAddressMgr.findNewLocalByName(strQuery);
		handler.post(new Runnable() {
			public void run() {
				newOrgAdadper.setHeader();
				dataList.clear();
				for (Bean bean : localList) {
					bean.set(header, "查询结果");
				}
				dataList.addAll(localList);
				Bean bean = new Bean();
				bean.set("ID", searchId);
				bean.set("NAME", "查询服务器端数据");
				bean.set(header, "查询结果");
				dataList.add(bean);
				// Kept so back() can show these results again after the user drills into one of
				// them.
				list = new ArrayList<Bean>(dataList);
				toFirst();
				newOrgAdadper.notifyDataSetChanged();
			}
		});

		// Pushes a search marker unless the stack top is already one, so repeated typing adds a
		// single history level. From the root, the stack becomes [root, marker], and back() then
		// rebuilds the root.
		if (listOutBean.size() > 1 && StringUtils.isNotEmpty(listOutBean.get(listOutBean.size() - 1).getStr("search"))) {

		} else {
			listOutBean.add(new OutBean().set("search", "yes"));
		}

	}

	/**
	 * Server search of users by text; the caller upper-cases it. The results replace every row and
	 * are grouped under a remote-results header.
	 */
	public void search(final String findStr) {
		Bean param = new Bean();
		param.set("_FINDSTR_", findStr);
		showLoadingDlg(null);
		ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "searchUser", param, new ShortConnHandler() {
			@Override
			public void onSuccess(final OutBean outBean) {
				// The reply can arrive after the screen is gone. In that case it is dropped before
				// touching any dialogs or views.
				if (NewOrgFragment.this.getActivity() == null || NewOrgFragment.this.getActivity().isFinishing()) {
					return;
				}
				cancelLoadingDlg();

				handler.post(new Runnable() {
					public void run() {
						dataList.clear();
						dataList.addAll(outBean.getDataList());
						for (Bean bean : dataList) {
							bean.set(header, "远程查询结果");
						}
						toFirst();
						newOrgAdadper.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(final OutBean outBean) {
				cancelLoadingDlg();
				handler.post(new Runnable() {
					public void run() {
						ToastUtils.shortMsg("获取网络数据失败");
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sends the followed IDs plus the login DEPT_CODE to the favorites screen. The "ids" list it
	 * returns under request code 1 decides which follows remain.
	 */
	private void startToCompanyFav() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Bean bean : concernList) {
			String id = bean.getStr("ID");
			ids.add(id);
		}
		ids.add(EMSessionManager.getLoginInfo().getStr("DEPT_CODE"));
		Log.i("ids", "" + ids.toString());
		Intent intent = new Intent(getActivity(), CompanyFavoritesActivity.class);
		intent.putStringArrayListExtra("ConcernList", ids);
		intent.putExtra("title", this.getActivity().getString(R.string.add_common_dept));
		startActivityForResult(intent, 1);
	}

	/**
	 * pidBean is the unit being browsed. Paging appends its later pages, and addResultHandler
	 * reloads it.
	 */
	private void toNext(Bean bean) {
		pidBean = bean;
		bean.getStr("ID");
		findData(bean);
	}

	/**
	 * Adds the unit locally, rewrites ATTENTION_ORG on the root stack entry so back() shows it,
	 * then saves it on the server. addFavoriteHandler shows the success toast.
	 */
	private void addConcern(Bean bean) {
		if (!concernList.contains(bean)) {
			concernList.add(bean);
		}
		// Rewrites ATTENTION_ORG on the root entry and keeps that entry at index 0.
		OutBean outBean = listOutBean.get(0);
		List<Bean> list = new ArrayList<Bean>();
		list.addAll(concernList);
		outBean.set("ATTENTION_ORG", list);
		listOutBean.remove(0);
		listOutBean.add(0, outBean);
		CompanyFavoritesManager.addFavorites(bean.getStr("ID"), bean.getStr("NAME"), addFavoriteHandler);
	}

	private void deleteConcern(Bean bean) {
		// handler's handleMessage reads msg.obj as the removed unit's Bean and updates the local
		// lists.
		CompanyFavoritesManager.removeFavorites(getActivity(), newOrgAdadper, bean.getStr("ID"), bean, handler);
	}

	public void setIsShowRight(boolean isShowRight) {
		// Static field, so this affects every instance.
		NewOrgFragment.isShowRight = isShowRight;
	}

	public void setIsShowAdd(boolean isShowAdd) {
		clickAble = isShowAdd;
	}

	/**
	 * Scroll positions saved before each drill-down, used as a stack. back() restores and pops the
	 * last one, and a failed findData pops it as well.
	 */
	private List<Bean> postionList = new ArrayList<Bean>();
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bean bean;
			try {
				// Click positions are one higher than adapter indexes. Any exception from the
				// lookup ends the click.
				bean = newOrgAdadper.getItem(position - 1);
			} catch (Exception e) {
				return;
			}
			if (bean.getStr("ID").equals("add")) {
				if (clickAble) {// add功能
					startToCompanyFav();
				}
			} else if (bean.getStr("OTYPE").equals("3")) {
				ImageView avater = (ImageView) view.findViewById(R.id.avatar_xuan_peo);
				// IDs in disabledIds are ignored. An ID already chosen flips back to the normal
				// icon and is removed from the host. Any other ID is added to selectedIds and the
				// host, and the host swipes right.
				if (ISSHOWHEADER) {
					if (!disabledIds.contains(bean.getStr("ID"))) {
						if (ids.contains(bean.getStr("ID"))) {
							avater.setImageDrawable(normalIcon);
							((UserSelectorActivity) getActivity()).removeSelectedUser(bean.getStr("ID"));
						} else {
							avater.setImageDrawable(selectedIcon);
							selectedIds.add(bean.getStr("ID"));
							((UserSelectorActivity) getActivity()).addSelectedUser(bean.getStr("ID"), bean.getStr("NAME"), bean.getStr("EMAIL"));
							((UserSelectorActivity) getActivity()).swipeToRight();
						}
					}
				} else {
					userBean = bean;
					// userBean remembers the person, so a returned UF_FLAG can be written onto the
					// same row.
					startActivityForResult(new Intent(getActivity(), ContactDetailActivity.class).putExtra("user", bean), toUser);
				}
			} else if (bean.getStr("ID").equals(searchId)) {
				search(queryOrgAdress.getText().toString().toUpperCase());
			} else {
				// Saves the first visible row and the pixel offset of its top, so back() can
				// restore the exact scroll. For example, row 12 with its top at -40 is restored
				// through setSelectionFromTop(12, -40).
				int top = 0;
				View v = orgListView.getChildAt(0);
				if (v != null) {
					top = v.getTop();
				}
				postionList.add(new Bean().put("pos", orgListView.getFirstVisiblePosition()).put("fromTop", top));
				toNext(bean);
			}
		}
	};

	/**
	 * Builds a menu that depends on the row. A followed unit or the user's own unit (ODEPT_CODE)
	 * gets delete. A unit with CATEGORY_TYPE "2" gets next and follow. Any other non-person row
	 * gets next. People and the add row get no menu.
	 */
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			List<CommonMenuItem> list;
			CommonMenuDialog commonMenuDialog;
			ArrayList<String> ids = new ArrayList<String>();
			for (Iterator iterator = concernList.iterator(); iterator.hasNext(); ) {
				Bean concern = (Bean) iterator.next();
				ids.add(concern.getStr("ID"));
			}
			// Same one-row offset as a click, but here without the try/catch.
			final Bean orgBean = newOrgAdadper.getItem(position - 1);
			if (orgBean.getStr("ID").equals("add")) {
				return true;
			}
			String code = EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");
			if (ids.contains(orgBean.getStr("ID")) || code.equals(orgBean.getStr("ID"))) {
				list = new ArrayList<CommonMenuItem>();
				list.add(CommonMenuItem.create("DETELE", getResources().getString(R.string.delete_fav)));
				commonMenuDialog = new CommonMenuDialog(getActivity(), list);
				commonMenuDialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonMenuDialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						if ("DETELE".equals(menuItem.getCode())) {
							deleteConcern(orgBean);
						}
					}
				});
			} else if (orgBean.getStr("CATEGORY_TYPE").equals("2")) {
				list = new ArrayList<CommonMenuItem>();
				list.add(CommonMenuItem.create("NEXT", NewOrgFragment.this.getActivity().getResources().getString(R.string.next)));
				list.add(CommonMenuItem.create("ADD", NewOrgFragment.this.getActivity().getResources().getString(R.string.add_fav)));
				commonMenuDialog = new CommonMenuDialog(NewOrgFragment.this.getActivity(), list);
				commonMenuDialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonMenuDialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						if ("NEXT".equals(menuItem.getCode())) {
							toNext(orgBean);
						} else if ("ADD".equals(menuItem.getCode())) {
							addConcern(orgBean);
						}
					}
				});
			} else if (!orgBean.getStr("OTYPE").equals("3")) {
				list = new ArrayList<CommonMenuItem>();
				list.add(CommonMenuItem.create("NEXT", NewOrgFragment.this.getActivity().getResources().getString(R.string.next)));
				commonMenuDialog = new CommonMenuDialog(NewOrgFragment.this.getActivity(), list);
				commonMenuDialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonMenuDialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						if ("NEXT".equals(menuItem.getCode())) {
							toNext(orgBean);
						}
					}
				});
			}

			// Returning true consumes the long press.
			return true;
		}
	};
	/**
	 * Shows the success toast for any message it receives, without reading the message.
	 */
	Handler addFavoriteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			((BaseActivity) getActivity()).showShortMsg(getActivity().getResources().getString(R.string.add_succeed));
		}
	};
	/**
	 * Posted runnables run directly and never reach handleMessage. Only messages sent to this
	 * handler, such as the one after removeFavorites, reach it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bean bean = (Bean) msg.obj;
			String id = bean.getStr("ID");
			List<Bean> del = new ArrayList<Bean>();
			// Removes every followed bean whose ID matches, not only the object passed in, since
			// equal IDs may sit in distinct beans.
			for (Bean b : concernList) {
				if (b.getStr("ID").equals(id)) {
					del.add(b);
				}
			}
			concernList.removeAll(del);
			dataList.remove(bean);
			// Keeps the root's ATTENTION_ORG in step with concernList, as addConcern does.
			OutBean outBean = listOutBean.get(0);
			List<Bean> list = new ArrayList<Bean>();
			list.addAll(concernList);
			outBean.set("ATTENTION_ORG", list);
			listOutBean.remove(0);
			listOutBean.add(0, outBean);
			newOrgAdadper.notifyDataSetChanged();
		}
	};

	private View footview;
	Handler addResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			cancelLoadingDlg();
			// what 0 means success. The top page is popped and the current unit is reloaded, which
			// pushes it again, so the stack depth stays the same.
			if (msg.what == 0) {// 0是true
				ToastUtils.shortMsg(R.string.add_succeed);
				listOutBean.remove(listOutBean.size() - 1);
				toNext(pidBean);
			} else {
				ToastUtils.shortMsg(R.string.add_error);
			}
		}
	};

	/**
	 * Bean key that holds the section title each row is grouped under.
	 */
	public static final String header = "header";
	/**
	 * Matches the ID "add" given to the add row in render().
	 */
	public static final String addRow = "add";
	/**
	 * Message codes shared with NewOrgAdadper through adapterHandler and addContactHandler.
	 */
	public static final int count = 19;
	public static final int end = 22;
	public static final int ref = 118;
	public static final int start = 21;
	/**
	 * Number of selected people, as last reported by the adapter through the count message.
	 */
	private int persionCount = 0;
	Handler adapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ref) {// 刷新列表
				newOrgAdadper.notifyDataSetChanged();
			} else if (msg.what == count) {// 选中的总人数刷新
				persionCount = ((int) msg.obj);
			} else if (msg.what == start) {// 开始
				showLoadingDlg("");
			} else if (msg.what == end) {// 结束
				cancelLoadingDlg();
			}
			// Runs after every adapter message, so the visibility of succ follows persionCount and
			// the stack depth.
			isShowAddImage();
		}
	};
	Handler addContactHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ref) {
				newOrgAdadper.notifyDataSetChanged();
			} else if (msg.what == end) {
				Bean bean = (Bean) msg.obj;
				if (bean.getStr("").equals("1")) {
				}
				dataIndex = 0;
				// Scans dataList for the row whose ID matches the contact just processed.
				for (; dataIndex < dataList.size(); dataIndex++) {
					if (dataList.get(dataIndex).getStr("ID").equals(bean.getStr("ID"))) {
						orgListView.post(new Runnable() {
							@Override
							public void run() {
								// The number of visible rows. Scrolling to dataIndex minus this
								// count puts the row near the bottom of the screen, for example
								// dataIndex 30 with 10 visible gives selection 20. Rows already
								// within the first screen (selection ≤ 0) do not scroll.
								int visibleCount = orgListView.getLastVisiblePosition() - orgListView.getFirstVisiblePosition();
								int selection = dataIndex - visibleCount;
								if (selection > 0) {
									orgListView.setSelection(selection);
								}
							}
						});
					}
				}
				// Chains the next contact only while the sync has not been cancelled.
				if (syncing) {
					addFriend();
				}
				// The sync dialog closes once the queue is empty.
				if (addList.size() == 0) {
					addContactDialog.dismiss();
				}
			}
		}
	};
	/**
	 * Set from the N (current page) and P (total pages) of each page reply. Paging continues while
	 * they differ.
	 */
	private int currentPage = 1;
	private int totalPage = 0;
	private int dataIndex = 0;
	private ArrayList<Bean> addList;
	private Bean pidBean;
	private AddContactDialog addContactDialog;
	long lastTime = 0;
	/**
	 * Filled by resolveData on the calling thread and read later by the runnable it posts.
	 */
	private List<Bean> tmepList;

	/** 初始化组织架构相关内容 */
	private void initOrgAddress() {
		listView = (PullToRefreshListView) getView().findViewById(R.id.orglistview);
		// Pull-to-refresh stays off, so later pages load only through the last-row-visible
		// callback below.
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		footview.setVisibility(View.GONE);
		footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		footview.findViewById(R.id.text).setVisibility(View.GONE);
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (totalPage != currentPage) {// 数据未满分页数
					// pidBean is null at the root and after back(), so paging only happens on a
					// page opened by toNext.
					if (pidBean == null) {
						footview.setVisibility(View.GONE);
						footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
						footview.findViewById(R.id.text).setVisibility(View.GONE);
					} else {
						Log.d("=======", currentPage + "===");
						// Admits one page request at a time. It is false while a request is out
						// and reset on success or error, so repeated last-row callbacks don't send
						// duplicate requests.
						if (isLock) {
							isLock = false;
							// Asks for the next page. With currentPage 2 of P 5, N becomes 3.
							pidBean.set("N", currentPage + 1);
							OrgAddressMgr.findNext(pidBean, getActivity(), new CmdCallback() {
								@Override
								public void onSuccess(OutBean outBean) {
									isLock = true;
									if (pidBean == null) {
										footview.setVisibility(View.GONE);
										footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
										footview.findViewById(R.id.text).setVisibility(View.GONE);
									} else {
										currentPage = outBean.getInt("N");
										List<Bean> list = outBean.getList("CURR_ORG");
										// Appends the new rows, then stores a copy of everything
										// loaded as the top entry's CURR_ORG. A later back() to
										// this page then shows every page loaded so far.
										dataList.addAll(list);
										ArrayList<Bean> loadedRows = new ArrayList<Bean>();
										loadedRows.addAll(dataList);
										listOutBean.get(listOutBean.size() - 1).set("CURR_ORG", loadedRows);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												listView.onRefreshComplete();
												newOrgAdadper.notifyDataSetChanged();
												// The loading footer stays only while more pages
												// remain.
												if (totalPage == currentPage) {
													listView.setMode(PullToRefreshBase.Mode.DISABLED);
													footview.setVisibility(View.GONE);
													footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
													footview.findViewById(R.id.text).setVisibility(View.GONE);
													footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
												} else {
													listView.setMode(PullToRefreshBase.Mode.DISABLED);
													footview.setVisibility(View.VISIBLE);
													footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
													footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
													((TextView) footview.findViewById(R.id.text)).setText(R.string.loading1);
													footview.findViewById(R.id.text).setVisibility(View.VISIBLE);
												}
											}
										});
									}
								}

								@Override
								public void onError(OutBean outBean) {
									isLock = true;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											listView.onRefreshComplete();
											newOrgAdadper.notifyDataSetChanged();
										}
									});
									pidBean.set("N", currentPage - 1);
								}
							}, false);
						}
						return;
					}
				}
			}
		});
		orgListView = listView.getRefreshableView();
		orgListView.addFooterView(footview);
		// The adapter gets dataList along with the selection sets, and it reports refreshes,
		// counts and loading start and end through adapterHandler.
		newOrgAdadper = new NewOrgAdadper(getActivity(), 1, dataList, selectedIds, disabledIds, isShowRight, clickAble, false);
		newOrgAdadper.setHandler(adapterHandler);
		listView.setAdapter(newOrgAdadper);
		if (ISSHOWHEADER) {
			newOrgAdadper.setHideCheckbox(true);
		}
		// The root is first drawn from local data. An incremental sync then starts, and myHandler
		// redraws the root when it finishes.
		render();
		String ISFIRSTLOAD = KeyValueMgr.getValue("ISFIRSTLOAD");
		try {
			// A non-empty ISFIRSTLOAD value passes false to dataIncrementNoFile, and an empty one
			// passes true.
			if (StringUtils.isNotEmpty(ISFIRSTLOAD)) {
				bulking(false);
			} else {
				bulking(true);
			}
		} catch (Exception e) {
			Log.i("error2", e.toString());
		}
	}

	private void getData(Bean param) {
		// Starts the same incremental sync as the end of initOrgAddress.
		String ISFIRSTLOAD = KeyValueMgr.getValue("ISFIRSTLOAD");
		try {
			if (StringUtils.isNotEmpty(ISFIRSTLOAD)) {
				bulking(false);
			} else {
				bulking(true);
			}
		} catch (Exception e) {
			Log.i("error2", e.toString());
		}

	}

	private void bulking(boolean flag) {
		OrgAddressMgr.dataIncrementNoFile(myHandler, flag);
	}

	private boolean isLock = true;
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// A finished sync redraws only while the root is showing, so a page the user
					// has opened is not replaced.
					if (listOutBean != null && listOutBean.size() == 1) {
						render();
					}
					if (getActivity() != null) {
						((BaseActivity) getActivity()).cancelLoadingDlg();
					}
					break;
				case 2:

					String is_first = KeyValueMgr.getValue("IS_FIRST_UPDATE");
					// The loading dialog is shown when IS_FIRST_UPDATE is empty or when msg.obj is
					// true.
					if (StringUtils.isEmpty(is_first)) {
						((BaseActivity) getActivity()).showLoadingDlg("正在加载");
					}
					if (((Boolean) msg.obj)) {
						((BaseActivity) getActivity()).showLoadingDlg("正在加载");
					}
					break;
				case 3:
					if (getActivity() != null) {
						((BaseActivity) getActivity()).cancelLoadingDlg();
					}
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}


	};

	/**
	 * Builds the root rows in this order: own unit, all-organization entry, add row, followed
	 * units. With an own unit and two follows, that gives [me, ALL_ORG_CODE, add, fav1, fav2].
	 */
	private void render() {
		try {
			OrgAddressAttentionOrgDao attention_org_dao = new OrgAddressAttentionOrgDao();
			Bean me = attention_org_dao.find(EMSessionManager.getLoginInfo().getStr("ODEPT_CODE"));
			List<Bean> favorites = attention_org_dao.finds(null);
			if (me != null) {
				// The own unit is removed from the favorites when it compares equal, so it is
				// listed only in its own section.
				favorites.remove(me);
			}
			List<Bean> melist = new ArrayList<Bean>();

			if (me != null) {
				me.set(header, this.getActivity().getString(R.string.my_dept));
				melist.add(me);
			}
			List<Bean> list = new ArrayList<Bean>();
			Bean add = new Bean();
			add.set(header, this.getActivity().getString(R.string.commonuser));
			add.set("ID", "add");
			add.set("NAME", "添加常用单位通讯录");
			list.add(add);
			for (Bean concern : favorites) {
				concern.set(header, this.getActivity().getString(R.string.commonuser));
				list.add(concern);
				// concernList is added to here but not cleared, so render() keeps earlier follows
				// until they are removed elsewhere.
				concernList.add(concern);
			}
			Bean allOrgItem = new Bean();
			allOrgItem.set(header, this.getActivity().getString(R.string.allOrg));
			allOrgItem.set("ID", "ALL_ORG_CODE");
			allOrgItem.set("NAME", this.getActivity().getString(R.string.groupOrg));
			List<Bean> morelist = new ArrayList<Bean>();
			morelist.add(allOrgItem);

			dataList.clear();
			concernList.add(add);
			dataList.addAll(melist);
			dataList.add(allOrgItem);
			dataList.addAll(list);
			// The stack is reset to the single root entry, which makes hasHistory false.
			listOutBean.clear();
			createOutBean(melist, list, morelist);
			toFirst();
			newOrgAdadper.notifyDataSetChanged();
			if (getActivity() != null) {
				((BaseActivity) getActivity()).cancelLoadingDlg();
			}
		} catch (Exception e) {
			// Any exception is logged, and the rows from before the call stay shown.
			Log.i("error1", e.toString(), e);
		}
	}

	/**
	 * Gives the root the same CURR_ORG, ATTENTION_ORG and ALL_ORG layout, with titles, as a page
	 * from the server. addConcern and handler can then edit its ATTENTION_ORG as they would any
	 * page.
	 */
	private void createOutBean(List<Bean> me, List<Bean> guanzhu, List<Bean> more) {
		OutBean outBean = new OutBean();
		outBean.set("CURR_ORG_TITLE", this.getActivity().getString(R.string.my_dept));
		outBean.set("CURR_ORG", me);
		outBean.set("ATTENTION_ORG_TITLE", this.getActivity().getString(R.string.commonuser));
		outBean.set("ATTENTION_ORG", guanzhu);
		outBean.set("ALL_ORG_TITLE", this.getActivity().getString(R.string.evenmore));
		outBean.set("ALL_ORG", more);
		listOutBean.add(outBean);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The favorites screen returns the IDs to keep. Followed beans whose IDs are missing from
		// that list are dropped, the root is redrawn and a sync runs with true.
		if (data != null && requestCode == 1) {
			ArrayList<String> guanzhu = data.getStringArrayListExtra("ids");
			ArrayList<Bean> saveList = new ArrayList<Bean>();
			Log.i("ids", guanzhu.toString());
			for (Bean bean : concernList) {
				if (!guanzhu.contains(bean.getStr("ID"))) {
					saveList.add(bean);
				}
			}
			concernList.removeAll(saveList);
			render();
			this.bulking(true);
		}

		if (requestCode == 122){
			if (this.getActivity() instanceof OrgAddressActivity){
				head.setVisibility(View.VISIBLE);
			}
		}

		// Result code 12 carries a map whose UF_FLAG value is copied onto the person row that was
		// opened.
		if (requestCode == toUser && resultCode == 12) {
			if (userBean != null) {
				userBean.put("UF_FLAG", ((HashMap) data.getSerializableExtra("map")).get("UF_FLAG"));
				newOrgAdadper.notifyDataSetChanged();
			}
		}

	}

	private void findData(Bean bean) {
		// Every drill-down starts at page 1. The paging callback asks for later pages.
		bean.set("N", 1);
		OrgAddressMgr.findNext(bean, getActivity(), new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				try {
					// Pushes the page before resolveData, so back() and the paging callback find
					// it at the top of the stack.
					listOutBean.add(outBean);
					resolveData(outBean);
					orgListView.post(new Runnable() {
						@Override
						public void run() {
							orgListView.setSelection(0);
							totalPage = outBean.getInt("P");
							currentPage = outBean.getInt("N");
							if (totalPage == currentPage) {
								listView.setMode(PullToRefreshBase.Mode.DISABLED);
								footview.setVisibility(View.GONE);
								footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
								footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
								footview.findViewById(R.id.text).setVisibility(View.GONE);
							} else {
								listView.setMode(PullToRefreshBase.Mode.DISABLED);
								footview.setVisibility(View.VISIBLE);
								footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
								footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
								footview.findViewById(R.id.text).setVisibility(View.VISIBLE);
								((TextView) footview.findViewById(R.id.text)).setText(R.string.loading1);
							}
						}
					});
					((BaseActivity) getActivity()).cancelLoadingDlg();
				} catch (Exception e) {
				}
			}

			@Override
			public void onError(final OutBean outBean) {
				try {
					((BaseActivity) getActivity()).showShortMsg(outBean.getRealErrorMsg());
					((BaseActivity) getActivity()).cancelLoadingDlg();
					// A failed load drops the last saved scroll position, the one a tap stored
					// before calling toNext.
					if (postionList.size() > 0) {
						postionList.remove(postionList.size() - 1);
					}
				} catch (Exception e) {
				}
			}
		}, true);
	}

	private void toFirst() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Flattens a page into rows in the order CURR_ORG, ATTENTION_ORG, ALL_ORG, giving each row its
	 * section's title. For example, 3 current, 1 followed and 2 further units become 6 rows.
	 * Followed units are also merged into concernList.
	 */
	private void resolveData(OutBean outBean) {
		tmepList = new ArrayList<Bean>();
		List<Bean> currOrgList = outBean.getList("CURR_ORG");
		tmepList.addAll(currOrgList);
		for (Bean bean : currOrgList) {
			bean.set(header, outBean.getStr("CURR_ORG_TITLE"));
		}
		List<Bean> attentionOrgList = outBean.getList("ATTENTION_ORG");
		tmepList.addAll(attentionOrgList);
		for (Bean bean : attentionOrgList) {
			if (!concernList.contains(bean)) {
				concernList.add(bean);
			}
			bean.set(header, outBean.getStr("ATTENTION_ORG_TITLE"));
		}
		List<Bean> allOrgList = outBean.getList("ALL_ORG");
		tmepList.addAll(allOrgList);
		for (Bean bean : allOrgList) {
			bean.set(header, outBean.getStr("ALL_ORG_TITLE"));
		}
		// dataList is swapped on handler's thread, so the adapter never sees it half filled.
		handler.post(new Runnable() {
			public void run() {
				dataList.clear();
				dataList.addAll(tmepList);
				listView.onRefreshComplete();
				newOrgAdadper.notifyDataSetChanged();
				newOrgAdadper.setHeader();
			}
		});
	}

	private void isShowAddImage() {
		if (listOutBean.size() > 1) {
			// succ shows only away from the root, with isShowRight set and a non-zero selection
			// count.
			succ.setVisibility(isShowRight && persionCount != 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			succ.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean hasHistory() {
		return listOutBean.size() > 1;
	}

	@Override
	public void back() {
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		footview.setVisibility(View.GONE);
		footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
		footview.findViewById(R.id.text).setVisibility(View.GONE);
		footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
		if (listOutBean.size() > 1) {
			if (listOutBean.size() == 2) {
				render();
			} else {
				listOutBean.remove(listOutBean.size() - 1);
				OutBean outBean = listOutBean.get(listOutBean.size() - 1);
				dataList.clear();
				if (outBean.isEmpty("CURR_ORG")) {
					if (list != null) {
						dataList.addAll(list);
						newOrgAdadper.notifyDataSetChanged();
						if (postionList.size() > 0) {
							handler.post(new Runnable() {
								public void run() {
									Bean pos = postionList.get(postionList.size() - 1);
									orgListView.setSelectionFromTop(pos.getInt("pos"), pos.getInt("fromTop"));
									postionList.remove(pos);
									
								}
							});
						}
					}
				} else {
					resolveData(outBean);
					// With pidBean cleared, the paging callback hides the footer and requests
					// nothing on the restored page.
					pidBean = null;
					// A post and then a second post on the list, so the scroll is restored after
					// the rows posted by resolveData are in place.
					handler.post(new Runnable() {
						@Override
						public void run() {
							orgListView.post(new Runnable() {
								@Override
								public void run() {
									if (postionList == null || postionList.isEmpty()) {
										
									} else {
										Bean pos = postionList.get(postionList.size() - 1);
										orgListView.setSelectionFromTop(pos.getInt("pos"), pos.getInt("fromTop"));
										postionList.remove(pos);
										
									}
								}
							});
						}
					});
				}
			}
		} else {
			if (hostHandler == null) {
				getActivity().finish();
			} else {
				Message message = new Message();
				message.what = 126;
				hostHandler.sendMessage(message);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		newOrgAdadper.notifyDataSetChanged();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true for every touch on the root view, so the event is consumed here.
		return true;
	}
}
