/*
 * Forwards share setup, the share-button check, share requests, activity results and release to
 * the TkShareDomain singleton, but only while the static SHARE_PLUGIN_TYPE equals 1. With any
 * other value every method does nothing, and isShowShareButton returns false. The id and secret
 * given to the constructor are used by initShare and by nothing else.
 */
package com.obnovex.functiondomain.Share;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class TkShareApiImp implements TkShareApi{

    /**
     * Public, mutable and static, so one change switches sharing on or off for every instance at
     * once.
     */
    public static int SHARE_PLUGIN_TYPE = 1;
    private String appId;
    private String appSecret;

    public TkShareApiImp(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void initShare(Context context) {
        if (SHARE_PLUGIN_TYPE == 1) {
            // If either value is null or empty, the domain's no-argument initShare and its
            // built-in id and secret are used instead.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)) {
                TkShareDomain.getInstance().initShare(appId, appSecret);
            } else {
                TkShareDomain.getInstance().initShare();
            }
        }
    }

    @Override
    public boolean isShowShareButton(Context context) {
        if (SHARE_PLUGIN_TYPE == 1) {
            return TkShareDomain.getInstance().isShowShareButton(context);
        }
        return false;
    }

    @Override
    public void onShare(Context context, String shareLink, String shareTitle, String sharePic, String shareDesc, CallBack callBack) {
        if (SHARE_PLUGIN_TYPE == 1) {
            TkShareDomain.getInstance().onShare(context, shareLink, shareTitle, sharePic, shareDesc, callBack);
        }
    }

    @Override
    public void onUmengActivityResult(int requestCode, int resultCode, Intent data) {
        if (SHARE_PLUGIN_TYPE == 1) {
            TkShareDomain.getInstance().onUmengActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRelease() {
        if (SHARE_PLUGIN_TYPE == 1) {
            TkShareDomain.getInstance().onRelease();
        }
    }

}
