package com.obnovex.functiondomain.Statistics;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class TkStatisticsApiImp implements TkStatisticsApi{

    /**
     * Public and static, so one assignment turns statistics on or off for every instance together.
     */
    public static int STATISTICS_PLUGIN_TYPE = 1;
    private String appId;
    private String channel;

    public TkStatisticsApiImp(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    @Override
    public void onEventObject(String eventId, HashMap<String, Object> map) {
        if (STATISTICS_PLUGIN_TYPE == 1) {
            TkStatisticsUmengDomain.getInstance().onEventObject(eventId, map);
        }
    }

    @Override
    public void preInitStatistics(Context mContext) {
        if (STATISTICS_PLUGIN_TYPE == 1) {
            // Both values must be non-empty; a missing channel alone also sends the call to the
            // fallback key and channel.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channel)) {
                TkStatisticsUmengDomain.getInstance().preInitStatistics(mContext, appId, channel);
            } else {
                TkStatisticsUmengDomain.getInstance().preInitStatistics(mContext);
            }
        }
    }

    @Override
    public void initStatistics(Context context) {
        if (STATISTICS_PLUGIN_TYPE == 1) {
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channel)) {
                TkStatisticsUmengDomain.getInstance().initStatistics(context, appId, channel);
            } else {
                TkStatisticsUmengDomain.getInstance().initStatistics(context);
            }
        }
    }

}
