/*
 * Stand-in for the WebRTC fork's PeerConnectionFactory (org.tkwebrtc), with the fork's mixed-audio
 * sink, mixer mute and small-stream source: makes sources, tracks, streams and peer connections;
 * no real media.
 */
package org.tkwebrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
    }

    static volatile String fieldTrials = "";
    static volatile Context applicationContext;

    public static void initializeFieldTrials(String trials) {
        fieldTrials = trials == null ? "" : trials;
    }

    public static boolean initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context;
        return context != null;
    }

    final Options options;
    AudioTrack.AudioSink mixedAudioSink;
    boolean mixerMuted;
    private boolean disposed;

    public PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public void registerMixedAudioSink(AudioTrack.AudioSink sink) {
        mixedAudioSink = sink;
    }

    public int SetMixerMuteEnable(boolean mute) {
        if (disposed) {
            return -1;
        }
        mixerMuted = mute;
        return 0;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource(capturer);
    }

    public VideoSourceEx createVideoSourceEx() {
        return new VideoSourceEx();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, source);
        if (source instanceof VideoSourceEx) {
            ((VideoSourceEx) source).tracks.add(track);
        }
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source, AudioTrack.AudioSink sink) {
        return new AudioTrack(id, sink);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        if (disposed) {
            return null;
        }
        // The ICE servers and the factory's options are ignored, while WebRTC passes the servers
        // to the native connection for STUN and TURN.
        return new PeerConnection(constraints, observer);
    }

    /**
     * This only flags the factory, while WebRTC's dispose frees the native factory, after which
     * the factory must not be used.
     */
    public void dispose() {
        disposed = true;
        mixedAudioSink = null;
    }
}
