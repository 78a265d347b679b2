/*
 * Defines a socket client. It is set up with init and sends GPIPMessage objects. Incoming messages
 * and client events go to listeners set on it. It also exposes connection state, its local and
 * remote addresses, and its SocketClientInfo.
 */
package com.welrarix.gutil.socket.exports;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;

import java.net.SocketAddress;

import org.apache.log4j.Logger;

public interface ISocketClient {
	SocketClientInfo getSocketClientInfo();

	void init() throws Exception;

	void close();

	/**
	 * The connection state is returned as a boxed Boolean, not a primitive boolean.
	 */
	Boolean getConnected();

	void send(GPIPMessage message) throws Exception;

	void setMessageListener(IMessageListener messageListener);

	void setClientEventListener(IClientEventListener clientEventListener);

	void performance(Logger logger);

	SocketAddressInfo getRemoteAddress();

	SocketAddress getLocalAddress();
}
