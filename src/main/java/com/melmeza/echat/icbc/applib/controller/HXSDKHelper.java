/*
 * Base helper that initialises the chat SDK once, only in the app's main process, and caches login
 * state. The constructor makes the newest instance the static singleton. onInit builds the model
 * from the subclass's createModel, falling back to a default, and compares the process name with
 * the model's. It then initialises EMChat, applies the model's options and registers a connection
 * listener that routes disconnect codes to overridable hooks. User code, login name and token are
 * read lazily from the model and written through it, and a cached field changes only when the
 * model reports a successful save.
 */
package com.melmeza.echat.icbc.applib.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.EMConnectionListener;
import com.melmeza.echat.icbc.applib.model.DefaultHXSDKModel;
import com.melmeza.echat.icbc.applib.model.HXSDKModel;
import com.melmeza.echat.icbc.services.EMChat;
import com.melmeza.echat.icbc.services.EMChatConfig;
import com.melmeza.echat.icbc.services.EMChatManager;
import com.melmeza.echat.icbc.services.EMChatOptions;
import com.melmeza.echat.icbc.services.OnMessageNotifyListener;
import com.melmeza.echat.icbc.services.OnNotificationClickListener;
import com.melmeza.echat.icbc.utils.EMLog;

import java.util.Iterator;
import java.util.List;

public abstract class HXSDKHelper {

	/**
	 * 日志处理的TAG
	 */
	private static final String TAG = "HXSDKHelper";
	/**
	 * HXSDKHelper单例
	 */
	private static HXSDKHelper me = null;
	/**
	 * Static rather than per-instance, so it is shared by every helper instance and is not stored
	 * through the model.
	 */
	private static boolean SAVE_LOGINNAME_FLAG = true;
	/**
	 * Global Context
	 */
	protected Context appContext = null;
	/**
	 * 全局Model
	 */
	protected HXSDKModel hxModel = null;
	/**
	 * 连接监听器
	 */
	protected EMConnectionListener connectionListener = null;
	/**
	 * 当前用户非账号
	 */
	protected String userCode = null;
	protected String loginName = null;
	/**
	 * 当前用户的token 登陆接口返回
	 */
	protected String token = null;
	/**
	 * 是否已经初始化过
	 */
	private boolean sdkInited = false;

	/**
	 * Each construction replaces the singleton, so getInstance returns the most recently built
	 * helper, or null before any exists.
	 */
	public HXSDKHelper() {
		// 设置单例
		me = this;
	}

