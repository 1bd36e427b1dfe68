package com.velmeren.room;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Room side of the SDK: keeps the room's properties, users and messages in step with the classroom
 * server over a WebSocket and reports them to the TKRoomManagerObserver on the main thread.
 */
public class TKRoomManagerImpl {
    private static final String TAG = "TKRoomManager";
    public static final String SDKVERSION = "2.4" + ".0";
    public static final int DEFAULT_SIGNAL_PORT = 8889;

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_JOINED = 2;
    public static final int STATE_LEAVING = 3;

    public static final int ERR_NOT_JOINED = -1;
    public static final int ERR_NO_MEDIA = -2;
    public static final int ERR_BAD_STATE = -3;
    public static final int ERR_CONNECT = -4;

    public static String autoSubAV = "autoSubAV";
    public static String AudioSource = "AudioSource";
    public static String max_reconnect_count = "max_reconnect_count";
    public static String useSecureSocket = "useSecureSocket";
    public static String encryptMediaData = "encryptMediaData";
    public static String tkHost = "tkHost";
    public static String tkPort = "tkPort";
    public static String hasWhiteboard = "hasWhiteboard";
    public static String isAutoDisconnect = "isAutoDisconnect";
    public static String isDisableAGC = "isDisableAGC";
    public static String tkRoomType = "tkRoomType";
    public static String tkVideocodec = "tkVideocodec";
    public static String tkAutoCloseCamera = "tkAutoCloseCamera";
    public static String tkAudioStereo = "tkAudioStereo";
    public static String tkCheckroomInterrupt = "tkCheckroomInterrupt";
    public static String tkUiVersion = "tkUiVersion";
    public static String tkUiUniformVersion = "tkUiUniformVersion";
    public static String companyDomain = "companyDomain";

    private static TKRoomManagerImpl instance;
    private static Context context;
    private static String appId;
    private static final HashMap<String, Object> options = new HashMap<>();
    private static String host = "localhost";
    private static int port = DEFAULT_SIGNAL_PORT;
    private static String serverName = "";
    private static int logLevel = Log.INFO;
    private static String logType;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RoomUser mySelf = new RoomUser();
    private final Map<String, RoomUser> users = new ConcurrentHashMap<>();
    private JSONObject roomProperties = new JSONObject();
    private TKRoomManagerObserver observer;
    private TKMediaFrameObserver frameObserver;
    private SignalClient socket;
    private int state = STATE_IDLE;
    private int requestId;
    private String deviceType;
    private boolean inBackGround;
    private boolean muteAllStream;
    private boolean audioOnly;
    private Map<String, Object> attributes;
    private TKVideoMirrorMode mirrorMode = TKVideoMirrorMode.TKVideoMirrorModeAuto;
    private VideoProfile videoProfile;

    TKRoomManagerImpl() {
        mySelf.peerId = UUID.randomUUID().toString();
    }

    public static synchronized TKRoomManagerImpl getInstance() {
        if (instance == null) {
            instance = new TKRoomManagerImpl();
        }
        return instance;
    }

    public static void init(Context ctx, String id, HashMap<String, Object> opts) {
        context = ctx == null ? null : ctx.getApplicationContext();
        appId = id;
        options.clear();
        if (opts != null) {
            options.putAll(opts);
        }
        if (options.get(tkHost) != null) {
            host = String.valueOf(options.get(tkHost));
        }
        if (options.get(tkPort) != null) {
            port = Integer.parseInt(String.valueOf(options.get(tkPort)));
        }
    }

    public static void setLoggerInfo(int level, String type) {
        logLevel = level;
        logType = type;
    }

