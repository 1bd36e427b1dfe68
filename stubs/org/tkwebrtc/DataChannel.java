/*
 * Stand-in for the WebRTC fork's DataChannel (org.tkwebrtc): a labelled channel holding its observer;
 * nothing is carried.
 */
package org.tkwebrtc;

import java.nio.ByteBuffer;

/**
 * Only the label, init and observer are held. Nothing is sent, and the observer is never called,
 * unlike WebRTC's data channel.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final String label;
    final Init init;
    Observer observer;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }
}
