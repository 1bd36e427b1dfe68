/*
 * Robolectric tests for VideoViewPlayActivity, which takes the video URL, a URL-encoded progress
 * endpoint and a start time in seconds from intent extras. ShadowVideoView plays no media, so each
 * test sets a duration and calls the prepared listener by hand to simulate playback starting. The
 * second test watches the shared ClassroomServer's progress map to see what the activity reports.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.zalnotra.R;

import classroomserver.ClassroomServer;
import classroomserver.PlaybackEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoViewPlayActivityTest {

    @Test
    public void theFirstPauseAfterPlaybackReallyStartsPausesTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayActivity.class)
                .putExtra("mp4Url", "http://localhost/warm/1006/welcome.mp4")
                .putExtra("breakUrl", "jump%3Dhttp%3A%2F%2Flocalhost%2Fprogress")
                .putExtra("skipTime", "12.7");
        VideoViewPlayActivity player = Robolectric.buildActivity(VideoViewPlayActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        // skipTime 12.7 seeks to 12000 ms, so the seconds are cut to a whole 12 before being
        // multiplied by 1000.
        assertEquals(12000, video.getCurrentPosition());
        shadow.setDuration(90000);
        // the player is ready: playback really starts
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        // This pause comes after the prepare callback and must still take effect.
        video.pause();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
    }

    @Test
    public void aClosedPlayerSendsNoMoreProgress() throws Exception {
        Map<String, int[]> progress = PlaybackEndpoints.of(ClassroomServer.startShared()).progress;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewPlayActivity.class)
                .putExtra("mp4Url", "http://localhost/warm/1006/welcome.mp4").putExtra("skipTime", "0")
                .putExtra("breakUrl", URLEncoder.encode("http://127.0.0.1:" + ClassroomServer.HTTP_PORT + "/ClientAPI/playProgress?lesson=closed"));
        ActivityController<VideoViewPlayActivity> player = Robolectric.buildActivity(VideoViewPlayActivity.class, intent).setup();
        ShadowVideoView shadow = shadowOf((VideoView) player.get().findViewById(R.id.video_view));
        shadow.setDuration(90000);
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        // remove both confirms one report arrived and clears it, so any later entry must have been
        // sent after the player closed.
        Classroom.waitFor(() -> progress.remove("closed") != null);
        player.pause().stop().destroy();
        // Advancing the main looper by more than thirty seconds runs any report still scheduled.
        // The sleep gives such a request time to reach the server thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(1000);
        assertNull(progress.get("closed"));
    }
}
