package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;

import org.junit.Test;

/** Messages between clients and the server, and their replies. */
public class MessageTest extends SocketFixture {

	@Test
	public void clientMessageReachesServerAndTheReplyComesBack() throws Exception {
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("sender", clientRecorder);
		GPIPMessage sent = message("100", "hello");
		sent.getMessageHeader().put("greeting", "hi");
		client.send(sent);

		GPIPMessage received = serverRecorder.message("100");
		assertNotNull(received);
		assertEquals(sent.getMessageId(), received.getMessageId());
		assertEquals("hi", received.getMessageHeader().get("greeting"));
		assertEquals("hello", new String(received.getMessageContent(), "UTF-8"));

		GPIPMessage reply = clientRecorder.message("10");
		assertNotNull(reply);
		GPIPMessageHeader header = reply.getMessageHeader();
		assertEquals("true", header.get(GPIPMessageHeader.Message_Deal_flag_Key));
		assertEquals("100", header.get(GPIPMessageHeader.Request_Message_Type));
		assertEquals(sent.getMessageId(), header.get(GPIPMessageHeader.Request_Message_Id));
	}
}
