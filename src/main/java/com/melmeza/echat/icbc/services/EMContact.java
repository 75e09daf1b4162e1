/*
 * Wraps a key-value Bean as a contact record. String constants name the stored keys, and typed
 * getters and setters read and write those keys through the Bean's get and set helpers. Several
 * getters fall back or decode values: the code falls back to the id, the nickname falls back to
 * the name, and the hide and notify flags are read as integer codes.
 */
package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.services.base.Bean;

import java.io.Serializable;

public class EMContact extends Bean implements Serializable{

	/**
	 * Key names under which each contact attribute is stored in the underlying Bean.
	 */
	public final static String SORT = "SORT";// 排序
	public final static String DEPT_CODE = "DEPT_CODE";// 部门代码
	public final static String DEPT_NAME = "DEPT_NAME";// 部门名称
	public final static String POST = "USER_POST";// 职位
	
	public final static String USER_CODE = "USER_CODE";// 用户代码
	public final static String USER_NAME = "USER_NAME";// 用户名
	public final static String ICON = "USER_IMG_SRC";// 用户头像
	public final static String SHORT_NAME = "USER_SHORT_NAME";// 简称
	public final static String EN_NAME = "USER_EN_NAME";// 英文名
	public final static String SEX = "USER_SEX";// 性别

	public final static String MOBILE = "USER_MOBILE";// 手机号码
	public final static String OFFICE_PHONE = "USER_OFFICE_PHONE";// 办公电话
	public final static String EMAIL = "USER_EMAIL";// 电子邮件

	public final static String NICK_NAME = "NICK_NAME";// 昵称
	public final static String HIDE_PEER_MSG = "HIDE_PEER_MSG";
	public final static String BLACKLIST = "BLACKLIST";// 拉黑用户
	public final static String TOP_CHAT = "TOP_CHAT";// 置顶
	public final static String STARRED = "STARRED_FRIEND";// 标星好友
	public final static String UNREAD = "UNREAD";//未读消息数量
	public final static String HIDE_MY_MSG = "HIDE_MY_MSG"; // 1-屏蔽 0-没屏蔽
	public final static String NEW_MSG_NOTIFY = "NEW_MSG_NOTIFY";// 2-关闭新消息提醒
	public final static String APPLY_MSG = "APPLY_MSG";// 申请消息
	public final static String APPLY_STATE = "APPLY_STATE";// 申请状态
	public final static String UF_FLAG = "UF_FLAG";
	
	public EMContact() {
		super();
	}
	
	public EMContact(Bean bean) {
		super(bean);
	}
	
	//构造id
	public EMContact(String userCode) {
		super(userCode);
	}

	// 优先取code，等于空就取id
	public String getCode() {
		// When USER_CODE is null or empty, the id is used and also stored as the code, so later
		// calls read it directly.
		String code = getStr(USER_CODE);
		if (code == null || code.length() == 0) {
			code = getId();
			setCode(code);
		}
		return code;
	}

	public void setCode(String userCode) {
		set(USER_CODE, userCode);
	}

	public void setName(String name) {
		set(USER_NAME, name);
	}

	public String getName() {
		return getStr(USER_NAME);
	}

	public void setNick(String nick) {
		set(NICK_NAME, nick);
	}
	
	public String getNick() {
		// Falls back to the real name when no nickname is stored.
		if(isNotEmpty(NICK_NAME)){
			return getStr(NICK_NAME);
		}else{
			return getName(); 
		}
	}

	public String getIcon() {
		return getStr(ICON);
	}
	
	
	public void setIcon(String icon) {
		set(ICON, icon);
	}

	public String getShortName() {
		return getStr(SHORT_NAME);
	}
	
	public String getEnName() {
		return getStr(EN_NAME);
	}

	public int getSex() {
		return getInt(SEX);
	}

	public String getDeptCode() {
		return getStr(DEPT_CODE);
	}

	public String getDeptName() {
		return getStr(DEPT_NAME);
	}

	public String getPost() {
		return getStr(POST);
	}
	
	public String getSort() {
		return getStr(SORT);
	}

	public String getMobile() {
		return getStr(MOBILE);
	}

	public String getOfficePhone() {
		return getStr(OFFICE_PHONE);
	}

	public String getEmail() {
		return getStr(EMAIL);
	}
	
	public void setEmail(String email) {
		set(EMAIL, email);
	}

	public boolean isHidePeerMsg() {
		return getBoolean(HIDE_PEER_MSG);
	}

	public void setHidePeerMsg(boolean hidePeerMsg) {
		setBoolean(HIDE_PEER_MSG, hidePeerMsg);
	}

	public boolean isBlacklist() {
		return getBoolean(BLACKLIST);
	}

	public void setBlacklist(boolean blacklist) {
		setBoolean(BLACKLIST, blacklist);
	}

	public boolean isTopChat() {
		return getBoolean(TOP_CHAT);
	}

	public void setTopChat(boolean topChat) {
		setBoolean(TOP_CHAT, topChat);
	}
	
	public boolean isStarred() {
		return getBoolean(STARRED);
	}

	public void setStarred(boolean starred) {
		setBoolean(STARRED, starred);
	}

	// 1-屏蔽 0-没屏蔽
	public boolean isHideMyMsg() {
		// Only a stored value of 1 counts as hidden; 0 or 2, for example, both give false.
		int hide = getInt(HIDE_MY_MSG); 
		return hide == 1;
	}

	public void setHideMyMsg(boolean hideMyMsg) {
		setBoolean(HIDE_MY_MSG, hideMyMsg);
	}

	// 2-关闭新消息提醒
	public boolean isNewMsgNotify() {
		// Notification counts as on for every value except 2; for example, 0 and 1 both give true.
		return getInt(NEW_MSG_NOTIFY) != 2;
	}

	public void setNewMsgNotify(boolean newMsgNotify) {
		setBoolean(NEW_MSG_NOTIFY, newMsgNotify);
	}

	public int getUfFlag() {
		// Passes -1 as the fallback value for the flag.
		return get(UF_FLAG, -1);
	}

	public void setUfFlag(int ufFlag) {
		set(UF_FLAG, ufFlag);
	}
}
