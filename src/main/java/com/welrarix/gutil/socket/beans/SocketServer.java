/*
 * Holds the address of the server a client connects to, together with the most recent heartbeat
 * reply recorded from it.
 */
package com.welrarix.gutil.socket.beans;

import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.server.beans.HeartbeatInfo;

/**
 * 保存当前server信息的对象。
 */
public class SocketServer {
	/** 地址信息 */
	private final SocketAddressInfo socketServerAddress;
	/** 上次心跳信息 */
	private HeartbeatInfo lastHeartbeatInfo;

	public SocketServer(SocketAddressInfo socketServerAddress) {
		this.socketServerAddress = socketServerAddress;
	}

	public SocketAddressInfo getSocketServerAddress() {
		return socketServerAddress;
	}

	/**
	 * Stays null until HeartbeatReplyHandler records the first heartbeat reply.
	 */
	public HeartbeatInfo getLastHeartbeatInfo() {
		return lastHeartbeatInfo;
	}

	public void setLastHeartbeatInfo(HeartbeatInfo lastHeartbeatInfo) {
		this.lastHeartbeatInfo = lastHeartbeatInfo;
	}

}
