package com.zalnotra.viewutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.zalnotra.room.RoomVariable;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.videoViewPage.NoScrollViewPager;
import com.zalnotra.ui.view.videoViewPage.VideoViewPagerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The video area as the one-to-many classroom drives it (a student going on/off stage is OneToManyStageTest, from the classroom). */
@RunWith(RobolectricTestRunner.class)
public class VideoStageTest extends VideoRoomTestBase {
    private final ArrayList<VideoItemToMany> tiles = new ArrayList<>();
    private OneToManyActivity activity;
    private VideoViewPagerManager pager;
    private LinearLayout dots;

    private void openStage() {
        activity = Robolectric.buildActivity(OneToManyActivity.class).get();
        activity.allMargin = 4;
        activity.toolBarHeight = 40;
        pager = VideoViewPagerManager.getInstance();
        pager.setOpenViewPager(true);
        pager.setVideoViewList(tiles);
        dots = new LinearLayout(activity);
        pager.initVideoViewPager(activity, new NoScrollViewPager(activity), dots, tiles, 4, 3, 40);
    }

    private VideoItemToMany goOnStage(String peerId) {
        VideoItemToMany item = new VideoItemToMany(activity);
        item.peerid = peerId;
        item.role = 2;
        item.sf_video = TkVideoViewCatchUtils.getmInstance().getRenderer(activity, peerId);
        item.rel_group.addView(item.sf_video, 1);
        pager.notifyViewPagerAdapter(tiles.size() + 1);
        tiles.add(item);
        pager.addView(item);
        return item;
    }

    @After
    public void closeStage() {
        if (pager != null) {
            pager.onDestory();
        }
    }

    @Test
    public void sevenTilesMakeTwoPagesToTurn() {
        openStage();
        for (int i = 0; i < 7; i++) {
            goOnStage(i == 0 ? student.getMySelf().peerId : "guest" + i);
        }
        pager.onCreateDian();
        VideoItemToMany last = tiles.get(6);
        assertEquals(1, last.page);
        assertEquals(0, last.number);
        assertEquals(5, tiles.get(5).number);
        assertEquals(2, dots.getChildCount());
        assertTrue(tiles.get(1).parent.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertEquals(((RelativeLayout.LayoutParams) tiles.get(1).parent.getLayoutParams()).leftMargin
                        - ((RelativeLayout.LayoutParams) tiles.get(0).parent.getLayoutParams()).leftMargin,
                pager.getStuWidth());

        pager.onPageSelected(1);
        assertEquals(1, pager.getmCurrent());
        pager.removeVideo(tiles.get(2));
        assertEquals(0, last.page);
        assertEquals(5, last.number);
        assertEquals(0, dots.getChildCount());
    }

    @Test
    public void collectedVideosAreSentAndLaidOutAsAGrid() throws Exception {
        openStage();
        VideoItemToMany tile = goOnStage(student.getMySelf().peerId);
        RoomVariable.tkversion = "2";
        VideoCollectionUtil.getInstance().onPubmsgVideoCollection(tiles, activity);
        RoomVariable.tkversion = "";
        waitFor(() -> studentMsg("VideoCollection") != null
                && teacher.getUser(student.getMySelf().peerId).getPublishState() == 1);
        JSONObject data = new JSONObject(studentMsg("VideoCollection")[1].toString());
        assertTrue(data.getBoolean("isCollect"));
        assertTrue(data.getJSONArray("order").getJSONObject(0).getBoolean(tile.peerid));

        RelativeLayout wb = new RelativeLayout(activity);
        RelativeLayout students = new RelativeLayout(activity);
        wb.setLayoutParams(new RelativeLayout.LayoutParams(800, 600));
        wb.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pager.onRemoveAllView(students);
        VideoCollectionUtil.getInstance().onVideoCollection(wb, students, tiles, data, 4, 3, false, 4, false, true);
        assertEquals(VideoItemToMany.VideoState.VideoCollection, tile.videoState);
        assertSame(students, tile.parent.getParent());
        ViewGroup.LayoutParams lp = tile.parent.getLayoutParams();
        assertEquals(800, lp.width);
        assertEquals(600, lp.height);
        assertEquals(View.VISIBLE, tile.parent.getVisibility());
    }
}
