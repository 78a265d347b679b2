/*
 * Drives logged-in clients through connection, heartbeat, disconnection and reconnection against
 * the fixture's server. Each check waits until a recorder holds an event string such as
 * heartbeat:id:number or disconnected:id.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;

import org.junit.Test;

/** Heartbeats, disconnection, close and reconnection of a logged-in client. */
public class ConnectionTest extends SocketFixture {

	@Test
	public void heartbeatZeroIsSentAtLoginAndAnswered() throws Exception {
		Recorder clientRecorder = new Recorder();
		staticClient("beating", clientRecorder);

		assertTrue(serverRecorder.await("heartbeat:beating:0"));
		assertTrue(clientRecorder.await("heartbeat:beating:0"));
	}

	@Test
	public void serverDropsClosesAndClientCloseEndTheConnection() throws Exception {
		Recorder dropped = new Recorder();
		staticClient("dropped", dropped);
		server.closeConnectByClientId("dropped");
		assertTrue(dropped.await("disconnected:dropped"));
		assertTrue(serverRecorder.await("disconnected:dropped"));
		assertFalse(server.getClientIdSet().contains("dropped"));

		Recorder leaving = new Recorder();
		staticClient("leaving", leaving).send(message(GPIPMessageType.Disconnection.getMessageTypeCode(), "bye"));
		assertTrue(leaving.await("disconnected:leaving"));
		// The server tells its listener before it closes the channel, and again once it is cleared.
		assertTrue(serverRecorder.await("disconnected:leaving", 2, 5000));
		assertFalse(server.getClientIdSet().contains("leaving"));

		Recorder closing = new Recorder();
		staticClient("closing", closing).close();
		assertTrue(closing.await("close:closing"));
		assertTrue(serverRecorder.await("disconnected:closing"));
		assertFalse(server.getClientIdSet().contains("closing"));
		// Each channel's end is reported with its client id, never again without it.
		assertFalse(serverRecorder.await("disconnected:null", 1, 1000));
	}

	@Test
	public void aClientLoggedInAgainOnANewChannelStaysRoutedWhenTheOldOneCloses() throws Exception {
		ISocketClient old = staticClient("twin", new Recorder());
		Recorder current = new Recorder();
		staticClient("twin", current);
		old.close();
		assertTrue(serverRecorder.await("disconnected:twin"));

		server.sendMessage("twin", message("100", "to the new channel"));
		assertTrue(current.await("message:100"));
		assertTrue(server.getClientIdSet().contains("twin"));
	}

	@Test
	public void droppedClientLogsInAgainOnTheNextHeartbeatTick() throws Exception {
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("again", clientRecorder);
		assertTrue(serverRecorder.await("connected:again"));

		// After the server drops the client, the client's heartbeat thread finds it not connected
		// on its next tick and calls reInit, which logs in again. Count 2 waits for a second
		// connected event.
		server.closeConnectByClientId("again");
		assertTrue(clientRecorder.await("disconnected:again"));

		// The server's heartbeat interval is 30 s.
		assertTrue(clientRecorder.await("connected:again", 2, 40000));
		assertTrue(serverRecorder.await("connected:again", 2, 5000));
		assertTrue(client.getConnected());
	}
}
