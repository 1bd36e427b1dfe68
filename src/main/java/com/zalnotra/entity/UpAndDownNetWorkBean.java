/*
 * Pairs one peer's upstream statistics, kept as strings, with downstream statistics, kept as
 * longs, plus the peer's nickname. A static helper resolves a nickname from a peer id by scanning
 * the shared static RoomSession.playingList, so its answer depends on whatever that list holds at
 * call time. toString prints only the identifying fields, not the statistics.
 */
package com.zalnotra.entity;

import com.zalnotra.room.RoomSession;
import com.velmeren.room.RoomUser;

import java.util.List;

public class UpAndDownNetWorkBean {

    private String peerId;
    private String nickName;

    /**
     * Upstream values are strings, the same type UpNetWorkBean exposes, while the downstream
     * values below are numeric longs.
     */
    private String upBitsPerSecond;
    private String upPacketsLost;
    private String upTotalPackets;
    private String upTurrentDelay;

    private long downCurrentDelay;
    private long downBitsPerSecond;
    private long downPacketsLost;
    private long downTotalPackets;

    public UpAndDownNetWorkBean(String peerId, String nickName, String upBitsPerSecond, String upPacketsLost,
                                String upTotalPackets, String upTurrentDelay, long downCurrentDelay, long downBitsPerSecond,
                                long downPacketsLost, long downTotalPackets) {
        this.peerId = peerId;
        this.nickName = nickName;
        this.upBitsPerSecond = upBitsPerSecond;
        this.upPacketsLost = upPacketsLost;
        this.upTotalPackets = upTotalPackets;
        this.upTurrentDelay = upTurrentDelay;
        this.downCurrentDelay = downCurrentDelay;
        this.downBitsPerSecond = downBitsPerSecond;
        this.downPacketsLost = downPacketsLost;
        this.downTotalPackets = downTotalPackets;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUpBitsPerSecond() {
        return upBitsPerSecond;
    }

    public void setUpBitsPerSecond(String upBitsPerSecond) {
        this.upBitsPerSecond = upBitsPerSecond;
    }

    public String getUpPacketsLost() {
        return upPacketsLost;
    }

    public void setUpPacketsLost(String upPacketsLost) {
        this.upPacketsLost = upPacketsLost;
    }

    public String getUpTotalPackets() {
        return upTotalPackets;
    }

    public void setUpTotalPackets(String upTotalPackets) {
        this.upTotalPackets = upTotalPackets;
    }

    public String getUpTurrentDelay() {
        return upTurrentDelay;
    }

    public void setUpTurrentDelay(String upTurrentDelay) {
        this.upTurrentDelay = upTurrentDelay;
    }

    public long getDownCurrentDelay() {
        return downCurrentDelay;
    }

    public void setDownCurrentDelay(long downCurrentDelay) {
        this.downCurrentDelay = downCurrentDelay;
    }

    public long getDownBitsPerSecond() {
        return downBitsPerSecond;
    }

    public void setDownBitsPerSecond(long downBitsPerSecond) {
        this.downBitsPerSecond = downBitsPerSecond;
    }

    public long getDownPacketsLost() {
        return downPacketsLost;
    }

    public void setDownPacketsLost(long downPacketsLost) {
        this.downPacketsLost = downPacketsLost;
    }

    public long getDownTotalPackets() {
        return downTotalPackets;
    }

    public void setDownTotalPackets(long downTotalPackets) {
        this.downTotalPackets = downTotalPackets;
    }

    /**
     * Returns the shared static list itself, so each call reads its current contents.
     */
    private static List<RoomUser> getPlayingList() {
        return RoomSession.playingList;
    }

    /**
     * Scans every entry without stopping early, so if two users share a peer id the later one's
     * nickname wins; for example with users (p1, "Ann") and (p2, "Bo"), "p2" returns "Bo" and "p3"
     * returns the empty string. The peer id is the receiver of equals, so it must be non-null
     * whenever the list is non-empty.
     */
    public static String getNickNameToPeerId(String peerId) {
        String nickName = "";

        for (int i = 0; i < getPlayingList().size(); i++) {
            if (peerId.equals(getPlayingList().get(i).peerId)) {
                nickName = getPlayingList().get(i).nickName;
            }
        }

        return nickName;
    }


    /**
     * Only peerId and nickName appear, which keeps log lines short but hides every statistic.
     */
    @Override
    public String toString() {
        return "UpAndDownNetWorkBean{" +
                "peerId='" + peerId + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }
}
