/*
 * Wraps one Netty channel with bookkeeping for a single connection. The id and both addresses are
 * captured once at construction, so they stay readable after close. Client and group ids are
 * assigned later, the last receive time is stamped by the client's traffic handler, and two
 * counters track requested and completed write bytes. write forwards a message to the live
 * channel, close detaches and closes it, and performance logs the two counters.
 */
package com.welrarix.gutil.socket.beans;

import com.welrarix.gutil.socket.exports.beans.AtomicCountByte;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;

import java.net.SocketAddress;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class ChannelProxy implements IChannelProxy {

	private static final int  _100_MS = 100;
	private final static Logger logger = Logger.getLogger(ChannelProxy.class);
	private static Logger performanceLogger = Logger.getLogger("performance.socket");
	public static long Performance_Message_Size = 100000;
	private final Integer channelId ;
	private final long maxSendRetryTimes;
	private String clientId;
	private Channel channel;
	
	private String clientGroupId;
	private long lastMessageReceiveTime;
	private final long createTimeMs;
	private final long maxSendMessageBufferSize;
	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	private final SocketAddress remoteAddress;
	private final SocketAddress localAddress;
	private AtomicCountByte writeRequestedCount = new AtomicCountByte();
	private AtomicCountByte writeCompleteCount = new AtomicCountByte();
	private ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * A buffer size below 1 becomes 1000. The retry count is the waiting time divided by 100 ms,
	 * rounded down and raised to at least 1: 550 ms gives 5, while 50 ms gives 0 and so becomes 1.
	 */
	public ChannelProxy(Channel channel,long maxSendMessageBufferSize,long maxSendmessageWaitingTimeMS) {
		if(maxSendMessageBufferSize<1){
			maxSendMessageBufferSize = 1000;
		}
		long retryTimes = maxSendmessageWaitingTimeMS/_100_MS;
		if(retryTimes<1)
		{
			retryTimes = 1;
		}
		this.maxSendRetryTimes = retryTimes;
		this.maxSendMessageBufferSize = maxSendMessageBufferSize;
		this.channelId = channel.getId();
		this.channel = channel;
		this.remoteAddress = channel.getRemoteAddress();
		this.localAddress = channel.getLocalAddress();
		this.createTimeMs = System.currentTimeMillis();
		// Falls back to the class logger so that performance() still has a logger to write to if
		// the named one is null.
		if(performanceLogger==null){
			performanceLogger = logger;
		}
	}

	


	public long getCreateTimeMs() {
		return createTimeMs;
	}



	public Integer getChannelId() {
		return channelId;
	}



	public Channel getChannel() {
		return channel;
	}



	/**
	 * Throws once close has cleared the channel; otherwise it hands the message to Netty and
	 * returns without waiting for the write to finish.
	 */
	@Override
		public void write(GPIPMessage message) throws Exception {
			if(channel!=null)
			{
				channel.write(message);
			}else{
				throw new Exception("channel is null.");
			}
		}

	
	/**
	 * The field is cleared before closing, so a concurrent or later write sees null and throws,
	 * and a second close does nothing. The call blocks until the close completes, ignoring
	 * interrupts, and any exception is logged rather than thrown.
	 */
	@Override
	public void close() {
		Channel closingChannel = channel;
		channel = null;
		if(closingChannel!=null){
			try {
				logger.error("channel close begin.remoteAddress:"+remoteAddress);
				ChannelFuture channelFuture = closingChannel.close();
				channelFuture.awaitUninterruptibly();
				logger.error("channel close end.remoteAddress:"+remoteAddress);
			} catch (Exception e) {
				logger.error("channel close Exception.remoteAddress:"+remoteAddress,e);
			}
		}
	}
	@Override
	public void addWriteRequested(long writtenAmount) {
		writeRequestedCount.addCount(writtenAmount);
	}

	@Override
	public void addWriteCompleteSpeed(long writtenAmount) {
		writeCompleteCount.addCount(writtenAmount);
	}
	
	/**
	 * Builds a report from the two byte counters, formatted by AtomicCountByte and tagged with the
	 * channel id, client id and remote address.
	 */
	public void performance(){
		String str = "**************socketChannel[channelId:"+channelId+",clientId:"+clientId+",remoteAddress:"+remoteAddress+"]**********\r\n";
		str = str + "socketServer writeRequested{"+writeRequestedCount.getCountStr()+"\r\n";
		str = str + "socketServer writeComplete {"+writeCompleteCount.getCountStr();
		performanceLogger.info(str);
	}

	public String getClientId() {
		return clientId;
	}



	public void setClientId(String clientId) {
		this.clientId = clientId;
	}



	public String getClientGroupId() {
		return clientGroupId;
	}



	public void setClientGroupId(String clientGroupId) {
		this.clientGroupId = clientGroupId;
	}



	public long getLastMessageReceiveTime() {
		return lastMessageReceiveTime;
	}



	/**
	 * ScketClientWaterControl sets this for each received message, in epoch milliseconds.
	 */
	public void setLastMessageReceiveTime(long lastMessageReceiveTime) {
		this.lastMessageReceiveTime = lastMessageReceiveTime;
	}



	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}



	public SocketAddress getLocalAddress() {
		return localAddress;
	}



}
