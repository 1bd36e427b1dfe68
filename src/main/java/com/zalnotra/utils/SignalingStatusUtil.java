package com.zalnotra.utils;

/** Room-wide switches kept from room messages. */
public class SignalingStatusUtil {
    /** "allTurnPage": students without draw rights may not turn pages while it is set. */
    public static boolean ALLTURNPAGE = false;
}
