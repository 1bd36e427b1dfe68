/*
 * Plain data holder adding jitter and audio_net_level to TKBaseStatsReport.
 */
package com.velmeren.room;

public class TkAudioStatsReport extends TKBaseStatsReport {
    public long jitter;
    public int audio_net_level;
}
