/*
 * Immutable record of one red packet entry: creation time, user name, packet count and user id,
 * all held as strings.
 */
package com.zalnotra.entity;

public class RedpacketRecordBean {
    private final String creatTime;
    private final String userName;
    private final String packetNum;
    /**
     * Stored, but there is no getter, so it cannot be read outside this class.
     */
    private final String userId;

    public RedpacketRecordBean(String creatTime, String userName, String packetNum, String userId) {
        this.creatTime = creatTime;
        this.userName = userName;
        this.packetNum = packetNum;
        this.userId = userId;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getPacketNum() {
        return packetNum;
    }
}
