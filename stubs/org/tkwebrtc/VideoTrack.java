/*
 * Stand-in for the WebRTC fork's VideoTrack (org.tkwebrtc): keeps its renderers and hands each frame
 * it is given (renderFrame, the stand-in's way in for received or captured video) to them while
 * enabled.
 */
package org.tkwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.addIfAbsent(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public List<VideoRenderer> getRenderers() {
        return renderers;
    }

    public void renderFrame(VideoRenderer.I420Frame frame) {
        // A disabled track passes nothing on here; WebRTC's sends black frames instead.
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.deliver(frame);
        }
    }
}
