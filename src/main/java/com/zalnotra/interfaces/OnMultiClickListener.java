package com.zalnotra.interfaces;

import android.os.SystemClock;
import android.view.View;

/** Passes a click on only when the previous one is at least MIN_CLICK_DELAY_TIME ago. */
public abstract class OnMultiClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one full window back, so the very first click always passes.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // For example, clicks at 5000, 5600 and 6000 ms: the first and last pass, and the dropped
        // one does not move the window.
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onMultiClick(v);
        }
    }
}
