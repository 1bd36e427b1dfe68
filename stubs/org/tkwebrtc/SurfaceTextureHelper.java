/*
 * Stand-in for the WebRTC fork's SurfaceTextureHelper (org.tkwebrtc): a named holder of the shared
 * EGL context.
 */
package org.tkwebrtc;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /**
     * Empty here. WebRTC's version stops its thread and frees the texture.
     */
    public void dispose() {
    }
}
