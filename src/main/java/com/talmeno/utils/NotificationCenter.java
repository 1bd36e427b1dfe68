/*
 * Event bus as a lazily created singleton: observers register per int id in a SparseArray of
 * lists, and this object's lock guards the lists. postNotificationName delivers at once on the
 * main thread and otherwise posts delivery to the main looper, so observers always run on the main
 * thread. Delivery takes a snapshot of the list and runs the callbacks outside the lock. Before
 * each call it checks membership again, so an observer removed by an earlier one during the same
 * delivery is not called.
 */
package com.talmeno.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** Event bus of the app: observers by event id, told on the main thread. */
public class NotificationCenter {

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }

    private static NotificationCenter instance;
    private final SparseArray<List<NotificationCenterDelegate>> observers = new SparseArray<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        List<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(id, list);
        }
        // Adding an observer twice for one id keeps one entry.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        List<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            // An emptied list stays in the array; deliver treats an empty list like no list.
            list.remove(observer);
        }
    }

    /** Removes the observer from every id. */
    public synchronized void removeObserver(NotificationCenterDelegate observer) {
        for (int i = 0; i < observers.size(); i++) {
            observers.valueAt(i).remove(observer);
        }
    }

    public void postNotificationName(final int id, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the observers run before postNotificationName returns.
            deliver(id, args);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(id, args);
                }
            });
        }
    }

    private void deliver(int id, Object... args) {
        List<NotificationCenterDelegate> copy;
        synchronized (this) {
            List<NotificationCenterDelegate> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            // The copy lets callbacks add or remove observers without disturbing this loop.
            copy = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate observer : copy) {
            synchronized (this) {
                if (!observers.get(id).contains(observer)) {
                    continue;
                }
            }
            observer.didReceivedNotification(id, args);
        }
    }
}
