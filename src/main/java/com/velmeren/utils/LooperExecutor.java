/*
 * Executor that runs tasks one at a time, in posting order, on a single background HandlerThread.
 */
package com.velmeren.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

public class LooperExecutor implements Executor {
    private HandlerThread thread;
    private Handler handler;

    /**
     * Idempotent: a second call keeps the existing thread and handler.
     */
    public synchronized void requestStart() {
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("LooperExecutor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (handler != null) {
            handler.post(command);
        }
    }
}
