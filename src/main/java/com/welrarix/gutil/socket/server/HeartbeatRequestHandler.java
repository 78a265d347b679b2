/*
 * Three checks decide whether it owns a message: the message is a decoded GPIPMessage, its type
 * maps to HeartbeatRequest, and its channel has both a client and a proxy in the routing table.
 * For those messages it stores a HeartbeatInfo on the client, runs the listener inside a
 * BusinessDealContext, and writes the reply through that context. The heartbeat then stops here
 * and is not sent upstream.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;
import com.welrarix.gutil.socket.server.beans.HeartbeatInfo;
import com.welrarix.gutil.socket.server.beans.SocketClient;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Server twin of the client's HeartbeatReplyHandler. It takes heartbeat requests from logged-in
 * channels, records them on the client, tells the listener and replies with the heartbeat number
 * and send time. Every other message passes upstream unchanged.
 */
public class HeartbeatRequestHandler extends SimpleChannelUpstreamHandler {

    private static final Logger logger = Logger
            .getLogger(HeartbeatRequestHandler.class);

    private final RoutingTable routingTable;

    private final IServerEventListener eventListener;

    private final MessageTypeFactory messageTypeFactory;

    public HeartbeatRequestHandler(RoutingTable routingTable,
            IServerEventListener eventListener,
            MessageTypeFactory messageTypeFactory) {
        this.routingTable = routingTable;
        this.eventListener = eventListener;
        this.messageTypeFactory = messageTypeFactory;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
            throws Exception {
        // Raw or foreign objects go on to later handlers.
        if (!(e.getMessage() instanceof GPIPMessage)) {
            ctx.sendUpstream(e);
            return;
        }
        GPIPMessage message = (GPIPMessage) e.getMessage();
        // If the factory returns null for an unknown code, the equals check below fails and the
        // message passes upstream.
        GPIPMessageType messageType = this.messageTypeFactory
                .getMessageType(message.getMessageType());
        Integer channelId = e.getChannel().getId();
        SocketClient socketClient = this.routingTable
                .getClientInfoByChannelId(channelId);
        IChannelProxy channelProxy = this.routingTable
                .getChannelProxyByChannelId(channelId);
        // Heartbeats of channels that have not logged in go on to SocketServerHandler, which
        // closes them.
        if (!GPIPMessageType.HeartbeatRequest.equals(messageType)
                || socketClient == null || channelProxy == null) {
            ctx.sendUpstream(e);
            return;
        }
        GPIPMessageHeader messageHeader = message.getMessageHeader();
        // Both headers are copied as received; if a client left one out, it is stored as null.
        String heartbeatNum = messageHeader.get(GPIPMessageHeader.Heartbeat_Num_Key);
        String sendTime = messageHeader.get(GPIPMessageHeader.Message_Send_Time_Key);
        HeartbeatInfo heartbeatInfo = new HeartbeatInfo();
        heartbeatInfo.setHeartbeatNum(heartbeatNum);
        heartbeatInfo.setHeartbeatSentTime(sendTime);
        // The receive time is the server's clock, while the sent time stays the client's own
        // string.
        heartbeatInfo.setHeartbeatReceiveTime(new Date());
        socketClient.setLastHeartbeatInfo(heartbeatInfo);

        // The request's ids go into the context so the reply can name the request it answers.
        BusinessDealContext businessDealContext = new BusinessDealContext(
                channelProxy, message.getMessageId(),
                message.getOriginalMessageId());
        businessDealContext.setRequestMessageType(messageType);
        // The ms time only shows in the context's toString. The ns time gives the elapsed ms
        // written into the reply.
        businessDealContext.setDealBeginTimeMS(System.currentTimeMillis());
        businessDealContext.setDealBeginTimeNS(System.nanoTime());
        SocketClientInfo socketClientInfo = socketClient.getSocketClientInfo();
        // A listener exception is caught so the heartbeat is still answered, then with deal flag
        // false and the exception's message as the error.
        try {
            this.eventListener.onHeartbeat(socketClientInfo.getClientId(),
                    socketClientInfo.getClientName(), channelId,
                    channelProxy.getLocalAddress(),
                    channelProxy.getRemoteAddress(), businessDealContext,
                    message);
            businessDealContext.setDealFlag(true);
        } catch (Exception exception) {
            businessDealContext.setDealFlag(false);
            businessDealContext.setDealError(exception.getMessage());
            logger.error("server onHeartbeat exception!{" + businessDealContext + "}", exception);
        }
        try {
            Map<String, String> replyMessageHeader = businessDealContext
                    .getCustomMessageHeader();
            // These puts come after the listener ran, so they overwrite any heartbeat number or
            // send time a listener set in the custom headers. sendReplyMessage then adds the
            // standard keys on top of them.
            replyMessageHeader.put(GPIPMessageHeader.Heartbeat_Num_Key, heartbeatNum);
            replyMessageHeader.put(GPIPMessageHeader.Message_Send_Time_Key, sendTime);
            // Nothing is sent upstream after the reply, so later handlers never see a heartbeat
            // from a logged-in channel.
            businessDealContext.sendReplyMessage();
        } catch (Exception exception) {
            // A failed write is only logged; the exception does not leave this method.
            logger.error("server send heartbeat replyMessage exception!{" + businessDealContext + "}", exception);
        }
    }
}
