/*
 * Counts items and bytes and turns them into a throughput summary string. Counting only starts
 * after the first getCountStr call. Later calls rebuild the string once more than 100 seconds have
 * passed since the window began, then reset both counters and start a new window at that moment.
 */
package com.welrarix.gutil.socket.exports.beans;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 计算速度工具
 */
public class AtomicCountByte
{
    public static long One_Hundred_Seconds = 100L;
    private long countBeginTimeMS = System.currentTimeMillis();
    private AtomicLong count = new AtomicLong(0);
    private AtomicLong byteSize = new AtomicLong(0);
    private String countStr = "count: 0 item,byteSize: 0 K,usingTime: 100 s,byteSpeed: 0 KB/S  ,countSpeed: 0 item/s }";
    private boolean used = false;

    /**
     * Ignored until getCountStr has run once, so amounts reported before that are dropped.
     */
    public synchronized void addCount(long writtenAmount)
    {
        if (!used)
        {
            return;
        }
        this.count.incrementAndGet();
        this.byteSize.addAndGet(writtenAmount);
    }

    public synchronized String getCountStr()
    {
        this.used = true;
        long end = System.currentTimeMillis();
        long usingTime = (end - this.countBeginTimeMS) / 1000;
        // Requires strictly more than 100 whole seconds, so usingTime is never zero in the
        // divisions below; a shorter window returns the previous string unchanged. Example:
        // 1,048,576,000 bytes over 200 s gives 5,242,880 bytes/s, which is above 1,048,576, so it
        // shows 5.0MB/S.
        if (usingTime > One_Hundred_Seconds)
        {
            long tempBytesSize = this.byteSize.get();
            long byteSize_k = tempBytesSize / 1024;
            long byteSpeed = tempBytesSize / usingTime;
            String byteSpeedStr = "";
            if (byteSpeed > (1024 * 1024))
            {
                byteSpeedStr = byteSpeed / (1024.0f * 1024.0f) + "MB/S";
            }
            else
            {
                byteSpeedStr = byteSpeed / 1024.0f + " KB/S";
            }
            long countSpeed = this.count.get() / usingTime;
            this.countStr = "count:" + this.count + " item,byteSize:" + byteSize_k + " K,usingTime:" + usingTime
                    + " s,byteSpeed:" + byteSpeedStr + " ,countSpeed:" + countSpeed + " item/s }";

            this.count.set(0);
            this.byteSize.set(0);
            this.countBeginTimeMS = end;
        }
        return this.countStr;
    }
}
