package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.zalnotra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoViewPlayActivityTest {

    @Test
    public void theFirstPauseAfterPlaybackReallyStartsPausesTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayActivity.class)
                .putExtra("mp4Url", "http://localhost/warm/1006/welcome.mp4")
                .putExtra("breakUrl", "jump%3Dhttp%3A%2F%2Flocalhost%2Fprogress")
                .putExtra("skipTime", "12.7");
        // setup() runs the activity through create, start and resume, so it has already read the
        // extras and moved to the skip position before the first assert.
        VideoViewPlayActivity player = Robolectric.buildActivity(VideoViewPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // skipTime "12.7" gives 12000 ms: the position is set to whole seconds, and the fraction
        // is dropped.
        assertEquals(12000, video.getCurrentPosition());
        shadow.setDuration(90000);
        // the player is ready: playback really starts
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        video.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
    }
}
