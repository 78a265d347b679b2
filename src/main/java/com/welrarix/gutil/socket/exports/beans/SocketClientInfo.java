/*
 * Describes a socket client: its id, group and name, static or dynamic type, password, heartbeat
 * interval, reconnect choice, and a custom header and body. Every shorter constructor delegates to
 * the five-argument one, filling null for a missing id or group and true for autoReconnection.
 * Type, name, reconnect flag and the header map are fixed after construction; the rest have
 * setters.
 */
package com.welrarix.gutil.socket.exports.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Socket客户端信息
 */
public class SocketClientInfo
{
	//所属群组标识
	private String clientGroupId;
	//客户端类型：静态，动态
	private final SocketClientType clientType;
	//客户端名称
	private final String clientName;
	//客户端唯一标识
	private String clientId;
	//客户端连接的密码
	private String password;
	//心跳间隔(单位秒)
	private long heartbeatIntervalSec = 60;
	//是否自动重连
	private final boolean autoReconnection;
	//用户自定义的消息头
	private final Map<String, String> customMessageHeader;
	//用户自定义的消息体
	private byte[] customMessageContent;

	public SocketClientInfo(String clientId, String clientGroupId, SocketClientType clientType, String clientName)
	{
		this(clientId, clientGroupId, clientType, clientName, true);
	}

	/**
	 * The id stays null; it can be assigned later through setClientId.
	 */
	public SocketClientInfo(String clientGroupId, SocketClientType clientType, String clientName)
	{
		this(null, clientGroupId, clientType, clientName, true);
	}

	public SocketClientInfo(SocketClientType clientType, String clientName)
	{
		this(null, null, clientType, clientName, true);
	}

	public SocketClientInfo(SocketClientType clientType, String clientName, boolean autoReconnection)
	{
		this(null, null, clientType, clientName, autoReconnection);
	}

	/**
	 * Only this constructor creates the header map, so it is never null. The password stays null
	 * and heartbeatIntervalSec keeps its default of 60 until they are set.
	 */
	public SocketClientInfo(String clientId, String clientGroupId, SocketClientType clientType, String clientName,
			boolean autoReconnection)
	{
		this.clientId = clientId;
		this.clientGroupId = clientGroupId;
		this.clientType = clientType;
		this.clientName = clientName;
		this.customMessageHeader = new HashMap<String, String>();
		this.autoReconnection = autoReconnection;
	}

	@Override
	public String toString()
	{
		// Leaves out the password and the group.
		return "SocketClientInfo [clientType=" + this.clientType + ", clientName=" + this.clientName + ", clientId=" + this.clientId + "]";
	}

	/**
	 * Returns the live map itself, so callers' changes show up here; it is a plain HashMap with no
	 * locking.
	 */
	public Map<String, String> getCustomMessageHeader()
	{
		return customMessageHeader;
	}

	public String getCustomMessageHeader(String key)
	{
		return customMessageHeader.get(key);
	}

	public void addCustomMessageHeader(String key, String value)
	{
		this.customMessageHeader.put(key, value);
	}

	public byte[] getCustomMessageContent()
	{
		return customMessageContent;
	}

	/**
	 * Stores the array reference as given.
	 */
	public void setCustomMessageContent(byte[] customMessageContent)
	{
		this.customMessageContent = customMessageContent;
	}

	public String getClientName()
	{
		return clientName;
	}

	public String getClientId()
	{
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public SocketClientType getClientType()
	{
		return clientType;
	}

	/**
	 * Value is in seconds and defaults to 60.
	 */
	public long getHeartbeatIntervalSec()
	{
		return this.heartbeatIntervalSec;
	}

	public void setHeartbeatIntervalSec(long heartbeatIntervalSec)
	{
		this.heartbeatIntervalSec = heartbeatIntervalSec;
	}

	public boolean isAutoReconnection()
	{
		return autoReconnection;
	}

	public String getClientGroupId()
	{
		return clientGroupId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setClientGroupId(String clientGroupId)
	{
		this.clientGroupId = clientGroupId;
	}
}
