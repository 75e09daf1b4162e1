/*
 * Keeps one socket.io long connection to the chat server for the whole app, through a single
 * shared instance. connect() opens a socket whose callback sends incoming "message" frames into
 * conversations and "event" frames to a handler chosen by category from listenerMap. On connect it
 * sends a login, and the login's acknowledgement replays queued messages and events and stores the
 * server time. Errors and disconnects notify the connection listeners and call reconnect(), which
 * waits an interval that depends on frontend or backend mode and then connects again unless
 * disconnect() set closed. The send methods read the current socket when called and emit only when
 * it reports being connected.
 */
package com.melmeza.echat.icbc.services.connection;

import android.annotation.SuppressLint;
import android.util.Log;

import com.melmeza.echat.icbc.EMCallBack;
import com.melmeza.echat.icbc.EMConnectionListener;
import com.melmeza.echat.icbc.TimeOutThread;
import com.melmeza.echat.icbc.chatui.EChatApp;
import com.melmeza.echat.icbc.chatui.setting.service.SettingMgr;
import com.melmeza.echat.icbc.chatui.utils.CommonUtils;
import com.melmeza.echat.icbc.mail.listener.MailListener;
import com.melmeza.echat.icbc.services.EMConversationManager;
import com.melmeza.echat.icbc.services.EMNotifier;
import com.melmeza.echat.icbc.services.EMSessionManager;
import com.melmeza.echat.icbc.services.ServiceContext;
import com.melmeza.echat.icbc.services.UserLoginInfo;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.services.connection.listener.MomentsEventListener;
import com.melmeza.echat.icbc.services.connection.listener.MomentsLCEventListener;
import com.melmeza.echat.icbc.services.connection.listener.TaskEventListener;
import com.melmeza.echat.icbc.services.connection.socketio.IOAcknowledge;
import com.melmeza.echat.icbc.services.connection.socketio.IOCallback;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIO;
import com.melmeza.echat.icbc.services.connection.socketio.SocketIOException;
import com.melmeza.echat.icbc.services.dis.AppRedFlagEventListener;
import com.melmeza.echat.icbc.services.msg.EMMessage;
import com.melmeza.echat.icbc.services.msg.MessageBody;
import com.melmeza.echat.icbc.services.sys.RemoteDestroyEventListener;
import com.melmeza.echat.icbc.services.sys.SystemEventListener;
import com.melmeza.echat.icbc.services.sys.VersionEventListener;
import com.melmeza.echat.icbc.services.user.FriendReloadListener;
import com.melmeza.echat.icbc.services.user.GroupReloadListener;
import com.melmeza.echat.icbc.services.user.NewFriendsListener;
import com.melmeza.echat.icbc.services.user.RemoteLogoutListener;
import com.melmeza.echat.icbc.services.user.TagEventListener;
import com.melmeza.echat.icbc.utils.DeviceUtils;
import com.melmeza.echat.icbc.utils.EMLog;
import com.melmeza.echat.icbc.utils.EasyUtils;
import com.melmeza.echat.icbc.utils.JsonUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocket.READYSTATE;
import org.json.JSONException;
import org.json.JSONObject;

//长连接
public class LongConnection {
	private static String TAG = LongConnection.class.getSimpleName();
	/**
	 * Wait between reconnects in backend mode: 5 * 60 * 1000 = 300000 ms, or five minutes.
	 */
	private static long BACKEND_MODEL_RECONNECT_INTERVAL = 5 * 60 * 1000;
	/**
	 * Wait in frontend mode is one second; both intervals count from lastReconnectTimeMillis, the
	 * start of the latest connect().
	 */
	private static long FRONTEND_MODEL_RECONNECT_INTERVAL = 1 * 1000;
	/**
	 * Thirty seconds, handed to the TimeOutThread that sendMessage starts; the server's
	 * acknowledgement cancels that thread.
	 */
	private static long SEND_DATA_TIME_OUT = 30 * 1000;
	/**
	 * Eager singleton, so the constructor registers the event handlers once, when the class loads.
	 */
	private static LongConnection instance = new LongConnection();

