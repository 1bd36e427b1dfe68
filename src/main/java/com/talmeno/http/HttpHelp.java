/*
 * Wraps one shared AsyncHttpClient in a lazily created singleton with a 15-second timeout. Each
 * request gets its own ReplyHandler, which folds the library's six reply callbacks into two. A
 * JSON object body is the only path to success. Array bodies, non-JSON bodies and every error
 * become failure. Both outcomes reach the caller's ResponseCallBack on the main thread: directly
 * when already there, otherwise posted through a Handler on the main looper.
 */
package com.talmeno.http;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/** The app's HTTP client: JSON replies reach the ResponseCallBack on the main thread. */
public class HttpHelp {

    private static HttpHelp instance;
    /**
     * All requests share this client, so cancel stops every caller's pending requests, not only
     * one caller's.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpHelp getInstance() {
        if (instance == null) {
            instance = new HttpHelp();
        }
        return instance;
    }

    private HttpHelp() {
        // The value is in milliseconds.
        client.setTimeout(15000);
    }

    public void post(String url, RequestParams params, ResponseCallBack callBack) {
        client.post(url, params, new ReplyHandler(callBack));
    }

    public void onGet(String url, RequestParams params, ResponseCallBack callBack) {
        client.get(url, params, new ReplyHandler(callBack));
    }

    public void onGet(String url, ResponseCallBack callBack) {
        client.get(url, new ReplyHandler(callBack));
    }

    /** Cancels every pending request of the shared client. */
    public void cancel() {
        // true lets requests that are already running be interrupted, not only those still queued.
        client.cancelAllRequests(true);
    }

    private class ReplyHandler extends JsonHttpResponseHandler {
        private final ResponseCallBack callBack;

        ReplyHandler(ResponseCallBack callBack) {
            this.callBack = callBack;
        }

        private void success(final int status, final JSONObject response) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // A null callback is allowed; the reply is then dropped.
                    if (callBack != null) {
                        callBack.success(status, response);
                    }
                }
            });
        }

        private void failure(final int status, final Throwable error, final JSONObject response) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) {
                        callBack.failure(status, error, response);
                    }
                }
            });
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            success(statusCode, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            // A 2xx reply whose body is a JSON array is reported as failure with a made-up
            // JSONException and no response object, so success is reached only through the
            // JSONObject overload.
            failure(statusCode, new JSONException("reply is not a JSON object"), null);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // A 2xx reply that does not parse as JSON is treated the same way.
            failure(statusCode, new JSONException("reply is not JSON"), null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Only this failure overload passes on a body, and errorResponse may be null.
            failure(statusCode, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            // Array and plain-text error bodies are dropped; the caller sees only the status and
            // the throwable.
            failure(statusCode, throwable, null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            failure(statusCode, throwable, null);
        }
    }

    private void onMain(Runnable r) {
        // Runs inline on the main thread instead of posting, so the callback is not delayed to a
        // later loop turn.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
