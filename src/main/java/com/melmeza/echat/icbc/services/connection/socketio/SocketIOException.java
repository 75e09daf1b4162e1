package com.melmeza.echat.icbc.services.connection.socketio;

/**
 * Error of a socket.io connection: a failed handshake, a transport error, a heartbeat timeout or an
 * error packet ("7::") from the server.
 */
public class SocketIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketIOException(String message) {
		super(message);
	}

	/**
	 * Keeps ex as the cause, so its stack trace is logged together with this error.
	 */
	public SocketIOException(String message, Exception ex) {
		super(message, ex);
	}
}
