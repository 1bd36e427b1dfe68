/*
 * Stand-in for the WebRTC fork's MediaConstraints (org.tkwebrtc): mandatory and optional key/value
 * lists.
 */
package org.tkwebrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    /**
     * KeyValuePair here has no equals or hashCode, unlike WebRTC's class, which compares key and
     * value, so list lookups match only the same instance.
     */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    String find(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        for (KeyValuePair pair : optional) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }
        return null;
    }
}
