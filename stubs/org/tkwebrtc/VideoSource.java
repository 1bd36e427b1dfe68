/*
 * Stand-in for the WebRTC fork's VideoSource (org.tkwebrtc), with the fork's data sink: keeps the
 * capturer it was made for, the adapted output format and the registered sink.
 */
package org.tkwebrtc;

public class VideoSource {
    public interface VideoDataSink {
        boolean onVideoData(VideoRenderer.I420Frame frame);
    }

    final VideoCapturer capturer;
    int width = 640;
    int height = 480;
    int fps = 15;
    VideoDataSink dataSink;
    boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    /**
     * The format is only stored here and read by stats; WebRTC's source adapts frames to it.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void registerDataSink(VideoDataSink sink) {
        dataSink = sink;
    }

    public void dispose() {
        disposed = true;
        dataSink = null;
    }
}
