/*
 * Runs the join as a chain of callbacks on one singleton. joinRoom tears down the previous room,
 * re-initialises TKRoomManager and posts the check request. onRoomChecked stores the room info and
 * config in RoomInfo, RoomControler and RoomVariable, then either continues at once or waits for
 * the host activity's permission result. checkPermissionsFinshJoinRoom joins the room.
 * didReceivedNotification, on id 117, wires WBSession to publish through TKRoomManager and starts
 * the classroom. The activity, nickname and role live in fields between these steps.
 */
package com.zalnotra.room;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.manage.WBSession;
import com.talmeno.utils.NotificationCenter;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.activity.LargeClassRoomActivity;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.ui.activity.OneToOneActivity;
import com.zalnotra.ui.activity.TransparentActivity;
import com.zalnotra.ui.activity.WarmFieldVideoActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The way into a room: checks it on the room server, asks for the camera and microphone, joins,
 * and opens the classroom that fits the room type (0 one-to-one, 4 large class, else one-to-many).
 */
public class RoomClient implements NotificationCenter.NotificationCenterDelegate {
    /** The room server's host (setting "classroom.webServer"); this machine unless set. */
    public static String webServer = System.getProperty("classroom.webServer", "localhost");
    /**
     * Request code the host activity must match in onRequestPermissionsResult before calling
     * checkPermissionsFinshJoinRoom.
     */
    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Both are asked for together, but a missing one switches off only its own media: no camera
     * clears hasVideo, no microphone clears hasAudio.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private static RoomClient instance;
    private CheckRoomBean checkRoomBean;
    /**
     * Held between the asynchronous steps and cleared after 117 is handled, so a 117 arriving with
     * no join pending is ignored.
     */
    private Activity activity;
    private String nickname = "";
    /**
     * Default role until joinRoom parses userrole; the server's roomrole later overrides it, and
     * role 0 joins with candraw.
     */
    private int role = 2;

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized RoomClient getInstance() {
        if (instance == null) {
            instance = new RoomClient();
        }
        return instance;
    }

    public CheckRoomBean getCheckRoomBean() {
        return checkRoomBean;
    }

    /** map: host, port, serial, nickname, userrole, userid, clientType, isRequirePassword. */
    public void joinRoom(final Activity activity, Map<String, Object> map) {
        this.activity = activity;
        final String host = String.valueOf(map.get("host"));
        // A missing or non-numeric port or userrole throws NumberFormatException here, because
        // String.valueOf of null gives "null". This happens before the previous room is torn down.
        final int port = Integer.parseInt(String.valueOf(map.get("port")));
        nickname = String.valueOf(map.get("nickname"));
        role = Integer.parseInt(String.valueOf(map.get("userrole")));
        // A room still open (a class switching to its parent class or back) is let go first.
        TKRoomManager.getInstance().destroy();
        RoomSession.getInstance().resetRoomSession();
        WBSession.getInstance().onRelease();
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, host);
        TKRoomManager.init(activity.getApplicationContext(), "classroom", options);
        TKRoomManager.getInstance().registerRoomObserver(RoomSession.getInstance());
        // Registered before the request goes out so didReceivedNotification can pick up 117 later;
        // it is removed there after the first one.
        NotificationCenter.getInstance().addObserver(this, 117);

