/*
 * Checks that init refuses a server that lacks either its message listener or its event listener.
 * It also checks that a server built with a MemoryPoolExecutorConfig still logs a client in, hands
 * its message to the listener and sends the reply.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrarix.gutil.socket.exports.ISocketServer;
import com.welrarix.gutil.socket.exports.beans.MemoryPoolExecutorConfig;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;

import org.junit.Test;

/** Starting a server. */
public class ServerTest extends SocketFixture {

	@Test
	public void initWithoutAListenerThrows() throws Exception {
		// A fresh free port rather than the fixture's, whose server already listens on its own.
		SocketAddressInfo address = new SocketAddressInfo("127.0.0.1:" + Recorder.freePort() + ":" + PASSWORD);
		ISocketServer noMessageListener = factory.createSocketServer(address);
		noMessageListener.setEventListener(serverRecorder);
		assertInitThrows(noMessageListener);
		ISocketServer noEventListener = factory.createSocketServer(address);
		noEventListener.setMessageListener(serverRecorder);
		assertInitThrows(noEventListener);
	}

	@Test
	public void serverWithAnOrderedThreadPoolServesLoginAndMessages() throws Exception {
		MemoryPoolExecutorConfig config = new MemoryPoolExecutorConfig();
		config.setCorePoolSize(2);
		// 1 << 20 is 1 MiB per channel and 1 << 24 is 16 MiB in total.
		config.setMaxMessageSizePerChannel(1 << 20);
		config.setMaxTotalMessageSize(1 << 24);
		config.setMaxSendMessageBufferSize(1000);
		config.setMaxSendmessageWaitingTimeMS(1000);
		// Reassigning port makes staticClient connect to this pooled server rather than to the
		// fixture's.
		port = Recorder.freePort();
		ISocketServer pooled = factory.createSocketServer(new SocketAddressInfo("127.0.0.1:" + port + ":" + PASSWORD), config);
		pooled.setMessageListener(serverRecorder);
		pooled.setEventListener(serverRecorder);
		pooled.init();

		Recorder clientRecorder = new Recorder();
		staticClient("pooled", clientRecorder).send(message("100", "hello"));
		assertNotNull(serverRecorder.message("100"));
		assertNotNull(clientRecorder.message("10"));
		assertTrue(pooled.getClientIdSet().contains("pooled"));
	}

	private static void assertInitThrows(ISocketServer server) {
		try {
			server.init();
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("init() without a listener returned");
		} catch (Exception expected) {
		}
	}
}
