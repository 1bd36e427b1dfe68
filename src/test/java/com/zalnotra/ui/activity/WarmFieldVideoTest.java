/*
 * Robolectric test of a room whose login leads to WarmFieldVideoActivity instead of a classroom.
 * Shadow media and audio sources are registered before login so the activity finds them when it
 * starts. The test checks the volume meter, advances the main looper through the video, confirms
 * the finished dialog, and follows the started end-of-class activity until its nav bar finishes
 * it.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A room with a warm-up video (room 1006): the video instead of a classroom, then the end-of-class page. */
@RunWith(RobolectricTestRunner.class)
public class WarmFieldVideoTest {

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
        // The audio source is static shadow state, so it is cleared to keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void warmUpVideoPlaysOnceJoinedAndItsEndShowsTheEndOfClassPage() {
        // the room's video, as the activity asks for it ("-1" before the extension), 62 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("http://127.0.0.1:443/warm/1006/welcome-1.mp4"), null), new ShadowMediaPlayer.MediaInfo(62000, 0));
        // the microphone has 100 samples of 1000 at each look
        List<Boolean> blockingReads = new CopyOnWriteArrayList<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Records the blocking flag of every read so the test can later assert that none
                // blocked.
                blockingReads.add(isBlocking);
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + 100, (short) 1000);
                return 100;
            }
        });
        LoginActivity login = Classroom.launcher(true);
        Classroom.fillIn(login, "1006", "Ann", Classroom.STUDENT);
        // Joining the room and hiding the loading image are awaited in that order. After that,
        // login must have started no further activity.
        WarmFieldVideoActivity warm = Classroom.next(login);
        Classroom.waitFor(() -> RoomSession.isInRoom);
        View loading = warm.findViewById(R.id.iv_loading);
        Classroom.waitFor(() -> loading.getVisibility() == View.GONE);
        assertNull(shadowOf(login).getNextStartedActivity());
        // the meter reads the microphone without waiting: 10*log10(1000*1000) is 60, shown as 60*150
        ProgressBar meter = warm.findViewById(R.id.volume_bar);
        Classroom.waitFor(() -> meter.getProgress() > 0);
        assertEquals(9000, meter.getProgress());
        // Every recorded microphone read must have been non-blocking.
        assertFalse(blockingReads.contains(true));

        // Advancing the main looper by 62 s, the registered video length, runs the video to its
        // end and brings up the finished dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        Dialog finished = ShadowDialog.getLatestDialog();
        assertTrue(finished.isShowing());
        // OK finishes the warm activity and starts the end page, which is opened from the recorded
        // start intent.
        finished.findViewById(R.id.bt_ok_dialog).performClick();
        assertTrue(warm.isFinishing());
        // opened at once, as Android does, before the room's leave reply clears its properties
        TKEndClassActivity end = Classroom.open(TKEndClassActivity.class, shadowOf(warm).getNextStartedActivity());
        // Equals the 62 s the looper was advanced, written as hours, minutes and seconds.
        assertEquals("00:01:02", ((TextView) end.findViewById(R.id.room_time)).getText().toString());
        assertEquals("1006", ((TextView) end.findViewById(R.id.room_number)).getText().toString());
        assertEquals(View.VISIBLE, end.findViewById(R.id.page_content_ll).getVisibility());
        // The leave reply is awaited only after the page checks. The nav bar then finishes the end
        // page, and the finished dialog is no longer showing.
        Classroom.waitFor(() -> !RoomSession.isInRoom);
        end.findViewById(R.id.tk_end_nav_bar).performClick();
        assertTrue(end.isFinishing());
        assertFalse(finished.isShowing());
    }
}
