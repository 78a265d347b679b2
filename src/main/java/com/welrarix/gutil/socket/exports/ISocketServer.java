/*
 * Defines a socket server. It is started with init and tracks clients by id, including clients
 * registered at runtime from a host and port. Messages and events go to listeners. The three
 * sendMessage overloads target one client id, a set of ids, or no id.
 */
package com.welrarix.gutil.socket.exports;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;

import java.util.Set;

public interface ISocketServer {
	void init() throws Exception;

	SocketClientInfo registerDynmicClient(String clientId, String remoteHost, String remoteSocketPort) throws Exception;

	void sendMessage(String clientId, GPIPMessage message) throws Exception;

	void sendMessage(Set<String> clientIdSet, GPIPMessage message) throws Exception;

	void sendMessage(GPIPMessage message) throws Exception;

	void setMessageListener(IMessageListener messageListener);

	void setEventListener(IServerEventListener serverEventListener);

	void closeConnectByClientId(String clientId);

	Set<String> getClientIdSet();
}
