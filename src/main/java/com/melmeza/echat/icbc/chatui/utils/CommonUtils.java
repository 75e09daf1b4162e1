package com.melmeza.echat.icbc.chatui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.TimeOutThread;
import com.melmeza.echat.icbc.services.msg.EMMessage;

public class CommonUtils {

	/**
	 * 检测网络是否可用
	 */
	public static boolean isNetWorkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network returns null, which is reported as unavailable. A null context
			// also gives false.
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 检测Sdcard是否存在
	 */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 根据消息内容和消息类型获取消息摘要（会话列表中显示的文字）
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		// context is not used. The digest comes from the message body alone.
		return message.getBody().getDigest();
	}

	/**
	 * 超时计时器：timeout 毫秒内没有取消，就回调 callBack.onTimeout
	 */
	public static TimeOutThread newTimeOutThread(long timeout, final EMCallBack callBack) {
		return new TimeOutThread(timeout, new TimeOutThread.TimeOutCallback() {
			@Override
			public void onTimeout() {
				// With a null callBack the timeout passes silently.
				if (callBack != null) {
					callBack.onTimeout("发送超时");
				}
			}
		});
	}
}
