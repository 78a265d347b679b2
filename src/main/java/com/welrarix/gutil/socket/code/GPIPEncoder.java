/*
 * Serializes a GPIPMessage into the length-prefixed frame that GPIPDecoder reads. The type, id,
 * original id and header map go into a protobuf ProtoGPIPMessage.GPIPMessage builder, which is
 * serialized as the header bytes. The output buffer holds an int header length, an int content
 * length, the header bytes and then the raw content. Objects that are not GPIPMessage pass through
 * unchanged.
 */
package com.welrarix.gutil.socket.code;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class GPIPEncoder extends OneToOneEncoder {
	private static final Logger logger = Logger.getLogger(GPIPEncoder.class);

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object message) throws Exception {
		try {
			if (!(message instanceof GPIPMessage)) {
				return message;
			}

			GPIPMessage source_Message = (GPIPMessage) message;
			String messageType = source_Message.getMessageType();
			// A missing or empty type is rejected before anything is built, so every frame sent
			// carries a type.
			if (messageType == null || messageType.length() == 0) {
				throw new Exception(" message type is null,messageType:" + messageType);
			}

			ProtoGPIPMessage.GPIPMessage.Builder protoMessageHeaderBuilder = ProtoGPIPMessage.GPIPMessage
					.newBuilder();
			protoMessageHeaderBuilder.setMessageType(source_Message.getMessageType());
			protoMessageHeaderBuilder.setMessageId(source_Message.getMessageId());
			protoMessageHeaderBuilder.setOriginalMessageId(source_Message.getOriginalMessageId());

			GPIPMessageHeader source_messageHeader = source_Message.getMessageHeader();
			if (source_messageHeader != null) {
				Set<String> keySet = source_messageHeader.keySet();
				for (String key : keySet) {
					ProtoGPIPMessage.GPIPMessage.KeyValue.Builder keyValueBuilder = ProtoGPIPMessage.GPIPMessage.KeyValue
							.newBuilder();
					String value = source_messageHeader.get(key);
					keyValueBuilder.setKey(key);
					// Protobuf string setters reject null, so a null header value is sent as an
					// empty string and comes back as "" after decoding, not null.
					if (null == value) {
						keyValueBuilder.setValue("");
					} else {
						keyValueBuilder.setValue(value);
					}
					protoMessageHeaderBuilder.addMessageHeader(keyValueBuilder);
				}
			}

			ChannelBuffer buff = null;
			byte[] sourceMessageContent = source_Message.getMessageContent();
			int target_messageContent_length = 0;
			// Null content and empty content both give a content length of 0, and no content bytes
			// are written.
			if (sourceMessageContent != null && sourceMessageContent.length > 0) {
				target_messageContent_length = sourceMessageContent.length;
			}

			ProtoGPIPMessage.GPIPMessage target_messageHeader = protoMessageHeaderBuilder.build();
			byte[] messageHeader = target_messageHeader.toByteArray();
			int messageHeaderLength = messageHeader.length;
			// A zero header length would make the decoder skip building a message, so such a frame
			// is refused here.
			if (messageHeaderLength == 0) {
				throw new Exception(" messageHeaderLength is 0,messageType:" + messageType);
			}
			// The buffer is sized exactly: for example, a 20-byte header and 100 bytes of content
			// give 8 + 20 + 100 = 128 bytes.
			buff = ChannelBuffers.buffer(8 + messageHeaderLength + target_messageContent_length);
			buff.writeInt(messageHeaderLength);
			buff.writeInt(target_messageContent_length);
			buff.writeBytes(messageHeader);

			if (target_messageContent_length > 0) {
				buff.writeBytes(sourceMessageContent);
			}

			return buff;
		} catch (Throwable e) {
			logger.error("encode Exception!", e);
			throw new Exception("encode Exception!", e);
		}
	}
}
