package com.zalnotra.room;

/** Where the joined room lives: web host and port of the room server, the room number, the app version. */
public class RoomVariable {
    public static String host = "";
    /**
     * With host and serial, this makes up the ClientAPI address that RoomOperation posts to.
     */
    public static int port = 80;
    public static String serial = "";
    /** The client version video collection needs from the students. */
    public static String tkversion = "3";
}
