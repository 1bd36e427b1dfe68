/*
 * Defines the callbacks through which the room layer reports errors, membership changes, messages,
 * media status, statistics and query answers to the app; an implementation is handed to
 * TKRoomManager.registerRoomObserver. Every method is abstract, so an implementer must supply all
 * of them, including the deprecated overloads and both variants of onUserVideoStatus and
 * onFirstVideoFrame. The two nested listener interfaces are separate types that implementing this
 * one does not require.
 */
package com.velmeren.room;

import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.entity.TK_RECORD_STATE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//  房间各种通知代理
public interface TKRoomManagerObserver {
    //错误
    void onError(int errcode, String err);

    //警告
    void onWarning(int errcode);

    //房间消息通知
    void onInfo(int errcode, String err);

    // 进入房间成功
    void onRoomJoined() throws JSONException;

    // 离开房间
    void onRoomLeaved();

    //踢出房间
    void onKickedout(JSONObject msg);

    // 网络连接丢失
    void onConnectionLost();

    // 远端用户加入房间
    void onUserJoined(RoomUser roomUser, boolean bFromHistory);

    // 远端用户离开房间
    void onUserLeft(RoomUser roomUser);

    //房间属性更改通知
    @Deprecated
    void onRemotePubMsg(String msgID, String msgName, long inList,
                                                Object attributes, boolean isDelay, String action, String fromID,
                                                String toID, JSONObject trigger);

    /**
     * Current form of onRemotePubMsg: it drops the trailing JSONObject of the deprecated overload,
     * and its first eight parameters have the same types in the same order even though their names
     * differ.
     */
    void onRemotePubMsg(String msgID, String msgName, long timestamp,
                                                Object property, boolean expires, String user, String groupID,
                                                String student);

    /**
     * Deprecated delete callback, identical to the overload below except for the trailing
     * JSONObject; being abstract, it still has to be implemented.
     */
    @Deprecated
    void onRemoteDelMsg(String id, String name, long type, Object data,
                                                boolean isDelay, String fromID, String group,
                                                String reserved, JSONObject msg);

    void onRemoteDelMsg(String id, String name, long type, Object data,
                                                boolean isDelay, String fromID, String group,
                                                String reserved);

    //用户属性变更通知
    void onUserPropertyChanged(RoomUser roomUser, Map<String, Object> map, String attributes);

    //用户在线、视频、音频、音频音量、音视频通知状态订阅
    void onUserVideoStatus(String userId, int videoStatus, String streamID);

    //用户在线、视频、音频、音频音量、音视频通知状态订阅
    void onUserVideoStatus(String userId, int videoStatus);
    /**
     * Status and level arrive as bare ints; this interface defines no constants for their values.
     */
    void onUserAudioStatus(String userId, int audioStatus);
    void onAudioVolume(String userId, int volume);
    /**
     * The two first-frame overloads differ only by the trailing streamID, and both must be
     * implemented.
     */
    void onFirstVideoFrame(String userId, int width, int height, int streamType);
    void onFirstVideoFrame(String userId, int width, int height, int streamType, String streamID);
    void onFirstAudioFrame(String userID, int streamType);

    /**
     * Statistics callbacks: video and audio reports come per user id, while the RtcStats report
     * below carries no user id.
     */
    void onVideoStatsReport(String userid, TkVideoStatsReport report);
    void onAudioStatsReport(String userid, TkAudioStatsReport report);
    void onRtcStatsReport(RtcStats report);

    /**
     * final on an interface parameter binds no implementation, and it does not make the map
     * read-only.
     */
    void onUpdateAttributeStream(String roomId, long timestamp, boolean inlist, final HashMap<String, Object> message);

    /**
     * requestID is the only value here that lets an implementer match this count to the request
     * that produced it.
     */
    void onGetRoomUserNumBack(int requestID, int num);

    /**
     * As with the user count, requestID ties this list of users back to the request that asked for
     * it.
     */
    void onGetRoomUsersBack(int requestID, ArrayList<RoomUser> arrUsers);

    //自定义消息
    void onMessageReceived(RoomUser fromUser, JSONObject msg, long time);

    //分享媒体文件状态
    void onShareMediaState(String id, int code, Map<String, Object> attr);

    //分享屏幕状态
    void onShareScreenState(String id, int code);

    //分享文件状态
    void onShareFileState(String id, int code);

    //设备状态
    void onVideoDeviceStateChanged(String deviceName, int code);

    //服务端录制状态
    void onRoomServerRecordStateChange(TK_RECORD_STATE state, String id, HashMap<String, Object> attrs);
    void onGetStreamStatus(int requestID, JSONObject content);

//    切换是否仅音频
    void onAudioRoomSwitch(String userID, boolean audioOnly);

//    网路状况回调
    void onNetworkQuality(int netWorkDelay,long speed);

    //音视频流状态更改通知
    void onVideoStateChange(String uid, String videoID, TK_VIDEO_STATE state);

    //通知用户音频状态更改
    void onAudioStateChange(String userID, TK_AUDIO_STATE state);

    /**
     * Interfaces nested in an interface are implicitly public and static, so each can be
     * implemented on its own.
     */
    public interface GroupJoinListener {
        void onGroupJoin(List<RoomUser> users);
    }

    public interface GroupExitListener {
        void onGroupExit();
    }

}
