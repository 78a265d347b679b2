/*
 * Server-side record of one client: its SocketClientInfo, the last heartbeat seen and the channel
 * proxy used to write to it. The constructor makes sure the info carries a non-empty client id
 * before the object is used.
 */
package com.welrarix.gutil.socket.server.beans;

import com.welrarix.gutil.socket.exports.beans.SocketClientInfo;
import com.welrarix.gutil.socket.exports.listener.IChannelProxy;

public class SocketClient {
  private final SocketClientInfo socketClientInfo;
  private HeartbeatInfo lastHeartbeatInfo;

  /**
   * Null until setChannelProxy is called; the server's send methods check for null before writing.
   */
  private IChannelProxy channelProxy;

  public SocketClient(SocketClientInfo socketClientInfo, int clientIndex) {
    this.socketClientInfo = socketClientInfo;
    // 可自定义Client Id
    String clientId = socketClientInfo.getClientId();
    // A missing or empty id is generated from group, type, name, index and the current millis,
    // with no separator before the millis: group g, type t, name n and index 3 at 1000 ms give
    // g-t-n-31000.
    if (clientId == null || clientId.length() == 0) {
      clientId = socketClientInfo.getClientGroupId()
              + "-" + socketClientInfo.getClientType()
              + "-" + socketClientInfo.getClientName()
              + "-" + clientIndex
              + System.currentTimeMillis();
    }
    // The id is written back into the shared info object, so callers that read getClientId after
    // construction, such as ClientId_ClientInfo_Map.addClient, see the generated id.
    this.socketClientInfo.setClientId(clientId);
  }

  public IChannelProxy getChannelProxy() {
    return channelProxy;
  }

  public void setChannelProxy(IChannelProxy channelProxy) {
    this.channelProxy = channelProxy;
  }

  public SocketClientInfo getSocketClientInfo() {
    return socketClientInfo;
  }

  public HeartbeatInfo getLastHeartbeatInfo() {
    return lastHeartbeatInfo;
  }

  public void setLastHeartbeatInfo(HeartbeatInfo lastHeartbeatInfo) {
    this.lastHeartbeatInfo = lastHeartbeatInfo;
  }
}
