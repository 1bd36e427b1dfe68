/*
 * Stand-in for the WebRTC fork's AudioSource (org.tkwebrtc): the microphone source a factory makes
 * from constraints; no real capture.
 */
package org.tkwebrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
