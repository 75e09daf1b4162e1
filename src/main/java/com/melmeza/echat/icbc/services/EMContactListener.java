package com.melmeza.echat.icbc.services;

import com.melmeza.echat.icbc.chatui.domain.User;

import java.util.List;

/**
 * Callbacks for changes to the contact list and friend requests.
 */
public interface EMContactListener {
	/**
	 * 联系人增加
	 * 
	 * @param contacts
	 */
	public void onContactAdded(List<User> contacts);

	
	/**
	 * 被好友删除
	 * 
	 * @param contacts 传递的是id
	 */
	public void onContactDeleted(List<String> contacts);
	
	
	/**
	 * 好友邀请
	 * 
	 * @param userCode
	 * @param reason
	 */
	public void onContactInvited(String userCode, String reason);
	

	/**
	 * 同意好友
	 */
	public void onContactAgreed(String userCode);

	/**
	 * 拒绝了好友申请
	 * 
	 * @param userCode
	 */
	public void onContactRefused(String userCode);
	
}
