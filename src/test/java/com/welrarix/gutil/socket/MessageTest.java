/*
 * Sends messages both ways through the fixture's server and checks what the listeners receive. A
 * client message of type "100" reaches the server's Recorder with its id, header and content. The
 * client then receives a type "10" reply whose header links back to that request. A listener that
 * throws still gets a reply, flagged "false" and carrying the exception text. Server sends go to
 * one id, a set of ids or all clients, and a message of a type the factory does not know never
 * reaches the client's listener.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** Messages between clients and the server, their replies, and types that are not registered. */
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

		// The reply has type "10" and carries the request's type and id in its header, so a client
		// can match a reply to what it sent.
		GPIPMessage reply = clientRecorder.message("10");
		assertNotNull(reply);
		GPIPMessageHeader header = reply.getMessageHeader();
		assertEquals("true", header.get(GPIPMessageHeader.Message_Deal_flag_Key));
		assertEquals("100", header.get(GPIPMessageHeader.Request_Message_Type));
		assertEquals(sent.getMessageId(), header.get(GPIPMessageHeader.Request_Message_Id));
	}

	@Test
	public void aFailingListenerIsAnsweredEvenForATypeWithoutReplies() throws Exception {
		// Registered with false as its third argument, unlike TEST_TYPE, so a reply here is owed
		// only to the listener failing.
		factory.addMessageType(new GPIPMessageType("101", "no reply", false));
		serverRecorder.failWith = "listener failed";
		Recorder clientRecorder = new Recorder();
		staticClient("failing", clientRecorder).send(message("101", "hello"));

		GPIPMessage reply = clientRecorder.message("10");
		assertNotNull(reply);
		assertEquals("false", reply.getMessageHeader().get(GPIPMessageHeader.Message_Deal_flag_Key));
		assertEquals("listener failed", reply.getMessageHeader().get(GPIPMessageHeader.Message_Deal_error_Key));
	}

	@Test
	public void serverMessagesReachOneSomeOrAllClients() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		staticClient("first", first);
		staticClient("second", second);

		server.sendMessage("first", message("100", "one"));
		assertTrue(first.await("message:100"));
		// The set includes an id with no client, and unlike the single-id send below, this call
		// must not throw.
		server.sendMessage(new HashSet<String>(Arrays.asList("second", "unknown")), message("100", "some"));
		assertTrue(second.await("message:100"));
		server.sendMessage(message("100", "all"));
		// The broadcast is the second "message:100" each client sees, hence a count of 2.
		assertTrue(first.await("message:100", 2, 5000));
		assertTrue(second.await("message:100", 2, 5000));
		try {
			server.sendMessage("unknown", message("100", "none"));
			fail("sendMessage to an unknown client id returned");
		} catch (Exception expected) {
		}
	}

	@Test
	public void messagesOfUnregisteredTypesAreDropped() throws Exception {
		Recorder clientRecorder = new Recorder();
		staticClient("receiver", clientRecorder);
		server.sendMessage("receiver", message("999", "unknown type"));
		server.sendMessage("receiver", message("100", "known type"));

		// Both travel on one channel, so the first has been dealt with once the second arrives.
		assertTrue(clientRecorder.await("message:100"));
		// A wait of 0 ms only checks what is already recorded, which the ordering in the comment
		// above makes sufficient.
		assertFalse(clientRecorder.await("message:999", 1, 0));
	}
}
