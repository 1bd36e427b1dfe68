/*
 * Robolectric test of VideoSpeedUtil.onSetSpeed. It expects a speed label as the MediaController's
 * last child, and a click on that label opens a popup listing rates in a RecyclerView. Clicking
 * the second row must set the player to 1.5x, update the label and dismiss the popup. The
 * MediaPlayer subclass keeps its PlaybackParams in a field so the speed can be read back.
 */
package com.zalnotra.viewutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedUtilTest {

    @Test
    public void theSpeedLabelOpensTheRateListAndARowChangesThePlayerSpeed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View video = new View(activity);
        activity.setContentView(video);
        MediaController controller = new MediaController(activity);
        // the player's speed lives in native code, which does not run here
        MediaPlayer player = new MediaPlayer() {
            // Starts at speed 1, so a read before any change still has a value.
            private PlaybackParams params = new PlaybackParams().setSpeed(1f);

            @Override
            public PlaybackParams getPlaybackParams() {
                return params;
            }

            @Override
            public void setPlaybackParams(PlaybackParams params) {
                this.params = params;
            }
        };
        VideoSpeedUtil.getInstance().onSetSpeed(activity, video, controller, player);
        // The label is expected to be the controller's last child, so it must be added after any
        // other child.
        TextView label = (TextView) controller.getChildAt(controller.getChildCount() - 1);

        label.performClick();
        PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View content = pop.getContentView();
        // The content is measured and laid out by hand at 200 by 400 pixels, because a
        // RecyclerView creates no row views until it has had a layout pass; without this the child
        // count below would be 0.
        content.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 200, 400);
        RecyclerView rates = content.findViewById(R.id.rv_rate);
        // Three rows are expected, and index 1, the second row, must map to 1.5.
        assertEquals(3, rates.getChildCount());
        rates.getChildAt(1).performClick();

        assertEquals(1.5f, player.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals("1.5x", label.getText().toString());
        assertTrue(!pop.isShowing());
        VideoSpeedUtil.getInstance().onDestroy();
    }
}
