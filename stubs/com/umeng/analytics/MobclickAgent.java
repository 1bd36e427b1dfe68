/*
 * Stand-in for the Umeng analytics MobclickAgent (com.umeng.analytics): keeps the events it is given,
 * in order, instead of sending them.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events are only kept in an in-memory list, which getEvents returns as a copy, where Umeng's
 * agent sends them to its servers. setPageCollectionMode only stores the mode.
 */
public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static class Event {
        public final String id;
        public final Map<String, Object> values;

        Event(String id, Map<String, Object> values) {
            this.id = id;
            this.values = values;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static PageMode pageMode;

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        if (context == null || eventId == null) {
            Log.w("MobclickAgent", "event dropped, no context or id: " + eventId);
            return;
        }
        synchronized (events) {
            events.add(new Event(eventId, map == null ? null : new HashMap<>(map)));
        }
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
