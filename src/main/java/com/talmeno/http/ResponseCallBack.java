/*
 * The two outcomes of an HttpHelp request, both delivered on the main thread; failure's response
 * may be null.
 */
package com.talmeno.http;

import org.json.JSONObject;

public interface ResponseCallBack {
    void success(int status, JSONObject response);

    void failure(int status, Throwable error, JSONObject response);
}
