package com.velmeren.media.entity;

/**
 * Immutable holder of one audio buffer and its frame count, bits per sample, channels, sample rate
 * and format code. The array is stored as given without a copy, so later writes by the caller show
 * through.
 */
public class TKAudioFrame {
    public final byte[] data;
    public final int frames;
    public final int bitsPerSample;
    public final int channels;
    public final int sampleRate;
    public final int format;

    public TKAudioFrame(byte[] data, int frames, int bitsPerSample, int channels, int sampleRate, int format) {
        this.data = data;
        this.frames = frames;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.format = format;
    }
}
