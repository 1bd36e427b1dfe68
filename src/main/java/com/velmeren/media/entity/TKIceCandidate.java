package com.velmeren.media.entity;

/**
 * Immutable ICE candidate: its SDP text plus the media id and index of its m-line.
 */
public class TKIceCandidate {
    public final String sdp;
    public final String sdpMid;
    public final int sdpMLineIndex;

    public TKIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
        this.sdp = sdp;
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
    }
}
