package com.velmeren.media.entity;

/**
 * Mutable audio format fields: bytes per sample, fromat, channels, frames and sample rate.
 */
public class TKAudioInfo {
    public int bytes_per_sample;
    public int fromat;
    public int number_of_channels;
    public int number_of_frames;
    public int sample_rate;
}
