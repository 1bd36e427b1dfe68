/*
 * Binds each RoomUser to a row of icons and, when the local user's role is 0, wires those icons to
 * room actions. Visibility and images come from the bean's role, publishState and properties map,
 * and from the local user's role read through TKRoomManager. The click handlers compare the size
 * of RoomSession.publishState with RoomInfo.getMaxVideo(). They then send changes through
 * DoubleShotUtils.pushNewState and TKRoomManager.changeUserProperty, addressed to "__all". Each
 * handler also sets the tapped icon itself, apart from the bind pass.
 */
package com.zalnotra.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnotra.R;
import com.zalnotra.TkStatisticsManager;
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

import java.util.List;

public class LiveUserListAdapter extends BaseRecyclerViewAdapter<RoomUser> {

    public LiveUserListAdapter(Context context, List<RoomUser> datas, int layoutId) {
        super(context, datas, layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 marks entries whose role is -1, and every other role gets type 1. The same
        // -1 test skips the name and device text in onBindData.
        if (mData.get(position).role == -1) {
            return 0;
        } else {
            return 1;
        }
    }


    @Override
    protected void onBindData(RecyclerViewHolder holder, final RoomUser bean, final int position) {

        // isChat starts true only for a user whose publish state is 0, and a local role of 4
        // clears it. So the remove and mute icons show only for state-0 users, and only when the
        // local role is not 4.
        boolean isChat;
        if (bean.getPublishState() == 0) {
            isChat = true;
        } else {
            isChat = false;
        }
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            isChat = false;
        }
        holder.getImageView(R.id.iv_out_room).setVisibility(isChat ? View.VISIBLE : View.GONE);
        holder.getImageView(R.id.iv_no_speak).setVisibility(isChat ? View.VISIBLE : View.GONE);

        // Role 1 users get the disabled remove image, although the click listener below is
        // attached whatever the bean's role.
        holder.getImageView(R.id.iv_out_room).setImageResource(bean.role == 1 ? R.drawable.tk_remove_disable : R.drawable.tk_button_remove);

        // disablechat counts as false when the key is absent. The cast throws if the stored value
        // is not a Boolean.
        boolean isBanStr = false;
        if (bean.properties.containsKey("disablechat")) {
            isBanStr = (boolean) bean.properties.get("disablechat");
        }
        // Role 1 shows the disabled image. Otherwise a set disablechat shows tk_button_can_speak
        // and anything else shows tk_button_not_speak. The mute handler switches between those
        // two.
        holder.getImageView(R.id.iv_no_speak).setImageResource(bean.role == 1 ? R.drawable.tk_button_speak_disable : (isBanStr ? R.drawable.tk_button_can_speak : R.drawable.tk_button_not_speak));
        // isChat is reused here: a local role of 4 forces it true, which hides the three controls
        // below. Example: a local role of 2 viewing a bean with role 2 and publishState 1 leaves
        // isChat false, so the more, audio and draw icons all show.
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            isChat = true;
        }
        holder.getImageView(R.id.iv_student_more).setVisibility((bean.role == 1 || isChat) ? View.GONE : View.VISIBLE);
        holder.getImageView(R.id.img_audio).setVisibility((bean.role == 1 || isChat) ? View.GONE : View.VISIBLE);
        holder.getImageView(R.id.img_draw).setVisibility((bean.role == 1 || isChat) ? View.GONE : View.VISIBLE);
        // The platform button is hidden when the local role is 4 and shown for every bean
        // otherwise, including role 1, which gets the disabled image.
        holder.getImageView(R.id.img_up_sd).setVisibility(TKRoomManager.getInstance().getMySelf().role == 4 ? View.GONE : View.VISIBLE);
        // States 1 and 3 show the open audio image, and states 0, 2 and 4 show the closed one.
        holder.getImageView(R.id.img_audio).setImageResource((bean.publishState == 1 || bean.publishState == 3) ? R.drawable.tk_button_open_audio : R.drawable.tk_button_close_audio);
        holder.getImageView(R.id.img_draw).setImageResource(Tools.isTure(bean.properties.get("candraw")) ? R.drawable.tk_button_open_draw : R.drawable.tk_button_close_draw);
        holder.getImageView(R.id.img_up_sd).setImageResource(bean.publishState > 0 ? R.drawable.tk_button_shangjiangtai : R.drawable.tk_button_xiajiangtai);
        holder.getImageView(R.id.img_up_sd).setImageResource(bean.role == 1 ? R.drawable.tk_button_xiajiangtai_disable : (bean.publishState > 0 ? R.drawable.tk_button_shangjiangtai : R.drawable.tk_button_xiajiangtai));
        if (bean.role != -1) {
            holder.getTextView(R.id.tv_student_name).setText(bean.nickName);

            holder.getTextView(R.id.tv_student_equipment).setVisibility(bean.properties.containsKey("devicetype") ? View.VISIBLE : View.INVISIBLE);
            if (bean.properties.containsKey("devicetype")) {
                // devicetype decides visibility, but its value is shown only when it is a String.
                // Otherwise the giftnumber value is cast to String and shown instead.
                String str = (String) (bean.properties.get("devicetype") instanceof String ? bean.properties.get("devicetype") : bean.properties.get("giftnumber"));
                holder.getTextView(R.id.tv_student_equipment).setText(str);
            }
        }


