/*
 * Stand-in for the WebRTC fork's VideoRenderer (org.tkwebrtc): a sink that passes frames to its
 * callbacks until disposed, and the I420 frame type.
 */
package org.tkwebrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    /**
     * This only drops the plane buffers here; WebRTC's also releases the native frame.
     */
    public static void renderFrameDone(I420Frame frame) {
        frame.yuvPlanes = null;
    }

    private Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void deliver(I420Frame frame) {
        Callbacks target = callbacks;
        if (target != null) {
            target.renderFrame(frame);
        }
    }

    public void dispose() {
        callbacks = null;
    }
}
