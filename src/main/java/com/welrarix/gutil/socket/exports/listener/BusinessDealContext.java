package com.welrarix.gutil.socket.exports.listener;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;

import java.util.HashMap;
import java.util.Map;

/**
 * What one received message is dealt with: the channel it came on, its ids, the deal's outcome
 * and the headers of its reply.
 */
public class BusinessDealContext {
	private final IChannelProxy channelProxy;
	private final String messageId;
	private final String originalMessageId;
	private GPIPMessageType requestMessageType;
	private long dealBeginTimeMS;
	private long dealBeginTimeNS;
	private boolean dealFlag;
	private String dealError;
	/** Headers that handlers and listeners add to the reply. */
	private final Map<String, String> customMessageHeader = new HashMap<String, String>();

	public BusinessDealContext(IChannelProxy channelProxy, String messageId, String originalMessageId) {
		this.channelProxy = channelProxy;
		this.messageId = messageId;
		this.originalMessageId = originalMessageId;
	}

	/**
	 * Writes a ReplyMessage that carries the custom headers, the request's type and ids, the deal
	 * flag, the error if any and the time in ms since the deal began.
	 */
	public void sendReplyMessage() throws Exception {
		GPIPMessage replyMessage = new GPIPMessage();
		replyMessage.setMessageType(GPIPMessageType.ReplyMessage.getMessageTypeCode());
		GPIPMessageHeader messageHeader = replyMessage.getMessageHeader();
		messageHeader.put(customMessageHeader);
		messageHeader.put(GPIPMessageHeader.Request_Message_Type, requestMessageType.getMessageTypeCode());
		messageHeader.put(GPIPMessageHeader.Request_Message_Id, messageId);
		messageHeader.put(GPIPMessageHeader.Original_Request_Message_Id, originalMessageId);
		messageHeader.put(GPIPMessageHeader.Message_Deal_flag_Key, String.valueOf(dealFlag));
		if (dealError != null) {
			messageHeader.put(GPIPMessageHeader.Message_Deal_error_Key, dealError);
		}
		messageHeader.put(GPIPMessageHeader.Message_Deal_Using_Time_Key, String.valueOf((System.nanoTime() - dealBeginTimeNS) / 1000000L));
		channelProxy.write(replyMessage);
	}

	public IChannelProxy getChannelProxy() {
		return channelProxy;
	}

	public Map<String, String> getCustomMessageHeader() {
		return customMessageHeader;
	}

	public void setRequestMessageType(GPIPMessageType requestMessageType) {
		this.requestMessageType = requestMessageType;
	}

	public void setDealBeginTimeMS(long dealBeginTimeMS) {
		this.dealBeginTimeMS = dealBeginTimeMS;
	}

	public void setDealBeginTimeNS(long dealBeginTimeNS) {
		this.dealBeginTimeNS = dealBeginTimeNS;
	}

	public void setDealFlag(boolean dealFlag) {
		this.dealFlag = dealFlag;
	}

	public void setDealError(String dealError) {
		this.dealError = dealError;
	}

	@Override
	public String toString() {
		return "BusinessDealContext [channelId=" + (channelProxy == null ? null : channelProxy.getChannelId())
				+ ", clientId=" + (channelProxy == null ? null : channelProxy.getClientId())
				+ ", requestMessageType=" + requestMessageType + ", messageId=" + messageId
				+ ", originalMessageId=" + originalMessageId + ", dealBeginTimeMS=" + dealBeginTimeMS
				+ ", dealFlag=" + dealFlag + ", dealError=" + dealError + "]";
	}
}
