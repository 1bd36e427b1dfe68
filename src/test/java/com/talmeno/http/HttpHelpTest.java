/*
 * Robolectric tests of HttpHelp against a loopback TestServer that answers fixed JSON for each
 * path. Each test fires its requests, then lets TestServer.waitFor idle the main looper until the
 * Reply callbacks have recorded a thread. It then checks the status, the parsed JSON, the thread
 * the callback ran on and the raw parameters the server received. One test covers a 200 POST; the
 * other covers a 500 POST and a GET to a path with no mapping, which the server answers with 404.
 */
package com.talmeno.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.talmeno.Config;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpTest {
    private TestServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each value is {status, body}; paths not in this map get 404 from TestServer.
        Map<String, Object[]> replies = new HashMap<>();
        replies.put("/ClientAPI/getPacketStatus", new Object[]{200, "{\"result\":0,\"receivedNum\":2}"});
        replies.put("/ClientAPI/workOrderQuestion", new Object[]{500, "{\"result\":-1}"});
        server = new TestServer(replies);
        // The server listens on a port the system picked, so the URL has to be built after the
        // server is created.
        base = Config.REQUEST_HEADERS + "127.0.0.1:" + server.port() + "/ClientAPI/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Records whichever callback fires. A non-null thread is the signal that the tests wait on.
     */
    private static class Reply implements ResponseCallBack {
        int status;
        JSONObject json;
        Throwable error;
        Thread thread;

        @Override
        public void success(int status, JSONObject response) {
            this.status = status;
            json = response;
            thread = Thread.currentThread();
        }

        @Override
        public void failure(int status, Throwable error, JSONObject response) {
            this.status = status;
            this.error = error;
            json = response;
            thread = Thread.currentThread();
        }
    }

    @Test
    public void postSendsParamsAndJsonReplyReachesSuccessOnMainThread() throws Exception {
        RequestParams params = new RequestParams();
        params.put("packetId", "r1");
        final Reply reply = new Reply();
        HttpHelp.getInstance().post(base + "getPacketStatus", params, reply);
        // The callback is posted to the main looper, so the test has to idle it and poll rather
        // than assert at once.
        TestServer.waitFor(() -> reply.thread != null);

        assertEquals(200, reply.status);
        assertEquals(2, reply.json.optInt("receivedNum"));
        // Callbacks must arrive on the main looper's thread, not on the network thread.
        assertSame(Looper.getMainLooper().getThread(), reply.thread);
        // For a POST the server records the form body, which here holds exactly one encoded
        // parameter.
        assertEquals("packetId=r1", server.requests.get("/ClientAPI/getPacketStatus"));
    }

    @Test
    public void failingStatusReachesFailureWithItsJson() throws Exception {
        final Reply post = new Reply();
        HttpHelp.getInstance().post(base + "workOrderQuestion", new RequestParams(), post);
        final Reply get = new Reply();
        RequestParams params = new RequestParams();
        params.put("duration", 30);
        HttpHelp.getInstance().onGet(base + "missing", params, get);
        // Both requests are in flight together, and waiting for both threads keeps any assert from
        // reading a half-filled Reply.
        TestServer.waitFor(() -> post.thread != null && get.thread != null);

        assertEquals(500, post.status);
        // A non-2xx status reaches failure with a non-null error, and the body is still parsed as
        // JSON.
        assertNotNull(post.error);
        assertEquals(-1, post.json.optInt("result"));
        assertEquals(404, get.status);
        // For a GET the server records the query string, which shows the params were sent in the
        // URL.
        assertEquals("duration=30", server.requests.get("/ClientAPI/missing"));
    }
}