	/**
	 * Integer codes for WebSocket ready states; NOT_YET_CONNECTED shares code 3 with CLOSED, and
	 * createEvent reads only the OPEN entry.
	 */
	private static final Map<READYSTATE, Integer> stateMap = new HashMap<WebSocket.READYSTATE, Integer>();
	static {
		stateMap.put(READYSTATE.CONNECTING, 0);
		stateMap.put(READYSTATE.OPEN, 1);
		stateMap.put(READYSTATE.CLOSING, 2);
		stateMap.put(READYSTATE.CLOSED, 3);
		stateMap.put(READYSTATE.NOT_YET_CONNECTED, 3);
	}
	/**
	 * Wrapped so single add, remove and contains calls are synchronized; addConnectionListener
	 * keeps nulls and duplicates out.
	 */
	private final List<EMConnectionListener> connectionListeners = Collections
			.synchronizedList(new ArrayList<EMConnectionListener>());

	/**
	 * Set by disconnect() and cleared by connect(); reconnect() and onConnect read it so that a
	 * requested close is not undone.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * True from connect() until disconnect(); read only through isRun().
	 */
	private AtomicBoolean isRun = new AtomicBoolean(false);
	/**
	 * Selects the reconnect interval; switched by setFrontendModel and setBackendModel.
	 */
	private AtomicBoolean onBackendModel = new AtomicBoolean(false);
	/**
	 * Start time of the latest connect(); reconnect() waits until this time plus the current
	 * interval has passed.
	 */
	private AtomicLong lastReconnectTimeMillis = new AtomicLong(0L);
	/**
	 * Event category to handler, matched exactly against an event's "category" field; the first
	 * registration for a category wins.
	 */
	Map<String, RhEventListener> listenerMap = new HashMap<>();

	/**
	 * Socket from the most recent connect(); each reconnect replaces it, and callers read it when
	 * they run.
	 */
	private AtomicReference<SocketIO> socketRef = new AtomicReference<SocketIO>(
			null);
	/**
	 * Last address given to connect(); getUrl falls back to ServiceContext when it is null or
	 * empty.
	 */
	private String url = "";

	public static LongConnection getInstance() {
		return instance;
	}

	private LongConnection() {
		// One handler instance may serve several categories, as the task and mail handlers do
		// here.
		TaskEventListener taskEventListener = new TaskEventListener();
		this.addEventListener("CC_COMM_TASKS", taskEventListener);
		this.addEventListener("CC_COMM_TASK_FEEDS", taskEventListener);
		this.addEventListener("CC_COMM_TASK_FEEDS_PM", taskEventListener);

		MailListener mailListener = new MailListener();
		this.addEventListener("SYNC_MAIL", mailListener);
		this.addEventListener("SYNC_OLD_MAIL", mailListener);
		this.addEventListener("SEND_MAIL_STATUS", mailListener);
		this.addEventListener("SYNC_MAIL_CONTENT", mailListener);
		this.addEventListener("SYNC_ONE_MAIL_CONTENT", mailListener);

		this.addEventListener("CC_COMM_FEEDS", new MomentsEventListener());
		this.addEventListener("CC_COMM_FEEDS_PM", new MomentsLCEventListener());
		this.addEventListener("NEW_FRIEND", new NewFriendsListener());
		this.addEventListener("FRIEND_RELOAD", new FriendReloadListener());
		this.addEventListener("REMOTE_LOGOUT", new RemoteLogoutListener());
		this.addEventListener("GROUP_RELOAD", new GroupReloadListener());
		this.addEventListener("system", new SystemEventListener());
		this.addEventListener("version", new VersionEventListener());
		this.addEventListener("TAGS", new TagEventListener());
		this.addEventListener("REMOTE_DESTORY", new RemoteDestroyEventListener());
		this.addEventListener("APP_RED_FLAG", new AppRedFlagEventListener());
		
	}

	public void addEventListener(String category, RhEventListener listener) {
		// Later registrations for an existing category are ignored, so the constructor's handlers
		// cannot be replaced through this method.
		if (!listenerMap.containsKey(category))
			listenerMap.put(category, listener);
	}

