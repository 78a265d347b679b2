package com.welrarix.gutil.socket;

import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.ISocketServer;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientType;
import com.welrarix.gutil.socket.server.ServerChannelPipelineFactoryImpl;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.junit.After;
import org.junit.Before;

/**
 * Plays the library's caller: a factory with one message type of its own, a server on 127.0.0.1 at
 * a free port, and clients that are closed after each test.
 */
public abstract class SocketFixture {
	public static final String PASSWORD = "secret";
	/** A type of the caller's that needs a reply. */
	public static final GPIPMessageType TEST_TYPE = new GPIPMessageType("100", "test", true);

	protected final ScketFactoryImpl factory = new ScketFactoryImpl();
	protected final Recorder serverRecorder = new Recorder();
	protected final List<ISocketClient> clients = new ArrayList<ISocketClient>();
	protected int port;
	protected ISocketServer server;

	@Before
	public void startServer() throws Exception {
		factory.addMessageType(TEST_TYPE);
		port = Recorder.freePort();
		server = factory.createSocketServer(new SocketAddressInfo("127.0.0.1:" + port + ":" + PASSWORD));
		server.setMessageListener(serverRecorder);
		server.setEventListener(serverRecorder);
		server.init();
	}

	@After
	public void closeClients() {
		for (ISocketClient client : clients) {
			client.close();
		}
	}

	/** A client of the type with the id and password, listeners set, not yet init()ed. */
	protected ISocketClient client(SocketClientInfo info, String password, Recorder recorder) throws Exception {
		ISocketClient client = factory.createSocketClient(info, new SocketAddressInfo("127.0.0.1:" + port + ":" + password));
		client.setMessageListener(recorder);
		client.setClientEventListener(recorder);
		clients.add(client);
		return client;
	}

	/** A static client with the server's password, logged in. */
	protected ISocketClient staticClient(String clientId, Recorder recorder) throws Exception {
		ISocketClient client = client(new SocketClientInfo(clientId, "group", SocketClientType.staticClient, "name"), PASSWORD, recorder);
		client.init();
		return client;
	}

	/**
	 * Binds the server pipeline as SocketServerImpl.init does, on a new free port that the clients
	 * then use, with an interval that SocketServerImpl would raise to 30 s.
	 */
	protected ServerChannelPipelineFactoryImpl bindPipeline(int heartbeatIntervalSec) throws Exception {
		port = Recorder.freePort();
		MessageTypeFactory messageTypeFactory = new MessageTypeFactory();
		messageTypeFactory.addMessageType(TEST_TYPE);
		ServerChannelPipelineFactoryImpl pipelineFactory = new ServerChannelPipelineFactoryImpl("test",
				new RoutingTable(heartbeatIntervalSec, PASSWORD), serverRecorder, serverRecorder,
				messageTypeFactory, new HashedWheelTimer(), heartbeatIntervalSec, null);
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(pipelineFactory);
		bootstrap.bind(new InetSocketAddress("127.0.0.1", port));
		return pipelineFactory;
	}

	protected static GPIPMessage message(String type, String content) throws Exception {
		GPIPMessage message = new GPIPMessage();
		message.setMessageType(type);
		message.setMessageContent(content.getBytes("UTF-8"));
		return message;
	}
}
