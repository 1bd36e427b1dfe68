/*
 * Sends one HTTP request on a new background thread and reports the outcome through
 * AsyncHttpEvents. The constructor fixes the method, URL, text message and callbacks. setData may
 * add a binary body, which takes priority over the message, and it must be called before send.
 * send starts a thread that runs sendHttpMessage, so both callbacks fire on that worker thread,
 * not on the caller's.
 */
package com.velmeren.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncHttpURLConnection {
    /**
     * Used for both connecting and reading, so a stalled server fails within about eight seconds
     * per phase and ends in onHttpError.
     */
    private static final int TIMEOUT_MS = 8000;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;
    /**
     * Optional binary body. When it is set, it replaces message and is sent as
     * application/octet-stream.
     */
    private byte[] data;

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Each call starts a fresh thread, so calling send twice issues two independent requests.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }, "AsyncHttpURLConnection").start();
    }

    private void sendHttpMessage() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The body is data first, then the UTF-8 bytes of message, else nothing. For example,
            // data null and message "hi" sends 2 bytes as text/plain.
            byte[] body = data != null ? data : message != null ? message.getBytes(StandardCharsets.UTF_8) : null;
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type",
                        data != null ? "application/octet-stream" : "text/plain; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Any status other than 200, including other 2xx codes, is reported as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                events.onHttpError("Non-200 response to " + method + " to URL: " + url + " : " + code);
                connection.disconnect();
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Loops until read signals end of stream, collecting the whole response in memory
            // before decoding it as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            events.onHttpComplete(new String(response.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
        }
    }
}
