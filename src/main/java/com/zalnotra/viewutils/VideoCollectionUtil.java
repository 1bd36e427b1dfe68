/*
 * Turns a teacher's or shared choice of which participants to show in a fitted video-collection
 * grid into room messages, and lays out those videos when such a message arrives. The two publish
 * methods send a "VideoCollection" message to everyone except auditors. Its "order" array holds
 * one single-key object per peer and its "isCollect" flag is true to start collection and false to
 * end it. onVideoCollection reads such a payload, rebuilds the ordered videoTemp slot list, and
 * computes a rows-by-columns grid centred in rel_web. doLayout then places each slot. onVideoLeft
 * reuses the stored grid values, so onVideoCollection must have run first.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.talmeno.tools.VersionJudgeUtil;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomVariable;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TKToast;
import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.videoViewPage.VideoViewPagerManager;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;

public class VideoCollectionUtil {
    /**
     * Size of one grid cell in pixels, computed by onVideoCollection from the container size and
     * the requested aspect ratio.
     */
    private double videoWidth;
    private double videoHeight;
    /**
     * Column and row counts are kept as doubles so the divisions below give fractional results,
     * which Math.ceil and the casts then round.
     */
    private double column;
    /**
     * Container size used for the last layout; when a later call sees the same size, the grid is
     * not recomputed unless isCollection is true.
     */
    private int width;
    private int height;
    /**
     * Offsets of the grid's top-left corner inside the parent, which centre the grid and add the
     * container's own margins.
     */
    private double layoutTopMargin;
    private double layoutLeftMargin;
    private double line;
    /**
     * Gap passed to every cell, scaled from a base of 1 by screen width.
     */
    private int videoMargin;
    /**
     * Ordered grid slots: real items for peers being collected and hidden placeholder items for
     * unused positions, so a slot's index matches its index in the "order" array.
     */
    private ArrayList<VideoItemToMany> videoTemp;

    // 构造新的实例对象
    private VideoCollectionUtil() {
        // Refuses a second construction even through reflection, keeping getInstance's object the
        // only one.
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile VideoCollectionUtil mInstance = null;

    public static VideoCollectionUtil getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from building two objects.
        if (mInstance == null) {
            synchronized (VideoCollectionUtil.class) {
                if (mInstance == null) {
                    mInstance = new VideoCollectionUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * 视频采集发pubmsg
     */
    public void onPubmsgVideoCollection(ArrayList<VideoItemToMany> videoItemToManies, Activity activity) {
        JSONObject data = new JSONObject();// 消息体数据
        JSONArray jsonArray = new JSONArray();
        // Set when any qualifying peer runs an older client; those peers get no entry in "order",
        // and the warning toast is shown instead of the normal one.
        boolean notHasNewVersions = false;// false为在重连列表中都是新客户端
        for (VideoItemToMany videoItem : videoItemToManies) {
            // An item qualifies if it is already out of its default state, or if it is a role-2
            // participant with no secondary camera id.
            if (videoItem.videoState != VideoItemToMany.VideoState.defult
                    || (TextUtils.isEmpty(videoItem.tk_vicecamera)
                    && videoItem.role == 2)) {
                if (!VersionJudgeUtil.isNewVersion(videoItem.peerid,
                        RoomVariable.tkversion)) {
                    notHasNewVersions = true;
                } else {
                    JSONObject message_body = new JSONObject();
                    try {
                        // Roles 0 and 1 are excluded from the property change, per the Chinese
                        // note that follows: teacher and assistant.
                        if (videoItem.role != 0 && videoItem.role != 1) {
                            // 非老师和助教
                            String videoPeer = videoItem.peerid.indexOf(":")
                                    != -1 ? videoItem.peerid.substring(0, videoItem.peerid.indexOf(":"))
                                    : videoItem.peerid;
                            /**
                             * 属性发送对象
                             * __allExceptAuditor 排除旁听人员
                             */
                            String toID = "__allExceptAuditor";
                            String key = "publishstate";
                            RoomUser user = TKRoomManager.getInstance().getUser(videoPeer);
                            int publishState = user.getPublishState();
                            int value;
                            // Maps the user's publish state to the broadcast value: 2 or more
                            // becomes 3 and anything lower becomes 1, e.g. 0→1, 1→1, 2→3, 4→3.
                            if (publishState >= 2) {
                                value = 3;
                            } else {
                                value = 1;
                            }
                            TKRoomManager.getInstance().changeUserProperty(videoPeer, toID, key, value);
                        }
                        // The key keeps any ":" suffix, so a peerid such as "abc:cam2" is sent
                        // whole, while the property above went to user "abc".
                        message_body.put(videoItem.peerid, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(message_body);
                }
            }
        }
        // The warning toast is shown if even one qualifying peer was skipped as an old client.
        if (notHasNewVersions) {// 提醒用户去使用画面合成的方式
            TKToast.customToast(activity,
                    activity.getString(R.string.tk_video_collection_toast1));
        } else {
            TKToast.customToast(activity,
                    activity.getString(R.string.tk_video_collection_toast));
        }
        try {
            // Publishes even when the array is empty, e.g. when no item qualified.
            data.put("order", jsonArray);
            data.put("isCollect", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message id and name are both "VideoCollection", so delMsg can remove it by the same
        // pair.
        TKRoomManager.getInstance().pubMsg("VideoCollection", "VideoCollection", "__allExceptAuditor",
                data, true, null, null);
    }

    /**
     * 发送消息告知后关闭精确采集模式
     * 发pubmsg
     */
    public void onPubmsgVideoCollection(LinkedHashMap<String, Boolean> videoColloection) {
        JSONObject data = new JSONObject();// 消息体数据
        try {
            JSONArray jsonArray = new JSONArray();
            // LinkedHashMap iteration follows insertion order, so receivers rebuild the grid slots
            // in the same order the caller stored them.
            for (Map.Entry<String, Boolean> bean : videoColloection.entrySet()) {
                JSONObject message_body = new JSONObject();
                message_body.put(bean.getKey(), bean.getValue());
                jsonArray.put(message_body);
            }
            data.put("order", jsonArray);
            // false tells receivers that collection has ended; the entries still carry each peer's
            // own true or false value.
            data.put("isCollect", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TKRoomManager.getInstance().pubMsg("VideoCollection", "VideoCollection",
                "__allExceptAuditor", data, true, null, null);
    }

    /**
     * 视频采集
     *
     * @param wid_ratio         视频宽高比中的宽
     * @param hid_ratio         视频宽高比中的高
     * @param inList            重连列表中的视频采集感应大小变化
     * @param allMargin         与父容器间隙
     * @param speedModelChecked 是否为屏幕快照模式
     * @param isCollection      为true时即使尺寸未变化也重新布局
     */
    public void onVideoCollection(RelativeLayout rel_web,
                                  RelativeLayout relStudent,
                                  List<VideoItemToMany> videoItem,
                                  JSONObject jsonObject, int wid_ratio,
                                  int hid_ratio, boolean inList,
                                  int allMargin,
                                  boolean speedModelChecked,
                                  boolean isCollection) {
        // Recomputed on every call, so the gap follows the current screen scale even when no
        // relayout happens.
        videoMargin = ScreenScale.getScaleValueByWidth(1);
        /**
         * 对于手动更改显示为视频采集样式的用户状态做修改
         * 并且将order中值为false的用户状态恢复
         */
        if (jsonObject.optJSONArray("order") != null) {
            // Created lazily on the first payload that has an "order" array.
            if (videoTemp == null) {
                videoTemp = new ArrayList<VideoItemToMany>();
            }
            // When inList is true, the existing slots are kept and only the size check and
            // relayout below run.
            if (!inList) {
                videoTemp.clear();
                JSONArray jsonArray = jsonObject.optJSONArray("order");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = null;
                    try {
                        object = (JSONObject) jsonArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each order entry is a single-key object, so its first key is the peerid.
                    String peerid = object.keys().next();//peerid
                    // A true value puts that peer into collection mode; false or missing restores
                    // it and leaves a hidden placeholder in its slot.
                    if (object.optBoolean(peerid)) {//需要将视频做为视频采集显示
                        for (int j = 0; j < videoItem.size(); j++) {
                            if (peerid.equals(videoItem.get(j).peerid)) {
                                videoItem.get(j).videoState = VideoItemToMany.VideoState.VideoCollection;
                                videoItem.get(j).moveScale = 0;
                                String user_id;
                                String flag = null;
                                // Splits a peerid such as "abc:cam2" into user_id "abc" and flag
                                // "cam2"; without ":" the flag stays null.
                                if (peerid.contains(":")) {
                                    user_id = peerid.substring(0, peerid.indexOf(":"));
                                    flag = peerid.substring(peerid.indexOf(":") + 1, peerid.length());
                                } else {
                                    user_id = peerid;
                                }
                                // Video and audio are started here only when the item is not
                                // limited to teachers-and-videos and snapshot mode is off.
                                if (!videoItem.get(j).isOnlyShowTeachersAndVideos
                                        && !speedModelChecked) {
                                    RoomUser mUser = TKRoomManager.getInstance().getUser(user_id);
                                    // Video plays only for publish states 2 and 3; audio below
                                    // plays for 1 and 3, so state 3 gets both.
                                    if (mUser.getPublishState() == 3 || mUser.getPublishState() == 2) {//有视频或者有视频有音频

                                        // Creates the renderer only once per item, with a dp size
                                        // of 12 on pads and 10 otherwise, and inserts it above the
                                        // first child of rel_group.
                                        if (videoItem.get(j).sf_video == null) {
                                            videoItem.get(j).sf_video = TkVideoViewCatchUtils
                                                    .getmInstance().getRenderer(rel_web.getContext(), peerid,
                                                            KeyBoardUtil.dp2px(
                                                                    rel_web.getContext(), Tools.isPad(
                                                                            rel_web.getContext()) ? 12 : 10));
                                            videoItem.get(j).rel_group.addView(videoItem.get(j).sf_video, 1);
                                            videoItem.get(j).sf_video.setZOrderMediaOverlay(false);
                                        }
                                        videoItem.get(j).sf_video.setVisibility(View.VISIBLE);
                                        // Mirroring is set only for remote users; the local user's
                                        // renderer keeps whatever mirroring it already has.
                                        if (!TKRoomManager.getInstance().getMySelf().peerId.equals(user_id)) {
                                            //非自己需要更新视频状态
                                            if (RoomControler.isRemoteVideoMirror()) {
                                                videoItem.get(j).sf_video.setMirror(true);
                                            } else {
                                                videoItem.get(j).sf_video.setMirror(false);
                                            }
                                        }

                                        TKRoomManager.getInstance().playVideo(user_id,
                                                videoItem.get(j).sf_video,
                                                RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, flag);
                                    }

                                    if (mUser.getPublishState() == 3 || mUser.getPublishState() == 1) {
                                        TKRoomManager.getInstance().playAudio(user_id);
                                    }

                                    // With the view pager open, the item's parent is attached to
                                    // relStudent unless it is already a child there.
                                    videoItem.get(j).parent.setVisibility(View.VISIBLE);
                                    if (VideoViewPagerManager.getInstance().isOpenViewPager()
                                            && relStudent.indexOfChild(videoItem.get(j).parent) == -1) {
                                        relStudent.addView(videoItem.get(j).parent);
                                    }
                                }
                                //没有显示视频并不代表不存在视频
                                videoItem.get(j).rel_group.removeView(videoItem.get(j).sf_video);
                                // Removing first avoids Android's error on adding a view that
                                // already has a parent, and makes sure the renderer ends up at
                                // index 1 whatever its earlier state.
                                videoItem.get(j).rel_group.addView(videoItem.get(j).sf_video, 1);
                                videoItem.get(j).sf_video.setZOrderMediaOverlay(false);

                                // Items whose page is not the one on screen are played here, since
                                // the branch above may have skipped them.
                                if (VideoViewPagerManager.getInstance().isOpenViewPager()) {
                                    if (videoItem.get(j).page != VideoViewPagerManager.getInstance().getmCurrent()) {
                                        TKRoomManager.getInstance().playVideo(user_id,
                                                videoItem.get(j).sf_video,
                                                RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, flag);
                                    }
                                    // Teachers-and-videos items leave their pager slot for the
                                    // grid, and a place view is shown at their old page and
                                    // position.
                                    if (videoItem.get(j).isOnlyShowTeachersAndVideos) {
                                        VideoViewPagerManager
                                                .getInstance()
                                                .onShowPlaceView(videoItem.get(j).page, videoItem.get(j).number,
                                                        View.VISIBLE);
                                        TkVideoViewCatchUtils.getmInstance()
                                                .removeSelfFromParent(videoItem.get(j).parent);
                                    }
                                    if (relStudent.indexOfChild(videoItem.get(j).parent) == -1) {
                                        relStudent.addView(videoItem.get(j).parent);
                                    }
                                }
                                // With audio isolation on, audio is also played for any
                                // non-teacher who is not the local user.
                                if (videoItem.get(j).role != 0
                                        && (!user_id.equals(TKRoomManager.getInstance().getMySelf().peerId))) {// 主动加入的声音隔离
                                    boolean isAudioIsolation = ((OneToManyActivity) rel_web.getContext()).isAudioIsolation;
                                    if (isAudioIsolation) {
                                        TKRoomManager.getInstance().playAudio(user_id);
                                    }
                                }
                                // The match ends the search, so each true entry adds exactly one
                                // slot.
                                videoTemp.add(videoItem.get(j));
                                break;
                            } else {
                                // A placeholder is added only after the last item was checked
                                // without a match, keeping the slot count equal to the order
                                // length; if videoItem is empty, no slot is added.
                                if (j == videoItem.size() - 1) {
                                    VideoItemToMany vi1 = new VideoItemToMany((Activity) rel_web.getContext());
                                    vi1.parent.setVisibility(View.GONE);
                                    videoTemp.add(vi1);
                                }
                            }
                        }
                    } else {//需要将视频恢复历史采集显示状态
                        for (int k = 0; k < videoItem.size(); k++) {
                            if (peerid.equals(videoItem.get(k).peerid)) {
                                VideoItemToMany user = videoItem.get(k);
                                // Restores the default state; only teachers-and-videos items
                                // currently shown in relStudent with the pager open are moved back
                                // to their pager page.
                                videoItem.get(k).videoState = VideoItemToMany.VideoState.defult;
                                if (user.isOnlyShowTeachersAndVideos) {
                                    if (VideoViewPagerManager.getInstance().isOpenViewPager()) {
                                        // A teacher (role 0) goes back only if it has a secondary
                                        // camera id; every other role goes back.
                                        if (user.role != 0 || (user.role == 0
                                                && !TextUtils.isEmpty(user.tk_vicecamera))) {
                                            if (user.parent.getParent() != null
                                                    && user.parent.getParent() == relStudent) {
                                                VideoViewPagerManager.getInstance().onShowPlaceView(user.page,
                                                        user.number, View.GONE);
                                                // 从正在播放视频界面移除
                                                VideoViewPagerManager.getInstance().addView(user, user.page,
                                                        user.number);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // 未采集的位置用隐藏的占位视图填充
                        VideoItemToMany vi1 = new VideoItemToMany((Activity) rel_web.getContext());
                        // The false entry's slot is always filled with a hidden placeholder,
                        // whether or not a matching item was found.
                        vi1.parent.setVisibility(View.GONE);
                        videoTemp.add(vi1);
                    }
                }
            }
            int wWidth, tHeight;

            // When rebuilding, the measured size is used if the layout params ask for more than
            // was measured; in list mode the layout params are used as given.
            if (rel_web.getLayoutParams().width > rel_web.getMeasuredWidth() && !inList) {
                wWidth = rel_web.getMeasuredWidth();
            } else {
                wWidth = rel_web.getLayoutParams().width;
            }
            if (rel_web.getLayoutParams().height > rel_web.getMeasuredHeight() && !inList) {
                tHeight = rel_web.getMeasuredHeight();
            } else {
                tHeight = rel_web.getLayoutParams().height;
            }
            // Runs when forced or when the container size changed since the last layout.
            if (isCollection || wWidth != width || tHeight != height) {
                width = wWidth;
                height = tHeight;
                // Nothing to place when no slots exist.
                if (videoTemp.size() <= 0) {
                    return;
                }
                // Row counts: 1–2 slots use 1 row, 3–6 use 2, 7–12 use 3, 13–20 use 4, and more
                // use 5.
                if (videoTemp.size() > 20) {
                    line = 5;
                } else if (videoTemp.size() > 12) {
                    line = 4;
                } else if (videoTemp.size() > 6) {
                    line = 3;
                } else if (videoTemp.size() > 2) {
                    line = 2;
                } else {
                    line = 1;
                }

                // Example: 7 slots give 3 rows and ceil(7/3)=3 columns; in a 1000×600 box at 4:3,
                // cells are 200 high and about 266.7 wide, 800 in total.
                column = Math.ceil(videoTemp.size() / line);
                videoHeight = height / line;
                videoWidth = videoHeight * wid_ratio / hid_ratio;
                double w = column * videoWidth;
                // If the height-driven width overflows the box, less the gaps, cells are sized
                // from the width instead and the height follows the ratio.
                if (w > width - videoMargin * column) {
                    //视频总宽度大于视频框宽度
                    videoWidth = width / column;
                    videoHeight = videoWidth * hid_ratio / wid_ratio;
                }
                // Centres the grid vertically and adds the container's top margin, plus
                // 2×allMargin when its top edge lies below that much.
                layoutTopMargin = (height - videoHeight * line) / 2
                        + (((RelativeLayout.LayoutParams) rel_web.getLayoutParams()).topMargin
                        + (rel_web.getTop() > 2 * allMargin ? 2 * allMargin : 0));
                // Centres the grid horizontally. In layout state 1 the offset is the activity
                // width minus the box width and 3×allMargin, minus the status bar height on
                // "isHaiping" screens; otherwise it is allMargin. In the example above the
                // centring part is (1000−800)/2 = 100.
                layoutLeftMargin = (width - videoWidth * column) / 2
                        + (((OneToManyActivity) rel_web.getContext()).mLayoutState == 1 ?
                        ((OneToManyActivity) rel_web.getContext()).wid - width - allMargin * 3 -
                                (((OneToManyActivity) rel_web.getContext()).isHaiping ? ((OneToManyActivity)
                                        rel_web.getContext()).heightStatusBar : 0) : (allMargin));
                doLayout();
            }
        }
    }

    /**
     * 移动视频
     */
    private void doLayout() {
        // Three slots form a 2×2 grid: two on the first row and the third at the left of the
        // second row.
        if (videoTemp.size() == 3) {
            OneToManyFreeLayoutUtil.getInstance().doLayout((int) videoWidth,
                    (int) videoHeight, videoTemp.get(0),
                    (int) (layoutTopMargin), (int) layoutLeftMargin,
                    videoMargin);
            OneToManyFreeLayoutUtil.getInstance().doLayout((int) videoWidth,
                    (int) videoHeight, videoTemp.get(1), (int) layoutTopMargin,
                    (int) (layoutLeftMargin + videoWidth), videoMargin);
            OneToManyFreeLayoutUtil.getInstance().doLayout((int) videoWidth,
                    (int) videoHeight, videoTemp.get(2),
                    (int) (layoutTopMargin + videoHeight),
                    (int) (layoutLeftMargin), videoMargin);
        } else if (videoTemp.size() == 5) {
            // Five slots form a 2×3 grid: indexes 0–2 on the first row and 3–4 at columns in%3 = 0
            // and 1 of the second row.
            for (int in = 0; in < 5; in++) {
                OneToManyFreeLayoutUtil.getInstance().doLayout((int) videoWidth,
                        (int) videoHeight, videoTemp.get(in),
                        (int) (layoutTopMargin + (in > 2 ? videoHeight : 0)),
                        (int) (layoutLeftMargin + videoWidth * (in % 3)),
                        videoMargin);
            }
        } else {
            for (int i = 0; i < videoTemp.size(); i++) {
                // Row and column come from the 1-based position; with 3 columns, i=2 gives 3/3=1
                // and 3%3=0, corrected to column 3 of row 0, and i=3 gives row 1, column 1.
                int hn = (int) ((i + 1) / column);
                int wn = (int) ((i + 1) % column);
                if (wn == 0) {
                    wn = (int) column;
                    hn = hn - 1;
                }
                OneToManyFreeLayoutUtil.getInstance().doLayout((int) videoWidth,
                        (int) videoHeight, videoTemp.get(i),
                        (int) (layoutTopMargin + videoHeight * hn),
                        (int) (layoutLeftMargin + videoWidth * (wn - 1)),
                        videoMargin);
            }
        }
    }

    /**
     * 视频采集用户离开，重新移动视频
     */
    public void onVideoLeft(String peerid) {
        // Uses the grid size and offsets stored by the last onVideoCollection, so later slots
        // shift one cell back without the cells being resized.
        if (videoTemp != null) {
            Iterator<VideoItemToMany> it = videoTemp.iterator();
            while (it.hasNext()) {
                VideoItemToMany r = it.next();
                if (r.peerid.equals(peerid)) {
                    // Returning right after the removal means the iterator is never advanced over
                    // the changed list, which would throw ConcurrentModificationException.
                    videoTemp.remove(r);
                    doLayout();
                    return;
                }
            }
        }
    }

    /**
     * 删除消息体
     */
    public void delMsg() {
        // Deletes the "VideoCollection" message by the same id, name and target that the publish
        // methods use.
        TKRoomManager.getInstance().delMsg("VideoCollection", "VideoCollection",
                "__allExceptAuditor", null);
    }

}
