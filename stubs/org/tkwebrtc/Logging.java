/*
 * Stand-in for the WebRTC fork's Logging (org.tkwebrtc): keeps the chosen severity.
 */
package org.tkwebrtc;

public class Logging {
    public enum Severity {
        LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    static volatile Severity severity = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }
}
