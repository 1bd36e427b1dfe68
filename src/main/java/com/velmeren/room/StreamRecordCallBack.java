/*
 * Receives a stream id and a result code from the recording calls.
 */
package com.velmeren.room;

public interface StreamRecordCallBack {
    void onRecordResult(String streamId, int code);
}