    public void uploadLogWithLevel(int level, String message) {
        if (level >= logLevel) {
            Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), TAG, message);
        }
    }

    public void setTestServer(String addr, int p) {
        host = addr;
        port = p;
    }

    public void switchService(String server) {
        host = server;
    }

    public void changeDefaultServer(String server) {
        serverName = server;
    }

    public String getDefaultServerName() {
        return serverName;
    }

    public String getVersion() {
        return SDKVERSION;
    }

    public void setAttributes(Map<String, Object> attribute) {
        attributes = attribute;
    }

    public void setLocalVideoMirrorMode(TKVideoMirrorMode mode) {
        mirrorMode = mode;
    }

    public boolean isInBackGround() {
        return inBackGround;
    }

    public void setInBackGround(boolean background) {
        inBackGround = background;
    }

    public void setDeviceType(String type) {
        deviceType = type;
    }

    public void onResume() {
    }

    public int checkState() {
        return state;
    }

    public void registerRoomObserver(TKRoomManagerObserver roomObserver) {
        observer = roomObserver;
    }

    public void registerMediaFrameObserver(TKMediaFrameObserver mediaFrameObserver) {
        frameObserver = mediaFrameObserver;
    }

    // ---- join / leave

    public int joinRoom(String roomid, int role, String nickname, Map<String, Object> userproperty, Map<String, Object> clientproperty) {
        return join(roomid, role, nickname, null, userproperty);
    }

    public int joinRoomEx(String roomid, String token, String nickname, Map<String, Object> userproperty) {
        return joinRoomEx(roomid, token, nickname, userproperty, null);
    }

    public int joinRoomEx(String roomid, String token, String nickname, Map<String, Object> userproperty, Map<String, Object> clientproperty) {
        Object role = userproperty == null ? null : userproperty.get("role");
        return join(roomid, role == null ? 2 : Integer.parseInt(role.toString()), nickname, token, userproperty);
    }

    private int join(String roomid, int role, String nickname, String token, Map<String, Object> userproperty) {
        if (state != STATE_IDLE) {
            return ERR_BAD_STATE;
        }
        mySelf.properties.clear();
        if (userproperty != null) {
            for (Map.Entry<String, Object> e : userproperty.entrySet()) {
                if (e.getValue() != null) {
                    mySelf.properties.put(e.getKey(), e.getValue());
                }
            }
        }
        mySelf.properties.put("nickname", nickname == null ? "" : nickname);
        mySelf.properties.put("role", role);
        mySelf.properties.put("publishstate", 0);
        mySelf.properties.put("hasvideo", mySelf.hasVideo);
        mySelf.properties.put("hasaudio", mySelf.hasAudio);
        if (deviceType != null) {
            mySelf.properties.put("devicetype", deviceType);
        }
        mySelf.syncFields();
        try {
            JSONObject msg = new JSONObject().put("type", "join").put("serial", roomid)
                    .put("user", mySelf.toJson());
            if (token != null) {
                msg.put("token", token);
            }
            boolean secure = "true".equals(String.valueOf(options.get(useSecureSocket)));
            socket = new SignalClient(new URI((secure ? "wss://" : "ws://") + host + ":" + port + "/"), msg.toString());
        } catch (Exception e) {
            Log.e(TAG, "join", e);
            return ERR_CONNECT;
        }
        state = STATE_CONNECTING;
        socket.connect();
        return 0;
    }

    public int leaveRoom(boolean force) {
        if (socket == null) {
            return ERR_NOT_JOINED;
        }
        if (force || state != STATE_JOINED) {
            finishLeave();
        } else {
            state = STATE_LEAVING;
            send(message("leave"));
        }
        return 0;
    }

    public void destroy() {
        closeSocket();
        reset();
        observer = null;
        frameObserver = null;
        synchronized (TKRoomManagerImpl.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    // ---- room state

    public JSONObject getRoomProperties() {
        return roomProperties;
    }

    public RoomUser getMySelf() {
        return mySelf;
    }

    public RoomUser getUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    public Map<String, RoomUser> getUsers() {
        return users;
    }

    public String getRoomName() {
        return roomProperties.optString("roomname");
    }

    public boolean isAudioOnlyRoom() {
        return audioOnly;
    }

    public void getRoomUserNum(int[] role, String myrole) {
        try {
            send(message("usernum").put("reqId", ++requestId).put("roles", ints(role)));
        } catch (JSONException e) {
            Log.e(TAG, "getRoomUserNum", e);
        }
    }

    public void getRoomUsers(int[] roleArray, int startNum, int pageSize, String orderBy, HashMap<String, Object> search) {
        try {
            send(message("userlist").put("reqId", ++requestId).put("roles", ints(roleArray))
                    .put("start", startNum).put("size", pageSize)
                    .put("search", search == null ? null : new JSONObject(search)));
        } catch (JSONException e) {
            Log.e(TAG, "getRoomUsers", e);
        }
    }

    public void getHistory() {
        send(message("history"));
    }

    public void getStreamStatus(String[] streamid) {
        try {
            send(message("streamstatus").put("reqId", ++requestId)
                    .put("ids", streamid == null ? null : new JSONArray(streamid)));
        } catch (JSONException e) {
            Log.e(TAG, "getStreamStatus", e);
        }
    }

    // ---- messages

    public int pubMsg(String name, String id, String toID, Object data, boolean save, String associatedMsgID, String associatedUserID) {
        return pubMsg(name, id, toID, data, save, associatedMsgID, associatedUserID, null);
    }

    public int pubMsg(String name, String id, String toID, Object data, boolean save, String associatedMsgID, String associatedUserID, HashMap<String, Object> extensionData) {
        return sendMsg("pubmsg", name, id, toID, data, save, associatedMsgID, associatedUserID, extensionData, 0, 0);
    }

    public int pubMsg(String name, String id, String toID, Object data, boolean save, long expires) {
        return sendMsg("pubmsg", name, id, toID, data, save, null, null, null, expires, 0);
    }

    public int pubMsg(String name, String id, String toID, Object data, boolean save, long expires, long delay) {
        return sendMsg("pubmsg", name, id, toID, data, save, null, null, null, expires, delay);
    }

    public int delMsg(String name, String id, String toID, Object data) {
        return sendMsg("delmsg", name, id, toID, data, false, null, null, null, 0, 0);
    }

    private int sendMsg(String type, String name, String id, String toID, Object data, boolean save, String associatedMsgID,
                        String associatedUserID, HashMap<String, Object> extension, long expires, long delay) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            JSONObject m = message(type).put("name", name).put("id", id).put("toID", toID).put("save", save)
                    .put("data", data instanceof Map ? new JSONObject((Map<?, ?>) data) : data)
                    .put("associatedMsgID", associatedMsgID).put("associatedUserID", associatedUserID);
            if (extension != null) {
                m.put("extension", new JSONObject(extension));
            }
            if (expires > 0) {
                m.put("expires", expires);
            }
            if (delay > 0) {
                m.put("delay", delay);
            }
            send(m);
            return 0;
        } catch (JSONException e) {
            Log.e(TAG, type, e);
            return ERR_BAD_STATE;
        }
    }

    public int sendMessage(String data, String toId, Map<String, Object> extra) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            JSONObject msg;
            try {
                msg = new JSONObject(data);
            } catch (JSONException notJson) {
                msg = new JSONObject().put("msg", data);
            }
            if (extra != null) {
                for (Map.Entry<String, Object> e : extra.entrySet()) {
                    msg.put(e.getKey(), e.getValue());
                }
            }
            send(message("sendmsg").put("toID", toId).put("msg", msg));
            return 0;
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage", e);
            return ERR_BAD_STATE;
        }
    }

    // ---- user properties

    public int changeUserProperty(String peerId, String toID, String key, Object value) {
        return changeUserProperty(peerId, toID, key, value, null);
    }

    public int changeUserProperty(String peerId, String toID, String key, Object value, HashMap<String, Object> expectState) {
        HashMap<String, Object> property = new HashMap<>();
        property.put(key, value);
        return changeUserProperty(peerId, toID, property, expectState);
    }

    public int changeUserProperty(String peerId, String toID, HashMap<String, Object> property) {
        return changeUserProperty(peerId, toID, property, null);
    }

    public int changeUserProperty(String peerId, String toID, HashMap<String, Object> property, HashMap<String, Object> expectState) {
        return batchChangeUserProperty(new String[]{peerId}, toID, property, expectState);
    }

    public int batchChangeUserProperty(String[] userlist, String toID, HashMap<String, Object> property) {
        return batchChangeUserProperty(userlist, toID, property, null);
    }

    public int batchChangeUserProperty(String[] userlist, String toID, HashMap<String, Object> property, HashMap<String, Object> expectState) {
        try {
            return setProperty(message("setprop").put("ids", new JSONArray(userlist)), toID, property, expectState);
        } catch (JSONException e) {
            return ERR_BAD_STATE;
        }
    }

    public int changeUserPropertyByRole(int[] role, String toID, HashMap<String, Object> property) {
        return changeUserPropertyByRole(role, toID, property, null);
    }

    public int changeUserPropertyByRole(int[] role, String toID, HashMap<String, Object> property, HashMap<String, Object> expectState) {
        try {
            return setProperty(message("setprop").put("roles", ints(role)), toID, property, expectState);
        } catch (JSONException e) {
            return ERR_BAD_STATE;
        }
    }

    public int removeUserProperty(String peerId, String toID, String[] keys) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            send(message("removeprop").put("ids", new JSONArray().put(peerId)).put("toID", toID).put("keys", new JSONArray(keys)));
            return 0;
        } catch (JSONException e) {
            return ERR_BAD_STATE;
        }
    }

    private int setProperty(JSONObject m, String toID, HashMap<String, Object> property, HashMap<String, Object> expectState) throws JSONException {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        m.put("toID", toID).put("props", new JSONObject(property));
        if (expectState != null) {
            m.put("expect", new JSONObject(expectState));
        }
        send(m);
        return 0;
    }

    public int evictUser(String userId) {
        return evictUser(userId, 0);
    }

    public int evictUser(String userId, int reason) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            send(message("evict").put("id", userId).put("reason", reason));
            return 0;
        } catch (JSONException e) {
            return ERR_BAD_STATE;
        }
    }

    // ---- media: needs the media engine (issue 5)

    public int setVideoProfile(int width, int height) {
        VideoProfile profile = new VideoProfile();
        profile.width = width;
        profile.height = height;
        profile.maxfps = videoProfile == null ? 15 : videoProfile.maxfps;
        return setVideoProfile(profile);
    }

    public int setVideoProfile(VideoProfile profile) {
        videoProfile = profile;
        return 0;
    }

    public boolean isMuteAllStream() {
        return muteAllStream;
    }

    public void setMuteAllStream(boolean mute) {
        muteAllStream = mute;
    }

    public void switchOnlyAudioRoom(boolean onlyAudio) {
        audioOnly = onlyAudio;
    }

    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType) {
        return ERR_NO_MEDIA;
    }

    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType, String streamid) {
        return ERR_NO_MEDIA;
    }

    public int unPlayVideo(String userid) {
        return ERR_NO_MEDIA;
    }

    public int unPlayVideo(String userid, String streamid) {
        return ERR_NO_MEDIA;
    }

    public int playMedia(String roomid, Object view) {
        return ERR_NO_MEDIA;
    }

    public int playScreen(String roomid, Object view) {
        return ERR_NO_MEDIA;
    }

    public int playFile(String roomid, Object view) {
        return ERR_NO_MEDIA;
    }

    public int unPlayScreen(String roomid) {
        return ERR_NO_MEDIA;
    }

    public int unPlayFile(String roomid) {
        return ERR_NO_MEDIA;
    }

    public int unPlayMedia(String roomid) {
        return ERR_NO_MEDIA;
    }

    public int playAudio(String userid) {
        return ERR_NO_MEDIA;
    }

    public int unPlayAudio(String userid) {
        return ERR_NO_MEDIA;
    }

    public int publishVideo() {
        return ERR_NO_MEDIA;
    }

    public int publishAudio() {
        return ERR_NO_MEDIA;
    }

    public int unPublishVideo() {
        return ERR_NO_MEDIA;
    }

    public int unPublishAudio() {
        return ERR_NO_MEDIA;
    }

    public int disableLocalVideo(boolean disable) {
        return ERR_NO_MEDIA;
    }

    public int disableLocalAudio(boolean disable) {
        return ERR_NO_MEDIA;
    }

    public int selectCameraPosition(boolean front) {
        return ERR_NO_MEDIA;
    }

    public boolean isLocalVideoEnabled() {
        return false;
    }

    public int enableLocalVideo(boolean enable) {
        return ERR_NO_MEDIA;
    }

    public boolean isLocalAudioEnabled() {
        return false;
    }

    public int enableLocalAudio(boolean enable) {
        return ERR_NO_MEDIA;
    }

    public int setRemoteAudioVolume(double volume, String userid, int streamid) {
        return ERR_NO_MEDIA;
    }

    public int useLoudSpeaker(boolean enable) {
        return ERR_NO_MEDIA;
    }

    public void pauseLocalCamera() {
    }

    public void resumeLocalCamera() {
    }

    public void startShareMedia(String url, boolean isVideo, String toID, Map<String, Object> attr) {
    }

    public boolean stopShareMedia() {
        return false;
    }

    public void seekMedia(long progress) {
    }

    public void playMedia(boolean play) {
    }

    public void enableOtherAudio(boolean enable) {
    }

    public void startRecordStream(String streamId, int width, StreamRecordCallBack callBack) {
        if (callBack != null) {
            callBack.onRecordResult(streamId, ERR_NO_MEDIA);
        }
    }

    public void stopRecordStream(String streamId, StreamRecordCallBack callBack) {
        if (callBack != null) {
            callBack.onRecordResult(streamId, ERR_NO_MEDIA);
        }
    }

    public int startServerRecord(int recordMode, int mixFramerate, int mixBitrate, long startTime, long endTime) {
        return ERR_NO_MEDIA;
    }

    public int startServerRecord(HashMap<String, Object> config, long startTime, long endTime) {
        return ERR_NO_MEDIA;
    }

    public int stopServerRecord() {
        return ERR_NO_MEDIA;
    }

    public void enableSendMyVoice(boolean enable) {
    }

    public int startPlayAudioFile(String filePath, boolean mixWithOther, Progress callback) {
        return ERR_NO_MEDIA;
    }

    public int startPlayAudioFile(AssetFileDescriptor descriptor, boolean mixWithOther, Progress callback) {
        return ERR_NO_MEDIA;
    }

    public int startPlayAudioFile(int id, boolean mixWithOther, Progress callback) {
        return ERR_NO_MEDIA;
    }

    public int stopPlayAudioFile(int id) {
        return ERR_NO_MEDIA;
    }

    public int pauseAudioFile(int id) {
        return ERR_NO_MEDIA;
    }

    public int resumeAudioFile(int id) {
        return ERR_NO_MEDIA;
    }

    public int setAudioFileVolume(int id, float volume) {
        return ERR_NO_MEDIA;
    }

    public String[] getDeviceNames() {
        return new String[0];
    }

    public void switchCameraByName(String name) {
    }

    public void startShareScreen(Intent data) {
    }

    public void stopShareScreen() {
    }

    public int startAudioRecording(String path) {
        return ERR_NO_MEDIA;
    }

    public int stopAudioRecording() {
        return ERR_NO_MEDIA;
    }

    public int pauseAudioRecording(boolean mute) {
        return ERR_NO_MEDIA;
    }

    public int enableDualStream(boolean enable) {
        return ERR_NO_MEDIA;
    }

    public int setSmallStreamParameter(VideoProfile smallStream) {
        return ERR_NO_MEDIA;
    }

    public int setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE streamType) {
        return ERR_NO_MEDIA;
    }

    public int setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE streamType, String userID, String videoID) {
        return ERR_NO_MEDIA;
    }

    public int setPlayOutMute(boolean muted) {
        return ERR_NO_MEDIA;
    }

    // ---- signalling

    private static JSONObject message(String type) {
        JSONObject m = new JSONObject();
        try {
            m.put("type", type);
        } catch (JSONException ignored) {
        }
        return m;
    }

    private static JSONArray ints(int[] values) {
        if (values == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (int v : values) {
            array.put(v);
        }
        return array;
    }

    private void send(JSONObject m) {
        SignalClient s = socket;
        if (s != null && s.isOpen()) {
            s.send(m.toString());
        }
    }

    private void closeSocket() {
        SignalClient s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void reset() {
        state = STATE_IDLE;
        users.clear();
        roomProperties = new JSONObject();
        mySelf.properties.clear();
        mySelf.syncFields();
    }

    private void finishLeave() {
        closeSocket();
        reset();
        if (observer != null) {
            observer.onRoomLeaved();
        }
    }

    private void onClosed(SignalClient client) {
        if (client != socket) {
            return;
        }
        int was = state;
        socket = null;
        reset();
        if (observer == null) {
            return;
        }
        if (was == STATE_CONNECTING) {
            observer.onError(ERR_CONNECT, "cannot reach the room server");
        } else if (was == STATE_LEAVING) {
            observer.onRoomLeaved();
        } else if (was == STATE_JOINED) {
            observer.onConnectionLost();
        }
    }

    private void onMessage(SignalClient client, String text) {
        if (client != socket) {
            return;
        }
        try {
            JSONObject m = new JSONObject(text);
            switch (m.optString("type")) {
                case "joined":
                    onJoined(m);
                    break;
                case "error":
                    onServerError(m);
                    break;
                case "userjoined": {
                    RoomUser user = new RoomUser(m.getJSONObject("user"));
                    users.put(user.peerId, user);
                    if (observer != null) {
                        observer.onUserJoined(user, false);
                    }
                    break;
                }
                case "userleft": {
                    RoomUser user = users.remove(m.getString("id"));
                    if (user != null && observer != null) {
                        observer.onUserLeft(user);
                    }
                    break;
                }
                case "left":
                    finishLeave();
                    break;
                case "kicked":
                    closeSocket();
                    reset();
                    if (observer != null) {
                        observer.onKickedout(m);
                    }
                    break;
                case "roompubmsg":
                    onPubMsg(m.getJSONObject("msg"));
                    break;
                case "roomdelmsg":
                    onDelMsg(m.getJSONObject("msg"));
                    break;
                case "history": {
                    JSONArray msgs = m.getJSONArray("msgs");
                    for (int i = 0; i < msgs.length(); i++) {
                        onPubMsg(msgs.getJSONObject(i));
                    }
                    break;
                }
                case "propchanged":
                    onPropertyChanged(m);
                    break;
                case "message":
                    if (observer != null) {
                        observer.onMessageReceived(users.get(m.optString("fromID")), m.getJSONObject("msg"), m.optLong("ts"));
                    }
                    break;
                case "usernum":
                    if (observer != null) {
                        observer.onGetRoomUserNumBack(m.getInt("reqId"), m.getInt("num"));
                    }
                    break;
                case "userlist": {
                    ArrayList<RoomUser> list = new ArrayList<>();
                    JSONArray array = m.getJSONArray("users");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new RoomUser(array.getJSONObject(i)));
                    }
                    if (observer != null) {
                        observer.onGetRoomUsersBack(m.getInt("reqId"), list);
                    }
                    break;
                }
                case "streamstatus":
                    if (observer != null) {
                        observer.onGetStreamStatus(m.getInt("reqId"), m.getJSONObject("content"));
                    }
                    break;
                default:
                    Log.w(TAG, "unknown signal " + text);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad signal " + text, e);
        }
    }

    private void onJoined(JSONObject m) throws JSONException {
        roomProperties = m.getJSONObject("room");
        RoomUser me = new RoomUser(m.getJSONObject("myself"));
        mySelf.properties.clear();
        mySelf.applyProperties(me.properties);
        users.clear();
        users.put(mySelf.peerId, mySelf);
        ArrayList<RoomUser> others = new ArrayList<>();
        JSONArray array = m.getJSONArray("users");
        for (int i = 0; i < array.length(); i++) {
            RoomUser user = new RoomUser(array.getJSONObject(i));
            users.put(user.peerId, user);
            others.add(user);
        }
        state = STATE_JOINED;
        if (observer == null) {
            return;
        }
        observer.onRoomJoined();
        for (RoomUser user : others) {
            observer.onUserJoined(user, true);
        }
        JSONArray msgs = m.getJSONArray("msgs");
        for (int i = 0; i < msgs.length(); i++) {
            onPubMsg(msgs.getJSONObject(i));
        }
    }

    private void onServerError(JSONObject m) {
        if (state == STATE_CONNECTING) {
            closeSocket();
            reset();
        }
        if (observer != null) {
            observer.onError(m.optInt("code"), m.optString("msg"));
        }
    }

    private void onPubMsg(JSONObject msg) {
        if (observer != null) {
            observer.onRemotePubMsg(msg.optString("id"), msg.optString("name"), msg.optLong("ts"), msg.opt("data"),
                    msg.optBoolean("save"), str(msg, "fromID"), str(msg, "associatedMsgID"), str(msg, "associatedUserID"),
                    msg.optJSONObject("extension"));
        }
    }

    private void onDelMsg(JSONObject msg) {
        if (observer != null) {
            observer.onRemoteDelMsg(msg.optString("id"), msg.optString("name"), msg.optLong("ts"), msg.opt("data"),
                    msg.optBoolean("save"), str(msg, "fromID"), str(msg, "associatedMsgID"), str(msg, "associatedUserID"),
                    msg.optJSONObject("extension"));
        }
    }

    private void onPropertyChanged(JSONObject m) throws JSONException {
        String id = m.getString("id");
        RoomUser user = id.equals(mySelf.peerId) ? mySelf : users.get(id);
        if (user == null) {
            return;
        }
        HashMap<String, Object> changed = new HashMap<>();
        JSONObject props = m.optJSONObject("props");
        if (props != null) {
            Iterator<String> keys = props.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                changed.put(key, props.get(key));
            }
        }
        JSONArray removed = m.optJSONArray("removed");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            changed.put(removed.getString(i), null);
        }
        user.applyProperties(changed);
        if (observer != null) {
            observer.onUserPropertyChanged(user, changed, str(m, "fromID"));
        }
    }

    private static String str(JSONObject m, String key) {
        return m.isNull(key) ? null : m.optString(key);
    }

    private class SignalClient extends WebSocketClient {
        private final String joinMessage;

        SignalClient(URI uri, String joinMessage) {
            super(uri);
            this.joinMessage = joinMessage;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            send(joinMessage);
        }

        @Override
        public void onMessage(final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TKRoomManagerImpl.this.onMessage(SignalClient.this, text);
                }
            });
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TKRoomManagerImpl.this.onClosed(SignalClient.this);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            Log.w(TAG, "signalling: " + ex);
        }
    }
}
