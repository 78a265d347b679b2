/*
 * Thread-guarded string map used as a message header, plus public key names for the entries the
 * protocol stores in it. Every access goes through one ReentrantReadWriteLock. get, put, remove
 * and clear take the write lock. keySet and fillMessageHeader take the read lock and copy entries
 * out, so callers never iterate the internal map.
 */
package com.welrarix.gutil.socket.exports.beans;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * g协议消息头模型
 */
public class GPIPMessageHeader
{
	//客户端组标识，发送此消息的客户端所在的逻辑分组
	public static String Client_Group_Key = "clientGroup";
	//客户端类型，发送此消息的客户端是动态还是静态客户端
	public static String Client_Type_Key = "clientType";
	//客户端唯一标识
	public static String Client_Id_Key = "clientId";
	//客户端名称
	public static String Client_Name_Key = "clientName";
	//登录密码
	public static String Client_Password_Key = "password";
	//客户端设定的心跳间隔
	public static String Client_Heartbeat_Interval_Second_Key = "heartbeatIntervalSec";
	//当前是第几次心跳
	public static String Heartbeat_Num_Key = "heartbeatNum";
	//消息发送时间
	public static String Message_Send_Time_Key = "sendTime";
	//请求消息的类型
	public static String Request_Message_Type = "requestMessageType";
	//请求消息的messageId
	public static String Request_Message_Id = "requestMessageId";
	//原始的请求消息的messageId
	public static String Original_Request_Message_Id = "originalRequestMessageId";
	//接收方处理消息的标识
	public static String Message_Deal_flag_Key = "dealFlag";
	//接收方处理消息时的错误详细信息
	public static String Message_Deal_error_Key = "dealError";
	//接收方处理消息的时间
	public static String Message_Deal_Using_Time_Key = "dealUsingTime";

	/**
	 * Owned by this object and never handed out; every read or write of it holds readWriteLock.
	 */
	private final Map<String, String> messageHeader;
	private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public GPIPMessageHeader()
	{
		this.messageHeader = new HashMap<String, String>();
	}

	public String get(String key)
	{
		try
		{
			readWriteLock.writeLock().lock();
			return this.messageHeader.get(key);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * A key that is already present has its value replaced.
	 */
	public void put(String key, String value)
	{
		try
		{
			readWriteLock.writeLock().lock();
			this.messageHeader.put(key, value);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Copies every entry of header in one locked step and overwrites existing keys. A null map
	 * makes HashMap.putAll throw NullPointerException.
	 */
	public void put(Map<String, String> header)
	{
		try
		{
			readWriteLock.writeLock().lock();
			this.messageHeader.putAll(header);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public String remove(String key)
	{
		try
		{
			readWriteLock.writeLock().lock();
			return this.messageHeader.remove(key);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public void clear()
	{
		try
		{
			readWriteLock.writeLock().lock();
			this.messageHeader.clear();
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public Set<String> keySet()
	{
		try
		{
			readWriteLock.readLock().lock();
			// Builds a new HashSet snapshot, so the caller can iterate or change it after the lock
			// is released without affecting the header.
			Set<String> returnSet = new HashSet<String>();
			Set<String> keySet = this.messageHeader.keySet();
			if (keySet == null)
			{
				return null;
			}
			for (String key : keySet)
			{
				returnSet.add(key);
			}
			return returnSet;
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}

	public void fillMessageHeader(Map<String, String> map)
	{
		try
		{
			readWriteLock.readLock().lock();
			// A null target is a no-op. Otherwise every entry is copied in, overwriting keys the
			// target already has.
			if (map == null)
			{
				return;
			}
			Iterator<Map.Entry<String, String>> iterator = this.messageHeader.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				map.put(key, value);
			}
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
}
