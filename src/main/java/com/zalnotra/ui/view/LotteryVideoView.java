/*
 * Shows a wheel that spins to pick one student video at random. The role-0 user presses start, and
 * onStartLotteryVideo picks a role-2 peer from moveVideo, or a random quadrant tag when there are
 * none, then publishes the pick as a "videoDisk" message. onLotteryAnim rotates the wheel five
 * full turns plus the angle that points from the wheel's centre circle to the chosen tile.
 * mCurrentAngle carries the resting angle from one spin to the next. onShowView, setMoveVideo and
 * setNotMoveVideo set up the buttons and tile lists before any spin.
 */
package com.zalnotra.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talmeno.tools.VersionJudgeUtil;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class LotteryVideoView extends RelativeLayout implements View.OnClickListener {
    private View contentView;
    private ImageView icStart, icTable, icClose, icStuCircle, icStuRing;
    /**
     * Tiles outside the spinning set; only the list's size is used, to shift the target tile up by
     * one tile height.
     */
    private ArrayList<VideoItemToMany> notMoveVideo = new ArrayList<>();
    /**
     * Role-2 tiles that can be picked; stays null until setMoveVideo runs, and onLotteryAnim does
     * nothing while it is null.
     */
    private ArrayList<VideoItemToMany> moveVideo;
    private CallBack callBack;
    /**
     * Resting rotation of the wheel modulo 360, used as the start of the next spin.
     */
    private int mCurrentAngle = 0;
    private int widthTemp;

    public LotteryVideoView(Context context) {
        this(context, null);
    }

    public LotteryVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LotteryVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInitView(context);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private void onInitView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_tools_lottery_video, this);
        icTable = findViewById(R.id.iv_tools_table);
        icStart = findViewById(R.id.iv_tools_start);
        icClose = findViewById(R.id.iv_tools_close);
        icStuCircle = findViewById(R.id.iv_tools_stu_circle);
        icStuRing = findViewById(R.id.iv_tools_stu_ring);
    }

    public void onShowView(boolean IsShow) {
        // 未显示时复位转盘角度
        if (!IsShow) {
            mCurrentAngle = 0;
            icTable.setRotation(0);
        }
        // Role 0 gets the start and close buttons with this view as their click handler; every
        // other role sees the student circle and no buttons.
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            icStart.setVisibility(VISIBLE);
            icClose.setVisibility(VISIBLE);
            icStart.setClickable(true);
            icClose.setClickable(true);
            icStart.setOnClickListener(this);
            icClose.setOnClickListener(this);
            icStuCircle.setVisibility(INVISIBLE);
        } else {
            icStart.setVisibility(GONE);
            icClose.setVisibility(GONE);
            icStuCircle.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds a fresh list that keeps only role-2 tiles, so tiles of other roles can never be
     * picked.
     */
    public void setMoveVideo(ArrayList<VideoItemToMany> movedVideoItems) {
        moveVideo = new ArrayList<>();

        for (VideoItemToMany item : movedVideoItems) {
            if (item.role == 2) {
                moveVideo.add(item);
            }
        }
    }

    public ArrayList<VideoItemToMany> getMoveVideo() {
        return moveVideo;
    }

    public void setNotMoveVideo(ArrayList<VideoItemToMany> movedVideoItems) {
        // Keeps the caller's list itself, not a copy.
        notMoveVideo = movedVideoItems;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_tools_start) {
            if (TKRoomManager.getInstance().getMySelf().role == 0) {
                String updateStr = VersionJudgeUtil.isAllStudentUpdateNewVersion(2);
                String consumenStr = VersionJudgeUtil.isAllStudentLowConsumen();
                // Either check returning non-empty text blocks the spin with a toast. The version
                // message wins when both are non-empty, and the last character of the returned
                // text is cut before it is shown.
                if(!updateStr.equals("") || !consumenStr.equals("")){
                    TKToast.customImageToast(getContext(),getContext().getString(updateStr.equals("") ? R.string.tk_lotteryvideo_err2:R.string.tk_lotteryvideo_err1
                            ,updateStr.equals("") ? consumenStr.substring(0,consumenStr.length()-1) : updateStr.substring(0,updateStr.length()-1)));
                    return;
                }
                // Start stays locked and close stays hidden until the animation's end listener
                // restores them.
                icStart.setClickable(false);
                icClose.setVisibility(GONE);
                onStartLotteryVideo();
            }
        } else if (v.getId() == R.id.iv_tools_close) {
            // Once class has begun, closing deletes the videoDisk message for everyone (role 0
            // only); before that it only notifies the local callback.
            if (RoomSession.isClassBegin) {
                if (TKRoomManager.getInstance().getMySelf().role == 0) {
                    TKRoomManager.getInstance().delMsg("videoDisk", "videoDisk", "__all", new HashMap<String, Object>());
                }
            } else {
                if (callBack != null) {
                    callBack.clickClose();
                }
            }
        }
    }

    /**
     * 开始摇奖
     */
    public void onStartLotteryVideo() {
        Map<String, Object> map = new HashMap<>();
        // A single candidate is taken directly; with several, one is picked uniformly at random.
        if (moveVideo != null && moveVideo.size() > 0) {
            if (moveVideo.size() == 1) {
                map.put("peerid", moveVideo.get(0).peerid);
            } else {
                Random random = new Random();
                int index = random.nextInt(moveVideo.size());
                map.put("peerid", moveVideo.get(index).peerid);
            }
        } else {
            // With no candidates a tag from tkAngle_1 to tkAngle_4 is sent, since nextInt(4)
            // yields 0 to 3.
            Random random = new Random();
            int index = random.nextInt(4) + 1;
            map.put("peerid", "tkAngle_" + index);
        }
        map.put("isStart", true);
        TKRoomManager.getInstance().pubMsg("videoDisk", "videoDisk", "__all", new JSONObject(map).toString(), true, "ClassBegin", "");
    }

    /**
     * 摇奖动画
     */
    public void onLotteryAnim(String peerId, boolean isAll) {
        if (moveVideo == null) {
            return;
        }
        VideoItemToMany video = null;
        // Scans the whole list, so if peer ids repeat, the last match is used.
        for (int i = 0; i < moveVideo.size(); i++) {
            if (moveVideo.get(i).peerid.equals(peerId)) {
                video = moveVideo.get(i);
            }
        }

        int angle = 0;
        if (video == null) {
            // A peer id that matches no tile and is not a quadrant tag leaves the wheel as it is.
            if (!peerId.contains("tkAngle_")) {
                return;
            }
            int index = peerId.indexOf("_");
            String subStr = peerId.substring(index + 1);
            // Each tag picks a quadrant through the signs, with magnitudes taken from the centre
            // circle's own centre: 1 is right and up, 2 right and down, 3 left and down, 4 left
            // and up.
            int cal = calcAngle(subStr.equals("1") || subStr.equals("2") ? icStuCircle.getLeft() + icStuCircle.getWidth() / 2 : -(icStuCircle.getLeft() + icStuCircle.getWidth() / 2), subStr.equals("1") || subStr.equals("4") ? -(icStuCircle.getTop() + icStuCircle.getHeight() / 2) : icStuCircle.getTop() + icStuCircle.getHeight() / 2);
            // Adding 1800 gives five full turns, so a cal of 45 makes a target of 1845 degrees.
            angle = 1800 + cal;
        } else {
            // The vector runs from the centre circle's centre to the tile's centre; when
            // notMoveVideo is non-empty, the tile's top is raised by one tile height.
            int cal = calcAngle((video.parent.getLeft() + video.parent.getWidth() / 2) - (icStuCircle.getLeft() + icStuCircle.getWidth() / 2),
                    (video.parent.getTop() - (notMoveVideo.size() > 0 ? video.parent.getHeight() : 0) + video.parent.getHeight() / 2) - (icStuCircle.getTop() + icStuCircle.getHeight() / 2));
            angle = 1800 + cal;
        }

        icTable.setRotation(mCurrentAngle);
        ObjectAnimator animator = ObjectAnimator.ofFloat(icTable, "rotation", mCurrentAngle, angle);
        icTable.setPivotX(icTable.getWidth() / 2);
        // The pivot is the bottom centre of the wheel image, so the wheel turns about that point.
        icTable.setPivotY(icTable.getHeight());
        animator.setupStartValues();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        if (isAll) {
            // isAll makes the spin finish in 1 ms, which jumps the wheel straight to the final
            // angle.
            animator.setDuration(1L);
        } else {
            animator.setDuration(3000L);
        }
        // Stored before the animation runs: 1845 becomes 45, so the next spin starts where this
        // one ends on screen.
        mCurrentAngle = angle % 360;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Re-enables start and restores close for role 0, then isRole locks them again for
                // the roles it covers.
                icStart.setClickable(true);
                if (TKRoomManager.getInstance().getMySelf().role == 0) {
                    icClose.setVisibility(VISIBLE);
                }
                isRole();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                isRole();
            }
        });
        animator.start();

    }

    /**
     * Roles 2 and 6 lose close and start, and role 4 loses only start. It runs at both the start
     * and the end of each animation, so it overrides the end handler's re-enabling.
     */
    public void isRole() {
        if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) {
            icClose.setVisibility(GONE);
            icStart.setClickable(false);
        } else if (TKRoomManager.getInstance().getMySelf().role == 4) {
            icStart.setClickable(false);
        }
    }

    /**
     * Turns the offset (x, y), with y growing downward, into degrees according to the signs of x
     * and y. For example, (100, -100) gives atan(-1) = -45; x is not negative and y is not
     * positive, so the result is 45. (-100, -100) gives 360 - 45 = 315, and (100, 100) gives 180 -
     * 45 = 135.
     */
    public int calcAngle(float x, float y) {
        float _x = x;
        float _y = y;
        float a = (float) Math.toDegrees(Math.atan(_x / _y));
        float attAngle = 0;
        if (_x < 0) {
            if (_y < 0) attAngle = 360 - a;
            else {
                attAngle = 180 - a;
            }
        } else {
            if (_y > 0) attAngle = 180 - a;
            else {
                attAngle = -a;
            }
        }
        // The cast truncates toward zero, dropping the fractional degrees.
        return (int) attAngle;
    }

    public void dolayout(int width) {
        // Only a change of width resets the wheel's rotation; the same width again is ignored.
        if (width == widthTemp) return;
        widthTemp = width;
        icTable.setRotation(0);
    }

    /**
     * Lets the owner handle a close pressed before class begins.
     */
    public interface CallBack {
        void clickClose();
    }
}
