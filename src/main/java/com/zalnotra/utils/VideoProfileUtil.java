/*
 * Picks a capture resolution for the local camera from how many participants the room holds, and
 * pushes it to TKRoomManager. The room's default width and height come from room properties that
 * are read once, when the class loads. Each size tier is applied only if the room default reaches
 * that tier's threshold. The singleton remembers the last chosen tier, so a repeated call with a
 * count in the same tier does nothing. setSelfVideoChangeDefult restores the room default size
 * without touching that tier.
 */
package com.zalnotra.utils;

import com.velmeren.room.TKRoomManager;
import com.velmeren.room.VideoProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoProfileUtil {

	private static volatile VideoProfileUtil mInstance = null;
	static VideoProfile videoProfile = null;

    /**
     * Tier of the last setVideoSize call: 0 before any call, then 1, 2 or 3.
     */
    private int videoProfilecType ;
    /**
     * Captured when the class loads, so the getters below do not see later changes to the room
     * properties.
     */
    private static JSONObject jsonObject = TKRoomManager.getInstance().getRoomProperties();
	private static String defultW ;
    private static String defultH ;
	
	/**
	 * Throws if an instance already exists, so a second instance cannot be built by means other
	 * than getInstance, such as reflection.
	 */
	private VideoProfileUtil() {
		if (mInstance != null) {
			throw new RuntimeException("instance is exist!");
		}
	}
	

	/**
	 * Double-checked locking on the volatile field, so only one instance is created even when
	 * threads race on the first call.
	 */
	public static VideoProfileUtil getInstance() {
		if (mInstance == null) {
			synchronized (VideoProfileUtil.class) {
				if (mInstance == null) {
					mInstance = new VideoProfileUtil();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Tests for the key with a substring match on the whole JSON text, then reads the value as a
	 * string. A missing key yields "0". If getString throws, the stack trace is printed and the
	 * value kept from an earlier call is returned.
	 */
	private static String getDefultVideoProfileWidth() {
        if (jsonObject.toString().contains("videowidth")) {
            try {
                defultW = jsonObject.getString("videowidth");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            defultW = "0";
        }
        return defultW;
    }

    private static String getDefultVideoProfileHeight() {
        if (jsonObject.toString().contains("videoheight")) {
            try {
                defultH = jsonObject.getString("videoheight");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            defultH = "0";
        }
        return defultH;
    }

	/**
	 * Up to 6 gives 320x240 at 15 fps, 7 to 12 gives 160x120 at 10 fps, and more than 12 gives
	 * 80x60 at 10 fps. The tier is recorded before the threshold test, so a tier whose profile was
	 * skipped is not retried until the count moves to another tier. For example, 8 with a room
	 * default width of 640 sets tier 2 and applies 160x120.
	 */
	public   void  setVideoSize(int inHalls){
	    if(inHalls <= 6){
            if (videoProfilecType == 1) {
                return;
            }
            videoProfilecType = 1;
            // Either dimension reaching the tier size is enough. With both defaults at "0",
            // nothing is applied.
            if(Integer.parseInt(getDefultVideoProfileWidth()) >= 320 || Integer.parseInt(getDefultVideoProfileHeight()) >= 240){
                videoProfile = new VideoProfile();
                videoProfile.width = 320;
                videoProfile.height = 240;
                videoProfile.maxfps = 15;
                TKRoomManager.getInstance().setVideoProfile(videoProfile);
            }

        }else if(6 < inHalls && inHalls <=12){
            if (videoProfilecType == 2) {
                return;
            }
            videoProfilecType = 2;
            if(Integer.parseInt(getDefultVideoProfileWidth()) >= 160 || Integer.parseInt(getDefultVideoProfileHeight()) >= 120){
                videoProfile = new VideoProfile();
                videoProfile.width = 160;
                videoProfile.height = 120;
                videoProfile.maxfps = 10;
                TKRoomManager.getInstance().setVideoProfile(videoProfile);
            }
        }else{
            if (videoProfilecType == 3) {
                return;
            }
            videoProfilecType = 3;
            if(Integer.parseInt(getDefultVideoProfileWidth()) >= 80 || Integer.parseInt(getDefultVideoProfileHeight()) >= 60){
                videoProfile = new VideoProfile();
                videoProfile.width = 80;
                videoProfile.height = 60;
                videoProfile.maxfps = 10;
                TKRoomManager.getInstance().setVideoProfile(videoProfile);
            }
        }
    }

    /**
     * Sends the room default size at 15 fps, and a missing key gives 0 for that dimension.
     * videoProfilecType is not reset here, so a later setVideoSize call in the same tier returns
     * early.
     */
    public static void setSelfVideoChangeDefult(){
        videoProfile = new VideoProfile();
        videoProfile.width = Integer.parseInt(getDefultVideoProfileWidth());
        videoProfile.height = Integer.parseInt(getDefultVideoProfileHeight());
        videoProfile.maxfps = 15;
        TKRoomManager.getInstance().setVideoProfile(videoProfile);
    }

}
