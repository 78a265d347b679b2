/*
 * Plain settings holder for the receive thread pool and the receive and send memory pools. Setters
 * store values without checks, and every field starts at zero until it is set.
 */
package com.welrarix.gutil.socket.exports.beans;

/**
 * 内存池接受策略配置
 */
public class MemoryPoolExecutorConfig
{
	//消息接受线程池大小
	private int corePoolSize;
	//单个连接接受消息内存池中最多可以缓存的消息内容大小
	private long maxMessageSizePerChannel;
	//所有连接接受消息内存池中最多可以缓存的消息内容大小
	private long maxTotalMessageSize;
	//单个客户端发送消息缓冲池中最多可以缓存的消息内容大小
	private long maxSendMessageBufferSize;
	//单个客户端发送消息后在发送缓冲池满的情况下等待缓冲池中消息被淘汰的时间毫秒
	private long maxSendmessageWaitingTimeMS;

	public int getCorePoolSize()
	{
		return corePoolSize;
	}

	/**
	 * Per-connection cap; maxTotalMessageSize bounds the sum across all connections.
	 */
	public long getMaxMessageSizePerChannel()
	{
		return maxMessageSizePerChannel;
	}

	public long getMaxTotalMessageSize()
	{
		return maxTotalMessageSize;
	}

	/**
	 * Applies per client to its send buffer, unlike the two receive-side limits.
	 */
	public long getMaxSendMessageBufferSize()
	{
		return maxSendMessageBufferSize;
	}

	public long getMaxSendmessageWaitingTimeMS()
	{
		return maxSendmessageWaitingTimeMS;
	}

	public void setCorePoolSize(int corePoolSize)
	{
		this.corePoolSize = corePoolSize;
	}

	public void setMaxMessageSizePerChannel(long maxMessageSizePerChannel)
	{
		this.maxMessageSizePerChannel = maxMessageSizePerChannel;
	}

	public void setMaxTotalMessageSize(long maxTotalMessageSize)
	{
		this.maxTotalMessageSize = maxTotalMessageSize;
	}

	public void setMaxSendMessageBufferSize(long maxSendMessageBufferSize)
	{
		this.maxSendMessageBufferSize = maxSendMessageBufferSize;
	}

	/**
	 * Value is in milliseconds, and nothing rejects zero or negative values.
	 */
	public void setMaxSendmessageWaitingTimeMS(long maxSendmessageWaitingTimeMS)
	{
		this.maxSendmessageWaitingTimeMS = maxSendmessageWaitingTimeMS;
	}
}
