/*
 * Scans RoomSession.memberList on each call and returns a new list, so callers can change the
 * result without touching the session's list.
 */
package com.zalnotra.utils;

import com.velmeren.room.RoomUser;
import com.zalnotra.room.RoomSession;

import java.util.ArrayList;
import java.util.List;

public class MemberRaiseHandutil {

    /** The members whose "raisehand" property is true. */
    public static List<RoomUser> getAllRaseHandList() {
        List<RoomUser> list = new ArrayList<>();
        for (RoomUser user : RoomSession.memberList) {
            Object raise = user.properties.get("raisehand");
            // String.valueOf lets both a Boolean true and the string "true" match; case counts, so
            // "TRUE" does not.
            if (raise != null && "true".equals(String.valueOf(raise))) {
                list.add(user);
            }
        }
        return list;
    }
}