	/**
	 * 判断当前是否运行在主进程，如果是其他进程直接返回false。<br/>
	 * 在主进程中初始化SDK、配置项和监听器，只执行一次。
	 * 
	 * @param context
	 *            上下文对象
	 * @return
	 */
	public synchronized boolean onInit(Context context) {
		// A call that returned false in a non-main process leaves sdkInited false, so the next
		// call runs the full setup again, including createModel.
		if (sdkInited) {
			return true;
		}
		// 将上下文对象本地化
		appContext = context;
		hxModel = createModel();// 在子类中，应该进一步完成对于model的初始化等工作
		if(hxModel == null) {// 如果模型创建失败
			hxModel = new DefaultHXSDKModel(appContext);
		}
		// 获取当前进程id
		int pid = android.os.Process.myPid();
		// 获取进程名
		String processAppName = getAppName(pid);
		Log.d(TAG, "process app name : " + processAppName);
		// 如果app启用了远程的service，此application:onCreate会被调用2次
		// 为了防止环信SDK被初始化2次，加此判断
		if (processAppName == null
				|| !processAppName.equalsIgnoreCase(hxModel.getAppProcessName())) {
			// A process name that cannot be resolved (null) is treated like a service process, so
			// the SDK stays uninitialised there.
			Log.e(TAG, "enter the service process!");
			return false;
		}
		EMChat.getInstance().init(context);// 初始化SDK
		if (hxModel.isSandboxMode()) {
			EMChat.getInstance().setEnv(EMChatConfig.EMEnvMode.EMSandboxMode);// EMSandboxMode
																	// 为沙箱仿真环境操作模式
		}
		if (hxModel.isDebugMode()) {
			EMChat.getInstance().setDebugMode(true);// 开启调试模式
		}
		Log.d(TAG, "initialize EMChat SDK");
		// 初始化环信的配置项
		initHXOptions();
		// 初始化监听器
		initListener();
		sdkInited = true;
		return true;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public HXSDKModel getModel() {
		return hxModel;
	}

	/**
	 * Lazy: the model is read only while the cached value is null, so a stored null is read again
	 * on every call.
	 */
	public String getUserCode() {
		if (userCode == null) {
			userCode = hxModel.getUserCode();
		}
		return userCode;
	}

	public String getLoginName() {
		if (loginName == null) {
			loginName = hxModel.getLoginName();
		}
		return loginName;
	}

	public boolean getSaveLoginNameFlag() {
		return SAVE_LOGINNAME_FLAG;
	}

	public void setSaveLoginNameFlag(boolean newFlag) {
		SAVE_LOGINNAME_FLAG = newFlag;
	}

	public String getToken() {
		if (token == null) {
			token = hxModel.getToken();
		}
		EMLog.d(TAG, "取得token");
		return token;
	}

	public void setUserCode(String userCode) {
		// A null code is ignored rather than saved, unlike setLoginName and setToken, which pass
		// null on to the model.
		if (userCode != null) {
			if (hxModel.saveUserCode(userCode)) {
				this.userCode = userCode;
			}
		}
	}

	public void setLoginName(String loginName) {
		if (hxModel.saveLoginName(loginName)) {
			this.loginName = loginName;
		}
	}

	public void setToken(String token) {
		EMLog.d(TAG, "设置token");
		// The cache follows the model: if saveToken reports failure, getToken keeps returning the
		// old value.
		if (hxModel.saveToken(token)) {
			this.token = token;
		}
	}

	public String getServer() {
		return hxModel.getServer();
	}

	public void setServer(String server) {
		hxModel.saveServer(server);
	}

	/**
	 * 创建一个模型
	 * @return 如果模型创建失败，则返回NULL
	 */
	protected abstract HXSDKModel createModel();

	/**
	 * 获取一个消息提示对象
	 * 
	 * @return
	 */
	protected OnMessageNotifyListener getMessageNotifyListener() {
		// 预设为null
		return null;
	}

	/**
	 * 获取消息点击事件对象
	 * 
	 * @return
	 */
	protected OnNotificationClickListener getNotificationClickListener() {
		// 预设为null
		return null;
	}

	/**
	 * 根据模型设置聊天配置项
	 */
	protected void initHXOptions() {
		Log.d(TAG, "init HuanXin Options");
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// 设置是否自动接受加好友邀请
		options.setAcceptInvitationAlways(hxModel.getAcceptInvitationAlways());
		// 设置是否使用好友体系
		options.setUseRoster(hxModel.getUseHXRoster());
		// 新消息提醒：通知、声音、震动、扬声器
		options.setNotifyBySoundAndVibrate(hxModel.getSettingMsgNotification());
		options.setNoticeBySound(hxModel.getSettingMsgSound());
		options.setNoticedByVibrate(hxModel.getSettingMsgVibrate());
		options.setUseSpeaker(hxModel.getSettingMsgSpeaker());
		// 设置是否需要已读回执
		options.setRequireAck(hxModel.getRequireReadAck());
		// 设置是否需要送达回执
		options.setRequireDeliveryAck(hxModel.getRequireDeliveryAck());
		// 设置notification消息点击时，跳转的intent为自定义的intent
		options.setOnNotificationClickListener(getNotificationClickListener());
		// 设置自定义的文本消息内容
		options.setNotifyText(getMessageNotifyListener());
	}

	/**
	 * 创建并注册连接监听器
	 */
	protected void initListener() {
		Log.d(TAG, "init listener");
		// 创建一个连接监听器
		connectionListener = new EMConnectionListener() {
			/**
			 * 当连接断开时调用的函数
			 */
			@Override
			public void onDisconnected(int error) {
				// -1023 goes to the account-removed hook and -1014 to the conflict hook; any other
				// code is passed unchanged to onConnectionDisconnected.
				if (error == -1023) {
					// 帐号已经被移除
					onCurrentAccountRemoved();
				} else if (error == -1014) {
					// 帐号在其他设备登录
					onConnectionConflict();
				} else {
					// 其他原因
					onConnectionDisconnected(error);
				}
			}

			@Override
			public void onConnected() {
				// 调用当已经连接上时调用的函数
				onConnectionConnected();
			}

			@Override
			public void onConnecting(String progress) {
			}
		};
		// Registered once per successful onInit, because sdkInited blocks a second run.
		EMChatManager.getInstance().addConnectionListener(connectionListener);
	}

	/**
	 * 当前账号在其他设备登录() - 回调中完成操作
	 */
	protected void onConnectionConflict() {
	}

	/**
	 * 当前账号被移除() - 回调中完成操作
	 */
	protected void onCurrentAccountRemoved() {
	}

	/**
	 * 恢复连接时调用的函数 - 回调中完成操作
	 */
	protected void onConnectionConnected() {
	}

	/**
	 * 当连接断开时调用的函数 - 回调中完成操作
	 */
	protected void onConnectionDisconnected(int error) {
	}

	/**
	 * 获取当前进程的进程名称<br/>
	 * ps | grep your.package.name
	 * 
	 * @param pID
	 *            当前进程ID
	 * @return 返回当前进程名称
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 启动的进程信息
		List processes = am.getRunningAppProcesses();
		Iterator iterator = processes.iterator();
		PackageManager pm = appContext.getPackageManager();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (iterator
					.next());
			try {
				if (info.pid == pID) {
					// The label itself is discarded; the lookup only throws when the process name
					// is not an installed package name, and the empty catch then skips that entry
					// and keeps searching.
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		// Null when no running process has the pid or its package lookup threw.
		return processName;
	}

	/**
	 * 退出登录
	 * 
	 * @param callback
	 */
	public void logout(final EMCallBack callback) {
		EMChatManager.getInstance().logout(new EMCallBack() {
			@Override
			public void onSuccess() {
				// 登录信息置空
				setToken(null);
				// The token is cleared before the caller hears of success, so if the model saved
				// the null, isLogined is already false inside the caller's onSuccess.
				if (callback != null) {
					callback.onSuccess();
				}
			}

			// On failure the token is kept, and the caller's callback gets onError.
			@Override
			public void onError(int code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}
		});
	}

	/**
	 * 判断是否已经登陆过
	 * 
	 * @return
	 */
	public boolean isLogined() {
		// Reads the model directly rather than the cached fields, so it reflects what is stored
		// even when a cached value differs.
		return hxModel.getUserCode() != null && hxModel.getToken() != null;
	}
}
