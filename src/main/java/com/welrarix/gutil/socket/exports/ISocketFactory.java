/*
 * Defines the entry point that builds socket clients and servers. One server overload also takes a
 * worker thread-pool configuration. Message-type lookup and registration use the same signatures
 * as MessageTypeFactory's.
 */
package com.welrarix.gutil.socket.exports;

import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.MemoryPoolExecutorConfig;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;

public interface ISocketFactory {
	ISocketClient createSocketClient(SocketClientInfo source_clientInfo, SocketAddressInfo source_remoteAddressInfo) throws Exception;

	ISocketServer createSocketServer(SocketAddressInfo socketAddressInfo, MemoryPoolExecutorConfig workerThreadPoolInfo) throws Exception;

	ISocketServer createSocketServer(SocketAddressInfo socketAddressInfo) throws Exception;

	GPIPMessageType getMessageType(String messageTypeCode);

	void addMessageType(GPIPMessageType messageType);
}
