/*
 * Checks that a server bound with a one-second heartbeat interval closes a raw socket that never
 * sends anything, while a logged-in client that keeps heartbeating stays connected.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.gutil.socket.exports.ISocketClient;

import java.net.Socket;

import org.junit.Test;

/** The server clears channels that stay silent. */
public class HousekeepingTest extends SocketFixture {

	@Test
	public void aChannelSilentForTenIntervalsIsClosedWhileAHeartbeatingClientStays() throws Exception {
		bindPipeline(1);
		ISocketClient client = staticClient("beating", new Recorder());
		try (Socket silent = new Socket("127.0.0.1", port)) {
			silent.setSoTimeout(20000);
			long begin = System.currentTimeMillis();
			assertEquals(-1, silent.getInputStream().read());
			long silentMs = System.currentTimeMillis() - begin;
			// read() returns -1 only once the server closes the socket, and the 9000 ms floor
			// shows that the close was not early.
			assertTrue("closed after " + silentMs + " ms", silentMs >= 9000);
		}
		assertTrue(client.getConnected());
	}
}
