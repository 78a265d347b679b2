/*
 * Builds a new Netty pipeline for each accepted server connection. The constructor runs once and
 * creates the objects that every pipeline shares: the optional ExecutionHandler with its ordered
 * thread pool, and a single ScketServerWaterControl. getPipeline then creates new per-connection
 * handlers, so state in those handlers stays with one channel. All handlers share the same
 * RoutingTable, which carries channel and client mappings from the connection handler to the
 * heartbeat and request handlers. Upstream events pass through the handlers in the order they are
 * added, ending at SocketServerHandler.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.code.GPIPDecoder;
import com.welrarix.gutil.socket.code.GPIPEncoder;
import com.welrarix.gutil.socket.code.GPIPFullPacket;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.MemoryPoolExecutorConfig;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.timeout.IdleStateHandler;
import org.jboss.netty.util.Timer;

/**
 * <pre>
 * Description: 服务端通道管道工厂实现类
 * </pre>
 */
public class ServerChannelPipelineFactoryImpl implements ChannelPipelineFactory {
    /**
     * 路由表对象
     */
    private RoutingTable routingTable;
    /**
     * 消息监听对象
     */
    private IMessageListener messageListener;
    /**
     * 服务器事件监听对象
     */
    private IServerEventListener eventListener;
    /**
     * 消息类型工厂对象
     */
    private MessageTypeFactory messageTypeFactory;
    /**
     * 服务器水位控制对象
     */
    private final ScketServerWaterControl scketServerWaterControl;
    /**
     * 超时时间管理计时器
     */
    private final Timer timer;
    /**
     * 心跳间隔，单位为秒。
     */
    private final int heartbeatIntervalSec;
    /**
     * 内存池线程组执行操作
     */
    private ExecutionHandler executionHandler;
    /**
     * 服务器名称
     */
    private final String serverName;
    /**
     * 内存线程池执行对象
     */
    private final MemoryPoolExecutorConfig memoryPoolExecutorConfig;

    /**
     * <pre>
     * method name: ServerChannelPipelineFactoryImpl
     * description: 构造。
     * </pre>
     * @param serverName
     * @param routingTable
     * @param messageListener
     * @param eventListener
     * @param messageTypeFactory
     * @param timer
     * @param heartbeatIntervalSec
     * @param memoryPoolExecutorConfig
     */
    public ServerChannelPipelineFactoryImpl(
            String serverName,
            RoutingTable routingTable,
            IMessageListener messageListener,
            IServerEventListener eventListener,
            MessageTypeFactory messageTypeFactory,
            Timer timer,
            int heartbeatIntervalSec,
            MemoryPoolExecutorConfig memoryPoolExecutorConfig) {
        this.serverName = serverName;
        this.routingTable = routingTable;
        this.messageListener = messageListener;
        this.messageTypeFactory = messageTypeFactory;
        this.timer = timer;
        this.heartbeatIntervalSec = heartbeatIntervalSec;
        this.eventListener = eventListener;
        this.memoryPoolExecutorConfig = memoryPoolExecutorConfig;
        // The thread pool is optional. When no config is given, executionHandler stays null and
        // every later handler runs on the Netty I/O thread that read the data.
        if (this.memoryPoolExecutorConfig != null) {
            // Netty's ordered executor keeps the events of one channel in sequence while different
            // channels run in parallel. Its limits are the core thread count and byte caps on
            // queued events, one cap per channel and one for the whole pool.
            OrderedMemoryAwareThreadPoolExecutor orderedMemoryAwareThreadPoolExecutor = new OrderedMemoryAwareThreadPoolExecutor(
                    this.memoryPoolExecutorConfig.getCorePoolSize(),
                    this.memoryPoolExecutorConfig
                            .getMaxMessageSizePerChannel(),
                    this.memoryPoolExecutorConfig.getMaxTotalMessageSize());
            // This one ExecutionHandler instance is added to every pipeline, so all connections
            // share one thread pool.
            this.executionHandler = new ExecutionHandler(
                    orderedMemoryAwareThreadPoolExecutor);
        }
        // Every pipeline gets this same instance, and getScketServerWaterControl returns it, so
        // callers see the state built from all connections.
        scketServerWaterControl = new ScketServerWaterControl(routingTable);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.ChannelPipelineFactory#getPipeline()
     */
    @Override
    public ChannelPipeline getPipeline() {
        // Each value defaults to 1000 when there is no executor config; the second one is in
        // milliseconds. These are the send limits for each connection's ChannelProxy.
        long maxSendMessageBufferSize = 1000;
        long maxSendmessageWaitingTimeMS = 1000;
        if (memoryPoolExecutorConfig != null) {
            maxSendMessageBufferSize = memoryPoolExecutorConfig
                    .getMaxSendMessageBufferSize();
            maxSendmessageWaitingTimeMS = memoryPoolExecutorConfig
                    .getMaxSendmessageWaitingTimeMS();
        }
        // on connected and disConnected handler
        final SocketServerClientChannelHander socketServerClientChannelHander = new SocketServerClientChannelHander(
                eventListener, routingTable, maxSendMessageBufferSize,
                maxSendmessageWaitingTimeMS);
        // handler
        final ChannelPipeline pipeline = Channels.pipeline();
        // The executor goes first so that all later upstream handlers, including the listener
        // callbacks, run on pool threads instead of the I/O thread.
        if (this.executionHandler != null) {
            pipeline.addLast("executor", this.executionHandler);
        }
        pipeline.addLast("clientChannel", socketServerClientChannelHander);
        // The water control handler is one shared instance, so it must work for many channels at
        // once.
        pipeline.addLast("waterControl", this.scketServerWaterControl);
        // The framing, encoding and decoding handlers are created new for each pipeline rather
        // than shared.
        pipeline.addLast("GPIPFullPacket", new GPIPFullPacket());
        pipeline.addLast("encode", new GPIPEncoder());
        pipeline.addLast("decode", new GPIPDecoder());
        // timeout handler
        pipeline.addLast("timeout", new IdleStateHandler(this.timer,
                this.heartbeatIntervalSec, this.heartbeatIntervalSec, 0));
        // The IdleStateHandler above uses heartbeatIntervalSec for both the reader and writer idle
        // times, and 0 turns off the all-idle check. The heartbeat handler comes after it so it
        // receives those idle events.
        pipeline.addLast("heartbeat", new HeartbeatHandler(this.routingTable,
                this.heartbeatIntervalSec));
        final HeartbeatRequestHandler heartbeatReplyHandler = new HeartbeatRequestHandler(
                this.routingTable, this.eventListener, this.messageTypeFactory);
        pipeline.addLast("heartbeatReply", heartbeatReplyHandler);
        SocketServerHandler socketServerHandler = new SocketServerHandler(
                serverName, this.routingTable, this.messageListener,
                this.eventListener, this.messageTypeFactory);
        // The request handler is last, so it only sees events that the heartbeat handlers pass
        // upstream.
        pipeline.addLast("handler", socketServerHandler);
        return pipeline;
    }

    /**
     * <pre>
     * method name: getScketServerWaterControl
     * description: get tcp server water control object。
     * </pre>
     * @return
     */
    public ScketServerWaterControl getScketServerWaterControl() {
        // Returns the same instance that is placed in every pipeline.
        return scketServerWaterControl;
    }

}
