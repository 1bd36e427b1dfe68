/*
 * Immutable snapshot of one peer's downstream network figures: current delay, bits per second,
 * packets lost and total packets, all set once in the constructor.
 */
package com.zalnotra.entity;

public class DownNetWorkBean {
    private final String peerId;
    private final long currentDelay;
    private final long bitsPerSecond;
    private final long packetsLost;
    private final long totalPackets;

    /**
     * Values are stored exactly as given. No loss share is kept; from the counts it is packetsLost
     * / totalPackets, for example 5 of 200 gives 0.025, and a zero totalPackets must be checked
     * before dividing.
     */
    public DownNetWorkBean(String peerId, long currentDelay, long bitsPerSecond, long packetsLost, long totalPackets) {
        this.peerId = peerId;
        this.currentDelay = currentDelay;
        this.bitsPerSecond = bitsPerSecond;
        this.packetsLost = packetsLost;
        this.totalPackets = totalPackets;
    }

    public String getPeerId() {
        return peerId;
    }

    public long getCurrentDelay() {
        return currentDelay;
    }

    public long getBitsPerSecond() {
        return bitsPerSecond;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public long getTotalPackets() {
        return totalPackets;
    }
}
