/*
 * Keeps the server's routing state in two maps: one from channelId to channel proxy, which also
 * records the clientId each channel is bound to, and one from clientId to client record. Most
 * methods run under one shared read-write lock, the write lock for changes and the read lock for
 * lookups, so steps that touch both maps are seen as one change. Channels are added first and
 * later bound to a clientId by addClientChannelMapping. Clients are registered as dynamic, with a
 * random password, or static, with the shared password. Clearing a channel closes it and may drop
 * its client.
 */
package com.welrarix.gutil.socket.server.data;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.beans.SocketClientType;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;
import com.welrarix.gutil.socket.server.beans.SocketClient;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class RoutingTable 
{
	/**
	 * One lock guards both maps, so clearByChannelId can remove a channel and its client without a
	 * reader seeing only half the change.
	 */
	private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final ChannelId_Channel_Map channelId_channel_Map = new ChannelId_Channel_Map();
	private final ClientId_ClientInfo_Map clientId_clientInfo_Map = new ClientId_ClientInfo_Map();

	//========================================
	// 动态设定的 心跳间隔时间（秒）
	private	final Integer heartbeatIntervalSec ;	
	public Integer getHeartbeatIntervalSec()
	{
		return heartbeatIntervalSec;
	}
	// 动态设定的 心跳间隔时间（秒）
	//========================================	
	
	private static final Logger logger = Logger.getLogger(RoutingTable.class);
	
	
	/**
	 * Either argument may be null here; a null heartbeat interval only fails later, when a client
	 * is added.
	 */
	public RoutingTable(Integer heartbeatIntervalSec , String staticPassword)
	{
		this.heartbeatIntervalSec = heartbeatIntervalSec;
		this.staticPassword = staticPassword;
	}
	
	//========================================
	// 静态 client 使用的默认密码
	private final String staticPassword;	
	public String getStaticPassword()
	{
		return staticPassword;
	}	
	// 静态 client 使用的默认密码
	//========================================	
	
	
	/**
	 * 增加新的channelProxy
	 * @param clientChannelProxy
	 * @throws Exception
	 */
	public void addClientChannel(ChannelProxy clientChannelProxy) throws Exception
	{
		try
		{
			// The lock is taken inside the try, so the finally releases it even when the null
			// check below throws.
			readWriteLock.writeLock().lock();
			
			if(clientChannelProxy == null)
			{
				throw new Exception("clientChannelProxy is null");
			}
			
			channelId_channel_Map.addChannelProxy(clientChannelProxy);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}	
	
	/**
	 * 清除channelId,channel的映射，关闭channel并移除对应的client
	 * @param channelId
	 * @return -- 返回channel对应的 clientId
	 */
	public String clearByChannelId(Integer channelId)
	{
		try
		{
			readWriteLock.writeLock().lock();
			
			if(channelId == null)
			{
				return null;
			}
			

			// The channel is removed and closed first. The client entry is dropped only if the
			// channel was bound to a clientId that no other channel has taken over since.
			IChannelProxy channelProxy = channelId_channel_Map.removeChannel(channelId);
			
			String clientId = null;
			
			// A null proxy means the channelId was unknown; nothing is closed and null is
			// returned.
			if(channelProxy != null)
			{
				channelProxy.close();
				 
				clientId = channelProxy.getClientId();
				
				// Example: client A first on channel 1 is bound again on channel 2; clearing
				// channel 1 finds channel 2 for A, so A's record stays.
				if(clientId != null && channelId_channel_Map.getChannelIdByClientId(clientId) == null)
				{
					clientId_clientInfo_Map.remove(clientId);
				}
			}
			
			
			// Logged on every call, including when no channel matched and clientId is null.
			logger.error("clearByChannelId: clientId:"+clientId+",channelId:"+channelId);
			return clientId;
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}		

	/**
	 * 移除并关闭 未关联到 clientId的 channel
	 * @return 被清除的 channelId set
	 */
	public Set<Integer> clearUnassociatedChannelIdSet()
	{
		try
		{
			readWriteLock.writeLock().lock();
			
			// Only channels with no clientId are gathered; the same set is returned after each of
			// them has been removed and closed.
			Set<Integer> channelIdSet = channelId_channel_Map.getUnassociatedChannelIdSet();
			
			for(Integer channelId : channelIdSet)
			{
				IChannelProxy channelProxy = channelId_channel_Map.removeChannel(channelId);	
				
				if(channelProxy != null)
				{
					channelProxy.close();
				}
			}
			
			return channelIdSet;
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}
	
	/**
	 * 增加动态 client，生成随机密码，返回客户端信息
	 * @param clientId
	 * @param clientGroupId 
	 * @param clientName 
	 * @throws Exception 
	 */
	public SocketClientInfo addDynmicClient(String clientId, String clientGroupId, String clientName) throws Exception
	{
		try
		{
			readWriteLock.writeLock().lock();
			
			if(clientName == null)
			{
				throw new Exception("clientName is null");
			}
			
			if(heartbeatIntervalSec == null)
			{
				throw new Exception("heartbeatIntervalSec is null");
			}
			
			// Each dynamic client gets a fresh random UUID string as its password, which the
			// returned info carries to the caller.
			String password = UUID.randomUUID().toString();
			
			SocketClientInfo socketClientInfo = new SocketClientInfo(clientId, clientGroupId,SocketClientType.dynmicClient,clientName);
			socketClientInfo.setHeartbeatIntervalSec(heartbeatIntervalSec);
			socketClientInfo.setPassword(password);
			
			SocketClient socketClient =  clientId_clientInfo_Map.addClient(socketClientInfo);
			
			// Returns the info held by the SocketClient the map gives back, not the object built
			// above.
			return socketClient.getSocketClientInfo();
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}		
	
	/**
	 * 增加静态 client，使用默认的静态密码
	 * @param clientId
	 * @param clientGroupId 
	 * @param clientName 
	 * @throws Exception 
	 */
	public SocketClient addStaticClient(String clientId, String clientGroupId, String clientName) throws Exception
	{
		try
		{
			readWriteLock.writeLock().lock();
			
			if(clientName == null)
			{
				throw new Exception("clientName is null");
			}
			
			if(heartbeatIntervalSec == null)
			{
				throw new Exception("heartbeatIntervalSec is null");
			}
			
			// A static client gets the shared password from the constructor and, unlike a dynamic
			// client, no heartbeat interval is set on its info.
			SocketClientInfo socketClientInfo = new SocketClientInfo(clientId, clientGroupId,SocketClientType.staticClient,clientName);
			socketClientInfo.setPassword(staticPassword);
			
			return clientId_clientInfo_Map.addClient(socketClientInfo);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}			
	
	
	/**
	 * getClientInfoByClientId
	 * @param clientId
	 * @return
	 */
	public SocketClient getClientInfoByClientId(String clientId)
	{
		try
		{
			readWriteLock.readLock().lock();
			
			// A null clientId returns null, and the read lock is still released by the finally.
			if(clientId == null)
			{
				return null; 
			}
			
			return clientId_clientInfo_Map.getClientInfo(clientId);
			
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * 根据channelId 获取 clientId
	 * @param channelId
	 * @return
	 */
	public String getClientIdByChannelId(Integer channelId)
	{
		try
		{
			readWriteLock.readLock().lock();
			
			if(channelId == null)
			{
				return null;
			}
			
			return channelId_channel_Map.getClientIdByChannelId(channelId);
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
	
	/**
	 * 根据channelId 获取 SocketClient
	 * @param channelId
	 * @return
	 */
	public SocketClient getClientInfoByChannelId(Integer channelId)
	{
		try
		{
			readWriteLock.readLock().lock();
			
			if(channelId == null)
			{
				return null;
			}
			
			// Two-step lookup: channel to clientId, then clientId to client; an unknown or unbound
			// channel yields null.
			String clientId = channelId_channel_Map.getClientIdByChannelId(channelId);
			
			if(clientId == null)
			{
				return null;
			}
			else
			{
				return clientId_clientInfo_Map.getClientInfo(clientId);
			}

		}
		finally
		{
			readWriteLock.readLock().unlock();
		}		
	}
	
	/**
	 * 获取所有的 channelProxy
	 * @return
	 * @throws Exception
	 */
	public List<ChannelProxy> getAllChannelProxy() throws Exception
	{
		try
		{
			readWriteLock.readLock().lock();
			
			return channelId_channel_Map.getAllChannelProxy();
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
	
	
	/**
	 * 获取所有的 clientChannelProxy
	 * @return
	 * @throws Exception
	 */
	public List<ChannelProxy> getAllClientChannelProxy() throws Exception
	{
		try
		{
			readWriteLock.readLock().lock();
			
			// Returns the same list as getAllChannelProxy, with no extra filtering.
			return channelId_channel_Map.getAllChannelProxy();
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}	

	/**
	 * 根据channelId 返回对应的channelProxy
	 * @param channelId
	 * @return
	 */
	public ChannelProxy getChannelProxyByChannelId(Integer channelId)
	{
		// No lock is taken here, unlike the locked lookups above.
		return channelId_channel_Map.getChannelProxy(channelId);
	}
	
	/**
	 * 添加 clientId 和 channelId 的映射关系
	 * @param clientId
	 * @param channelId
	 * @throws Exception
	 */
	public void addClientChannelMapping(String clientId, Integer channelId) throws Exception
	{
		try
		{
			readWriteLock.writeLock().lock();
			
			if(clientId == null)
			{
				throw new Exception("clientId is null,channelId:"+channelId);
			}
			
			// Both ids must be non-null; either one missing throws before the map is touched.
			if(channelId == null)
			{
				throw new Exception("channelId  is null,clientId:"+clientId);
			}
			
			channelId_channel_Map.addClientChannelMapping(clientId, channelId);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}
	
	public Set<String> getClientIdSet()
	{
		try
		{
			readWriteLock.readLock().lock();
			
			return clientId_clientInfo_Map.getClientIdSet();
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}

	}
	
	/**
	 * No lock is taken here, unlike getClientIdSet.
	 */
	public Set<Integer>	 getChannelIdSet()
	{
		return channelId_channel_Map.getChannelIdSet();
	}
	
	public int getClientSize()
	{
		try
		{
			readWriteLock.readLock().lock();
			
			// Counts registered client records, not open channels.
			return clientId_clientInfo_Map.getClientSize();
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
}
