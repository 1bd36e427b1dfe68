/*
 * Stand-in for the WebRTC fork's MediaCodecVideoEncoder (org.tkwebrtc): the VP8 hardware switch.
 */
package org.tkwebrtc;

public class MediaCodecVideoEncoder {
    static volatile boolean vp8HwDisabled;

    public static void disableVp8HwCodec() {
        vp8HwDisabled = true;
    }
}
