package com.velmeren.media;

import org.tkwebrtc.VideoRenderer;

/**
 * VideoRenderer that keeps its callbacks available through getCallbacks and lets dispose run more
 * than once. The first call marks it released, drops the callbacks so getCallbacks returns null,
 * and calls super.dispose; later calls return at once.
 */
public class TKVideoRenderer extends VideoRenderer {
    private VideoRenderer.Callbacks callbacks;
    private boolean released;

    public TKVideoRenderer(VideoRenderer.Callbacks callbacks) {
        super(callbacks);
        this.callbacks = callbacks;
    }

    public VideoRenderer.Callbacks getCallbacks() {
        return callbacks;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void dispose() {
        if (released) {
            return;
        }
        released = true;
        callbacks = null;
        super.dispose();
    }
}
