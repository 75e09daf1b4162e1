/*
 * Keeps an in-memory, insertion-ordered cache of chat groups keyed by group code, backed by the
 * local group table through GroupDao, and mirrors server-side group operations into both. Server
 * calls go through ShortConnection.doAct or save against the group and group-user services. Their
 * success handlers pass the returned data to saveToLocal, which writes the row, then merges it
 * into the cached EMGroup or builds a new one from the stored row, and may broadcast a
 * conversation change. syncLoadGroups replaces the whole cache from the database, which is how
 * appendGroups and loadAllGroups refresh it. reloadGroupFromServer tracks in-flight fetches in a
 * shared map so one group is not fetched twice at once.
 */
package com.melmeza.echat.icbc.services;

import android.content.Intent;
import android.util.Log;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.dao.GroupDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.base.SqlBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.Lang;
import com.melmeza.echat.icbc.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;

/**
 * 群组管理类
 */
public class EMGroupManager {
	private static String TAG = "group";
	/**
	 * Service names passed to ShortConnection: GROUP_SERV for group records and membership edits,
	 * GROUP_USER_SERV for per-user actions such as quitting, admin rights and settings.
	 */
	private static String GROUP_SERV = "CC_ORG_GROUP";
	private static String GROUP_USER_SERV = "CC_ORG_GROUP_USER";

	// 群聊map 缓存 key为groupId, 本地保存的群聊的各个属性
	private static LinkedHashMap<String, EMGroup> _cachedGroups = new LinkedHashMap<String, EMGroup>();
	private static EMGroupManager instance = new EMGroupManager();
	/**
	 * Group codes with a getGroup request in flight; the Integer value is only a marker (1), and
	 * reloadGroupFromServer checks key presence only.
	 */
	private static Map<String, Integer> loadindGroupCodes = new ConcurrentHashMap<String, Integer>();

	/**
	 * 获取群聊manager实例
	 */
	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * When true, syncLoadGroups skips the database read and just reports success; cleanCache
	 * resets it to false.
	 */
	private boolean allGroupLoaded = false;

	/**
	 * Reads every stored group row (an empty SqlBean as the query) and wraps each in an EMGroup. A
	 * later row with the same code replaces an earlier one in the new map. The map is built aside
	 * and then swapped in with one assignment, so readers keep seeing the old map until the swap.
	 * Synchronized so two loads do not run at the same time.
	 */
	private synchronized void syncLoadGroups(EMCallBack callback) {
		if (allGroupLoaded) {
			if (callback != null) {
				callback.onSuccess();
			}
			return;
		}

		GroupDao dao = new GroupDao();
		SqlBean sqlBean = new SqlBean();

		List<Bean> list = dao.finds(sqlBean);

		int size = list.size();

		LinkedHashMap<String, EMGroup> tmp = new LinkedHashMap<String, EMGroup>();

		for (int i = 0; i < size; i++) {
			Bean groupBean = list.get(i);

			EMGroup group = new EMGroup(groupBean);

			tmp.put(group.getCode(), group);
		}

		_cachedGroups = tmp;

	}

	/**
	 * 根据群组排序调整好顺序，然后重新赋值给群组map
	 * 
	 */
	public void groupOrderChange(String conversationId) {
		// Moves the group for this conversation to the front of the cache order. Example: order
		// A,B,C and the conversation of C gives C,A,B; an unknown code leaves the order as it was.
		// An empty id does nothing.
		if (!StringUtils.isEmpty(conversationId)) {
			String groupCode = IDUtils.getId(conversationId);

			LinkedHashMap<String, EMGroup> tmp = new LinkedHashMap<String, EMGroup>();
			try {
				// If the code is not cached nothing is moved, so no null value is stored.
				EMGroup group = _cachedGroups.remove(groupCode);
				if (group != null) {
					tmp.put(groupCode, group);
				}
				tmp.putAll(_cachedGroups);
			} catch (Exception e) {
				EMLog.e(TAG, e.toString(), e);
			}

			// The existing map object is refilled rather than replaced, so code holding the same
			// map sees the new order.
			_cachedGroups.clear();
			_cachedGroups.putAll(tmp);
		}
	}

	/**
	 * Returns a new list, in cache order, of groups whose S_FLAG is 1; reloadGroupFromServer sets
	 * 1 when the current user is a member and 2 otherwise, and deleteLocalGroup sets 2 after
	 * leaving.
	 */
	public static List<EMGroup> getAllValidGroups() {
		List<EMGroup> tmp = new ArrayList<EMGroup>();

		Collection<EMGroup> values = _cachedGroups.values();

		for (EMGroup group : values) {
			if (group.getInt("S_FLAG") == 1) {
				tmp.add(group);
			}
		}

		return tmp;
	}

