/*
 * Stand-in for the WebRTC fork's MediaCodecVideoDecoder (org.tkwebrtc): the VP8 hardware switch.
 */
package org.tkwebrtc;

public class MediaCodecVideoDecoder {
    static volatile boolean vp8HwDisabled;

    public static void disableVp8HwCodec() {
        vp8HwDisabled = true;
    }
}
