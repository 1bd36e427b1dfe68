/*
 * Stand-in for the WebRTC fork's AudioTrack (org.tkwebrtc), with the fork's audio sinks: a track keeps
 * its sinks and volume; audio handed to it (deliverAudio, the stand-in's way in for received or
 * captured audio) goes to the sinks while the track is enabled.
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

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }

    public void deliverAudio(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
        if (!enabled()) {
            return;
        }
        int level = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            level = Math.max(level, Math.abs((short) ((data[i + 1] << 8) | (data[i] & 0xff))));
        }
        for (AudioSink sink : sinks) {
            sink.onAudioVolume((int) (level * volume));
            sink.onAudioData(data, bitsPerSample, sampleRate, channels, frames);
        }
    }
}
