/*
 * Holds app-wide constants: a run mode starting as Test that stays reassignable as a non-final
 * static, plus theme key, client and WebView user-agent strings, and charset name.
 */
package com.ixlafen.base.util;

public class BaseConstants {
	/**
	 * 枚举 运行模式：正式版(Product)、测试版(Test) 默认为测试版
	 */
	public enum ModeType {
		Product, Test
	}

	/** 当前运行模式 */
	public static ModeType MODE = ModeType.Test;
	
	/** 主题设置关键字*/
	public static final String THEME_KEY = "theme";

	/** 客户端UA */
	public static final String ClientUA = "ICBCAndroidCS EBDP";
	/** WebView UA */
	public static final String WebViewUA = "ICBCAndroidBS EBDP";

	/** 客户端统一采取的默认字符编码为UTF-8 */
	public static final String CHARSET_UTF8 = "UTF-8";
}
