package com.zalnotra.viewutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.room.RoomUser;
import com.zalnotra.R;
import com.zalnotra.message.SendingSignalling;
import com.zalnotra.room.RoomControler;
import com.zalnotra.ui.holder.TKBaseRootHolder;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.LotteryVideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest extends VideoRoomTestBase {

    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private VideoItemToMany studentTile(Activity activity) {
        VideoItemToMany item = new VideoItemToMany(activity);
        item.peerid = student.getMySelf().peerId;
        item.role = 2;
        return item;
    }

    @Test
    public void lotteryPicksAMovedStudentAndTheWheelTurnsToIt() throws Exception {
        Activity activity = activity();
        LotteryVideoView lottery = new LotteryVideoView(activity);
        activity.setContentView(lottery);
        lottery.onShowView(true);
        VideoItemToMany tile = studentTile(activity);
        ((ViewGroup) lottery.getChildAt(0)).addView(tile.parent);
        ArrayList<VideoItemToMany> moved = new ArrayList<>();
        moved.add(tile);
        VideoItemToMany teacherTile = new VideoItemToMany(activity);
        teacherTile.role = 0;
        moved.add(teacherTile);
        lottery.setMoveVideo(moved);
        assertEquals(1, lottery.getMoveVideo().size());

        ImageView start = lottery.findViewById(R.id.iv_tools_start);
        start.performClick();
        waitFor(() -> studentMsg("videoDisk") != null);
        JSONObject data = new JSONObject(studentMsg("videoDisk")[1].toString());
        assertEquals(tile.peerid, data.getString("peerid"));
        assertTrue(data.getBoolean("isStart"));
        assertFalse(start.isClickable());
        assertEquals(View.GONE, lottery.findViewById(R.id.iv_tools_close).getVisibility());

        lottery.onLotteryAnim(data.getString("peerid"), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View table = lottery.findViewById(R.id.iv_tools_table);
        assertTrue(table.getRotation() >= 1800);
        assertTrue(start.isClickable());
        assertEquals(View.VISIBLE, lottery.findViewById(R.id.iv_tools_close).getVisibility());
    }

    @Test
    public void fullScreenShowsTheOnStageStudentAndHidesAgain() {
        RoomControler.setConfig(null);
        teacher.changeUserProperty(student.getMySelf().peerId, "__all", "publishstate", 3);
        waitFor(() -> teacher.getUser(student.getMySelf().peerId).getPublishState() == 3);
        RoomUser user = teacher.getUser(student.getMySelf().peerId);
        Activity activity = activity();
        View root = View.inflate(activity, R.layout.tk_fullscreen_videoitem, null);
        RelativeLayout item = root.findViewById(R.id.rel_fullscreen_videoitem);

        FullScreenControlUtil.changeFullSreenSate(item, user, true);
        assertEquals("the room's switch is off", View.GONE, item.getVisibility());

        try {
            RoomControler.setConfig(new JSONObject().put("isFullScreenVideo", true));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        FullScreenControlUtil.changeFullSreenSate(item, user, true);
        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.fullscreen_sf_video).getVisibility());

        FullScreenControlUtil.changeInBackground(activity, new TKBaseRootHolder(root), true, 2);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fullscreen_inback).getVisibility());
        assertEquals(activity.getString(R.string.stu_background),
                ((TextView) root.findViewById(R.id.fullscreen_inback_txt)).getText().toString());

        FullScreenControlUtil.changeFullSreenSate(item, user, false);
        assertEquals(View.GONE, item.getVisibility());
        RoomControler.setConfig(null);
    }

    @Test
    public void dragAndZoomAreSentToTheOthers() throws Exception {
        Activity activity = activity();
        RelativeLayout wb = new RelativeLayout(activity);
        activity.setContentView(wb, new ViewGroup.LayoutParams(1000, 600));
        VideoItemToMany tile = studentTile(activity);
        wb.addView(tile.parent);
        OneToManyFreeLayoutUtil.getInstance().doLayout(200, 150, tile, -1, -1, 4);
        LayoutZoomOrIn.layoutVideo(tile, 400, 225);
        wb.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        wb.layout(0, 0, 1000, 600);
        LayoutZoomOrIn.zoomMouldVideoItem(tile, 1.5f, wb, wb, 0);
        wb.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        wb.layout(0, 0, 1000, 600);
        assertEquals(300, tile.parent.getWidth());
        assertEquals(225, tile.parent.getHeight());
        assertEquals(350, tile.parent.getLeft());
        assertEquals(292, tile.rel_video_label.getWidth());
        tile.videoState = VideoItemToMany.VideoState.Move;
        ArrayList<VideoItemToMany> tiles = new ArrayList<>();
        tiles.add(tile);

        SendingSignalling.getInstance().sendStudentMove(tiles, true, wb);
        SendingSignalling.getInstance().sendScaleVideoItem(tiles, true, 150);
        waitFor(() -> studentMsg("videoDraghandle") != null && studentMsg("VideoChangeSize") != null);
        JSONObject style = new JSONObject(studentMsg("videoDraghandle")[1].toString())
                .getJSONObject("otherVideoStyle").getJSONObject(tile.peerid);
        assertTrue(style.getBoolean("isDrag"));
        assertEquals(0.5, style.getDouble("percentLeft"), 0.01);
        assertEquals(0.5, style.getDouble("percentTop"), 0.05);
        JSONObject scale = new JSONObject(studentMsg("VideoChangeSize")[1].toString())
                .getJSONObject("ScaleVideoData").getJSONObject(tile.peerid);
        assertEquals(1.5, scale.getDouble("scale"), 0.01);
        assertNotNull(tile.parent.getParent());
    }
}
