/*
 * Final upstream handler, which dispatches each decoded GPIPMessage by its message type. A
 * connection request checks the client's password and binds its client id to the channel in the
 * RoutingTable. A disconnection message notifies the event listener and closes the channel. Any
 * other type is handed to the message listener, but only when the channel already has a bound
 * client. Each message gets a new BusinessDealContext that carries the channel proxy, the message
 * ids, timings, outcome and reply headers. A reply is sent from that context depending on the
 * type's reply flag and whether handling failed.
 */
package com.welrarix.gutil.socket.server;

import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientType;
import com.welrarix.gutil.socket.exports.listener.BusinessDealContext;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;
import com.welrarix.gutil.socket.exports.listener.IServerEventListener;
import com.welrarix.gutil.socket.server.beans.SocketClient;
import com.welrarix.gutil.socket.server.data.RoutingTable;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * <pre>
 * Description: 服务端SocketServerHandler
 * </pre>
 */
public class SocketServerHandler extends SimpleChannelUpstreamHandler {
    /**
     * 日志对象
     */
    private static final Logger logger = Logger
            .getLogger(SocketServerHandler.class);
    /**
     * 路由对象
     */
    private RoutingTable routingTable;
    /**
     * 消息监听对象
     */
    private IMessageListener messageListener;
    /**
     * 服务器事件监听对象
     */
    private IServerEventListener serverEventListener;
    /**
     * 消息类型工厂对象
     */
    private MessageTypeFactory messageTypeFactory;
    /**
     * 服务器名称
     */
    private final String serverName;

    /**
     * <pre>
     * method name: SocketServerHandler
     * description: 构造。
     * </pre>
     * @param serverName
     * @param routingTable
     * @param messageListener
     * @param serverEventListener
     * @param messageTypeFactory
     */
    public SocketServerHandler(
            String serverName,
            RoutingTable routingTable,
            IMessageListener messageListener,
            IServerEventListener serverEventListener,
            MessageTypeFactory messageTypeFactory) {
        this.serverName = serverName;
        this.routingTable = routingTable;
        this.messageListener = messageListener;
        this.serverEventListener = serverEventListener;
        this.messageTypeFactory = messageTypeFactory;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        logger.debug("receive one message");
        try {
            // Objects that are not GPIPMessage are dropped silently. No reply is sent and the
            // channel stays open.
            if (!(e.getMessage() instanceof GPIPMessage)) {
                return;
            }
            final Channel channel = ctx.getChannel();
            final Integer clientChannelId = channel.getId();
            // A channel with no proxy was never registered by the connection handler, so its
            // message is ignored.
            IChannelProxy channelProxy = this.routingTable
                    .getChannelProxyByChannelId(clientChannelId);
            if (channelProxy == null) {
                return;
            }
            // The proxy's client id and group are refreshed from the routing table on every
            // message. For a channel with no bound client, socketClient is null and the proxy
            // keeps its previous values.
            SocketClient socketClient = this.routingTable
                    .getClientInfoByChannelId(clientChannelId);
            if (socketClient != null) {
                channelProxy.setClientId(socketClient.getSocketClientInfo()
                        .getClientId());
                channelProxy.setClientGroupId(socketClient
                        .getSocketClientInfo().getClientGroupId());
            }
            GPIPMessage message = (GPIPMessage) e.getMessage();
            final String requestMessageTypeCode = message.getMessageType();
            final String requestMessageId = message.getMessageId();
            final String originalMessageId = message.getOriginalMessageId();
            // The context is created new for each message, so one message's outcome, error and
            // reply headers never carry over to the next.
            final BusinessDealContext businessDealContext = new BusinessDealContext(
                    channelProxy, requestMessageId, originalMessageId);
            // The factory may return null for an unknown code. The equals calls below are made on
            // the constants, so a null type just falls through to the business branch. For a bound
            // client, businessDeal then throws and the outer catch logs it.
            final GPIPMessageType requestMessageType = this.messageTypeFactory
                    .getMessageType(requestMessageTypeCode);
            // 连接管理
            if (GPIPMessageType.ConnectionRequest.equals(requestMessageType)) {
                // This branch runs even when the channel already has a bound client, so a repeated
                // connection request goes through authentication again.
                dealConnectionRequest(businessDealContext, clientChannelId,
                        message, requestMessageId, requestMessageType);
            }
            // 断开连接
            else if (GPIPMessageType.Disconnection.equals(requestMessageType)) {
                // The listener is told before closing. The close then fires the disconnect event in
                // SocketServerClientChannelHander, which notifies it again.
                if (socketClient != null) {
                    // The client id is passed only when the channel is bound. An unbound channel
                    // is reported with a null client id but still gets closed.
                    this.serverEventListener.onDisconnected(
                            socketClient.getSocketClientInfo().getClientId(),
                            channel.getId(), channel.getLocalAddress(),
                            channel.getRemoteAddress());
                } else {
                    this.serverEventListener.onDisconnected(null,
                            channel.getId(), channel.getLocalAddress(),
                            channel.getRemoteAddress());
                }
                // No reply is sent for a disconnection. The close triggers the channel events that
                // clear the routing entry.
                ctx.getChannel().close();
                return;
            }
            // 业务处理
            else {
                if (socketClient == null) {
                    // 未完成连接认证的通道不处理业务消息
                    logger.error("message received before connection request,channelId:"
                            + clientChannelId);
                    // Closing through the proxy ends an unauthenticated channel on its first
                    // business message. The message listener never sees it.
                    channelProxy.close();
                    return;
                }
                businessDeal(businessDealContext, message, requestMessageId,
                        requestMessageType);
            }
        } catch (Exception e1) {
            // Every exception raised while handling is logged and swallowed here. Such failures
            // never reach exceptionCaught and do not close the channel.
            logger.error("server messageReceived exceptiong", e1);
        }
    }