        RequestParams params = new RequestParams();
        // Every map entry except host and port is sent as a form field, with values turned into
        // strings. For example, {host, port, serial, nickname} sends serial and nickname, and a
        // null value is sent as "null".
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!"host".equals(entry.getKey()) && !"port".equals(entry.getKey())) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // For example, host "h" and port 80 post to Config.REQUEST_HEADERS +
        // "h:80/ClientAPI/checkroom". A failed request only shows a toast.
        HttpHelp.getInstance().post(Config.REQUEST_HEADERS + host + ":" + port + "/ClientAPI/checkroom", params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                onRoomChecked(activity, host, port, response);
            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject response) {
                TKToast.showToast(activity, R.string.tk_core_request_failed);
            }
        });
    }

    private void onRoomChecked(Activity activity, String host, int port, JSONObject response) {
        // A missing result reads as -1, so it fails like any non-zero result, and the value
        // appears in the toast.
        int result = response.optInt("result", -1);
        JSONObject room = response.optJSONObject("room");
        if (result != 0 || room == null) {
            TKToast.showToast(activity, activity.getString(R.string.tk_room_check_failed, result));
            return;
        }
        // RoomInfo is filled first because the serial is read back from it. A missing config
        // resets RoomControler, turning every switch off.
        RoomInfo.getInstance().setRoomInfo(room);
        RoomControler.setConfig(room.optJSONObject("config"));
        RoomVariable.host = host;
        RoomVariable.port = port;
        RoomVariable.serial = RoomInfo.getInstance().getSerial();
        // Gson parses the whole reply and keeps only the keys CheckRoomBean declares.
        checkRoomBean = new Gson().fromJson(response.toString(), CheckRoomBean.class);
        // The server's roomrole and nickname win over the values passed to joinRoom; a missing key
        // keeps the earlier value.
        role = response.optInt("roomrole", role);
        nickname = response.optString("nickname", nickname);

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Set from the grants as they stand before any dialog; checkPermissionsFinshJoinRoom does
        // not revisit them.
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        me.hasVideo = !missing.contains(Manifest.permission.CAMERA);
        me.hasAudio = !missing.contains(Manifest.permission.RECORD_AUDIO);
        if (missing.isEmpty()) {
            checkPermissionsFinshJoinRoom(activity);
        } else {
            // The host's onRequestPermissionsResult goes on with checkPermissionsFinshJoinRoom.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /** Joins the checked room, with whatever the user allowed; the teacher comes in able to draw. */
    public void checkPermissionsFinshJoinRoom(Activity activity) {
        // didReceivedNotification later starts the classroom from, and finishes, the activity
        // passed here, not the one given to joinRoom.
        this.activity = activity;
        // A room with a warm-up video shows it instead of a classroom; the video starts once joined.
        if (!RoomInfo.getInstance().getWarmVideo().isEmpty()) {
            activity.startActivity(new Intent(activity, WarmFieldVideoActivity.class));
        }
        HashMap<String, Object> properties = new HashMap<>();
        // Only role 0 gets candraw; other roles join with an empty property map.
        if (role == 0) {
            properties.put("candraw", true);
        }
        // Uses the serial, role and nickname stored by onRoomChecked, so this must run only after
        // a successful check.
        TKRoomManager.getInstance().joinRoom(RoomVariable.serial, role, nickname, properties, null);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Ignores other ids, and any 117 arriving while no join is pending.
        if (id != 117 || activity == null) {
            return;
        }
        // Removed first so the setup below runs once per join; the next joinRoom adds it again.
        NotificationCenter.getInstance().removeObserver(this, 117);
        WBSession.getInstance().onJoinRoom(RoomVariable.host, RoomVariable.port, RoomVariable.serial);
        // Whiteboard messages go out through TKRoomManager with the last two arguments null.
        WBSession.getInstance().setMsgSender(new WBSession.MsgSender() {
            @Override
            public void pubMsg(String name, String id, String toID, String data, boolean save) {
                TKRoomManager.getInstance().pubMsg(name, id, toID, data, save, null, null);
            }
        });
        int type = RoomInfo.getInstance().getRoomType();
        // Type 0 gives OneToOneActivity, 4 gives LargeClassRoomActivity, and any other value gives
        // OneToManyActivity; for example, type 3 opens the one-to-many room.
        Class<?> classroom = type == 0 ? OneToOneActivity.class : type == 4 ? LargeClassRoomActivity.class : OneToManyActivity.class;
        // Skipped for warm-up rooms, whose video activity was already started in
        // checkPermissionsFinshJoinRoom.
        if (RoomInfo.getInstance().getWarmVideo().isEmpty()) {
            activity.startActivity(new Intent(activity, classroom));
        }
        if (activity instanceof TransparentActivity) {
            ((TransparentActivity) activity).finsh();
        }
        // Cleared so a later 117 without a new join is ignored and the activity is no longer held.
        activity = null;
    }
}
