/*
 * Robolectric tests of two popup notices shown over a bare activity. The speed-mode notice must
 * save its checkbox choice, call its click listener and drop its window. The class-over notice
 * must show the minutes until class, dim the window while shown and undim it on confirm.
 */
package com.zalnotra.toolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.utils.SharePreferenceUtil;
import com.zalnotra.viewutils.ClassOverTipsPop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassroomTipsTest {
    private Activity activity;
    private FrameLayout root;
    private TextView anchor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        anchor = new TextView(activity);
        root.addView(anchor);
        activity.setContentView(root);
        // Runs pending layout so the anchor is attached before a popup is placed against it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The application shadow keeps the most recently shown popup, which is how the class-over
     * notice's window is reached.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void speedModeNoticeKeepsTheChoiceAndTellsItClosed() {
        // A one-element array, since the lambda can only capture an effectively final local, yet
        // the listener must set the flag.
        final boolean[] closed = {false};
        // The notice is a singleton, so its listener is set before it is shown.
        SpeedModePopupWindow.getInstance().setPopupWindowClick(() -> closed[0] = true);
        SpeedModePopupWindow.getInstance().showPopupWindow(activity, anchor);
        View content = SpeedModePopupWindow.getInstance().speedModePopupWindow.getContentView();
        ((CheckBox) content.findViewById(R.id.speed_mode_cb)).setChecked(true);
        content.findViewById(R.id.speed_mode_tv_know).performClick();
        // With the default false, a true result shows the checked box was written under
        // "speedmode".
        assertTrue(SharePreferenceUtil.getBoolean(activity, "speedmode", false));
        assertTrue(closed[0]);
        // The window field is nulled on close, so the next show builds a fresh window.
        assertEquals(null, SpeedModePopupWindow.getInstance().speedModePopupWindow);
    }

    @Test
    public void minutesBeforeClassNoticeTellsTheMinutesAndUndimsTheRoomOnOk() {
        ClassOverTipsPop tips = new ClassOverTipsPop(activity);
        tips.showDownPopwindow(root, false, "5");
        View content = latestPopup().getContentView();
        // Expects the text until_class + "5" + minutes, with the count passed to showDownPopwindow
        // as a string.
        assertEquals(activity.getString(R.string.until_class) + "5" + activity.getString(R.string.minutes),
                ((TextView) content.findViewById(R.id.tip_content)).getText().toString());
        // The window alpha is 0.5 while the notice is up and returns to 1 on OK.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0.001f);
        content.findViewById(R.id.tv_confirm).performClick();
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001f);
    }
}
