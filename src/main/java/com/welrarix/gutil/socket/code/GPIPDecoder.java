/*
 * Turns one framed ChannelBuffer into a GPIPMessage. The frame is two 4-byte ints (header length,
 * then content length), then the header bytes, then the content bytes, the same layout GPIPEncoder
 * writes. The header bytes are parsed as a protobuf ProtoGPIPMessage.GPIPMessage to get the ids,
 * the type and the key/value header entries. The content bytes are copied raw. Objects that are
 * not buffers pass through unchanged, and the buffer must already hold a whole frame.
 */
package com.welrarix.gutil.socket.code;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;

import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class GPIPDecoder extends OneToOneDecoder {
	private static final Logger logger = Logger.getLogger(GPIPDecoder.class);

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		try {
			if (!(msg instanceof ChannelBuffer)) {
				return msg;
			}

			ChannelBuffer sourceMessage = (ChannelBuffer) msg;

			int headerLength = sourceMessage.readableBytes();
			// Fewer than 8 bytes cannot hold both length ints, so null is returned and
			// OneToOneDecoder forwards nothing.
			if (headerLength < 8) {
				return null;
			}
			int messageHeader_length = sourceMessage.readInt();
			int messageContent_length = sourceMessage.readInt();

			GPIPMessage returnMessage = null;
			ProtoGPIPMessage.GPIPMessage source_message = null;

			// The sum is done in long so that two large lengths cannot wrap negative and pass the
			// check; for example, 2147483647 + 1 would become negative in int arithmetic.
			if (messageHeader_length < 0 || messageContent_length < 0
					|| (long) messageHeader_length + messageContent_length > sourceMessage.readableBytes()) {
				throw new Exception("incorrect length, messageHeader_length=" + messageHeader_length
						+ ", messageContent_length=" + messageContent_length);
			}

			if (messageHeader_length > 0) {
				byte[] messageHeaderBytes = new byte[messageHeader_length];
				sourceMessage.readBytes(messageHeaderBytes);

				source_message = ProtoGPIPMessage.GPIPMessage.parseFrom(messageHeaderBytes);
				String messageId = source_message.getMessageId();
				String originalMessageId = source_message.getOriginalMessageId();
				returnMessage = new GPIPMessage(messageId, originalMessageId);
				String messageType = source_message.getMessageType();
				returnMessage.setMessageType(messageType);

				GPIPMessageHeader messageHeader = returnMessage.getMessageHeader();
				List<ProtoGPIPMessage.GPIPMessage.KeyValue> messageHeaderList = source_message
						.getMessageHeaderList();
				// Each protobuf key/value pair is copied into the message's own header map.
				if (messageHeaderList != null) {
					for (ProtoGPIPMessage.GPIPMessage.KeyValue keyValue : messageHeaderList) {
						messageHeader.put(keyValue.getKey(), keyValue.getValue());
					}
				}
			}

			if (messageContent_length > 0) {
				byte[] messageContentBytes = new byte[messageContent_length];
				sourceMessage.readBytes(messageContentBytes);
				returnMessage.setMessageContent(messageContentBytes);
			}
			return returnMessage;
		} catch (Throwable e) {
			logger.error("decode Exception!", e);
			throw new Exception("decode Exception!", e);
		}
	}
}
