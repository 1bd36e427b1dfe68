package com.velmeren.media;

/**
 * Immutable media settings: receiver video format, video codec and bandwidth, audio codec and
 * bandwidth, set once in the constructor and read through getters. The nested enums name the
 * codecs, and NBMVideoFormat is a fixed width, height and frame-rate triple.
 */
public class TKMediaConfiguration {

    public enum NBMVideoCodec {
        /**
         * These use the default toString, the constant name, e.g. "H264", which
         * PeerConnectionResourceManager compares against parameters.videoCodec.
         */
        VP8, VP9, H264
    }

    public enum NBMAudioCodec {
        ISAC("ISAC"),
        OPUS("opus");

        /**
         * toString returns this name rather than the constant name, so OPUS gives "opus";
         * PeerConnectionResourceManager matches the parameters' audio codec against it.
         */
        private final String sdpName;

        NBMAudioCodec(String sdpName) {
            this.sdpName = sdpName;
        }

        @Override
        public String toString() {
            return sdpName;
        }
    }

    public static class NBMVideoFormat {
        public final int width;
        public final int heigth;
        public final double frameRate;

        public NBMVideoFormat(int width, int heigth, double frameRate) {
            this.width = width;
            this.heigth = heigth;
            this.frameRate = frameRate;
        }
    }

    private final NBMVideoFormat receiverVideoFormat;
    private final NBMVideoCodec videoCodec;
    private final int videoBandwidth;
    private final NBMAudioCodec audioCodec;
    private final int audioBandwidth;

    public TKMediaConfiguration(NBMVideoFormat receiverVideoFormat, NBMVideoCodec videoCodec, int videoBandwidth,
                                NBMAudioCodec audioCodec, int audioBandwidth) {
        this.receiverVideoFormat = receiverVideoFormat;
        this.videoCodec = videoCodec;
        this.videoBandwidth = videoBandwidth;
        this.audioCodec = audioCodec;
        this.audioBandwidth = audioBandwidth;
    }

    public NBMVideoFormat getReceiverVideoFormat() {
        return receiverVideoFormat;
    }

    public NBMVideoCodec getVideoCodec() {
        return videoCodec;
    }

    public int getVideoBandwidth() {
        return videoBandwidth;
    }

    public NBMAudioCodec getAudioCodec() {
        return audioCodec;
    }

    public int getAudioBandwidth() {
        return audioBandwidth;
    }
}