	/**
	 * 建立长连接
	 * 
	 */
	public void connect(String socketServer) {
		// Clearing closed lets a reconnect cycle continue, and the timestamp set here marks where
		// the next reconnect wait starts.
		closed.set(false);
		isRun.set(true);
		lastReconnectTimeMillis.set(System.currentTimeMillis());
		this.setUrl(socketServer);
		// Reads the address back through getUrl, so a null or empty argument falls back to
		// ServiceContext.getSocketServer().
		String url = this.getUrl();
		if (url != null) {
			// The SSL socket factory is a static SocketIO default, so each connect sets or clears
			// it to match this address's scheme; if building the context fails, the error is only
			// logged and the connect goes on.
			if (url.toLowerCase().startsWith("https://")) {
				SSLContext context;
				try {
					context = EasyUtils.getSSLContext();
					SocketIO.setDefaultSSLSocketFactory(context);
				} catch (Exception e) {
					EMLog.e(TAG, "create SSL Context error! " + e.getMessage());
					e.printStackTrace();
				}
			} else {
				SocketIO.setDefaultSSLSocketFactory(null);
			}
			try {
				EMLog.d(TAG, "==socket connect to========" + url);
				final SocketIO socket = new SocketIO();
				// Stored before connecting, so disconnect() and the send methods already see the
				// new socket while it is still connecting.
				socketRef.set(socket);
				onConnecting();
				socket.connect(url, new IOCallback() {
					@Override
					public void onMessage(JSONObject json, IOAcknowledge ack) {
						Bean bean = JsonUtils.toBean(json);

						String clientId = bean.getStr("clientId");
						// An empty chatter makes valueOfMessage take the conversation partner from
						// the "contact" field.
						EMMessage newMsg = valueOfMessage(bean, "");
						newMsg.setServerMessageId(newMsg.getMsgId());
						if (bean.isNotEmpty("notification")) {
							Bean notification = bean.getBean("notification");
							newMsg.setNotification(notification.getStr(
									"content"));
						}

						// A message that carries a clientId and has direction SEND is neither
						// stored nor broadcast; any other message is added, and its time is saved
						// as the last login time.
						if (clientId.length() <= 0
								|| newMsg.getDirect() != EMMessage.Direct.SEND) {
							EMConversationManager.getInstance().addMessage(newMsg);
							EMSessionManager.saveLastLoginTime(newMsg.getMsgTime());
							EMNotifier.getInstance(
											EChatApp.getInstance().getBaseContext())
									.sendBroadcast(newMsg);
						}
					}

					@Override
					public void onMessage(String data, IOAcknowledge ack) {
					}

					@Override
					public void onError(SocketIOException socketIOException) {
						EMLog.e(TAG, socketIOException.getMessage());
						socketIOException.printStackTrace();
						// Errors and disconnects both report -1013 to each listener and then call
						// reconnect on this callback thread, which blocks until the interval has
						// passed.
						for (EMConnectionListener connectionListener : connectionListeners) {
							connectionListener
									.onDisconnected(-1013);
						}
						reconnect();
					}

					@Override
					public void onDisconnect() {
						for (EMConnectionListener connectionListener : connectionListeners) {
							connectionListener
									.onDisconnected(-1013);
						}
						reconnect();
					}

					@Override
					public void onConnect() {
						// A connection that completes after disconnect() was called is closed at once.
						if (closed.get()) {
							socket.disconnect();
							return;
						}
						EMLog.d(TAG, " 连接成功");
						for (EMConnectionListener connectionListener : connectionListeners) {
							connectionListener.onConnected();
						}
						// login's acknowledgement calls onConnected a second time, after the
						// offline backlog has been applied.
						login();
					}

					@Override
					public void on(String event, IOAcknowledge ack,
							Object... args) {
						// Only the first argument is used: "message" payloads go to the JSONObject
						// onMessage above, "event" payloads go to onEvent, and other event names
						// are ignored.
						Object arg = null;
						if (args.length > 0) {
							arg = args[0];
						}
						if (event.equals("message")) {
							onMessage((JSONObject) arg, ack);
						} else if (event.equals("event")) {
							Bean bean = JsonUtils.toBean((JSONObject) arg);
							onEvent(bean);
						}
					}

					@Override
					public void onData(String data) {
					}

					@SuppressLint("NewApi")
					public void onNotification(JSONObject notification) {
						
					}

				});
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}
	}

	public boolean isRun() {
		return isRun.get();
	}

	/**
	 * 关闭长连接
	 * 
	 */
	public void disconnect() {
		// closed is set before disconnecting, so the resulting onDisconnect skips the reconnect; a
		// socket that is still connecting is left open here, and onConnect closes it.
		closed.set(true);
		isRun.set(false);
		final SocketIO socket = socketRef.get();
		if (socket != null && socket.isConnected()) {
			socket.disconnect();
		}
	}

	/**
	 * 添加链接监听器
	 * 
	 * @param listener
	 *            连接监听器
	 */
	public void addConnectionListener(EMConnectionListener listener) {
		if (null != listener && !this.connectionListeners.contains(listener))
			this.connectionListeners.add(listener);
	}

	/**
	 * 移除链接监听器
	 * 
	 * @param listener
	 *            连接监听器
	 */
	public void removeConnectionListener(EMConnectionListener listener) {
		if (listener != null)
			this.connectionListeners.remove(listener);
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 *            消息体
	 * @param callBack
	 *            返回执行结果
	 */
	public void sendMessage(final EMMessage message,
			final EMCallBack callBack) {
		// The serialized body goes out with the recipient's fullId and the local message id as
		// clientId; onSendSuccess then applies the server id and time from the acknowledgement.
		String body = message.getBody().toSerialized(true);

		JSONObject json = new JSONObject();
		try {
			JSONObject to = new JSONObject();
			to.putOpt("fullId", message.getTo());

			json.putOpt("to", to);
			json.put("body", body);

			json.putOpt("clientId", message.getMsgId());

		} catch (JSONException e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
		final SocketIO socket = socketRef.get();
		if (socket != null && socket.isConnected()) {
			// The timeout runs on its own thread; the acknowledgement cancels it first, and an
			// acknowledgement without arguments cancels it without calling callBack.
			final TimeOutThread timeOutThread = CommonUtils.newTimeOutThread(SEND_DATA_TIME_OUT, callBack);
			new Thread(timeOutThread).start();
			socket.emit("message", new IOAcknowledge() {
				@Override
				public void ack(Object... args) {
					timeOutThread.cancel();
					if (args != null && args.length != 0) {
						Object arg = args[0];
						JSONObject obj = (JSONObject) arg;
						onSendSuccess(message, obj, callBack);
					}
				}
			}, json);
		} else {
			// callBack must not be null on this path; it receives code 0.
			callBack.onError(0, "网络连接不可用，请稍后重试");
		}
	}

	/**
	 * 重发消息
	 * 
	 * @param message
	 *            消息体
	 * @param callBack
	 *            返回执行结果
	 */
	public void resendMessage(final EMMessage message,
			final EMCallBack callBack) {
		message.getBody().toSerialized(true);

		JSONObject json = new JSONObject();
		try {
			new JSONObject();

			json.putOpt("clientId", message.getMsgId());

		} catch (JSONException e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
		// Like sendMessage, a missing or unconnected socket fails at once through callBack.
		final SocketIO socket = socketRef.get();
		if (socket != null && socket.isConnected()) {
			// "getMsg" looks the message up by clientId alone; an acknowledgement that contains
			// "id" means the server already stored it, so it completes like a normal send.
			socket.emit("getMsg", new IOAcknowledge() {
				@Override
				public void ack(Object... args) {
					if (args != null && args.length != 0) {
						Object arg = args[0];
						JSONObject obj = (JSONObject) arg;
						if(obj.has("id")){
							onSendSuccess(message, obj, callBack);
						}else{//服务器端没有记录时，重新发送消息
							sendMessage(message, callBack);
						}
					}
				}
			}, json);
		} else if (callBack != null) {
			callBack.onError(0, "网络连接不可用，请稍后重试");
		}
	}

	/**
	 * 发送事件信息
	 * 
	 * 
	 */
	public void sendEvent() {

	}

	public void setServerLastReadTime(long time) {
		// Sends the read time as "timeMillis" under "setLastReadTime"; nothing is sent while
		// disconnected, and the acknowledgement has no effect.
		JSONObject json = new JSONObject();
		try {
			new JSONObject();
			json.putOpt("timeMillis", time);
		} catch (JSONException e) {
			EMLog.e(TAG, e.getMessage(), e);
		}
		final SocketIO socket = socketRef.get();
		if (socket != null && socket.isConnected()) {
			socket.emit("setLastReadTime", new IOAcknowledge() {
				@Override
				public void ack(Object... args) {
					if (args != null && args.length == 0) {
						
					}
				}
			}, json);
		}
	}

	public void onEvent(Bean bean) {
		
		// Also called for every backlog event during login; a category with no handler still goes
		// through the notification and timestamp steps below.
		String category = bean.getStr("category");
		EMLog.d(TAG, String.format("on event:%s,%s", category, bean.toString()));
		RhEventListener listener = listenerMap.get(category);
		if (listener != null) {
			listener.onEvent(category, bean);
		}
		
		if (bean.isNotEmpty("notification")) {
			Bean notification = bean.getBean("notification");
			// Notifications are shown only when the new-message setting equals 1.
			if(SettingMgr.getNewMsg() == 1) {
				EMNotifier.getInstance(EChatApp.getInstance().getBaseContext()).notifyText(notification.getStr("content"));
				EMNotifier.getInstance(EChatApp.getInstance().getBaseContext()).notifyOnNewMsg();
			}
		}
		
		// 记录事件时间戳
		long timeMillis = bean.getLong("timeMillis");
		// Only a positive timeMillis replaces the saved last login time.
		if (timeMillis > 0) {
			EMSessionManager.saveLastLoginTime(timeMillis);
		}
	}

	public boolean isConnected() {
		final SocketIO socket = socketRef.get();
		// False before the first connect().
		if (socket == null) {
			return false;
		}
		return socket.isConnected();
	}

	private void login() {
		UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
		String username = loginInfo.getCode();
		String token = loginInfo.getToken();
		String displayName = loginInfo.getNick();

		JSONObject json = new JSONObject();
		try {
			json.putOpt("userName", username);

			json.putOpt("token", token);
			json.putOpt("displayName", displayName);
			// startTimeMillis carries the last login time that message, event and send handling
			// keep updating through EMSessionManager.
			json.putOpt("startTimeMillis", loginInfo.getLastLoginTime());
			json.putOpt("uuid", ServiceContext.getUUID());
			json.putOpt("deviceName", DeviceUtils.getDeviceName());
			json.putOpt("deviceToken", "android");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final SocketIO socket = socketRef.get();
		socket.emit("login", new IOAcknowledge() {
			@Override
			public void ack(Object... args) {
				// msgData groups messages by chatter "fullId"; each message is added to its
				// conversation, and only the last one is broadcast, so the backlog produces a
				// single broadcast.
				Object arg = args[0];
				JSONObject obj = (JSONObject) arg;
				Bean bean = JsonUtils.toBean(obj);
				long responseTime = bean.getLong("responseTimeMillis");

				EMMessage lastMsg = null;
				List<Bean> msgList = bean.getList("msgData");
				for (Bean msg : msgList) {
					String chatter = msg.getStr("fullId");
					List<Bean> list = msg.getList("msgList");
					for (Bean m : list) {
						EMMessage message = valueOfMessage(m, chatter);
						EMConversationManager.getInstance().addMessage(message);
						lastMsg = message;
					}
				}
				if (lastMsg != null) {
					EMNotifier.getInstance(
							EChatApp.getInstance().getBaseContext())
							.sendBroadcast(lastMsg);
				}
				// Each eventData entry's eventList is replayed through onEvent in order; a null
				// eventList is skipped.
				msgList = bean.getList("eventData");
				for (Bean m : msgList) {
					m.getStr("category");
					List<Bean> eventList = m.getList("eventList");
					if (eventList != null) {
						for (Bean event : eventList) {
							onEvent(event);
						}
					}
				}
				// Stored after the replay, so responseTimeMillis overrides any timestamps that
				// onEvent saved while replaying.
				loginInfo.setLastLoginTime(responseTime);
				EMSessionManager.saveLastLoginTime(responseTime);

				for (EMConnectionListener connectionListener : connectionListeners) {
					connectionListener.onConnected();
				}
			}
		}, json);
	}

	public void setFrontendModel() {
		Log.d(TAG, " Into the frontend model");
		this.onBackendModel.set(false);
	}

	public void setBackendModel() {
		Log.d(TAG, " Into the backend model");
		this.onBackendModel.set(true);
	}

	private long getReconnectTimeMillis() {
		// Re-read on every pass of the reconnect loop, so switching to frontend shortens a wait
		// that has already started.
		if (this.onBackendModel.get())
			return BACKEND_MODEL_RECONNECT_INTERVAL;
		return FRONTEND_MODEL_RECONNECT_INTERVAL;
	}

	private String getUrl() {
		// An empty field falls back to the server address from ServiceContext.
		if (url == null || url.length() == 0)
			return ServiceContext.getSocketServer();
		return url;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private void onSendSuccess(EMMessage message, JSONObject data,
			EMCallBack callBack) {
		long timeMillis = 0L;
		try {
			// id, timeMillis and clientId must all be present; a missing one throws JSONException,
			// which is passed to callBack.onError.
			String id = data.getString("id");
			timeMillis = data.getLong("timeMillis");
			data.getString("clientId");
			String body = "";
			if (data.has("body")) {
				body = data.getString("body");
			}
			message.setMsgTime(timeMillis);
			// An empty server id falls back to the local message id.
			if (id == null || id.length() == 0) {
				id = message.getMsgId();
			}
			message.setServerMessageId(id);
			// A non-empty body returned by the server is added to the message as an extra body.
			if (body != null && body.length() > 0) {
				MessageBody mb = RhMessageHelper.strToMessageBody(body);
				message.addBody(mb);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.onError(0, e.getMessage());
			}
		}

		message.status = EMMessage.Status.SUCCESS;
		if (timeMillis > 0) {
			EMSessionManager.saveLastLoginTime(timeMillis);
		}
		if (callBack != null) {
			callBack.onSuccess();
		}
	}

	private void onConnecting() {
		Log.d(TAG, " 连接中...");
		// Runs before socket.connect, so listeners hear "connecting" before any result.
		for (EMConnectionListener connectionListener : connectionListeners) {
			connectionListener.onConnecting("连接中...");
		}
	}

	private void reconnect() {
		if (!this.closed.get()) {
			// Polls every 500 ms. Example in frontend mode: connect starts at t=0 and the drop
			// comes at t=300 ms, so the loop sleeps until t reaches 1000 ms and then connects
			// again.
			while (lastReconnectTimeMillis.get() + this.getReconnectTimeMillis() > System
					.currentTimeMillis()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Uses the stored field; an empty field resolves through getUrl inside connect.
			connect(this.url);
		}
	}

	private EMMessage valueOfMessage(Bean bean, String chatter) {
		EMMessage msg = new EMMessage();
		
		String id = bean.getStr("id");
		long time = bean.getLong("timeMillis");
		// A missing id becomes "client_" plus the time, so timeMillis 1500 gives "client_1500",
		// and no server id is set.
		if (id == null || id.length() == 0) {
			id = "client_" + time;
		} else {
			msg.setServerMessageId(id);
		}
		String body = bean.getStr("body");
		// from and to are read from nested beans' "fullId"; chatter comes from "contact" only when
		// the caller passed none.
		String from = bean.getBean("from").getStr("fullId");
		String to = bean.getBean("to").getStr("fullId");
		if (chatter == null || chatter.length() == 0) {
			chatter = bean.getBean("contact").getStr("fullId");
		}
		MessageBody mb = RhMessageHelper.strToMessageBody(body);

		msg.setFrom(from);
		msg.setTo(to);
		msg.setMsgId(id);
		msg.setMsgTime(time);
		msg.addBody(mb);

		msg.setConversationChatter(chatter);
		msg.status = EMMessage.Status.SUCCESS;
		return msg;
	}

	/**
	 * Wraps data with its type and the OPEN state code, 1; returns null if building the JSON
	 * fails.
	 */
	private JSONObject createEvent(Object data, String type) {
		JSONObject event = null;
		try {
			event = new JSONObject();
			event.put("type", type);
			event.put("data", data);
			event.put("readyState", stateMap.get(READYSTATE.OPEN));
		} catch (JSONException e) {
			e.printStackTrace();
			event = null;
		}
		return event;
	}
}
