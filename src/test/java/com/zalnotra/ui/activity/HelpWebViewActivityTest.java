/*
 * Checks the help screen. Room 1003 is fetched from the server's checkroom endpoint and stored in
 * RoomInfo. HelpWebViewActivity is then expected to load that room's help page, to register the
 * JSWhitePadInterface singleton as a JavaScript bridge, and to finish when its close control is
 * clicked.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import classroomserver.ClassroomServer;

import com.loopj.android.http.RequestParams;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.R;
import com.zalnotra.interfaces.JSWhitePadInterface;
import com.zalnotra.room.RoomInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpWebViewActivityTest {

    @Test
    public void helpPageOfTheCheckedRoomLoadsWithTheWhiteboardBridgeAndCloses() throws Exception {
        ClassroomServer.startShared();
        RequestParams params = new RequestParams();
        params.put("serial", "1003");
        // A one-element array lets the anonymous callback hand its result back to the test method.
        final JSONObject[] reply = new JSONObject[1];
        HttpHelp.getInstance().post("http://127.0.0.1:" + ClassroomServer.HTTP_PORT + "/ClientAPI/checkroom", params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void failure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // An empty object ends the wait loop, so a failed request surfaces as a
                // JSONException at getJSONObject("room") rather than a long wait.
                reply[0] = new JSONObject();
            }
        });
        // The loop runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5
        // seconds, so callbacks posted to the main thread can run; if no reply arrives, reply[0]
        // stays null and the next line throws.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        RoomInfo.getInstance().setRoomInfo(reply[0].getJSONObject("room"));

        HelpWebViewActivity activity = Robolectric.buildActivity(HelpWebViewActivity.class).setup().get();
        WebView help = activity.findViewById(R.id.help_wv);
        assertEquals("http://127.0.0.1:443/help/1003", shadowOf(help).getLastLoadedUrl());
        assertSame(JSWhitePadInterface.getInstance(), shadowOf(help).getJavascriptInterface("JSWhitePadInterface"));
        activity.findViewById(R.id.help_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
