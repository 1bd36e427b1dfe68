/*
 * Stand-in for the WebRTC fork's SessionDescription (org.tkwebrtc).
 */
package org.tkwebrtc;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
