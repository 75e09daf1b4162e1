/*
 * Handles a new-friend application. Events with a null payload or without DATA_ID or _DATA are
 * dropped before any work is queued. The queued task parses _DATA from JSON and requires
 * USER_CODE. It stores the contact as unread, adds it to the pending notice kept by NewFriendsMgr,
 * and broadcasts BROADCAST_NEW_FRIENDS.
 */
package com.melmeza.echat.icbc.services.user;

import android.content.Intent;

import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.JsonUtils;
import com.melmeza.echat.icbc.utils.task.RhTask;

public class NewFriendsListener extends AbstractRhEventListener {
	private static final String TAG = "NewFriendsListener";
	public static final String EVENT_NAME = "NEW_FRIEND";

	@Override
	public void onEvent(Bean datas) {
		if (datas == null || datas.isEmpty("DATA_ID") || datas.isEmpty("_DATA")) {
			return;
		}

		FriendsTaskHelper.execute(new RhTask() {
			@Override
			public void execute() {
				try {
					String strData = datas.getStr("_DATA");
					// A malformed JSON string throws here; the catch below logs it and nothing is
					// stored or broadcast.
					Bean data = JsonUtils.toBean(strData);
					if (!data.isEmpty("USER_CODE")) {
						// UNREAD 1 marks the applicant as not yet seen when the contact is saved.
						data.set("UNREAD", 1);
						EMContactManager.saveToLocal(data);

						NewFriendsMgr.appendNotify(data.getStr("USER_CODE"), data.getStr("USER_NAME"),
								data.getStr("APPLY_MSG"));
						// The broadcast goes out last, after both the contact and the notice are
						// stored.
						Intent intent = new Intent();
						intent.setAction(NewFriendsMgr.BROADCAST_NEW_FRIENDS);
						EChatApp.getInstance().sendBroadcast(intent);
					}
				} catch (Exception e) {
					EMLog.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void afterQueueIsEmpty() {

			}

			@Override
			public String getType() {
				return EVENT_NAME;
			}
		});

	}
}
