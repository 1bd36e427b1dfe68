package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.zalnotra.R;
import com.zalnotra.room.RoomControler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TKAVIsolationPopupViewTest {

    @Test
    public void switchesReportIsolationAndClosingUnchecksSpeedMode() throws Exception {
        RoomControler.setConfig(new JSONObject().put("isAudioIsolation", true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBox speedMode = new CheckBox(activity);
        activity.setContentView(speedMode);
        speedMode.setChecked(true);
        TKAVIsolationPopupView popup = new TKAVIsolationPopupView(activity, speedMode);
        final List<String> told = new ArrayList<>();
        popup.setTKAVItemClickListener(new TKAVIsolationPopupView.OnTKAVItemClickListener() {
            @Override
            public void setVideoIsolation(boolean isIsolation) {
                told.add("video " + isIsolation);
            }

            @Override
            public void setAudioIsolation(boolean isIsolation) {
                told.add("audio " + isIsolation);
            }
        });
        popup.show(speedMode);
        ClassRoomFixture.idle();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_aa_video_isolation).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_aa_audio_isolation).getVisibility());

        content.findViewById(R.id.iv_aa_video_isolation).performClick();
        content.findViewById(R.id.iv_aa_audio_isolation).performClick();
        content.findViewById(R.id.iv_aa_video_isolation).performClick();
        assertEquals("[video true, audio false, video false]", told.toString());

        popup.dismiss();
        assertFalse(speedMode.isChecked());
    }
}
