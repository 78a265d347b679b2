/*
 * Netty upstream handler for the client channel: each incoming message is cast to GPIPMessage, its
 * type code is resolved through the message type factory, and it is wrapped with the current
 * channel proxy in a BusinessDealContext for the message listener. A reply is sent when the type
 * needs one or when the listener threw. Connect and disconnect events are logged. A disconnect
 * also clears the owning SocketClientImpl's connected flag under its monitor, wakes any thread
 * waiting on it, and then tells the event listener. setClientChannelProxy should run before
 * messages arrive, because each context takes the proxy field as it is at that moment.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.beans.SocketServer;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;

import java.net.SocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class  SocketClientHandler extends SimpleChannelUpstreamHandler{
	private final static  Logger logger = Logger.getLogger(SocketClientHandler.class);
	private IMessageListener messageListener;
	private IClientEventListener eventListener;
	private MessageTypeFactory messageTypeFactory;
	private SocketServer socketServer;
	private ChannelProxy clientChannelProxy;
	private SocketClientImpl socketClientImpl;
	
	public SocketClientHandler( SocketServer socketServer,
			                    IMessageListener messageListener,
			                    IClientEventListener eventListener,
			                    MessageTypeFactory messageTypeFactory,
			                    SocketClientImpl socketClientImpl) {
		this.socketServer = socketServer;
		this.messageListener = messageListener;
		this.eventListener = eventListener;
		this.messageTypeFactory = messageTypeFactory;
		this.socketClientImpl = socketClientImpl;
	}
	
	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)
	 */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Declared outside the try so the catch block can log whichever ids were read before a
		// failure; they stay null if the cast or an earlier getter throws.
		String messageId = null;
		String originalMessageId = null;
		String messageTypeCode = null;
		try {
			// A payload that is not a GPIPMessage throws ClassCastException here, which the catch
			// below logs instead of passing it on to Netty.
			GPIPMessage message = (GPIPMessage)e.getMessage();
			messageTypeCode = message.getMessageType();
			messageId = message.getMessageId();
			originalMessageId = message.getOriginalMessageId();
			GPIPMessageType messageType = messageTypeFactory.getMessageType(messageTypeCode);
			// Unknown type codes are logged and dropped: no context is built and no reply is sent,
			// so the sender gets no answer.
			if(messageType == null){
				logger.error(new StringBuilder("messageTypeFactory .getMessageType() return null:")
		                          .append("messageTypeCode:").append(messageTypeCode).toString());
				return;
			}
			
			// A new context is built for each message with the proxy held at this moment, so any
			// reply goes out through whatever channel that proxy wraps.
			BusinessDealContext businessDealContext = new BusinessDealContext(clientChannelProxy,messageId,originalMessageId);
			businessDeal(businessDealContext,message, messageId, messageType);
		}catch(Exception e1) {
			// Exceptions are swallowed here, so failures in message handling never reach
			// exceptionCaught and never close the channel.
			logger.error(new StringBuilder("client messageReceived  exception!")
                                 .append("messageType:").append(messageTypeCode)
                                 .append(",messageId:").append(messageId)
                                 .append(",originalMessageId:").append(originalMessageId).toString()
                                 , e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * Runs the listener synchronously on the thread that delivered the message. The wall-clock and
	 * nanosecond start times go into the context first, so later code can measure how long
	 * handling took.
	 */
	private void businessDeal(final BusinessDealContext businessDealContext, final GPIPMessage message,String messageId,GPIPMessageType messageType) {
		businessDealContext.setRequestMessageType(messageType);
		long dealBeginTimeMS = System.currentTimeMillis();
		businessDealContext.setDealBeginTimeMS(dealBeginTimeMS);
		
		long dealBeginTimeNS = System.nanoTime();
		businessDealContext.setDealBeginTimeNS(dealBeginTimeNS);
		
		boolean dealFlag = true;
		try{
			// A listener exception marks the context as failed and stores the exception's message
			// as the deal error. The local dealFlag mirrors that for the reply decision below.
			messageListener.onMessage(businessDealContext, message); 
			businessDealContext.setDealFlag(true);
		}catch(Exception exception){
			dealFlag = false;
			businessDealContext.setDealFlag(false);
			String dealError = exception.getMessage();
			businessDealContext.setDealError(dealError);
			exception.printStackTrace();
		}
		// A reply is sent when the type asks for one, and also whenever handling failed. For
		// example, a type whose needReplyFlag is false still gets a reply carrying the error if
		// the listener throws.
		if(messageType.isNeedReplyFlag() || (dealFlag == false )){
			try{
				businessDealContext.sendReplyMessage();
			}catch(Exception exception){
				// A failed reply is only logged; the message counts as handled either way and
				// nothing is retried.
				logger.error(new StringBuilder("client sendReplyMessage  exception!")
                                 .append("messageType:").append(messageType)
                                 .append(",messageId:").append(messageId).toString()
                                 , exception);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ExceptionEvent)
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// Any exception that reaches Netty is logged with both addresses, and the channel is
		// closed. Closing a connected channel makes Netty fire channelDisconnected, which clears
		// the client's connected flag.
		logger.error(new StringBuilder("client handler exceptiong!")
                         .append("LocalAddress:").append(e.getChannel().getLocalAddress())
                         .append(",RemoteAddress:").append(e.getChannel().getRemoteAddress()).toString()
                         , e.getCause());
		e.getChannel().close();
	}

	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelConnected(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent event) throws Exception {
		SocketAddress remoteAddress = null;
		SocketAddress localAddress = null;
		try {
			remoteAddress = event.getChannel().getRemoteAddress();
			localAddress = event.getChannel().getLocalAddress();
			logger.info(new StringBuilder("client socket channelConnected !")
                                  .append("LocalAddress:").append(localAddress)
                                  .append(",RemoteAddress:").append(remoteAddress).toString());
		}catch(Exception e) {
			logger.error(new StringBuilder("client handler exceptiong!")
                                  .append("LocalAddress:").append(localAddress)
                                  .append(",RemoteAddress:").append(remoteAddress).toString()
                                  , e);
		}finally {
			// Forwarded in finally so handlers further up the pipeline still see the connect event
			// even if reading the addresses or logging fails.
			ctx.sendUpstream(event);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelDisconnected(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent event) {
		SocketAddress remoteAddress = null;
		SocketAddress localAddress = null;
		try {
			remoteAddress = event.getChannel().getRemoteAddress();
			localAddress = event.getChannel().getLocalAddress();
			logger.error(new StringBuilder("client channelDisconnected !")
                                  .append("LocalAddress:").append(localAddress)
                                  .append(",RemoteAddress:").append(remoteAddress).toString());
			// Cleared under the client's monitor and followed by notifyAll. This wakes a thread
			// blocked in init or reInit, so it re-checks connected at once instead of waiting out
			// the full 60 seconds.
			synchronized(socketClientImpl){
				socketClientImpl.setConnected(false);
				socketClientImpl.notifyAll();
			}
			// The event listener is optional here; the callback is simply skipped when none was
			// given.
			if(eventListener != null){
				eventListener.onDisconnected(socketClientImpl.getSocketClientInfo(),event.getChannel().getId(), localAddress, remoteAddress);
			}
		}catch(Exception e) {
			logger.error(new StringBuilder("client handler exceptiong!")
                                  .append("LocalAddress:").append(localAddress)
                                  .append(",RemoteAddress:").append(remoteAddress).toString()
                                  , e);
		}
	}
	
	/**
	 * @return the clientChannelProxy
	 */
	public IChannelProxy getClientChannelProxy() {
		return clientChannelProxy;
	}

	/**
	 * @param clientChannelProxy the clientChannelProxy to set
	 */
	public void setClientChannelProxy(ChannelProxy clientChannelProxy) {
		// Set by SocketClientImpl.init after the first connect. reInit keeps this same proxy
		// object and only swaps its channel, so this field needs no update on reconnect.
		this.clientChannelProxy = clientChannelProxy;
	}

}
