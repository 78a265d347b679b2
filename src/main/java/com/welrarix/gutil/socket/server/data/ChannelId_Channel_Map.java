/*
 * Tracks open channels and their links to client ids in three HashMaps: channel id to proxy,
 * client id to channel id, and channel id to client id. One read-write lock guards all three.
 * addChannelProxy registers a channel with no client, addClientChannelMapping later links a client
 * to it, and removeChannel undoes both. Readers take the read lock, and the set and list getters
 * return fresh collections that callers can iterate while writers change the maps.
 * getUnassociatedChannelIdSet reports channels that still have no client ten minutes after
 * creation.
 */
package com.welrarix.gutil.socket.server.data;

import com.welrarix.gutil.socket.beans.ChannelProxy;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ChannelId_Channel_Map {
  private static final Logger logger = Logger
          .getLogger(ChannelId_Channel_Map.class);

  /**
   * One lock for all three maps, so a channel and its client links change together under the write
   * lock.
   */
  private final ReentrantReadWriteLock reentrantReadWriteLock;
  private final Map<Integer, ChannelProxy> channelId_channel_map = new HashMap<Integer, ChannelProxy>();
  /**
   * For a client that reconnected, this names the newest channel, while channelId_clientId_map may
   * still list older channels under the same client.
   */
  private final Map<String, Integer> clientId_channelId_map = new HashMap<String, Integer>();
  private final Map<Integer, String> channelId_clientId_map = new HashMap<Integer, String>();

  public ChannelId_Channel_Map() {
    reentrantReadWriteLock = new ReentrantReadWriteLock();
  }

  public void addChannelProxy(ChannelProxy channelProxy) {
    try {
      reentrantReadWriteLock.writeLock().lock();
      int channelId = channelProxy.getChannelId();
      channelId_channel_map.put(channelId, channelProxy);
      // The null entry makes the channel appear in getChannelIdSet and getUnassociatedChannelIdSet
      // before any client is linked. A repeated channel id replaces the earlier proxy and clears
      // its reverse link.
      channelId_clientId_map.put(channelId, null);
    } finally {
      reentrantReadWriteLock.writeLock().unlock();
    }
  }

  public ChannelProxy getChannelProxy(Integer channelId) {
    try {
      reentrantReadWriteLock.readLock().lock();
      return channelId_channel_map.get(channelId);
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  public List<ChannelProxy> getAllChannelProxy() {
    try {
      reentrantReadWriteLock.readLock().lock();
      // The list is new, but it holds the same proxy objects as the map.
      List<ChannelProxy> list = new ArrayList<ChannelProxy>();
      Iterator<Map.Entry<Integer, ChannelProxy>> iterator = channelId_channel_map
              .entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Integer, ChannelProxy> entry = iterator.next();
        ChannelProxy channelProxy = entry.getValue();
        list.add(channelProxy);
      }
      return list;
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  /**
   * Drops the channel from all three maps; the client's forward entry only while it still points
   * at this channel. Returns the removed proxy, or null for an unknown id.
   */
  public IChannelProxy removeChannel(Integer channelId) {
    try {
      reentrantReadWriteLock.writeLock().lock();
      String clientId = channelId_clientId_map.remove(channelId);
      // Example: client A moved from channel 3 to channel 7. Removing 3 reads A from the reverse
      // map, but A now maps to 7, so the link to 7 survives. A channel with no client yields null
      // here, which matches no key.
      clientId_channelId_map.remove(clientId, channelId);

      return channelId_channel_map.remove(channelId);
    } finally {
      reentrantReadWriteLock.writeLock().unlock();
    }
  }

  /**
   * The channel must already be registered through addChannelProxy; otherwise this throws and no
   * map changes. The client id is stored on the proxy as well as in both maps.
   */
  public void addClientChannelMapping(String clientId, Integer channelId)
          throws Exception {
    try {
      reentrantReadWriteLock.writeLock().lock();
      ChannelProxy channel = channelId_channel_map.get(channelId);
      if (channel == null) {
        throw new Exception("ChannelProxy is null." + "clientId:" + clientId
                + ",channelId:" + channelId);
      }
      channel.setClientId(clientId);

      // Overwrites any earlier channel for this client. That older channel keeps its reverse entry
      // until removeChannel.
      clientId_channelId_map.put(clientId, channelId);
      channelId_clientId_map.put(channelId, clientId);
    } finally {
      reentrantReadWriteLock.writeLock().unlock();
    }
  }

  public String getClientIdByChannelId(Integer channelId) {
    try {
      reentrantReadWriteLock.readLock().lock();
      return channelId_clientId_map.get(channelId);
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  public Integer getChannelIdByClientId(String clientId) {
    try {
      reentrantReadWriteLock.readLock().lock();
      return clientId_channelId_map.get(clientId);
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  /**
   * Keys of the reverse map, which holds every registered channel, linked or not.
   */
  public Set<Integer> getChannelIdSet() {
    try {
      reentrantReadWriteLock.readLock().lock();
      return new HashSet<Integer>(channelId_clientId_map.keySet());
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }

  public Set<Integer> getUnassociatedChannelIdSet() {
    try {
      reentrantReadWriteLock.readLock().lock();
      Set<Integer> list = new HashSet<Integer>();
      Iterator<Map.Entry<Integer, String>> iterator = channelId_clientId_map.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Integer, String> entry = iterator.next();
        Integer channelId = entry.getKey();
        String clientId = entry.getValue();
        // Empty ids count as unlinked, the same as the null put by addChannelProxy.
        if (clientId != null && clientId.length() > 0) {
          continue;
        } else {
          ChannelProxy channelProxy = channelId_channel_map.get(channelId);
          if (channelProxy != null) {
            long createTimeMs = channelProxy.getCreateTimeMs();
            long thisTime = System.currentTimeMillis();
            // 600000 ms is ten minutes, and the check is strict: a channel created at 0 ms is
            // reported at 600001 ms but not at 600000 ms.
            if ((thisTime - createTimeMs) > 600000) {
              list.add(channelId);
            }
          }
        }
      }
      return list;
    } finally {
      reentrantReadWriteLock.readLock().unlock();
    }
  }
}
