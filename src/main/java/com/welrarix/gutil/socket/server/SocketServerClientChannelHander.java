/*
 * Tracks each server connection's lifecycle in the shared RoutingTable. On connect, it wraps the
 * channel in a ChannelProxy with the configured send buffer size and wait time, then registers it.
 * SocketServerHandler finds the channel later through that proxy and ignores messages from
 * channels without one. On disconnect and on close, it clears the routing entry by channel id,
 * logs the event and reports the result to the server event listener. A new instance is made for
 * each pipeline, so its fields hold only the limits passed in by the factory.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.net.SocketAddress;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * <pre>
 * ClassName:    SocketServerClientChannelHander
 * Description:  服务器客户端连接事件处理类
 * </pre>
 */
public class SocketServerClientChannelHander extends
        SimpleChannelUpstreamHandler {
    /**
     * 日志对象
     */
    private static final Logger logger = Logger
            .getLogger(SocketServerClientChannelHander.class);
    /**
     * 路由表对象
     */
    private RoutingTable routingTable;
    /**
     * 每个连接对应消息队列最大消息长度
     */
    private long maxSendMessageBufferSize;
    /**
     * 发送消息到达服务器队列等待最大时间
     */
    private long maxSendmessageWaitingTimeMS;
    /**
     * 服务器事件监听对象
     */
    private IServerEventListener eventListener;

    /**
     * <pre>
     * method name: SocketServerClientChannelHander
     * description: 构造
     * </pre>
     * @param eventListener
     * @param routingTable
     * @param maxSendMessageBufferSize
     * @param maxSendmessageWaitingTimeMS
     */
    public SocketServerClientChannelHander(
            IServerEventListener eventListener,
            RoutingTable routingTable,
            long maxSendMessageBufferSize,
            long maxSendmessageWaitingTimeMS) {
        // The two send limits are stored here and applied to every proxy this handler creates.
        this.routingTable = routingTable;
        this.maxSendMessageBufferSize = maxSendMessageBufferSize;
        this.maxSendmessageWaitingTimeMS = maxSendmessageWaitingTimeMS;
        this.eventListener = eventListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelConnected
     * (org.jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelConnected(ChannelHandlerContext ctx,
            ChannelStateEvent e) throws Exception {
        Channel clientChannel = e.getChannel();
        SocketAddress localAddress = clientChannel.getLocalAddress();
        SocketAddress remoteAddress = clientChannel.getRemoteAddress();
        Integer channelId = clientChannel.getId();
        // The proxy takes the channel together with its buffer size and wait time, so send limits
        // are set per connection when the channel connects.
        ChannelProxy clientChannelProxy = new ChannelProxy(
                clientChannel, this.maxSendMessageBufferSize,
                this.maxSendmessageWaitingTimeMS);
        // Registration happens before any message handling, so SocketServerHandler can find this
        // proxy by channel id.
        this.routingTable.addClientChannel(clientChannelProxy);
        StringBuilder strBuff = new StringBuilder();
        strBuff.append("channelConnected,channelId:");
        strBuff.append(channelId);
        strBuff.append(",localAddress:");
        strBuff.append(localAddress.toString());
        strBuff.append(",remoteAddress:");
        strBuff.append(remoteAddress.toString());
        logger.info(strBuff.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelDisconnected
     * (org.jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelDisconnected(ChannelHandlerContext ctx,
            ChannelStateEvent e) throws Exception {
        Channel channel = e.getChannel();
        Integer channelId = channel.getId();
        SocketAddress localAddress = channel.getLocalAddress();
        SocketAddress remoteAddress = channel.getRemoteAddress();
        // clearByChannelId returns the client id that was bound to the channel. The value is
        // passed to the listener below as it is, so a channel that never completed a connection
        // request is reported with whatever that call returns.
        String clientId = this.routingTable.clearByChannelId(channelId);
        StringBuilder msg = new StringBuilder();
        msg.append("channelDisconnected,channelId:");
        msg.append(channelId);
        msg.append(",localAddress:");
        msg.append(localAddress.toString());
        msg.append(",remoteAddress:");
        msg.append(remoteAddress.toString());
        // Disconnects are logged at error level, the same as closes.
        logger.error(msg.toString());
        // Netty raises channelClosed after channelDisconnected for a connected channel; that
        // handler clears again, and notifies only if its clearing still finds a client id.
        if (this.eventListener != null) {
            // Unlike channelClosed, this branch checks only for a listener. It does not check
            // whether a client id was found.
            this.eventListener.onDisconnected(clientId, channelId,
                    localAddress, remoteAddress);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#channelClosed
     * (org.jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ChannelStateEvent)
     */
    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        // The addresses are read from the channel before logging, so the log and the listener
        // report the endpoints the channel had.
        Channel channel = e.getChannel();
        Integer channelId = channel.getId();
        SocketAddress localAddress = channel.getLocalAddress();
        SocketAddress remoteAddress = channel.getRemoteAddress();
        StringBuilder msg = new StringBuilder();
        msg.append("channelClosed,channelId:");
        msg.append(channelId);
        msg.append(",localAddress:");
        msg.append(localAddress.toString());
        msg.append(",remoteAddress:");
        msg.append(remoteAddress.toString());
        logger.error(msg.toString());
        // This is the last state event for the channel, so the routing entry is cleared here even
        // if channelDisconnected already ran, which then has told the listener.
        String clientId = this.routingTable.clearByChannelId(channelId);
        // A null clientId means an earlier clear already removed the entry or the channel was
        // never bound. In either case no second notification is sent.
        if (this.eventListener != null && clientId != null) {
            this.eventListener.onDisconnected(clientId, channelId,
                    localAddress, remoteAddress);
        }
    }
}
