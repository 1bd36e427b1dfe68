/*
 * Stand-in for the WebRTC fork's EglBase (org.tkwebrtc): an EGL context holder with no GL behind it.
 */
package org.tkwebrtc;

public class EglBase {
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
