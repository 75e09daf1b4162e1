package com.melmeza.echat.icbc.services.connection.socketio;

import com.melmeza.echat.icbc.utils.EMLog;

import org.apache.commons.io.IOUtils;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * socket.io 0.9 client over a WebSocket. connect() makes the handshake (GET
 * <origin>/socket.io/1/, answered by "sid:heartbeat:close:transports") on its own thread, then opens
 * ws(s)://<host:port>/socket.io/1/websocket/<sid>. Packets are
 * "type:[id[+]]:[endpoint][:data]". One instance serves one connection: once it is closed or has
 * failed it reports onDisconnect or onError once and stays closed; a new connection needs a new
 * instance.
 */
public class SocketIO {
	private static final String TAG = "SocketIO";
	private static final String SOCKET_IO_1 = "/socket.io/1/";
	private static final int HANDSHAKE_TIMEOUT = 10 * 1000;
	/**
	 * The groups are type, message id, "+" when the ack wants data, endpoint and data. For
	 * example, "5:7+:/chat:{...}" gives type 5, id 7, the plus and endpoint "/chat". An endpoint
	 * cannot contain ':'.
	 */
	private static final Pattern PACKET = Pattern.compile("^([^:]+):([0-9]+)?(\\+)?:([^:]+)?:?([\\s\\S]*)?$");

	private static final int TYPE_DISCONNECT = 0;
	private static final int TYPE_CONNECT = 1;
	private static final int TYPE_HEARTBEAT = 2;
	private static final int TYPE_MESSAGE = 3;
	private static final int TYPE_JSON_MESSAGE = 4;
	private static final int TYPE_EVENT = 5;
	private static final int TYPE_ACK = 6;
	private static final int TYPE_ERROR = 7;
	private static final int TYPE_NOOP = 8;

	/**
	 * Used for the https handshake and the wss transport of connections made after it is set; null
	 * means the platform defaults.
	 */
	private static SSLContext sslContext = null;

	private IOCallback callback;
	/** scheme://host:port */
	private String origin;
	/** the path of the connect URL, "" for none or "/" */
	private String namespace = "";
	private String sessionId;
	/** heartbeat + close timeout in ms; 0 when the server sends no heartbeats */
	private long closingTimeout = 0;
	private WebSocketClient webSocket;
	private boolean connected = false;
	private boolean finished = false;
	/**
	 * Ids rise from 1 per instance and are guarded by this.
	 */
	private int nextAckId = 1;
	private final Map<Integer, IOAcknowledge> acknowledges = new HashMap<Integer, IOAcknowledge>();
	private Timer timer;
	private TimerTask timeoutTask;

	public static void setDefaultSSLSocketFactory(SSLContext context) {
		sslContext = context;
	}

	public SocketIO() {
	}

	/**
	 * Starts connecting to url, e.g. "http://host:9092"; returns at once, the outcome reaches
	 * callback (onConnect, or onError).
	 */
	public void connect(String url, IOCallback callback) throws MalformedURLException {
		URL u = new URL(url);
		this.origin = u.getProtocol() + "://" + u.getAuthority();
		String path = u.getPath();
		this.namespace = (path == null || path.equals("/")) ? "" : path;
		this.callback = callback;
		// The handshake is a blocking HTTP request, so it runs here and connect returns before any
		// callback.
		new Thread("SocketIO-handshake") {
			@Override
			public void run() {
				handshake();
			}
		}.start();
	}

	/**
	 * True after the server's connect packet, until the connection closes or fails.
	 */
	public synchronized boolean isConnected() {
		return connected && !finished;
	}

	/**
	 * Sends the disconnect packet, closes the transport and reports onDisconnect.
	 */
	public void disconnect() {
		// The packet is sent before finish(), because once finished send drops every packet.
		send("0::" + namespace);
		if (finish()) {
			callback.onDisconnect();
		}
	}

