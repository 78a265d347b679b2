/*
 * Background thread that keeps a client connection alive and watches it. It sends one heartbeat
 * straight away, then wakes every heartbeatIntervalSec seconds to check the owning
 * SocketClientImpl. When the client is connected and something arrived within ten intervals, it
 * sends another heartbeat. Otherwise it tries reInit, or, when auto-reconnection is off and ten
 * intervals have passed with no message, closes the client and ends. The loop also ends once the
 * client reports closed.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.SocketServer;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SocketClientHeartbeatThread extends Thread{
	private final static  Logger logger = Logger.getLogger(SocketClientHeartbeatThread.class);
	private SocketClientInfo socketClientInfo;
	private SocketServer socketServer;
	/**
	 * Sequence number put into each heartbeat header; it counts up from 0 and wraps from 99999
	 * back to 0.
	 */
	private int heartbeatNum = 0;
	private SocketClientImpl socketClientImpl;
	/**
	 * SimpleDateFormat keeps internal state, and this instance is only reached from run through
	 * getHeartbeatMessage, so one thread uses it.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public SocketClientHeartbeatThread(SocketClientInfo socketClientInfo,SocketServer socketServer,SocketClientImpl socketClientImpl) {
		// The thread name takes the client id from the client's own info, giving for example
		// SocketClientHeartbeatThread-abc for client id abc.
		super(new StringBuilder("SocketClientHeartbeatThread-").append(socketClientImpl.getSocketClientInfo().getClientId()).toString());
		this.socketClientInfo = socketClientInfo;
		this.socketServer = socketServer;
		this.socketClientImpl = socketClientImpl;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Seconds to milliseconds with a long multiply. For example, 30 seconds gives 30000 ms, so
		// the timeout threshold below is 300000 ms.
		long heartbeatInterval = socketClientInfo.getHeartbeatIntervalSec() * 1000L;
		long ten_heartbeatInterval = heartbeatInterval * 10;
		try {
			//连接后立即发送心跳包
			GPIPMessage heartbeatMessage = getHeartbeatMessage(String.valueOf(heartbeatNum));
			// The first heartbeat carries number 0. If sending fails, the error is only logged and
			// the thread still goes on to the loop after one interval.
			socketClientImpl.send(heartbeatMessage);
		}catch(Exception e) {
			logger.error("SocketClientHeartbeatThread run Exception",e);
		}finally {
			try {
				// An interrupt is only logged. The thread keeps running and stops only through the
				// closed flag or one of the close paths below.
				Thread.sleep(heartbeatInterval);
			}catch(InterruptedException e) {
				logger.warn("SocketClientHeartbeatThread sleep Exception",e);
			} 
		}
		boolean running = true;
		while(running) {
			try {
				//发送心跳包
				if(socketClientImpl.isClosed()){
					return;
				}
				heartbeatNum++;
			    // Keeps the number to five digits: the increment after 99999 gives 100000, which
			    // is reset to 0.
			    if(heartbeatNum == 100000){
			    	heartbeatNum = 0;
			    }
			    long lastMessageReceiveTime = socketClientImpl.getLastMessageReceiveTime();
			    SocketAddressInfo  remoteSocketAddress = socketServer.getSocketServerAddress();
			    long thisTimeMs = System.currentTimeMillis();
			    long lastMessageInterval = thisTimeMs - lastMessageReceiveTime;
			    logger.debug(new StringBuilder("Last message interval:").append(lastMessageInterval).append(" ms,")
			    	.append("remoteSocketAddress:").append(remoteSocketAddress).append(",")
			    	.append("socketClientInfo:").append(socketClientInfo).toString());
			    // When not connected and auto-reconnection is off, a silence of more than ten
			    // intervals closes the client for good. Every other case calls reInit, which can
			    // block this thread for the connect attempt plus up to 60 seconds.
			    if(!socketClientImpl.getConnected()) {
			    	boolean autoReconnection = socketClientInfo.isAutoReconnection();
			    	if(lastMessageInterval > ten_heartbeatInterval && !autoReconnection){
			    		logger.error(new StringBuilder("channel Connected is false, will be reConnected. remoteAddress:")
                                         .append(remoteSocketAddress).toString());
			    		socketClientImpl.close();
			    		running = false;
			    		return;
			    	}else{
			    		logger.error(new StringBuilder("channel Connected is false, will be reConnected. remoteAddress:")
                                         .append(remoteSocketAddress).toString());
			    		socketClientImpl.reInit();
			    	}
			    	
			    }else if( lastMessageInterval > ten_heartbeatInterval){
			    	//超过10倍heartbeatInterval 时间没有收到消息, 定为连接超时.
			    	if(!socketClientInfo.isAutoReconnection()) {
			    		// Connected, but nothing received for more than ten intervals: without
			    		// auto-reconnection the client is closed and the thread ends.
			    		logger.error(new StringBuilder("channel timeOut (").append(lastMessageInterval).append(") , will be closed.")
                                    .append(" remoteAddress:").append(remoteSocketAddress).toString());
			    		socketClientImpl.close();
			    		running = false;
			    		return;
			    	}else{
			    		logger.error(new StringBuilder("channel timeOut (").append(lastMessageInterval).append(") , will be closed.")
                                         .append(" remoteAddress:").append(remoteSocketAddress).toString());
			    		//如果允许自动连接, 则尝试重新连接
			    		try {
			    			// With auto-reconnection the same channel proxy is reconnected in
			    			// place. reInit clears connected first, so if the attempt fails the
			    			// next pass takes the not-connected branch.
			    			socketClientImpl.reInit();
			    		}catch(Exception e1) {
			    			logger.error(new StringBuilder("channel  reConnected Exception. remoteAddress:")
                                                 .append(remoteSocketAddress).toString(), e1);
			    		}
			    	}
			    }else{
			    	
					// Heartbeats are sent only on this path, so a pass that ends in a reconnect or
					// close sends none.
					GPIPMessage heartbeatMessage = getHeartbeatMessage(String.valueOf(heartbeatNum));
					socketClientImpl.send(heartbeatMessage);
					logger.debug(new StringBuilder("client send Heartbeat:remoteAddress")
							.append(socketClientImpl.getRemoteAddress().toString()).
							append(",localAddress:")
							.append(socketClientImpl.getLocalAddress().toString()).toString());
			    }
				
			}catch(Exception e) {
				// Any failure is logged and the loop carries on after the usual sleep. This
				// includes send throwing because connected went false since the check above.
				logger.error(new StringBuilder("SocketClientHeartbeatThread Exception.")
                                 .append("socketClientInfo:").append(socketClientInfo).toString()
                                 ,e);
			}
			
			try {
				Thread.sleep(heartbeatInterval);
			}catch(InterruptedException e) {
				logger.warn(new StringBuilder("sleep InterruptedException,")
                                .append("socketClientInfo:").append(socketClientInfo).toString()
                                ,e);
			} 
		}
	}
	
	
	private String getNowDateStr() {
		return simpleDateFormat.format(new Date());
	}
	
	/**
	 * @param heartbeatNum
	 * @return
	 */
	private GPIPMessage getHeartbeatMessage(String heartbeatNum) {
		// Builds a HeartbeatRequest message whose header holds the client id, the sequence number
		// as text and the local send time as yyyy-MM-dd HH:mm:ss.
		GPIPMessage message = new GPIPMessage();
		message.setMessageType(GPIPMessageType.HeartbeatRequest.getMessageTypeCode());
		GPIPMessageHeader messageHeader = message.getMessageHeader();
		
		messageHeader.put(GPIPMessageHeader.Client_Id_Key,socketClientInfo.getClientId());
		messageHeader.put(GPIPMessageHeader.Heartbeat_Num_Key, heartbeatNum);
		
		String nowDateStr = getNowDateStr();
		messageHeader.put(GPIPMessageHeader.Message_Send_Time_Key,  nowDateStr);
		return message;
	}
}
