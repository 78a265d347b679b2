/*
 * Collects byte counts for requested and completed writes in two AtomicCountByte counters and
 * reports them on demand. Callers feed addWriteRequestedCount and addWriteCompleteSpeed as writes
 * happen. performance() logs both counter strings with the routing table's client count to the
 * performance.socket logger, then asks each known channel proxy to report its own figures.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.exports.beans.AtomicCountByte;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.util.Set;

import org.apache.log4j.Logger;

public class SocketServerWritePerformace {

    public static Logger logger = Logger
            .getLogger(SocketServerWritePerformace.class);

    private static Logger performanceLogger = Logger
            .getLogger("performance.socket");

    private final RoutingTable routingTable;

    private AtomicCountByte writeRequestedCount = new AtomicCountByte();

    private AtomicCountByte writeCompleteCount = new AtomicCountByte();

    public SocketServerWritePerformace(RoutingTable inner_routingTable) {
        this.routingTable = inner_routingTable;
    }

    public void addWriteRequestedCount(long writtenAmount) {
        this.writeRequestedCount.addCount(writtenAmount);
    }

    /**
     * Adds to the completed-write counter; it is the counterpart of addWriteRequestedCount.
     */
    public void addWriteCompleteSpeed(long writtenAmount) {
        this.writeCompleteCount.addCount(writtenAmount);
    }

    public void performance() {
        String performanceLogStr = "**************socketServer[" + routingTable.getClientSize() + "]**********\r\n";
        performanceLogStr += "socketServer writeRequested{" + writeRequestedCount.getCountStr() + "\r\n";
        performanceLogStr += "socketServer writeComplete {" + writeCompleteCount.getCountStr();
        performanceLogger.info(performanceLogStr);

        // 查询所有在线客户端信息
        Set<Integer> channelIdSet = routingTable.getChannelIdSet();
        if (channelIdSet == null) {
            return;
        }

        // The channel ids are a snapshot. A channel removed before its lookup returns null and is
        // skipped.
        for (Integer channelId : channelIdSet) {
            ChannelProxy channelProxy = routingTable.getChannelProxyByChannelId(channelId);
            if (channelProxy != null) {
                channelProxy.performance();
            }
        }

    }
}
