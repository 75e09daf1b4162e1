/*
 * Holds string constants used elsewhere as keys and identifiers; several values start with
 * "item_", and the is_voice_call and is_video_call values are message attribute names.
 */
package com.melmeza.echat.icbc.chatui;

public class UIConstant {

	public final static String USER_COUNT = "user_count";
	public final static String NEW_FRIENDS_USERNAME = "item_new_friends";
	public final static String GROUP_USERNAME = "item_groups";
	public final static String NEW_FRIENDS_NOTIFY = "item_new_friends_notify";
	public final static String Tag = "item_tag";
	public final static String NEW_FRIENDS_PAIXU = "pai_xu";
	public final static String TAG_SUB = "TAG_SUB";
	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
	public static final String COMPANY_CODE = "company_code";// 设置登陆公司信息

	public static final String ACCOUNT_REMOVED = "account_removed";
	
}
