/*
 * Callbacks a server raises about the clients on its channels.
 */
package com.welrarix.gutil.socket.exports.listener;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;

import java.net.SocketAddress;

/**
 * Implemented by the library's caller to follow the clients of one server.
 */
public interface IServerEventListener {
	void onConnected(SocketClientInfo socketClientInfo, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress,
			BusinessDealContext businessDealContext, GPIPMessage message) throws Exception;

	void onDisconnected(String clientId, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress);

	/**
	 * HeartbeatRequestHandler calls this for each heartbeat from a logged-in channel. A thrown
	 * exception sets the reply's deal flag to false and puts the exception's message in the deal
	 * error, but the reply is still sent.
	 */
	void onHeartbeat(String clientId, String clientName, Integer channelId, SocketAddress localAddress, SocketAddress remoteAddress,
			BusinessDealContext businessDealContext, GPIPMessage message) throws Exception;
}
