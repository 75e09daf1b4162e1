/*
 * Lists the subscription conversations held by EMConversationManager and keeps the list current.
 * render builds the adapter on first use and afterwards hands it a fresh table of subscription
 * conversations. It runs on every resume and from two broadcast receivers, which are registered in
 * onCreate and unregistered in finish. A tap opens the chat for the row's app, and a long press
 * offers a single delete action that removes the conversation and refreshes the list.
 */
package com.melmeza.echat.icbc.chatui.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.chatui.adapter.SubscriptionListAdapter;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuDialog;
import com.melmeza.echat.icbc.chatui.dialog.CommonMenuItem;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.app.AppDefMgr;
import com.melmeza.echat.icbc.services.app.EMAppDef;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SubscriptionActivity extends BaseActivity {
	private ListView list;
	private SubscriptionListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscibe);
		setBarTitle(R.string.TAG_SUB);

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Only rows whose view carries a Holder tag start a chat; the holder supplies the
				// app id and the displayed name.
				if (v.getTag() != null) {
					SubscriptionListAdapter.Holder holder = (SubscriptionListAdapter.Holder) v.getTag();
					startChat(holder._PK_, holder.name.getText().toString(),
							IDUtils.IDType.TYPE_APP);
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				List<CommonMenuItem> menuList = new ArrayList<>();
				menuList.add(CommonMenuItem.create("DELETE", "删除"));

				final CommonMenuDialog dialog = new CommonMenuDialog(
						SubscriptionActivity.this, menuList);
				dialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						// The conversation is looked up by the position captured at long-press
						// time. The adapter then receives the table re-read after the deletion.
						EMConversation conv = (EMConversation) adapter
								.getItem(position);
						EMConversationManager.getInstance()
								.deleteConversation(conv.getCode(), conv.isGroup());

						adapter.notifyDataSetChanged(EMConversationManager.getInstance()
								.getSubConversations());
					}
				});
				return true;
			}
		});

		registerReceiver("melmeza_conversation_nickname_change",
				nicknameChangeReceiver);
		registerReceiver(EMChatManager.getInstance()
				.getNewMessageBroadcastAction(), newMessagereceiver, 10);
	}

	private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A nickname change refreshes the list only when FULL_ID names a cached subscription
			// app, which doSubRender checks.
			String fullId = intent.getStringExtra("FULL_ID");
			doSubRender(fullId);
		}
	};

	private BroadcastReceiver newMessagereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			if (message != null) {
				String conId = message.getConversationChatter();
				// Only chatters with the a__APP^ prefix are considered. The message must also be
				// found by its id, so an unknown msgid is ignored.
				if (!TextUtils.isEmpty(conId)
						&& conId.startsWith("a__APP^")) {
					doSubRender(IDUtils.getId(conId));
				}
			}
		}
	};

	@Override
	protected void onResume() {
		render();

		super.onResume();
	}

	@Override
	public void finish() {
		// Both receivers are released here, pairing with their registration in onCreate.
		unregisterReceiver(nicknameChangeReceiver);
		unregisterReceiver(newMessagereceiver);
		super.finish();
	}

	private void render() {
		Hashtable<String, EMConversation> datas = EMConversationManager
				.getInstance().getSubConversations();
		// The adapter is created once; later calls pass the new table through the adapter's own
		// notifyDataSetChanged overload.
		if (adapter == null) {
			adapter = new SubscriptionListAdapter(this, datas);
			list.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged(datas);
		}
	}

	/**
	 * 仅当应用为订阅类时刷新列表
	 * @param appId
	 */
	private void doSubRender(String appId) {
		EMAppDef app = AppDefMgr.instance().getApp(
				IDUtils.getId(appId));
		// An app missing from AppDefMgr's cache leaves the list untouched, just as a
		// non-subscription app does.
		if (app != null && app.isSub()) {
			render();
		}
	}
}
