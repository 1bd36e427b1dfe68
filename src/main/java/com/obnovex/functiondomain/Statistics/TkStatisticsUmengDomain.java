/*
 * Sets up Umeng analytics through a lazily created singleton. Either init step stores the given
 * context, and onEventObject later passes it to MobclickAgent. An event sent before either step
 * therefore goes out with a null context. The one-argument versions use a fixed key and the
 * "Umeng_Android" channel. initStatistics starts the SDK as a phone device and turns on automatic
 * page collection.
 */
package com.obnovex.functiondomain.Statistics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

public class TkStatisticsUmengDomain {

    private static volatile TkStatisticsUmengDomain mInstance;

    private HashMap map;
    private Context mContext;

    private TkStatisticsUmengDomain() {
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * Double-checked locking on the volatile field creates at most one instance, even when several
     * threads call this at once.
     */
    public static TkStatisticsUmengDomain getInstance() {
        if (mInstance == null) {
            synchronized (TkStatisticsUmengDomain.class) {
                if (mInstance == null) {
                   mInstance = new TkStatisticsUmengDomain();
                }
            }
        }
        return mInstance;
    }

    /**
     * The map passed in is forwarded unchanged to MobclickAgent with the stored context.
     */
    public void onEventObject(String eventId, HashMap<String, Object> map){
        MobclickAgent.onEventObject(mContext, eventId, map);
    }

    public void preInitStatistics(Context mContext) {
        preInitStatistics(mContext,"YOUR_UMENG_APP_KEY","Umeng_Android");
    }

    public void preInitStatistics(Context mContext, String appId, String channel) {
        // Overwrites any earlier context; the later of the two init calls decides which context
        // events use.
        this.mContext = mContext;
        // 开启输出日志
        UMConfigure.setLogEnabled(true);
        // getApplicationContext() hands the SDK the app-wide context rather than the caller's
        // activity.
        UMConfigure.preInit(mContext.getApplicationContext(),appId,channel);
    }

    public void initStatistics(Context mContext) {
        initStatistics(mContext,"YOUR_UMENG_APP_KEY","Umeng_Android");
    }

    public void initStatistics(Context mContext, String appId, String channel) {
        // initStatistics also stores the context, so events work even if preInitStatistics was
        // never called.
        this.mContext = mContext;
        /**
         * 第一个参数是上下文
         * 第二个参数是appId
         * 第三个参数是渠道
         * 第四个参数是设备类型
         * 第五个参数传空
         */
        UMConfigure.init(mContext.getApplicationContext(), appId, channel, UMConfigure.DEVICE_TYPE_PHONE, "");

        // AUTO mode lets the SDK record page views itself, without manual page start and end
        // calls.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

}
