package com.zalnotra.ui.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.zalnotra.R;
import com.zalnotra.utils.SharePreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /** Confirms the guide with its box ticked or not; the guide hides and stores the choice under its key. */
    private void confirm(View guide, int boxId, int okId, boolean tick, String key) {
        ((CheckBox) guide.findViewById(boxId)).setChecked(tick);
        guide.findViewById(okId).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(tick, SharePreferencesHelper.get(guide.getContext(), key, !tick));
    }

    @Test
    public void eachGuideHidesAndRemembersItsBox() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean tick : new boolean[]{false, true}) {
            confirm(new FunctionControlGuide(a, true, 10), R.id.tk_cb_jump, R.id.tk_tv_ok, tick, "courseFunctionControlGuide");
            confirm(new GuideStudentOneToOne(a, 10, 10), R.id.cb_guide_remember, R.id.next_step_five, tick, "isNewGuideStudent");
            confirm(new StudentHandUpGuide(a, 10, 10), R.id.cb_guide_remember, R.id.next_step_five, tick, "handUpGuide");
            confirm(new StudentVideoGuide(a, null, 10, 10, tick), R.id.tk_cb_jump, R.id.tk_tv_ok, tick, "courseVideoControlGuideStudent");
            confirm(new VideoControlGuide(a, tick, 10), R.id.tk_cb_jump, R.id.tk_tv_ok, tick, "courseVideoControlGuide");
        }
        // the double-camera guide shares the video-control key: unticking it shows both guides again
        confirm(new VideoControlDoubleGuide(a), R.id.tk_cb_jump, R.id.tk_tv_ok, false, "courseVideoControlGuide");
        assertFalse(SharePreferencesHelper.get(a, "courseVideoControlGuide", true));
        assertTrue(SharePreferencesHelper.get(a, "handUpGuide", false));
    }
}
