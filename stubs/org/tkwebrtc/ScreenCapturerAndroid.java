/*
 * Stand-in for the WebRTC fork's ScreenCapturerAndroid (org.tkwebrtc): keeps the projection result,
 * the capture format and whether it is capturing, and tells its observer; no real screen capture.
 */
package org.tkwebrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent permissionResult;
    private final MediaProjection.Callback callback;
    private CapturerObserver observer;
    private boolean capturing;
    int width;
    int height;
    int fps;

    public ScreenCapturerAndroid(Intent permissionResult, MediaProjection.Callback callback) {
        this.permissionResult = permissionResult;
        this.callback = callback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * No projection or virtual display is created, and the reported success only reflects whether
     * a permission result was passed, while WebRTC captures the screen through MediaProjection.
     */
    @Override
    public void startCapture(int width, int height, int fps) {
        changeCaptureFormat(width, height, fps);
        capturing = true;
        if (observer != null) {
            observer.onCapturerStarted(permissionResult != null);
        }
    }

    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            if (observer != null) {
                observer.onCapturerStopped();
            }
        }
    }

    @Override
    public void dispose() {
        observer = null;
    }
}
