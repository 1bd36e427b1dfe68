/*
 * Stand-in for the WebRTC fork's StatsObserver (org.tkwebrtc).
 */
package org.tkwebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
