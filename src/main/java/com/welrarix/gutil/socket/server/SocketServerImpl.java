/*
 * Runs a Netty TCP server and delivers messages to connected clients, looked up by client id. The
 * constructor fixes the server name and heartbeat interval and creates the RoutingTable.
 * setMessageListener and setEventListener must then be called before init, which builds the boss
 * and worker pools, a timer and a ServerChannelPipelineFactoryImpl, binds the address and starts a
 * ClientCheckThread. The pipeline factory, the check thread and the send and close methods here
 * all share the same RoutingTable. Each send resolves a SocketClient, takes its IChannelProxy and
 * writes the message through it.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.ISocketServer;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.MemoryPoolExecutorConfig;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;
import com.welrarix.gutil.socket.server.beans.SocketClient;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class SocketServerImpl implements ISocketServer {
    public static Logger logger = Logger
            .getLogger(SocketServerImpl.class);
    private final String serverName;
    private final MessageTypeFactory messageTypeFactory;
    private IMessageListener messageListener;
    private IServerEventListener eventListener;
    /**
     * Shared with the pipeline factory and the check thread started in init; every client lookup
     * in this class goes through it.
     */
    private RoutingTable routingTable;
    /**
     * Never below 30 (see the constructor); the routing table and the pipeline factory get this
     * same value.
     */
    private final int heartbeatIntervalSec;

    private final SocketAddressInfo socketServerAddress;

    private final MemoryPoolExecutorConfig memoryPoolExecutorConfig;

    public SocketServerImpl(final MessageTypeFactory messageTypeFactory, final SocketAddressInfo inner_socketServerAddress, final int inner_heartbeatIntervalSec, final MemoryPoolExecutorConfig inner_memoryPoolExecutorConfig) {
        // Built from the ip and port of the address info, as socketServer(ip:port), and handed to
        // the pipeline factory in init.
        this.serverName = "socketServer(" +
                inner_socketServerAddress.getIp() + ":" +
                inner_socketServerAddress.getPort() + ")";
        this.messageTypeFactory = messageTypeFactory;
        this.socketServerAddress = inner_socketServerAddress;

        // Values of 30 or less become 30: an argument of 10 gives 30, 30 stays 30, and 45 stays
        // 45.
        if (inner_heartbeatIntervalSec > 30) {
            this.heartbeatIntervalSec = inner_heartbeatIntervalSec;
        } else
            this.heartbeatIntervalSec = 30;// 不超过30秒时取30秒

        this.memoryPoolExecutorConfig = inner_memoryPoolExecutorConfig;

        // The routing table gets the clamped interval, not the raw argument, together with the
        // password from the address info.
        this.routingTable = new RoutingTable(this.heartbeatIntervalSec, inner_socketServerAddress.getPassword());
    }

    /**
     * Both listeners are checked before any thread pool, timer or channel exists, so a missing
     * listener throws without leaving resources behind. Each successful call binds the address and
     * starts a new check thread.
     */
    @Override
    public void init() throws Exception {
        if (this.messageListener == null) {
            throw new Exception("messageListener is null.");
        }
        if (this.eventListener == null) {
            throw new Exception("eventListener is null.");
        }

        ExecutorService bossExecutorService = Executors.newCachedThreadPool();// 处理接收连接的线程池
        ExecutorService workerExecutorService = Executors.newCachedThreadPool();// 实现业务的线程池
        NioServerSocketChannelFactory nioServerSocketChannelFactory = new NioServerSocketChannelFactory(bossExecutorService, workerExecutorService);
        ServerBootstrap bootstrap = new ServerBootstrap(nioServerSocketChannelFactory);
        // The timer is held in a local here, so the failure path below can stop it.
        Timer timer = new HashedWheelTimer();
        // Set up the default event pipeline.
        ServerChannelPipelineFactoryImpl serverChannelPipelineFactoryImpl = new ServerChannelPipelineFactoryImpl(
                this.serverName,
                this.routingTable,
                this.messageListener,
                this.eventListener,
                this.messageTypeFactory,
                timer,
                this.heartbeatIntervalSec, memoryPoolExecutorConfig);
        bootstrap.setPipelineFactory(serverChannelPipelineFactoryImpl);

        // Bind and start to accept incoming connections.
        bootstrap.setOption("child.tcpNoDelay", true);
        // The child. prefix applies these options to each accepted connection, not to the
        // listening socket: Nagle's algorithm is turned off and TCP keepalive is on.
        bootstrap.setOption("child.keepAlive", true);

        try {
            bootstrap.bind(this.socketServerAddress.toSocketSddress());
        } catch (Exception e) {
            // A failed bind releases both thread pools, the channel factory and the timer.
            bootstrap.releaseExternalResources();
            timer.stop();
            throw e;
        }

        // The check thread starts only after a successful bind. It gets the same routing table and
        // the water control object created by the pipeline factory.
        ScketServerWaterControl scketServerWaterControl = serverChannelPipelineFactoryImpl.getScketServerWaterControl();
        ClientCheckThread clientCheckThread = new ClientCheckThread(this.routingTable, scketServerWaterControl);
        clientCheckThread.start();
    }

    /**
     * Delegates to the routing table and returns its SocketClientInfo unchanged.
     */
    @Override
    public SocketClientInfo registerDynmicClient(final String clientId, String clientGroupId, String clientName) throws Exception {
        return routingTable.addDynmicClient(clientId, clientGroupId, clientName);
    }

    /**
     * Unlike the set-based overload, an unknown client or a client with no channel is an error
     * here: both cases throw instead of being logged and skipped.
     */
    @Override
    public void sendMessage(String clientId, GPIPMessage message) throws Exception {

        SocketClient socketClient = routingTable.getClientInfoByClientId(clientId);
        if (socketClient == null) {
            throw new Exception(" client is null,clientId:" + clientId);
        }
        IChannelProxy channelProxy = socketClient.getChannelProxy();
        if (channelProxy == null) {
            throw new Exception(" client channel is null,clientId:" + clientId);
        }

        channelProxy.write(message);
    }

    @Override
    public void setMessageListener(IMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void setEventListener(IServerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Writes to every channel proxy the routing table returns. A null list is only logged.
     */
    @Override
    public void sendMessage(GPIPMessage message) throws Exception {
        List<ChannelProxy> channelProxyList = routingTable.getAllClientChannelProxy();
        if (channelProxyList == null) {
            logger.error("socket client list is null.");
            return;
        }
        for (IChannelProxy channelProxy : channelProxyList) {
            channelProxy.write(message);
        }
    }

    @Override
    public void sendMessage(Set<String> clientIdSet, GPIPMessage message) throws Exception {
        // The message id is read first and used only in log text, so message must be non-null even
        // when clientIdSet is null.
        String messageId = message.getMessageId();
        if (clientIdSet == null) {
            logger.warn("socket client list is null!messageId:" + messageId);
            return;
        }

        if (clientIdSet.size() == 0) {
            return;
        }

        // Unknown ids and clients without a channel are logged and skipped rather than thrown, so
        // the remaining ids are still tried.
        for (String clientId : clientIdSet) {
            SocketClient socketClient = routingTable.getClientInfoByClientId(clientId);
            if (socketClient == null) {
                logger.warn("routingTable.getClientInfoByClientId return null!messageId:" + messageId + ",clientId:" + clientId);
                continue;
            }
            IChannelProxy channelProxy = socketClient.getChannelProxy();
            if (channelProxy == null) {
                logger.warn("socket client channelProxy return null!messageId:" + messageId + ",clientId:" + clientId);
                continue;
            }
            channelProxy.write(message);
        }
    }

    /**
     * Does nothing when the id is unknown or the client has no channel; only an existing proxy is
     * closed.
     */
    @Override
    public void closeConnectByClientId(String clientId) {
        SocketClient socketClient = this.routingTable.getClientInfoByClientId(clientId);
        IChannelProxy channelProxy = null;
        if (socketClient != null) {
            channelProxy = socketClient.getChannelProxy();
        }
        if (channelProxy != null) {
            channelProxy.close();
        }
    }

    @Override
    public Set<String> getClientIdSet() {
        return routingTable.getClientIdSet();
    }

}
