/*
 * Takes the room SDK's callbacks and turns them into shared static state and NotificationCenter
 * posts, so screens read lists and flags instead of asking the SDK. Handlers that change state go
 * through onMain, rebuild the three user lists from TKRoomManager's current user map, and then
 * post their event. Publish and delete callbacks all funnel into onMessage, which updates the
 * class, full-screen and page-turn flags, hands the message to ToolCaseMgr, and then posts.
 * Leaving the room or being kicked out runs resetRoomSession, and the ClassBegin message starts
 * and stops RoomOperation's clock.
 */
package com.zalnotra.room;

import android.os.Handler;
import android.os.Looper;

import com.talmeno.tools.VersionJudgeUtil;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerObserver;
import com.velmeren.room.TkAudioStatsReport;
import com.velmeren.room.TkVideoStatsReport;
import com.velmeren.room.entity.TK_RECORD_STATE;
import com.zalnotra.R;
import com.zalnotra.entity.DownNetWorkBean;
import com.zalnotra.toolcase.ToolCaseMgr;
import com.zalnotra.ui.dialogFragment.CourseDialog;
import com.zalnotra.toolcase.NetworkStatusPopupWindow;
import com.zalnotra.tools.TKToast;
import com.zalnotra.utils.SignalingStatusUtil;
import com.zalnotra.utils.VideoProfileUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's room observer: keeps the room state the screens read and passes the room's callbacks
 * on as NotificationCenter events. All state changes and posts run on the main thread.
 * Events: 1 my candraw changed; 3 (Integer warning code) a room warning, 23 = camera lost;
 * 7 (RoomUser, Map, String fromId) a user property changed; 11 (id, name, Long ts, data,
 * Boolean inList, fromId, assocMsgId, assocUserId, JSONObject ext) a message was published;
 * 24 the class ended (editing stops); 103 (Boolean published, then the 11 arguments) a message
 * was published or deleted; 117 the room is joined; 118 the room is left (or I was evicted); 119 (RoomUser) someone joined or left;
 * 126 (String "media", "screen" or "file", String sharer's peer id, Boolean shared, Boolean playing) a share
 * started, paused, resumed or stopped. Tool messages (answer card, responder) also
 * go to ToolCaseMgr, which opens their popups.
 */
public class RoomSession implements TKRoomManagerObserver {
    /**
     * Every field this class changes is static, so the state is shared whichever reference is
     * used.
     */
    private static final RoomSession instance = new RoomSession();
    /**
     * Event ids that are public so screens can register for them by name; the other ids are posted
     * as bare numbers.
     */
    public static final int ROOM_LEAVED = 118;
    public static final int USER_JOINED_OR_LEFT = 119;
    public static final int SHARE_STATE = 126;
    /** The other users' shares running now ("peerId:kind"), as their SHARE_STATE arguments. */
    public static final Map<String, Object[]> shares = new HashMap<>();

    /**
     * Follows the ClassBegin message: true when it is published, false when it is deleted.
     */
    public static boolean isClassBegin;
    /**
     * True from onRoomJoined until onStop, onRoomLeaved or a kick-out.
     */
    public static boolean isInRoom;
    /**
     * Follows the FullScreen message: true while it stays published.
     */
    public static boolean fullScreen;
    /**
     * True only while a media share is on and its attributes do not say video is "true", that is,
     * audio-only media.
     */
    public static boolean isPublishMp3;
    /**
     * Taken from the SDK when the room is joined, then updated by onAudioRoomSwitch.
     */
    public static boolean isOnliyAudioRoom;
    /** Everyone else in the room who is an assistant (1) or a student (2). */
    public static List<RoomUser> memberList = new ArrayList<>();
    /** Everyone (me too) on the platform: publish state neither 0 nor 5. */
    public static List<RoomUser> playingList = new ArrayList<>();
    /** Peer ids of the students holding a video seat (publish state 1 to 4). */
    public static List<String> publishState = new ArrayList<>();
    /**
     * The latest download statistics for each remote peer, one entry per peer id; reports for
     * myself are skipped and a peer's entry is dropped when that peer leaves.
     */
    public static List<DownNetWorkBean> downListData = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static RoomSession getInstance() {
        return instance;
    }

    public List<RoomUser> getMemberList() {
        memberList.clear();
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            if ((user.role == 1 || user.role == 2 || user.role == 98) && (me == null || !user.peerId.equals(me.peerId))) {
                memberList.add(user);
            }
        }
        return memberList;
    }

    /**
     * Also in place. Unlike getMemberList it includes me and any role. Example: publish states 0,
     * 1, 3 and 5 keep only the users in states 1 and 3.
     */
    public List<RoomUser> getPlatformMemberList() {
        playingList.clear();
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            if (user.getPublishState() != 0 && user.getPublishState() != 5) {
                playingList.add(user);
            }
        }
        return playingList;
    }

    /**
     * Only role 2 users count, and the list holds peer ids rather than users; state 1 to 4
     * inclusive.
     */
    public List<String> getUserPublishStateList() {
        publishState.clear();
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            if (user.role == 2 && user.getPublishState() >= 1 && user.getPublishState() <= 4) {
                publishState.add(user.peerId);
            }
        }
        return publishState;
    }

    /**
     * Marks me as out of the room and stops the class clock, but keeps the lists, shares and other
     * flags, unlike resetRoomSession.
     */
    public void onStop() {
        isInRoom = false;
        RoomOperation.getInstance().onClassEnd();
    }

    /**
     * Clears the lists in place, so references handed out earlier stay valid but become empty;
     * running shares are forgotten as well.
     */
    public void resetRoomSession() {
        isClassBegin = false;
        isInRoom = false;
        fullScreen = false;
        isPublishMp3 = false;
        isOnliyAudioRoom = false;
        SignalingStatusUtil.ALLTURNPAGE = false;
        memberList.clear();
        playingList.clear();
        publishState.clear();
        downListData.clear();
        shares.clear();
        VersionJudgeUtil.onClearMapData();
        RoomOperation.getInstance().onClassEnd();
    }

    /**
     * On the main thread the work runs at once, keeping its order relative to the caller. From any
     * other thread it is posted and runs after the current callback returns.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /** Keeps the shares running now (a classroom opened later shows them) and passes the change on as SHARE_STATE. */
    private static void share(String kind, String id, boolean shared, boolean playing) {
        // Keyed by peer id and kind, so one peer can share media and a screen at once, and a
        // repeated report for the same kind, such as a pause, replaces the entry instead of adding
        // one.
        if (shared) {
            shares.put(id + ":" + kind, new Object[]{kind, id, true, playing});
        } else {
            shares.remove(id + ":" + kind);
        }
        // Posted for stops as well as starts, so listeners learn when a share ends.
        post(SHARE_STATE, kind, id, shared, playing);
    }

    private static void post(int id, Object... args) {
        NotificationCenter.getInstance().postNotificationName(id, args);
    }

    /**
     * Called after every user or property change so that readers never see lists from before the
     * change.
     */
    private void refreshLists() {
        getMemberList();
        getPlatformMemberList();
        getUserPublishStateList();
    }

    @Override
    public void onRoomJoined() {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Set before event 117 is posted so that its listeners already see the room as
                // joined.
                isInRoom = true;
                isOnliyAudioRoom = TKRoomManager.getInstance().isAudioOnlyRoom();
                refreshLists();
                // The video size is recomputed from the whole user count, me included, on join, on
                // each arrival and on each departure.
                VideoProfileUtil.getInstance().setVideoSize(TKRoomManager.getInstance().getUsers().size());
                // With a null activity the reply only stores the server time; it never starts the
                // class and never shows a toast.
                RoomOperation.getInstance().getSystemTime(null);
                // Posted last, after the lists and flags are ready.
                post(117);
            }
        });
    }

    @Override
    public void onRoomLeaved() {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The reset comes before event 118, so its listeners see the cleared state.
                resetRoomSession();
                post(ROOM_LEAVED);
            }
        });
    }

    @Override
    public void onUserJoined(final RoomUser roomUser, boolean bFromHistory) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // VersionJudgeUtil is updated before the lists are rebuilt and event 119 is
                // posted.
                VersionJudgeUtil.mapDataChangeAdd(roomUser);
                refreshLists();
                VideoProfileUtil.getInstance().setVideoSize(TKRoomManager.getInstance().getUsers().size());
                post(USER_JOINED_OR_LEFT, roomUser);
            }
        });
    }

    @Override
    public void onUserLeft(final RoomUser roomUser) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Walks backwards so that removing an entry does not skip the one after it.
                for (int i = downListData.size() - 1; i >= 0; i--) {
                    if (downListData.get(i).getPeerId().equals(roomUser.peerId)) {
                        downListData.remove(i);
                    }
                }
                VersionJudgeUtil.mapDataChangeDel(roomUser);
                refreshLists();
                VideoProfileUtil.getInstance().setVideoSize(TKRoomManager.getInstance().getUsers().size());
                post(USER_JOINED_OR_LEFT, roomUser);
            }
        });
    }

    @Override
    public void onUserPropertyChanged(final RoomUser roomUser, final Map<String, Object> map, final String fromId) {
        onMain(new Runnable() {
            @Override
            public void run() {
                RoomUser me = TKRoomManager.getInstance().getMySelf();
                // False when getMySelf is null, so the change is then treated as another user's.
                boolean isMe = me != null && me.peerId.equals(roomUser.peerId);
                // Only other users' tk_version or tk_lowConsume changes are passed to
                // VersionJudgeUtil.
                if (!isMe && (map.containsKey("tk_version") || map.containsKey("tk_lowConsume"))) {
                    VersionJudgeUtil.mapDataChangeAdd(roomUser);
                }
                refreshLists();
                // Event 1 fires only for my own candraw change, while event 7 fires for every
                // property change of anyone.
                if (isMe && map.containsKey("candraw")) {
                    post(1);
                }
                post(7, roomUser, map, fromId);
            }
        });
    }

    @Override
    public void onRemotePubMsg(String msgID, String msgName, long ts, Object data, boolean inList, String fromID,
                               String associatedMsgID, String associatedUserID, JSONObject extension) {
        onMessage(true, msgID, msgName, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
    }

    @Override
    public void onRemotePubMsg(String msgID, String msgName, long ts, Object data, boolean inList, String fromID,
                               String associatedMsgID, String associatedUserID) {
        onMessage(true, msgID, msgName, ts, data, inList, fromID, associatedMsgID, associatedUserID, null);
    }

    @Override
    public void onRemoteDelMsg(String msgID, String msgName, long ts, Object data, boolean inList, String fromID,
                               String associatedMsgID, String associatedUserID, JSONObject extension) {
        onMessage(false, msgID, msgName, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
    }

    @Override
    public void onRemoteDelMsg(String msgID, String msgName, long ts, Object data, boolean inList, String fromID,
                               String associatedMsgID, String associatedUserID) {
        onMessage(false, msgID, msgName, ts, data, inList, fromID, associatedMsgID, associatedUserID, null);
    }

    private void onMessage(final boolean add, final String id, final String name, final long ts, final Object data,
                           final boolean inList, final String fromID, final String associatedMsgID,
                           final String associatedUserID, final JSONObject extension) {
        onMain(new Runnable() {
            @Override
            public void run() {
                switch (name) {
                    case "ClassBegin":
                        // add is true for a publish and false for a delete, so the flag follows
                        // the message's presence.
                        isClassBegin = add;
                        if (add) {
                            // ts is passed through as received; RoomOperation scales a millisecond
                            // value down to seconds.
                            RoomOperation.getInstance().onClassBegin(ts);
                        } else {
                            // Deleting ClassBegin stops the clock and posts 24 so that editing
                            // stops.
                            RoomOperation.getInstance().onClassEnd();
                            post(24);
                        }
                        break;
                    case "FullScreen":
                        fullScreen = add;
                        break;
                    case "allTurnPage":
                        // True only for a publish whose data holds allTurnPage true; a delete, or
                        // unreadable data, clears it.
                        SignalingStatusUtil.ALLTURNPAGE = add && dataObject(data).optBoolean("allTurnPage");
                        break;
                    default:
                        break;
                }
                // Every message reaches ToolCaseMgr, whether or not it is named above, after the
                // flags are updated.
                ToolCaseMgr.getInstance().onRoomMessage(add, id, name, ts, data, inList);
                if (add) {
                    // Event 11 is posted only for publishes and comes before 103, which is posted
                    // for both publishes and deletes with add as its first argument.
                    post(11, id, name, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
                }
                post(103, add, id, name, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
            }
        });
    }

    /**
     * Accepts a JSONObject as is, wraps a Map, or parses the text of anything else. Null or text
     * that fails to parse gives an empty object, so optBoolean reads false. Example: the string
     * {"allTurnPage":true} parses to an object whose optBoolean("allTurnPage") is true.
     */
    private static JSONObject dataObject(Object data) {
        try {
            if (data instanceof JSONObject) {
                return (JSONObject) data;
            } else if (data instanceof Map) {
                return new JSONObject((Map<?, ?>) data);
            } else if (data != null) {
                return new JSONObject(data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    @Override
    public void onWarning(final int errcode) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The warning code is passed on unchanged; 23 means the camera was lost.
                post(3, errcode);
            }
        });
    }

    @Override
    public void onShareMediaState(final String id, final int code, final Map<String, Object> attr) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Code 1 means the share is on. A video value that is missing or null becomes the
                // string "null", which counts as not "true", so such a share is treated as audio.
                // Example: {video:false} gives true, {video:true} gives false.
                isPublishMp3 = code == 1 && attr != null && !"true".equals(String.valueOf(attr.get("video")));
                // null is passed when the share stops, so the course list clears its attributes.
                onMediaAttrs(code == 1 ? attr : null);
                // playing is false when the share is paused or has no attributes.
                share("media", id, code == 1, code == 1 && attr != null && !Tools.isTure(attr.get("pause")));
            }
        });
    }

    /** The course list toggles a shared file's playback with its current attributes. */
    private static void onMediaAttrs(Map<String, Object> attr) {
        // When ToolCaseMgr has no activity, the attributes are dropped.
        if (ToolCaseMgr.getInstance().getActivity() != null) {
            CourseDialog.getInstance().getCourseAdapter(ToolCaseMgr.getInstance().getActivity()).setShareMediaAttrs(attr);
        }
    }

    @Override
    public void onAudioRoomSwitch(String userID, final boolean audioOnly) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Switches the audio-only flag for the whole room; userID is not used.
                isOnliyAudioRoom = audioOnly;
            }
        });
    }

    @Override
    public void onVideoStatsReport(final String userid, final TkVideoStatsReport report) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // My own video reports are ignored.
                RoomUser me = TKRoomManager.getInstance().getMySelf();
                if (me != null && me.peerId.equals(userid)) {
                    return;
                }
                // Any earlier entry for this peer is removed before the new one is added, keeping
                // one entry per peer.
                for (int i = downListData.size() - 1; i >= 0; i--) {
                    if (downListData.get(i).getPeerId().equals(userid)) {
                        downListData.remove(i);
                    }
                }
                downListData.add(new DownNetWorkBean(userid, report.currentDelay, report.bitsPerSecond,
                        report.packetsLost, report.totalPackets));
            }
        });
    }

    /**
     * Errors and info messages are ignored here: no state change, no event.
     */
    @Override
    public void onError(int errcode, String err) {
    }

    @Override
    public void onInfo(int errcode, String err) {
    }

    @Override
    public void onKickedout(JSONObject msg) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // The toast is shown only when ToolCaseMgr has an activity to show it on.
                if (ToolCaseMgr.getInstance().getActivity() != null) {
                    TKToast.showToast(ToolCaseMgr.getInstance().getActivity(), R.string.tk_core_kicked_out);
                }
                // This already runs on the main thread, so onRoomLeaved's reset and event 118 run
                // at once, right after the toast.
                onRoomLeaved();
            }
        });
    }

    /**
     * A lost connection changes no state and posts nothing here, so isInRoom keeps its value.
     */
    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onUserVideoStatus(String userId, int videoStatus, String streamID) {
    }

    @Override
    public void onUserVideoStatus(String userId, int videoStatus) {
    }

    @Override
    public void onUserAudioStatus(String userId, int audioStatus) {
    }

    @Override
    public void onAudioVolume(String userId, int volume) {
    }

    @Override
    public void onFirstVideoFrame(String userId, int width, int height, int streamType) {
    }

    @Override
    public void onFirstVideoFrame(String userId, int width, int height, int streamType, String streamID) {
    }

    @Override
    public void onFirstAudioFrame(String userID, int streamType) {
    }

    @Override
    public void onAudioStatsReport(String userid, TkAudioStatsReport report) {
    }

    @Override
    public void onRtcStatsReport(RtcStats report) {
    }

    @Override
    public void onUpdateAttributeStream(final String roomId, long timestamp, boolean inlist, final HashMap<String, Object> message) {
        onMain(new Runnable() {
            @Override
            public void run() {
                onMediaAttrs(message);
                // The share is keyed by roomId and marked as on, playing unless pause is set;
                // message must not be null, since get is called on it.
                share("media", roomId, true, !Tools.isTure(message.get("pause")));
            }
        });
    }

    @Override
    public void onGetRoomUserNumBack(int requestID, int num) {
    }

    @Override
    public void onGetRoomUsersBack(int requestID, ArrayList<RoomUser> arrUsers) {
    }

    /** (RoomUser from, JSONObject msg) a chat message was received, my own too. */
    public static final int CHAT_RECEIVED = 120;

    @Override
    public void onMessageReceived(final RoomUser fromUser, final JSONObject msg, long time) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Posted for every chat message, my own included.
                post(CHAT_RECEIVED, fromUser, msg);
            }
        });
    }

    @Override
    public void onShareScreenState(final String id, final int code) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // For screen shares, shared and playing both follow code 1, with no separate pause
                // state.
                share("screen", id, code == 1, code == 1);
            }
        });
    }

    @Override
    public void onShareFileState(final String id, final int code) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // For file shares, shared and playing both follow code 1, with no separate pause
                // state.
                share("file", id, code == 1, code == 1);
            }
        });
    }

    @Override
    public void onVideoDeviceStateChanged(String deviceName, int code) {
    }

    @Override
    public void onRoomServerRecordStateChange(TK_RECORD_STATE state, String id, HashMap<String, Object> attrs) {
    }

    @Override
    public void onGetStreamStatus(int requestID, JSONObject content) {
        // Runs on the calling thread without onMain, and the data is dropped unless the popup is
        // showing.
        if (NetworkStatusPopupWindow.getInstance().isShowing()) {
            NetworkStatusPopupWindow.getInstance().setUpData(content);
        }
    }

    @Override
    public void onNetworkQuality(int netWorkDelay, long speed) {
    }

    @Override
    public void onVideoStateChange(String uid, String videoID, TK_VIDEO_STATE state) {
    }

    @Override
    public void onAudioStateChange(String userID, TK_AUDIO_STATE state) {
    }
}
