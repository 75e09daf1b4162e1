package com.melmeza.echat.icbc.chatui.Album.common;

/**
 * 相册模块用的字符串工具
 */
public class StringUtils {

	/**
	 * null 或长度为 0 时为空
	 */
	public static boolean isEmpty(String str) {
		// A string of spaces is not empty here.
		return str == null || str.length() == 0;
	}
}
