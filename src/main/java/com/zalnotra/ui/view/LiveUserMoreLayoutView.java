/*
 * Shows a popup panel of classroom controls for one role-2 user: muting chat, upload permission,
 * video publishing and the speaker grant (totalauthority). The constructor inflates and scales the
 * layout and caches its views. setUser must then be called: it reads the user's properties into
 * icons and labels and installs click listeners. Each listener sends property changes through
 * TKRoomManager to "__all" and then updates its own labels. Static state in RoomSession (class
 * started, audio-only room, publishState, memberList) and RoomInfo's video limit decide what the
 * video and speaker controls allow, and a tap released outside the inner panel hides the whole
 * view.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.interfaces.OnMultiClickListener;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.zalnotra.utils.DoubleShotUtils;
import com.zalnotra.utils.SharePreferenceUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.HashMap;

public class LiveUserMoreLayoutView extends ConstraintLayout {

    private Context mContext;
    private View contentView;
    private TextView tvSpeak, tvUploadFile, tvVideo, tvSpeaker,tvEquipment,tvUserName;
    /**
     * Inner panel; its bounds decide whether a released touch counts as outside the popup.
     */
    private ConstraintLayout cllayout1;
    private ImageView ivSpeak, ivUploadFile, ivVideo, ivSpeaker;

    public LiveUserMoreLayoutView(Context context) {
        this(context, null);
    }

    public LiveUserMoreLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveUserMoreLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Called from the three-argument constructor, which both other constructors chain into, so the
     * views are cached before setUser can run.
     */
    private void initView(Context context) {
        mContext = context;
        // Inflating with this view as the root attaches the layout to it, so contentView is this
        // view and the lookups below search its children.
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_user_more, this);
        ScreenScale.scaleView(contentView, "LiveUserMoreLayoutView");
        cllayout1 = contentView.findViewById(R.id.tk_cl_layout1);
        tvSpeak = contentView.findViewById(R.id.tk_tv_speak);
        tvUploadFile = contentView.findViewById(R.id.tk_tv_upload_file);
        tvVideo = contentView.findViewById(R.id.tk_tv_video);
        tvSpeaker = contentView.findViewById(R.id.tk_tv_speaker);
        tvEquipment = contentView.findViewById(R.id.tv_student_equipment);
        tvUserName = contentView.findViewById(R.id.tv_student_name);
        ivVideo = contentView.findViewById(R.id.tk_iv_video);
        ivSpeak = contentView.findViewById(R.id.tk_iv_speak);
        ivUploadFile = contentView.findViewById(R.id.tk_iv_upload_file);
        ivSpeaker = contentView.findViewById(R.id.tk_iv_speaker);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the release is checked, so a touch that starts inside the panel and ends outside it
        // still hides the view.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!Tools.isInView(ev, cllayout1)) {
                setVisibility(View.GONE);
            }
        }
        // The event is still dispatched after hiding, so child views also receive the release.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing unless the user's role is 2; for any other role the views keep whatever an
     * earlier call bound. The listeners capture this user and read its properties again on each
     * click.
     */
    public void setUser(final RoomUser user) {
        if (user.role == 2) {
            tvUserName.setText(user.nickName);
            // Without a devicetype key the equipment label keeps its previous text.
            if (user.properties.containsKey("devicetype")) {
                // When devicetype is not a String, the label takes the giftnumber property
                // instead, cast to String.
                String  matching = user.properties.get("devicetype") instanceof String
                        ? (String)user.properties.get("devicetype"): (String)user.properties.get("giftnumber");
                tvEquipment.setText(matching);
            }

            boolean isChat = false;
            // The speak toggle is only active when the user carries a disablechat property.
            if (user.properties.containsKey("disablechat")) {
                isChat = (Boolean) user.properties.get("disablechat");
                ivSpeak.setImageResource(isChat == true ? R.drawable.tk_button_not_speak : R.drawable.tk_button_can_speak);
                ivSpeak.setOnClickListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // Reads disablechat again at click time and treats a missing or
                        // non-Boolean value as false, so repeated clicks follow the property as it
                        // changes.
                        boolean isChat = false;
                        if (user.properties.containsKey("disablechat")) {
                            if (user.properties.get("disablechat") instanceof Boolean) {
                                isChat = (Boolean) user.properties.get("disablechat");
                            }
                        }
                        // A muted user (disablechat true) is unmuted and "yes" is stored under
                        // selfIsOrNotChat; otherwise the user is muted and "no" is stored.
                        if (isChat) {                           
                            TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", "disablechat", false);
                            SharePreferenceUtil.putString(mContext, "selfIsOrNotChat", "yes");
                        } else {
                            TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", "disablechat", true);
                            SharePreferenceUtil.putString(mContext, "selfIsOrNotChat", "no");
                        }
                        // Both choices use the value from before the click: with isChat true the
                        // user is being unmuted, so the icon becomes can-speak and the label
                        // switches to the forbid-speaking text.
                        ivSpeak.setImageResource(isChat == false ? R.drawable.tk_button_not_speak : R.drawable.tk_button_can_speak);
                        tvSpeak.setText(mContext.getString(!isChat ? R.string.speak : R.string.popup_student_name_title_forbidden_speak));
                    }
                });
            } else {
                // Without the key the icon is disabled and any listener from an earlier setUser
                // call is removed.
                ivSpeak.setImageResource(R.drawable.tk_button_speak_disable);
                ivSpeak.setOnClickListener(null);
            }
            tvSpeak.setText(mContext.getString(isChat ? R.string.speak : R.string.popup_student_name_title_forbidden_speak));

            boolean isUp = false;
            if (user.properties.containsKey("canupload")) {
                // The display uses Tools.isTure on the raw value, while the click handler below
                // counts only a Boolean true; any other value is treated as false there.
                isUp = Tools.isTure(user.properties.get("canupload"));
            }
            tvUploadFile.setText(mContext.getString(isUp ? R.string.up_file : R.string.not_up_file));
            ivUploadFile.setImageResource(isUp ? R.drawable.tk_button_not_up_file : R.drawable.tk_button_up_file);
            // This listener is attached to the label, not to the upload icon.
            tvUploadFile.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    boolean isUp = false;
                    if (user.properties.containsKey("canupload")) {
                        if (user.properties.get("canupload") instanceof Boolean) {
                            isUp = (boolean)user.properties.get("canupload");
                        }
                    }
                    // Sends the opposite of the value read at click time, so canupload true is
                    // sent as false.
                    if (isUp) {
                        TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", "canupload", false);
                    } else {
                        TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", "canupload", true);
                    }
                    tvUploadFile.setText(mContext.getString(!isUp ? R.string.up_file : R.string.not_up_file));
                    ivUploadFile.setImageResource(isUp? R.drawable.tk_button_up_file : R.drawable.tk_button_not_up_file);
                }
            });

            // The video control is live only when the user's video is not disabled, the class has
            // begun and the room is not audio-only, and a role-1 user also needs assistant
            // audio/video to be shown.
            if (user.disablevideo == false && (user.role != 1 || RoomControler.isShowAssistantAV()) && (RoomSession.isClassBegin == true) && RoomSession.isOnliyAudioRoom == false) {
                // Publish states 2 and 3 are labelled video on; every other state is labelled
                // video off.
                tvVideo.setText(mContext.getString((user.getPublishState() == 2 || user.getPublishState() == 3) ? R.string.video_on : R.string.video_off));
                ivVideo.setImageResource((user.getPublishState() == 2 || user.getPublishState() == 3) ? R.drawable.tk_button_open_video : R.drawable.tk_button_close_video);
                tvVideo.setOnClickListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // Checked again at click time because the room mode can change after
                        // setUser.
                        if(RoomSession.isOnliyAudioRoom){
                            return;
                        }
                        // Refreshes RoomSession.publishState so the limit check below counts the
                        // current publishers.
                        RoomSession.getInstance().getUserPublishStateList();
                        // The limit only blocks a user in state 0. A user at 1 or above can still
                        // be toggled when the list is full.
                        if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && user.getPublishState() < 1) {
                            TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                            return;
                        }

                        // Transitions, each checked in turn against the user's current state: 0 or
                        // 4 goes to 2, 1 goes to 3, 2 goes to 4, and 3 goes to 1.
                        if (user.getPublishState() == 0 || user.getPublishState() == 4) {
                            DoubleShotUtils.getInstance().pushNewState(user, "__all", 2);
                        }
                        // The raised hand is cleared on every click that passes the limit check,
                        // whatever the state.
                        TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", "raisehand", false);
                        if (user.getPublishState() == 1) {
                            DoubleShotUtils.getInstance().pushNewState(user, "__all", 3);
                        }
                        if (user.getPublishState() == 2) {
                            DoubleShotUtils.getInstance().pushNewState(user, "__all", 4);
                        }
                        if (user.getPublishState() == 3) {
                            DoubleShotUtils.getInstance().pushNewState(user, "__all", 1);
                        }
                        // These choices are the reverse of the ones made at bind time, so a user
                        // whose state still reads 2 or 3 is shown as video off.
                        tvVideo.setText(mContext.getString((user.getPublishState() == 2 || user.getPublishState() == 3) ? R.string.video_off : R.string.video_on));
                        ivVideo.setImageResource((user.getPublishState() == 2 || user.getPublishState() == 3) ? R.drawable.tk_button_close_video : R.drawable.tk_button_open_video);
                    }
                });
            } else {
                // The disabled branch also detaches the label's listener, so one from an earlier
                // bind cannot fire.
                tvVideo.setText(mContext.getString(R.string.video_off));
                ivVideo.setImageResource(R.drawable.tk_button_close_video_disable);
                ivVideo.setEnabled(false);
                tvVideo.setOnClickListener(null);
            }

            if (RoomSession.isClassBegin == true) {
                tvSpeaker.setEnabled(true);
                if (user.properties.containsKey("totalauthority")) {
                    // Selected icon when totalauthority is truthy; the default icon when it is
                    // false or absent.
                    boolean isSpeaker = Tools.isTure(user.properties.get("totalauthority"));
                    ivSpeaker.setImageResource(isSpeaker ? R.drawable.tk_speaker_selected : R.drawable.tk_speaker_default);
                } else {
                    ivSpeaker.setImageResource(R.drawable.tk_speaker_default);
                }
                tvSpeaker.setOnClickListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // This first check ignores the user's state and does not refresh the list.
                        // At the limit, only granting is refused; revoking is always allowed.
                        if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo()
                                && !(user.properties.containsKey("totalauthority") && Tools.isTure(user.properties.get("totalauthority")))) {
                            TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                            return;
                        }
                        // Each grant or revoke is collected in one map, so it goes out as a single
                        // property update.
                        HashMap<String, Object> properties = new HashMap<>();
                        if (user.properties.containsKey("totalauthority")) {
                            boolean isSpeaker = Tools.isTure(user.properties.get("totalauthority"));
                            // Revoking speaker also takes away drawing and upload rights.
                            if (isSpeaker) {
                                properties.put("totalauthority", false);
                                properties.put("candraw", false);
                                properties.put("canupload", false);
                                TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                            } else {
                                // Clears the speaker grant from every current holder before
                                // granting it to this user.
                                initStatue();                                
                                // Granting also forces publishstate 3 unless the user is already
                                // at 3; in that case only the three rights are sent.
                                if(user.getPublishState() != 3) {
                                    properties.put("totalauthority", true);
                                    properties.put("candraw", true);
                                    properties.put("canupload", true);
                                    properties.put("publishstate", 3);
                                    TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                                }else{
                                    properties.put("totalauthority", true);
                                    properties.put("candraw", true);
                                    properties.put("canupload", true);
                                    TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                                }
                            }
                        } else {

                            // With no totalauthority key, the limit is checked again against a
                            // refreshed list, and this time it blocks only users below state 1.
                            RoomSession.getInstance().getUserPublishStateList();
                            if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && user.getPublishState() < 1) {
                                TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                                return;
                            }

                            initStatue();                            
                            if(user.getPublishState() != 3) {
                                properties.put("totalauthority", true);
                                properties.put("candraw", true);
                                properties.put("canupload", true);
                                properties.put("publishstate", 3);
                                TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                            }else{
                                properties.put("totalauthority", true);
                                properties.put("candraw", true);
                                properties.put("canupload", true);
                                TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                            }
                        }
                    }
                });
            } else {
                tvSpeaker.setEnabled(false);
                ivSpeaker.setImageResource(R.drawable.tk_speaker_disable);
            }
        }
    }

    /**
     * Walks RoomSession.memberList and sends one update per member whose totalauthority is truthy,
     * setting totalauthority, candraw and canupload to false; members without the key, or with it
     * false, get no update.
     */
    private void initStatue()
    {
        for(int i =0; i < RoomSession.memberList.size(); i++) {
            RoomUser user = RoomSession.memberList.get(i);
            if (user.properties.containsKey("totalauthority")) {
                boolean isSpeaker = Tools.isTure(user.properties.get("totalauthority"));
                if (isSpeaker) {
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("totalauthority", false);
                    properties.put("candraw", false);
                    properties.put("canupload", false);
                    TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", properties);
                }
            }
        }
    }
    
}
