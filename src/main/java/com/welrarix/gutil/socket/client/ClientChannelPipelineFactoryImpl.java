/*
 * Builds each client channel pipeline from four handler instances. These are supplied once and
 * reused in every pipeline, while the codec handlers are created fresh on each call.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.code.GPIPDecoder;
import com.welrarix.gutil.socket.code.GPIPEncoder;
import com.welrarix.gutil.socket.code.GPIPFullPacket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class ClientChannelPipelineFactoryImpl implements
		ChannelPipelineFactory {

	private ScketClientWaterControl scketClientWaterControl;
	private ConnectionReplyHandler connectionReplyHandler;
	private HeartbeatReplyHandler heartbeatReplyHandler;
	private SocketClientHandler socketClientHandler;

	public ClientChannelPipelineFactoryImpl(ScketClientWaterControl scketClientWaterControl,
			ConnectionReplyHandler connectionReplyHandler,
			HeartbeatReplyHandler heartbeatReplyHandler,
			SocketClientHandler socketClientHandler) {
		this.scketClientWaterControl = scketClientWaterControl;
		this.connectionReplyHandler = connectionReplyHandler;
		this.heartbeatReplyHandler = heartbeatReplyHandler;
		this.socketClientHandler = socketClientHandler;
	}
	/**
	 * Inbound events pass from head to tail. waterControl stamps the receive time first, then
	 * GPIPFullPacket and GPIPDecoder run. After that, the connection-reply and heartbeat-reply
	 * handlers each keep their own replies and forward everything else to the business handler.
	 * Writes travel from tail to head, so the encoder runs before waterControl, which therefore
	 * sees encoded buffers.
	 */
	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		// 统计收发的数据量
		pipeline.addLast("waterControl", scketClientWaterControl);
		pipeline.addLast("GPIPFullPacket", new GPIPFullPacket());
		pipeline.addLast("encode", new GPIPEncoder());
		pipeline.addLast("decode", new GPIPDecoder());
		// 链接回复处理
		pipeline.addLast("connectionReply", connectionReplyHandler);
		// 心跳处理
		pipeline.addLast("heartbeatReply", heartbeatReplyHandler);
		// 业务处理
		pipeline.addLast("handler", socketClientHandler);
		return pipeline;
	}
}
