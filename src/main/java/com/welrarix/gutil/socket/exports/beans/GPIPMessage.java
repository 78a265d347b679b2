/*
 * Message model for the g protocol, holding a type string, a header map, a raw byte body and two
 * ids. Each constructor builds a new empty header. messageId identifies this instance, while
 * originalMessageId carries the id of the message it was derived from. When no original id is
 * given, originalMessageId falls back to messageId.
 */
package com.welrarix.gutil.socket.exports.beans;

import java.util.UUID;

/**
 * g协议消息模型
 */
public class GPIPMessage
{
	//消息id;原始消息id:当消息被转发的时候原始messageId不会被改变
	private String messageType;
	private final String messageId;
	private final String originalMessageId;
	private final GPIPMessageHeader messageHeader;
	private byte[] messageContent;

	public GPIPMessage()
	{
		this.messageId = UUID.randomUUID().toString();
		this.originalMessageId = this.messageId;
		this.messageHeader = new GPIPMessageHeader();
	}

	/**
	 * Generates a fresh random messageId but keeps the given original id, so a forwarded copy can
	 * still be traced to its source. Null or empty input makes the message its own original.
	 */
	public GPIPMessage(String originalMessageId)
	{
		this.messageId = UUID.randomUUID().toString();
		if (originalMessageId == null || originalMessageId.length() == 0)
		{
			this.originalMessageId = this.messageId;
		}
		else
		{
			this.originalMessageId = originalMessageId;
		}
		this.messageHeader = new GPIPMessageHeader();
	}

	/**
	 * Takes both ids as given; only originalMessageId gets the null-or-empty fallback.
	 */
	public GPIPMessage(String messageId, String originalMessageId)
	{
		this.messageId = messageId;
		if (originalMessageId == null || originalMessageId.length() == 0)
		{
			this.originalMessageId = this.messageId;
		}
		else
		{
			this.originalMessageId = originalMessageId;
		}
		this.messageHeader = new GPIPMessageHeader();
	}

	public String getMessageId()
	{
		return messageId;
	}

	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}

	public String getMessageType()
	{
		return messageType;
	}

	public GPIPMessageHeader getMessageHeader()
	{
		return messageHeader;
	}

	public byte[] getMessageContent()
	{
		return messageContent;
	}

	public void setMessageContent(byte[] messageContent)
	{
		this.messageContent = messageContent;
	}

	public String getOriginalMessageId()
	{
		return originalMessageId;
	}

	@Override
	public String toString()
	{
		// Prints only the body length, and treats a null body as length 0.
		int messageContentLength = 0;
		if (this.messageContent != null)
		{
			messageContentLength = this.messageContent.length;
		}
		return "GPIPMessage [messageType=" + messageType + ", messageId=" + messageId + ", originalMessageId="
				+ originalMessageId + ", messageHeader=" + messageHeader + ", messageContent.size" + messageContentLength + "]";
	}
}
