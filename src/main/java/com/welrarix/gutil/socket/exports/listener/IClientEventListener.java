/*
 * Callbacks that one client raises about its own link to the server: connecting, losing the link,
 * its own close, and each heartbeat it receives.
 */
package com.welrarix.gutil.socket.exports.listener;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;

import java.net.SocketAddress;

/**
 * Implemented by the library's caller to follow one client's connection.
 */
public interface IClientEventListener {
	void onConnected(SocketClientInfo socketClientInfo, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress);

	void onDisconnected(SocketClientInfo socketClientInfo, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress);

	void onClose(SocketClientInfo socketClientInfo, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress);

	/**
	 * Gets the deal context and the received message, so a listener can read headers such as the
	 * heartbeat number.
	 */
	void onHeartbeat(String clientId, String clientName, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress,
			BusinessDealContext businessDealContext, GPIPMessage message) throws Exception;
}
