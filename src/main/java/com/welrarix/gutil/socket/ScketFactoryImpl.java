/*
 * Creates socket clients and servers, handing each of them the same MessageTypeFactory. The
 * constructor registers the four built-in protocol message types in that factory. Handlers look
 * message codes up in this registry, so a type added through addMessageType can be resolved by
 * anything holding this instance, and a code that was never registered is treated as unknown.
 */
package com.welrarix.gutil.socket;

import com.welrarix.gutil.socket.client.SocketClientImpl;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.ISocketFactory;
import com.welrarix.gutil.socket.exports.ISocketServer;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.MemoryPoolExecutorConfig;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.server.SocketServerImpl;

public class ScketFactoryImpl implements ISocketFactory {
	
	/**
	 * There is one registry per factory object, and it is passed by reference to every client and
	 * server built here.
	 */
	private  MessageTypeFactory messageTypeFactory = new MessageTypeFactory();
	
	public ScketFactoryImpl() {
		messageTypeFactory.addMessageType(GPIPMessageType.ConnectionRequest);
		messageTypeFactory.addMessageType(GPIPMessageType.Disconnection);
		messageTypeFactory.addMessageType(GPIPMessageType.HeartbeatRequest);
		messageTypeFactory.addMessageType(GPIPMessageType.ReplyMessage);
	}
	
	@Override
	public ISocketClient createSocketClient(
			SocketClientInfo socketClientInfo,
			SocketAddressInfo socketServerAddress) throws Exception {
		return new SocketClientImpl(
				messageTypeFactory,socketServerAddress, socketClientInfo);
	}

	@Override
	public ISocketServer createSocketServer(SocketAddressInfo socketServerAddress,
			MemoryPoolExecutorConfig memoryPoolExecutorConfig) throws Exception {
	
		return new SocketServerImpl(messageTypeFactory,socketServerAddress, 30,memoryPoolExecutorConfig);
	}
	
	/**
	 * Works like the other overload but passes null as the executor configuration.
	 */
	@Override
	public ISocketServer createSocketServer(SocketAddressInfo socketServerAddress) throws Exception {
	
		return new SocketServerImpl(messageTypeFactory,socketServerAddress, 30,null);
	}

	/**
	 * Returns whatever the registry maps the code to; the handlers treat a null result as an
	 * unregistered type and pass the message on.
	 */
	@Override
	public GPIPMessageType getMessageType(String messageTypeCode){
		
		return messageTypeFactory.getMessageType(messageTypeCode);
		
	}
	@Override
	public void addMessageType(GPIPMessageType messageType) {
		messageTypeFactory.addMessageType(messageType);
	}
}
