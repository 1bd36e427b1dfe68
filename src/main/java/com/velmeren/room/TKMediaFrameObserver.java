package com.velmeren.room;

import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKVideoFrame;

/** Raw frames of the media engine, on its own threads; true means the observer consumed the frame. */
public interface TKMediaFrameObserver {
    /**
     * Capture frames carry no user, because the connection id is dropped before this call.
     */
    boolean onCaptureAudioFrame(TKAudioFrame frame, int mediaType);

    boolean onCaptureVideoFrame(TKVideoFrame frame);

    /**
     * userId is the part of the connection id before the first colon.
     */
    boolean onRenderAudioFrame(TKAudioFrame frame, String userId, int mediaType);

    boolean onRenderVideoFrame(TKVideoFrame frame, String userId, int mediaType);
}
