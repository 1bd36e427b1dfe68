/*
 * Callback for a played sound file, keyed by the id startPlayer returns.
 */
package com.velmeren.room;

public interface Progress {
    void onProgress(int id, long current, long total);
}