        // Only a local user with role 0 gets click handlers. Every other role sees the icons but
        // has no actions on them.
        if (TKRoomManager.getInstance().getMySelf().role != 0) {
            return;
        }
        holder.getImageView(R.id.iv_out_room).setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Tools.showDialog(mContext, R.string.remind, mContext.getString(R.string.sure_get_out_the_people), new Tools.OnDialogClick() {
                    @Override
                    public void dialog_ok(Dialog dialog) {
                        // Evicts the peer with argument 1, then removes the entry at the position
                        // captured when this row was bound and redraws the whole list.
                        TKRoomManager.getInstance().evictUser(bean.peerId, 1);
                        dialog.dismiss();
                        mData.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }
        });

        holder.getImageView(R.id.iv_no_speak).setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The try covers the disablechat cast. If that throws, the stack trace is printed
                // and neither the icon nor the property changes.
                try {

                    boolean isBanStr = false;
                    if (bean.properties.containsKey("disablechat")) {
                        isBanStr = (boolean) bean.properties.get("disablechat");
                    }
                    ((ImageView) v).setImageResource(isBanStr ? R.drawable.tk_button_not_speak : R.drawable.tk_button_can_speak);
                    // The icon is set before the change is sent. Clearing a set disablechat stores
                    // "yes" under selfIsOrNotChat through SharePreferenceUtil, and setting it
                    // stores "no".
                    if (isBanStr) {
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "disablechat", false);
                        SharePreferenceUtil.putString(mContext, "selfIsOrNotChat", "yes");
                    } else {
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "disablechat", true);
                        SharePreferenceUtil.putString(mContext, "selfIsOrNotChat", "no");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        holder.getImageView(R.id.img_audio).setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Refreshes RoomSession.publishState before the count check. Once the platform
                // holds maxVideo users, state 0 is refused with a toast, while states of 1 and
                // above pass.
                RoomSession.getInstance().getUserPublishStateList();
                if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo()) {
                    if (bean.getPublishState() < 1) {
                        // 讲台上面人数不能超过maxvideo
                        TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // States 0 and 4 are pushed to 1 and state 2 to 3, each also clearing raisehand.
                // Example: a user at state 2 is pushed to 3.
                if (bean.getPublishState() == 0 || bean.getPublishState() == 4 || bean.getPublishState() == 2) {
                    DoubleShotUtils.getInstance().pushNewState(bean, "__all", bean.getPublishState() == 2 ? 3 : 1);
                    TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                }
                // States 1 and 3 are pushed to 5 minus the state, so 1 becomes 4 and 3 becomes 2.
                if (bean.getPublishState() == 1 || bean.getPublishState() == 3) {
                    DoubleShotUtils.getInstance().pushNewState(bean, "__all", 5 - bean.getPublishState());
                }
                ((ImageView) v).setImageResource((bean.publishState == 1 || bean.publishState == 3) ? R.drawable.tk_button_close_audio : R.drawable.tk_button_open_audio);

            }
        });

        holder.getImageView(R.id.img_draw).setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // A candraw that is present and true is revoked and raisehand is cleared. A false
                // candraw is granted after the same platform-count check used by the audio
                // handler.
                if (bean.properties.containsKey("candraw")) {
                    if (Tools.isTure(bean.properties.get("candraw"))) {
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "candraw", false);
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                    } else {
                        RoomSession.getInstance().getUserPublishStateList();

                        if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo()) {
                            if (bean.getPublishState() < 1) {
                                // 讲台上面人数不能超过maxvideo
                                TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                        // A state-0 user is first pushed to state 4, then drawing is granted.
                        // Users in other states keep their state.
                        if (bean.getPublishState() == 0) {
                            DoubleShotUtils.getInstance().pushNewState(bean, "__all", 4);
                            TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                        }
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "candraw", true);
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);

                    }
                } else {
                    // With no candraw key the same grant runs. The difference is that raisehand is
                    // cleared once for every state, after the optional push to 4.
                    RoomSession.getInstance().getUserPublishStateList();
                    if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo()) {
                        if (bean.getPublishState() < 1) {
                            // 讲台上面人数不能超过maxvideo
                            TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    if (bean.getPublishState() == 0) {
                        DoubleShotUtils.getInstance().pushNewState(bean, "__all", 4);

                    }
                    TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                    TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "candraw", true);
                }
                ((ImageView) v).setImageResource(Tools.isTure(bean.properties.get("draw")) ? R.drawable.tk_button_close_draw : R.drawable.tk_button_open_draw);

                // The statistics label is chosen by reading candraw from the bean's local
                // properties map after the change calls.
                TkStatisticsManager.getInstance().onEventUserListClick("pencil_authorization", Tools.isTure(bean.properties.get("candraw")) ? "取消画笔授权" : "画笔授权");
            }
        });


        holder.getImageView(R.id.img_up_sd).setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Platform changes are ignored until RoomSession.isClassBegin is set.
                if (!RoomSession.isClassBegin) {
                    return;
                }
                RoomSession.getInstance().getUserPublishStateList();
                if (RoomSession.publishState.size() >= RoomInfo.getInstance().getMaxVideo()) {
                    // When the platform is full, only state 0 is refused here (below 1). The audio
                    // and draw handlers use the same rule.
                    if (bean.getPublishState() < 1) {
                        // 讲台上面人数不能超过maxvideo
                        TKToast.showToast(mContext, R.string.member_overload, Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // A role 1 user can be moved only when RoomControler.isShowAssistantAV() allows
                // it.
                if (bean.role == 1) {
                    if (!RoomControler.isShowAssistantAV()) {
                        return;
                    }
                }

                // Only a state-0 user with isInBackGround set is refused, with a long toast that
                // starts with their nickname. Users already up can still be taken down.
                if (bean.getPublishState() == 0) {
                    if (bean.properties.containsKey("isInBackGround")) {
                        if (Tools.isTure(bean.properties.get("isInBackGround"))) {
                            TKToast.showToast(mContext, bean.nickName + mContext.getResources().getString(R.string.select_back_hint), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }

                // passivityPublish is written to the bean's local properties on every path past
                // the checks above, including the path that ends in the device_disable toast.
                bean.properties.put("passivityPublish", true);

                // Any state of 1 or more is taken down to 0. Role 2 users also lose candraw, and
                // raisehand is cleared for every role.
                if (bean.getPublishState() >= 1) {
                    DoubleShotUtils.getInstance().pushNewState(bean, "__all", 0);
                    if (bean.role == 2) {
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "candraw", false);
                    }
                    TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                } else {
                    // From state 0, the target depends on which devices are allowed. Both allowed
                    // gives 3, or 1 when RoomSession.isOnliyAudioRoom is set. Audio only gives 1
                    // and clears candraw and raisehand for role 2. Video only gives 2 with no
                    // property change. Example: disablevideo true and disableaudio false pushes 1.
                    if (!bean.disablevideo && !bean.disableaudio) {
                        DoubleShotUtils.getInstance().pushNewState(bean, "__all", !RoomSession.isOnliyAudioRoom ? 3 : 1);
                        TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);

                    } else if (!bean.disableaudio) {
                        DoubleShotUtils.getInstance().pushNewState(bean, "__all", 1);
                        if (bean.role == 2) {
                            TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "candraw", false);
                            TKRoomManager.getInstance().changeUserProperty(bean.peerId, "__all", "raisehand", false);
                        }
                    } else if (!bean.disablevideo) {
                        DoubleShotUtils.getInstance().pushNewState(bean, "__all", 2);

                    } else if (bean.disableaudio || bean.disablevideo) {
                        TKToast.showToast(mContext, R.string.device_disable, Toast.LENGTH_SHORT);
                    }


                }

            }
        });

        // The row position is stored in the tag, and the adapter itself, acting as the
        // View.OnClickListener, handles this icon's clicks.
        holder.getImageView(R.id.iv_student_more).setTag(position);
        holder.getImageView(R.id.iv_student_more).setOnClickListener(this);

    }

}
