/*
 * Checks NotificationCenter's observer registry. An observer receives only the ids it added;
 * removeObserver with an id drops just that id, and removeObserver without one drops all of the
 * observer's ids. The test then posts from a background thread and idles the main looper to
 * confirm that delivery happens on the main thread.
 */
package com.talmeno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.talmeno.http.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private static class Observer implements NotificationCenter.NotificationCenterDelegate {
        final List<String> got = new ArrayList<>();
        Thread thread;

        @Override
        public void didReceivedNotification(int id, Object... args) {
            // Logs "id:first argument", so one string checks both which id arrived and its
            // payload.
            got.add(id + ":" + args[0]);
            thread = Thread.currentThread();
        }
    }

    @Test
    public void observersHearTheirIdsOnMainThreadUntilRemoved() throws Exception {
        NotificationCenter center = NotificationCenter.getInstance();
        Observer chat = new Observer();
        Observer editor = new Observer();
        center.addObserver(chat, 11);
        center.addObserver(chat, 7);
        center.addObserver(editor, 103);
        center.addObserver(editor, 24);

        // Posts from the test thread: the asserts below read the results with no waiting.
        center.postNotificationName(11, "msg");
        center.postNotificationName(103, "page");
        center.removeObserver(editor, 103);
        // This id was removed, so "gone" must not reach editor, while its other id 24 still does.
        center.postNotificationName(103, "gone");
        center.postNotificationName(24, "still");
        // Removing with no id unregisters chat from 11 and 7 together, so neither later post
        // reaches it.
        center.removeObserver(chat);
        center.postNotificationName(7, "gone");
        center.postNotificationName(11, "gone");

        assertEquals("[11:msg]", chat.got.toString());
        assertEquals("[103:page, 24:still]", editor.got.toString());

        center.addObserver(chat, 1);
        new Thread(() -> center.postNotificationName(1, "late")).start();
        // A post from another thread reaches observers only after the main looper runs, so the
        // test waits instead of asserting at once.
        TestServer.waitFor(() -> chat.got.size() == 2);
        assertEquals("1:late", chat.got.get(1));
        assertSame(Looper.getMainLooper().getThread(), chat.thread);
        // The center is a shared singleton, so the observers are removed to keep later posts from
        // reaching them.
        center.removeObserver(chat);
        center.removeObserver(editor);
    }
}
