/*
 * Stand-in for the WebRTC fork's RendererCommon (org.tkwebrtc): only the scaling types the code names.
 */
package org.tkwebrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }
}
