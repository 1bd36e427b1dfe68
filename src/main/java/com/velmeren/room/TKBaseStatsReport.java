/*
 * Bitrate, delay and packet counts shared by the engine's stats reports.
 */
package com.velmeren.room;

public class TKBaseStatsReport {
    public long bitsPerSecond;
    public long currentDelay;
    public long packetsLost;
    public long totalPackets;
}
