/*
 * Builds a request Bean for each task-feed operation and passes it to ShortConnection.doAct with
 * the CC_COMM_TASKS service and an action name. Replies come back only through the given
 * ShortConnHandler, and nothing here touches local storage. The single-item calls send only an ID,
 * while the list calls also send a count and a position.
 */
package com.melmeza.echat.icbc.services.jobTask;

import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.ShortConnHandler;
import com.melmeza.echat.icbc.services.connection.ShortConnection;

public class TaskMomentsNetServices {
	private static final String CC_COMM_TASKS = "CC_COMM_TASKS";


	// 获取协作新动态
	public static void getTaskFeedsIncrements( Long lastModify, String taskId,  ShortConnHandler shortConnHandler) {

		// lastModify is sent as START_TIME, the point from which changes are requested.
		Bean bean = new Bean().set("START_TIME", lastModify).set("TASK_ID", taskId);
		ShortConnection.doAct(CC_COMM_TASKS, "getTaskFeedsIncrements", bean, shortConnHandler);
	}

	// 通过id获取动态
	public static void getTaskFeedById(String id, ShortConnHandler shortConnHandler) {

		Bean bean = new Bean().set("ID", id);
		ShortConnection.doAct(CC_COMM_TASKS, "getFeed", bean, shortConnHandler);
	}

	// 获取协作的动态列表
	public static void getTaskFeeds(String id, int count, String taskId,  ShortConnHandler shortConnHandler) {

		Bean bean = new Bean().set("ID", id).set("COUNT", count).set("TASK_ID", taskId);
		ShortConnection.doAct(CC_COMM_TASKS, "getTaskFeeds", bean, shortConnHandler);
	}

	// 获取动态列表
	public static void getUserFeeds(String userCode, String index, int count,
									ShortConnHandler shortConnHandler) {
		Bean bean = new Bean();
		// INDEX carries the caller's paging position as a string.
		bean.put("OWNER", userCode);
		bean.put("INDEX", index);
		bean.put("COUNT", count);
		ShortConnection.doAct(CC_COMM_TASKS, "getUserFeeds", bean, shortConnHandler);
	}

	// 删除动态
	public static void feedDelete(String id, ShortConnHandler shortConnHandler) {
		Bean bean = new Bean();
		bean.set("ID", id);
		ShortConnection.doAct(CC_COMM_TASKS, "deleteFeed", bean, shortConnHandler);
	}

	// 删除评论
	public static void feedCommentDelete(String id, ShortConnHandler shortConnHandler) {
		Bean bean = new Bean();
		bean.set("ID", id);
		ShortConnection.doAct(CC_COMM_TASKS, "deleteComment", bean, shortConnHandler);
	}

	// 点赞
	public static void like(String id, ShortConnHandler shortConnHandler) {
		doLikeOrUnLike(id, "like", shortConnHandler);
	}

	// 取消赞
	public static void unlike(String id, ShortConnHandler shortConnHandler) {
		doLikeOrUnLike(id, "unlike", shortConnHandler);
	}

	/**
	 * acttion is sent as the action name as it is, so like and unlike differ only in that string.
	 */
	public static void doLikeOrUnLike(String id, String acttion,
									   ShortConnHandler shortConnHandler) {

		Bean bean = new Bean();
		bean.set("ID", id);
		ShortConnection.doAct(CC_COMM_TASKS, acttion, bean, shortConnHandler);
	}

	// 发表评论
	public static void addComment(Bean bean, ShortConnHandler shortConnHandler) {
		ShortConnection.doAct(CC_COMM_TASKS, "addComment", bean, shortConnHandler);
	}

	public static void changeCover(String url, ShortConnHandler shortConnHandler) {
		// The cover image URL is sent under IMAGE to the updateMyFeedsIndex action.
		Bean bean = new Bean().put("IMAGE", url);
		ShortConnection.doAct(CC_COMM_TASKS, "updateMyFeedsIndex", bean, shortConnHandler);
	}

	public static void linkPreview(String link, ShortConnHandler shortConnHandler) {
		Bean bean = new Bean().put("LINK", link);
		ShortConnection.doAct(CC_COMM_TASKS, "linkPreview", bean, shortConnHandler);
	}

	public static void sendFeed(Bean bean, String taskId, ShortConnHandler sendFeedHandler) {

		// Puts TASK_ID on the caller's own bean, so the key stays on it after the call.
		bean.set("TASK_ID", taskId);
		ShortConnection.doAct(CC_COMM_TASKS, "addFeed", bean, sendFeedHandler);
	}
}
