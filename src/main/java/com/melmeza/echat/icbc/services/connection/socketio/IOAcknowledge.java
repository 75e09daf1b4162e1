package com.melmeza.echat.icbc.services.connection.socketio;

/**
 * Acknowledgement of a socket.io packet. For an emit it is called with the arguments of the
 * server's ack packet ("6:::<id>+[...]"); handed to a callback for a packet that asked for an ack,
 * calling it sends that ack back to the server.
 */
public interface IOAcknowledge {
	/**
	 * JSON nulls in a server ack arrive as null.
	 */
	void ack(Object... args);
}
