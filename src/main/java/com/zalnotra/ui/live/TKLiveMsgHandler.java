/*
 * Listens for room notification 103 from construction until onDestroy, and turns each message into
 * a popup or dialog on the given activity. The message name is in args[2] and the add/delete flag
 * in args[0]. The payload is in args[4], with extra values in args[3], args[5] and args[6]. The
 * popup objects are kept in fields so a later delete message can close or end the one already
 * open. onDestroy must be called to stop listening and close what is still on screen.
 */
package com.zalnotra.ui.live;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talmeno.utils.NotificationCenter;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.ui.dialogFragment.TkLiveRedPacketDialog;
import com.zalnotra.ui.live.helper.TKBaseResponseCallBack;
import com.zalnotra.ui.live.helper.TKLiveApi;
import com.zalnotra.ui.live.model.TKSignInModel;
import com.zalnotra.utils.TKJsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens the live-class popups that a room message starts (event 103): the sign-in ("InitSignIn"),
 * the questionnaire ("LiveQuestionnaire" {formid, form_number}; deleting it ends the form) and the
 * notice ("LiveNotice" {content}, shown again by showNotice), the red packet ("LiveRedPacket" {packetId,
 * blessing}, from its sender; once opened it shows its records); fills the online number.
 */
public class TKLiveMsgHandler implements NotificationCenter.NotificationCenterDelegate {
    private final Activity activity;
    private final View noticeAnchor;
    private TKLiveSignPopupView signPopupView;
    private TKLiveWjDialog wjDialog;
    private TKLiveNoticePopupView noticePopupView;
    private String notice;
    /** Red packets this user has opened (onCallRedState), shown again as their records. */
    private final Set<String> grabbed = new HashSet<>();

    public TKLiveMsgHandler(Activity activity, View noticeAnchor) {
        this.activity = activity;
        this.noticeAnchor = noticeAnchor;
        // The observer stays registered until onDestroy removes it, so the handler keeps receiving
        // 103 until then.
        NotificationCenter.getInstance().addObserver(this, 103);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Messages arriving after the activity has started finishing are dropped, so no popup is
        // attached to a closing window.
        if (id != 103 || args == null || activity.isFinishing()) {
            return;
        }
        // Both casts assume the sender fills args[0] with a Boolean and args[2] with the message
        // name.
        boolean add = (Boolean) args[0];
        String name = (String) args[2];
        try {
            switch (name) {
                case "InitSignIn":
                    int role = TKRoomManager.getInstance().getMySelf().role;
                    // Any earlier sign-in popup is closed on every InitSignIn, add or delete, so
                    // at most one is ever up.
                    if (signPopupView != null) {
                        signPopupView.dismissPopup();
                    }
                    // Only users whose role is not 0, 1 or 4 see the sign-in; for the others the
                    // message only closes an old popup.
                    if (add && role != 0 && role != 1 && role != 4) {
                        signPopupView = new TKLiveSignPopupView(activity);
                        // The payload goes through JSON text into TKSignInModel; args[3] and
                        // args[5] are passed on as they are.
                        signPopupView.setSignData(TKJsonUtil.jsonToBean(json(args[4]).toString(), TKSignInModel.class),
                                (Long) args[3], (Boolean) args[5]);
                        signPopupView.show();
                    }
                    break;
                case "LiveQuestionnaire":
                    if (add) {
                        JSONObject form = json(args[4]);
                        // One dialog is created on first use and then reused, so a new
                        // questionnaire replaces the form in the same window.
                        if (wjDialog == null) {
                            wjDialog = new TKLiveWjDialog(activity);
                        }
                        wjDialog.setFormId(form.optString("formid")).setFormNum(form.optString("form_number")).loadUrl();
                        wjDialog.show();
                    } else if (wjDialog != null) {
                        wjDialog.endQuestionnaire();
                    }
                    break;
                case "LiveRedPacket":
                    RoomUser sender = TKRoomManager.getInstance().getUser((String) args[6]);
                    String packetId = json(args[4]).optString("packetId");
                    // Nothing is shown when the sender in args[6] is not a known room user, and
                    // delete messages do nothing here.
                    if (add && sender != null) {
                        TkLiveRedPacketDialog dialog = TkLiveRedPacketDialog.getInstance().setRedpacketId(packetId)
                                .setBlessing(json(args[4]).optString("blessing")).setRedUser(sender.nickName)
                                .setRedUserRole(sender.role).onOpenDetail(grabbed.contains(packetId));
                        // Opened ids are added and never removed, so they stay marked for this
                        // handler's lifetime.
                        dialog.setOnCallBackListener((redpacketId, state) -> grabbed.add(redpacketId));
                        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "TkLiveRedPacketDialog");
                    }
                    break;
                case "LiveNotice":
                    // A delete clears the stored text, so the title bar button shows nothing
                    // afterwards.
                    notice = add ? json(args[4]).optString("content") : null;
                    if (add) {
                        showNotice();
                    } else if (noticePopupView != null) {
                        noticePopupView.dismiss();
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSONObject is used as it is and a Map is wrapped. Anything else is parsed from its string
     * form, so text that is not a JSON object throws JSONException.
     */
    private static JSONObject json(Object data) throws JSONException {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        } else if (data instanceof Map) {
            return new JSONObject((Map<?, ?>) data);
        }
        return new JSONObject(String.valueOf(data));
    }

    /** The title bar's notice button: shows the last notice under the anchor. */
    public void showNotice() {
        // Returns quietly while no notice has arrived or after it was deleted.
        if (TextUtils.isEmpty(notice)) {
            return;
        }
        // Created once and reused, so repeated taps refresh the same popup's text.
        if (noticePopupView == null) {
            noticePopupView = new TKLiveNoticePopupView(activity);
        }
        noticePopupView.setNoticeContent(notice);
        noticePopupView.show(noticeAnchor);
    }

    public void requestOnlineNumber(final TextView numberView) {
        TKLiveApi.getInstance().requestOnlineNumber(new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The count is read from the integer "data" of the reply; a reply without it
                    // is only logged and the view keeps its old text.
                    numberView.setText(String.valueOf(new JSONObject(response).getInt("data")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String error_msg) {
            }
        });
    }

    /**
     * Stops listening first, so no message can reopen a popup while the others are being closed.
     */
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, 103);
        if (signPopupView != null) {
            signPopupView.dismissPopup();
        }
        if (wjDialog != null && wjDialog.isShowing()) {
            wjDialog.dismiss();
        }
        if (noticePopupView != null) {
            noticePopupView.dismiss();
        }
    }
}
