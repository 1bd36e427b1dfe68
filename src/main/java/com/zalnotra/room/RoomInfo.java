/*
 * Keeps one shared description of the joined room: setRoomInfo copies each field out of a room
 * JSON object, and the rest of the app reads the values through the getters. A missing key gives
 * an empty string or zero, except maxVideo, which falls back to 6, and the aspect ratio, which
 * falls back to 16:9. parentSerial and starttime are public fields, so code elsewhere can read and
 * write them directly.
 */
package com.zalnotra.room;

import org.json.JSONObject;

/** The joined room's description, filled from the "room" object of the room check reply. */
public class RoomInfo {
    /**
     * Created eagerly and never replaced, so every getInstance caller sees the same fields, and a
     * later setRoomInfo reaches all readers.
     */
    private static final RoomInfo instance = new RoomInfo();

    public String parentSerial = "";
    public long starttime;
    private long endtime;
    private String serial = "";
    private String companyid = "";
    private String roomName = "";
    private int roomType;
    private int maxVideo;
    private String backgroundimg = "";
    private String backgroundcolor = "";
    private String shadeicon = "";
    private String classOverUrl = "";
    private String helpaddress = "";
    private String warmVideo = "";
    private String liveRtmp = "";
    /**
     * Width and height parts of the video aspect ratio, 16:9 until a room object supplies its own
     * values.
     */
    private int wid_ratio = 16;
    private int hid_ratio = 9;

    public static RoomInfo getInstance() {
        return instance;
    }

    /**
     * Overwrites every field, not just the keys that are present: a key missing from room resets
     * its field to empty, zero or the default shown. A second call with a smaller object therefore
     * wipes earlier values. room must not be null, or the first optString call throws.
     */
    public void setRoomInfo(JSONObject room) {
        serial = room.optString("serial");
        parentSerial = room.optString("parentSerial");
        companyid = room.optString("companyid");
        roomName = room.optString("roomname");
        roomType = room.optInt("roomtype");
        // A room object with no maxvideo key gets 6 video seats.
        maxVideo = room.optInt("maxvideo", 6);
        starttime = room.optLong("starttime");
        endtime = room.optLong("endtime");
        backgroundimg = room.optString("backgroundimg");
        backgroundcolor = room.optString("backgroundcolor");
        shadeicon = room.optString("shadeicon");
        classOverUrl = room.optString("classoverurl");
        helpaddress = room.optString("helpaddress");
        warmVideo = room.optString("warmvideo");
        liveRtmp = room.optString("liveRtmp");
        wid_ratio = room.optInt("wid_ratio", 16);
        hid_ratio = room.optInt("hid_ratio", 9);
    }

    public String getSerial() {
        return serial;
    }

    public String getCompanyid() {
        return companyid;
    }

    public String getRoomName() {
        return roomName;
    }

    public int getRoomType() {
        return roomType;
    }

    public int getMaxVideo() {
        return maxVideo;
    }

    public long getEndtime() {
        return endtime;
    }

    public String getBackgroundimg() {
        return backgroundimg;
    }

    public String getBackgroundcolor() {
        return backgroundcolor;
    }

    public String getShadeicon() {
        return shadeicon;
    }

    public String getClassOverUrl() {
        return classOverUrl;
    }

    public String getHelpaddress() {
        return helpaddress;
    }

    public String getWarmVideo() {
        return warmVideo;
    }

    public String getLiveRtmp() {
        return liveRtmp;
    }

    public int getWid_ratio() {
        return wid_ratio;
    }

    public int getHid_ratio() {
        return hid_ratio;
    }
}
