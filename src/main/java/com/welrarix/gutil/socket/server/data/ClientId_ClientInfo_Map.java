/*
 * Stores SocketClient records by client id in one HashMap under a read-write lock. addClient first
 * builds the SocketClient, which may generate the id, and only then keys the map by that id. The
 * other methods are locked lookups, removal, a copied id set and the current size.
 */
package com.welrarix.gutil.socket.server.data;

import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.server.beans.SocketClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClientId_ClientInfo_Map {

  private final Map<String, SocketClient> clientId_clientInfo_map = new HashMap<>();

  private final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();

  /**
   * The index passed in is the current size, so with two clients stored the next one gets 2. After
   * removals an index can repeat, but a generated id also includes the millis. A record with an
   * existing id replaces the stored one.
   */
  public SocketClient addClient(SocketClientInfo socketClientInfo) {
    try {
      reentrantReadWriteLock.writeLock().lock();
      SocketClient socketClient = new SocketClient(socketClientInfo, clientId_clientInfo_map.size());
      clientId_clientInfo_map.put(socketClientInfo.getClientId(), socketClient);
      return socketClient;
    } finally {
      reentrantReadWriteLock.writeLock().unlock();
    }
  }

  /**
   * Returns the removed record, or null when the id was not stored.
   */
  public SocketClient remove(String clientId) {
    try {
      reentrantReadWriteLock.writeLock().lock();
      return clientId_clientInfo_map.remove(clientId);
    } finally {
      reentrantReadWriteLock.writeLock().unlock();
    }
  }

  public SocketClient getClientInfo(String clientId) {
    try {
      reentrantReadWriteLock.readLock().lock();
      return clientId_clientInfo_map.get(clientId);
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate while clients are added or removed.
   */
  public Set<String> getClientIdSet() {
    try {
      reentrantReadWriteLock.readLock().lock();
      return new HashSet<String>(clientId_clientInfo_map.keySet());
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  public int getClientSize() {
    try {
      reentrantReadWriteLock.readLock().lock();
      return clientId_clientInfo_map.size();
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }
}
