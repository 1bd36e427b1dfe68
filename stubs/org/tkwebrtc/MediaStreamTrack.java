/*
 * Stand-in for the WebRTC fork's MediaStreamTrack (org.tkwebrtc): a named track that can be switched
 * on and off; no real media.
 */
package org.tkwebrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * The base kind() here names no kind; WebRTC's reports audio or video from the native track.
     */
    public String kind() {
        return "";
    }

    public boolean enabled() {
        return enabled && !disposed;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
