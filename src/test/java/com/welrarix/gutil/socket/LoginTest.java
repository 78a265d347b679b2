package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;

import org.junit.Test;

/** Static and dynamic client login. */
public class LoginTest extends SocketFixture {

	@Test
	public void staticClientLogsInWithTheServersPassword() throws Exception {
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("static-1", clientRecorder);

		assertTrue(client.getConnected());
		assertTrue(clientRecorder.await("connected:static-1"));
		assertTrue(serverRecorder.await("connected:static-1"));
		SocketClientInfo info = client.getSocketClientInfo();
		assertEquals("static-1", info.getClientId());
		assertEquals("group", info.getClientGroupId());
		assertEquals(30, info.getHeartbeatIntervalSec());
		assertTrue(server.getClientIdSet().contains("static-1"));
	}
}
