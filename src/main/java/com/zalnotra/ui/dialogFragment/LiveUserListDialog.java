/*
 * Shows the room's member list in a borderless, non-dimming panel docked at the bottom right and
 * sized from the screen. onCreateView inflates and scales the layout, binds an adapter directly
 * over RoomSession.memberList, and hooks a click on a row's "more" icon to an overlay view laid
 * over the dialog window. onActivityCreated then adjusts the window attributes, which needs the
 * dialog already created. One instance is shared through getInstance, and onDestroyView drops the
 * view references so the next onCreateView rebuilds them.
 */
package com.zalnotra.ui.dialogFragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.adapter.BaseRecyclerViewAdapter;
import com.zalnotra.adapter.LiveUserListAdapter;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.view.LiveUserMoreLayoutView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.velmeren.room.TKRoomManager;

public class LiveUserListDialog extends DialogFragment implements  OnLoadMoreListener {
    /**
     * Volatile makes double-checked locking sound: a thread that reads a non-null value sees a
     * fully constructed instance.
     */
    private static volatile LiveUserListDialog mInstance;
    private TextView tvTitle;
    private EditText etSearchUser;
    private ImageView ivClearSearch;
    private TextView tvSearch;
    private SmartRefreshLayout srlUserList;
    private RecyclerView rvUserList;
    private LiveUserMoreLayoutView moreLayoutView;
    private LiveUserListAdapter userListAdapter;

    /**
     * Creates the dialog on the first call and returns that same object afterwards, so later shows
     * reuse one fragment whose views are rebuilt on each onCreateView.
     */
    public static LiveUserListDialog getInstance() {
        if (mInstance == null) {
            synchronized (LiveUserListDialog.class) {
                if (mInstance == null) {
                    mInstance = new LiveUserListDialog();
                }
            }
        }
        return mInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tk_fragment_live_user_list_dialog, container, false);
        ScreenScale.scaleView(view, LiveUserListDialog.class.getName());
        tvTitle = (TextView) view.findViewById(R.id.tv_userlists);
        etSearchUser = (EditText) view.findViewById(R.id.tk_et_userlist);
        ivClearSearch = view.findViewById(R.id.tk_iv_userlist_clear_search);
        tvSearch = view.findViewById(R.id.tv_userlist_search_commit);
        srlUserList = view.findViewById(R.id.tk_srl_user_list);
        rvUserList = view.findViewById(R.id.tk_rv_user_list);
        rvUserList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Reset here so that after a rebuild the overlay is created fresh on the new window, not
        // reused from the old one.
        moreLayoutView = null;

        // The adapter reads the shared member list itself, so the positions it reports index
        // straight into RoomSession.memberList below.
        userListAdapter = new LiveUserListAdapter(getActivity(), RoomSession.memberList, R.layout.tk_layout_live_user_item);
        userListAdapter.setmLayoutIds(R.layout.tk_layout_live_user_type_item);
        userListAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View v, int position) {
                // Only the "more" icon reacts; clicks on other views in a row are ignored.
                if (v.getId() == R.id.iv_student_more) {
                    // The first click adds the overlay to the dialog window at full size; later
                    // clicks only make it visible again, so no second copy is added.
                    if (moreLayoutView == null) {
                        Window window = getDialog().getWindow();
                        moreLayoutView = new LiveUserMoreLayoutView(getActivity());
                        window.addContentView(moreLayoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        moreLayoutView.setVisibility(View.VISIBLE);
                    }
                    moreLayoutView.setUser(RoomSession.memberList.get(position));
                }
            }
        });
        rvUserList.setAdapter(userListAdapter);
        srlUserList.setOnLoadMoreListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        getDialog().setCanceledOnTouchOutside(true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = 0.0f;
        // Width is 442/1024 of the screen width, e.g. 442 px on a 1024 px screen; multiplying
        // before dividing keeps integer precision.
        attributes.width = ScreenScale.getScreenWidth() * 442/1024;
        // Leaves a strip at the top: on a 1400 px wide screen, 1400/7 = 200, *3 = 600, /4 = 150,
        // *0.5 = 75, so the height is the screen height minus 75 px.
        attributes.height = ScreenScale.getScreenHeight() - (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
        // Touches outside the panel pass to the activity behind it, while the watch flag still
        // sends an outside-touch event to the dialog, which with cancel-on-touch-outside closes
        // it.
        attributes.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        attributes.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        window.setAttributes(attributes);
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared instance outlives its views, so these references are cleared to let the old
        // view tree be released.
        tvTitle = null;
        etSearchUser = null;
        ivClearSearch = null;
        tvSearch = null;
        srlUserList = null;
        rvUserList = null;
        moreLayoutView = null;
        userListAdapter = null;
    }

    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {

    }

}
