/*
 * Builds on TKClassRoomActivity's classroom. Role-0 tiles are handled by the base class, while
 * every other tile joins stuVideoItems and a pager of student tiles that is built on first use.
 * layOut moves the video area and the whiteboard into one RelativeLayout, students, below the
 * title bar, so tiles can be dragged or collected across both. didReceivedNotification routes
 * id-103 messages by the name in args[2] to handlers for drag positions, size changes, video
 * collection and the lottery wheel. Those handlers receive args[0] as whether the message was
 * added, and args[4] as its data. Tiles leave the pager through removeSelfFromParent, which shows
 * a placeholder in their slot, and return through putBack, which hides it again.
 */
package com.zalnotra.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;
import com.velmeren.room.RoomUser;
import com.zalnotra.R;
import com.zalnotra.message.SendingSignalling;
import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.zalnotra.tools.VideoTtemTouchEvent;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.LotteryVideoView;
import com.zalnotra.ui.view.videoViewPage.NoScrollViewPager;
import com.zalnotra.ui.view.videoViewPage.VideoViewPagerManager;
import com.zalnotra.viewutils.LayoutZoomOrIn;
import com.zalnotra.viewutils.VideoCollectionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** The one-to-many classroom: the teacher's video and those of the students on the platform. */
public class OneToManyActivity extends TKClassRoomActivity {
    /** Peer id to whether that video is in the video collection. */
    public LinkedHashMap<String, Boolean> msgVideoCollction = new LinkedHashMap<>();
    /** Width of the classroom. */
    public int wid;
    /** The students' tiles, laid out by the pager in pages of six. */
    final ArrayList<VideoItemToMany> stuVideoItems = new ArrayList<>();
    /**
     * Stays null until the first non-role-0 tile arrives. It holds the shared
     * VideoViewPagerManager instance, not one owned by this activity.
     */
    VideoViewPagerManager pager;
    NoScrollViewPager vp_video;
    LinearLayout ll_dots;
    /**
     * Built on the first "videoDisk" message and reused afterwards.
     */
    LotteryVideoView lottery;
    /** The videos and the whiteboard, below the tool bar: tiles are moved and collected in it. */
    RelativeLayout students;

