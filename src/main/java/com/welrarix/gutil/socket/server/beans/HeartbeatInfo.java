/*
 * Holds one heartbeat's sequence number and send time as strings, and the time it arrived as a
 * Date; SocketClient keeps the latest one.
 */
package com.welrarix.gutil.socket.server.beans;

import java.util.Date;

public class HeartbeatInfo {
    /**
     * 心跳包序号
     */
    private String heartbeatNum;
    /**
     * 心跳包发送时间
     */
    private String heartbeatSentTime;
    /**
     * 心跳包接收时间
     */
    private Date heartbeatReceiveTime;

    public String getHeartbeatNum() {
        return heartbeatNum;
    }

    public void setHeartbeatNum(String heartbeatNum) {
        this.heartbeatNum = heartbeatNum;
    }

    public String getHeartbeatSentTime() {
        return heartbeatSentTime;
    }

    public void setHeartbeatSentTime(String heartbeatSentTime) {
        this.heartbeatSentTime = heartbeatSentTime;
    }

    public Date getHeartbeatReceiveTime() {
        return heartbeatReceiveTime;
    }

    /**
     * Stores the reference it is given, not a copy, so later changes to that Date show here.
     */
    public void setHeartbeatReceiveTime(Date heartbeatReceiveTime) {
        this.heartbeatReceiveTime = heartbeatReceiveTime;
    }
}
