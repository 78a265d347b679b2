/*
 * Holds an ip, port and password, parsed from or printed as ip:port:password, and converts them to
 * a SocketAddress.
 */
package com.welrarix.gutil.socket.exports.beans;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * socket地址model
 */
public class SocketAddressInfo
{
	private final String ip;
	private final int port;
	private final String password;

	public SocketAddressInfo(String socketAddresStr) throws Exception
	{
		String[] address = socketAddresStr.split(":");
		if (address.length == 3)
		{
			this.ip = address[0];
			this.port = Integer.valueOf(address[1]);
			this.password = address[2];
			return;
		}
		throw new Exception("socketAddress(ip:port:password) Format error.socketAddresStr:" + socketAddresStr);
	}

	public String getPassword()
	{
		return password;
	}

	public SocketAddressInfo(String ip, int port, String password)
	{
		this.ip = ip;
		this.port = port;
		this.password = password;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		return this.ip + ":" + this.port + ":" + this.password;
	}

	public SocketAddress toSocketSddress()
	{
		InetSocketAddress inetSocketAddress = null;
		// A null or empty ip yields the wildcard address on this port.
		if (this.ip == null || this.ip.length() == 0)
		{
			inetSocketAddress = new InetSocketAddress(this.port);
		}
		else
		{
			inetSocketAddress = new InetSocketAddress(this.ip, this.port);
		}
		return inetSocketAddress;
	}
}
