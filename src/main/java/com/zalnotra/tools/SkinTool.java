/*
 * Lazily created, synchronized singleton that sets the fixed loading drawable on an image view,
 * doing nothing when the view is null.
 */
package com.zalnotra.tools;

import android.content.Context;
import android.widget.ImageView;

import com.zalnotra.R;

public class SkinTool {
    private static SkinTool mInstance;

    public static synchronized SkinTool getmInstance() {
        if (mInstance == null) {
            mInstance = new SkinTool();
        }
        return mInstance;
    }

    public void setLoadingSkin(Context context, ImageView imageView) {
        if (imageView != null) {
            imageView.setImageResource(R.drawable.tk_core_loading);
        }
    }
}
