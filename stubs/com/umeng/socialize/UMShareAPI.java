/*
 * Stand-in for the Umeng share SDK's UMShareAPI (com.umeng.socialize): tells whether a platform's app
 * is installed (through the PackageManager) and takes the activity results of shares.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The install check is only a PackageManager lookup of the platform's package, and
 * onActivityResult only logs, where the Umeng SDK uses the result to finish a share.
 */
public class UMShareAPI {
    private static UMShareAPI instance;
    private Context context;

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UMShareAPI", "activity result " + requestCode + " " + resultCode);
    }

    public void release() {
        synchronized (UMShareAPI.class) {
            instance = null;
        }
        context = null;
    }
}
