/*
 * Keeps one process-wide holder for a share service and a statistics service, plus the context and
 * credentials used to build them. Callers chain the setters on getInstance(), then call preInit,
 * init or the getters. Credentials must be set before an implementation is built, because they are
 * passed to its constructor once and never reapplied. Each service is created lazily and then
 * cached in a field, so the first creation fixes the object that later calls return.
 */
package com.obnovex.functiondomain;

import android.content.Context;
import android.content.Intent;

import com.obnovex.functiondomain.Share.TkShareApi;
import com.obnovex.functiondomain.Share.TkShareApiImp;
import com.obnovex.functiondomain.Statistics.TkStatisticsApi;
import com.obnovex.functiondomain.Statistics.TkStatisticsApiImp;

import java.util.HashMap;

public class TKPluginsManager {
    /**
     * Declared volatile so the unlocked read in getInstance never sees a partially constructed
     * object.
     */
    private static volatile TKPluginsManager mInstance;

    private Context mContext;
    private TkShareApi shareApi;
    private String shareAppId;
    private String shareAppSecret;
    private TkStatisticsApi statisticsApi;
    private String statisticsAppKey;
    private String statisticsChannel;

    private TKPluginsManager() {
        // Throws when a singleton already exists, so a second construction, for example through
        // reflection, fails instead of producing another manager.
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static TKPluginsManager getInstance() {
        // 实例不存在的情况下同步
        if (mInstance == null) {
            // The lock is taken only while no instance exists. The inner check stops two threads
            // that both passed the outer check from each constructing one.
            synchronized (TKPluginsManager.class) {
                // 双重检验
                if (mInstance == null) {
                    mInstance = new TKPluginsManager();
                }
            }
        }
        return mInstance;
    }


    public TKPluginsManager setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * 设置tkshareapi实现类型
     */
    public TKPluginsManager setPluginShareType(int type) {
        // Writes a static field of TkShareApiImp, so the setting is shared by the whole process
        // rather than held by this manager.
        TkShareApiImp.SHARE_PLUGIN_TYPE = type;
        return this;
    }

    /**
     * 设置tkstatisticsapi实现类型
     */
    public TKPluginsManager setPluginStatisticsType(int type) {
        TkStatisticsApiImp.STATISTICS_PLUGIN_TYPE = type;
        return this;
    }

    /**
     * An object passed here replaces lazy creation. getShareApi returns it without calling
     * initShare, but init does call initShare on it.
     */
    public TKPluginsManager setShareApi(TkShareApi shareApi) {
        this.shareApi = shareApi;
        return this;
    }

    public TKPluginsManager setStatisticsApi(TkStatisticsApi statisticsApi) {
        this.statisticsApi = statisticsApi;
        return this;
    }

    /**
     * The values are only stored here. They reach an implementation only when getStatisticsApi,
     * init or preInit constructs TkStatisticsApiImp, so later calls do not affect an instance that
     * already exists.
     */
    public TKPluginsManager setStatisticsData(String statisticsAppKey, String statisticsChannel){
        this.statisticsAppKey = statisticsAppKey;
        this.statisticsChannel = statisticsChannel;
        return this;
    }



    public TKPluginsManager setShareData(String shareAppId, String shareAppSecret){
        this.shareAppId = shareAppId;
        this.shareAppSecret = shareAppSecret;
        return this;
    }

    public TkShareApi getShareApi() {
        if(shareApi == null){
            // With no context set, a no-op implementation is cached. Because shareApi is then
            // non-null, a later setContext does not replace it, and isShowShareButton stays false.
            if(mContext == null){
                shareApi = new TkShareApi() {
                    @Override
                    public void initShare(Context context) {

                    }

                    @Override
                    public boolean isShowShareButton(Context context) {
                        return false;
                    }

                    @Override
                    public void onShare(Context context, String targetUrl, String title, String thumb, String desc, CallBack shareCallBack) {

                    }

                    @Override
                    public void onRelease() {

                    }

                    @Override
                    public void onUmengActivityResult(int requestCode, int resultCode, Intent data) {

                    }
                };
            }else {
                shareApi = new TkShareApiImp(shareAppId, shareAppSecret);
                shareApi.initShare(mContext);
            }
        }

        return shareApi;
    }

    public TkStatisticsApi getStatisticsApi() {
        if(statisticsApi == null){
            // Follows the same rule as the share path: a null context caches a statistics object
            // whose three methods do nothing.
            if(mContext == null){
                statisticsApi = new TkStatisticsApi() {
                    @Override
                    public void preInitStatistics(Context mContext) {

                    }

                    @Override
                    public void initStatistics(Context context) {

                    }

                    @Override
                    public void onEventObject(String eventId, HashMap map) {

                    }
                };
            }else {
                statisticsApi = new TkStatisticsApiImp(statisticsAppKey, statisticsChannel);
                statisticsApi.initStatistics(mContext);
            }
        }

        return statisticsApi;
    }

    /**
     * Does nothing until a context is set. Otherwise it creates any missing implementation, then
     * calls initShare and initStatistics on whichever objects are held, including ones supplied
     * through setters or already initialized by a getter.
     */
    public void init(){
        if(mContext == null ){
            return;
        }

        if(shareApi == null){
            shareApi = new TkShareApiImp(shareAppId, shareAppSecret);
        }
        shareApi.initShare(mContext);

        if(statisticsApi == null){
            statisticsApi = new TkStatisticsApiImp(statisticsAppKey, statisticsChannel);
        }
        statisticsApi.initStatistics(mContext);


    }

    /**
     * Only the statistics side gets this early step. An instance created here is reused by init
     * and getStatisticsApi, so init later calls initStatistics on the same object.
     */
    public void preInit(){
        if(mContext == null ){
            return;
        }
        if(statisticsApi == null){
            statisticsApi = new TkStatisticsApiImp(statisticsAppKey, statisticsChannel);
        }
        statisticsApi.preInitStatistics(mContext);
    }

}
