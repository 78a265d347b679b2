/*
 * Two client kinds, staticClient and dynmicClient, as enum constants.
 */
package com.welrarix.gutil.socket.exports.beans;

/**
 * socket客户端模式
 */
public enum SocketClientType
{
	staticClient, dynmicClient;
}
