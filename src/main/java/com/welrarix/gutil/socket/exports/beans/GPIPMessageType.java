/*
 * Describes a message type by a string code, a display description and whether a message of that
 * type needs a reply. Four shared instances are predefined. Equality and hashing use the code
 * alone, so separately constructed instances with the same code act as the same map key.
 */
package com.welrarix.gutil.socket.exports.beans;

/**
 * 消息类型模式
 */
public class GPIPMessageType
{
	//回复消息
	public static GPIPMessageType ReplyMessage = new GPIPMessageType("10", "回复消息", false);
	//连接请求
	public static GPIPMessageType ConnectionRequest = new GPIPMessageType("11", "连接请求", true);
	//心跳请求
	public static GPIPMessageType HeartbeatRequest = new GPIPMessageType("12", "心跳请求", true);
	//断连
	public static GPIPMessageType Disconnection = new GPIPMessageType("20", "断连", false);

	private final String messageTypeCode;
	private final String messageTypeDesc;

	/**
	 * True for the connection and heartbeat requests among the predefined types.
	 */
	private final boolean needReplyFlag;

	public GPIPMessageType(String messageTypeCode, String messageTypeDesc, boolean needReplyFlag)
	{
		this.messageTypeCode = messageTypeCode;
		this.messageTypeDesc = messageTypeDesc;
		this.needReplyFlag = needReplyFlag;
	}

	public boolean isNeedReplyFlag()
	{
		return needReplyFlag;
	}

	public String getMessageTypeCode()
	{
		return messageTypeCode;
	}

	public String getMessageTypeDesc()
	{
		return messageTypeDesc;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((messageTypeCode == null) ? 0 : messageTypeCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		// A String argument is compared with the code, so ReplyMessage.equals("10") is true. The
		// reverse call, "10".equals(ReplyMessage), is false, so the GPIPMessageType must be the
		// receiver.
		if (obj instanceof String)
		{
			if (messageTypeCode != null && messageTypeCode.equals(obj))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (getClass() != obj.getClass())
				return false;
			GPIPMessageType other = (GPIPMessageType) obj;
			if (messageTypeCode == null)
			{
				if (other.messageTypeCode != null)
					return false;
			}
			else if (!messageTypeCode.equals(other.messageTypeCode))
				return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Returns the description, not the code.
		return this.messageTypeDesc;
	}
}
