/*
 * Holds one room member as a peer id plus a map of server properties, and mirrors the known keys
 * into typed public fields. The JSON constructor and applyProperties both end in syncFields, so
 * after either one the fields follow the map. Code that writes properties directly must call
 * syncFields itself, as join and reset do. toJson writes the same {id, properties} shape the JSON
 * constructor reads.
 */
package com.velmeren.room;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoomUser {
    public String peerId;
    public String nickName;
    public int role;
    public int publishState;
    public boolean canDraw;
    public boolean disablevideo;
    public boolean disableaudio;
    public boolean hasVideo;
    public boolean hasAudio;
    /**
     * A ConcurrentHashMap rejects null keys and values, so every writer here filters or removes
     * nulls before putting.
     */
    public ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();

    public RoomUser() {
    }

    /** Wire form: {"id": peerId, "properties": {...}}. */
    RoomUser(JSONObject json) {
        peerId = json.optString("id");
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = props.opt(key);
                // JSON null entries are dropped, so a null property reads as absent, the same as
                // after a removal in applyProperties.
                if (value != null && value != JSONObject.NULL) {
                    properties.put(key, value);
                }
            }
        }
        syncFields();
    }

    public int getPublishState() {
        return publishState;
    }

    void applyProperties(Map<String, Object> changed) {
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            // A null or JSON null value means removal; onPropertyChanged uses this to carry the
            // server's "removed" keys.
            if (e.getValue() == null || e.getValue() == JSONObject.NULL) {
                properties.remove(e.getKey());
            } else {
                properties.put(e.getKey(), e.getValue());
            }
        }
        syncFields();
    }

    void syncFields() {
        // nickname, role, hasvideo and hasaudio keep their previous value when the key is absent,
        // while publishstate falls back to 0 and the three flags to false; e.g. after reset clears
        // the map, role stays but publishState becomes 0.
        nickName = properties.containsKey("nickname") ? String.valueOf(properties.get("nickname")) : nickName;
        role = intOf(properties.get("role"), role);
        publishState = intOf(properties.get("publishstate"), 0);
        canDraw = isTrue(properties.get("candraw"));
        disablevideo = isTrue(properties.get("disablevideo"));
        disableaudio = isTrue(properties.get("disableaudio"));
        hasVideo = properties.containsKey("hasvideo") ? isTrue(properties.get("hasvideo")) : hasVideo;
        hasAudio = properties.containsKey("hasaudio") ? isTrue(properties.get("hasaudio")) : hasAudio;
    }

    JSONObject toJson() throws JSONException {
        JSONObject props = new JSONObject();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            props.put(e.getKey(), e.getValue());
        }
        return new JSONObject().put("id", peerId).put("properties", props);
    }

    /**
     * Numbers are truncated by intValue and other values are parsed as text, so "3" gives 3, while
     * "3.5", "yes" or null return the fallback.
     */
    private static int intOf(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isTrue(Object value) {
        // Boolean objects are taken as they are; any other value is true only when its text is
        // exactly "true" or "1", so 1, "1" and "true" count but 2 or "TRUE" do not.
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }
}
