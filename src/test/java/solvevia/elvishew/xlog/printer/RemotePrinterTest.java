/*
 * Robolectric test of RemotePrinter.upLoadLog against the shared loopback ClassroomServer. The
 * server's androidLog handler gunzips the body and keeps each nonblank line, and the temp file
 * must be gone after the reply.
 */
package solvevia.elvishew.xlog.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import classroomserver.ClassroomServer;


import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class RemotePrinterTest {

    @Test
    public void uploadPostsGzippedLinesAndDeletesTheFileOnCodeZero() throws Exception {
        ClassroomServer server = ClassroomServer.startShared();
        // The server is shared by the whole JVM, so log lines from earlier tests are cleared here
        // and again in finally.
        server.logs.clear();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RemotePrinter.setValue(app, "p1", "room1", "127.0.0.1");
            File log = File.createTempFile("room1%p1_", "_tempLog.txt");
            JSONArray entries = new JSONArray().put(new JSONObject().put("log", "a")).put(new JSONObject().put("log", "b"));
            new RemotePrinter().upLoadLog(entries, log.getPath());
            // Waits up to 500 rounds of 10 ms while idling the main looper, stopping as soon as
            // the file is deleted.
            for (int i = 0; i < 500 && log.exists(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // List.toString joins elements with ", ", so each uploaded entry shows up as its own
            // JSON line.
            assertEquals("[{\"log\":\"a\"}, {\"log\":\"b\"}]", server.logs.toString());
            assertFalse(log.exists());
        } finally {
            server.logs.clear();
        }
    }
}
