package com.melmeza.echat.icbc.chatui.Album.common;

import android.content.Context;

/**
 * 本地相册帮助类，应用启动时初始化一次
 */
public class LocalImageHelper {

	private static LocalImageHelper instance;

	private final Context context;

	private LocalImageHelper(Context context) {
		this.context = context;
	}

	/**
	 * 以应用上下文创建单例，之后的调用替换之前的实例
	 */
	public static void init(Context context) {
		// Only the application context is kept, so the static instance holds no activity.
		instance = new LocalImageHelper(context.getApplicationContext());
	}
}