	/**
	 * get group by id
	 */
	public static EMGroup getGroup(String groupCode) {
		return _cachedGroups.get(groupCode);
	}

	/**
	 * get group by id, if not found,start load from server;
	 */
	public static EMGroup getGroupForConversatioin(String groupCode) {
		// Returns null on a cache miss. The fetch started here is asynchronous and fills the cache
		// through saveToLocal, so a later call can find the group.
		EMGroup group = _cachedGroups.get(groupCode);

		if (group == null) {
			reloadGroupFromServer(groupCode, null, null);
		}

		return group;
	}

	/**
	 * Broadcasts the group's full conversation id under the FULL_ID extra so listeners can refresh
	 * that conversation; saveToLocal calls this when _REFRESH_CONVERSATION is set.
	 */
	private static void emitConversatioinChange(String groupCode) {
		Intent intent = new Intent();
		intent.setAction("melmeza_conversation_nickname_change");
		String fullId = IDUtils.getFullId(groupCode, IDUtils.IDType.TYPE_GROUP);
		intent.putExtra("FULL_ID", fullId);
		EChatApp.getInstance().sendBroadcast(intent);
	}

	/**
	 * Uses the extra keys fullId and newName, not FULL_ID as in emitConversatioinChange, so
	 * receivers must read the matching key.
	 */
	public static void emitChatNameChange(String chatId, String name) {
		Intent intent = new Intent();
		intent.setAction("melmeza_chat_chatname_change");
		String fullId = IDUtils.getFullId(chatId, IDUtils.IDType.TYPE_GROUP);
		intent.putExtra("fullId", fullId);
		intent.putExtra("newName", name);
		EChatApp.getInstance().sendBroadcast(intent);
	}

	/**
	 * load all group
	 */
	public void loadAllGroups() {
		syncLoadGroups(null);
	}

	/**
	 * 追加群组到群组map中
	 * 
	 * @param groups
	 * @param lastModify
	 */
	public void appendGroups(List<Bean> groups, String lastModify) {
		// Null or empty input returns before any database write or cache reload.
		if (groups == null || groups.size() == 0) {
			return;
		}

		GroupDao dao = new GroupDao();

		// Rows are saved first and the cache is then rebuilt from the database, so the cache
		// reflects the stored rows rather than the passed beans. The lastModify value is saved
		// only when it is non-empty, leaving any earlier saved value in place.
		dao.batchSave(groups);

		if (StringUtils.isNotEmpty(lastModify)) {
			KeyValueMgr.saveValue(KeyValueMgr.GROUPS_LASTMODIFIED, lastModify);
		}

		syncLoadGroups(null);
	}

	/**
	 * create a new group
	 * 
	 * @param userCodes
	 *            --List<String>
	 * @param userNames
	 * @param callback
	 */
	public static void createGroup(List<String> userCodes,
			List<String> userNames, final CmdCallback callback) {

		Bean param = new Bean();
		// Member codes are sent as one comma-joined string, e.g. [u1, u2] becomes "u1,u2";
		// userNames is not sent.
		param.set("userCodes", Lang.listJoin(userCodes, ","));

		ShortConnection.doAct(GROUP_SERV, "createTempGroup", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean result) {
						Bean data = (Bean) result.getData();

						EMGroup group = new EMGroup(data);
						// saveToLocal stores the row and, with no cached entry yet, caches an
						// EMGroup built from it; the next line then replaces that entry with this
						// locally built object.
						saveToLocal(group);// 添加到本地数据库中
						getAllCachedGroups().put(group.getCode(), group);// 添加到群组map对象中

						CmdCallbackUtils.success(callback, result);
					}

					@Override
					public void onError(OutBean outBean) {
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	/**
	 * 创建群组并修改群名称
	 */
	public static void createGroupAndName(final Bean param,
			final CallbackContext callbackContext) {
		// Maps the caller's keys (userCodes, groupName, desc) onto the server field names.
		Bean bean = new Bean();
		bean.set("userCodes", param.getStr("userCodes"));
		bean.set("GROUP_NAME", param.getStr("groupName"));
		bean.set("GROUP_MEMO", param.getStr("desc"));
		ShortConnection.doAct(GROUP_SERV, "createJsGroup", bean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						Bean data = (Bean) outBean.getData();
						EMGroup group = new EMGroup(data);
						saveToLocal(group);// 添加到本地数据库中
						getAllCachedGroups().put(group.getCode(), group);// 添加到群组map对象中
						// The caller gets the new group code before the name save below is sent;
						// saveNameToRemote runs on its own, and its failure is only logged.
						callbackContext.success(group.getCode());
						saveNameToRemote(group.getCode(),
								param.getStr("groupName"));
					}

					@Override
					public void onError(OutBean outBean) {
						Log.i("error", "创建群组失败");
						callbackContext.error("创建群组失败");
					}
				});
	}

