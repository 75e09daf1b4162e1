/*
 * Keeps the signed-in user's contacts in two static maps, built from the local user database, and
 * keeps them in step with the server through short-connection calls. getContactList rebuilds the
 * maps under a shared lock when they are null or needRefresh is set, and getContact reads from the
 * all-users map. Server replies go through saveToLocal, which merges fields into the cached User,
 * adds friends (flag 0 or 1) to the contact map and writes the bean to the database.
 * loadContactFromRemote lets one fetch per user code run at a time, and the conversation lookup
 * path uses it to broadcast nickname changes.
 */
package com.melmeza.echat.icbc.services;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.melmeza.echat.icbc.R;
import com.melmeza.echat.icbc.chatui.DemoHXSDKHelper;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.dao.UserDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.CmdCallback;
import com.melmeza.echat.icbc.services.base.OutBean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.services.kv.KeyValueMgr;
import com.melmeza.echat.icbc.services.user.UserMgr;
import com.melmeza.echat.icbc.utils.CmdCallbackUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.IDUtils;
import com.melmeza.echat.icbc.utils.ImageUtils;
import com.melmeza.echat.icbc.utils.StringUtils;
import com.melmeza.echat.icbc.utils.TimeIntervalValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EMContactManager {



	/**
	 * Service name shared by the delete-friend and update-setting calls.
	 */
	private static final String FRIENDS_SERV = "CC_USER_FRIENDS";


	private static final String TAG = "EMContactManager";

	/** 是否需要刷新好友列表 **/
	public static  boolean needRefresh = false;
	/** 内存中的好友列表 **/
	private static Map<String, User> contactList;
	/**
	 * Every user loaded from the database, keyed by id and whatever its flag, whereas contactList
	 * holds only flags 0 and 1 plus the two default items; loadContactFromDB replaces it.
	 */
	private static Map<String, User> allUserMap;

	/********* 保证 loadContactFromRemote 在同一时间只被调用一次 **********/
	/** 指定一个专门的locked对象 **/
	private static final Object locked = new Object();
	/** 具体锁定的flag 通过userCode加以区分 **/
	private static final Map<String, Integer> loadingUserCodes = new ConcurrentHashMap<String, Integer>();

	/**
	 * Created on the first getInstance call; most state is static, so the instance mainly carries
	 * the listener and the black list.
	 */
	private static EMContactManager instance = null;
	EMContactListener contactListener = null;

	/** 黑名单列表 **/
	private List<String> blackList = new ArrayList<String>();


	public static EMContactManager getInstance() {
		if (instance == null) {
			instance = new EMContactManager();
		}
		return instance;
	}


	// 以下是通讯录增删改查的操作

	/**
	 * 本地操作, 联系人存在时标记为已删除并从缓存移除，不发通知
	 *
	 */
	private static void deleteContact(String userCode) {
		// Unknown codes give null here, because this lookup never starts a remote fetch, so
		// nothing is written.
		EMContact user = getContact(userCode);
		if (user != null) {
			//直接更新状态为已被删除的，以免不能再更新 群成员
			user.setUfFlag(2);
			saveToLocal(user, "UF_FLAG");
			removeFromCache(userCode);
		}
	}

	/**
	 * 服务器删除联系人, 成功后再删除本地的联系人和会话
	 *
	 */
	public static void deleteContact(final String userCode, final CmdCallback callback) {
		Bean data = new Bean();
		data.set("friendUser", userCode);
		ShortConnection.doAct(FRIENDS_SERV, "delFriends", data, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				// Local data and the conversation are removed only after the server confirms; on
				// error nothing local changes.
				deleteContact(userCode);
				String fullId = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
				EMConversationManager.getInstance().clearConversation(fullId);
				EMConversationManager.getInstance().deleteConversation(fullId);
				CmdCallbackUtils.success(callback, outBean.getRealErrorMsg());
			}

			@Override
			public void onError(OutBean outBean) {
				CmdCallbackUtils.error(callback, outBean.getRealErrorMsg());
			}
		});
	}


	/**
	 * Empties the maps but leaves them non-null, so getContactList will not reload them until
	 * needRefresh is set or cleanCache nulls them.
	 */
	public void reset() {
		if(contactList!=null) {
			contactList.clear();
		}
		if(allUserMap!=null) {
			allUserMap.clear();
		}
	}

	/**
	 * 从远程增量获取群组和新好友
	 *
	 */
	public void appenAllFromServer(final CmdCallback callback) {



		// Stored last-modified values are sent so the server can return only changes; keys with no
		// stored value are left out, so a first sync sends empty parameters.
		String[] keys = {KeyValueMgr.FRIENDS_LASTMODIFIED,KeyValueMgr.GROUPS_LASTMODIFIED};


		Bean data = getAppendAllParams(keys);
		// Stamps the current time under the ORG_FRIENDS key before the request goes out.
		TimeIntervalValidator.putCurrentTime("ORG_FRIENDS");
		ShortConnection.doAct("CC_ADDRESS_LIST", "appendAll",data, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {


				List<Bean> groupList = outBean.getList("Groups");
				EMGroupManager.getInstance().appendGroups(groupList, outBean.getStr(KeyValueMgr.GROUPS_LASTMODIFIED));

				List<Bean> friendList = outBean.getList("NewFriends");
				// New friends go to the database and their own watermark only; the in-memory maps
				// and the listener are not touched.
				appendNewFriends(friendList, outBean.getStr(KeyValueMgr.NEWFRIENDS_LASTMODIFIED));


				CmdCallbackUtils.success(callback, "");
			}

			@Override
			public void onError(OutBean outBean) {

				CmdCallbackUtils.error(callback, outBean.getRealErrorMsg());
			}
		});
	}


	private Bean getAppendAllParams(String[] keys) {

		Bean params = new Bean();


		if(keys != null ) {
			for(String key : keys) {
				String value = KeyValueMgr.getValue(key);
				if(StringUtils.isNotEmpty(value)) {
					params.set(key, value);
				}
			}
		}

		return params;

	}

	/**
	 * Saves each bean to the database, stores the friends watermark only when it is non-empty,
	 * then notifies the listener once with the whole batch; the in-memory maps are not updated
	 * here.
	 */
	public void appendFriends(List<Bean> beans, String lastModifyTime) {

		if(beans == null || beans.size() == 0) {
			return;
		}

		List<User> users = new ArrayList<User>();

		UserDao dao = new UserDao();
		for (Bean data : beans) {

			dao.save(data);

			User user = new User(data);
			users.add(user);

		}

		if(StringUtils.isNotEmpty(lastModifyTime)) {
			KeyValueMgr.saveValue( KeyValueMgr.FRIENDS_LASTMODIFIED,lastModifyTime);
		}


		if (contactListener != null) {
			contactListener.onContactAdded(users);
		}

	}

	private void appendNewFriends(List<Bean> beans, String lastModifyTime) {

		if(beans == null || beans.size() == 0) {
			return;
		}

		List<User> users = new ArrayList<User>();

		UserDao dao = new UserDao();
		for (Bean data : beans) {

			// Short names are stored upper-cased, as saveToLocal also does, so "zs" becomes "ZS".
			data.set("USER_SHORT_NAME", data.getStr("USER_SHORT_NAME").toUpperCase());

			dao.save(data);

			User user = new User(data);
			users.add(user);

		}

		if(StringUtils.isNotEmpty(lastModifyTime)) {
			KeyValueMgr.saveValue(KeyValueMgr.NEWFRIENDS_LASTMODIFIED,lastModifyTime);
		}


	}


	/**
	 * 设置联系人变化listener
	 *
	 */
	public void setContactListener(EMContactListener listener) {
		contactListener = listener;

	}

	/**
	 * 内存中删除
	 *
	 */
	private static void removeFromCache(String userCode) {

		if (contactList != null) {
			contactList.remove(userCode);
		}
	}



	/**
	 * 获取黑名单
	 *
	 */
	public List<String> getBlackListUsernames() {

		return blackList;
	}

	/**
	 * Flags 0 and 1 go into the returned contact map, every user goes into allUserMap; concurrent
	 * maps let other threads read while callbacks write.
	 */
	private static Map<String, User> loadContactFromDB() {
		Map<String, User> contactList = new ConcurrentHashMap<String,User>();
		Map<String, User> userMap = new ConcurrentHashMap<String,User>();

		List<User> users = UserMgr.findAllUsers();

		for (User user : users) {

			//好友或者 我关注的
			int flag = user.getUfFlag();
			if(flag == 1 || flag == 0){
				contactList.put(user.getId(), user);
			}
			userMap.put(user.getId(), user);
		}


		allUserMap = userMap;


		return contactList;
	}


	/**
	 * loadingUserCodes acts as an in-flight set: a second call for the same code before the first
	 * reply ends at once with "User was loadding.". The entry is removed on every reply path,
	 * whether save succeeds, save throws, data is invalid or the request fails.
	 */
	public static void loadContactFromRemote(final EMContact contact, final CmdCallback callBack) {

		if (contact == null ) {
			return ;
		}
		final String userCode = contact.getCode();
		if(StringUtils.isEmpty(userCode)) {
			return;
		}

		synchronized (locked) {

			if (loadingUserCodes.containsKey(userCode)) {
				CmdCallbackUtils.error(callBack, "User was loadding.");
				return;
			} else {
				loadingUserCodes.put(userCode, 1);
			}
		}


		Bean params = new Bean();
		params.set("USER_CODE", userCode);
		// The known modification time is passed along when the contact has one.
		if(contact.isNotEmpty("S_MTIME")) {
			params.set("S_MTIME",contact.getStr("S_MTIME"));
		}

		ShortConnection.doAct("CC_ADDRESS_LIST", "findUser", params, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {

				Bean data = (Bean)outBean.getData();

				//用户不存在也保存
				if(data != null && data.isNotEmpty("UF_FLAG")) {

					//最后判断是否空的 , 把空的remove吊
					if(data.contains("NICK_NAME")) {
						// An empty nickname is dropped so the putAll merge in saveToLocal does not
						// blank out a nickname already cached.
						if(data.isEmpty("NICK_NAME")) {
							data.remove("NICK_NAME");
						}
					}

					try {

						saveToLocal(data);
						CmdCallbackUtils.success(callBack, outBean);

					} catch(Exception e) {

						EMLog.e(TAG, e.getMessage(),e);
						CmdCallbackUtils.error(callBack,e.getMessage());

					} finally {
						loadingUserCodes.remove(userCode);
					}

				} else {

					loadingUserCodes.remove(userCode);
					CmdCallbackUtils.error(callBack,"Invalid data.");
				}
			}

			@Override
			public void onError(OutBean outBean) {

				loadingUserCodes.remove(userCode);
				CmdCallbackUtils.error(callBack, outBean);

			}
		});
	}


	/**
	 * 获取联系人列表
	 *
	 */
	public static Map<String, User> getContactList() {

		// Rebuilds only once a user code is known; before that the current value, possibly null,
		// is returned.
		if (contactList == null || needRefresh) {
			synchronized (locked) {
				String userCode = DemoHXSDKHelper.getInstance().getUserCode();
				if (userCode != null) {
					contactList = loadContactFromDB();

					// The two synthetic entries are added after the load, so they are part of the
					// map that getContactUserCodes walks.
					addDefaultItems(contactList);

					needRefresh = false;
				}
			}
		}


		return contactList;
	}

	/**
	 * Nulls both maps so the next getContactList reloads them from the database.
	 */
	public static void cleanCache() {

		contactList = null;
		allUserMap = null;
	}


	public static User getContact(final String code) {

		return getContact(code, false);
	}

	public static User getContactForConversation(final String code) {

		return getContact(code, true);
	}


	/**
	 * endBroadcast 为true且本地没有该联系人时，从远程加载并广播昵称变化
	 * @param code
	 * @param endBroadcast
	 * @return
	 */
	private static User getContact(final String code, final boolean endBroadcast) {

		// Makes sure the maps are loaded before the lookup.
		getContactList();
		User user = null;

		if (allUserMap != null) {
			if (allUserMap.containsKey(code)) {
				user = allUserMap.get(code);
			}
		}

		// For an unknown code, the plain lookup returns null; the conversation lookup returns a
		// placeholder holding only code and id at once and fetches in the background. A reply with
		// a non-empty USER_CODE triggers both nickname broadcasts so screens can redraw; the
		// placeholder itself is never cached.
		if (user == null) {

			final User param = new User();
			param.setCode(code);
			param.setId(code);

			if(endBroadcast) {

				Thread runThread = new Thread() {
					@Override
					public void run() {
						loadContactFromRemote(param, new CmdCallback() {
							@Override
							public void onSuccess(OutBean outBean) {

								if(outBean == null) return;

								Bean data = outBean.getBean("_DATA_");
								if(data != null) {
									if(data.isEmpty("USER_CODE")) {
										return;
									}

									emitConversationNicknameChange(code);

									emitChatNicknameChange(code);
								}
							}

							@Override
							public void onError(OutBean outBean) {

							}
						});
					}
				};

				runThread.start();

				user =  param;
			}

		}

		return user;
	}

	/**
	 * The broadcast carries the user's full id under FULL_ID.
	 */
	private static void emitConversationNicknameChange(String userCode) {
		Intent intent = new Intent();
		intent.setAction("melmeza_conversation_nickname_change");
		String fullId = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
		intent.putExtra("FULL_ID", fullId);
		EChatApp.getInstance().sendBroadcast(intent);
	}

	private static void emitChatNicknameChange(String userCode) {
		Intent intent = new Intent();
		intent.setAction("melmeza_chat_nickname_change");
		String fullId = IDUtils.getFullId(userCode, IDUtils.IDType.TYPE_USER);
		intent.putExtra("FULL_ID", fullId);
		EChatApp.getInstance().sendBroadcast(intent);
	}


	/**
	 * Only flags 0 and 1 enter the contact map; an existing entry with the same code is merged in
	 * place so holders of that object see the new fields. Nothing happens while contactList is
	 * still null.
	 */
	private static void addToFriendsCache(User user) {

		if(user == null) return;

		int ufFlag = user.getUfFlag();
		if(ufFlag == 1 || ufFlag ==0) {

			if(contactList != null) {

				User cacheUser = contactList.get(user.getCode());
				if(cacheUser == null) {
					contactList.put(user.getCode(), user);
				} else {
					cacheUser.putAll(user);
				}
			}
		}




	}





	/**
	 * 添加“应用和通知”, “群聊”等item
	 */
	private static void addDefaultItems(Map<String, User> users) {

		// Both items use the "#" header and fixed codes, with localized names as their nicknames.
		User newFriendsItem = new User();
		newFriendsItem.setHeader("#");
		newFriendsItem.setCode("item_new_friends");
		String strNotify = EChatApp.getInstance().getString(R.string.Application_and_notify);
		newFriendsItem.setNick(strNotify);

		users.put("item_new_friends", newFriendsItem);

		User groupUser = new User();
		groupUser.setHeader("#");
		String strGroup = EChatApp.getInstance().getString(R.string.group_chat);
		groupUser.setCode("item_groups");
		groupUser.setNick(strGroup);
		users.put("item_groups", groupUser);
	}


	/**
	 * 更新设置
	 *
	 */
	public static void updateFriendSetting(final EMContact user, String... fields) {

		// Only the named fields are sent, and nothing is sent if the copy is empty; the local save
		// happens only after the server accepts, and errors leave local data unchanged.
		if(fields != null) {

			final Bean data = user.copyOf(fields);

			if(!data.isEmpty()) {

				data.set("friendUser", user.getCode());

				ShortConnection.doAct(FRIENDS_SERV, "updateFriendSetting", data, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean outBean) {

						data.setId(user.getCode());
						data.set("USER_CODE", user.getCode());
						saveToLocal(data);
					}

					@Override
					public void onError(OutBean outBean) {

					}
				});

			}
		}




	}


	/**
	 * 保存到缓存和本地数据库
	 * @param saveBean
	 */
	public static void saveToLocal(Bean saveBean) {


		// Upper-cases the short name before the merge and the database write.
		if(saveBean.isNotEmpty("USER_SHORT_NAME")) {
			saveBean.set("USER_SHORT_NAME", saveBean.getStr("USER_SHORT_NAME").toUpperCase());
		}


		// This lookup also triggers the lazy load but never starts a remote fetch.
		User contact = getContact(saveBean.getId(),false);

		if(contact != null) {
			// Merging into the cached object updates every reference to it.
			contact.putAll(saveBean);

			addToFriendsCache(contact);

			// A new image source drops the cached icon for that user so it is loaded again.
			if(saveBean.isNotEmpty("USER_IMG_SRC")) {
				ImageUtils.removeUserIcon(saveBean.getId());
			}

		} else {

			User saveUser = new User(saveBean);
			// A new user enters allUserMap only when the map has been loaded.
			if(allUserMap != null) {
				allUserMap.put(saveUser.getCode(), saveUser);
			}
			addToFriendsCache(saveUser);
		}

		// The database write runs in both branches, after the cache update.
		UserDao dao = new UserDao();
		dao.save(saveBean);
	}

	/**
	 * 保存指定字段
	 * @param user
	 */
	public static void saveToLocal(EMContact user, String... fields) {

		// Code is used as both id and USER_CODE so the bean reaches the same cached user in
		// saveToLocal.
		if(fields != null) {

			Bean saveBean = user.copyOf(fields);

			if(!saveBean.isEmpty()) {

				saveBean.setId(user.getCode());
				saveBean.set("USER_CODE", user.getCode());
				saveToLocal(saveBean);
			}
		}


	}



	/**
	 * 查找
	 * @param userCode
	 */
	public static void findUsers(String userCode, final Handler handler) {

		if(StringUtils.isEmpty(userCode)) {
			return;
		}

		Bean params = new Bean();
		params.put("USER_CODES", userCode);
		ShortConnection.doAct("CC_ADDRESS_LIST", "findUsers", params, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {

				List<Bean> datas = outBean.getDataList();
				for (Bean bean:datas) {
					saveToLocal(bean);
				}

				// Message 12 is sent only after every result is saved; on error the failure is
				// just logged and no message is sent.
				handler.sendEmptyMessage(12);
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i(TAG, outBean.getRealErrorMsg());
			}
		});
	}



	/**
	 * 获取所有的userCOde
	 *
	 * @return
	 */
	public static String getContactUserCodes() {

		// Joins the codes with commas and drops the leading one, so codes a and b give "a,b" and
		// an empty map gives "". The default item codes are included.
		EMContactManager manager = getInstance();
		Map<String, User> users = manager.getContactList();
		Iterator<Map.Entry<String, User>> iterator =  users.entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (iterator.hasNext()){
			Map.Entry<String, User> user = iterator.next();

			sb.append(","+ user.getValue().getCode());
		}
		return sb.length()>0?sb.substring(1):"";
	}

}
