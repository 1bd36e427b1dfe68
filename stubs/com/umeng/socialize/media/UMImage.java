/*
 * Stand-in for the Umeng share SDK's UMImage (com.umeng.socialize.media): a picture given by URL or
 * by drawable resource id.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        context.getResources().getResourceName(resId);
        this.url = null;
        this.resId = resId;
    }
}
