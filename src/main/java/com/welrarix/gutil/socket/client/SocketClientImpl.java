/*
 * Client side of a GPIP socket link. init builds a Netty NIO client whose pipeline factory gets
 * four handlers, connects, and sends a ConnectionRequest message built from SocketClientInfo. It
 * then blocks until connected turns true or 60 seconds pass, and on success starts the heartbeat
 * thread. SocketClientHandler and the heartbeat thread share this object: the handler clears
 * connected and calls notifyAll on disconnect, and the thread calls send, reInit and close. reInit
 * reuses the factory, the pipeline factory and the stored request to reconnect the same
 * ChannelProxy on a new channel. Both listeners must be set before init.
 */
package com.welrarix.gutil.socket.client;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.beans.SocketServer;
import com.welrarix.gutil.socket.data.MessageTypeFactory;
import com.welrarix.gutil.socket.exports.ISocketClient;
import com.welrarix.gutil.socket.exports.beans.GPIPMessage;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageHeader;
import com.welrarix.gutil.socket.exports.beans.GPIPMessageType;
import com.welrarix.gutil.socket.exports.beans.SocketAddressInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IClientEventListener;
import com.welrarix.gutil.socket.exports.listener.IMessageListener;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class SocketClientImpl implements ISocketClient{
	private final static  Logger logger = Logger.getLogger(SocketClientImpl.class);
	private ChannelProxy channelProxy;
	/**
	 * Starts false, and only a true value lets send write. setConnected, reInit and close write
	 * it, and init and reInit read it under this object's monitor while waiting.
	 */
	private Boolean connected = false;
	/**
	 * Set only by close and never reset, so once true the heartbeat thread ends for good.
	 */
	private boolean closed = false;
	private IMessageListener messageListener;
	private IClientEventListener clientEventListener;
	private final MessageTypeFactory messageTypeFactory;
	private final SocketClientInfo socketClientInfo;
	private final SocketServer socketServer;
	private SocketClientHeartbeatThread clientHeartbeatThread;
	private ChannelFactory factory;
	private ChannelPipelineFactory clientChannelPipelineFactory;
	/**
	 * Kept after init so reInit can resend the same connection request on each new channel.
	 */
	private GPIPMessage connectRequestMessage;
	/**
	 * The bootstrap built by init; reInit builds its own local ones, and close calls shutdown on
	 * this one.
	 */
	private ClientBootstrap clientBootstrap;

	public SocketClientImpl(MessageTypeFactory messageTypeFactory,
			                SocketAddressInfo socketServerAddress,
			                SocketClientInfo socketClientInfo) {
		this.messageTypeFactory = messageTypeFactory;
		this.socketServer = new SocketServer(socketServerAddress);
		this.socketClientInfo = socketClientInfo;
	}
	
	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#getSocketClientInfo()
	 */
	@Override
	public SocketClientInfo getSocketClientInfo() {
		return socketClientInfo;
	}

	/**
	 * 阻塞方法。会等待与透传服务器连接确认。连接及确认成功后本方法立即返回。如果连接失败会抛出异常。
	 * 
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#init()
	 */
	@Override
	public void init() throws Exception {
		// Both listeners are passed into the handlers, and onConnected is called on the event
		// listener below without a null check. Missing either one fails init before any thread or
		// socket is created.
		if(messageListener == null){
			throw new Exception("messageListener is null.");
		}
		if(clientEventListener == null){
			throw new Exception("eventListener is null.");
		}
		try {
			/* Boss Thread Pool Executor */
			factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1);
			
			// These handler instances go into the pipeline factory, and reInit reuses that factory
			// for every reconnect.
			ScketClientWaterControl scketClientWaterControl = new ScketClientWaterControl();
			ConnectionReplyHandler connectionReplyHandler = new ConnectionReplyHandler(clientEventListener, messageTypeFactory,this);
			HeartbeatReplyHandler heartbeatReplyHandler = new HeartbeatReplyHandler(socketServer, clientEventListener, messageTypeFactory,this);
			SocketClientHandler socketClientHandler = new SocketClientHandler(socketServer,messageListener,clientEventListener,messageTypeFactory,this);
			clientChannelPipelineFactory = new ClientChannelPipelineFactoryImpl(scketClientWaterControl,connectionReplyHandler,heartbeatReplyHandler,socketClientHandler);
			clientBootstrap = new ClientBootstrap(factory);
			clientBootstrap.setPipelineFactory(clientChannelPipelineFactory);
			clientBootstrap.setOption("keepAlive", true);

			ChannelFuture channelFuture = clientBootstrap.connect(socketServer.getSocketServerAddress().toSocketSddress());
			// Blocks the caller until the TCP connect finishes or fails; interrupts do not end the
			// wait.
			Channel clientChannel = channelFuture.awaitUninterruptibly().getChannel();
			// A failed connect is rethrown with the server address, and the catch at the end
			// releases the factory's threads.
			if (!channelFuture.isSuccess()) {
				Throwable error = channelFuture.getCause();
				throw new Exception(new StringBuilder("connect Fail.")
		                                    .append("remoteAddress:").append(socketServer.getSocketServerAddress().toString()).toString()
			                    		    , error);
			}
			
			// One proxy serves the client for its whole life. It is handed to three handlers now,
			// and reInit later swaps only its channel.
			channelProxy = new ChannelProxy(clientChannel,1000L,1000L);
			socketClientHandler.setClientChannelProxy(channelProxy);
			scketClientWaterControl.setChannelProxy(channelProxy);
			heartbeatReplyHandler.setClientChannelProxy(channelProxy);
			
			//发送连接请求类型消息
			connectRequestMessage = new GPIPMessage();
			connectRequestMessage.setMessageType(GPIPMessageType.ConnectionRequest.getMessageTypeCode());
			GPIPMessageHeader messageHeader = connectRequestMessage.getMessageHeader();
			//客户端唯一标识
			String clientId = socketClientInfo.getClientId();
			// The client id is added only when it is non-empty. Group, type, name and the server
			// password are always put, and getClientType must not return null because name() is
			// called on it.
			if(clientId != null && clientId.length() > 0){
				messageHeader.put(GPIPMessageHeader.Client_Id_Key, clientId);
			}
			messageHeader.put(GPIPMessageHeader.Client_Group_Key, socketClientInfo.getClientGroupId());
			messageHeader.put(GPIPMessageHeader.Client_Type_Key, socketClientInfo.getClientType().name() );
			messageHeader.put(GPIPMessageHeader.Client_Name_Key, socketClientInfo.getClientName());
			messageHeader.put(GPIPMessageHeader.Client_Password_Key, socketServer.getSocketServerAddress().getPassword());
			// Custom header entries are put after the standard keys, in the map's iteration order.
			if(socketClientInfo.getCustomMessageHeader() != null){
				Iterator<Map.Entry<String, String>> it =  socketClientInfo.getCustomMessageHeader().entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry = it.next();
					messageHeader.put(entry.getKey(), entry.getValue());
				}
			}
			byte [] customMessageContent = socketClientInfo.getCustomMessageContent();
			connectRequestMessage.setMessageContent(customMessageContent);
			// Written on the proxy directly, because send refuses to write while connected is
			// still false.
			channelProxy.write(connectRequestMessage);
			// The connect-reply handler is expected to set connected and notify on this object; a
			// disconnect also notifies. connected is checked under the same lock, so a reply that
			// comes first is not missed, and again after the wait, so a timeout or a wake without a
			// reply ends in the failure path.
			synchronized (this) {
				if(!connected){
					this.wait(60000l);
				}
			}
			// The channel is closed before the exception leaves init, so a timed-out connection is
			// not left open.
			if(!connected){
				clientChannel.close();
				throw new Exception(new StringBuilder("Connection timeout.")
		                                    .append("localAddress:").append(channelProxy.getLocalAddress())
		                                    .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
		                                    );
			}
			// The heartbeat thread starts only after a confirmed connection, so its first send
			// finds connected true.
			clientEventListener.onConnected(socketClientInfo,clientChannel.getId(), clientChannel.getLocalAddress(), clientChannel.getRemoteAddress());
			clientHeartbeatThread = new SocketClientHeartbeatThread(socketClientInfo, socketServer, this);
			clientHeartbeatThread.start();
		}catch(Exception e) {
			// A failed init releases the factory's I/O threads, so none are left running.
			if(factory != null){
				factory.releaseExternalResources();
			}
			throw e;
		}
		
	}
	
	
	/**
	 * Reconnects in place and never throws. It clears connected, closes the proxy's current
	 * channel, connects a new bootstrap on the same factory, puts the new channel into the proxy,
	 * and resends the stored connection request. It then waits up to 60 seconds for connected to
	 * turn true. Success fires onConnected, no confirmation fires onDisconnected, and any
	 * exception is only logged. It returns at once if init never created a proxy.
	 */
	public void reInit(){
		ChannelFuture channelFuture = null;
		ClientBootstrap clientBootstrap = null;
		Channel clientChannel = null;
		try{
			// Cleared first so send rejects heartbeats and other writes during the reconnect, and
			// the wait below lasts until a new confirmation arrives.
			connected = false;
			if(channelProxy == null){
				return;
			}
			channelProxy.close();
			clientBootstrap = new ClientBootstrap(factory);
			clientBootstrap.setPipelineFactory(clientChannelPipelineFactory);
			clientBootstrap.setOption("receiveBufferSize", 67108864);
			clientBootstrap.setOption("keepAlive", true);
			channelFuture = clientBootstrap.connect(socketServer.getSocketServerAddress().toSocketSddress());
			//Wait until the connection attempt succeeds or fails.
			channelFuture.awaitUninterruptibly();
			if (!channelFuture.isSuccess()) {
				Throwable error = channelFuture.getCause();
				logger.error(new StringBuilder("reconnection fail.")
	                                    .append("localAddress:").append(channelProxy.getLocalAddress())
	                                    .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
	                                    , error);
				// Throwing jumps to the catch, which logs again. clientChannel is still null at
				// this point, so the finally block has nothing to close.
				throw new Exception(new StringBuilder("reconnection fail.")
                                            .append("localAddress:").append(channelProxy.getLocalAddress())
                                            .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
                                            , error);
			}
			clientChannel = channelFuture.getChannel();
			channelProxy.setChannel(clientChannel);
			// Like init, this writes on the proxy instead of calling send, because connected is
			// false until the server confirms.
			channelProxy.write(connectRequestMessage);
			//if connected == false, wait ack from server 
			synchronized (this) {
				// The same check-then-wait under this object's monitor as in init, so a
				// confirmation or disconnect notice that came earlier is not missed.
				if(!connected){
					this.wait(60000l);
				}
			}
			if(connected){
				logger.info(new StringBuilder("reconnection success.")
                                    .append("localAddress:").append(channelProxy.getLocalAddress())
                                    .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
                                    );
				clientEventListener.onConnected(socketClientInfo, clientChannel.getId(), clientChannel.getLocalAddress(), clientChannel.getRemoteAddress());
			}else{
				logger.error(new StringBuilder("reconnection check fail.")
                                    .append("localAddress:").append(channelProxy.getLocalAddress())
                                    .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
                                    );
				// A missing confirmation is reported to the listener as a disconnect, and the
				// finally block then closes the new channel.
				clientEventListener.onDisconnected(socketClientInfo, clientChannel.getId(), clientChannel.getLocalAddress(), clientChannel.getRemoteAddress());
			}
		}catch(Exception e){
			logger.error(new StringBuilder("reconnection Exception.")
                                 .append("localAddress:").append(channelProxy.getLocalAddress())
                                 .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
                                 ,e);
		}finally {
			//如果连接失败,则关闭Channel
			if(!connected && clientChannel != null){
				// Runs whenever connected is still false, after a timeout or after an exception
				// once the new channel had been obtained.
				clientChannel.close();
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#send(com.welrarix.gutil.socket.exports.beans.GPIPMessage)
	 */
	@Override
	public void send(GPIPMessage message) throws Exception {
		// Refuses writes until connected is true, which covers the whole handshake and any reInit
		// in progress.
		if(!connected || channelProxy == null){
			throw new Exception("connected is false ");
		}
		channelProxy.write(message);
	}
	
	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#performance(org.apache.log4j.Logger)
	 */
	@Override
	public void performance(Logger performanceLogger) {
		// Needs init to have run, because channelProxy and messageListener are used directly.
		channelProxy.performance();
		messageListener.performance(performanceLogger);
	}
	
	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#close()
	 */
	@Override
	public void close() {
		try{
			// closed is set first, so the heartbeat thread stops on its next pass even if no proxy
			// exists or a later step throws.
			closed = true;
			connected = false;
			if(channelProxy == null){
				return;
			}
			channelProxy.close();
			if(clientEventListener != null){
				// Called before the bootstrap shuts down, so the listener still gets the proxy's
				// channel id and addresses.
				clientEventListener.onClose(socketClientInfo,channelProxy.getChannelId(), channelProxy.getLocalAddress(), channelProxy.getRemoteAddress());
			}
			clientBootstrap.shutdown();
		}catch(Exception e){
			logger.error(new StringBuilder("close Exception.")
                                 .append("localAddress:").append(channelProxy.getLocalAddress())
                                 .append(",remoteAddress:").append(channelProxy.getRemoteAddress()).toString()
                                 ,e);
		}
	}

	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#getConnected()
	 */
	@Override
	public Boolean getConnected() {
		return connected;
	}

	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#setMessageListener(com.welrarix.gutil.socket.exports.listener.IMessageListener)
	 */
	@Override
	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/* (non-Javadoc)
	 * @see com.welrarix.gutil.socket.exports.ISocketClient#setClientEventListener(com.welrarix.gutil.socket.exports.listener.IClientEventListener)
	 */
	@Override
	public void setClientEventListener(IClientEventListener clientEventListener) {
		this.clientEventListener = clientEventListener;
	}

	/**
	 * @param connected the connected to set
	 */
	public void setConnected(Boolean connected) {
		// SocketClientHandler calls this on disconnect while holding this object's monitor, and
		// follows it with notifyAll.
		this.connected = connected;
	}
	
	@Override
	public SocketAddressInfo getRemoteAddress() {
		// Returns the configured server address, not the connected channel's peer, so it can be
		// read even before init.
		return socketServer.getSocketServerAddress();
	}

	@Override
	public SocketAddress getLocalAddress() {
		// Null until init has created the proxy.
		if(channelProxy == null){
			return null;
		}
		return channelProxy.getLocalAddress();
	}
	
	public long getLastMessageReceiveTime() {
		if(channelProxy != null) {
			return channelProxy.getLastMessageReceiveTime();
		}
		// Returns -1 when there is no proxy yet. The current time minus -1 gives a value above any
		// timeout threshold.
		return -1;
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}
}
