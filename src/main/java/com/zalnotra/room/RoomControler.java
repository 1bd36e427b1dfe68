/*
 * Holds the room's switches in one static JSONObject shared across the process. setConfig replaces
 * it wholesale, and every getter reads it through flag at call time, so values change as soon as a
 * new room is checked. Until setConfig runs, the object is empty and every switch reads false.
 */
package com.zalnotra.room;

import org.json.JSONObject;

/**
 * The room's feature switches, from the "config" object of the room check reply: each switch is
 * read under its own method name (e.g. {"isShowAssistantAV": true}); a missing one is off.
 */
public class RoomControler {
    /**
     * Starts empty rather than null, so the getters work before any room check.
     */
    private static JSONObject config = new JSONObject();

    public static void setConfig(JSONObject roomConfig) {
        // A null config resets to an empty object, turning every switch off. Otherwise the given
        // object is kept as is, so later edits to it show through.
        config = roomConfig == null ? new JSONObject() : roomConfig;
    }

    private static boolean flag(String name) {
        // Uses optBoolean with default false: a missing key, or a value that is neither a boolean
        // nor the string "true" or "false", reads false. For example, {"isHiddenMouse": "true"}
        // reads true and {"isHiddenMouse": 1} reads false.
        return config.optBoolean(name, false);
    }

    public static boolean haveTimeQuitClassroomAfterClass() {
        return flag("haveTimeQuitClassroomAfterClass");
    }

    public static boolean isAllowedSendChatUrl() {
        return flag("isAllowedSendChatUrl");
    }

    public static boolean isAudioIsolation() {
        return flag("isAudioIsolation");
    }

    public static boolean isControlStudentSpeakers() {
        return flag("isControlStudentSpeakers");
    }

    public static boolean isFullScreenVideo() {
        return flag("isFullScreenVideo");
    }

    public static boolean isHiddenMouse() {
        return flag("isHiddenMouse");
    }

    public static boolean isHiddenPageFlipButton() {
        return flag("isHiddenPageFlipButton");
    }

    public static boolean isHiddenShapeTool() {
        return flag("isHiddenShapeTool");
    }

    public static boolean isHideShowHelp() {
        return flag("isHideShowHelp");
    }

    public static boolean isNotCloseVideoPlayer() {
        return flag("isNotCloseVideoPlayer");
    }

    public static boolean isOnlyShowTeachersAndVideos() {
        return flag("isOnlyShowTeachersAndVideos");
    }

    /**
     * The key is matched exactly as spelled here, isRelatedBackgrounCourseware.
     */
    public static boolean isRelatedBackgrounCourseware() {
        return flag("isRelatedBackgrounCourseware");
    }

    public static boolean isRemindClassEnd() {
        return flag("isRemindClassEnd");
    }

    public static boolean isRemoteVideoMirror() {
        return flag("isRemoteVideoMirror");
    }

    public static boolean isSelectMouse() {
        return flag("isSelectMouse");
    }

    public static boolean isShowAllDraw() {
        return flag("isShowAllDraw");
    }

    public static boolean isShowAssistantAV() {
        return flag("isShowAssistantAV");
    }

    public static boolean isShowEndOfTheAnswerCard() {
        return flag("isShowEndOfTheAnswerCard");
    }

    public static boolean isShowImList() {
        return flag("isShowImList");
    }

    public static boolean isShowReportProblem() {
        return flag("isShowReportProblem");
    }

    public static boolean isShowUploadImageCourse() {
        return flag("isShowUploadImageCourse");
    }

    public static boolean isShowWriteUpTheName() {
        return flag("isShowWriteUpTheName");
    }

    public static boolean isStudentCanTurnPage() {
        return flag("isStudentCanTurnPage");
    }

    public static boolean isStudentVideoIsolation() {
        return flag("isStudentVideoIsolation");
    }

    public static boolean isVideoCollection() {
        return flag("isVideoCollection");
    }

    /**
     * The config key must be spelled isclickRase, exactly as written here.
     */
    public static boolean isclickRase() {
        return flag("isclickRase");
    }
}
