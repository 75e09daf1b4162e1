/*
 * Applies group changes pushed by the server. Add and modify both go through updateGroup, which
 * stores the group and marks it for a conversation refresh. Del removes only the local copy,
 * through the shared FriendsTaskHelper queue. DelClear calls EMGroupManager.quitAndDeleteGroup
 * directly, outside that queue, and its callbacks do nothing. Any other action is ignored.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.services.EMGroup;
import com.melmeza.echat.icbc.services.EMGroupManager;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.task.RhTask;

public class GroupReloadListener extends AbstractRhEventListener {
	public static final String EVENT_NAME = "GROUP_RELOAD";

	@Override
	public void onEvent(Bean datas) {
		// The group id is read before dispatch because del and delClear both need it.
		final String groupId = datas.getStr("DATA_ID");
		String action = datas.getStr("ACTION");
		if (action.equals("add")) {
			updateGroup(datas);
		} else if (action.equals("modify")) {
			updateGroup(datas);
		} else if (action.equals("del")) {
			delGroup(groupId, datas);
		} else if (action.equals("delClear")) {
			EMGroupManager.quitAndDeleteGroup(groupId, new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {
				}

				@Override
				public void onError(OutBean outBean) {
				}
			});
		}
	}

	private void delGroup(final String groupId, final Bean datas) {
		FriendsTaskHelper.execute(new RhTask() {
			@Override
			public void execute() {
				// After the local group is removed, sendMsg passes the original event on.
				EMGroupManager.deleteLocalGroup(groupId, false);
				sendMsg(datas);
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

	private void updateGroup(final Bean datas) {
		// The group bean is extracted on the calling thread before queuing. A group without
		// GROUP_CODE therefore never reaches the queue.
		final Bean groupBean = getDataBean(datas);
		if (groupBean != null && !groupBean.isEmpty("GROUP_CODE")) {
			FriendsTaskHelper.execute(new RhTask() {
				@Override
				public void execute() {
					EMGroup group = new EMGroup(groupBean);
					// Stored with the group so the matching conversation is refreshed on save.
					group.set("_REFRESH_CONVERSATION", 1);
					// S_FLAG records membership of the last logged-in user: 1 if the user is in
					// the member list, 2 if the user is not.
					if (group.containsMember(EMSessionManager.getInstance().getLastLoginUser())) {
						group.set("S_FLAG", 1);
					} else {
						group.set("S_FLAG", 2);
					}
					EMGroupManager.saveToLocal(group);
					// sendMsg runs only after the save, so listeners see the stored group.
					sendMsg(datas);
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

}
