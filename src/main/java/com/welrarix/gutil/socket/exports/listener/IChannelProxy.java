package com.welrarix.gutil.socket.exports.listener;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;

import java.net.SocketAddress;

/**
 * One connection as the handlers and listeners see it: its ids, addresses, writes and byte
 * counters.
 */
public interface IChannelProxy {
	Integer getChannelId();

	String getClientId();

	void setClientId(String clientId);

	void setClientGroupId(String clientGroupId);

	SocketAddress getLocalAddress();

	SocketAddress getRemoteAddress();

	void write(GPIPMessage message) throws Exception;

	void close();

	void addWriteRequested(long writtenAmount);

	void addWriteCompleteSpeed(long writtenAmount);
}
