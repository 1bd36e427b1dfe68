/*
 * Stand-in for the WebRTC fork's RtpReceiver (org.tkwebrtc): only the type is named.
 */
package org.tkwebrtc;

public class RtpReceiver {
}
