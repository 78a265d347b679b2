/*
 * Sits at the head of the client pipeline and keeps traffic statistics on the attached
 * ChannelProxy. It records the bytes of each outgoing buffer when a write is requested, the bytes
 * actually written when a write completes, and the time of each incoming message. Until
 * setChannelProxy is called, it only forwards events.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

public class ScketClientWaterControl
		extends SimpleChannelHandler {

	private final static Logger logger = Logger.getLogger(ScketClientWaterControl.class);
	private ChannelProxy channelProxy;

	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		try {
			// The event is forwarded before counting; only ChannelBuffer messages are counted,
			// measured by their readable bytes.
			super.writeRequested(ctx, e);
			Object message_object = e.getMessage();
			if (message_object instanceof ChannelBuffer && channelProxy!=null) {
				ChannelBuffer message = (ChannelBuffer) message_object;
				int writtenAmount = message.readableBytes();
				channelProxy.addWriteRequested(writtenAmount);
			}
		} catch (Exception exception) {
			logger.error("ScketClientWaterControl writeRequested exception!remoteAddress:" + e.getChannel().getRemoteAddress().toString() + ",localAddress:" + e.getChannel().getLocalAddress().toString(), exception);
			// Rethrown after logging so that Netty's normal exception handling still runs.
			throw exception;
		}
	}
	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
			throws Exception {
		try {
			super.writeComplete(ctx, e);
			// Adds the amount Netty reports as written for this completion event.
			long writtenAmount = e.getWrittenAmount();
			if (channelProxy!=null) {
				channelProxy.addWriteCompleteSpeed(writtenAmount);
			}
		} catch (Exception exception) {
			logger.error("ScketClientWaterControl  writeComplete exception! remoteAddress:" + e.getChannel().getRemoteAddress().toString() + ",localAddress:" + e.getChannel().getLocalAddress().toString(), exception);
			throw exception;
		}
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		// The time is stamped before the event is passed on, so it marks arrival at the head of
		// the pipeline.
		if (channelProxy!=null) {
			channelProxy.setLastMessageReceiveTime(System.currentTimeMillis());
		}
		super.messageReceived(ctx, e);
	}

	public IChannelProxy getChannelProxy() {
		return channelProxy;
	}
	public void setChannelProxy(ChannelProxy channelProxy) {
		this.channelProxy = channelProxy;
	}


}
