/*
 * Turns idle events into timeouts. Only channels the routing table knows are checked, and their
 * silence is measured from the proxy's last receive time, which ScketServerWaterControl stamps.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.timeout.IdleState;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * Sits after the IdleStateHandler. On a reader-idle event it clears and closes a channel that has
 * received nothing for more than ten heartbeat intervals, counted from its creation when it never
 * received anything.
 */
public class HeartbeatHandler extends IdleStateAwareChannelHandler {

    private static final Logger logger = Logger
            .getLogger(HeartbeatHandler.class);

    private final RoutingTable routingTable;

    private final long ten_heartbeatIntervalMs;

    public HeartbeatHandler(RoutingTable routingTable, int heartbeatIntervalSec) {
        this.routingTable = routingTable;
        // Computed once: 30 s gives 30 * 1000 * 10 = 300000 ms, and the 1000L keeps the product in
        // long.
        this.ten_heartbeatIntervalMs = heartbeatIntervalSec * 1000L * 10;
    }

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e)
            throws Exception {
        if (e.getState() == IdleState.READER_IDLE) {
            Integer channelId = e.getChannel().getId();
            ChannelProxy channelProxy = this.routingTable
                    .getChannelProxyByChannelId(channelId);
            // Channels without a proxy in the routing table are left alone.
            if (channelProxy != null) {
                // Taking the later of the two times measures a channel that never received
                // anything from its creation. For example, with a 30 s interval, a channel created
                // 310000 ms ago with nothing received exceeds 300000 and is cleared.
                long lastTime = Math.max(channelProxy.getLastMessageReceiveTime(),
                        channelProxy.getCreateTimeMs());
                long silentMs = System.currentTimeMillis() - lastTime;
                if (silentMs > this.ten_heartbeatIntervalMs) {
                    logger.error("channel timeOut (" + silentMs + "), will be cleared.channelId:"
                            + channelId + ",remoteAddress:" + channelProxy.getRemoteAddress());
                    this.routingTable.clearByChannelId(channelId);
                }
            }
        }
        // The idle event is always passed on, whether or not the channel was cleared.
        super.channelIdle(ctx, e);
    }
}