    /**
     * <pre>
     * method name: dealConnectionRequest
     * description: 处理通道的连接请求
     * </pre>
     * @param businessDealContext
     * @param clientChannelId
     * @param message
     * @param requestMessageId
     * @param requestMessageType
     * @throws Exception
     */
    private void dealConnectionRequest(
            BusinessDealContext businessDealContext, Integer clientChannelId,
            GPIPMessage message, String requestMessageId,
            GPIPMessageType requestMessageType) throws Exception {
        // Client type matching ignores case, but password matching is exact. A request without a
        // client type header is treated as a non-static client.
        try {
            // Any of these header values may be absent. A missing password always fails the checks
            // below, because each check tests for null first.
            GPIPMessageHeader messageHeader = message.getMessageHeader();
            String clientId = messageHeader
                    .get(GPIPMessageHeader.Client_Id_Key);
            String clientGroup = messageHeader
                    .get(GPIPMessageHeader.Client_Group_Key);
            String clientName = messageHeader
                    .get(GPIPMessageHeader.Client_Name_Key);
            String clientType = messageHeader
                    .get(GPIPMessageHeader.Client_Type_Key);
            // A non-static client must have been registered under the id its request carries.
            SocketClient socketClient = this.routingTable
                    .getClientInfoByClientId(clientId);
            // 公用密码用来认证客户端连接
            String clientPassword = messageHeader
                    .get(GPIPMessageHeader.Client_Password_Key);
            // 静态客户端类型
            if (SocketClientType.staticClient.name().equalsIgnoreCase(clientType)) {
                // Static clients are checked against the one shared password from the routing
                // table. Only on a match is the client registered under the id from its own
                // request.
                if (clientPassword != null
                        && clientPassword.equals(this.routingTable
                                .getStaticPassword())) {
                    socketClient = routingTable.addStaticClient(clientId,
                            clientGroup, clientName);
                    SocketClientInfo socketClientInfo = socketClient
                            .getSocketClientInfo();
                    // Binding the client id to this channel id lets later messages on this channel
                    // find the client in messageReceived.
                    this.routingTable.addClientChannelMapping(
                            socketClientInfo.getClientId(), clientChannelId);
                    IChannelProxy channelProxy = businessDealContext
                            .getChannelProxy();
                    channelProxy.setClientId(socketClientInfo.getClientId());
                    // The group stored on the proxy is taken from the request header, not from the
                    // stored client info.
                    channelProxy.setClientGroupId(clientGroup);
                    socketClient.setChannelProxy(channelProxy);
                    onConnected(businessDealContext, socketClient, message,
                            requestMessageId, requestMessageType);
                } else {
                    // 静态客户端密码认证失败时断开连接
                    businessDealContext.getChannelProxy().close();
                }
                // This return stops the static path from going on to the non-static checks below.
                // It applies on both success and failure.
                return;
            } else {
                // 非静态客户端使用已登记客户端的密码认证连接
                if (socketClient != null) {
                    // 客户端消息携带的密码与已登记的密码一致时允许连接
                    if (clientPassword != null
                            && clientPassword.equals(socketClient
                                    .getSocketClientInfo().getPassword())) {
                        // A non-static client passes only if its id was registered beforehand and
                        // the request's password exactly matches the stored one.
                        SocketClientInfo socketClientInfo = socketClient
                                .getSocketClientInfo();
                        this.routingTable.addClientChannelMapping(
                                socketClientInfo.getClientId(),
                                clientChannelId);
                        IChannelProxy channelProxy = businessDealContext
                                .getChannelProxy();
                        channelProxy
                                .setClientId(socketClientInfo.getClientId());
                        channelProxy.setClientGroupId(clientGroup);
                        socketClient.setChannelProxy(businessDealContext
                                .getChannelProxy());
                        // onConnected later writes these same two keys again and adds the client
                        // group.
                        Map<String, String> replyMessageHeader = businessDealContext
                                .getCustomMessageHeader();
                        replyMessageHeader
                                .put(GPIPMessageHeader.Client_Heartbeat_Interval_Second_Key,
                                        String.valueOf(this.routingTable
                                                .getHeartbeatIntervalSec()));
                        replyMessageHeader.put(
                                GPIPMessageHeader.Client_Id_Key,
                                socketClient.getSocketClientInfo()
                                        .getClientId());
                        onConnected(businessDealContext, socketClient, message,
                                requestMessageId, requestMessageType);
                    } else {
                        // 密码认证失败时断开连接
                        businessDealContext.getChannelProxy().close();
                    }
                } else {
                    // No client is registered under this id, so the request is refused by closing
                    // the channel.
                    businessDealContext.getChannelProxy().close();
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged, so messageReceived's catch logs it and the
            // channel stays open.
            throw e;
        }
    }

    /**
     * <pre>
     * method name: businessDeal
     * description: 处理业务
     * </pre>
     * @param businessDealContext
     * @param message
     * @param requestMessageId
     * @param requestMessageType
     * @throws Exception
     */
    private void businessDeal(BusinessDealContext businessDealContext,
            GPIPMessage message, String requestMessageId,
            GPIPMessageType requestMessageType) throws Exception {
        // A null message is ignored without any reply.
        if (message == null) {
            return;
        }
        final String messageType = message.getMessageType();
        // An unknown type throws before the context is filled in. messageReceived logs the
        // exception, and no reply is sent.
        if (requestMessageType == null) {
            throw new Exception("requestMessageType is null.messageType:"
                    + messageType);
        } else {
            boolean dealFlag = false;
            try {
                businessDealContext.setRequestMessageType(requestMessageType);
                // Both the wall-clock time and nanoTime are recorded before the listener runs. The
                // context can then report start time and elapsed time for this message.
                long dealBeginTimeMS = System.currentTimeMillis();
                businessDealContext.setDealBeginTimeMS(dealBeginTimeMS);
                long dealBeginTimeNS = System.nanoTime();
                businessDealContext.setDealBeginTimeNS(dealBeginTimeNS);
                // The listener fills the context and may add reply data. Any exception it throws
                // is turned into a failed outcome below rather than passed upward.
                this.messageListener.onMessage(businessDealContext, message);
                businessDealContext.setDealFlag(true);
                dealFlag = true;
            } catch (Exception exception) {
                // On failure, the exception's message becomes the deal error carried by the
                // context, and so by any reply sent from it.
                dealFlag = false;
                businessDealContext.setDealFlag(false);
                String dealError = exception.getMessage();
                businessDealContext.setDealError(dealError);
                StringBuilder msg = new StringBuilder();
                msg.append("serverName:");
                msg.append(this.serverName);
                msg.append(";messageType:");
                msg.append(messageType);
                msg.append(";");
                msg.append("{");
                msg.append(businessDealContext);
                msg.append("}");
                logger.error(msg.toString(), exception);
            } finally {
                // Every handled message is logged at info level with its context, whether it
                // succeeded or failed.
                logger.info("serverName:" + this.serverName + ";" + "messageType:"
                        + messageType + ";" + "{" + businessDealContext + "}");
            }
            // A reply goes out when the type asks for one or when handling failed. For example, a
            // type with no reply flag whose listener throws still gets a failure reply, while the
            // same type handled successfully gets none.
            if (requestMessageType.isNeedReplyFlag() || !dealFlag) {
                businessDealContext.sendReplyMessage();
            }
        }
    }

    /**
     * Reports a newly bound client to the event listener and, when the type asks for it, sends the
     * connection reply. It is called from both the static and non-static paths after the routing
     * mapping and the proxy are set.
     */
    private void onConnected(BusinessDealContext businessDealContext,
            SocketClient socketClient, GPIPMessage message,
            String requestMessageId, GPIPMessageType requestMessageType) {
        // The type and start times are recorded in the same way as businessDeal does, so the
        // connection reply carries the same timing fields.
        businessDealContext.setRequestMessageType(requestMessageType);
        long dealBeginTimeMS = System.currentTimeMillis();
        businessDealContext.setDealBeginTimeMS(dealBeginTimeMS);
        long dealBeginTimeNS = System.nanoTime();
        businessDealContext.setDealBeginTimeNS(dealBeginTimeNS);
        try {
            // The listener receives the channel id and addresses from the proxy that was just set
            // on the client, along with the context it may add reply data to.
            this.serverEventListener.onConnected(
                    socketClient.getSocketClientInfo(), socketClient
                            .getChannelProxy().getChannelId(), socketClient
                            .getChannelProxy().getLocalAddress(), socketClient
                            .getChannelProxy().getRemoteAddress(),
                    businessDealContext, message);
            // The success flag is set only when a reply will be sent. A failure sets the flag to
            // false whatever the reply flag is.
            if (requestMessageType.isNeedReplyFlag()) {
                businessDealContext.setDealFlag(true);
            }
        } catch (Exception exception) {
            businessDealContext.setDealFlag(false);
            String dealError = exception.getMessage();
            businessDealContext.setDealError(dealError);
            // Listener failures here are printed to standard error rather than logged, and the
            // connection stays bound.
            exception.printStackTrace();
        }
        try {
            Map<String, String> replyMessageHeader = businessDealContext
                    .getCustomMessageHeader();
            // The reply tells the client the server's heartbeat interval, its own client id and
            // its group, all read from the routing table's stored state.
            replyMessageHeader
                    .put(GPIPMessageHeader.Client_Heartbeat_Interval_Second_Key,
                            String.valueOf(this.routingTable
                                    .getHeartbeatIntervalSec()));
            replyMessageHeader.put(GPIPMessageHeader.Client_Id_Key,
                    socketClient.getSocketClientInfo().getClientId());
            replyMessageHeader.put(GPIPMessageHeader.Client_Group_Key,
                    socketClient.getSocketClientInfo().getClientGroupId());
            // Unlike businessDeal, a failed listener call alone does not force a reply. Without
            // the reply flag, nothing is sent.
            if (requestMessageType.isNeedReplyFlag()) {
                businessDealContext.sendReplyMessage();
            }
        } catch (Exception e) {
            // A failure while building or sending the reply is only logged. The client binding
            // made earlier stays in place.
            logger.error("server send connected replyMessage Exception.", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.jboss.netty.channel.SimpleChannelUpstreamHandler#exceptionCaught(org
     * .jboss.netty.channel.ChannelHandlerContext,
     * org.jboss.netty.channel.ExceptionEvent)
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Exceptions that reach this point close the channel. The close then triggers
        // SocketServerClientChannelHander's clean-up of the routing entry.
        logger.error("server handler exceptiong", e.getCause());
        e.getChannel().close();
    }

    /**
     * <pre>
     * method name: getServerName
     * description: get name of socket server。
     * </pre>
     * @return
     */
    public String getServerName() {
        return this.serverName;
    }
}
