/*
 * Declares a share service: setup with a Context, whether to show a share button, sharing a link
 * with title, picture and description, forwarding activity results, and release.
 */
package com.obnovex.functiondomain.Share;

import android.content.Context;
import android.content.Intent;

public interface TkShareApi {

    void initShare(Context context);

    boolean isShowShareButton(Context context);

    void onShare(Context context, String shareLink, String shareTitle, String sharePic, String shareDesc, CallBack callBack);

    void onRelease();

    void onUmengActivityResult(int requestCode, int resultCode, Intent data);

    interface CallBack {
        void dismiss();
    }
}
