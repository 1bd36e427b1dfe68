/*
 * Builds and shows a popup that lists the room members who have raised a hand, through one lazily
 * created shared instance. Each showPopupWindow call runs initPopupWindow again, which inflates
 * new views and a new popup and then binds the current raised-hand list. The popup is then placed
 * to the left of the given anchor view. notifyList rewrites the title count and swaps in a new
 * adapter, so it needs initPopupWindow to have run first. A put-down action clears the raisehand
 * property of each listed user and then closes the popup.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;
import com.zalnotra.adapter.TeacherRaseHandAdapter;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomSession;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.ui.view.BasePopupWindow;
import com.zalnotra.utils.MemberRaiseHandutil;
import com.zalnotra.utils.TeacherRaseHandUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.List;

public class TeacherRaseHandPopWindowUtil {
    /**
     * Holds the current popup, which is null before initPopupWindow and after dismiss; isShowing
     * depends on that.
     */
    public PopupWindow TeacherRaseHandPopWindowUtil;
    private View contentView;
    /**
     * The volatile field lets the double-checked locking in getInstance see a fully built object.
     */
    private static volatile TeacherRaseHandPopWindowUtil instance = null;
    private TextView teacher_rase_hand_pop_tv;
    private RecyclerView teacher_rase_hand_pop_rv;
    private TeacherRaseHandAdapter teacherRaseHandAdapter;
    private ImageView right_arr;
    private TextView tv_teacher_hand_put_down;
    private Context mContext;

    /**
     * Throws if an instance already exists, so a second construction fails.
     */
    private TeacherRaseHandPopWindowUtil() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * The first check avoids locking once the instance exists, and the second check inside the
     * lock stops two threads from each creating one.
     */
    public static TeacherRaseHandPopWindowUtil getInstance() {
        if (instance == null) {
            synchronized (TeacherRaseHandPopWindowUtil.class) {
                if (instance == null) {
                    instance = new TeacherRaseHandPopWindowUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Clears only the static reference, so the next getInstance builds a fresh object; the popup
     * held by this object is not dismissed.
     */
    public void resetInstance(){
        instance = null;
    }

    /**
     * Replaces any earlier popup and views, and sets the width to half the screen width, for
     * example 540 px on a 1080 px screen.
     */
    public void initPopupWindow(final Context mContext) {
        this.mContext = mContext;
        contentView = LayoutInflater.from(mContext).inflate(R.layout.tk_teacher_rase_hand_pop, null);
        TeacherRaseHandPopWindowUtil = new BasePopupWindow(mContext);
        int wid = ScreenScale.getScreenWidth() / 2;
        TeacherRaseHandPopWindowUtil.setWidth(wid);
        TeacherRaseHandPopWindowUtil.setContentView(contentView);

        // With a background set, focusable and outside-touchable together let a touch outside the
        // popup close it.
        TeacherRaseHandPopWindowUtil.setBackgroundDrawable(new BitmapDrawable());
        TeacherRaseHandPopWindowUtil.setFocusable(true);
        TeacherRaseHandPopWindowUtil.setOutsideTouchable(true);
        teacher_rase_hand_pop_tv = contentView.findViewById(R.id.teacher_rase_hand_pop_tv);
        right_arr = contentView.findViewById(R.id.right_arr);
        teacher_rase_hand_pop_rv = contentView.findViewById(R.id.teacher_rase_hand_pop_rv);

        // At creation the title shows only the raised-hand count, for example (3); notifyList
        // later shows it as a count out of all members.
        teacher_rase_hand_pop_tv.setText(mContext.getResources().getString(R.string.hands_up_list) + "（"
                + MemberRaiseHandutil.getAllRaseHandList().size() + "）");

        tv_teacher_hand_put_down = contentView.findViewById(R.id.tv_teacher_hand_put_down);
        // The put-down button appears only when RoomControler.isclickRase() is true.
        if (RoomControler.isclickRase()) {
            tv_teacher_hand_put_down.setVisibility(View.VISIBLE);
        } else {
            tv_teacher_hand_put_down.setVisibility(View.GONE);
        }

        tv_teacher_hand_put_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The list is read when the button is clicked, so it has any changes made after the
               // popup was built. Each non-null user has raisehand set to false, sent to "__all".
               List<RoomUser>  raseHandMenberList = MemberRaiseHandutil.getAllRaseHandList();
                if(!raseHandMenberList.isEmpty()) {
                    for (RoomUser user : raseHandMenberList) {
                        if (user != null) {
                            TKRoomManager.getInstance().changeUserProperty(
                                    user.peerId, "__all", "raisehand", (false));
                        }
                    }
                }
                // The popup closes even when the list was empty.
                dismiss();
            }
        });

        initRecyclerView();
    }


    public void showPopupWindow(Context mContext, View view) {
        initPopupWindow(mContext);
        // measure(0, 0) uses unspecified mode, so the measured size is the content's natural size.
        // A 300 px wide content gives xOff = -320, which places the popup left of the anchor.
        this.contentView.measure(0, 0);
        TeacherRaseHandPopWindowUtil.getContentView().measure(0, 0);

        int xOff = -TeacherRaseHandPopWindowUtil.getContentView().getMeasuredWidth() - 20;
        int yOff = +TeacherRaseHandPopWindowUtil.getContentView().getMeasuredHeight();
        int width1 = TeacherRaseHandUtil.width1;
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) right_arr.getLayoutParams();
        layout.topMargin = KeyBoardUtil.px2dp(mContext, 170);
        right_arr.setLayoutParams(layout);

        // The vertical offset is fixed at -170, while the measured height is not used.
        PopupWindowCompat.showAsDropDown(TeacherRaseHandPopWindowUtil, view,
                xOff, -170, Gravity.TOP);
    }

    /**
     * Setting the field to null makes isShowing return false until the popup is built again.
     */
    public void dismiss() {
        if (TeacherRaseHandPopWindowUtil != null) {
            if (TeacherRaseHandPopWindowUtil.isShowing()) {
                TeacherRaseHandPopWindowUtil.dismiss();
            }
            TeacherRaseHandPopWindowUtil = null;
        }
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        teacher_rase_hand_pop_rv.setLayoutManager(layoutManager);

        // The adapter gets the list as it stands at this moment.
        TeacherRaseHandAdapter adapter = new TeacherRaseHandAdapter(mContext,
                MemberRaiseHandutil.getAllRaseHandList(), R.layout.teacher_rase_hand_adapter);
        teacherRaseHandAdapter = adapter;
        teacher_rase_hand_pop_rv.setAdapter(adapter);
    }

    public boolean isShowing() {
        return TeacherRaseHandPopWindowUtil != null && TeacherRaseHandPopWindowUtil.isShowing();
    }

    /**
     * Reads views that only initPopupWindow sets. The title becomes, for example, (2/10).
     */
    public void notifyList() {
        teacher_rase_hand_pop_tv.setText(mContext.getResources().getString(R.string.hands_up_list) + "（"
                + MemberRaiseHandutil.getAllRaseHandList().size() + "/" + RoomSession.memberList.size() + "）");
        // Sets a new adapter instead of notifying the old one, so the list reflects the current
        // raised hands.
        TeacherRaseHandAdapter adapter = new TeacherRaseHandAdapter(mContext,
                MemberRaiseHandutil.getAllRaseHandList(), R.layout.teacher_rase_hand_adapter);
        teacherRaseHandAdapter = adapter;
        teacher_rase_hand_pop_rv.setAdapter(adapter);
    }

}
