/*
 * Stand-in for the WebRTC fork's SurfaceViewRenderer (org.tkwebrtc): a real SurfaceView that keeps
 * its scaling type, mirroring and the size of the last frame it was given; it draws nothing.
 */
package org.tkwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        frameWidth = frame.rotationDegree % 180 == 0 ? frame.width : frame.height;
        frameHeight = frame.rotationDegree % 180 == 0 ? frame.height : frame.width;
        VideoRenderer.renderFrameDone(frame);
    }
}
