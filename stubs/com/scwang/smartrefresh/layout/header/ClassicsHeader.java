/*
 * Stand-in for SmartRefreshLayout 1.x's ClassicsHeader (com.scwang.smartrefresh.layout.header): a text
 * line above the content telling the refresh state.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Only a padded, centred text line, where the library's ClassicsHeader is a layout that also holds
 * arrow and progress images.
 */
public class ClassicsHeader extends TextView {
    public static final int PULLING = 0, RELEASE = 1, WORKING = 2, DONE = 3, FAILED = 4;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void onStateChanged(int state) {
        String[] texts = {"Pull down to refresh", "Release to refresh", "Refreshing...", "Refresh finished",
                "Refresh failed"};
        setText(texts[state]);
    }
}
