/*
 * Runs one room session as a state machine: join opens a SignalClient that sends the prepared join
 * message on open, the server's "joined" reply sets the joined state and starts the media engine,
 * and leave, kick, a refused join or a socket close end in reset, back to idle. Socket messages
 * and closes are posted to the main thread and dropped unless they come from the current socket;
 * engine callbacks that send signals are likewise dropped once their engine is replaced. Play
 * calls only record the wish in views and audios; subscription follows the stream's announcement,
 * and rendering follows its ICE connection.
 */
package com.velmeren.room;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velmeren.media.TKMediaConfiguration;
import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.entity.IceState;
import com.velmeren.media.entity.RtcStats;
import com.velmeren.media.entity.TKAudioFrame;
import com.velmeren.media.entity.TKIceCandidate;
import com.velmeren.media.entity.TKVideoFrame;
import com.velmeren.media.entity.TK_AUDIO_STATE;
import com.velmeren.media.entity.TK_VIDEO_STATE;
import com.velmeren.room.entity.TK_RECORD_STATE;
import com.velmeren.room.entity.TK_VIDEO_STREAM_TYPE;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SessionDescription;
import org.tkwebrtc.VideoRenderer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import solvevia.elvishew.xlog.LogLevel;
import solvevia.elvishew.xlog.XLog;
import solvevia.elvishew.xlog.printer.RemotePrinter;

/**
 * Room side of the SDK: keeps the room's properties, users and messages in step with the classroom
 * server over a WebSocket and reports them to the TKRoomManagerObserver on the main thread. While in a room
 * it drives a TKMediaEngine: offers, answers and ICE candidates go through the same server, which plays
 * the media server's part.
 */
public class TKRoomManagerImpl implements TKMediaEngine.Observer {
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

    /**
     * Keys of the options map given to init; in this class only tkHost, tkPort, useSecureSocket,
     * tkVideocodec and isDisableAGC are read from it.
     */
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

    /**
     * getInstance creates this lazily, and destroy clears it only while it still points at the
     * instance being destroyed, so the next getInstance builds a fresh one.
     */
    private static TKRoomManagerImpl instance;
    /**
     * Static settings are shared by every instance and read at join and at engine start, so a
     * change made between sessions applies to the next join.
     */
    private static Context context;
    private static String appId;
    private static final HashMap<String, Object> options = new HashMap<>();
    private static String host = "localhost";
    private static int port = DEFAULT_SIGNAL_PORT;
    private static String serverName = "";
    private static int logLevel = Log.INFO;
    private static String logType;

    /**
     * Signal messages, socket closes and engine reports are posted through this handler, so room
     * state and observer calls happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lives as long as the instance: the peer id is a random UUID from the constructor and is not
     * reassigned here, while reset only empties its properties.
     */
    private final RoomUser mySelf = new RoomUser();
    /**
     * Everyone in the room, me included after the joined reply, keyed by peer id; as a
     * ConcurrentHashMap, its iterators do not throw while the main thread updates it.
     */
    private final Map<String, RoomUser> users = new ConcurrentHashMap<>();
    private JSONObject roomProperties = new JSONObject();
    private TKRoomManagerObserver observer;
    private TKMediaFrameObserver frameObserver;
    private SignalClient socket;
    /**
     * Holds one of the STATE_ constants; reset is the only place it returns to idle.
     */
    private int state = STATE_IDLE;
    /**
     * Incremented before each usernum, userlist or streamstatus query, so each request gets a new
     * reqId; the reply handlers pass the reply's reqId to the observer so answers can be matched.
     */
    private int requestId;
    private String deviceType;
    private boolean inBackGround;
    private boolean muteAllStream;
    private boolean audioOnly;
    private Map<String, Object> attributes;
    private TKVideoMirrorMode mirrorMode = TKVideoMirrorMode.TKVideoMirrorModeAuto;
    /**
     * Null until setVideoProfile is called; once set, it overrides the room's videowidth and
     * videoheight and the 15 fps default at engine start, and onInitialize applies it again.
     */
    private VideoProfile videoProfile;

    /**
     * Created by startEngine when the joined reply arrives, and closed and set to null by reset;
     * most media calls return ERR_NOT_JOINED while it is null.
     */
    TKMediaEngine engine;
    /** Streams the server announced: id -> {id, from, video, audio, toID, attrs}. */
    private final Map<String, JSONObject> streams = new HashMap<>();
    /**
     * Render requests by connection id, each {view, scalingType}; a request made before the stream
     * is announced waits here until onStream subscribes it.
     */
    private final Map<String, Object[]> views = new HashMap<>();
    /**
     * Connection ids whose sound should start once their connection is up.
     */
    private final Set<String> audios = new HashSet<>();
    /**
     * Connection ids whose ICE reached connected, so a later play call on an open connection
     * attaches at once through subscribe.
     */
    private final Set<String> connected = new HashSet<>();
    /**
     * Per-user choice of big or small stream, used by streamId; users with no entry use
     * defaultStreamType.
     */
    private final Map<String, TK_VIDEO_STREAM_TYPE> streamTypes = new HashMap<>();
    /**
     * Sound files that are playing, by the id startPlayer hands out; an entry is released and
     * removed on stop, on completion or in reset.
     */
    private final Map<Integer, MediaPlayer> audioFiles = new HashMap<>();
    private TK_VIDEO_STREAM_TYPE defaultStreamType = TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_BIG;
    private boolean sendVideo;
    private boolean sendAudio;
    /**
     * Whether a second ":tksmall" connection is published alongside my main one.
     */
    private boolean dualStream;
    private boolean sharingMedia;
    private boolean frontCamera = true;
    private boolean localVideo = true;
    private boolean localAudio = true;
    /**
     * Last id handed to a sound file; the first is 1, so returned ids stay apart from 0 and the
     * negative ERR_ codes.
     */
    private int audioFileId;

    TKRoomManagerImpl() {
        // Each instance gets a random UUID as its peer id, which goes out in the join message, so
        // destroy followed by getInstance joins as a new peer.
        mySelf.peerId = UUID.randomUUID().toString();
    }

    /**
     * Synchronized on the class, the same lock destroy takes before it clears instance.
     */
    public static synchronized TKRoomManagerImpl getInstance() {
        if (instance == null) {
            instance = new TKRoomManagerImpl();
        }
        return instance;
    }

    public static void init(Context ctx, String id, HashMap<String, Object> opts) {
        // The application context is stored rather than the caller's, so the static field does not
        // hold a short-lived activity.
        context = ctx == null ? null : ctx.getApplicationContext();
        appId = id;
        // Options from an earlier init are dropped, but host and port keep their last values when
        // the new options leave out tkHost or tkPort.
        options.clear();
        if (opts != null) {
            options.putAll(opts);
        }
        if (options.get(tkHost) != null) {
            host = String.valueOf(options.get(tkHost));
        }
        if (options.get(tkPort) != null) {
            // tkPort may be a number or text; a value whose text is not an integer throws
            // NumberFormatException out of init.
            port = Integer.parseInt(String.valueOf(options.get(tkPort)));
        }
        RemotePrinter.setValue(context, "", "", host);
    }

