/*
 * Runs forever and sleeps first, so the first sweep comes one interval after start. The routing
 * table does the clearing and returns the ids it removed. The shared water control prints the
 * write totals.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Started by SocketServerImpl.init. Every heartbeat interval it clears the channels that never
 * logged in and logs the server's write figures.
 */
public class ClientCheckThread extends Thread {

    private static final Logger logger = Logger
            .getLogger(ClientCheckThread.class);

    private final RoutingTable routingTable;

    private final ScketServerWaterControl scketServerWaterControl;

    public ClientCheckThread(RoutingTable routingTable,
            ScketServerWaterControl scketServerWaterControl) {
        super("ClientCheckThread");
        this.routingTable = routingTable;
        this.scketServerWaterControl = scketServerWaterControl;
    }

    @Override
    public void run() {
        // Seconds become ms in long arithmetic; for example, 30 gives 30000.
        long heartbeatInterval = this.routingTable.getHeartbeatIntervalSec() * 1000L;
        while (true) {
            // Any exception, including an interrupt of the sleep, is logged and the loop goes on,
            // so this thread has no stopping path.
            try {
                Thread.sleep(heartbeatInterval);
                Set<Integer> channelIdSet = this.routingTable
                        .clearUnassociatedChannelIdSet();
                if (!channelIdSet.isEmpty()) {
                    logger.error("unassociated channels cleared:" + channelIdSet);
                }
                this.scketServerWaterControl.performance();
            } catch (Exception e) {
                logger.error("ClientCheckThread run Exception", e);
            }
        }
    }
}
