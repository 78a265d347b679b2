/*
 * Intercepts the server's reply to a connection request and turns it into the client's connected
 * state, forwarding every other message unchanged. On success it copies the client id, group and
 * heartbeat interval from the reply header into the client's SocketClientInfo. In either case it
 * sets the connected flag and wakes threads waiting on the SocketClientImpl monitor.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class ConnectionReplyHandler extends SimpleChannelUpstreamHandler {

	private final static Logger logger = Logger
			.getLogger(ConnectionReplyHandler.class);
	private IClientEventListener eventListener;
	private MessageTypeFactory messageTypeFactory;
	private ChannelProxy clientChannelProxy;
	private SocketClientImpl socketClientImpl;
	public ConnectionReplyHandler(IClientEventListener eventListener,
			MessageTypeFactory messageTypeFactory,SocketClientImpl socketClientImpl) {
		this.eventListener = eventListener;
		this.messageTypeFactory = messageTypeFactory;
		this.socketClientImpl = socketClientImpl;
	}
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		try {
			// A message that is not a GPIPMessage fails this cast; the exception is caught below
			// and printed, and the message goes no further.
			GPIPMessage message = (GPIPMessage) e.getMessage();
			String messageTypeCode = message.getMessageType();
			GPIPMessageType messageType = messageTypeFactory
					.getMessageType(messageTypeCode);
			// Three filters run in turn: an unregistered code, a type other than a reply, and a
			// reply to anything but ConnectionRequest. Each one passes the event upstream and
			// returns, so only connection replies stop here.
			if(messageType==null){
				ctx.sendUpstream(e);
				return;
			}
			GPIPMessageHeader messageHeader = message.getMessageHeader();
			if (!messageType.equals(GPIPMessageType.ReplyMessage)) {
				ctx.sendUpstream(e);
				return;
			}
			String requestMessageType = messageHeader
					.get(GPIPMessageHeader.Request_Message_Type);
			if (!GPIPMessageType.ConnectionRequest.getMessageTypeCode().equals(
					requestMessageType)) {
				ctx.sendUpstream(e);
				return;
			}
			
			String requestMessageDealFlagStr = messageHeader.get(GPIPMessageHeader.Message_Deal_flag_Key);
			// Only the exact string "true" counts as success; a missing flag or any other value is
			// handled as a refusal.
			if (requestMessageDealFlagStr != null && requestMessageDealFlagStr.equals("true")) {
				// 链接成功，保存服务端返回的客户端信息
				String clientId = messageHeader
						.get(GPIPMessageHeader.Client_Id_Key);
				String clientGroup = messageHeader
						.get(GPIPMessageHeader.Client_Group_Key);
				String heartbeatIntervalSec = messageHeader
						.get(GPIPMessageHeader.Client_Heartbeat_Interval_Second_Key);
				SocketClientInfo socketClientInfo = socketClientImpl.getSocketClientInfo();
				socketClientInfo.setClientId(clientId);
				socketClientInfo.setClientGroupId(clientGroup);
				// Long.valueOf throws if the interval header is missing or not a number; the catch
				// then prints the exception, and neither branch's notifyAll runs.
				socketClientInfo.setHeartbeatIntervalSec(Long.valueOf(heartbeatIntervalSec));
				Map<String, String> customInfoMap = socketClientInfo
						.getCustomMessageHeader();
				messageHeader.fillMessageHeader(customInfoMap);
				// The flag is set and notifyAll is called while holding the client's monitor, as
				// notifyAll requires, so a waiting thread sees the new value when it wakes.
				synchronized (socketClientImpl) {
					socketClientImpl.setConnected(true);
					socketClientImpl.notifyAll();
				}
			}else{
				synchronized (socketClientImpl) {
					socketClientImpl.setConnected(false);
					socketClientImpl.notifyAll();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public IChannelProxy getClientChannelProxy() {
		return clientChannelProxy;
	}
	public void setClientChannelProxy(ChannelProxy clientChannelProxy) {
		this.clientChannelProxy = clientChannelProxy;
	}


}
