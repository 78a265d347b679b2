/*
 * Intercepts the server's replies to heartbeat requests and passes every other message to the next
 * handler. For a heartbeat reply it stores the heartbeat number, the receive time and the sender's
 * time string as the server's latest HeartbeatInfo. It then calls the listener's onHeartbeat
 * through businessDeal, using a BusinessDealContext for this message, and sends a reply if the
 * message type asks for one. clientChannelProxy must be set through its setter before such replies
 * arrive, because businessDeal reads it.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.beans.SocketServer;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.server.beans.HeartbeatInfo;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class HeartbeatReplyHandler extends SimpleChannelUpstreamHandler {

	private final static Logger logger = Logger
			.getLogger(HeartbeatReplyHandler.class);
	private IClientEventListener eventListener;
	private MessageTypeFactory messageTypeFactory;
	private SocketServer socketServer;
	private ChannelProxy clientChannelProxy;
	private SocketClientImpl socketClientImpl;
	public HeartbeatReplyHandler(SocketServer socketServer,
			IClientEventListener eventListener,
			MessageTypeFactory messageTypeFactory,SocketClientImpl socketClientImpl) {
		this.socketServer = socketServer;
		this.eventListener = eventListener;
		this.messageTypeFactory = messageTypeFactory;
		this.socketClientImpl = socketClientImpl;
	}
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		// Declared outside the try so the catch can log them; they are still null if the failure
		// happens before they are read.
		SocketAddress remoteAddress=null;
		SocketAddress localAddress=null;
		try {
			GPIPMessage message = (GPIPMessage)e.getMessage();
			String messageTypeCode = message.getMessageType();
			String messageId = message.getMessageId();
			String originalMessageId = message.getOriginalMessageId();
			GPIPMessageType messageType = messageTypeFactory.getMessageType(messageTypeCode);
			// Uses the same filters as ConnectionReplyHandler, except the request type must be
			// HeartbeatRequest; only heartbeat replies are consumed here.
			if(messageType==null){
				ctx.sendUpstream(e);
				return;
			}
			GPIPMessageHeader messageHeader = message.getMessageHeader();
			if (!messageType.equals(GPIPMessageType.ReplyMessage)) {
				ctx.sendUpstream(e);
				return;
			}
			String requestMessageType = messageHeader.get(GPIPMessageHeader.Request_Message_Type);
			if(!GPIPMessageType.HeartbeatRequest.getMessageTypeCode().equals(requestMessageType)){
				ctx.sendUpstream(e);
				return;
			}
			// Built from the proxy stored by setClientChannelProxy and from both message ids of
			// this message.
			BusinessDealContext businessDealContext = new BusinessDealContext(clientChannelProxy,messageId,originalMessageId);
			 remoteAddress = e.getChannel().getRemoteAddress();
			 localAddress = e.getChannel().getLocalAddress();
			logger.debug("client receive Heartbeat:remoteAddress"+remoteAddress.toString()+",localAddress:"+localAddress.toString());
			
			String heartbeatNum = messageHeader.get(GPIPMessageHeader.Heartbeat_Num_Key);
			String sendTime = messageHeader.get(GPIPMessageHeader.Message_Send_Time_Key);

			HeartbeatInfo heartbeatInfo = new HeartbeatInfo();
			heartbeatInfo.setHeartbeatNum(heartbeatNum);
			// The receive time is the local clock, while the sent time is kept as the raw header
			// string without parsing.
			heartbeatInfo.setHeartbeatReceiveTime(new Date());
			heartbeatInfo.setHeartbeatSentTime(sendTime);
			// Replaces the previous record, so only the latest heartbeat is kept.
			socketServer.setLastHeartbeatInfo(heartbeatInfo);
			//心跳处理业务
			businessDeal(socketClientImpl.getSocketClientInfo(),businessDealContext,message,messageId,messageType);
		} catch (Exception e1) {
			logger.error("client receive Heartbeat:remoteAddress"+remoteAddress+",localAddress:"+localAddress,e1);
		}
	}
	/**
	 * Stamps the start time both in wall-clock milliseconds and in nanoTime, which is meaningful
	 * only as a difference, then runs the listener. Any listener exception, including a
	 * NullPointerException from an unset clientChannelProxy, is caught and marks the context as
	 * failed with the exception's message; success marks it done.
	 */
	private void businessDeal(SocketClientInfo socketClientInfo, BusinessDealContext businessDealContext, GPIPMessage message, String messageId,
			GPIPMessageType messageType) {
		businessDealContext.setRequestMessageType(messageType);
		//业务处理
		long dealBeginTimeMS = System.currentTimeMillis();
		businessDealContext.setDealBeginTimeMS(dealBeginTimeMS);
		long dealBeginTimeNS = System.nanoTime();
		businessDealContext.setDealBeginTimeNS(dealBeginTimeNS);
		try {
			eventListener.onHeartbeat(socketClientInfo.getClientId(),socketClientInfo.getClientName(),
					clientChannelProxy.getChannelId(),clientChannelProxy.getLocalAddress(),
					clientChannelProxy.getRemoteAddress(), 
					businessDealContext, message);
			businessDealContext.setDealFlag(true);
		} catch (Exception exception) {
			businessDealContext.setDealFlag(false);
			String dealError = exception.getMessage();
			businessDealContext.setDealError(dealError);
			exception.printStackTrace();
		}
		// Whether a reply is sent depends only on the type's flag, not on the listener's outcome;
		// a failure while replying is logged and does not propagate.
		if(messageType.isNeedReplyFlag()){
			try {
				businessDealContext.sendReplyMessage();
			} catch (Exception exception) {
				logger.error("client sendReplyMessage  exception!messageType:"+messageType+",messageId:"+messageId,exception);
			}
		}
	}
	
	public IChannelProxy getClientChannelProxy() {
		return clientChannelProxy;
	}
	public void setClientChannelProxy(ChannelProxy clientChannelProxy) {
		this.clientChannelProxy = clientChannelProxy;
	}
}
