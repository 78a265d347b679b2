/*
 * Keeps a registry from type-code strings to GPIPMessageType, preloaded with four built-in types.
 * Adding a type whose code is already present replaces the old entry. A lookup of an unknown code
 * returns null. The map is a plain HashMap with no synchronization.
 */
package com.welrarix.gutil.socket.data;

import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;

import java.util.HashMap;
import java.util.Map;

public class MessageTypeFactory {
	private final Map<String, GPIPMessageType> messageType_map = new HashMap<String, GPIPMessageType>();

	public MessageTypeFactory() {
		this.addMessageType(GPIPMessageType.ConnectionRequest);
		this.addMessageType(GPIPMessageType.HeartbeatRequest);
		this.addMessageType(GPIPMessageType.ReplyMessage);
		this.addMessageType(GPIPMessageType.Disconnection);
	}

	public GPIPMessageType getMessageType(String messageTypeCode) {
		return this.messageType_map.get(messageTypeCode);
	}

	public void addMessageType(GPIPMessageType messageType) {
		this.messageType_map.put(messageType.getMessageTypeCode(), messageType);
	}
}
