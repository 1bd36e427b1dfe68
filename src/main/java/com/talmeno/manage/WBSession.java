package com.talmeno.manage;

import com.google.gson.JsonSyntaxException;
import com.talmeno.bean.ShowPageBean;
import com.talmeno.utils.NotificationCenter;
import com.velmeren.room.TKRoomManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The whiteboard's hold on the room: the server it talks to, whether class has begun, and the
 * room messages it follows (NotificationCenter id 103, posted for each remote pubMsg/delMsg).
 */
public class WBSession implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Shared statics, set by onJoinRoom. Class counts as not begun until a ClassBegin add arrives.
     */
    public static String host = "";
    public static int port = 443;
    public static String serial = "";
    public static boolean isClassBegin = false;

    /** Publishes a room message for the whiteboard (the room layer sets it). */
    public interface MsgSender {
        void pubMsg(String name, String id, String toID, String data, boolean save);
    }

    private static WBSession instance;
    private MsgSender msgSender;

    public static synchronized WBSession getInstance() {
        if (instance == null) {
            instance = new WBSession();
        }
        return instance;
    }

    /** Starts following a room: its server, its whiteboard messages and its file list. */
    public void onJoinRoom(String host, int port, String serial) {
        WBSession.host = host;
        WBSession.port = port;
        WBSession.serial = serial;
        NotificationCenter.getInstance().addObserver(this, 103);
        // Must come after the fields above, because the file request reads host, port and serial.
        WhiteBoradConfig.getsInstance().getRoomFile();
    }

    public void setMsgSender(MsgSender msgSender) {
        this.msgSender = msgSender;
    }

    /** Publishes to everyone; false when no room is there to publish through. */
    boolean pubMsg(String name, String id, String data) {
        if (msgSender == null) {
            return false;
        }
        // Sent to "__all" with save set. The room sends it back here as well, like every "__all"
        // message.
        msgSender.pubMsg(name, id, "__all", data, true);
        return true;
    }

    public void onRelease() {
        NotificationCenter.getInstance().removeObserver(this);
        // With no sender, later page turns fall back to local display.
        msgSender = null;
        isClassBegin = false;
        WhiteBoradConfig.getsInstance().reset();
        WhiteBoradManager.getInstance().reset();
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Reads args[0] as the add flag, [2] as the name, [4] as the data and [6] as the sender's
        // peer id.
        if (id == 103 && args != null && args.length > 4) {
            // the room sends an "__all" message back to its sender too: my own tool switch is no remote one
            if ("whiteboardMarkTool".equals(args[2]) && args.length > 6 && args[6] != null
                    && args[6].equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                return;
            }
            onRemoteMsg((Boolean) args[0], (String) args[2], args[4]);
        }
    }

    public void onRemoteMsg(boolean add, String name, Object data) {
        if (name == null) {
            return;
        }
        // Handled on both add and delete, so isClassBegin falls back to false when class ends.
        if ("ClassBegin".equals(name)) {
            isClassBegin = add;
            WhiteBoradConfig.getsInstance().showBlankPage();
            return;
        }
        // Past ClassBegin, only added messages that carry data act.
        if (!add || data == null) {
            return;
        }
        // Data comes as a Map or as text; a Map is rewritten as JSON.
        String json = data instanceof Map ? new JSONObject((Map<?, ?>) data).toString() : data.toString();
        try {
            switch (name) {
                case "ShowPage":
                    WhiteBoradManager.getInstance().showPage(ShowPageBean.fromJson(json));
                    break;
                case "whiteboardMarkTool":
                    SharePadMgr.getInstance().selectMouse(new JSONObject(json).optBoolean("selectMouse"));
                    break;
                case "FileRename":
                    JSONObject rename = new JSONObject(json);
                    // A missing fileid reads as 0, the blank whiteboard's id.
                    WhiteBoradConfig.getsInstance().renameFile(rename.optLong("fileid"), rename.optString("filename"));
                    break;
                default:
            }
        } catch (JSONException | JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
}
