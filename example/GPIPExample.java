/*
 * Runs a whole round trip in one process. It starts a server on the loopback address and logs in a
 * static client with the server's password. It logs in a dynamic client with the password the
 * server returns on registration. It then sends each command-line word from the static client,
 * plus two server messages. A shared latch counts every message the clients' listeners receive,
 * and the exit status tells whether all of them arrived within ten seconds.
 */
import com.welrarix.gutil.socket.ScketFactoryImpl;
import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.ISocketFactory;
import com.welrarix.gutil.socket.exports.ISocketServer;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientType;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Plays the library's caller: a server on 127.0.0.1, a static and a dynamic client, words sent
 * with replies, and messages from the server to one client and to all.
 */
public class GPIPExample {
	static final String WORD = "100";
	/**
	 * Set in main before the server or any client exists, and counted down only by client
	 * listeners.
	 */
	static CountDownLatch clientMessages;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java -cp <classpath> example/GPIPExample.java <port> <word>...");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		// Address strings take the form host:port:password, so this prefix ends in a colon and
		// each login appends its own password. A non-numeric port fails here with
		// NumberFormatException before anything is opened.
		String address = "127.0.0.1:" + Integer.parseInt(args[0]) + ":";
		// Each word is answered with a reply; the dynamic client gets two messages, the static one.
		clientMessages = new CountDownLatch(args.length - 1 + 3);

		ISocketFactory factory = new ScketFactoryImpl();
		// The custom word type is registered on the factory before the server and both clients are
		// made from it.
		factory.addMessageType(new GPIPMessageType(WORD, "word", true));
		ISocketServer server = factory.createSocketServer(new SocketAddressInfo(address + "example-password"));
		server.setMessageListener(new Listener("server"));
		server.setEventListener(new Listener("server"));
		server.init();

		ISocketClient staticClient = login(factory, new SocketClientInfo("static-1", "example", SocketClientType.staticClient, "static"), address + "example-password");
		// Registration comes before the dynamic login because that login's address is built from
		// the password this call returns.
		SocketClientInfo registered = server.registerDynmicClient("dynamic-1", "example", "dynamic");
		ISocketClient dynamicClient = login(factory, new SocketClientInfo("dynamic-1", "example", SocketClientType.dynmicClient, "dynamic"), address + registered.getPassword());

		for (int i = 1; i < args.length; i++) {
			staticClient.send(message(args[i]));
		}
		server.sendMessage("dynamic-1", message("to dynamic-1 only"));
		server.sendMessage(message("to all clients"));
		// await returns false if the count has not reached zero after ten seconds, which becomes
		// exit status 1.
		boolean done = clientMessages.await(10, TimeUnit.SECONDS);

		// TreeSet sorts the ids so the printed line is stable.
		System.out.println("server client ids: " + new TreeSet<String>(server.getClientIdSet()));
		staticClient.close();
		dynamicClient.close();
		System.exit(done ? 0 : 1);
	}

	/**
	 * Makes, wires and starts one client. A single Listener serves as both its message and event
	 * listener, and both are set before init.
	 */
	static ISocketClient login(ISocketFactory factory, SocketClientInfo info, String address) throws Exception {
		ISocketClient client = factory.createSocketClient(info, new SocketAddressInfo(address));
		Listener listener = new Listener(info.getClientId());
		client.setMessageListener(listener);
		client.setClientEventListener(listener);
		client.init();
		return client;
	}

	static GPIPMessage message(String text) {
		GPIPMessage message = new GPIPMessage();
		message.setMessageType(WORD);
		message.setMessageContent(text.getBytes(StandardCharsets.UTF_8));
		return message;
	}

	/** Prints what a server or a client is handed. */
	static class Listener implements IMessageListener, IServerEventListener, IClientEventListener {
		final String name;

		Listener(String name) {
			this.name = name;
		}

		public void onMessage(BusinessDealContext context, GPIPMessage message) {
			GPIPMessageHeader header = message.getMessageHeader();
			// Words are printed by whoever receives them. Anything else reaching a client is taken
			// as a reply, and its deal flag and request type are read from the headers. The server
			// prints nothing for such messages.
			if (WORD.equals(message.getMessageType())) {
				System.out.println(name + " received: " + new String(message.getMessageContent(), StandardCharsets.UTF_8));
			} else if (!name.equals("server")) {
				System.out.println(name + " got a reply: dealFlag=" + header.get(GPIPMessageHeader.Message_Deal_flag_Key)
						+ ", request type " + header.get(GPIPMessageHeader.Request_Message_Type));
			}
			// Every message a client listener gets counts down, whatever its type.
			if (!name.equals("server")) {
				clientMessages.countDown();
			}
		}

		/**
		 * This is the server-side login callback. The four-argument overload below belongs to the
		 * client role and does nothing here.
		 */
		public void onConnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote,
				BusinessDealContext context, GPIPMessage message) {
			System.out.println(name + ": " + info.getClientId() + " logged in as " + info.getClientType());
		}

		public void onConnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		}

		public void onDisconnected(String clientId, Integer channelId, SocketAddress local, SocketAddress remote) {
		}

		public void onDisconnected(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		}

		public void onClose(SocketClientInfo info, Integer channelId, SocketAddress local, SocketAddress remote) {
		}

		public void onHeartbeat(String clientId, String clientName, Integer channelId, SocketAddress local,
				SocketAddress remote, BusinessDealContext context, GPIPMessage message) {
		}

		public void performance(Logger logger) {
		}
	}
}
