package com.melmeza.echat.icbc.services.connection.socketio;

import org.json.JSONObject;

/**
 * Receives what happens on a {@link SocketIO} connection. Calls arrive on the connection's own
 * threads, never on the main thread.
 */
public interface IOCallback {
	/**
	 * The connection is closed, by either side. Called at most once, and never after onError.
	 */
	void onDisconnect();

	/**
	 * The server sent the connect packet ("1::") for the namespace.
	 */
	void onConnect();

	/**
	 * A text message packet ("3:::text").
	 */
	void onMessage(String data, IOAcknowledge ack);

	/**
	 * A JSON message packet ("4:::{...}").
	 */
	void onMessage(JSONObject json, IOAcknowledge ack);

	/**
	 * An event packet ("5:::{"name":..,"args":[..]}"); the args are JSONObject, JSONArray, String,
	 * Number, Boolean or null.
	 */
	void on(String event, IOAcknowledge ack, Object... args);

	/**
	 * The connection failed; it is closed and no more calls follow.
	 */
	void onError(SocketIOException socketIOException);

	/**
	 * Every frame as it arrives, before it is parsed.
	 */
	void onData(String data);
}
