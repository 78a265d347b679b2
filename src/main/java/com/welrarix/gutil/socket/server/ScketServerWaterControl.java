/*
 * Works in both directions of the pipeline. Writes are counted after they have been passed on.
 * Each received event first stamps the channel's proxy with the current time and then goes
 * upstream. Counts go to a write-performance object owned by this handler and, when the routing
 * table has a proxy for the channel, to that proxy too. ClientCheckThread reads them through
 * performance each interval.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * Server twin of ScketClientWaterControl, one instance shared by every channel. It counts written
 * bytes for the whole server and on the channel's proxy, and stamps the proxy's last receive time.
 */
public class ScketServerWaterControl extends SimpleChannelHandler {

    private static final Logger logger = Logger
            .getLogger(ScketServerWaterControl.class);

    private final RoutingTable routingTable;

    private final SocketServerWritePerformace socketServerWritePerformace;

    public ScketServerWaterControl(RoutingTable routingTable) {
        this.routingTable = routingTable;
        this.socketServerWritePerformace = new SocketServerWritePerformace(routingTable);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
            throws Exception {
        try {
            // The write is passed on first; if that throws, nothing is counted and the exception
            // is logged and rethrown.
            super.writeRequested(ctx, e);
            Object message_object = e.getMessage();
            if (message_object instanceof ChannelBuffer) {
                // Only ChannelBuffer writes are counted, by the bytes still readable at request
                // time; other message objects add nothing here.
                int writtenAmount = ((ChannelBuffer) message_object).readableBytes();
                this.socketServerWritePerformace.addWriteRequestedCount(writtenAmount);
                ChannelProxy channelProxy = this.routingTable
                        .getChannelProxyByChannelId(e.getChannel().getId());
                // A channel without a proxy still adds to the server totals.
                if (channelProxy != null) {
                    channelProxy.addWriteRequested(writtenAmount);
                }
            }
        } catch (Exception exception) {
            logger.error("ScketServerWaterControl writeRequested exception!remoteAddress:"
                    + e.getChannel().getRemoteAddress(), exception);
            throw exception;
        }
    }

    @Override
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e)
            throws Exception {
        try {
            super.writeComplete(ctx, e);
            // The amount comes from the completion event rather than from the buffer.
            long writtenAmount = e.getWrittenAmount();
            this.socketServerWritePerformace.addWriteCompleteSpeed(writtenAmount);
            ChannelProxy channelProxy = this.routingTable
                    .getChannelProxyByChannelId(e.getChannel().getId());
            if (channelProxy != null) {
                channelProxy.addWriteCompleteSpeed(writtenAmount);
            }
        } catch (Exception exception) {
            logger.error("ScketServerWaterControl writeComplete exception!remoteAddress:"
                    + e.getChannel().getRemoteAddress(), exception);
            throw exception;
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
            throws Exception {
        ChannelProxy channelProxy = this.routingTable
                .getChannelProxyByChannelId(e.getChannel().getId());
        if (channelProxy != null) {
            // Stamped before super passes the event on, so handlers after this one see the new
            // time; HeartbeatHandler's silence check reads it.
            channelProxy.setLastMessageReceiveTime(System.currentTimeMillis());
        }
        super.messageReceived(ctx, e);
    }

    /**
     * Logs the server's totals and each channel's figures to the "performance.socket" logger.
     */
    public void performance() {
        this.socketServerWritePerformace.performance();
    }
}
