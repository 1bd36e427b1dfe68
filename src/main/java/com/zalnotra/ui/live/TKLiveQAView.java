/*
 * A two-tab question panel: it inflates its layout, fills a list of question fragments chosen by
 * the current user's role in the room, and shows them in a ViewPager whose pages line up with the
 * two tab headers. Tab taps move the pager and page swipes update the headers, both through
 * setTabStatus, which also clears the red dot on the tab being viewed and broadcasts a hide action
 * once both dots are gone. The fragments are handed this view, and setTabPositionCount and
 * setTabPositionDot are the public hooks for updating the count after each title and the
 * new-content dots.
 */
package com.zalnotra.ui.live;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnotra.R;
import com.zalnotra.ui.live.fragment.TKMyQuestionFragment;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;

public class TKLiveQAView extends LinearLayout implements View.OnClickListener {
    /**
     * Index of the page now shown, written only in onPageSelected; setTabPositionDot reads it to
     * decide which tab may get a dot.
     */
    private int mCurrentPosition = 0;
    private Context mContext;
    private ViewPager mViewPager;
    private RelativeLayout mMyQaRl, mPublishedQaRl;
    private TextView mMyQaTv, mPublishedQaTv;
    private ImageView mMyQaIv, mPublishedQaIv;
    private List<Fragment> fragmentList;
    /**
     * These defaults are replaced in initData by the qa_sub_title array, which must hold at least
     * two entries because indices 0 and 1 are read there and in setTabPositionCount.
     */
    private String[] titleArr = {"我的", "已公布"};
    private LinearLayout mLiveQaLl;

    public TKLiveQAView(Context context) {
        this(context, null);
    }

    public TKLiveQAView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TKLiveQAView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        // The order matters: initData needs the views found by initView, and initListener's
        // adapter reads the fragment list built by initData.
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        View.inflate(mContext, R.layout.tk_layout_live_qa, this);
        mViewPager = findViewById(R.id.viewpager_live_qa);
        mMyQaRl = findViewById(R.id.rl_my_qa);
        mPublishedQaRl = findViewById(R.id.rl_published_qa);
        mMyQaTv = findViewById(R.id.tv_my_qa);
        mPublishedQaTv = findViewById(R.id.tv_published_qa);
        mMyQaIv = findViewById(R.id.iv_my_qa);
        mPublishedQaIv = findViewById(R.id.iv_published_qa);
        mLiveQaLl = findViewById(R.id.ll_live_qa);
    }


    private void initData() {
        titleArr = mContext.getResources().getStringArray(R.array.qa_sub_title);

        mMyQaTv.setText(titleArr[0]);
        mPublishedQaTv.setText(titleArr[1]);
        // Marks the first tab selected before any page exists; if both dot images start out GONE
        // in the layout, this call also sends the hide broadcast.
        setTabStatus(0);

        fragmentList = new ArrayList<>();
        // 角色 98、6 显示“我的/已公布”两个页签，角色 4 只显示全部问题
        if (TKRoomManager.getInstance().getMySelf().role == 98 || TKRoomManager.getInstance().getMySelf().role == 6) {
            // Page 0 is the "my questions" list and page 1 the published list, matching tab
            // indices 0 and 1 used by onClick and setTabStatus.
            fragmentList.add(TKMyQuestionFragment.newInstance("type_my_question", this));
            fragmentList.add(TKMyQuestionFragment.newInstance("type_published_question", this));
            mLiveQaLl.setVisibility(VISIBLE);
        } else if (TKRoomManager.getInstance().getMySelf().role == 4) {
            // This single fragment gets null instead of this view, and the tab bar is hidden; for
            // a role other than 98, 6 or 4 the list stays empty and the pager has no pages.
            fragmentList.add(TKMyQuestionFragment.newInstance("type_all_question", null));
            mLiveQaLl.setVisibility(GONE);
        }
    }

    private void initListener() {
        mMyQaRl.setOnClickListener(this);
        mPublishedQaRl.setOnClickListener(this);

        // The context must be a FragmentActivity, otherwise this cast throws ClassCastException;
        // the adapter reads fragmentList live, so its size is the page count.
        mViewPager.setAdapter(new FragmentPagerAdapter(((FragmentActivity) mContext).getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Store the position before updating the tabs so later dot requests compare
                // against the page now on screen.
                mCurrentPosition = position;
                setTabStatus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 设置tab提示（没有内容不显示，有内容显示数量）
     */
    public void setTabPositionCount(String type, int dataListSize) {
        // Example: a size of 3 gives the title followed by " 3", while 0 gives the bare title; any
        // type other than "type_my_question" updates the second tab.
        String countStr = dataListSize == 0 ? "" : " " + dataListSize;
        if (type.equals("type_my_question")) {
            mMyQaTv.setText(titleArr[0] + countStr);
        } else {
            mPublishedQaTv.setText(titleArr[1] + countStr);
        }
    }

    /**
     * 设置tab红点提示（只有tab位置一致不显示）
     */
    public void setTabPositionDot(String type) {
        // The dot on the visible tab is always hidden and only the other tab's dot can be shown;
        // e.g. on page 1 a "type_my_question" update hides the second dot and shows the first.
        if (mCurrentPosition == 0) {
            mMyQaIv.setVisibility(GONE);
            if (type.equals("type_published_question")) {
                mPublishedQaIv.setVisibility(VISIBLE);
            }
        } else {
            mPublishedQaIv.setVisibility(GONE);
            if (type.equals("type_my_question")) {
                mMyQaIv.setVisibility(VISIBLE);
            }
        }

        // The show broadcast goes out on every call, even when no dot was made visible.
        Intent mIntent = new Intent("com.velmeren.plus.live.dot.show");
        mContext.sendBroadcast(mIntent);
    }

    @Override
    public void onClick(View v) {
        // Only the two tab layouts are registered, so any other id here means the published tab.
        if (v.getId() == R.id.rl_my_qa) {
            mViewPager.setCurrentItem(0);
            setTabStatus(0);
        } else {
            mViewPager.setCurrentItem(1);
            setTabStatus(1);
        }
    }

    /**
     * 设置tab状态
     */
    private void setTabStatus(int position) {
        mMyQaRl.setSelected(position == 0);
        mPublishedQaRl.setSelected(position == 1);

        // Selecting a tab counts as seeing its new content, so its dot is cleared.
        if (mMyQaIv.getVisibility() == VISIBLE && position == 0) {
            mMyQaIv.setVisibility(GONE);
        }
        if (mPublishedQaIv.getVisibility() == VISIBLE && position == 1) {
            mPublishedQaIv.setVisibility(GONE);
        }

        // The hide broadcast pairs with the show broadcast in setTabPositionDot and is sent only
        // when neither tab still has a dot.
        if (mPublishedQaIv.getVisibility() == GONE && mMyQaIv.getVisibility() == GONE) {
            Intent mIntent = new Intent("com.velmeren.plus.live.dot.hide");
            mContext.sendBroadcast(mIntent);
        }
    }
}
