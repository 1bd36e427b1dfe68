/*
 * Stand-in for the WebRTC fork's AudioTrack (org.tkwebrtc), with the fork's audio sinks: a track keeps
 * its sinks and playout volume; no audio flows.
 */
package org.tkwebrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    public interface AudioSink {
        void onAudioVolume(int volume);

        boolean onAudioData(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames);
    }

    private final CopyOnWriteArrayList<AudioSink> sinks = new CopyOnWriteArrayList<>();
    private double volume = 1.0;

    AudioTrack(String id, AudioSink sink) {
        super(id);
        if (sink != null) {
            sinks.add(sink);
        }
    }

    @Override
    public String kind() {
        return "audio";
    }

    public void addSink(AudioSink sink) {
        sinks.add(sink);
    }

    /**
     * Only stored here; WebRTC applies it to playout.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }
}