	/**
	 * Emits event with args (JSONObject, JSONArray, String, Number, Boolean). With an ack the
	 * packet asks the server to acknowledge, and ack gets the arguments of the server's ack.
	 */
	public void emit(String event, IOAcknowledge ack, Object... args) {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Object arg : args) {
				// Null becomes JSON null so the other arguments keep their positions.
				array.put(arg == null ? JSONObject.NULL : arg);
			}
			json.put("name", event);
			json.put("args", array);
		} catch (JSONException e) {
			EMLog.e(TAG, "emit " + event + ": " + e.getMessage(), e);
			return;
		}
		String packet;
		// The id is taken and registered under the lock so concurrent emits get distinct ids. The
		// send happens outside the lock.
		synchronized (this) {
			if (ack != null) {
				int id = nextAckId++;
				acknowledges.put(id, ack);
				packet = TYPE_EVENT + ":" + id + "+:" + namespace + ":" + json.toString();
			} else {
				packet = TYPE_EVENT + "::" + namespace + ":" + json.toString();
			}
		}
		send(packet);
	}

	private void handshake() {
		String response;
		try {
			URL url = new URL(origin + SOCKET_IO_1);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Without a context the connection keeps the platform's default socket factory.
			if (connection instanceof HttpsURLConnection && sslContext != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setConnectTimeout(HANDSHAKE_TIMEOUT);
			connection.setReadTimeout(HANDSHAKE_TIMEOUT);
			try {
				InputStream in = connection.getInputStream();
				response = IOUtils.toString(in, "UTF-8").trim();
				in.close();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			fail(new SocketIOException("Error while handshaking", e));
			return;
		}
		EMLog.d(TAG, "handshake: " + response);
		String[] data = response.split(":");
		// split drops trailing empty fields, so an empty transports field also fails here.
		if (data.length < 4) {
			fail(new SocketIOException("Bad handshake response: " + response));
			return;
		}
		if (!Arrays.asList(data[3].split(",")).contains("websocket")) {
			fail(new SocketIOException("Server supports no available transports: " + data[3]));
			return;
		}
		try {
			// Seconds become ms, and an empty field means none. Without heartbeats there is no
			// timeout, whatever the close value.
			long heartbeat = data[1].length() > 0 ? Long.parseLong(data[1]) * 1000 : 0;
			long close = data[2].length() > 0 ? Long.parseLong(data[2]) * 1000 : 0;
			closingTimeout = heartbeat > 0 ? heartbeat + close : 0;
		} catch (NumberFormatException e) {
			fail(new SocketIOException("Bad handshake response: " + response, e));
			return;
		}
		sessionId = data[0];
		openTransport();
	}

	private void openTransport() {
		String scheme = origin.toLowerCase().startsWith("https") ? "wss" : "ws";
		String wsUrl = scheme + origin.substring(origin.indexOf("://")) + SOCKET_IO_1 + "websocket/" + sessionId;
		WebSocketClient ws = new WebSocketClient(URI.create(wsUrl)) {
			@Override
			public void onOpen(ServerHandshake handshakedata) {
				EMLog.d(TAG, "transport open");
			}

			@Override
			public void onMessage(String message) {
				onPacket(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				EMLog.d(TAG, "transport closed: " + code + " " + reason);
				if (finish()) {
					callback.onDisconnect();
				}
			}

			@Override
			public void onError(Exception ex) {
				fail(new SocketIOException("WebSocket transport error", ex));
			}
		};
		if ("wss".equals(scheme) && sslContext != null) {
			try {
				ws.setSocket(sslContext.getSocketFactory().createSocket());
			} catch (Exception e) {
				fail(new SocketIOException("Error while creating the SSL socket", e));
				return;
			}
		}
		synchronized (this) {
			// disconnect() during the handshake
			if (finished) {
				return;
			}
			// The socket is assigned under the lock together with the check of finished. Either
			// finish() sees it and closes it, or this sees finished and never opens it.
			webSocket = ws;
		}
		// The countdown starts before connecting, so a transport that never delivers a packet also
		// times out.
		resetTimeout();
		ws.connect();
	}

	private void onPacket(String text) {
		// Any packet counts as life, not only heartbeats.
		resetTimeout();
		try {
			// onData gets every frame, even one that does not match a packet.
			callback.onData(text);
			Matcher m = PACKET.matcher(text);
			if (!m.matches()) {
				EMLog.w(TAG, "garbage from server: " + text);
				return;
			}
			int type = Integer.parseInt(m.group(1));
			String id = m.group(2);
			boolean wantsData = m.group(3) != null;
			String endpoint = m.group(4) == null ? "" : m.group(4);
			String data = m.group(5) == null ? "" : m.group(5);

			switch (type) {
				case TYPE_DISCONNECT:
					if (finish()) {
						callback.onDisconnect();
					}
					break;
				case TYPE_CONNECT:
					// A connect for any other non-root endpoint is ignored.
					if (endpoint.equals(namespace)) {
						synchronized (this) {
							connected = true;
						}
						callback.onConnect();
					} else if (endpoint.length() == 0) {
						// connected to the root: ask for the namespace
						send(TYPE_CONNECT + "::" + namespace);
					}
					break;
				case TYPE_HEARTBEAT:
					send(TYPE_HEARTBEAT + "::");
					break;
				case TYPE_MESSAGE:
					if (endpoint.equals(namespace)) {
						callback.onMessage(data, remoteAck(id, wantsData));
					}
					break;
				case TYPE_JSON_MESSAGE:
					if (endpoint.equals(namespace)) {
						callback.onMessage(new JSONObject(data), remoteAck(id, wantsData));
					}
					break;
				case TYPE_EVENT:
					if (endpoint.equals(namespace)) {
						JSONObject event = new JSONObject(data);
						Object[] args = toArgs(event.optJSONArray("args"));
						callback.on(event.getString("name"), remoteAck(id, wantsData), args);
					}
					break;
				case TYPE_ACK:
					// "<id>+[args]"; an ack without data calls nothing
					int plus = data.indexOf('+');
					// plus > 0 requires a non-empty id before the '+'.
					if (plus > 0) {
						int ackId = Integer.parseInt(data.substring(0, plus));
						IOAcknowledge ack;
						synchronized (this) {
							// Removing the ack makes each one fire at most once.
							ack = acknowledges.remove(ackId);
						}
						if (ack != null) {
							ack.ack(toArgs(new JSONArray(data.substring(plus + 1))));
						} else {
							EMLog.w(TAG, "unknown ack: " + text);
						}
					}
					break;
				case TYPE_ERROR:
					fail(new SocketIOException(data));
					break;
				case TYPE_NOOP:
					break;
				default:
					EMLog.w(TAG, "unknown packet type: " + text);
					break;
			}
		} catch (Exception e) {
			// Errors in one packet, including those thrown by the callback, are logged, and the
			// connection stays open.
			EMLog.e(TAG, "error handling packet " + text + ": " + e.getMessage(), e);
		}
	}

	/**
	 * For a packet with an id: "id+" asks for an ack with data, sent when the callback calls the
	 * returned acknowledge; a bare id is acknowledged at once.
	 */
	private IOAcknowledge remoteAck(final String id, boolean wantsData) {
		if (id == null) {
			return null;
		}
		if (!wantsData) {
			// A bare id is acknowledged before the callback runs, and the callback gets no ack.
			send(TYPE_ACK + "::" + namespace + ":" + id);
			return null;
		}
		return new IOAcknowledge() {
			@Override
			public void ack(Object... args) {
				JSONArray array = new JSONArray();
				for (Object arg : args) {
					array.put(arg == null ? JSONObject.NULL : arg);
				}
				// For example, namespace "/chat" and id 12 give "6::/chat:12+[...]".
				send(TYPE_ACK + "::" + namespace + ":" + id + "+" + array.toString());
			}
		};
	}

	private static Object[] toArgs(JSONArray array) throws JSONException {
		if (array == null) {
			return new Object[0];
		}
		Object[] args = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			args[i] = value == JSONObject.NULL ? null : value;
		}
		return args;
	}

	private void send(String packet) {
		WebSocketClient ws;
		synchronized (this) {
			ws = finished ? null : webSocket;
		}
		// Packets sent before the transport opens or after it closes are dropped, not queued.
		if (ws != null && ws.isOpen()) {
			try {
				ws.send(packet);
			} catch (Exception e) {
				EMLog.e(TAG, "send failed: " + e.getMessage(), e);
			}
		} else {
			EMLog.w(TAG, "not connected, packet dropped: " + packet);
		}
	}

	/**
	 * Restarts the countdown after which a connection that has received nothing is given up.
	 */
	private synchronized void resetTimeout() {
		// With no heartbeats there is no countdown. After finish() nothing schedules it again.
		if (finished || closingTimeout <= 0) {
			return;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		if (timer == null) {
			// The timer runs as a daemon thread so it does not keep the process alive.
			timer = new Timer("SocketIO-timeout", true);
		}
		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				fail(new SocketIOException("Timeout Error. No heartbeat from server within life time of the socket. closing."));
			}
		};
		// Only one task is pending per connection; each packet cancels and replaces it.
		timer.schedule(timeoutTask, closingTimeout);
	}

	private void fail(SocketIOException e) {
		// onError is reported only if this call ended the connection, so it never follows
		// onDisconnect.
		if (finish()) {
			callback.onError(e);
		}
	}

	/**
	 * Closes everything once; true only for the call that did it, so each connection reports one
	 * end.
	 */
	private boolean finish() {
		WebSocketClient ws;
		synchronized (this) {
			if (finished) {
				return false;
			}
			finished = true;
			connected = false;
			acknowledges.clear();
			if (timer != null) {
				// A cancelled Timer cannot be reused, so a fresh one would be needed.
				timer.cancel();
				timer = null;
			}
			ws = webSocket;
		}
		if (ws != null) {
			// The socket is closed outside the lock. The onClose that follows finds finished set
			// and reports nothing.
			ws.close();
		}
		return true;
	}
}
