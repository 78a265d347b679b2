/*
 * Captures what the "performance.socket" logger writes on the test thread and checks the write
 * counters in a client's performance report and in the server's water-control report. Before each
 * test the appender is attached, the level set to INFO and AtomicCountByte.One_Hundred_Seconds set
 * to 0. After each test all three are restored, since the logger and field are static. Each test
 * first takes a baseline report, then makes exactly one request and reply. It waits more than a
 * second and expects the next report to count one write.
 */
package com.welrarix.gutil.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.AtomicCountByte;
import com.welrarix.gutil.socket.server.ScketServerWaterControl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Write counters of clients and of the server, logged to "performance.socket". */
public class PerformanceTest extends SocketFixture {
	/**
	 * Only the test thread adds to this list, because append filters by thread, so the test reads
	 * it without locking.
	 */
	private final List<String> logged = new ArrayList<String>();
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			// Servers of other tests log from their check threads.
			if (Thread.currentThread() == testThread) {
				logged.add(event.getRenderedMessage());
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};
	private long window;
	private Thread testThread;

	@Before
	public void capturePerformanceLog() {
		testThread = Thread.currentThread();
		Logger.getLogger("performance.socket").addAppender(appender);
		Logger.getLogger("performance.socket").setLevel(Level.INFO);
		// A report then covers the writes since the one before once a whole second has passed.
		window = AtomicCountByte.One_Hundred_Seconds;
		AtomicCountByte.One_Hundred_Seconds = 0;
	}

	@After
	public void restore() {
		Logger.getLogger("performance.socket").removeAppender(appender);
		Logger.getLogger("performance.socket").setLevel(null);
		AtomicCountByte.One_Hundred_Seconds = window;
	}

	@Test
	public void clientLogsItsChannelsWritesAndCallsItsListener() throws Exception {
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("measured", clientRecorder);
		// Waiting for the first heartbeat keeps its write ahead of the baseline report, so the
		// later report counts only the request.
		assertTrue(clientRecorder.await("heartbeat:measured:0"));
		client.performance(Logger.getLogger("test"));
		client.send(message("100", "hello"));
		assertNotNull(clientRecorder.message("10"));
		// Over one second, so the second report is due under the zero window and covers only the
		// writes since the first.
		Thread.sleep(1100);
		client.performance(Logger.getLogger("test"));

		// Each performance call also invokes the client's listener once, so two calls give two
		// "performance" events.
		assertTrue(clientRecorder.await("performance", 2, 0));
		String report = logged.get(logged.size() - 1);
		assertTrue(report, report.contains("writeRequested{count:1 item"));
		assertTrue(report, report.contains("writeComplete {count:1 item"));
	}

	@Test
	public void serverCountsWritesPerChannelAndInTotal() throws Exception {
		// bindPipeline gives direct access to the pipeline factory, whose water control can be
		// asked for a report.
		ScketServerWaterControl waterControl = bindPipeline(30).getScketServerWaterControl();
		Recorder clientRecorder = new Recorder();
		ISocketClient client = staticClient("counted", clientRecorder);
		assertTrue(clientRecorder.await("heartbeat:counted:0"));
		// The server counts a write once it has been handed on, which may be after the client has it.
		Thread.sleep(200);
		waterControl.performance();
		client.send(message("100", "hello"));
		assertNotNull(clientRecorder.message("10"));
		Thread.sleep(1100);
		logged.clear();
		waterControl.performance();

		// The server report has one line for its total and one per channel; the only channel is
		// the "counted" client's.
		assertEquals(2, logged.size());
		assertTrue(logged.get(0), logged.get(0).contains("socketServer[1]"));
		assertTrue(logged.get(0), logged.get(0).contains("writeRequested{count:1 item"));
		assertTrue(logged.get(1), logged.get(1).contains("clientId:counted"));
		assertTrue(logged.get(1), logged.get(1).contains("writeRequested{count:1 item"));
	}
}
