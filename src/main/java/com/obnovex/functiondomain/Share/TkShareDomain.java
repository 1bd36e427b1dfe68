/*
 * Wraps the Umeng social SDK for WEIXIN sharing as a lazily created singleton. initShare registers
 * the app credentials with PlatformConfig. onShare builds a web card and opens a bottom share
 * board offering WEIXIN and WEIXIN_CIRCLE. A tap on the board shares to the chosen platform, and
 * dismissal, result, error and cancel all end in the same callBack.dismiss(). onShare stores its
 * context in shareContext, which onUmengActivityResult and onRelease need; before a share or after
 * a release those two do nothing.
 */
package com.obnovex.functiondomain.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.obnovex.functiondomain.R;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class TkShareDomain {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile TkShareDomain mInstance;

    /**
     * Set by onShare and cleared by onRelease; it holds the activity reference between those
     * calls.
     */
    private Context shareContext;

    private TkShareDomain() {
        // Throws if a singleton already exists, so only the first construction can succeed.
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static TkShareDomain getInstance() {
        if (mInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (TkShareDomain.class) {
                if (mInstance == null) {
                    mInstance = new TkShareDomain();
                }
            }
        }
        return mInstance;
    }

    public void initShare() {
        initShare("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
    }


    public void initShare(String appId, String appSecret) {
        PlatformConfig.setWeixin(appId, appSecret);
    }

    public boolean isShowShareButton(Context activity) {
        // The context must be an Activity, because getInstallApp casts it.
        return getInstallApp(activity, SHARE_MEDIA.WEIXIN);
    }


    public void onShare(Context activity, String shareLink, String shareTitle, String sharePic, String shareDesc, TkShareApi.CallBack callBack) {
        // A blank link or title ends the call before shareContext is set, so no board opens and
        // callBack is never invoked.
        if (isBlank(shareLink) || isBlank(shareTitle)) {
            return;
        }

        // Kept so that later activity results and release go to the UMShareAPI of the same
        // activity.
        shareContext = activity;
        UMWeb Share = new UMWeb(shareLink);
        Share.setTitle(shareTitle);
        // With no picture URL the bundled drawable becomes the thumbnail, so the card always has
        // one.
        if (!isBlank(sharePic)) {
            UMImage thumb = new UMImage(activity, sharePic);
            Share.setThumb(thumb);
        } else {
            UMImage thumb = new UMImage(activity, R.drawable.tk_umshare_img);
            Share.setThumb(thumb);
        }

        if (!isBlank(shareDesc)) {
            Share.setDescription(shareDesc);
        }

        ShareBoardConfig config = new ShareBoardConfig();
        config.setShareboardPostion(ShareBoardConfig.SHAREBOARD_POSITION_BOTTOM);
        config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
        config.setCancelButtonVisibility(true);
        config.setIndicatorVisibility(false);
        config.setTitleVisibility(false);
        config.setCancelButtonText(activity.getString(R.string.cancel_sharing));
        // Runs whenever the board closes, so for one share callBack.dismiss() can be reached both
        // here and from the share listener below.
        config.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (callBack != null) {
                    callBack.dismiss();
                }
            }
        });


        // 检测是否安装了微信
        if (getInstallApp(activity, SHARE_MEDIA.WEIXIN)) {
            // The board opens only when the app is installed; otherwise onShare returns with
            // nothing shown and no callback.
            new ShareAction((Activity) activity).withText("hello")
                    .setDisplayList(new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE})
                    .setShareboardclickCallback(new ShareBoardlistener() {
                        @Override
                        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                            // A second ShareAction performs the actual share, sending the prepared
                            // UMWeb card to the platform tapped on the board.
                            new ShareAction((Activity) activity).setPlatform(share_media).setCallback(new UMShareListener() {
                                @Override
                                public void onStart(SHARE_MEDIA share_media) {

                                }

                                /**
                                 * @param share_media 分享的平台
                                 * @descrption 分享成功的回调
                                 */
                                @Override
                                public void onResult(SHARE_MEDIA share_media) {
                                    if (callBack != null) {
                                        callBack.dismiss();
                                    }

                                }

                                /**
                                 * @param share_media 分享的平台
                                 * @descrption 分享失败的回调
                                 */
                                @Override
                                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                    if (callBack != null) {
                                        callBack.dismiss();
                                    }
                                }

                                /**
                                 * @param share_media 分享的平台
                                 * @descrption 分享取消的回调
                                 */
                                @Override
                                public void onCancel(SHARE_MEDIA share_media) {
                                    if (callBack != null) {
                                        callBack.dismiss();
                                    }
                                }
                            }).withMedia(Share).share();
                        }
                    }).open(config);
        }
    }

    public void onUmengActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any onShare, or after onRelease, results are ignored because no context is held.
        if(shareContext != null) {
            UMShareAPI.get(shareContext).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRelease() {
        if (shareContext != null) {
            // shareContext is cleared afterwards, so a repeated onRelease does nothing.
            UMShareAPI.get(shareContext).release();
            shareContext = null;
        }
    }

    public static boolean getInstallApp(Context activity, SHARE_MEDIA platform) {
        UMShareAPI umShareAPI = UMShareAPI.get(activity);
        // Casting means the context passed in must be an Activity.
        boolean isAuth = umShareAPI.isInstall((Activity) activity, platform);
        return isAuth;
    }

    public boolean isBlank(Object str) {
        // Example: null, "", "   " and the text "null" count as blank, but " null " does not,
        // because the "null" comparison uses the untrimmed value.
        return str == null || str.toString().trim().length() == 0 || "null".equals(str);
    }

}