    /** Room logs go through XLog to the remote printer, from the given level up. */
    public static void setLoggerInfo(int level, String type) {
        // The same level gates uploadLogWithLevel, which drops lower levels before logging
        // anything.
        logLevel = level;
        logType = type;
        XLog.init(level, RemotePrinter.getInstance());
    }

    /** Logs a line and uploads it at once to the classroom server's log endpoint. */
    public void uploadLogWithLevel(int level, String message) {
        // e.g. with logLevel Log.INFO (4), a Log.DEBUG (3) message is dropped here and neither
        // logged nor uploaded.
        if (level < logLevel) {
            return;
        }
        XLog.log(level, message, TAG, 0);
        try {
            // Each entry carries the room serial and my peer id so it can be matched to the
            // session; before joining, roomProperties is empty and holds no serial.
            JSONObject entry = new JSONObject().put("serial", roomProperties.optString("serial"))
                    .put("peerid", mySelf.peerId).put("level", LogLevel.getLevelName(level)).put("type", logType)
                    .put("ts", System.currentTimeMillis()).put("log", message);
            RemotePrinter.getInstance().upLoadLog(new JSONArray().put(entry), "");
        } catch (JSONException e) {
            Log.e(TAG, "uploadLogWithLevel", e);
        }
    }

    public void setTestServer(String addr, int p) {
        // Only takes effect at the next join, because the socket URI is built there.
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
        // The mode is stored even with no engine, so startEngine applies it to an engine created
        // later.
        mirrorMode = mode;
        if (engine != null) {
            engine.setLocalVideoMirrorMode(mode);
        }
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
        // The role comes from userproperty's "role" entry, as a number or as text, and is 2 when
        // there is none; text that is not an integer throws NumberFormatException.
        Object role = userproperty == null ? null : userproperty.get("role");
        return join(roomid, role == null ? 2 : Integer.parseInt(role.toString()), nickname, token, userproperty);
    }

    private int join(String roomid, int role, String nickname, String token, Map<String, Object> userproperty) {
        // One session at a time: a second join before reset fails with ERR_BAD_STATE, also while a
        // leave is still pending.
        if (state != STATE_IDLE) {
            return ERR_BAD_STATE;
        }
        // My properties are rebuilt on every join; null values are skipped because the
        // ConcurrentHashMap would reject them.
        mySelf.properties.clear();
        if (userproperty != null) {
            for (Map.Entry<String, Object> e : userproperty.entrySet()) {
                if (e.getValue() != null) {
                    mySelf.properties.put(e.getKey(), e.getValue());
                }
            }
        }
        // These keys are written after the caller's map, so they override same-named entries in
        // userproperty; hasvideo and hasaudio carry whatever the fields held before.
        mySelf.properties.put("nickname", nickname == null ? "" : nickname);
        mySelf.properties.put("role", role);
        mySelf.properties.put("publishstate", 0);
        mySelf.properties.put("hasvideo", mySelf.hasVideo);
        mySelf.properties.put("hasaudio", mySelf.hasAudio);
        if (deviceType != null) {
            mySelf.properties.put("devicetype", deviceType);
        }
        // Brings the typed fields of mySelf in line with the rebuilt map before it is serialised.
        mySelf.syncFields();
        try {
            JSONObject msg = new JSONObject().put("type", "join").put("serial", roomid)
                    .put("user", mySelf.toJson());
            if (token != null) {
                msg.put("token", token);
            }
            // useSecureSocket counts only when its text is exactly "true": Boolean.TRUE qualifies,
            // while "TRUE" or 1 do not.
            boolean secure = "true".equals(String.valueOf(options.get(useSecureSocket)));
            socket = new SignalClient(new URI((secure ? "wss://" : "ws://") + host + ":" + port + "/"), msg.toString());
        } catch (Exception e) {
            Log.e(TAG, "join", e);
            return ERR_CONNECT;
        }
        // The state becomes connecting before connect(), so a close that ends the attempt is
        // reported by onClosed as ERR_CONNECT.
        state = STATE_CONNECTING;
        socket.connect();
        return 0;
    }

