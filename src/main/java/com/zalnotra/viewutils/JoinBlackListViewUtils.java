/*
 * Keeps one floating view with a button that adds a room user to the blacklist or removes them
 * from it, and lays it over a row of a list. initPop must run first: it inflates the view, wires
 * the button, and hooks a scroll listener on the list. showPopViewWithAnchorView fills in the
 * label, attaches the view to the list's parent and places it from the anchor row. While the view
 * is shown, scrolling re-anchors it to the row at currentPosition. A click detaches the view,
 * flips the user's "inblacklist" property and sends the change to the room. mRoomUser,
 * currentPosition and isShow are shared by these paths.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.TkStatisticsManager;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.utils.Tools;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.HashMap;

public class JoinBlackListViewUtils {

    String TAG = JoinBlackListViewUtils.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile JoinBlackListViewUtils mInstance;

    private View contentView = null;
    private ListView mListView = null;
    private RoomUser mRoomUser;
    private boolean isFirstShow = true;//如果是第一次产生点击事件

    /**
     * Index of the list row the view is anchored to; the scroll listener reads it to find the row
     * again.
     */
    private int currentPosition;

    /**
     * Set after each show; cleared by a click, a release or a reattach.
     */
    private boolean isShow = false;

    private JoinBlackListViewUtils() {
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static JoinBlackListViewUtils getInstance() {
        if (mInstance == null) {
            synchronized (JoinBlackListViewUtils.class) {
                if (mInstance == null) {
                    mInstance = new JoinBlackListViewUtils();
                }
            }
        }
        return mInstance;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public boolean isShowing() {
        return isShow;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    /**
     * Finds the row view for currentPosition. If that row is on screen, it returns the list's
     * child. Otherwise it returns a fresh adapter view that is not attached to the list.
     */
    private View getViewByPosition(ListView listView) {
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = firstPosition + listView.getChildCount() - 1;
        final Adapter adapter = listView.getAdapter();
        if (adapter == null) {
            return null;
        }

        if (currentPosition < firstPosition || currentPosition > lastPosition) {
            View view = adapter.getView(currentPosition, null, listView);
            return view;
        }

        // Example: first visible position 5 with 4 children gives range 5..8; position 7 maps to
        // child index 2, while position 10 falls to adapter.getView.
        final int childIndex = currentPosition - firstPosition;
        return listView.getChildAt(childIndex);
    }

    public void initPop(Context context, final ListView listView) {
        isShow = false;
        isFirstShow = true;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An off-screen row comes back detached, so the parent check fails and the view is
                // hidden instead of being placed against a view with no real position.
                if (isShow) {
                    View viewByPosition = getViewByPosition(listView);
                    if (viewByPosition != null && viewByPosition.getParent() == listView) {
                        showPopViewWithAnchorView(viewByPosition, (ViewGroup) listView.getParent(), currentPosition, mRoomUser);
                    } else {
                        contentView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Inflated with no root, so it gets layout params only when added in
        // showPopViewWithAnchorView.
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_join_black_view, null);
        mTvJoinBlackList = (TextView) contentView.findViewById(R.id.tv_join_black_list);
        mTvJoinBlackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentView.getParent() != null) {
                    isShow = false;
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                if (mRoomUser != null) {
                    // A missing key counts as not blacklisted; a present value must be a Boolean
                    // or the cast fails.
                    boolean isBlacklist = mRoomUser.properties.containsKey("inblacklist") ? (boolean) mRoomUser.properties.get("inblacklist") : false;
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("nickname", mRoomUser.nickName);
                    if (isBlacklist) {
//                        移出
                        hashMap.put("inblacklist", false);
                        // The local copy is updated at once, so the next show picks the right
                        // label without waiting for the room to echo the change.
                        mRoomUser.properties.put("inblacklist", false);
                        TKRoomManager.getInstance().changeUserProperty(mRoomUser.peerId, "__allSuperUsers", hashMap);

                        TkStatisticsManager.getInstance().onEventUserListClick("click_sendmsg_authorizatio", "移除黑名单");
                    } else {
//                        加入
                        hashMap.put("inblacklist", true);
                        mRoomUser.properties.put("inblacklist", true);
                        TKRoomManager.getInstance().changeUserProperty(mRoomUser.peerId, "__allSuperUsers", hashMap);

                        TkStatisticsManager.getInstance().onEventUserListClick("click_sendmsg_authorizatio", "加入黑名单");
                    }
                }
            }
        });
    }

    TextView mTvJoinBlackList;

    int[] anchor = new int[2];

    public void showPopViewWithAnchorView(View anchorView, ViewGroup parentViewGroup, int position, RoomUser roomUser) {
        // Returns silently before initPop has run (contentView is null) or when any argument is
        // missing.
        if (anchorView == null || parentViewGroup == null || roomUser == null || contentView == null) {
            return;
        }

        // A view can have only one parent, so it is detached before addView below.
        if (contentView.getParent() != null) {
            isShow = false;
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        // Label and icon follow the current flag: remove when blacklisted, join otherwise.
        boolean isBlacklist = roomUser.properties.containsKey("inblacklist") ? (boolean) roomUser.properties.get("inblacklist") : false;
        if (isBlacklist) {
            mTvJoinBlackList.setText("移出黑名单");
            Drawable drawableLeft = contentView.getContext().getResources().getDrawable(R.drawable.tk_remove_black_list);
            mTvJoinBlackList.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        } else {
            mTvJoinBlackList.setText("加入黑名单");
            Drawable drawableLeft = contentView.getContext().getResources().getDrawable(R.drawable.tk_join_black_list);
            mTvJoinBlackList.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        }

        mRoomUser = roomUser;
        currentPosition = position;

        // Fills anchor with screen coordinates; only the phone branch uses them.
        anchorView.getLocationOnScreen(anchor);
        parentViewGroup.addView(contentView);
        contentView.bringToFront();
        contentView.setX(anchorView.getX());
        if (Tools.isPad(parentViewGroup.getContext())) {
            // On tablets the view sits one view height above the anchor's top in its parent, moved
            // down 10dp.
            contentView.setY(anchorView.getY() - contentView.getHeight() + KeyBoardUtil.dp2px(parentViewGroup.getContext(), 10));
        } else {
            // On phones it uses the screen y. Example: anchor y 600, height 40 and 8dp at density
            // 2 (16 px) gives 600 - 60 + 16 = 556.
            contentView.setY(anchor[1] - contentView.getHeight() * 3 / 2 + KeyBoardUtil.dp2px(parentViewGroup.getContext(), 8));
        }

        // If the computed spot ends up below the anchor's top, the view stays attached but hidden.
        if (contentView.getY() > anchorView.getY()) {
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }

        isShow = true;
        isFirstShow = false;
    }

    /**
     * Detaches the view but keeps it, so a later show works without another initPop.
     */
    public void releaseView() {
        if (contentView != null && contentView.getParent() != null) {
            contentView.setVisibility(View.GONE);
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        isShow = false;
    }

}
