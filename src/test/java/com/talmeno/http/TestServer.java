package com.talmeno.http;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A loopback HTTP server for tests: each path answers a fixed status and body; requests are kept. */
public class TestServer {
    /**
     * Keyed by path, so a second request to the same path overwrites the first one recorded.
     */
    public final Map<String, String> requests = new HashMap<>();
    private final HttpServer server;

    /**
     * The replies map is captured by reference, so entries a test adds after construction are
     * still answered.
     */
    public TestServer(final Map<String, Object[]> replies) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            String query = exchange.getRequestURI().getRawQuery();
            // The body is read only when there is no query, so a GET's empty body never replaces
            // its parameters.
            requests.put(path, query != null ? query : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Each reply is {Integer status, String body}; an unknown path gets 404 with an empty
            // JSON object.
            Object[] reply = replies.containsKey(path) ? replies.get(path) : new Object[]{404, "{}"};
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Waits up to one second for open exchanges to finish before closing.
        server.stop(1);
    }

    /** Idles the main looper until the condition holds (fails after 5 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round runs queued main-looper work before sleeping, so callbacks posted to the main
        // thread get to run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }
}