    public int leaveRoom(boolean force) {
        // socket is null when no session exists, so there is nothing to leave. A forced leave, or
        // a join still connecting, is torn down at once with onRoomLeaved. A joined session sends
        // "leave" and waits for the server's "left" or for the socket to close.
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
        // Unlike finishLeave, this reports no onRoomLeaved, and it drops the observers so that
        // reports already posted find none and do nothing.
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
        // Returns the live object; join and reset replace it with a new one, so a reference held
        // across sessions goes stale.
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
            // The count arrives later as a "usernum" signal carrying this reqId; send drops the
            // request when the socket is not open.
            send(message("usernum").put("reqId", ++requestId).put("roles", ints(role)));
        } catch (JSONException e) {
            Log.e(TAG, "getRoomUserNum", e);
        }
    }

    public void getRoomUsers(int[] roleArray, int startNum, int pageSize, String orderBy, HashMap<String, Object> search) {
        try {
            // A null roles or search puts null, which removes the key, so the message simply has
            // no such field.
            send(message("userlist").put("reqId", ++requestId).put("roles", ints(roleArray))
                    .put("start", startNum).put("size", pageSize)
                    .put("search", search == null ? null : new JSONObject(search)));
        } catch (JSONException e) {
            Log.e(TAG, "getRoomUsers", e);
        }
    }

    public void getHistory() {
        // The reply comes back as a "history" signal, and each stored message is replayed through
        // onPubMsg like a live one.
        send(message("history"));
    }

    public void getStreamStatus(String[] streamid) {
        try {
            // A null streamid array leaves "ids" out; the reply reaches onGetStreamStatus with
            // this reqId.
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
        // Every pubMsg form ends in sendMsg; zero expires and delay leave those keys out.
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
        // Unlike the queries above, which send without a state check, messages fail with
        // ERR_NOT_JOINED outside the joined state.
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            // A Map payload becomes a JSONObject, and any other data object is put as it is; a
            // null id, toID, data or associated id leaves its key out, because put with null
            // removes it.
            JSONObject m = message(type).put("name", name).put("id", id).put("toID", toID).put("save", save)
                    .put("data", data instanceof Map ? new JSONObject((Map<?, ?>) data) : data)
                    .put("associatedMsgID", associatedMsgID).put("associatedUserID", associatedUserID);
            if (extension != null) {
                m.put("extension", new JSONObject(extension));
            }
            // Only positive values are sent; e.g. the form with expires 0 and delay 3000 sends
            // "delay": 3000 and no "expires".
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
            // A JSON failure while building the message, such as a non-finite number, is returned
            // as ERR_BAD_STATE.
            return ERR_BAD_STATE;
        }
    }

    public int sendMessage(String data, String toId, Map<String, Object> extra) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            JSONObject msg;
            // Text that parses as a JSON object is sent as that object; anything else is wrapped
            // as {"msg": data}.
            try {
                msg = new JSONObject(data);
            } catch (JSONException notJson) {
                msg = new JSONObject().put("msg", data);
            }
            // extra keys overwrite same-named keys; e.g. data "hi" with extra {a: 1} sends {"msg":
            // "hi", "a": 1}.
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
        // A single key becomes a one-entry map, and every form ends in batchChangeUserProperty
        // with the peer as a one-element array.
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
            // The message is built here, and the joined-state check happens in setProperty before
            // anything is sent.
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
            // Same as the batch form, but the message names roles where the batch form names peer
            // ids.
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
        // Nothing changes locally here: even my own properties update only when the server's
        // "propchanged" comes back through onPropertyChanged.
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

    // ---- media: local settings

    public int setVideoProfile(int width, int height) {
        // Only the size changes; the frame rate is kept from the current profile, or 15 with none,
        // e.g. setVideoProfile(640, 480) as the first call gives 640x480 at 15.
        VideoProfile profile = new VideoProfile();
        profile.width = width;
        profile.height = height;
        profile.maxfps = videoProfile == null ? 15 : videoProfile.maxfps;
        return setVideoProfile(profile);
    }

    public int setVideoProfile(VideoProfile profile) {
        videoProfile = profile;
        // Before the engine is initialised the profile is only stored; startEngine and
        // onInitialize apply it later.
        if (engine != null && engine.isInitialized() && profile != null) {
            engine.setVideoProfile(profile.width, profile.height, profile.maxfps);
        }
        return 0;
    }

    public boolean isMuteAllStream() {
        return muteAllStream;
    }

    public void setMuteAllStream(boolean mute) {
        muteAllStream = mute;
        // Applies to connections already open; streams that connect later read muteAllStream in
        // onStreamConnected.
        enableOtherAudio(!mute);
    }

    public void switchOnlyAudioRoom(boolean onlyAudio) {
        audioOnly = onlyAudio;
        if (engine != null) {
            engine.enableLocalVideo(!onlyAudio && sendVideo);
        }
        // The id is captured for the posted task, which runs later on the main thread and reads
        // audioOnly at that time.
        final String me = mySelf.peerId;
        report(new Runnable() {
            @Override
            public void run() {
                observer.onAudioRoomSwitch(me, audioOnly);
            }
        });
    }

    // ---- media: playing others' streams

    /** The connection of a user's stream: "peerId", "peerId:tksmall" or "peerId:streamId". */
    private String streamId(String userid, String streamid) {
        // An id that already contains ':' is a full connection id and passes through, as does
        // null.
        if (userid == null || userid.contains(":")) {
            return userid;
        }
        if (streamid != null && !streamid.isEmpty()) {
            return userid + ":" + streamid;
        }
        // With no explicit stream, the small stream is used only if it was chosen for this user or
        // by default and the server has announced it; e.g. user "u" set to small with no
        // "u:tksmall" in streams plays "u".
        TK_VIDEO_STREAM_TYPE type = streamTypes.containsKey(userid) ? streamTypes.get(userid) : defaultStreamType;
        return type == TK_VIDEO_STREAM_TYPE.TK_VIDEO_STREAM_SMALL && streams.containsKey(userid + ":tksmall")
                ? userid + ":tksmall" : userid;
    }

    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType) {
        return playVideo(userid, view, scalingType, null);
    }

    public int playVideo(String userid, Object view, RendererCommon.ScalingType scalingType, String streamid) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // My own id renders the local capture directly, with no subscription, and capture is
        // started first so there is a picture.
        if (mySelf.peerId.equals(userid)) {
            engine.startLocalMedia();
            engine.attachRendererToPeer(view, userid, scalingType, 0);
            return 0;
        }
        String id = streamId(userid, streamid);
        // The request is stored before subscribing, so onStreamConnected finds the view whether it
        // runs now or after ICE connects.
        views.put(id, new Object[]{view, scalingType});
        subscribe(id);
        return 0;
    }

    public int unPlayVideo(String userid) {
        return unPlayVideo(userid, null);
    }

    public int unPlayVideo(String userid, String streamid) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // Uses the same id rule as playVideo, so the view is detached from the connection it was
        // attached to; the connection itself stays open.
        String id = mySelf.peerId.equals(userid) ? userid : streamId(userid, streamid);
        views.remove(id);
        engine.detachRendererFromPeer(id);
        return 0;
    }

    public int playMedia(String roomid, Object view) {
        return playVideo(shareId(roomid, ":media"), view, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    public int playScreen(String roomid, Object view) {
        return playVideo(shareId(roomid, ":screen"), view, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    public int playFile(String roomid, Object view) {
        return playVideo(shareId(roomid, ":file"), view, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    public int unPlayScreen(String roomid) {
        return unPlayShare(shareId(roomid, ":screen"));
    }

    public int unPlayFile(String roomid) {
        return unPlayShare(shareId(roomid, ":file"));
    }

    public int unPlayMedia(String roomid) {
        return unPlayShare(shareId(roomid, ":media"));
    }

    private static String shareId(String id, String suffix) {
        // The share suffix is added unless a full connection id is passed; e.g. ("u", ":screen")
        // gives "u:screen", while "u:file" stays "u:file".
        return id != null && id.contains(":") ? id : id + suffix;
    }

    private int unPlayShare(String id) {
        // Share connections are closed once the view is detached, while unPlayVideo alone leaves a
        // camera connection open.
        int result = unPlayVideo(id);
        if (result == 0) {
            closeSubscription(id);
        }
        return result;
    }

    public int playAudio(String userid) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // Unlike playVideo, the id is used as given, so sound comes from the user's main
        // connection unless a full connection id is passed.
        audios.add(userid);
        subscribe(userid);
        return 0;
    }

    public int unPlayAudio(String userid) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // Removing the id from audios keeps a pending connection from starting sound; the
        // connection stays open.
        audios.remove(userid);
        engine.unplayAudio(userid);
        return 0;
    }

    /** Asks the server for a stream once it is announced; the view and sound follow when it connects. */
    private void subscribe(String id) {
        // An existing connection is reused, and attached at once if ICE has already connected, or
        // later by onIceStatusChanged. An announced stream with no connection gets a subscribe. An
        // unannounced one waits for onStream.
        if (engine.getConnection(id) != null) {
            if (connected.contains(id)) {
                onStreamConnected(id);
            }
        } else if (streams.containsKey(id)) {
            try {
                send(message("subscribe").put("id", id));
            } catch (JSONException e) {
                Log.e(TAG, "subscribe", e);
            }
        }
    }

    private void onStreamConnected(String id) {
        // Reached from ICE connected and from subscribe on an already connected id, so each
        // repeated play call attaches again.
        connected.add(id);
        Object[] view = views.get(id);
        if (view != null) {
            engine.attachRendererToPeer(view[0], id, (RendererCommon.ScalingType) view[1], mediaType(id));
        }
        if (audios.contains(id)) {
            engine.playAudio(id);
            // Sound is enabled or muted to match muteAllStream at the moment it starts.
            engine.setEnableRemoteStreamAudio(id, !muteAllStream);
        }
    }

    private void closeSubscription(String id) {
        // Both sets are cleared, so a new connection under this id starts with no leftover state.
        connected.remove(id);
        audios.remove(id);
        if (engine != null) {
            engine.closeConnection(id);
        }
    }

    public int setRemoteAudioVolume(double volume, String userid, int streamid) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        engine.setRemoteAudioVolume(userid, volume);
        return 0;
    }

    public void enableOtherAudio(boolean enable) {
        for (String id : connected) {
            engine.setEnableRemoteStreamAudio(id, enable);
        }
    }

    public int setPlayOutMute(boolean muted) {
        return engine == null || !engine.isInitialized() ? ERR_NOT_JOINED : engine.setPlayOutMute(muted);
    }

    public int useLoudSpeaker(boolean enable) {
        // Needs a context from init, or ERR_NO_MEDIA is returned; speakerphone is a setting of the
        // device's AudioManager, not of the room.
        AudioManager audio = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return ERR_NO_MEDIA;
        }
        audio.setSpeakerphoneOn(enable);
        return 0;
    }

    public int setRemoteDefaultVideoStreamType(TK_VIDEO_STREAM_TYPE streamType) {
        // Affects only later play calls made without a stream id; views already attached keep
        // their connection.
        defaultStreamType = streamType;
        return 0;
    }

    public int setRemoteVideoStreamType(TK_VIDEO_STREAM_TYPE streamType, String userID, String videoID) {
        streamTypes.put(userID, streamType);
        return 0;
    }

    // ---- media: publishing my camera and microphone

    public int publishVideo() {
        // Each of these four calls keeps the other medium as it is; e.g. publishVideo while
        // sending only audio ends up sending both.
        return publish(true, sendAudio);
    }

    public int publishAudio() {
        return publish(sendVideo, true);
    }

    public int unPublishVideo() {
        return publish(false, sendAudio);
    }

    public int unPublishAudio() {
        return publish(sendVideo, false);
    }

    /** My own "publishstate" (1 audio, 2 video, 3 both, 0/4/5 nothing) decides what I publish. */
    private void applyPublishState(int publishState) {
        // e.g. publishstate 3 publishes both and 1 audio only; any value other than 1, 2 or 3
        // stops both.
        publish(publishState == 2 || publishState == 3, publishState == 1 || publishState == 3);
    }

    private int publish(boolean video, boolean audio) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // Whether anything was being sent decides between starting fresh, updating flags or
        // tearing down.
        boolean was = sendVideo || sendAudio;
        sendVideo = video;
        sendAudio = audio;
        String me = mySelf.peerId;
        // Turning both off unpublishes the main and small connections, even if dual stream was
        // never on; nothing is sent when already idle.
        if (!video && !audio) {
            if (was) {
                unpublish(me);
                unpublish(me + ":tksmall");
            }
            return 0;
        }
        // The first medium starts capture and asks for offers; the publish with its SDP goes out
        // later from onLocalSdpOfferGenerated, so no plain publish is sent on this path.
        if (!was) {
            engine.startLocalMedia();
            engine.generateOffer(me, true, false, true);
            if (dualStream) {
                engine.startLocalSmallMedia();
                engine.generateOffer(me + ":tksmall", true, false, true);
            }
        }
        // The tracks follow the request on every call, with video held off in an audio-only room.
        engine.enableLocalVideo(video && !audioOnly);
        engine.enableLocalAudio(audio);
        // Already publishing: only the video and audio flags change, sent as a publish without SDP
        // for the same id.
        if (was) {
            sendPublish(me, null, null);
        }
        return 0;
    }

    private void sendPublish(String id, String sdp, Map<String, Object> attrs) {
        try {
            // A ":media" share gets no video or audio flags, and a ":screen" connection is always
            // video without audio; any other id, ":tksmall" included, takes the current sendVideo
            // and sendAudio. A null sdp leaves that key out.
            boolean media = id.endsWith(":media");
            JSONObject m = message("publish").put("id", id).put("sdp", sdp);
            if (!media) {
                m.put("video", id.endsWith(":screen") || sendVideo).put("audio", !id.endsWith(":screen") && sendAudio);
            }
            if (attrs != null) {
                m.put("attrs", new JSONObject(attrs));
            }
            send(m);
        } catch (JSONException e) {
            Log.e(TAG, "publish", e);
        }
    }

    private void unpublish(String id) {
        // The local connection is closed first and then the server is told; the message goes out
        // even with no engine.
        if (engine != null) {
            engine.closeConnection(id);
        }
        try {
            send(message("unpublish").put("id", id));
        } catch (JSONException e) {
            Log.e(TAG, "unpublish", e);
        }
    }

    public int disableLocalVideo(boolean disable) {
        // The track is switched locally and "disablevideo" is announced to everyone; the
        // announcement needs the joined state, while the local flag is set regardless.
        enableLocalVideo(!disable);
        return changeUserProperty(mySelf.peerId, "__all", "disablevideo", disable);
    }

    public int disableLocalAudio(boolean disable) {
        enableLocalAudio(!disable);
        return changeUserProperty(mySelf.peerId, "__all", "disableaudio", disable);
    }

    public int selectCameraPosition(boolean front) {
        // The choice is kept even before the engine is ready, and onInitialize applies a back
        // camera once it is; the call returns ERR_NOT_JOINED before joining and 0 during startup.
        frontCamera = front;
        if (engine == null || !engine.isInitialized()) {
            return engine == null ? ERR_NOT_JOINED : 0;
        }
        engine.selectCameraPosition(front);
        return 0;
    }

    public boolean isLocalVideoEnabled() {
        return localVideo;
    }

    public int enableLocalVideo(boolean enable) {
        // The flag is stored even when there is no engine and the call returns ERR_NOT_JOINED.
        localVideo = enable;
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        engine.enableLocalVideo(enable);
        return 0;
    }

    public boolean isLocalAudioEnabled() {
        return localAudio;
    }

    public int enableLocalAudio(boolean enable) {
        localAudio = enable;
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        engine.enableLocalAudio(enable);
        return 0;
    }

    public void enableSendMyVoice(boolean enable) {
        enableLocalAudio(enable);
    }

    public void pauseLocalCamera() {
        // Stops capture but keeps the connections; resumeLocalCamera starts it again.
        if (engine != null) {
            engine.stopLocalMedia();
        }
    }

    public void resumeLocalCamera() {
        if (engine != null) {
            engine.startLocalMedia();
        }
    }

    public String[] getDeviceNames() {
        return engine != null && engine.isInitialized() ? engine.getDeviceNames() : new String[0];
    }

    public void switchCameraByName(String name) {
        if (engine != null && engine.isInitialized()) {
            engine.switchCameraByName(name);
        }
    }

    public int enableDualStream(boolean enable) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        // While publishing, a switch starts or stops the ":tksmall" connection now; otherwise only
        // the flag changes, and publish uses it at the next start.
        if (enable != dualStream && (sendVideo || sendAudio)) {
            if (enable) {
                engine.startLocalSmallMedia();
                engine.generateOffer(mySelf.peerId + ":tksmall", true, false, true);
            } else {
                unpublish(mySelf.peerId + ":tksmall");
                engine.stopLocalSmallMedia();
            }
        }
        dualStream = enable;
        return 0;
    }

    public int setSmallStreamParameter(VideoProfile smallStream) {
        if (engine == null || !engine.isInitialized()) {
            return ERR_NOT_JOINED;
        }
        engine.setSmallVideoProfile(smallStream.width, smallStream.height, smallStream.maxfps);
        return 0;
    }

    // ---- media: sharing a file (the server plays it to the room) and the screen

    public void startShareMedia(String url, boolean isVideo, String toID, Map<String, Object> attr) {
        // The publish for ":media" carries only attributes and no offer; it starts unpaused, url
        // and video override the caller's same-named keys, and a null toID means "__all".
        HashMap<String, Object> attrs = new HashMap<>();
        if (attr != null) {
            attrs.putAll(attr);
        }
        attrs.put("url", url);
        attrs.put("video", isVideo);
        attrs.put("pause", false);
        try {
            send(message("publish").put("id", mySelf.peerId + ":media").put("video", isVideo)
                    .put("toID", toID == null ? "__all" : toID).put("attrs", new JSONObject(attrs)));
            sharingMedia = true;
        } catch (JSONException e) {
            Log.e(TAG, "startShareMedia", e);
        }
    }

    public boolean stopShareMedia() {
        // Returns false when this client started no share, and true after unpublishing it.
        if (!sharingMedia) {
            return false;
        }
        sharingMedia = false;
        unpublish(mySelf.peerId + ":media");
        return true;
    }

    public void seekMedia(long progress) {
        mediaAttrs("position", progress);
    }

    public void playMedia(boolean play) {
        // the app passes the shared file's current "pause" attribute, so each call toggles it
        mediaAttrs("pause", !play);
    }

    private void mediaAttrs(String key, Object value) {
        // Updates go out as a publish without SDP for the same ":media" id, carrying only the
        // changed key; e.g. seekMedia(5000) sends attrs {position: 5000}. Nothing is sent while no
        // share is active.
        if (sharingMedia) {
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.put(key, value);
            sendPublish(mySelf.peerId + ":media", null, attrs);
        }
    }

    public void startShareScreen(Intent data) {
        // An offer is generated only if screen capture starts from the given Intent; its publish
        // follows from onLocalSdpOfferGenerated.
        if (engine != null && engine.startScreenMedia(data)) {
            engine.generateOffer(mySelf.peerId + ":screen", true, false, true);
        }
    }

    public void stopShareScreen() {
        if (engine != null) {
            unpublish(mySelf.peerId + ":screen");
            engine.stopScreenMedia();
        }
    }

    // ---- media: recording and sound files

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
        HashMap<String, Object> config = new HashMap<>();
        config.put("recordMode", recordMode);
        config.put("mixFramerate", mixFramerate);
        config.put("mixBitrate", mixBitrate);
        return startServerRecord(config, startTime, endTime);
    }

    public int startServerRecord(HashMap<String, Object> config, long startTime, long endTime) {
        // A copy is made, so the caller's config map is left unchanged.
        HashMap<String, Object> attrs = config == null ? new HashMap<String, Object>() : new HashMap<>(config);
        // Added after the config entries, so they override same-named keys in it.
        attrs.put("startTime", startTime);
        attrs.put("endTime", endTime);
        return record(true, attrs);
    }

    public int stopServerRecord() {
        return record(false, null);
    }

    private int record(boolean start, HashMap<String, Object> config) {
        if (state != STATE_JOINED) {
            return ERR_NOT_JOINED;
        }
        try {
            // A stop sends no "config", because a null config is removed by put.
            send(message("record").put("start", start).put("config", config == null ? null : new JSONObject(config)));
            return 0;
        } catch (JSONException e) {
            return ERR_BAD_STATE;
        }
    }

    public int startAudioRecording(String path) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        try {
            engine.mp3RecorderStartRecord(path);
            return 0;
        } catch (UnsatisfiedLinkError e) {
            XLog.e("mp3 recorder unavailable: " + e.getMessage(), TAG, 0);
            return ERR_NO_MEDIA;
        }
    }

    public int stopAudioRecording() {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        engine.mp3RecorderStopRecord();
        return 0;
    }

    public int pauseAudioRecording(boolean mute) {
        if (engine == null) {
            return ERR_NOT_JOINED;
        }
        engine.mp3RecorderPause(mute);
        return 0;
    }

    public int startPlayAudioFile(String filePath, boolean mixWithOther, Progress callback) {
        MediaPlayer player = new MediaPlayer();
        // If setDataSource fails, the player is released and ERR_NO_MEDIA returned, so a bad path
        // leaves no open player behind.
        try {
            player.setDataSource(filePath);
        } catch (Exception e) {
            player.release();
            return ERR_NO_MEDIA;
        }
        return startPlayer(player, callback);
    }

    public int startPlayAudioFile(AssetFileDescriptor descriptor, boolean mixWithOther, Progress callback) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (Exception e) {
            player.release();
            return ERR_NO_MEDIA;
        }
        return startPlayer(player, callback);
    }

    public int startPlayAudioFile(int id, boolean mixWithOther, Progress callback) {
        // Without a context from init there is nothing to open, and ERR_NO_MEDIA is returned.
        AssetFileDescriptor descriptor = context == null ? null : context.getResources().openRawResourceFd(id);
        return descriptor == null ? ERR_NO_MEDIA : startPlayAudioFile(descriptor, mixWithOther, callback);
    }

    private int startPlayer(final MediaPlayer player, final Progress callback) {
        // The id is taken before prepare, so a failed prepare still uses up a number, and each
        // call gets a new id.
        final int id = ++audioFileId;
        try {
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            player.prepare();
        } catch (Exception e) {
            player.release();
            return ERR_NO_MEDIA;
        }
        // On completion the callback gets the duration as both current and total, then the player
        // is released through stopPlayAudioFile; this is the only place the callback is called.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) {
                    callback.onProgress(id, mp.getDuration(), mp.getDuration());
                }
                stopPlayAudioFile(id);
            }
        });
        // Registered before start so that pause, resume, volume and stop can find it by id.
        audioFiles.put(id, player);
        player.start();
        return id;
    }

    public int stopPlayAudioFile(int id) {
        // An unknown or already stopped id gives ERR_BAD_STATE, including a file that has
        // completed on its own.
        MediaPlayer player = audioFiles.remove(id);
        if (player == null) {
            return ERR_BAD_STATE;
        }
        player.release();
        return 0;
    }

    public int pauseAudioFile(int id) {
        MediaPlayer player = audioFiles.get(id);
        if (player == null) {
            return ERR_BAD_STATE;
        }
        player.pause();
        return 0;
    }

    public int resumeAudioFile(int id) {
        MediaPlayer player = audioFiles.get(id);
        if (player == null) {
            return ERR_BAD_STATE;
        }
        player.start();
        return 0;
    }

    public int setAudioFileVolume(int id, float volume) {
        MediaPlayer player = audioFiles.get(id);
        if (player == null) {
            return ERR_BAD_STATE;
        }
        player.setVolume(volume, volume);
        return 0;
    }

    // ---- TKMediaEngine.Observer: called on the engine's threads; room state and observers on the main thread

    /** Runs on the main thread while an observer is registered. */
    private void report(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so a report queued earlier reaches whichever
                // observer is registered at that time, or none.
                if (observer != null) {
                    r.run();
                }
            }
        });
    }

    /** Runs on the main thread while this engine is the room's. */
    private void onMain(final TKMediaEngine from, final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // from was captured on the engine thread; if reset or a new join has replaced
                // engine since then, the stale callback is skipped, and a null from never runs.
                if (engine == from && from != null) {
                    r.run();
                }
            }
        });
    }

    @Override
    public void onInitialize() {
        // Replays settings made before the engine finished starting: the stored profile and a
        // back-camera choice.
        final TKMediaEngine from = engine;
        onMain(from, new Runnable() {
            @Override
            public void run() {
                if (videoProfile != null) {
                    from.setVideoProfile(videoProfile.width, videoProfile.height, videoProfile.maxfps);
                }
                if (!frontCamera) {
                    from.selectCameraPosition(false);
                }
            }
        });
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onLocalSdpOfferGenerated(final String connectionID, final String sdp) {
        // Every local offer, whether for the main, small or screen connection, becomes a publish
        // with its SDP, and sendPublish adds the media flags by id.
        onMain(engine, new Runnable() {
            @Override
            public void run() {
                sendPublish(connectionID, sdp, null);
            }
        });
    }

    @Override
    public void onLocalSdpAnswerGenerated(final String connectionID, final String sdp) {
        // Answers to the server's "offer" signals go back under the same connection id.
        onMain(engine, new Runnable() {
            @Override
            public void run() {
                try {
                    send(message("answer").put("id", connectionID).put("sdp", sdp));
                } catch (JSONException e) {
                    Log.e(TAG, "answer", e);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final TKIceCandidate iceCandidate, final String connectionId) {
        // Candidates are sent as {sdp, sdpMid, sdpMLineIndex}, the same fields the "ice" signal
        // handler reads back.
        onMain(engine, new Runnable() {
            @Override
            public void run() {
                try {
                    send(message("ice").put("id", connectionId).put("candidate", new JSONObject().put("sdp", iceCandidate.sdp)
                            .put("sdpMid", iceCandidate.sdpMid).put("sdpMLineIndex", iceCandidate.sdpMLineIndex)));
                } catch (JSONException e) {
                    Log.e(TAG, "ice", e);
                }
            }
        });
    }

    @Override
    public void onIceStatusChanged(final IceState state, final String connectionId) {
        onMain(engine, new Runnable() {
            @Override
            public void run() {
                // Only remote connections count: my own id and my "me:..." connections, such as
                // small or screen, never reach the attach path.
                if (state == IceState.CONNECTED && !connectionId.equals(mySelf.peerId) && !connectionId.startsWith(mySelf.peerId + ":")) {
                    onStreamConnected(connectionId);
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(String description) {
        XLog.e("peer connection: " + description, TAG, 0);
    }

    @Override
    public void onAudioVolume(final String connectionId, final int audioLevel) {
        report(new Runnable() {
            @Override
            public void run() {
                // The connection id is cut down to its user, so a user's main, small and share
                // connections all report under one peer id.
                observer.onAudioVolume(userOf(connectionId), audioLevel);
            }
        });
    }

    @Override
    public void onLocalAudioVolume(final int audioLevel) {
        // Local volume goes through the remote path under my own peer id.
        onAudioVolume(mySelf.peerId, audioLevel);
    }

    @Override
    public void onAudioStateChange(final String connectionId, final TK_AUDIO_STATE state) {
        report(new Runnable() {
            @Override
            public void run() {
                observer.onAudioStateChange(userOf(connectionId), state);
            }
        });
    }

    @Override
    public void onVideoStateChange(final String connectionId, final TK_VIDEO_STATE state) {
        report(new Runnable() {
            @Override
            public void run() {
                observer.onVideoStateChange(userOf(connectionId), connectionId, state);
            }
        });
    }

    @Override
    public void onComplete(final ArrayList<TKBaseStatsReport> reports, final String type, HashMap<String, Object> statsSSRC) {
        // type is handled as a connection id; each report is matched by its class, and reports of
        // other classes are skipped.
        report(new Runnable() {
            @Override
            public void run() {
                for (TKBaseStatsReport report : reports) {
                    if (report instanceof TkVideoStatsReport) {
                        observer.onVideoStatsReport(userOf(type), (TkVideoStatsReport) report);
                    } else if (report instanceof TkAudioStatsReport) {
                        observer.onAudioStatsReport(userOf(type), (TkAudioStatsReport) report);
                    }
                }
            }
        });
    }

    @Override
    public void onSendNetState(RtcStats totalRtcStats) {
        // A new RtcStats is filled with add() and handed to the posted task, instead of the
        // engine's own object.
        final RtcStats stats = new RtcStats();
        stats.add(totalRtcStats);
        report(new Runnable() {
            @Override
            public void run() {
                observer.onRtcStatsReport(stats);
                // Quality is the larger delay with the summed outgoing bitrates; e.g. audio and
                // video delays of 80 and 120 with bitrates 32 and 500 report (120, 532).
                observer.onNetworkQuality((int) Math.max(stats.audioDelay, stats.videoDelay), stats.outAudioBitRate + stats.outVideoBitRate);
            }
        });
    }

    @Override
    public void onUDPConnectionChange(HashMap<String, Object> result) {
    }

    @Override
    public void CameraLost(String connectionId) {
        report(new Runnable() {
            @Override
            public void run() {
                observer.onWarning(23);
            }
        });
    }

    @Override
    public void onVideoDeviceStateChanged(final String deviceName, final int deviceState) {
        report(new Runnable() {
            @Override
            public void run() {
                observer.onVideoDeviceStateChanged(deviceName, deviceState);
            }
        });
    }

    @Override
    public void onCapturerStarted() {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public boolean onCaptureAudioFrame(TKAudioFrame frame, String connectionId, int mediaType) {
        // The observer is read once into a local, so the check and the call see the same one;
        // false tells the engine the frame was not consumed.
        TKMediaFrameObserver frames = frameObserver;
        return frames != null && frames.onCaptureAudioFrame(frame, mediaType);
    }

    @Override
    public boolean onCaptureVideoFrame(VideoRenderer.I420Frame frame) {
        TKMediaFrameObserver frames = frameObserver;
        // The engine's I420 frame is wrapped in a TKVideoFrame with the same size, strides, planes
        // and rotation.
        return frames != null && frames.onCaptureVideoFrame(new TKVideoFrame(frame.width, frame.height, frame.yuvStrides,
                frame.yuvPlanes, frame.rotationDegree));
    }

    @Override
    public boolean onRenderAudioFrame(TKAudioFrame frame, String connectionId, int mediaType) {
        TKMediaFrameObserver frames = frameObserver;
        // Render callbacks get the user id, not the connection id.
        return frames != null && frames.onRenderAudioFrame(frame, userOf(connectionId), mediaType);
    }

    @Override
    public boolean onRenderVideoFrame(TKVideoFrame frame, String connectionId, int mediaType) {
        TKMediaFrameObserver frames = frameObserver;
        return frames != null && frames.onRenderVideoFrame(frame, userOf(connectionId), mediaType);
    }

    @Override
    public void onFirstAudioFrame(final String connectionId) {
        report(new Runnable() {
            @Override
            public void run() {
                observer.onFirstAudioFrame(userOf(connectionId), 12);
            }
        });
    }

    @Override
    public void onFirstVideoFrame(final String connectionId, final int mediaType, final int width, final int height) {
        report(new Runnable() {
            @Override
            public void run() {
                String user = userOf(connectionId);
                // The short form covers main connections, non-camera media and small streams; only
                // an extra named camera stream, e.g. "u:cam2" with type 12, adds its name "cam2"
                // as the last argument.
                if (connectionId.equals(user) || mediaType != 12 || connectionId.endsWith(":tksmall")) {
                    observer.onFirstVideoFrame(user, width, height, mediaType);
                } else {
                    observer.onFirstVideoFrame(user, width, height, mediaType, connectionId.substring(user.length() + 1));
                }
            }
        });
    }

    /** The engine's media types: a shared file 103 (":media") or 101 (":file"), the screen 102, a camera 12. */
    private static int mediaType(String id) {
        return id.endsWith(":media") ? 103 : id.endsWith(":screen") ? 102 : id.endsWith(":file") ? 101 : 12;
    }

    private static String userOf(String connectionId) {
        // Everything before the first ':'; "u:tksmall" and "u:screen" both give "u", and null
        // stays null.
        return connectionId == null || !connectionId.contains(":") ? connectionId : connectionId.substring(0, connectionId.indexOf(':'));
    }

    // ---- signalling

    private static JSONObject message(String type) {
        JSONObject m = new JSONObject();
        // put with a fixed non-null key and a String value does not throw, so the checked
        // exception is ignored.
        try {
            m.put("type", type);
        } catch (JSONException ignored) {
        }
        return m;
    }

    private static JSONArray ints(int[] values) {
        // null maps to null, so put drops the key from the message.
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
        // Messages are dropped without error while the socket is missing or not yet open, so a
        // query made while connecting is lost; the join message goes out from onOpen instead.
        if (s != null && s.isOpen()) {
            s.send(m.toString());
        }
    }

    private void closeSocket() {
        SignalClient s = socket;
        // socket is cleared before close, so the onClose that follows fails onClosed's identity
        // check and nothing is reported twice.
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void reset() {
        // Returns all per-session state to idle but keeps settings such as videoProfile,
        // dualStream, muteAllStream and the stream-type choices for the next join; the socket and
        // observers are left to the callers.
        if (engine != null) {
            engine.close(false);
            engine = null;
        }
        for (MediaPlayer player : audioFiles.values()) {
            player.release();
        }
        audioFiles.clear();
        streams.clear();
        views.clear();
        audios.clear();
        connected.clear();
        sendVideo = sendAudio = sharingMedia = false;
        state = STATE_IDLE;
        users.clear();
        roomProperties = new JSONObject();
        // mySelf stays in place with its peer id; syncFields on the empty map sets publishState to
        // 0 and the flags to false, while nickname and role keep their last values.
        mySelf.properties.clear();
        mySelf.syncFields();
    }

    private void finishLeave() {
        // Closing first makes the resulting socket close be ignored, so onRoomLeaved is reported
        // only once.
        closeSocket();
        reset();
        if (observer != null) {
            observer.onRoomLeaved();
        }
    }

    private void onClosed(SignalClient client) {
        // A close from a socket this instance has already dropped is ignored, so only a close of
        // the live socket is reported.
        if (client != socket) {
            return;
        }
        // The state is read before reset sets it to idle, to pick the report: connecting gives
        // ERR_CONNECT, leaving a normal onRoomLeaved, joined onConnectionLost.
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
        // Messages still queued from a replaced socket are dropped here, on the main thread.
        if (client != socket) {
            return;
        }
        // A malformed message, or a missing key read with a get method, throws JSONException and
        // is only logged; keys read with opt methods may be absent.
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
                    // Announced users are added and reported as live joins (false), unlike the
                    // initial list in onJoined, which reports true.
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
                    // Torn down like a leave but without onRoomLeaved; the whole kick message goes
                    // to onKickedout.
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
                    // Stored messages are replayed through the same path as live ones.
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
                        // An unknown sender gives the observer a null user.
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
                        // Users from a list query are new objects, separate from the ones kept in
                        // users.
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
                case "stream":
                    onStream(m.getJSONObject("stream"), true);
                    break;
                case "streamremoved":
                    onStream(m.getJSONObject("stream"), false);
                    break;
                case "answer":
                    engine.processAnswer(new SessionDescription(SessionDescription.Type.ANSWER, m.getString("sdp")), m.getString("id"));
                    break;
                case "offer":
                    engine.processOffer(new SessionDescription(SessionDescription.Type.OFFER, m.getString("sdp")), m.getString("id"));
                    break;
                case "ice": {
                    JSONObject c = m.getJSONObject("candidate");
                    engine.addRemoteIceCandidate(new TKIceCandidate(c.getString("sdp"), c.optString("sdpMid"), c.optInt("sdpMLineIndex")), m.getString("id"));
                    break;
                }
                case "recordstate":
                    if (observer != null) {
                        // The state text is appended to TK_RECORD_STATE_ for valueOf; e.g. state X
                        // becomes valueOf("TK_RECORD_STATE_X").
                        observer.onRoomServerRecordStateChange(TK_RECORD_STATE.valueOf("TK_RECORD_STATE_" + m.getString("state")),
                                m.optString("id"), toMap(m.optJSONObject("attrs")));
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
        // The room object replaces roomProperties as a whole.
        roomProperties = m.getJSONObject("room");
        // My properties are replaced by the server's copy, parsed through a temporary RoomUser so
        // JSON nulls are dropped; mySelf keeps its own peer id.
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
        // The state is set and the engine started before any observer call, so the observer can
        // already play or publish from onRoomJoined.
        state = STATE_JOINED;
        RemotePrinter.setValue(context, mySelf.peerId, roomProperties.optString("serial"), host);
        startEngine();
        if (observer != null) {
            observer.onRoomJoined();
            for (RoomUser user : others) {
                observer.onUserJoined(user, true);
            }
            JSONArray msgs = m.getJSONArray("msgs");
            for (int i = 0; i < msgs.length(); i++) {
                onPubMsg(msgs.getJSONObject(i));
            }
        }
        // Streams are handled last, after the observer has heard of the users, each as a new
        // announcement through onStream.
        JSONArray list = m.optJSONArray("streams");
        for (int i = 0; list != null && i < list.length(); i++) {
            onStream(list.getJSONObject(i), true);
        }
    }

    private void startEngine() {
        // Size comes from videoProfile if set, else from the room's videowidth and videoheight,
        // else 320x240; e.g. with no profile and a room giving only videowidth 640 the engine gets
        // 640x240 at 15 fps.
        int width = videoProfile != null ? videoProfile.width : roomProperties.optInt("videowidth", 320);
        int height = videoProfile != null ? videoProfile.height : roomProperties.optInt("videoheight", 240);
        int fps = videoProfile != null ? videoProfile.maxfps : 15;
        // Any tkVideocodec other than the exact text "H264" selects VP8.
        TKMediaConfiguration.NBMVideoCodec codec = "H264".equals(String.valueOf(options.get(tkVideocodec)))
                ? TKMediaConfiguration.NBMVideoCodec.H264 : TKMediaConfiguration.NBMVideoCodec.VP8;
        engine = new TKMediaEngine(new TKMediaConfiguration(new TKMediaConfiguration.NBMVideoFormat(width, height, fps),
                codec, 500, TKMediaConfiguration.NBMAudioCodec.OPUS, 32), context, this, 0,
                "true".equals(String.valueOf(options.get(isDisableAGC))));
        engine.setLocalId(mySelf.peerId);
        engine.setLocalVideoMirrorMode(mirrorMode);
        engine.initialize();
    }

    /** A stream the server announced (or took away): users' status and shares reach the observer. */
    private void onStream(JSONObject stream, boolean present) throws JSONException {
        String id = stream.getString("id");
        String from = stream.getString("from");
        // put returns the previous entry, so old is null only for a new announcement; a repeated
        // announcement replaces the stored stream and counts as an update.
        JSONObject old = present ? streams.put(id, stream) : streams.remove(id);
        // kind is the text after the first ':'; "u" gives "", "u:screen" gives "screen" and
        // "u:tksmall" gives "tksmall".
        String kind = id.contains(":") ? id.substring(id.indexOf(':') + 1) : "";
        // Subscriptions concern only other users' streams; my own announcements still reach the
        // observer below.
        if (!from.equals(mySelf.peerId)) {
            if (!present) {
                views.remove(id);
                closeSubscription(id);
            } else if (old == null && (views.containsKey(id) || audios.contains(id))) {
                subscribe(id);
            }
        }
        if (observer == null) {
            return;
        }
        switch (kind) {
            case "media":
                HashMap<String, Object> attrs = toMap(stream.optJSONObject("attrs"));
                // A repeated ":media" announcement is an attribute update and reports its
                // position; the first announcement and the removal report state 1 and 0.
                if (present && old != null) {
                    observer.onUpdateAttributeStream(from, stream.getJSONObject("attrs").optLong("position"), false, attrs);
                } else {
                    observer.onShareMediaState(from, present ? 1 : 0, attrs);
                }
                break;
            case "screen":
                observer.onShareScreenState(from, present ? 1 : 0);
                break;
            case "file":
                observer.onShareFileState(from, present ? 1 : 0);
                break;
            // Small streams are not reported; the observer hears about the user's main stream
            // instead.
            case "tksmall":
                break;
            default:
                // A removed stream counts as no video and no audio, and status is reported only on
                // change; e.g. a stored {video: true, audio: false} replaced by {video: true,
                // audio: true} reports only audio 1.
                boolean video = present && stream.optBoolean("video"), audio = present && stream.optBoolean("audio");
                if (old == null ? video : video != old.optBoolean("video")) {
                    if (kind.isEmpty()) {
                        observer.onUserVideoStatus(from, video ? 1 : 0);
                    } else {
                        observer.onUserVideoStatus(from, video ? 1 : 0, kind);
                    }
                }
                // Audio is reported only for a user's main stream; named extra streams report
                // video alone, together with their kind.
                if (kind.isEmpty() && (old == null ? audio : audio != old.optBoolean("audio"))) {
                    observer.onUserAudioStatus(from, audio ? 1 : 0);
                }
        }
    }

    private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        // A null object gives an empty map; values keep their org.json types, so nested objects
        // stay JSONObjects.
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json == null ? null : json.keys();
        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    private void onServerError(JSONObject m) {
        // While connecting, the error is a refused join and the session is torn down before
        // reporting; in any other state the session goes on and only onError is called.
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
        // My own changes go straight to mySelf, and users not in users are ignored.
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
        // Removed keys are added with null values, which applyProperties turns into removals; a
        // key that is both set and removed ends up removed.
        JSONArray removed = m.optJSONArray("removed");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            changed.put(removed.getString(i), null);
        }
        user.applyProperties(changed);
        // When my publishstate changes, publishing follows at once; e.g. a change to 1 keeps or
        // starts audio and stops video.
        if (user == mySelf && changed.containsKey("publishstate")) {
            applyPublishState(mySelf.publishState);
        }
        if (observer != null) {
            observer.onUserPropertyChanged(user, changed, str(m, "fromID"));
        }
    }

    private static String str(JSONObject m, String key) {
        // isNull is true for both a missing key and JSON null, giving a real null; any other value
        // is read as text.
        return m.isNull(key) ? null : m.optString(key);
    }

    /**
     * One WebSocket client per session; its message and close callbacks are posted to the main
     * thread tagged with this client, so the room can ignore a socket it has replaced.
     */
    private class SignalClient extends WebSocketClient {
        private final String joinMessage;

        SignalClient(URI uri, String joinMessage) {
            super(uri);
            this.joinMessage = joinMessage;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // The join message is the first thing this client sends once open.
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
            // Errors are only logged; any close that follows is what drives the state, through
            // onClose.
            Log.w(TAG, "signalling: " + ex);
        }
    }
}
