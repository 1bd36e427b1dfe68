package com.velmeren.media.entity;

/**
 * Mutable traffic counters. add sums each of the ten fields of another instance into this one and
 * ignores null, and reSet sets every field back to zero. Bit rates and delays are summed like the
 * byte and packet counts, so adding several connections gives totals, not averages.
 */
public class RtcStats {
    public long outBytes;
    public long outAudioBitRate;
    public long outPackets;
    public long audioDelay;
    public long outVideoBitRate;
    public long videoDelay;
    public long inBytes;
    public long inAudioBitRate;
    public long inPackets;
    public long inVideoBitRate;

    public void add(RtcStats other) {
        if (other == null) {
            return;
        }
        outBytes += other.outBytes;
        outAudioBitRate += other.outAudioBitRate;
        outPackets += other.outPackets;
        audioDelay += other.audioDelay;
        outVideoBitRate += other.outVideoBitRate;
        videoDelay += other.videoDelay;
        inBytes += other.inBytes;
        inAudioBitRate += other.inAudioBitRate;
        inPackets += other.inPackets;
        inVideoBitRate += other.inVideoBitRate;
    }

    public void reSet() {
        outBytes = outAudioBitRate = outPackets = audioDelay = outVideoBitRate = 0;
        videoDelay = inBytes = inAudioBitRate = inPackets = inVideoBitRate = 0;
    }
}
