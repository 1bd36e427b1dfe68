package com.zalnotra.room;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.tools.TKToast;
import com.zalnotra.utils.ClassEndUtil;

import org.json.JSONObject;

/** Starts the class and keeps the server clock (seconds) and the time since the class began. */
public class RoomOperation {
    /**
     * One clock for the whole app, shared by every screen.
     */
    private static final RoomOperation instance = new RoomOperation();

    /** Server time in seconds. */
    public static long serviceTime;
    /** Seconds since the class began. */
    public static long localTime;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long classBeginTime;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Counts the server clock on locally once a second between fetches, so small delays in
            // the handler add up over a long class.
            serviceTime++;
            localTime = serviceTime - classBeginTime;
            handler.postDelayed(this, 1000);
        }
    };

    public static RoomOperation getInstance() {
        return instance;
    }

    /** Tells the room the class begins; every client (this one too) gets the ClassBegin message. */
    public void startClass() {
        TKRoomManager.getInstance().pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
    }

    /** Asks the server's time; given an activity, then starts the class only while the room's time is not over. */
    public void getSystemTime(final Activity activity) {
        RequestParams params = new RequestParams();
        params.put("serial", RoomVariable.serial);
        String url = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/systemtime";
        HttpHelp.getInstance().post(url, params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                // The clock is taken even without an activity; with a null activity this call only
                // syncs the time.
                serviceTime = response.optLong("time");
                if (activity == null) {
                    return;
                }
                // Starts the class only while there is time left before the room's end.
                if (ClassEndUtil.distanceClassEndTime(serviceTime) > 0) {
                    startClass();
                } else {
                    TKToast.showToast(activity, R.string.tk_core_class_time_over);
                }
            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject response) {
                if (activity != null) {
                    TKToast.showToast(activity, R.string.tk_core_request_failed);
                }
            }
        });
    }

    /** ts: when the class began, in seconds (a millisecond value is scaled down). */
    void onClassBegin(long ts) {
        // Values above 100000000000 are taken as milliseconds, e.g. 1600000000000 becomes
        // 1600000000; seconds stay below that bound.
        classBeginTime = ts > 100000000000L ? ts / 1000 : ts;
        // If the server time is not fetched yet (0) or lags, it is lifted so the elapsed time
        // never starts negative.
        if (serviceTime < classBeginTime) {
            serviceTime = classBeginTime;
        }
        localTime = serviceTime - classBeginTime;
        // Drops any running ticker first, so a repeated ClassBegin never leaves two tickers
        // counting twice per second.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    void onClassEnd() {
        // Only the elapsed time is cleared; serviceTime keeps its last value.
        handler.removeCallbacks(ticker);
        localTime = 0;
    }
}
