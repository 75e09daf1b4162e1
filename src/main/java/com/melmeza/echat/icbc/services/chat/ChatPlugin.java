package com.melmeza.echat.icbc.services.chat;

import android.app.Activity;
import android.content.Intent;

import com.melmeza.echat.icbc.chatui.activity.ChatActivity;
import com.melmeza.echat.icbc.chatui.webview.BasePluginImpl;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.IDUtils;

import org.apache.cordova.CallbackContext;

/**
 * Methods here are exposed to web pages as RhPlugin.chat.*; each opens ChatActivity with an "id"
 * and "name" extra.
 */
public class ChatPlugin extends BasePluginImpl {

	private static ChatPlugin _instance = new ChatPlugin();

	public static ChatPlugin instance() {
		return _instance;
	}


	/**
	 * @name chat.startUserChat
	 * @description 发起人聊天界面
	 * @param {json} options - 格式说明
	 * @param {String} options.USER_CODE - 人员编号
	 * @param {String} options.USER_NAME - 人员名称
	 * @insert_code 示例
	 * <code>
	 * var userInfo = { USER_CODE:'00000001', USER_NAME:'张三' };
	 * RhPlugin.chat.startUserChat(userInfo,function(r){
	 * 		alert(JSON.stringify(r));
	 * });
	 * </code>
	 */
	public void startUserChat(Activity ctx, Bean options, CallbackContext callbackContext) {
		// USER_CODE must be present; USER_NAME is passed through and may be empty.
		assertNotEmpty(options, "USER_CODE");
		Intent intent = new Intent(ctx, ChatActivity.class);
		// The bare code is turned into a full id of user type so ChatActivity can tell a user chat
		// from a group chat.
		intent.putExtra("id", IDUtils.getFullId(options.getStr("USER_CODE"), IDUtils.IDType.TYPE_USER));
		intent.putExtra("name", options.getStr("USER_NAME"));
		ctx.startActivity(intent);
	}

	/**
	 * @name chat.startGroupChat
	 * @description 发起群聊天界面
	 * @param {json} options - 格式说明
	 * @param {String} options.GROUP_CODE - 群组编号
	 * @param {String} options.GROUP_NAME - 群组名称
	 * @insert_code 示例
	 * <code>
	 * var groupInfo = { GROUP_CODE:'G000001', GROUP_NAME:'xx项目组' };
	 * RhPlugin.chat.startGroupChat(groupInfo,function(r){
	 * 		alert(JSON.stringify(r));
	 * });
	 * </code>
	 */
	public void startGroupChat(Activity ctx, Bean options, CallbackContext callbackContext) {
		// GROUP_CODE must be present; GROUP_NAME is passed through and may be empty.
		assertNotEmpty(options, "GROUP_CODE");
		Intent intent = new Intent(ctx, ChatActivity.class);
		// Same as for users, but with the group id type, so the same activity opens a group
		// conversation.
		intent.putExtra("id", IDUtils.getFullId(options.getStr("GROUP_CODE"), IDUtils.IDType.TYPE_GROUP));
		intent.putExtra("name", options.getStr("GROUP_NAME"));
		ctx.startActivity(intent);
	}
}
