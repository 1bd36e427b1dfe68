/*
 * Keeps two static, shared maps from each RoomUser to the string form of its tk_version and
 * tk_lowConsume properties, and answers version questions about users. mapDataChangeAdd writes one
 * user into both maps, mapDataChangeDel removes entries by peerId, and onClearMapData empties
 * both. The group queries read only these maps, so their answers depend on which add and delete
 * calls came before. The per-user checks (isNewVersion, isMobileBrowser, versionTip) read the
 * user's properties directly and never touch the maps.
 */
package com.talmeno.tools;

import android.util.ArrayMap;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.Iterator;

/**
 * 版本判断的工具
 */


public class VersionJudgeUtil {

    /**
     * Value is the user's tk_version as a string, or "" when the property is absent.
     */
    public static ArrayMap<RoomUser,String> mapVersion = new ArrayMap<RoomUser,String>();

    /**
     * Value is the user's tk_lowConsume as a string, or "" when the property is absent.
     */
    public static ArrayMap<RoomUser,String> lowConsume = new ArrayMap<RoomUser,String>();

    /**
     * Integer property values become decimal strings, and anything else is cast to String.
     * Removing an existing entry before putting means the stored key becomes this user instance,
     * not an earlier equal one.
     */
    public static void mapDataChangeAdd(RoomUser user) {
        String peerId = user.peerId;
        if (user.properties.containsKey("tk_version")) {
            String tk_version;
            if (user.properties.get("tk_version") instanceof Integer) {
                tk_version = String.valueOf(user.properties.get("tk_version"));
            } else {
                tk_version = (String) user.properties.get("tk_version");
            }
            if (mapVersion.get(user)  == null) {
                mapVersion.put(user, tk_version);
            } else {
                mapVersion.remove(user);
                mapVersion.put(user, tk_version);
            }
        } else {
            if (mapVersion.get(user)  == null) {
                mapVersion.put(user, "");
            } else {
                mapVersion.remove(user);
                mapVersion.put(user, "");
            }
        }
        if (user.properties.containsKey("tk_lowConsume")) {
            String tk_lowConsume;
            if (user.properties.get("tk_lowConsume") instanceof Integer) {
                tk_lowConsume = String.valueOf(user.properties.get("tk_lowConsume"));
            } else {
                tk_lowConsume = (String) user.properties.get("tk_lowConsume");
            }
            if (lowConsume.get(user) == null) {
                lowConsume.put(user, tk_lowConsume);
            } else {
                lowConsume.remove(user);
                lowConsume.put(user, tk_lowConsume);
            }
        } else {
            if (lowConsume.get(user)  == null) {
                lowConsume.put(user, "");
            } else {
                lowConsume.remove(user);
                lowConsume.put(user, "");
            }
        }
    }

