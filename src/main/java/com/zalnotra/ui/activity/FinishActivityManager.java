/*
 * Lazily created singleton list of open activities held by weak references, so being listed never
 * keeps a screen alive. Every method locks the manager, and both scans also drop entries whose
 * activity has been collected.
 */
package com.zalnotra.ui.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The open screens, so that one can close the others by their class. */
public class FinishActivityManager {
    private static FinishActivityManager manager;
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized FinishActivityManager getManager() {
        if (manager == null) {
            manager = new FinishActivityManager();
        }
        return manager;
    }

    public synchronized void addActivity(Activity activity) {
        // Duplicates are kept; removeActivity drops every entry for the activity.
        activities.add(new WeakReference<>(activity));
    }

    public synchronized void removeActivity(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }

    /** Finishes every open screen of exactly this class. */
    public synchronized void finishActivity(Class<?> cls) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            // Exact class match, so subclasses of cls are left open.
            if (a == null || a.getClass() == cls) {
                it.remove();
                // Screens that are already finishing are only removed from the list.
                if (a != null && !a.isFinishing()) {
                    a.finish();
                }
            }
        }
    }
}
