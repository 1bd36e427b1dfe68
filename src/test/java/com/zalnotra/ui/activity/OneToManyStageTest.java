/*
 * Drives a student's one-to-many classroom in room 1001 from a second room manager that acts as
 * teacher. The teacher puts the student on stage, places her tile in the rel_wb_container view by
 * percentage, rescales it, drags it back and takes her off stage. After each signal the test waits
 * for the student's activity to reflect it. The extra manager is kept in the teacher field so
 * @After can leave and destroy it before the classroom closes.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.ui.holder.VideoItemToMany;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/** Students on the stage of the one-to-many classroom: their tiles in the pager, moved and zoomed by the teacher. */
@RunWith(RobolectricTestRunner.class)
public class OneToManyStageTest {
    private TKRoomManagerImpl teacher;

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        // teacher is still null when the test failed before creating it.
        if (teacher != null) {
            teacher.leaveRoom(false);
            teacher.destroy();
        }
        Classroom.close();
    }

    @Test
    public void teacherPutsAStudentOnStageMovesZoomsAndTakesHimOff() throws Exception {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Ann", Classroom.STUDENT);
        String ann = TKRoomManager.getInstance().getMySelf().peerId;
        // The private no-arg constructor gives a second TKRoomManagerImpl, separate from the
        // TKRoomManager.getInstance() client that Ann's classroom uses.
        Constructor<TKRoomManagerImpl> second = TKRoomManagerImpl.class.getDeclaredConstructor();
        second.setAccessible(true);
        teacher = second.newInstance();
        teacher.joinRoom("1001", 0, "Mr Lee", new HashMap<String, Object>(), null);
        // Waits until the teacher has joined and Ann's client also lists him, so Ann's side knows
        // him before the property change below.
        Classroom.waitFor(() -> teacher.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUser(teacher.getMySelf().peerId) != null);

        teacher.changeUserProperty(ann, "__all", "publishstate", 3);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 1);
        VideoItemToMany tile = room.stuVideoItems.get(0);
        assertSame(tile, room.videoItems.get(ann));
        assertEquals(0, tile.page);
        assertEquals(0, tile.number);
        assertTrue(tile.parent.getParent() instanceof RelativeLayout);
        assertTrue(tile.parent.getLayoutParams().width > 0);

        RelativeLayout wb = room.findViewById(R.id.rel_wb_container);
        teacher.pubMsg("videoDraghandle", "videoDraghandle", "__allExceptSender",
                "{\"otherVideoStyle\":{\"" + ann + "\":{\"isDrag\":true,\"percentLeft\":0.5,\"percentTop\":0}}}", true, "ClassBegin", null);
        Classroom.waitFor(() -> tile.videoState == VideoItemToMany.VideoState.Move);
        assertSame(wb, tile.parent.getParent());
        Classroom.frames(2);
        // percentLeft places the tile within the free width: with a 1000 px container and a 200 px
        // tile, 0.5 gives (1000 - 200) / 2 = 400, within 2 px.
        assertEquals("where the teacher dropped it", (wb.getWidth() - tile.parent.getWidth()) / 2, tile.parent.getLeft(), 2);
        assertEquals(0, tile.parent.getTop());
        int height = tile.parent.getLayoutParams().height;
        teacher.pubMsg("VideoChangeSize", "VideoChangeSize", "__allExceptSender",
                "{\"ScaleVideoData\":{\"" + ann + "\":{\"scale\":" + 2.0 * height / room.printHeight + "}}}", true, "ClassBegin", null);
        Classroom.waitFor(() -> tile.parent.getLayoutParams().height != height);
        assertEquals(2 * height, tile.parent.getLayoutParams().height, 2);

        teacher.pubMsg("videoDraghandle", "videoDraghandle", "__allExceptSender",
                "{\"otherVideoStyle\":{\"" + ann + "\":{\"isDrag\":false}}}", true, "ClassBegin", null);
        // Waits until the tile has left the container and been attached somewhere else, not merely
        // detached.
        Classroom.waitFor(() -> tile.parent.getParent() != wb && tile.parent.getParent() != null);
        assertEquals(VideoItemToMany.VideoState.defult, tile.videoState);

        teacher.changeUserProperty(ann, "__all", "publishstate", 0);
        Classroom.waitFor(() -> room.stuVideoItems.isEmpty());
        assertNull(tile.parent.getParent());
        assertEquals(View.VISIBLE, room.ll_video_area.getVisibility());
    }
}
