/*
 * Stand-in for the Umeng share SDK's ShareAction (com.umeng.socialize): opens the share board, or
 * shares a card to one platform and reports the result to its UMShareListener.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoard;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * share() never opens the target app and never calls onCancel, unlike the Umeng SDK, which hands
 * the card to the platform's app. Here it checks that a platform is set, WeChat keys are set, the
 * app is installed and there is content, logs the link or text, and posts onResult or onError to
 * the main thread.
 */
public class ShareAction {
    private final Activity activity;
    private String text;
    private SHARE_MEDIA[] displayList = SHARE_MEDIA.values();
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public void open(ShareBoardConfig config) {
        ShareBoard.show(activity, displayList, config, boardListener);
    }

    public void share() {
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        if (listener != null) {
            listener.onStart(target);
        }
        final Throwable error;
        if (target == null) {
            error = new IllegalStateException("no platform");
        } else if (!PlatformConfig.isWeixinSet()) {
            error = new IllegalStateException("platform not configured");
        } else if (!UMShareAPI.get(activity).isInstall(activity, target)) {
            error = new IllegalStateException(target.getLabel() + " is not installed");
        } else if (web == null && text == null) {
            error = new IllegalStateException("nothing to share");
        } else {
            error = null;
            Log.d("ShareAction", "share to " + target + ": " + (web != null ? web.toUrl() : text));
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onResult(target);
                } else {
                    listener.onError(target, error);
                }
            }
        });
    }
}
