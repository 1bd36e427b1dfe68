package com.velmeren.media.entity;

import java.nio.ByteBuffer;

/**
 * Immutable description of one video frame: width, height, rotation and the plane buffers with
 * their row strides. Both arrays are stored as given, without copying.
 */
public class TKVideoFrame {
    public final int width;
    public final int height;
    public final int[] strides;
    public final ByteBuffer[] planes;
    public final int rotation;

    public TKVideoFrame(int width, int height, int[] strides, ByteBuffer[] planes, int rotation) {
        this.width = width;
        this.height = height;
        this.strides = strides;
        this.planes = planes;
        this.rotation = rotation;
    }
}
