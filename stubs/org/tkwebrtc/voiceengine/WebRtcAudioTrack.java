/*
 * Stand-in for the WebRTC fork's voiceengine.WebRtcAudioTrack (org.tkwebrtc.voiceengine): keeps the
 * audio source (stream type) chosen for playout.
 */
package org.tkwebrtc.voiceengine;

public class WebRtcAudioTrack {
    private static volatile int audioSource;

    public static void setAudioSource(int source) {
        audioSource = source;
    }
}
