/*
 * Robolectric tests of the plugin manager's share and statistics parts. The first test checks that
 * the share API offers its button only once a particular package is installed. It also checks that
 * onShare opens a dialog only when that package is present and the title is usable. The second
 * test counts the events held by the analytics agent to show that a video-layout event is recorded
 * while the statistics plugin type is 1, and is not recorded once the type is 0.
 */
package com.obnovex.functiondomain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.obnovex.functiondomain.Share.TkShareApi;
import com.umeng.analytics.MobclickAgent;
import com.zalnotra.TkStatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginsShareAndStatisticsTest {

    @Test
    public void shareBoardOpensOnlyWithWeChatAndATitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TkShareApi api = TKPluginsManager.getInstance().setShareApi(null)
                .setContext(activity.getApplication()).setShareData("wx-id", "wx-secret").getShareApi();

        // With no matching package installed, the share button is hidden.
        assertFalse(api.isShowShareButton(activity));
        api.onShare(activity, "http://127.0.0.1/playback/1", "Lesson 1", null, "Recorded class", null);
        // No dialog is opened while the package is missing.
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        assertTrue(api.isShowShareButton(activity));
        // The title is the literal text "null", which onShare treats like a missing title, so
        // still no dialog appears.
        api.onShare(activity, "http://127.0.0.1/playback/1", "null", null, "Recorded class", null);
        assertNull(ShadowDialog.getLatestDialog());

        api.onShare(activity, "http://127.0.0.1/playback/1", "Lesson 1", null, "Recorded class", null);
        // Only a present package together with a real title opens the share board.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void classroomEventsReachAnalyticsOnlyWhileTheUmengPluginIsChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TKPluginsManager.getInstance().setStatisticsApi(null).setContext(activity.getApplication())
                .setStatisticsData("app-key", "classroom");
        // Compared as a difference, so the check doesn't depend on events the agent already held
        // before this test.
        int events = MobclickAgent.getEvents().size();
        TkStatisticsManager.getInstance().onEventVideoLayout("Main speaker");
        assertEquals(events + 1, MobclickAgent.getEvents().size());

        // Type 0 switches the statistics plugin away. Because the manager is a singleton, the
        // finally block restores type 1 for later tests in this process.
        TKPluginsManager.getInstance().setPluginStatisticsType(0);
        try {
            TkStatisticsManager.getInstance().onEventVideoLayout("Main speaker");
            assertEquals(events + 1, MobclickAgent.getEvents().size());
        } finally {
            TKPluginsManager.getInstance().setPluginStatisticsType(1);
        }
    }
}
