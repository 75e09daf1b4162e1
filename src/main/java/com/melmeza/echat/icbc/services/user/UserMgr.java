/*
 * Reads local users from UserDao and wraps each row in a User. Rows are grouped by the UF_FLAG
 * relationship column. findFriends returns rows flagged as self or friend, findApplys returns
 * pending applications, and findAllUsers applies no filter. Each call creates its own dao and
 * query and returns a new list.
 */
package com.melmeza.echat.icbc.services.user;

import com.melmeza.echat.icbc.chatui.domain.User;
import com.melmeza.echat.icbc.dao.UserDao;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.base.SqlBean;

import java.util.ArrayList;
import java.util.List;

public class UserMgr {
	
	/**
	 * Values of the UF_FLAG column. The finders below treat 0–1 as the contact list and 3–4 as
	 * applications, and the value 2 is left out of both.
	 */
	public static final int FLAG_ME = 0;
	
	public static final int FLAG_FRIENDS = 1;
	
	public static final int FLAG_NONE = 2;
	
	/**
	 * 申请好友中
	 */
	public static final int FLAG_ACCEPTING = 3;
	
	/**
	 * 等待确认
	 */
	public static final int FLAG_WAITTING = 4;

	public static List<User> findFriends() {
		List<User> result = new ArrayList<User>();
		UserDao dao = new UserDao();
		SqlBean sql = new SqlBean();
		// Includes the user's own row (FLAG_ME) along with friends, so callers receive themselves
		// in the list.
		sql.andIn("UF_FLAG", FLAG_ME, FLAG_FRIENDS);
		List<Bean> list = dao.finds(sql);
		User user;
		for (Bean bean : list) {
			user = new User(bean);
			result.add(user);
		}

		return result;
	}

	public static List<User> findAllUsers() {
		List<User> result = new ArrayList<User>();
		UserDao dao = new UserDao();
		SqlBean sql = new SqlBean();
		// An empty SqlBean adds no condition, so every stored user is returned, including removed
		// contacts with flag 2.
		List<Bean> list = dao.finds(sql);
		User user;
		for (Bean bean : list) {
			user = new User(bean);
			result.add(user);
		}

		return result;
	}

	public static List<User> findApplys() {
		List<User> result = new ArrayList<User>();
		SqlBean sql = new SqlBean();
		// Covers both directions of a pending request: 3 is "申请好友中" and 4 is "等待确认".
		sql.andIn("UF_FLAG", FLAG_ACCEPTING, FLAG_WAITTING);
		UserDao dao = new UserDao();
		List<Bean> list = dao.finds(sql);
		User user;
		for (Bean bean : list) {
			user = new User(bean);
			result.add(user);
		}

		return result;
	}
}
