package com.velmeren.media;

import org.tkwebrtc.VideoRenderer;

/**
 * Callbacks of local capture: camera loss with an error text, capturer start and stop, each I420
 * video frame, the local audio level and raw audio data with its format.
 */
public interface FrameCallback {
    void CameraLost(String error);

    void onCapturerStarted();

    void onCapturerStopped();

    boolean onCaptureVideoFrame(VideoRenderer.I420Frame frame);

    void onLocalAudioVolume(int audioLevel);

    boolean onLocalAudioData(byte[] audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames);
}