	private static Map<String, EMGroup> getAllCachedGroups() {
		return _cachedGroups;
	}

	/**
	 * quit from group
	 * 
	 * @param groupCode
	 * @param handler
	 */
	public static void quitAndDeleteGroup(final String groupCode,
			final CmdCallback handler) {
		final EMGroup cachedGroup = getAllCachedGroups().get(groupCode);
		Log.i("delgroup", groupCode);
		// The error callback ends the method; no quit request is sent when the group is not
		// cached.
		if (cachedGroup == null) {
			CmdCallbackUtils.error(handler,
					"group doesn't exist in local:" + groupCode);
			return;
		}

		// The try covers only building and sending the request; a thrown exception is logged and
		// reported through the handler.
		try {
			Bean param = new Bean();
			param.setId(groupCode);

			ShortConnection.doAct(GROUP_USER_SERV, "quitGroup", param,
					new ShortConnHandler() {

						@Override
						public void onSuccess(OutBean outBean) {
							// After the server confirms, the group row and cache entry are removed
							// by group code, then the conversation and its stored messages by the
							// full group conversation id.
							deleteLocalGroup(groupCode, true);

							String conversationId = IDUtils.getFullId(
									groupCode, IDUtils.IDType.TYPE_GROUP);
							// clear message
							EMConversationManager.getInstance()
									.deleteConversation(conversationId, true);

							EMMessageManager.getInstance().deleteAllMessage(
									conversationId);

							CmdCallbackUtils.success(handler, outBean);
						}

						@Override
						public void onError(OutBean outBean) {
							CmdCallbackUtils.error(handler, outBean);
						}
					});
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
			CmdCallbackUtils.error(handler, e.getMessage());
		}
	}

	/**
	 * 删除本地群组
	 * 
	 * @param groupCode
	 * @param fullDelete
	 */
	public static void deleteLocalGroup(String groupCode, boolean fullDelete) {
		// With fullDelete, the row and cache entry are removed. Otherwise the group is kept, the
		// current user is dropped from its members and S_FLAG becomes 2, so getAllValidGroups
		// leaves it out. A group missing from the cache does nothing on that path, and exceptions
		// are logged and swallowed.
		EMLog.d(TAG, "delete local group:" + groupCode);

		try {
			if (fullDelete) {
				GroupDao dao = new GroupDao();
				dao.delete(groupCode);
				getAllCachedGroups().remove(groupCode);
			} else {
				EMGroup oldGroup = getGroup(groupCode);
				if (oldGroup != null) {
					// when quiting group, reomve self
					oldGroup.removeMember(EChatApp.getHxSDKHelper()
							.getUserCode());

					// A partial bean is saved: GROUP_CODE, the members left after removal and
					// S_FLAG. If USERS is non-empty, saveToLocal also reloads the cached group's
					// members.
					Bean data = new Bean();
					data.set("GROUP_CODE", groupCode);
					data.set("USERS", oldGroup.getStr("USERS"));
					data.set("S_FLAG", 2);
					// 修改本地数据库和缓存对象
					saveToLocal(data);
				}
			}
		} catch (Exception e) {
			EMLog.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * 往群组里面增加成员
	 * 
	 * @param groupCode
	 * @param userCodes
	 * @param userNames
	 * @param callback
	 */
	public static void addMembers(final String groupCode,
			final List<String> userCodes, List<String> userNames,
			final CmdCallback callback) {
		EMGroup cachedGroup = getAllCachedGroups().get(groupCode);
		// Error is reported and the add request is not sent.
		if (cachedGroup == null) {
			CmdCallbackUtils.error(callback,
					"group doesn't exist in local:" + groupCode);
			return;
		}

		Bean param = new Bean();
		// setId marks the target group on the request; userNames is not sent.
		param.set("userCodes", Lang.listJoin(userCodes, ","));
		param.setId(groupCode);

		ShortConnection.doAct(GROUP_SERV, "addGroupUser", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean) {
						// The response is tagged with the group id so saveToLocal can fill
						// GROUP_CODE from it and store the group fields the server returned.
						outBean.setId(groupCode);
						saveToLocal(outBean);
						CmdCallbackUtils.success(callback, outBean);
					}

					@Override
					public void onError(OutBean outBean) {
						CmdCallbackUtils.error(callback, outBean);
					}
				});

	}

