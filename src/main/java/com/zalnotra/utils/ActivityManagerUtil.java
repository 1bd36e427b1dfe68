package com.zalnotra.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Remembers the activity in front, for code that has no context of its own. */
public class ActivityManagerUtil {
    private static final ActivityManagerUtil instance = new ActivityManagerUtil();
    /**
     * Held weakly so a closed activity can be collected; get then returns null.
     */
    private WeakReference<Activity> current;

    public static ActivityManagerUtil getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        current = activity == null ? null : new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }
}
