package com.melmeza.echat.icbc.services.dis;

import com.melmeza.echat.icbc.services.base.Bean;

import org.apache.cordova.CallbackContext;

/**
 * 网页应用通过插件设置或清除自己在“发现”页上的红点（参数 APP_CODE，以及 UNREAD、CONTENT、url 等）。
 */
public class RedFlagPlugin {

	private static RedFlagPlugin instance = new RedFlagPlugin();

	public static RedFlagPlugin instance() {
		return instance;
	}

	public void clearRedFlag(Bean param, CallbackContext callbackContext) {
		// Removes the whole row, so the unread count and content go as well, not just the dot.
		RedFlagEventMgr.instance().delete("discovery", param.getStr("APP_CODE"));
		callbackContext.success();
	}

	public void addRedFlag(Bean param, CallbackContext callbackContext) {
		// Sets RED_FLAG on the caller's param before saving; this always shows the dot, whatever
		// the param held.
		RedFlagEventMgr.instance().save(param.set("RED_FLAG", 1), "discovery");
		callbackContext.success();
	}
}
