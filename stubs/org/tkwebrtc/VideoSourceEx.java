/*
 * Stand-in for the WebRTC fork's VideoSourceEx (org.tkwebrtc): a source without a capturer, fed by
 * frames pushed into it, which it passes to the tracks made from it.
 */
package org.tkwebrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSourceEx extends VideoSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    VideoSourceEx() {
        super(null);
    }

    public void pushFrame(VideoRenderer.I420Frame frame) {
        for (VideoTrack track : tracks) {
            track.renderFrame(frame);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        tracks.clear();
    }
}
