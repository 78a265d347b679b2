package com.welrarix.gutil.socket;

import static org.junit.Assert.assertTrue;

import com.welrarix.gutil.socket.exports.ISocketClient;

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
	public void droppedClientLogsInAgainOnTheNextHeartbeatTick() throws Exception {
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("again", clientRecorder);
		assertTrue(serverRecorder.await("connected:again"));

		server.closeConnectByClientId("again");
		assertTrue(clientRecorder.await("disconnected:again"));

		// The server's heartbeat interval is 30 s.
		assertTrue(clientRecorder.await("connected:again", 2, 40000));
		assertTrue(serverRecorder.await("connected:again", 2, 5000));
		assertTrue(client.getConnected());
	}
}
