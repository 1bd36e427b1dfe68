/*
 * Lists room users for the teacher, showing each user's stage status and three action buttons:
 * stage on or off, audio, and drawing permission. Binding reads publishState and the user's
 * properties to choose icons and enabled flags. The click handlers push new publish states through
 * DoubleShotUtils and change user properties for "__all" through TKRoomManager. Before a user is
 * moved onto the stage, the handlers call RoomSession.getUserPublishStateList and compare the
 * publishing count with the room's max video count. The fields status, name, up, pen and adiuo
 * hold the views of the row bound last.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotra.room.RoomControler;
import com.talmeno.tools.VersionJudgeUtil;
import com.zalnotra.R;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.zalnotra.utils.DoubleShotUtils;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.List;

public class TeacherRaseHandAdapter extends BaseRecyclerViewAdapter<RoomUser> {

    private List<RoomUser> data;
    private Context context;
    private RoomUser roomUser;
    private TextView status, name;
    private ImageView up, pen, adiuo;

    public TeacherRaseHandAdapter(Context context, List<RoomUser> dataList, int resId) {
        super(context, dataList, resId);
        this.context = context;
        this.data = dataList;

    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, final RoomUser datas, int position) {
        // These fields are overwritten on every bind; the handlers use only the views passed to
        // initOnClick, which belong to this row.
        this.roomUser = datas;
        status = holder.getTextView(R.id.teacher_rase_hand_adapter_status);
        name = holder.getTextView(R.id.teacher_rase_hand_adapter_name);
        up = holder.getImageView(R.id.teacher_rase_hand_adapter_up);
        pen = holder.getImageView(R.id.teacher_rase_hand_adapter_pen);
        adiuo = holder.getImageView(R.id.teacher_rase_hand_adapter_adiuo);

        name.setText(datas.nickName);

        // States 0 and 5 show as off stage, and every other state shows as on stage. A user with
        // totalauthority gets a disabled stage button in both cases.
        if (datas.publishState == 0 || datas.publishState == 5) {//未发布

            if (istotalauthority(datas)){
                up.setImageResource(R.drawable.tk_button_xiajiangtai_disable);
                up.setEnabled(false);
            }else {
                up.setImageResource(R.drawable.tk_button_xiajiangtai);
                up.setEnabled(true);
            }
            status.setText(R.string.off_the_stage);
            status.setTextColor(context.getResources().getColor(R.color.white));
            status.setBackground(context.getResources().getDrawable(R.drawable.bg_3997f8_4));
        } else {//已发布
            if (istotalauthority(datas)){
                up.setImageResource(R.drawable.tk_button_shangjiangtai_disable);
                up.setEnabled(false);
            }else {
                up.setImageResource(R.drawable.tk_button_shangjiangtai);
                up.setEnabled(true);
            }
            status.setText(R.string.on_the_stage);
            status.setBackground(context.getResources().getDrawable(R.drawable.bg_53bc70_4));
        }

        // States 0, 2 and 4 show audio as closed and all others show it as open; for example,
        // state 3 shows the open icon.
        if (datas.publishState == 0 || datas.publishState == 2 || datas.publishState == 4) {
            adiuo.setImageResource(R.drawable.tk_button_close_audio);
        } else {
            adiuo.setImageResource(R.drawable.tk_button_open_audio);
        }

        // A missing candraw is drawn the same as candraw false, and in every pen branch
        // totalauthority disables the button.
        if (datas.properties.containsKey("candraw")) {
            if (Tools.isTure(datas.properties.get("candraw"))) {
                if (istotalauthority(datas)){
                    pen.setImageResource(R.drawable.tk_button_open_draw_disable);
                    pen.setEnabled(false);
                }else {
                    pen.setImageResource(R.drawable.tk_button_open_draw);
                    pen.setEnabled(true);
                }
            } else {
                if (istotalauthority(datas)){
                    pen.setImageResource(R.drawable.tk_button_close_draw_disable);
                    pen.setEnabled(false);
                }else {
                    pen.setImageResource(R.drawable.tk_button_close_draw);
                    pen.setEnabled(true);
                }

            }
        } else {
            if (istotalauthority(datas)){
                pen.setImageResource(R.drawable.tk_button_close_draw_disable);
                pen.setEnabled(false);
            }else {
                pen.setImageResource(R.drawable.tk_button_close_draw);
                pen.setEnabled(true);
            }
        }

        initOnClick(datas, up, adiuo, pen);
    }
    /**
     * True only when totalauthority exists and Tools.isTure accepts its value; a missing key gives
     * false.
     */
    private boolean istotalauthority(RoomUser datas){
        boolean isable=false;
        if (datas.properties.containsKey("totalauthority")){
            if (Tools.isTure(datas.properties.get("totalauthority"))){
                isable=true;
            }
        }
        return isable;
    }

    private void initOnClick(final RoomUser datas, final ImageView up, ImageView adiuo, final ImageView pen) {

        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stage changes are ignored until the class has begun.
                if (!RoomSession.isClassBegin) {
                    return;
                }
                RoomSession.getInstance().getUserPublishStateList();
                // Users in state 0 cannot take a seat once the publishing count reaches
                // the room's max video, e.g. max 6 with 6 publishing.
                if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && datas.getPublishState() < 1) {
                    TKToast.showToast(context, R.string.member_overload, Toast.LENGTH_SHORT);
                    return;
                }

                // Role 1 users can be moved only when RoomControler.isShowAssistantAV allows it.
                if (datas.role == 1) {
                    if (!RoomControler.isShowAssistantAV()) {
                        return;
                    }
                }

                // A user in state 0 whose isInBackGround flag is true is not moved, and the toast
                // names that user.
                if (datas.getPublishState() == 0) {
                    if (datas.properties.containsKey("isInBackGround") && Tools.isTure(datas.properties.get("isInBackGround"))) {
                        TKToast.showToast(context, datas.nickName + context.getResources().getString(R.string.select_back_hint), Toast.LENGTH_LONG);
                        return;
                    }
                }

                // passivityPublish is set on the user object before any branch below runs.
                datas.properties.put("passivityPublish", true);
                // Any state of 1 or more counts as on stage: the user is pushed to state 0, role 2
                // loses drawing, and raisehand is set true. Otherwise the new state depends on
                // which devices are allowed: both devices give 3 (or 1 in an audio-only room),
                // audio only gives 1, video only writes publishstate 2, and neither gives a toast.
                if (datas.getPublishState() >= 1) {
                    DoubleShotUtils.getInstance().pushNewState(datas,"__all", 0);
                    if (datas.role == 2) {
                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "candraw", false);
                    }
                    TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", true);
                    up.setImageResource(R.drawable.tk_button_xiajiangtai);
                } else {
                    if (!datas.disablevideo && !datas.disableaudio) {
                        DoubleShotUtils.getInstance().pushNewState(datas,"__all", !RoomSession.isOnliyAudioRoom ? 3 : 1);
                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", false);
                    } else {
                        if (!datas.disableaudio) {
                            DoubleShotUtils.getInstance().pushNewState(datas, "__all", 1);
                            if (datas.role == 2) {
                                TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "candraw", false);
                                TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", false);
                            }
                        } else {
                            if (!datas.disablevideo) {
                                // This path writes the publishstate property directly instead of
                                // going through DoubleShotUtils.
                                TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "publishstate", 2);
                            } else {
                                if (datas.disableaudio || datas.disablevideo) {
                                    TKToast.showToast(context, R.string.device_disable, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }
                }
            }
        });

        adiuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audio toggling runs the same capacity check, because from state 0 it puts the
                // user on stage.
                RoomSession.getInstance().getUserPublishStateList();
                if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && datas.getPublishState() < 1) {
                    TKToast.showToast(context, R.string.member_overload, Toast.LENGTH_SHORT);
                    return;
                }
                // Audio clicks map states as follows: 0 or 4 go to 1, 1 goes to 4, 2 goes to 3 and
                // 3 goes to 2; the moves to 1 from 0 or 4 and the move from 2 to 3 also clear
                // raisehand.
                if (datas.getPublishState() == 0 || datas.getPublishState() == 4) {
                    //上讲台
                    DoubleShotUtils.getInstance().pushNewState(datas,"__all", 1);
                    TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", false);

                }

                if (datas.getPublishState() == 1) {
                    DoubleShotUtils.getInstance().pushNewState(datas,"__all", 4);
                }

                if (datas.getPublishState() == 2) {
                    DoubleShotUtils.getInstance().pushNewState(datas,"__all", 3);
                    TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", false);
                }

                if (datas.getPublishState() == 3) {
                    DoubleShotUtils.getInstance().pushNewState(datas,"__all", 2);
                }
            }
        });

        pen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An older client version only triggers a warning toast, and the permission change
                // still goes ahead.
                boolean oldVersionTip = VersionJudgeUtil.versionTip(datas, "3");
                if (!oldVersionTip) {
                    TKToast.showToast(context, R.string.old_version_up_and_page_tip, Toast.LENGTH_LONG);
                }
                if (datas.properties.containsKey("candraw")) {

                    // Taking drawing away needs no capacity check and sets raisehand true.
                    if (Tools.isTure(datas.properties.get("candraw"))) {

                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "candraw", false);
                        pen.setImageResource(R.drawable.tk_button_close_draw);
                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", true);
                    } else {
                        // Giving drawing to a user who is off stage can put them on stage, so the
                        // capacity check runs first.
                        RoomSession.getInstance().getUserPublishStateList();
                        if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && datas.getPublishState() < 1) {
                            TKToast.showToast(context, R.string.member_overload, Toast.LENGTH_SHORT);
                            return;
                        } else {

                            // A user in state 0 is moved to state 4 before candraw is set true.
                            if (datas.getPublishState() == 0) {
                                //从下台放到上台
                                DoubleShotUtils.getInstance().pushNewState(datas,"__all", 4);
                                TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", true);
                            }

                            TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "candraw", true);
                            pen.setImageResource(R.drawable.tk_button_open_draw);
                            TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", true);
                            up.setImageResource(R.drawable.tk_button_shangjiangtai);
                        }

                    }
                } else {
                    // A user without a candraw property goes through the same steps: capacity
                    // check, state 0 moves to 4, then raisehand and candraw are set true.
                    RoomSession.getInstance().getUserPublishStateList();
                    if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo() && datas.getPublishState() < 1) {
                        TKToast.showToast(context, R.string.member_overload, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        if (datas.getPublishState() == 0) {
                            DoubleShotUtils.getInstance().pushNewState(datas,"__all", 4);
                        }
                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "raisehand", true);
                        TKRoomManager.getInstance().changeUserProperty(datas.peerId, "__all", "candraw", true);
                        pen.setImageResource(R.drawable.tk_button_open_draw);
                    }
                }
            }
        });
    }
}