    /** The videos and the whiteboard lie in a room the tool bar's height below the top, where the collection grids against the whiteboard's margins. */
    @Override
    void layOut() {
        super.layOut();
        wid = ScreenScale.getScreenWidth();
        RelativeLayout root = findViewById(R.id.rel_parent);
        View videos = findViewById(R.id.ll_video_area);
        View board = findViewById(R.id.rel_wb_container);
        // Both views are detached from root first, since a view may have only one parent and
        // adding it to students would otherwise fail.
        root.removeView(videos);
        root.removeView(board);
        students = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenScale.getScreenHeight() - toolBarHeight);
        lp.addRule(RelativeLayout.BELOW, R.id.title_bar);
        root.addView(students, lp);
        ((RelativeLayout.LayoutParams) videos.getLayoutParams()).removeRule(RelativeLayout.BELOW);
        ((RelativeLayout.LayoutParams) board.getLayoutParams()).topMargin -= toolBarHeight;
        // students already starts below the title bar. The video area's BELOW rule and a tool-bar
        // height of the board's top margin are therefore dropped, otherwise both would sit one
        // tool bar too low (a topMargin of 150 with toolBarHeight 50 becomes 100).
        students.addView(videos);
        students.addView(board);
    }

    @Override
    boolean showsVideoOf(RoomUser user) {
        // && binds tighter than ||, so role-0 users always show, while anyone else shows only with
        // a publish state from 1 to 4. A state of 0 or 5 hides them.
        return user.role == 0 || user.getPublishState() > 0 && user.getPublishState() < 5;
    }

    @Override
    void showTile(VideoItemToMany item) {
        if (item.role == 0) {
            super.showTile(item);
            return;
        }
        // The pager and its dots are created on the first student tile and added under the video
        // area.
        if (pager == null) {
            pager = VideoViewPagerManager.getInstance();
            pager.setOpenViewPager(true);
            pager.setVideoViewList(stuVideoItems);
            vp_video = new NoScrollViewPager(this);
            ll_dots = new LinearLayout(this);
            pager.initVideoViewPager(this, vp_video, ll_dots, stuVideoItems, 4, 3, toolBarHeight);
            int w = pager.getStuWidth();
            // On a pad the pager takes the remaining width (weight 1) and a 4:3 height plus
            // margins: a student width of 200 with allMargin 10 gives (200 - 20) * 3 / 4 + 20 =
            // 155. On a phone it is 3 * 200 + 10 = 610 wide and 200 * 3 / 2 = 300 high.
            ll_video_area.addView(vp_video, Tools.isPad(this) ? new LinearLayout.LayoutParams(0, (w - allMargin * 2) * 3 / 4 + allMargin * 2, 1)
                    : new LinearLayout.LayoutParams(w * 3 + allMargin, w * 3 / 2));
            ll_video_area.addView(ll_dots);
        }
        // The adapter is told the count the list will have after the add, e.g. 6 when 5 tiles are
        // already held.
        pager.notifyViewPagerAdapter(stuVideoItems.size() + 1);
        stuVideoItems.add(item);
        pager.addView(item);
        pager.onCreateDian();
        // Touch handling is given the students area as the drag room and the whiteboard as the
        // drop target. The tile height it is given is 3/4 of the student width, e.g. 150 for a
        // width of 200.
        VideoTtemTouchEvent.eventProcess(stuVideoItems, item, students,
                (RelativeLayout) findViewById(R.id.rel_wb_container), printWidth,
                printHeight, new ArrayList<String>(), this,
                toolBarHeight, pager.getStuWidth() * 3 / 4, vp_video);
    }

    @Override
    void hideTile(VideoItemToMany item) {
        // A student tile may sit in the pager, on the whiteboard or in the collection, so it is
        // detached from whatever parent it has before the pager drops it.
        if (stuVideoItems.contains(item)) {
            TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(item.parent);
            pager.removeVideo(item);
        } else {
            super.hideTile(item);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        super.didReceivedNotification(id, args);
        // Drag and size messages act only when added (args[0] true); their removal is ignored. The
        // collection and lottery handlers below receive args[0] either way.
        if (id == 103 && !isFinishing() && (Boolean) args[0]) {
            if ("videoDraghandle".equals(args[2])) {
                onVideoDrag(String.valueOf(args[4]));
            } else if ("VideoChangeSize".equals(args[2])) {
                onVideoChangeSize(String.valueOf(args[4]));
            }
        }
        if (id == 103 && !isFinishing() && "VideoCollection".equals(args[2])) {
            onVideoCollectionMsg((Boolean) args[0], String.valueOf(args[4]));
        }
        if (id == 103 && !isFinishing() && "videoDisk".equals(args[2])) {
            onVideoDisk((Boolean) args[0], String.valueOf(args[4]), (Boolean) args[5]);
        }
    }

    /** The lottery wheel over the whiteboard: shown while the room holds "videoDisk", spun to the peer it names. */
    private void onVideoDisk(boolean add, String data, boolean inList) {
        // The wheel's callback reuses the removal path, so finishing a spin hides the wheel as a
        // removed "videoDisk" message would.
        if (lottery == null) {
            lottery = new LotteryVideoView(this);
            lottery.setVisibility(View.GONE);
            lottery.setCallBack(() -> onVideoDisk(false, null, false));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout) findViewById(R.id.rel_wb_container)).addView(lottery, lp);
        }
        // A removal always hides the wheel. A repeated add while it is already visible skips
        // onShowView, so the wheel is not reset mid-show.
        if (!add || lottery.getVisibility() != View.VISIBLE) {
            lottery.onShowView(add);
            lottery.setVisibility(add ? View.VISIBLE : View.GONE);
        }
        // Each message hands the wheel the current split of tiles by whether they are in Move
        // state.
        ArrayList<VideoItemToMany> moved = new ArrayList<>(), notMoved = new ArrayList<>();
        for (VideoItemToMany item : videoItems.values()) {
            (item.videoState == VideoItemToMany.VideoState.Move ? moved : notMoved).add(item);
        }
        lottery.setMoveVideo(moved);
        lottery.setNotMoveVideo(notMoved);
        // The peer id stays empty on removal or on data that fails to parse, and an empty id
        // starts no spin.
        String peerId = "";
        try {
            peerId = add ? new JSONObject(data).optString("peerid") : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!peerId.isEmpty()) {
            lottery.onLotteryAnim(peerId, inList);
        }
    }

    /** The teacher's "collect videos": the chosen tiles are gridded over the whiteboard for everyone. */
    @Override
    public void onVideoCollection() {
        // Every tile is handed over, not only moved ones, and the all-actions popup closes
        // afterwards.
        VideoCollectionUtil.getInstance().onPubmsgVideoCollection(new ArrayList<>(videoItems.values()), this);
        allActionPopupView.dismiss();
    }

    /** The teacher's "reset all": the video collection ends and moved tiles go back to the stage, for everyone. */
    @Override
    public void recoveryAll() {
        VideoCollectionUtil.getInstance().delMsg();
        // Only Move tiles are put back here; tiles in VideoCollection state return when
        // onVideoCollectionMsg receives a removal.
        for (VideoItemToMany item : videoItems.values()) {
            if (item.videoState == VideoItemToMany.VideoState.Move) {
                putBack(item);
            }
        }
        SendingSignalling.getInstance().sendStudentMove(new ArrayList<>(videoItems.values()), true,
                (RelativeLayout) findViewById(R.id.rel_wb_container));
    }

    private void onVideoCollectionMsg(boolean add, String data) {
        RelativeLayout wb = findViewById(R.id.rel_wb_container);
        // A removed collection clears the recorded order and puts every collected tile back in its
        // slot.
        if (!add) {
            msgVideoCollction.clear();
            for (VideoItemToMany item : videoItems.values()) {
                if (item.videoState == VideoItemToMany.VideoState.VideoCollection) {
                    putBack(item);
                }
            }
            return;
        }
        JSONObject msg;
        try {
            msg = new JSONObject(data);
        } catch (Exception e) {
            // Data that fails to parse is ignored and the previous order is kept.
            return;
        }
        JSONArray order = msg.optJSONArray("order");
        msgVideoCollction.clear();
        for (int i = 0; order != null && i < order.length(); i++) {
            JSONObject entry = order.optJSONObject(i);
            // Each order entry is an object whose first key is a peer id and whose value says
            // whether that tile is collected, e.g. {"u7":true}. Missing or empty entries are
            // skipped.
            String peerId = entry == null || entry.length() == 0 ? null : entry.keys().next();
            VideoItemToMany item = peerId == null ? null : videoItems.get(peerId);
            if (peerId != null) {
                msgVideoCollction.put(peerId, entry.optBoolean(peerId));
            }
            // A tile already directly inside students is not moved again. A pager tile in its
            // normal state leaves its placeholder visible while it is away.
            if (item != null && entry.optBoolean(peerId) && item.parent.getParent() != students) {
                if (item.videoState == VideoItemToMany.VideoState.defult && stuVideoItems.contains(item)) {
                    pager.onShowPlaceView(item.page, item.number, View.VISIBLE);
                }
                TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(item.parent);
            }
        }
        ViewGroup.LayoutParams lp = wb.getLayoutParams();
        // A negative width or height is MATCH_PARENT or WRAP_CONTENT. These are replaced by the
        // board's measured pixels so the collection is laid out against fixed numbers.
        if (lp.width < 0 || lp.height < 0) {
            lp.width = wb.getWidth();
            lp.height = wb.getHeight();
        }
        VideoCollectionUtil.getInstance().onVideoCollection(wb, students, new ArrayList<>(videoItems.values()), msg, 4, 3,
                false, allMargin, false, true);
    }

    /** A tile taken off the stage goes back to its place. */
    private void putBack(VideoItemToMany item) {
        // The state is reset before re-adding. A pager tile goes back to its saved page and number
        // with its placeholder hidden, while any other tile goes first in the video area.
        item.videoState = VideoItemToMany.VideoState.defult;
        if (stuVideoItems.contains(item)) {
            pager.onShowPlaceView(item.page, item.number, View.GONE);
            pager.addView(item, item.page, item.number);
        } else {
            TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(item.parent);
            ll_video_area.addView(item.parent, 0);
        }
    }

    /** Where the teacher dragged each tile, as a share of the room left in the whiteboard. */
    private void onVideoDrag(String data) {
        // Starts empty, so unparsable data leaves nothing to loop over.
        JSONObject styles = new JSONObject();
        try {
            styles = new JSONObject(data).getJSONObject("otherVideoStyle");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout wb = findViewById(R.id.rel_wb_container);
        for (Iterator<String> it = styles.keys(); it.hasNext(); ) {
            String peerId = it.next();
            VideoItemToMany item = videoItems.get(peerId);
            JSONObject style = styles.optJSONObject(peerId);
            if (item == null || style == null) {
                continue;
            }
            if (style.optBoolean("isDrag")) {
                // Only the first drag moves the tile onto the whiteboard; later drags just
                // reposition it there.
                if (item.parent.getParent() != wb) {
                    if (item.videoState == VideoItemToMany.VideoState.defult && stuVideoItems.contains(item)) {
                        pager.onShowPlaceView(item.page, item.number, View.VISIBLE);
                    }
                    TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(item.parent);
                    wb.addView(item.parent);
                }
                item.videoState = VideoItemToMany.VideoState.Move;
                ViewGroup.LayoutParams lp = item.parent.getLayoutParams();
                // Positions are shares of the free room: a board 1000 px wide, a tile 200 px wide
                // and percentLeft 0.25 give 0.25 * 800 = 200. A negative tile size counts as 0,
                // and the room never drops below 1.
                int left = (int) (style.optDouble("percentLeft") * Math.max(1, wb.getWidth() - Math.max(0, lp.width)));
                int top = (int) (style.optDouble("percentTop") * Math.max(1, wb.getHeight() - Math.max(0, lp.height)));
                LayoutZoomOrIn.layoutVideo(item, left, top);
            } else if (item.videoState == VideoItemToMany.VideoState.Move) {
                putBack(item);
            }
        }
    }

    /** Each moved tile's height against the normal tile height. */
    private void onVideoChangeSize(String data) {
        JSONObject scales = new JSONObject();
        try {
            scales = new JSONObject(data).getJSONObject("ScaleVideoData");
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Iterator<String> it = scales.keys(); it.hasNext(); ) {
            String peerId = it.next();
            VideoItemToMany item = videoItems.get(peerId);
            if (item == null || item.videoState != VideoItemToMany.VideoState.Move) {
                continue;
            }
            // Falls back to the layout height before the tile has been laid out. A height of 0
            // skips the tile, which avoids dividing by zero.
            int height = item.parent.getHeight() > 0 ? item.parent.getHeight() : item.parent.getLayoutParams().height;
            if (height > 0) {
                RelativeLayout wb = findViewById(R.id.rel_wb_container);
                // The factor is relative to the current height: scale 1.5, printHeight 120 and a
                // current height of 180 give 1.5 * 120 / 180 = 1.0, so a tile already at 180 stays
                // the same.
                LayoutZoomOrIn.zoomMouldVideoItem(item, (float) (scales.optJSONObject(peerId).optDouble("scale") * printHeight / height),
                        wb, wb, mLayoutState);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager is torn down only while the field is still the instance getInstance returns.
        if (pager != null && pager == VideoViewPagerManager.getInstance()) {
            pager.onDestory();
        }
    }
}