    /**
     * Matches entries by peerId rather than by RoomUser equality, so every key with that peerId is
     * dropped, whichever instance it is. Iterator.remove keeps the removal legal while iterating.
     */
    public static void mapDataChangeDel(RoomUser user) {

        String peerId = user.peerId;

        if (mapVersion != null) {
            Iterator<RoomUser> iterator = mapVersion.keySet().iterator();
            while (iterator.hasNext()) {
                RoomUser next = iterator.next();
                if (next.peerId.equals(peerId)) {
                    iterator.remove();
                }
            }
        }

        if (lowConsume != null) {
            Iterator<RoomUser> iterator = lowConsume.keySet().iterator();
            while (iterator.hasNext()) {
                RoomUser next = iterator.next();
                if (next.peerId.equals(peerId)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void onClearMapData() {
        if (mapVersion != null) {
            mapVersion.clear();
        }
        if (lowConsume != null) {
            lowConsume.clear();
        }
    }

    /**
     * 判断所有的学生是否都已经更新
     */
    public static boolean allStudentUpdateNewVersion(int versionCode) {

        // Up-to-date users add 1 and the rest subtract 1, so the total equals the map size only
        // when none fail. With 3 users and one outdated, the total is 1+1-1=1, not 3, so the
        // result is false. An empty map gives 0==0, which is true. A non-numeric stored value
        // throws NumberFormatException.
        int updateStudent = 0;

        for (RoomUser user : mapVersion.keySet()) {
            String value = mapVersion.get(user);
            if (value.isEmpty() || Integer.parseInt(value) < versionCode) {
                updateStudent--;
            } else {
                updateStudent++;
            }
        }
        return updateStudent == mapVersion.size();
    }
    /**
     * 返回未更新到指定版本的用户昵称
     */
    public static String isAllStudentUpdateNewVersion(int versionCode) {
        // Collects the nicknames of outdated users and users with no version, each followed by "、"
        // (trailing separator included). The result is empty when every user is current.
        StringBuffer peerIdBuffer = new StringBuffer();
        for (RoomUser user : mapVersion.keySet()) {
            String value = mapVersion.get(user);
            if (value == null || value.equals("") || Integer.parseInt(value) < versionCode) {
                peerIdBuffer.append(user.nickName + "、");
            }
        }
        return peerIdBuffer.toString();
    }

    public static String isAllStudentLowConsumen() {
        StringBuffer peerIdBuffer = new StringBuffer();
        for (RoomUser user : lowConsume.keySet()) {
            String value = lowConsume.get(user);
            // The local user is never listed.
            if (user.peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)){
                continue;
            }
            // A missing, empty or "0" value puts the user on the list.
            if (value == null || value.equals("") || value.equals("0")) {
                peerIdBuffer.append(user.nickName + "、");
            }
        }
        return peerIdBuffer.toString();
    }
    public static boolean isNewVersion(RoomUser user, String versionCode) {
        if (user.properties.containsKey("tk_version")) {
            String value;
            if (user.properties.get("tk_version") instanceof Integer) {
                value = String.valueOf(user.properties.get("tk_version"));
            } else {
                value = (String) user.properties.get("tk_version");
            }
            // If versionCode cannot be parsed, intVersion stays 0, so any parsable user version of
            // 0 or more passes; for example "abc" requires 0.
            int intVersion = 0;
            try {
                intVersion = Integer.parseInt(versionCode);
            } catch (Exception e) {

            }
            /* 防止value 是空字符串 产生异常*/
            int studentVersion = value.isEmpty() ? 0:Integer.parseInt(value);
            // True when the user's version is at least the required one: stored 5 against "4" is
            // true, stored 3 is false.
            return studentVersion < intVersion ? false : true;
        } else {
            return false;
        }
    }

    public static boolean isNewVersion(String peerId, String versionCode) {
        // Keeps only the part before the first ':', so "abc:1" looks up user "abc".
        if (peerId.contains(":")){
            peerId = peerId.substring(0,peerId.indexOf(":"));
        }
        RoomUser user = TKRoomManager.getInstance().getUser(peerId);
        if (user == null){
            return false;
        }
        if (user.properties.containsKey("tk_version")) {
            String value;
            if (user.properties.get("tk_version") instanceof Integer) {
                value = String.valueOf(user.properties.get("tk_version"));
            } else {
                value = (String) user.properties.get("tk_version");
            }
            // Unlike the RoomUser overload, a non-numeric versionCode is not caught here and
            // throws NumberFormatException.
            int intVersion = Integer.parseInt(versionCode);
            /* 防止value 是空字符串 产生异常*/
            int studentVersion = value.isEmpty() ? 0:Integer.parseInt(value);
            return studentVersion < intVersion ? false : true;
        } else {
            return false;
        }
    }



    public static boolean isMobileBrowser(RoomUser user) {
        if (user.properties.containsKey("devicetype")) {
            String value;
            if (user.properties.get("devicetype") instanceof Integer) {
                value = String.valueOf(user.properties.get("devicetype"));
            } else {
                value = (String) user.properties.get("devicetype");
            }
            // Only the exact string "MobileBrowser" counts; an Integer devicetype can never match.
            return "MobileBrowser".equals(value) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * 判断用户是否为新版本且不是移动浏览器
     */
    public static boolean versionTip(RoomUser user, String versionCode) {
        // Uses the RoomUser overload, so an unparsable versionCode is treated as 0 instead of
        // throwing.
        return  isNewVersion(user, versionCode) && !isMobileBrowser(user);
    }
}
