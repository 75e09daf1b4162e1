package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.adapter.NewFriendsMsgAdapter;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.user.NewFriendsMgr;
import com.melmeza.echat.icbc.services.user.UserMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请与通知：列出本地的好友申请（别人申请加我 UF_FLAG 3，我的申请等待确认 UF_FLAG 4）。
 * 打开即清掉新朋友提醒；收到新的好友申请时刷新列表。
 */
public class NewFriendsMsgActivity extends BaseActivity {

	private List<User> applyList = new ArrayList<User>();
	private NewFriendsMsgAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_friends_msg);
		setBarTitle(R.string.Application_and_notify);

		ListView listView = (ListView) findViewById(R.id.new_friends_list);
		applyList.addAll(UserMgr.findApplys());
		adapter = new NewFriendsMsgAdapter(this, 1, applyList);
		listView.setAdapter(adapter);
		// Opening this screen counts as having seen the requests, so the new-friends reminder is
		// cleared.
		NewFriendsMgr.clearNotify();

		// A request arriving while the screen is open re-reads the list, and refresh clears the
		// reminder again.
		registerReceiver(NewFriendsMgr.BROADCAST_NEW_FRIENDS, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		});
	}

	/**
	 * 从本地重新读取好友申请，并清掉新朋友提醒（已在本界面看到）
	 */
	private void refresh() {
		// The list is cleared first, otherwise each broadcast would append the stored requests
		// again.
		applyList.clear();
		applyList.addAll(UserMgr.findApplys());
		adapter.notifyDataSetChanged();
		NewFriendsMgr.clearNotify();
	}
}
