/*
 * Implements the message, server-event and client-event listeners for the tests. Each callback
 * goes through record, which appends an event string and any message under this object's lock,
 * then wakes all waiters. await and message wait on the same lock until their condition holds or a
 * deadline passes. They recompute the time left after every wakeup, so notifications for other
 * events do not stretch the wait. freePort supplies a port number for servers and clients to use.
 */
package com.welrarix.gutil.socket;

import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The caller's listeners in the tests: records each call as "event:clientId[:detail]" and the
 * messages it is handed, and lets a test wait for them.
 */
public class Recorder implements IMessageListener, IServerEventListener, IClientEventListener {
	/**
	 * Both lists are written only in record and read only in the synchronized waiting methods, all
	 * under this object's lock.
	 */
	public final List<String> events = new ArrayList<String>();
	public final List<GPIPMessage> messages = new ArrayList<GPIPMessage>();
	/** When set, onMessage throws an exception with this text. */
	public volatile String failWith;
	/** The client info of the last onConnected. */
	public volatile SocketClientInfo connectedInfo;

	public static int freePort() throws IOException {
		// Binding port 0 lets the system choose an unused port; the socket is closed before
		// returning, so the caller binds that number afresh.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public synchronized void record(String event, GPIPMessage message) {
		events.add(event);
		if (message != null) {
			messages.add(message);
		}
		// notifyAll wakes every waiting caller, and each rechecks its own event or message type.
		notifyAll();
	}

	/** Waits up to ms for the event to have been recorded count times. */
	public synchronized boolean await(String event, int count, long ms) throws InterruptedException {
		// For example, await("x", 2, 5000) with one "x" recorded waits. It rechecks after each
		// record and returns true once a second "x" arrives, or false after 5000 ms. With ms 0 it
		// returns at once.
		long end = System.currentTimeMillis() + ms;
		while (Collections.frequency(events, event) < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}

	public boolean await(String event) throws InterruptedException {
		return await(event, 1, 5000);
	}

	/** The first recorded message of the type, waiting up to 5 s for it. */
	public synchronized GPIPMessage message(String type) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Scans in arrival order and returns the first match, so repeated calls for a type
			// return the same message.
			for (GPIPMessage message : messages) {
				if (type.equals(message.getMessageType())) {
					return message;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	@Override
	public void onMessage(BusinessDealContext businessDealContext, GPIPMessage message) throws Exception {
		// Recorded before throwing, so a test sees the message even when the listener is made to
		// fail.
		record("message:" + message.getMessageType(), message);
		if (failWith != null) {
			throw new Exception(failWith);
		}
	}

	@Override
	public void performance(Logger logger) {
		record("performance", null);
	}

	@Override
	public void onConnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote,
			BusinessDealContext businessDealContext, GPIPMessage message) {
		connectedInfo = info;
		record("connected:" + info.getClientId(), null);
	}

	@Override
	public void onConnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		record("connected:" + info.getClientId(), null);
	}

	@Override
	public void onDisconnected(String clientId, Integer channelId, SocketAddress local, SocketAddress remote) {
		record("disconnected:" + clientId, null);
	}

	@Override
	public void onDisconnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		record("disconnected:" + info.getClientId(), null);
	}

	@Override
	public void onClose(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		record("close:" + info.getClientId(), null);
	}

	@Override
	public void onHeartbeat(String clientId, String clientName, Integer channelId, SocketAddress local,
			SocketAddress remote, BusinessDealContext businessDealContext, GPIPMessage message) {
		// The detail is the heartbeat's number from its header, so the first heartbeat records as,
		// for example, "heartbeat:measured:0".
		record("heartbeat:" + clientId + ":" + message.getMessageHeader().get(GPIPMessageHeader.Heartbeat_Num_Key), null);
	}
}