	public static void removeMembers(final String groupCode,
			final String userCode, final CmdCallback callback) {
		// Removes one user, since userCodes carries a single code here; the server is contacted
		// only when the group is cached.
		EMGroup group = getAllCachedGroups().get(groupCode);

		if (group == null) {
			CmdCallbackUtils.error(callback,
					"group doesn't exist in local:" + groupCode);
		} else {
			Bean param = new Bean();
			param.setId(groupCode);
			param.set("userCodes", userCode);

			ShortConnection.doAct(GROUP_SERV, "removeGroupUser", param,
					new ShortConnHandler() {

						@Override
						public void onSuccess(OutBean outBean) {
							outBean.setId(groupCode);
							saveToLocal(outBean);
							CmdCallbackUtils.success(callback, outBean);
						}

						@Override
						public void onError(OutBean outBean) {
							CmdCallbackUtils.error(callback, outBean);
						}
					});
		}

	}

	/**
	 * 从服务器拉取群信息
	 * 
	 * @param groupCode
	 * @param lastModifyTime
	 * @param callback
	 */
	public static void reloadGroupFromServer(final String groupCode,
			String lastModifyTime, final CmdCallback callback) {
		if (StringUtils.isEmpty(groupCode)) {
			CmdCallbackUtils.error(callback, "GroupId cann't be empty.");
			return;
		}

		// 如果正在执行同步操作，返回
		synchronized (loadindGroupCodes) {
			if (loadindGroupCodes.containsKey(groupCode)) {
				CmdCallbackUtils.error(callback, "It was loadding.");
				return;
			}

			loadindGroupCodes.put(groupCode, 1);
		}

		Bean param = new Bean();
		param.set("_PK_", groupCode);
		// S_MTIME is sent only when a last-modify time is given.
		if (StringUtils.isNotEmpty(lastModifyTime)) {
			param.set("S_MTIME", lastModifyTime);
		}

		ShortConnection.doAct(GROUP_SERV, "getGroup", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean result) {
						try {
							Bean groupBean = result.getBean("_DATA_");

							// A response with no _DATA_ bean, or one without GROUP_CODE, is
							// reported as an error and nothing is cached.
							if (groupBean == null || groupBean.isEmpty("GROUP_CODE")) {
								CmdCallbackUtils.error(callback, result);
							} else {
								EMGroup group = new EMGroup(groupBean);
								group.set("_REFRESH_CONVERSATION", 1);// 从服务器(getGroup里)获取得到的群组需要刷新群聊界面

								// S_FLAG is worked out from the fetched member list: 1 if the last
								// logged-in user is a member, 2 otherwise.
								if (group
										.containsMember(EMSessionManager
												.getInstance()
												.getLastLoginUser())) {
									group.set("S_FLAG", 1);
								} else {
									group.set("S_FLAG", 2);
								}
								saveToLocal(group); // 刷新群组成功存到本地数据库和缓存map
								CmdCallbackUtils.success(callback, result);
							}
						} catch (Exception e) {
							CmdCallbackUtils.error(callback, e.getMessage());
						} finally {
							loadindGroupCodes.remove(groupCode);
						}
					}

					@Override
					public void onError(OutBean outBean) {
						loadindGroupCodes.remove(groupCode);
						CmdCallbackUtils.error(callback, outBean);
					}
				});
	}

	/**
	 * 创建或更新本地群聊的对象信息
	 * 
	 * @param group
	 * @return 缓存中的群组对象
	 */
	public EMGroup createOrUpdateLocalGroup(EMGroup group) {
		// On a hit, the cached object is updated in place with copyGroup and the argument is not
		// stored; on a miss, the argument itself becomes the cached object. Only the cache is
		// touched, not the database.
		EMGroup local = getAllCachedGroups().get(group.getCode());

		if (local != null) {
			local.copyGroup(group);
		} else {
			getAllCachedGroups().put(group.getCode(), group);
			local = group;
		}

		return local;
	}

	public void cleanCache() {
		// A fresh map plus a cleared flag means the next syncLoadGroups reads the database again.
		_cachedGroups = new LinkedHashMap<String, EMGroup>();
		allGroupLoaded = false;
	}

	/**
	 * 修改群名称
	 * 
	 * @param groupCode
	 * @param groupName
	 */
	public static void saveNameToRemote(final String groupCode,
			final String groupName) {
		// bean is final because the success handler reuses it, adding GROUP_CODE and the refresh
		// flag so saveToLocal stores the name locally and broadcasts a conversation change. The
		// name goes out under both GROUP_NAME and NAME.
		final Bean bean = new Bean();
		bean.setId(groupCode);
		bean.set("GROUP_NAME", groupName);
		bean.set("NAME", groupName);
		ShortConnection.save(GROUP_SERV, bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean result) {
				bean.set("GROUP_CODE", groupCode);
				bean.set("_REFRESH_CONVERSATION", 1);
				saveToLocal(bean);
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i("error", "群名称修改失败");
			}
		});
	}

	/**
	 * 修改群管理方式
	 * 
	 * @param groupCode
	 * @param groupManage
	 */
	public static void saveManageToRemote(final String groupCode,
			final String groupManage) {
		// Same flow as saveNameToRemote with the MTYPE field; failures are only logged.
		final Bean bean = new Bean();
		bean.setId(groupCode);
		bean.set("MTYPE", groupManage);
		ShortConnection.save(GROUP_SERV, bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean result) {
				bean.set("GROUP_CODE", groupCode);
				bean.set("_REFRESH_CONVERSATION", 1);
				saveToLocal(bean);
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i("error", "群管理方式修改失败");
			}
		});
	}

	/**
	 * 将服务器上拉取的群组写入本地
	 * 
	 * @param data
	 */
	public static void saveToLocal(Bean data) {
		// A bean with _PK_ gets GROUP_CODE from its id, and a bean without a code is ignored. The
		// row is written and read back, and the cache is touched only if the read finds it. A
		// cached group gets the input merged into it; otherwise a new EMGroup is built from the
		// stored row and cached.
		if (data.isNotEmpty("_PK_")) {
			data.set("GROUP_CODE", data.getId());
		}

		if (!data.isEmpty("GROUP_CODE")) {
			String groupId = data.getStr("GROUP_CODE");

			GroupDao dao = new GroupDao();
			dao.save(data);//数据库同步

			Bean dbData = dao.find(groupId);

			if (dbData != null) {
				EMGroup group = getGroup(groupId);

				if (group != null) {
					// _MSG_ and _TIME_ are removed from the caller's bean after the database save,
					// so they reach the table but are not copied into the cached group.
					data.remove("_MSG_").remove("_TIME_");
					if (data.isNotEmpty("USERS")) {
						group.reloadMembers();
					}
					group.putAll(data);//缓存同步
				} else {
					group = new EMGroup(dbData);
					getAllCachedGroups().put(groupId, group);
				}

				// With the refresh flag set, an update that carries USERS also drops the stored
				// group icon before the conversation change broadcast.
				if (data.isNotEmpty("_REFRESH_CONVERSATION")) {
					if (data.isNotEmpty("USERS")) {
						ImageUtils.removeGroupIcon(groupId);
					}
					emitConversatioinChange(groupId);
				}
			}
		}
	}

	/**
	 * 修改群组添加管理员
	 * 
	 * @param groupCode
	 * @param adminUserCodes
	 */
	public static void saveAdminsToRemote(final String groupCode,
			final String adminUserCodes) {
		// Sends the admin user codes as one USER_CODES string with GU_ADMIN 1. On success only
		// ADMINS is written locally, with no refresh flag, so no conversation change is broadcast;
		// errors are ignored.
		Bean param = new Bean();
		param.set("GU_ADMIN", 1);
		param.set("GROUP_ID", groupCode);
		param.set("USER_CODES", adminUserCodes);

		ShortConnection.doAct(GROUP_USER_SERV, "updateRight", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean result) {
						// save to local
						Bean data = new Bean();
						data.setId(groupCode);
						data.set("GROUP_CODE", groupCode);
						data.set("ADMINS", adminUserCodes);

						saveToLocal(data);
					}

					@Override
					public void onError(OutBean outBean) {

					}
				});
	}

	/**
	 * 后台保存群设定控制
	 * 
	 * @param groupCode
	 *            ：群ID
	 * @param itemCode
	 *            ：各种设定对应的字段标识
	 * @param value
	 *            :各种设定字段值
	 */
	public static void saveSettingToRemote(final String groupCode,
			final String itemCode, final int value) {
		// itemCode is the field name in both the request and the local update. For example, value
		// 1 sends {GROUP_ID, itemCode: 1} and stores itemCode=1 for the group. Errors are ignored.
		Bean param = new Bean();
		param.set("GROUP_ID", groupCode);
		param.set(itemCode, value);

		ShortConnection.doAct(GROUP_USER_SERV, "updateSetting", param,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean result) {
						// save to local
						Bean data = new Bean();
						data.setId(groupCode);
						data.set("GROUP_CODE", groupCode);
						data.set(itemCode, value);

						saveToLocal(data);
					}

					@Override
					public void onError(OutBean outBean) {

					}
				});
	}

}
