/*
 * Contacts screen that hosts a ContactlistFragment and refreshes it when the new-friends broadcast
 * arrives. It also registers itself as the contact manager's listener. Added contacts are merged
 * into the local contact map, and a chat open with a removed contact is closed. Invites and
 * acceptances flag the new-friends entry as unread, fire a notification and refresh the list. The
 * fragment field is set in onCreate before the receiver and listener are registered, and the
 * callbacks use it.
 */
package com.melmeza.echat.icbc.chatui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.domain.InviteMessage;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactListener;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.EMNotifier;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.user.NewFriendsMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressActivity extends BaseActivity{

	protected static final String TAG = "AddressActivity";
	/**
	 * An ACT of "clear" only updates the unread label. Any other value, including a missing extra,
	 * refreshes the fragment if it is visible and then updates the label, both on the UI thread.
	 */
	private BroadcastReceiver newFriendsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("ACT");
			if ("clear".equals(action)){
				updateUnreadAddressLable();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (contactListFragment.isVisible()) {
							contactListFragment.refresh();
						}
						updateUnreadAddressLable();
					}
				});
			}
		}
	};

	private ContactlistFragment contactListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adress);

		// After a configuration change the fragment manager restores the existing fragment, so a
		// new one is added only when none is found.
		contactListFragment = (ContactlistFragment) getSupportFragmentManager().findFragmentById(R.id.frag_container);
		if (contactListFragment == null) {
			contactListFragment = new ContactlistFragment();
			getSupportFragmentManager().beginTransaction()
				.add(R.id.frag_container, contactListFragment)
				.show(contactListFragment)
				.commit();
		}
		
		registerReceiver(NewFriendsMgr.BROADCAST_NEW_FRIENDS, newFriendsReceiver);
		
		// 注册一个联系人变化的监听
		EMContactManager.getInstance().setContactListener(new MyContactListener());
	}

	/**
	 * Any exception from unregistering is discarded, so teardown goes on even if the receiver is
	 * no longer registered.
	 */
	private void unregisterBroadcastReceiver(BroadcastReceiver receiver){
		try {
			unregisterReceiver(receiver);
		}catch (Exception e){

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterBroadcastReceiver(newFriendsReceiver);
		}catch (Exception e){

		}
	}

	/**
	 * Posts its work to the UI thread, so the receiver and listener callbacks can call it from any
	 * thread.
	 */
	public void updateUnreadAddressLable() {
		runOnUiThread(new Runnable() {
			public void run() {
				Bean b = NewFriendsMgr.getNotify();
				if(b != null){
					int count = b.getInt("COUNT");
				}

			}
		});

	}
	
	/***
	 * 好友变化listener
	 * 
	 */
	private class MyContactListener implements EMContactListener {
		
		/**
		 * Entries are keyed by user code. A code already in the local map is replaced, and among
		 * duplicate codes in userList the last one wins.
		 */
		@Override
		public void onContactAdded(List<User> userList) {
			// 保存增加的联系人
			Map<String, User> localUsers = EMContactManager.getInstance().getContactList();
			Map<String, User> toAddUsers = new HashMap<String, User>();
			
			for (User user : userList) {
				toAddUsers.put(user.getCode(), user);
			}
			
			localUsers.putAll(toAddUsers);
			// 刷新ui
			contactListFragment.refresh();
			
		}

		@Override
		public void onContactDeleted(final List<String> usernameList) {
			// 被删除
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String removedMsg = getResources().getString(R.string.have_you_removed);
					// Only a chat that is open with one of the removed contacts is closed, after a
					// toast naming that contact ID. The null check covers the case where no chat
					// screen exists.
					if (ChatActivity.activityInstance != null && usernameList.contains(ChatActivity.activityInstance.getToChatObjId())) {
						Toast.makeText(AddressActivity.this, ChatActivity.activityInstance.getToChatObjId() + removedMsg, Toast.LENGTH_LONG)
								.show();
						ChatActivity.activityInstance.finish();
					}
					contactListFragment.refresh();
					
				}
			});

		}

		@Override
		public void onContactInvited(String username, String reason) {
			// 自己封装的javabean
			InviteMessage msg = new InviteMessage();
			msg.setFrom(username);
			msg.setTime(System.currentTimeMillis());
			msg.setReason(reason);
			Log.d(TAG, username + "请求加你为好友,reason: " + reason);
			// 设置相应status
			msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
			notifyNewIviteMessage(msg);
		}

		@Override
		public void onContactAgreed(String username) {
			// 自己封装的javabean
			InviteMessage msg = new InviteMessage();
			msg.setFrom(username);
			msg.setTime(System.currentTimeMillis());
			Log.d(TAG, username + "同意了你的好友请求");
			msg.setStatus(InviteMessage.InviteMesageStatus.BEAGREED);
			notifyNewIviteMessage(msg);

		}

		/**
		 * A refusal is only logged, with the username used as the log tag. Nothing is saved or
		 * shown.
		 */
		@Override
		public void onContactRefused(String username) {
			Log.d(username, username + "拒绝了你的好友请求");
		}

	}
	
	/**
	 * 保存并提示消息的方法
	 * 
	 * @param msg
	 */
	private void notifyNewIviteMessage(InviteMessage msg) {
		// Despite its name, saveInviteMsg does not store msg. It only flags the new-friends entry
		// as unread before the notification and the refreshes.
		saveInviteMsg(msg);
		// 提示有新消息
		EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

		// 刷新消息未读数
		updateUnreadAddressLable();
		// 刷新好友页面ui
		contactListFragment.refresh();
	}
	
	/**
	 * 更新新的朋友未读数
	 * 
	 * @param msg
	 */
	private void saveInviteMsg(InviteMessage msg) {
		// 未读数为0时置为1
		User user = EMContactManager.getInstance().getContactList().get("item_new_friends");
		// The count only moves from 0 to 1. With 3 unread it stays at 3, so the entry is marked
		// unread rather than counting each invite.
		if (user.getUnreadMsgCount() == 0)
		    user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
	}


}
