package com.ixlafen.base.util;

/**
 * Log类 <br/>
 * 打印日志
 * 
 */
public class BaseLogUtils {

	/**
	 * 调试信息输出入口，当前不输出任何内容
	 * @param tag Log标记
	 * @param msg Log消息
	 */
	public static void showDebugToastMsg(String tag,String msg){
	}
	
}
