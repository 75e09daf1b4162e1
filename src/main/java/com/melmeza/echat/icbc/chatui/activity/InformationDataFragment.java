/*
 * Lists the conversations returned by getConversationsForInfo, newest sort key first, and opens a
 * chat or the subscription screen on tap. A context menu deletes a conversation, or every
 * subscription conversation when the aggregate entry is chosen. The list is rebuilt in place on
 * resume and whenever the fragment becomes visible, while a nickname broadcast clears one entry's
 * nickname; both paths take the same lock.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.adapter.ConversationAdapter;
import com.melmeza.echat.icbc.chatui.app.SubscriptionActivity;
import com.melmeza.echat.icbc.chatui.app.SubscriptionEnableActivity;
import com.melmeza.echat.icbc.services.EMConversation;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.utils.IDUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class InformationDataFragment extends BaseFragment {
	private ConversationAdapter adapter;
	/**
	 * Guards conversationList, which refresh and the nickname receiver both touch.
	 */
	private final Object lock = new Object();
	/**
	 * The adapter is built over this same list object, so after onActivityCreated it must be
	 * changed in place, never reassigned.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private boolean hidden;

	@Override
	public  View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conversation_history, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBarTitle(R.string.information_data);
		setBarRightDrawable(R.drawable.add, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(),SubscriptionEnableActivity.class));
			}
		});
		hideBarBackBtn();
		conversationList = loadConversations();
		ListView listView = (ListView) getView().findViewById(R.id.list);
		adapter = new ConversationAdapter(getActivity(), 1, conversationList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// 进入聊天页面
				EMConversation conversation = adapter.getItem(position);
				// Your own login name shows a toast, the "APP_SUB_CHATTER" entry opens the
				// subscription screen, and any other code opens ChatActivity with its id, nickname
				// and a converted type.
				String code = conversation.getCode();
				if (code.equals(EChatApp.getHxSDKHelper().getLoginName())) {
					Toast.makeText(getActivity(), getString(R.string.Cant_chat_with_yourself), Toast.LENGTH_SHORT).show();
				} else {
					if (code.equals("APP_SUB_CHATTER")){
						startActivity(new Intent(getActivity(), SubscriptionActivity.class));
					}else {
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.putExtra("id",code);
						intent.putExtra("name", conversation.getNickname());
						int type = IDUtils.toCommonType(conversation.getType());
						intent.putExtra("type", type);
						startActivity(intent);
					}
				}
			}
		});

		registerForContextMenu(listView);
		registerReceiver("melmeza_conversation_nickname_change", nicknameChangeReceiver);
	}

	private List<EMConversation> loadConversations() {
		// get all conversations
		Hashtable<String, EMConversation> conversations = EMConversationManager.getInstance().getConversationsForInfo();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation con : conversations.values()) {
			list.add(con);
		}
		sortConversationByLastChatTime(list);
		return list;
	}


	/**
	 * Sorts in place by getSort descending, e.g. sort values 10, 30, 20 become 30, 20, 10;
	 * comparing instead of subtracting keeps large long values from overflowing the int result.
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation con1, EMConversation con2) {
				long con1Sort = con1.getSort();
				long con2Sort = con2.getSort();
				return con1Sort > con2Sort ? -1 : (con1Sort == con2Sort ? 0 : 1);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.delete_message, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_message) {
			EMConversation conversation;
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			conversation = adapter.getItem(menuInfo.position);
			// The aggregate subscription entry deletes every subscription conversation and then
			// reloads the list from the manager.
			if (conversation.getCode().equals("APP_SUB_CHATTER")) {
				Hashtable<String, EMConversation> map = EMConversationManager.getInstance().getSubConversations();
				Iterator<EMConversation> iterator = map.values().iterator();
				while (iterator.hasNext()) {
					EMConversation con = iterator.next();
					EMConversationManager.getInstance().deleteConversation(con.getCode(), con.isGroup());
				}
				refresh();
			} else {
				// A normal entry is deleted from the manager and removed from the adapter
				// directly, without reloading.
				EMConversationManager.getInstance().deleteConversation(conversation.getCode(), conversation.isGroup());
				adapter.remove(conversation);
				adapter.notifyDataSetChanged();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// Clearing and refilling the shared list keeps the adapter's reference valid; the adapter
		// is null until onActivityCreated has run.
		synchronized (lock) {
			conversationList.clear();
			conversationList.addAll(loadConversations());
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hide) {
		super.onHiddenChanged(hide);
		// Remembered so onResume can skip refreshing while the fragment is hidden.
		hidden = hide;
		if (!hide) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Assumes the host is MainActivity; no refresh happens while it reports a conflict.
		if (!hidden && !((MainActivity) getActivity()).isConflict) {
			refresh();
		}
	}

	private BroadcastReceiver nicknameChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fullId = intent.getStringExtra("FULL_ID");
			synchronized (lock) {
				if (conversationList != null) {
					Iterator<EMConversation> iterator = conversationList.iterator();
					while (iterator.hasNext()) {
						EMConversation conv = iterator.next();
						// Only the first conversation whose code matches FULL_ID has its nickname
						// cleared; the adapter is redrawn even when none matches.
						if (conv.getCode().equals(fullId)) {
							conv.setNickname(null);
							break;
						}
					}
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
