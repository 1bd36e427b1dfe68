package com.zalnotra.message;

import android.view.View;
import android.widget.RelativeLayout;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.ui.holder.VideoItemToMany;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Tells the other clients where the teacher dragged the video tiles and how far they were zoomed. */
public class SendingSignalling {
    private static final SendingSignalling instance = new SendingSignalling();

    public static SendingSignalling getInstance() {
        return instance;
    }

    /** Each moved tile's position as a share (0..1) of the room left in the whiteboard; save keeps it for later joiners. */
    public void sendStudentMove(ArrayList<VideoItemToMany> videoItems, boolean save, RelativeLayout relWb) {
        JSONObject styles = new JSONObject();
        try {
            for (VideoItemToMany item : videoItems) {
                JSONObject style = new JSONObject();
                // Unmoved tiles are sent too, with isDrag false and no position, so receivers get
                // every tile.
                boolean moved = item.videoState == VideoItemToMany.VideoState.Move;
                style.put("isDrag", moved);
                if (moved) {
                    View tile = item.parent;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tile.getLayoutParams();
                    // At least 1, so a tile as large as the whiteboard does not divide by zero.
                    // For example, width 1000 with a 200 tile leaves 800.
                    int spaceX = Math.max(1, relWb.getWidth() - tile.getWidth());
                    int spaceY = Math.max(1, relWb.getHeight() - tile.getHeight());
                    // a tile dragged here lies in the classroom over the whiteboard, a received one in it
                    int left = lp.leftMargin - (tile.getParent() == relWb ? 0 : relWb.getLeft());
                    int top = lp.topMargin - (tile.getParent() == relWb ? 0 : relWb.getTop());
                    // Clamped to 0..1. For example, left 400 of 800 gives 0.5.
                    style.put("percentLeft", Math.min(1.0, Math.max(0, (double) left / spaceX)));
                    style.put("percentTop", Math.min(1.0, Math.max(0, (double) top / spaceY)));
                }
                styles.put(item.peerid, style);
            }
            JSONObject data = new JSONObject().put("otherVideoStyle", styles);
            // "__allExceptSender" keeps the message from coming back to this client.
            TKRoomManager.getInstance().pubMsg("videoDraghandle", "videoDraghandle", "__allExceptSender",
                    data.toString(), save, "ClassBegin", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Each moved tile's height against the normal tile height (printHeight). */
    public void sendScaleVideoItem(ArrayList<VideoItemToMany> videoItems, boolean save, double printHeight) {
        JSONObject scales = new JSONObject();
        try {
            for (VideoItemToMany item : videoItems) {
                // With no normal height nothing is listed, but an empty ScaleVideoData still goes
                // out.
                if (item.videoState == VideoItemToMany.VideoState.Move && printHeight > 0) {
                    // For example, a tile height of 300 against a printHeight of 150 gives scale
                    // 2.0.
                    scales.put(item.peerid, new JSONObject().put("scale", item.parent.getHeight() / printHeight));
                }
            }
            JSONObject data = new JSONObject().put("ScaleVideoData", scales);
            TKRoomManager.getInstance().pubMsg("VideoChangeSize", "VideoChangeSize", "__allExceptSender",
                    data.toString(), save, "ClassBegin", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
