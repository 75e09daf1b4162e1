/*
 * Builds request parameter beans for moments, group and blacklist actions and sends each through
 * ShortConnection.doAct. The result goes to the ShortConnHandler the caller supplies. Most methods
 * target SERV_ID; linkPreview uses CC_COMM_TASKS and the two blacklist methods use
 * CC_USER_FRIENDS. The methods are static and keep no state of their own; each one only picks an
 * action name and fills in uppercase parameter keys.
 */
package com.melmeza.echat.icbc.services.moments;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;
import com.melmeza.echat.icbc.utils.StringUtils;

public class MomentsNetServices {

	/**
	 * Service identifier for feed requests; the feed, comment, like, cover and group actions all
	 * go through it.
	 */
	private final static String SERV_ID = "CC_COMM_FEEDS";

	public static void getIncrements(Long startTime, ShortConnHandler handler) {
		String act = "getIncrements";
		Bean param = new Bean();
		param.put("START_TIME", startTime);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	public static void getFeedById(String feedId,ShortConnHandler handler ) {
		String act = "getFeed";
		Bean param = new Bean();
		param.put("ID", feedId);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}
	
	/**
	 * INDEX is a paging cursor string and COUNT is the page size; getUserFeeds pages the same way
	 * but adds OWNER to restrict the result to one user.
	 */
	public static void getFomartFeeds(String index, int count, ShortConnHandler handler) {
		String act = "getFeeds";
		Bean param = new Bean();
		param.put("INDEX", index);
		param.put("COUNT", count);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	public static void getUserFeeds(String userCode, String index, int count, ShortConnHandler handler) {
		String act = "getUserFeeds";
		Bean param = new Bean();
		param.put("OWNER", userCode);
		param.put("INDEX", index);
		param.put("COUNT", count);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	public static void feedDelete(String feedId, ShortConnHandler handler) {
		Bean param = new Bean();
		param.set("ID", feedId);
		ShortConnection.doAct(SERV_ID, "delete", param, handler);
	}

	public static void feedCommentDelete(String id, ShortConnHandler handler) {
		Bean param = new Bean();
		param.set("ID", id);
		ShortConnection.doAct(SERV_ID, "deleteComment", param, handler);
	}

	public static void like(String feedId, ShortConnHandler handler) {
		doLikeOrUnLike(feedId, "like", handler);
	}

	public static void unlike(String feedId, ShortConnHandler handler) {
		doLikeOrUnLike(feedId, "unlike", handler);
	}

	/**
	 * like and unlike share this helper. act is sent unchanged as the action name, so another
	 * action that takes only a feed ID could reuse it.
	 */
	public static void doLikeOrUnLike(String feedId, String act, ShortConnHandler handler) {
		Bean param = new Bean();
		param.set("ID", feedId);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	/**
	 * The caller's bean is sent unchanged, so the caller must fill in every comment field the
	 * server expects.
	 */
	public static void addComment(Bean param, ShortConnHandler handler) {
		ShortConnection.doAct(SERV_ID, "addComment", param, handler);
	}

	/**
	 * 拉取某人封面和简介
	 * @param userCode
	 * @param handler
     */
	public static void getUserFeedsIndex(String userCode, ShortConnHandler handler){
		String act = "getUserFeedsIndex";
		Bean param = new Bean();
		param.put("USER_CODE", userCode);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	/**
	 * 修改封面
	 * @param fileId
	 * @param handler
     */
	public static void changeCover(String fileId, ShortConnHandler handler){
		String act = "updateMyFeedsIndex";
		Bean param = new Bean();
		param.put("IMAGE", fileId);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}


	/**
	 * 解析链接
	 * @param link
	 * @param handler
     */
	public static void linkPreview(String link, ShortConnHandler handler) {
		String act = "linkPreview";
		Bean param = new Bean();
		param.put("LINK", link);
		// Link previews go to CC_COMM_TASKS rather than the feed service.
		ShortConnection.doAct("CC_COMM_TASKS", act, param, handler);
	}

	/**
	 * 发布朋友圈
	 * @param paramBean
	 * @param handler
     */
	public static void sendFeed(Bean paramBean,ShortConnHandler handler){
		String act = "save";
		// paramBean is sent unchanged under action "save"; it must already hold the full feed
		// content.
		ShortConnection.doAct(SERV_ID, act, paramBean, handler);
	}

	/**
	 * 获取我的分组列表
	 * @param handler
     */
	public static void getMyGroups(ShortConnHandler handler){
		String act = "getMyGroups";
		// The action needs no parameters, so an empty Bean is sent.
		ShortConnection.doAct(SERV_ID, act, new Bean(), handler);
	}

	public static void deleteMyGroups(String groupId,ShortConnHandler handler){
		String act = "deleteMyGroups";
		Bean param = new Bean();
		param.put("GROUP_ID", groupId);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	public static void saveMyGroups(String groupId,String groupName,String addMembers,String removeMembers,ShortConnHandler handler){
		String act = "saveMyGroup";
		Bean param = new Bean();
		// Each field is added only when non-empty. For example, a call with only groupName and
		// addMembers sends just GROUP_NAME and ADD_MEMBERS and leaves the other two keys out of
		// the request.
		if(StringUtils.isNotEmpty(groupId))
			param.put("GROUP_ID", groupId);
		if(StringUtils.isNotEmpty(groupName))
			param.put("GROUP_NAME",groupName);
		if(StringUtils.isNotEmpty(addMembers))
			param.put("ADD_MEMBERS",addMembers);
		if(StringUtils.isNotEmpty(removeMembers))
			param.put("REMOVE_MEMBERS",removeMembers);
		ShortConnection.doAct(SERV_ID, act, param, handler);
	}

	/**
	 * 获取黑名单列表
	 * @param handler
     */
	public static void findBlackList(ShortConnHandler handler){
		// The blacklist is a friend setting on CC_USER_FRIENDS: this call asks for the user codes
		// that have HIDE_MY_MSG set.
		String servId = "CC_USER_FRIENDS";
		String act = "findUserCodes";
		Bean param = new Bean();
		param.put("SETTING_ITEM", "HIDE_MY_MSG");
		ShortConnection.doAct(servId, act, param, handler);
	}

	/**
	 * 保存黑名单列表
	 * @param userCodes
	 * @param handler
     */
	public static void saveBlackList(String userCodes,ShortConnHandler handler){
		String servId = "CC_USER_FRIENDS";
		String act = "batchUpdateUserSetting";
		Bean param = new Bean();
		// HIDE_MY_MSG is set to "1" for every code in userCodes; the mixed-case key friendUsers is
		// sent exactly as written.
		param.put("HIDE_MY_MSG", "1");
		param.put("friendUsers",userCodes);
		ShortConnection.doAct(servId, act, param, handler);
	}

}
