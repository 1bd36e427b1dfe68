package solvevia.elvishew.xlog.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import classroomserver.ClassroomServer;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solvevia.elvishew.xlog.XLog;

@RunWith(RobolectricTestRunner.class)
public class RemotePrinterTest {

    @Test
    public void uploadPostsGzippedLinesAndDeletesTheFileOnCodeZero() throws Exception {
        ClassroomServer server = ClassroomServer.startShared();
        server.logs.clear();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RemotePrinter.setValue(app, "p1", "room1", "127.0.0.1");
            File log = File.createTempFile("room1%p1_", "_tempLog.txt");
            JSONArray entries = new JSONArray().put(new JSONObject().put("log", "a")).put(new JSONObject().put("log", "b"));
            new RemotePrinter().upLoadLog(entries, log.getPath());
            for (int i = 0; i < 500 && log.exists(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("[{\"log\":\"a\"}, {\"log\":\"b\"}]", server.logs.toString());
            assertFalse(log.exists());
        } finally {
            server.logs.clear();
        }
    }

    @Test
    public void xlogLineReachesTheLogServiceCacheWithRoomFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        RemotePrinter.setValue(app, "p1", "room1", "127.0.0.1");
        RemotePrinter printer = new RemotePrinter();
        XLog.addPrinter(printer);
        try {
            XLog.i("joined", "TKRoomManagerImpl", 42);
        } finally {
            XLog.removePrinter(printer);
        }
        String cached = new String(Files.readAllBytes(new File(app.getFilesDir(), "log.dat").toPath()), StandardCharsets.UTF_8);
        JSONObject line = new JSONObject(cached.trim());
        assertEquals("room1", line.getString("serial"));
        assertEquals("p1", line.getString("peerid"));
        assertEquals("INFO", line.getString("level"));
        assertEquals("joined", line.getString("log"));
        assertEquals("TKRoomManagerImpl", line.getString("file"));
        assertEquals("42", line.getString("line"));
        assertEquals("127.0.0.1", line.getString("__topic__"));
        assertEquals("ANDROID_ID9774d56d682e549c", line.getString("__tag__:device_id"));
    }
}
