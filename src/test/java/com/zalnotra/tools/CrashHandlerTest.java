/*
 * One end-to-end test of crash reports. A CrashHandler on a first activity writes an uncaught
 * throwable to a file, records its path under "carsh-file-name" and hands the throwable on to the
 * previous default handler. A CrashHandler on a later activity finds that file and shows a dialog
 * with a send button. The file then goes to the shared ClassroomServer, after which the preference
 * is emptied and the file deleted.
 */
package com.zalnotra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import classroomserver.ClassroomServer;
import classroomserver.PlaybackEndpoints;

import com.zalnotra.utils.SharePreferenceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashIsSavedAndTheNextStartShowsTheDialogAndUploadsItToTheServer() throws Exception {
        ClassroomServer server = ClassroomServer.startShared();
        // Storage is reported as mounted before the crash is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The default handler is kept and restored in finally, so later tests run with the usual
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        // Installed before CrashHandler so it becomes the handler passed on to; it records what it
        // receives for the assertSame below.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
        try {
            Activity first = Robolectric.buildActivity(Activity.class).setup().get();
            new CrashHandler(first);
            IllegalStateException crash = new IllegalStateException("whiteboard lost", new RuntimeException("socket closed"));
            // Calls the handler directly instead of throwing, so the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            String path = SharePreferenceUtil.getString(first, "carsh-file-name", "");
            String saved = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            // The saved text holds the "CarshLog:" marker, the message and the cause's message.
            assertTrue(saved.contains("CarshLog:") && saved.contains("whiteboard lost") && saved.contains("socket closed"));

            Activity next = Robolectric.buildActivity(Activity.class).setup().get();
            new CrashHandler(next);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNotNull(dialog.findViewById(com.zalnotra.R.id.bt_send_crash_message));
            // The upload finishes asynchronously. This polls up to 500 times, idling the looper
            // and sleeping 10 ms each time (about 5 s), until the path preference is empty.
            for (int i = 0; i < 500 && !SharePreferenceUtil.getString(next, "carsh-file-name", "").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("", SharePreferenceUtil.getString(next, "carsh-file-name", ""));
            assertFalse(new File(path).exists());
            Map<String, String> logs = PlaybackEndpoints.of(server).crashLogs;
            // The server keys logs by "classroom/" plus the file name, e.g. "/a/b/x.log" gives
            // "classroom/x.log".
            String name = "classroom/" + path.substring(path.lastIndexOf('/') + 1);
            assertEquals(saved, logs.get(name));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
