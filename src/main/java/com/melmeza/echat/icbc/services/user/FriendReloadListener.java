/*
 * Applies friend changes pushed by the server according to the event's ACTION: add, modify, del or
 * append. Any other action is ignored. Each branch wraps its work in an RhTask and hands it to
 * FriendsTaskHelper. All friend and group updates therefore run through one shared queue in
 * arrival order. Every task reports EVENT_NAME as its type.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.services.EMContactManager;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.AbstractRhEventListener;
import com.melmeza.echat.icbc.utils.task.RhTask;

public class FriendReloadListener extends AbstractRhEventListener {

	public static final String EVENT_NAME = "FRIEND_RELOAD";

	@Override
	public void onEvent(Bean datas) {
		String action = datas.getStr("ACTION");
		if (action.equals("add")) {
			addFriend(datas);
		} else if (action.equals("modify")) {
			modify(datas);
		} else if (action.equals("del")) {
			delete(datas);
		} else if (action.equals("append")) {
			append(datas);
		}
	}

	private void addFriend(final Bean datas) {
		// Only add checks DATA_ID before queuing; modify and del queue their task without this
		// check.
		if (!datas.isEmpty("DATA_ID")) {
			FriendsTaskHelper.execute(new RhTask() {
				@Override
				public void execute() {
					Bean dataBean = getDataBean(datas);

					// getDataBean yields the contact record; events without a USER_CODE are
					// dropped silently.
					if (dataBean != null && !dataBean.isEmpty("USER_CODE")) {
						EMContactManager.saveToLocal(dataBean);
						// Only add calls sendMsg, after the contact is stored; modify saves
						// without it.
						sendMsg(datas);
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

	private void modify(final Bean datas) {
		FriendsTaskHelper.execute(new RhTask() {
			@Override
			public void execute() {
				Bean dataBean = getDataBean(datas);

				if (dataBean != null && !dataBean.isEmpty("USER_CODE")) {
					EMContactManager.saveToLocal(dataBean);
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

	private void delete(final Bean datas) {
		FriendsTaskHelper.execute(new RhTask() {
			@Override
			public void execute() {
				String friendId = datas.getStr("DATA_ID");
				User user = new User();
				user.setCode(friendId);
				// Flag 2 equals UserMgr.FLAG_NONE, which findFriends does not select (it reads 0
				// and 1). The contact therefore leaves the friend list while its local row is
				// kept.
				user.setUfFlag(2);
				EMContactManager.saveToLocal(user, "UF_FLAG");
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

	private void append(final Bean datas) {
		FriendsTaskHelper.execute(new RhTask() {
			@Override
			public void execute() {
				// Rather than applying a single record, append reloads contacts from the server
				// inside the queued task.
				EMContactManager.getInstance().appenAllFromServer(null);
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
