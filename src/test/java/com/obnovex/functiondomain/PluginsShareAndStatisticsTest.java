package com.obnovex.functiondomain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovex.functiondomain.Share.TkShareApi;
import com.umeng.analytics.MobclickAgent;
import com.zalnotra.TkStatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsShareAndStatisticsTest {

    private int dismissed;

    @Test
    public void shareBoardOpensOnlyWithWeChatAndAPlatformClickEndsInTheCallBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkShareApi api = TKPluginsManager.getInstance().setShareApi(null)
                .setContext(activity.getApplication()).setShareData("wx-id", "wx-secret").getShareApi();
        TkShareApi.CallBack callBack = new TkShareApi.CallBack() {
            @Override
            public void dismiss() {
                dismissed++;
            }
        };

        assertFalse(api.isShowShareButton(activity));
        api.onShare(activity, "http://127.0.0.1/playback/1", "Lesson 1", null, "Recorded class", callBack);
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        assertTrue(api.isShowShareButton(activity));
        api.onShare(activity, "http://127.0.0.1/playback/1", "null", null, "Recorded class", callBack);
        assertNull(ShadowDialog.getLatestDialog());

        api.onShare(activity, "http://127.0.0.1/playback/1", "Lesson 1", null, "Recorded class", callBack);
        Dialog board = ShadowDialog.getLatestDialog();
        assertNotNull(board);
        assertTrue(board.isShowing());
        assertNotNull(find(board.getWindow().getDecorView(), "Cancel sharing"));
        assertNotNull(find(board.getWindow().getDecorView(), "WeChat Moments"));

        find(board.getWindow().getDecorView(), "WeChat").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(board.isShowing());
        // once for the board closing, once for the WeChat share result
        assertEquals(2, dismissed);
    }

    @Test
    public void classroomEventsReachAnalyticsOnlyWhileTheUmengPluginIsChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TKPluginsManager.getInstance().setStatisticsApi(null).setContext(activity.getApplication())
                .setStatisticsData("app-key", "classroom");

        TkStatisticsManager.getInstance().onEventLoginDeviceAndRole("teacher");
        List<MobclickAgent.Event> events = MobclickAgent.getEvents();
        MobclickAgent.Event last = events.get(events.size() - 1);
        assertEquals("login_page_select_role", last.id);
        assertEquals("Android", last.values.get("device_type"));
        assertEquals("teacher", last.values.get("user_identity"));

        TkStatisticsManager.getInstance().onEventVideoLayout("grid");
        last = MobclickAgent.getEvents().get(events.size());
        assertEquals("video_layout", last.id);
        assertEquals(1, last.values.size());

        TKPluginsManager.getInstance().setPluginStatisticsType(0);
        try {
            TkStatisticsManager.getInstance().onEventVideoLayout("speaker");
            assertEquals(events.size() + 1, MobclickAgent.getEvents().size());
        } finally {
            TKPluginsManager.getInstance().setPluginStatisticsType(1);
        }
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
