/*
 * Declares a statistics service: two setup steps given a Context, then events reported by id with
 * a map of values.
 */
package com.obnovex.functiondomain.Statistics;

import android.content.Context;

import java.util.HashMap;

public interface TkStatisticsApi {

    void preInitStatistics(Context context);

    void initStatistics(Context context);

    void onEventObject(String eventId, HashMap<String, Object> map);
}
