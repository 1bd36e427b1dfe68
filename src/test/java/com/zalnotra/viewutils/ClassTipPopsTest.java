/*
 * Robolectric test of ClassFinshPop's countdown. It shows the popup over a TextView anchor, then
 * polls the main looper until the tip text reaches the last second and the popup closes by itself.
 */
package com.zalnotra.viewutils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassTipPopsTest {

    @Test
    public void classEndCountdownShowsSecondsThenCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView anchor = new TextView(activity);
        activity.setContentView(anchor);
        ClassFinshPop pop = new ClassFinshPop();
        pop.setData(activity, anchor, R.string.class_seconds_finsh_tip);
        // Counting down from 2, the tip must at some point read 1 seconds while the popup is still
        // showing.
        pop.showDownPopwindow(2);

        PopupWindow shown = shadowOf(activity.getApplication()).getLatestPopupWindow();
        TextView tip = shown.getContentView().findViewById(R.id.class_finsh_tip);
        waitFor(() -> tip.getText().toString().equals("The class ends in 1 seconds"));
        assertTrue(shown.isShowing());
        waitFor(() -> !shown.isShowing());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 60 times, 50 ms apart (about 3 seconds), and idles the main looper after
        // each sleep so tasks posted to it run. The test fails with "timed out" if the condition
        // is still false after that.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
