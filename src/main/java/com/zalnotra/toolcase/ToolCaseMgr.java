/*
 * Holds one shared classroom context (activity, root view, moved video tiles) and routes room
 * messages to the answer and responder popups. onRoomMessage does nothing until setActivity has
 * supplied both the activity and the root view, then picks a handler by message name and converts
 * the payload to JSON. Adding a message opens or updates a popup; deleting one closes it. Layout
 * changes toggle the two popups' visibility, and class begin dismisses all four tool popups.
 */
package com.zalnotra.toolcase;

import com.zalnotra.ui.holder.VideoItemToMany;
import java.util.ArrayList;
import android.app.Activity;
import android.view.View;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.toolcase.answer.AnswerPopupWindow;

import org.json.JSONObject;

import java.util.Map;

/**
 * Keeps the classroom the tool popups open in, and opens, moves and closes them for the room's
 * messages (RoomSession passes each one on) and the class state.
 */
public class ToolCaseMgr {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile ToolCaseMgr instance;
    private Activity mActivity;
    private View mRootView;
    private ArrayList<VideoItemToMany> movedVideoItems;

    public static ToolCaseMgr getInstance() {
        if (instance == null) {
            synchronized (ToolCaseMgr.class) {
                if (instance == null) {
                    instance = new ToolCaseMgr();
                }
            }
        }
        return instance;
    }

    /** The classroom the popups open over: its activity and the view they centre on. */
    public void setActivity(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public View getRootView() {
        return mRootView;
    }

    /** The classroom's video tiles; the network panel lists the moved ones. */
    public void setMovedVideoItems(ArrayList<VideoItemToMany> videoItems) {
        movedVideoItems = videoItems;
    }

    public ArrayList<VideoItemToMany> getMovedVideoItems() {
        return movedVideoItems;
    }

    /** Tools opened before class are local only: class begin closes them. */
    public void closePopupWindowWithClassBegin() {
        ToolsPopupWindow.getInstance().dismiss();
        LayoutPopupWindow.getInstance().dismiss();
        AnswerPopupWindow.getInstance().dismiss();
        ResponderPopupWindow.getInstance().dismiss();
    }

    /** The tool popups hide in the layouts that cover the whiteboard and come back after. */
    public void onLayoutChanged(int layoutState) {
        // For most rooms the popups hide in layouts above 1 except 5 and 6: layout 3 hides, 5
        // shows. Room type 0 hides only in layout 3, and room type 4 never hides them.
        boolean hide = layoutState > 1 && layoutState != 5 && layoutState != 6;
        if (RoomInfo.getInstance().getRoomType() == 0) {
            hide = layoutState == 3;
        } else if (RoomInfo.getInstance().getRoomType() == 4) {
            hide = false;
        }
        AnswerPopupWindow.getInstance().setVisibility(hide ? View.GONE : View.VISIBLE);
        ResponderPopupWindow.getInstance().setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /** A room message was published (add) or deleted. */
    public void onRoomMessage(boolean add, String id, String name, long ts, Object data, boolean inList) {
        // Messages arriving before setActivity are dropped, not queued.
        if (mActivity == null || mRootView == null) {
            return;
        }
        switch (name) {
            case "Question":
                onQuestion(add, ts, toJson(data), inList);
                break;
            case "PublishResult":
                if (AnswerPopupWindow.getInstance().getPopupWindow() != null) {
                    // A deleted message passes false, as does one whose payload lacks "hasPub".
                    AnswerPopupWindow.getInstance().publishResultOperation(add && toJson(data).optBoolean("hasPub"));
                }
                break;
            case "GetQuestionCount":
                if (add && AnswerPopupWindow.getInstance().isShowing()) {
                    AnswerPopupWindow.getInstance().setQuestionCount(toJson(data));
                }
                break;
            case "qiangDaQi":
                onResponder(add, ts, toJson(data));
                break;
            case "QiangDaZhe":
                ResponderPopupWindow responder = ResponderPopupWindow.getInstance();
                // Only the first grab is shown: once isSomeRushAnswer is set, later grab messages
                // are ignored.
                if (add && responder.isShowing() && !responder.isSomeRushAnswer) {
                    // The user id is the part of the message id after the first underscore:
                    // "QiangDaZhe_u7" gives "u7"; with no underscore the whole id is used.
                    responder.someOneRushAnswer(toJson(data).optString("userAdmin"), id.substring(id.indexOf('_') + 1));
                }
                break;
            case "ResponderDrag":
                if (add && ResponderPopupWindow.getInstance().isShowing()) {
                    JSONObject drag = toJson(data);
                    // Missing "percentLeft" or "percentTop" values reach movePopupWindow as NaN.
                    ResponderPopupWindow.getInstance().movePopupWindow(mRootView, drag.optDouble("percentLeft"),
                            drag.optDouble("percentTop"), false);
                }
                break;
            default:
                break;
        }
    }

    private void onQuestion(boolean add, long ts, JSONObject data, boolean inList) {
        AnswerPopupWindow answer = AnswerPopupWindow.getInstance();
        // A deleted question closes the answer card whatever its action.
        if (!add) {
            answer.dismiss();
            return;
        }
        String action = data.optString("action");
        int role = TKRoomManager.getInstance().getMySelf().role;
        // Roles 2, 98 and 6 count as students here: they skip the "open" step and see the card
        // only once the question starts or ends.
        boolean student = role == 2 || role == 98 || role == 6;
        if ("open".equals(action) && student) {
            return;
        }
        answer.setActivity(mActivity);
        answer.showPopupWindow(mRootView);
        // "open" resets the card for the teacher, "start" loads the options, "end" the results;
        // other actions just show the card.
        if ("open".equals(action)) {
            answer.clear();
        } else if ("start".equals(action)) {
            answer.setStartData(data, ts);
        } else if ("end".equals(action)) {
            answer.setEndData(data, inList);
        }
    }

    private void onResponder(boolean add, long ts, JSONObject data) {
        ResponderPopupWindow responder = ResponderPopupWindow.getInstance();
        if (!add) {
            responder.dismiss();
            return;
        }
        // A payload without "isShow" true leaves the responder popup untouched.
        boolean isShow = data.optBoolean("isShow");
        if (isShow) {
            responder.setmActivity(mActivity);
            responder.showPopupWindow(mRootView);
            responder.isRole(isShow, data.optBoolean("begin"), ts);
        }
    }

    /**
     * Accepts a JSONObject as is, a Map, or any object whose text parses as JSON; null, empty text
     * or a parse failure yields an empty object, so the callers' opt* reads fall back to their
     * defaults.
     */
    private static JSONObject toJson(Object data) {
        try {
            if (data instanceof JSONObject) {
                return (JSONObject) data;
            } else if (data instanceof Map) {
                return new JSONObject((Map<?, ?>) data);
            } else if (data != null && !data.toString().isEmpty()) {
                return new JSONObject(data.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
}
