/*
 * Exercises login against the fixture's server in several ways. A static client uses the server's
 * password, and a dynamic client uses the password that registerDynmicClient handed back. Logins
 * with wrong passwords or unregistered ids must be refused quickly. The tests also check that
 * getClientIdSet can be walked while ids are added, and that a failed init against a port with no
 * server starts no Netty I/O threads that outlive it.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientType;

import java.util.HashSet;
import java.util.Set;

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
		// The logged-in client's info carries 30 as its heartbeat interval in seconds.
		assertEquals(30, info.getHeartbeatIntervalSec());
		assertTrue(server.getClientIdSet().contains("static-1"));
	}

	@Test
	public void dynamicClientLogsInWithItsRegisteredPassword() throws Exception {
		// The returned info holds the password the server generated for this id, and the client
		// logs in with it instead of PASSWORD.
		SocketClientInfo registered = server.registerDynmicClient("dynamic-1", "group", "name");
		ISocketClient client = client(dynamicInfo("dynamic-1"), registered.getPassword(), new Recorder());
		client.init();

		assertTrue(client.getConnected());
		assertTrue(serverRecorder.await("connected:dynamic-1"));
		assertEquals(SocketClientType.dynmicClient, serverRecorder.connectedInfo.getClientType());
		assertEquals("dynamic-1", serverRecorder.connectedInfo.getClientId());
		assertTrue(server.getClientIdSet().contains("dynamic-1"));
	}

	@Test
	public void wrongPasswordsAndUnregisteredClientsAreRefused() throws Exception {
		server.registerDynmicClient("dynamic-2", "group", "name");
		assertRefused(client(new SocketClientInfo("static-2", "group", SocketClientType.staticClient, "name"), "wrong", new Recorder()));
		assertRefused(client(dynamicInfo("dynamic-2"), "wrong", new Recorder()));
		assertRefused(client(dynamicInfo("unregistered"), PASSWORD, new Recorder()));
		assertFalse(server.getClientIdSet().contains("static-2"));
	}

	@Test
	public void clientIdSetCanBeWalkedWhileClientsAreRegistered() throws Exception {
		server.registerDynmicClient("listed-1", "group", "name");
		server.registerDynmicClient("listed-2", "group", "name");
		// One id is registered for each id seen in the walk. Two ids existed, so the size comes to
		// 4 only if the walk did not also visit the "-more" ids added during it, which would add
		// "listed-1-more-more" and so on.
		for (String clientId : server.getClientIdSet()) {
			server.registerDynmicClient(clientId + "-more", "group", "name");
		}
		assertEquals(4, server.getClientIdSet().size());
	}

	@Test
	public void initWithNoServerThrowsAndLeavesNoThreadsRunning() throws Exception {
		Set<Thread> before = ioThreads();
		// A fresh free port with nothing listening, so the client's connect fails instead of
		// reaching the fixture's server.
		port = Recorder.freePort();
		assertRefused(client(new SocketClientInfo("static-3", "group", SocketClientType.staticClient, "name"), PASSWORD, new Recorder()));
		Set<Thread> left = ioThreads();
		// Threads that existed before, including those of the fixture's server, cancel out, so
		// only threads started by the failed init remain.
		left.removeAll(before);
		assertTrue(left.toString(), left.isEmpty());
	}

	/** The live threads of Netty's I/O pools. */
	private static Set<Thread> ioThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matching by name prefix also catches the fixture server's own I/O threads; they
			// appear in both snapshots and are removed at the caller.
			if (thread.getName().startsWith("New I/O")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	private static SocketClientInfo dynamicInfo(String clientId) {
		return new SocketClientInfo(clientId, "group", SocketClientType.dynmicClient, "name");
	}

	private void assertRefused(ISocketClient client) {
		long begin = System.currentTimeMillis();
		try {
			client.init();
			fail("init() returned for a refused login");
		} catch (Exception expected) {
			// A refused login must not leave the client marked as connected.
			assertFalse(client.getConnected());
			// The server closes the channel, so init() does not wait out its 60 s.
			assertTrue(System.currentTimeMillis() - begin < 10000);
		}
	}
}
