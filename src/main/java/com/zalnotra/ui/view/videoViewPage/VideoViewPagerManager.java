/*
 * Spreads video tiles across the pages of a ViewPager, up to six per page, and plays video only
 * for the tiles on the page being shown. A single instance keeps the page counters in PageNummap,
 * the adapter's per-page layouts and the list of items. addView places each tile in the first page
 * with a free slot and adds a matching placeholder image. removeVideo clears that slot and every
 * later one, then adds the following items again. setOpenViewPager(true) must come before
 * initVideoViewPager, and initVideoViewPager must run before any add, remove or play call, because
 * those use the adapter it creates.
 */
package com.zalnotra.ui.view.videoViewPage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.ui.activity.TKBaseActivity;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.utils.DoubleShotUtils;
import com.zalnotra.viewutils.OnetoManyLayoutUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;

/**
 * Of the page-change callbacks, only onPageSelected does any work: it moves playback from the old
 * page's tiles to the new page's tiles and updates the indicator images.
 */
public class VideoViewPagerManager implements ViewPager.OnPageChangeListener {
    /**
     * Set to null by onDestory, so the next getInstance call builds a fresh manager with every
     * field back at its default.
     */
    private static VideoViewPagerManager mInstance;
    /**
     * Tiles per page. onPageSelected hard-codes the same 6 when it works out page index ranges.
     */
    public static final int pageNumber = 6;

    public static final String PAGER_KEY = "PAGER_KEY";
    public static final String PLACEHOLDER_KEY = "PLACEHOLDER_KEY";
    public static final String PAGER_NUM_KEY = "PAGER_NUM_KEY";
    private VideoViewPagerAdapater videoViewPagerAdapater;
    private ArrayList<VideoItemToMany> mlist;
    /**
     * The key is PAGER_NUM_KEY plus a page index. The value is PAGER_NUM_KEY plus the last slot
     * number given out on that page, or an empty string when no slot is taken. For example, after
     * three tiles on page 0, "PAGER_NUM_KEY0" maps to "PAGER_NUM_KEY2".
     */
    private HashMap<String, String> PageNummap = new HashMap<>();
    private LinearLayout rl_banner_dian;
    /**
     * Index of the page whose tiles are playing. Only onPageSelected changes it. addView and
     * onPlayVideo compare page indexes against it.
     */
    private int mCurrent = 0;
    private Context mContext;
    /**
     * Width and height parts of the tile aspect ratio. onMeasureView and onCreateDian divide by
     * wid_ratio, so it must not be zero.
     */
    private int wid_ratio;
    private int hid_ratio;
    private int toolBarHeight;

    private ViewPager mViewPager;
    private int allMargin;
    private int stuWidth;
    /**
     * Spacing used only in phone layouts. onMeasureView sets it, and the placement code subtracts
     * it from tile sizes and offsets.
     */
    private int stuHeight, marginNewHid,marginNewWid;
    /**
     * When false, initVideoViewPager builds nothing and notifyViewPagerAdapter returns at once.
     */
    private boolean isOpenViewPager = false;

    public ArrayList<VideoItemToMany> getMlist() {
        return mlist;
    }

    public int getmCurrent() {
        return mCurrent;
    }

    public int getStuWidth() {
        return stuWidth;
    }

    public boolean isOpenViewPagerSelf() {
        return isOpenViewPager;
    }

    /**
     * On a tablet, this returns false only when the list fits on one page and the activity's
     * mLayoutState is 5 or 6. In every other case it returns the stored flag. The page limit is 7
     * when the first item has role 0 and either has a non-empty tk_maincamera or an empty
     * tk_vicecamera; otherwise it is 6. Example: 7 items, the first with role 0 and a main camera,
     * gives 7 <= 7. With layout state 5, the result is false.
     */
    public boolean isOpenViewPager() {
        if (mContext != null && Tools.isPad(mContext)) {
            if (videoItemToManies.size() <= (videoItemToManies.size() > 0 && videoItemToManies.get(0).role == 0&&(!TextUtils.isEmpty(videoItemToManies.get(0).tk_maincamera)||TextUtils.isEmpty(videoItemToManies.get(0).tk_vicecamera)) ? (pageNumber+1) : pageNumber)) {
                if (((TKBaseActivity) mContext).mLayoutState != 5 && ((TKBaseActivity) mContext).mLayoutState != 6) {
                    return isOpenViewPager;
                }
                return false;
            }
        }
        return isOpenViewPager;
    }
    /**
     * Runs the same fit test on a length supplied by the caller and skips the tablet check.
     * mContext must therefore already be set to a TKBaseActivity, or the cast fails.
     */
    public boolean isOpenViewpagerUserleft(int length,VideoItemToMany videoItemToMany) {
        if (length <= (videoItemToManies.size() > 0 && videoItemToManies.get(0).role == 0&&(!TextUtils.isEmpty(videoItemToManies.get(0).tk_maincamera)||TextUtils.isEmpty(videoItemToManies.get(0).tk_vicecamera)) ? (pageNumber+1) : pageNumber)) {
            if (((TKBaseActivity) mContext).mLayoutState != 5 && ((TKBaseActivity) mContext).mLayoutState != 6) {
                return isOpenViewPager;
            }
            return false;
        }
        return isOpenViewPager;
    }
    /**
     * Asks whether the list would still fit on one page after one more item is added, by testing
     * size + 1 against the same limit.
     */
    public boolean isOpenViewpagerAdd() {
        if (mContext != null && Tools.isPad(mContext)) {
            if (videoItemToManies.size() + 1 <= (videoItemToManies.size() > 0 && videoItemToManies.get(0).role == 0&&(!TextUtils.isEmpty(videoItemToManies.get(0).tk_maincamera)||TextUtils.isEmpty(videoItemToManies.get(0).tk_vicecamera)) ? (pageNumber+1) : pageNumber)) {
                if (((TKBaseActivity) mContext).mLayoutState != 5 && ((TKBaseActivity) mContext).mLayoutState != 6) {
                    return isOpenViewPager;
                }
                return false;
            }
        }
        return isOpenViewPager;

    }

    /**
     * Same test as isOpenViewPager(), but it uses the layout state passed in instead of reading it
     * from the activity.
     */
    public boolean isOpenViewPager(int mLayoutState) {
        if (mContext != null && Tools.isPad(mContext)) {
            if (videoItemToManies.size() <= (videoItemToManies.size() > 0 && videoItemToManies.get(0).role == 0&&(!TextUtils.isEmpty(videoItemToManies.get(0).tk_maincamera)||TextUtils.isEmpty(videoItemToManies.get(0).tk_vicecamera))  ? (pageNumber+1) : pageNumber)) {
                if (mLayoutState != 5 && mLayoutState != 6) {
                    return isOpenViewPager;
                }
                return false;
            }
        }
        return isOpenViewPager;
    }

    /**
     * Applies exactly the same test as isOpenViewPager().
     */
    public boolean isOpenViewPagerTopDown() {
        if (mContext != null && Tools.isPad(mContext)) {
            if (videoItemToManies.size() <= (videoItemToManies.size() > 0 && videoItemToManies.get(0).role == 0&&(!TextUtils.isEmpty(videoItemToManies.get(0).tk_maincamera)||TextUtils.isEmpty(videoItemToManies.get(0).tk_vicecamera))  ? (pageNumber+1) : pageNumber)) {
                if (((TKBaseActivity) mContext).mLayoutState != 5 && ((TKBaseActivity) mContext).mLayoutState != 6) {
                    return isOpenViewPager;
                }
                return false;
            }
        }
        return isOpenViewPager;
    }

    public void setOpenViewPager(boolean openViewPager) {
        isOpenViewPager = openViewPager;
    }

    /**
     * The context must be a TKBaseActivity, because allMargin is read from it even when paging is
     * off. The ratios and toolBarHeight are stored before onMeasureView runs, since the tile sizes
     * are computed from them.
     */
    public void initVideoViewPager(Context context, ViewPager viewPager, LinearLayout rl_banner_dian, ArrayList<VideoItemToMany> list, int wid_ratio, int hid_ratio, int toolBarHeight) {
        this.mContext = context;
        this.allMargin = ((TKBaseActivity) mContext).allMargin;
        if (isOpenViewPager) {
            videoViewPagerAdapater = new VideoViewPagerAdapater(context, list);
            this.mlist = list;
            this.wid_ratio = wid_ratio;
            this.rl_banner_dian = rl_banner_dian;
            this.hid_ratio = hid_ratio;
            this.toolBarHeight = toolBarHeight;
            onMeasureView();
            this.mViewPager = viewPager;
            // Keeps pageNumber - 2 = 4 pages on each side of the current one alive, so their
            // layouts stay in the adapter's maps while the user pages.
            viewPager.setOffscreenPageLimit(pageNumber-2);
            viewPager.setAdapter(videoViewPagerAdapater);
            viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * Computes the cell size (stuWidth by stuHeight) used for tile and placeholder layout. Tablet
     * example: screen width 2000 and allMargin 10 give an inner width of 1980. Removing a quarter
     * leaves 1485, and 1485 / 6 gives stuWidth 247. With a 4:3 ratio, stuHeight = (227 * 3 / 4) +
     * 20 = 190.
     */
    public void onMeasureView() {
        if (Tools.isPad(mContext)) {
            if (((TKBaseActivity) mContext).mLayoutState != 5&&((TKBaseActivity) mContext).mLayoutState != 6) {
                stuWidth = (ScreenScale.getScreenWidth() - allMargin * 2 - (ScreenScale.getScreenWidth() - allMargin * 2) / 4) / pageNumber;
                stuHeight = ((stuWidth - allMargin * 2) * hid_ratio / wid_ratio + allMargin * 2);
            } else {
                int itemWidth = (int) ((ScreenScale.getScreenHeight() - toolBarHeight - allMargin * 6) / 5.5) * wid_ratio / hid_ratio;
                stuWidth = (ScreenScale.getScreenWidth() - allMargin * 2 - (ScreenScale.getScreenWidth() - allMargin * 2) / 4) / pageNumber;
                stuHeight = ((stuWidth - allMargin * 2) * hid_ratio / wid_ratio + allMargin * 2);
            }
        } else {
            // marginNewWid is 8 when allMargin is at least 9, 0 when allMargin is 0, and 4
            // otherwise. marginNewHid is 6 when marginNewWid is 8, and 3 otherwise.
            marginNewWid = allMargin/3 >=3?8: (allMargin == 0? 0:4);
            marginNewHid = marginNewWid==8?6: 3;
            // Phone grid with three columns. Example: screen height 1080, toolbar 80 and allMargin
            // 9 give wid = 500 - 18 - 18 = 464. Then stuWid = 154 * 4 = 616, stuWidth = (616 + 8)
            // / 3 = 208, and at 4:3, stuHeight = 200 * 3 / 4 + 6 = 156.
            int wid=(ScreenScale.getScreenHeight() - ((TKBaseActivity) mContext).toolBarHeight)/2-allMargin*2;
            wid=wid-allMargin*2;
            int stuWid = ((wid/(3))*4) +allMargin*2;
            stuWid = stuWid-allMargin*2;
            stuWidth = (stuWid+marginNewWid)/3;
            stuHeight = (((stuWidth-marginNewWid)) * hid_ratio / wid_ratio + marginNewHid);//手机要一直长宽比保障才可以！
        }
    }

    /**
     * Compares the page count for the current mlist size with the count for mListSize. Each count
     * is a rounded-up division by pageNumber, with a minimum of 1. Example: 6 items gives 1 page
     * and 7 gives 2. The adapter and the indicators are refreshed only when the count changes.
     */
    public void notifyViewPagerAdapter(int mListSize) {
        // Every method that changes pages shares this class-wide lock. The lock is reentrant, so
        // onReAdddAllView and removeVideo can call addView while holding it.
        synchronized (VideoViewPagerManager.class) {
            if (!isOpenViewPager) {
                return;
            }
            if (videoViewPagerAdapater != null) {
                int oldSize = mlist.size() > pageNumber ? (mlist.size() % pageNumber == 0 ? (mlist.size() / pageNumber) : (mlist.size() / pageNumber + 1)) : 1;
                int newSize = mListSize > pageNumber ? (mListSize % pageNumber == 0 ? mListSize / pageNumber : (1 + mListSize / pageNumber)) : 1;
                if (oldSize != newSize) {
                    if (oldSize < newSize) {
                        // On growth, the key oldSize is the index of the first new page. Any
                        // layouts cached under that index are dropped before the adapter
                        // refreshes, so the page is built again.
                        videoViewPagerAdapater.getVideoRootMap().remove(oldSize + PAGER_KEY);
                        videoViewPagerAdapater.getVideoMap().remove(oldSize + PAGER_KEY);
                        videoViewPagerAdapater.getPlaceRootMap().remove(oldSize + PLACEHOLDER_KEY);
                    }
                    videoViewPagerAdapater.notifyDataSetChanged();
                    onCreateDian();
                }
            }
        }

    }

    /**
     * Finds the page whose video layout is the direct parent of parent. If that page is the
     * current one, it plays peerid into sf_video; otherwise it stops peerId. It returns after the
     * first page that matches.
     */
    public void onPlayVideo(String peerid, RelativeLayout parent, String peerId, SurfaceViewRenderer sf_video) {
        // The adapter must exist, meaning initVideoViewPager ran with paging enabled; otherwise
        // this loop throws.
        for (int i = 0; i < videoViewPagerAdapater.getCount(); i++) {
            RelativeLayout mRootLayout = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
            if (mRootLayout != null) {
                if (mRootLayout == parent.getParent()) {
                    if (i == mCurrent) {
                        TKRoomManager.getInstance().playVideo(peerid, sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                    } else {
                        TKRoomManager.getInstance().unPlayVideo(peerId);
                    }
                    return;
                } else {
                    if (mRootLayout == parent.getParent() && i == videoViewPagerAdapater.getCount() - 1) {
                        TKRoomManager.getInstance().unPlayVideo(peerId);
                    }
                }
            }
        }
    }

    /**
     * Used only by the isOpen* checks. setVideoViewList replaces the reference without copying the
     * list.
     */
    private ArrayList<VideoItemToMany> videoItemToManies = new ArrayList<>();

    public void setVideoViewList(ArrayList<VideoItemToMany> videoViewList) {
        videoItemToManies = videoViewList;
    }

    /**
     * First-fit placement. Pages are walked in order, and the item goes into the first page that
     * has both a free child slot and a free slot number. The slot number is the page counter plus
     * one, or 0 on an empty counter. A placeholder is always added, but only items in the defult
     * state are attached as tiles. If no page accepts the item, nothing is placed.
     */
    public void addView(VideoItemToMany videoItemToMany) {
        synchronized (VideoViewPagerManager.class) {
            // A View can have only one parent, and RelativeLayout.addView throws if the view is
            // still attached elsewhere. That is why a tile about to be attached is detached first.
            if (videoItemToMany.videoState == VideoItemToMany.VideoState.defult)
                TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(videoItemToMany.parent);

            for (int i = 0; i < videoViewPagerAdapater.getCount(); i++) {
                RelativeLayout mRootLayout = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
                RelativeLayout placeRootLayout = videoViewPagerAdapater.getPlaceRootMap().get(i + PLACEHOLDER_KEY);
                // The ViewPager has not built this page yet. instantiateItem forces it, so the map
                // lookups below return layouts.
                if (mRootLayout == null) {
                    videoViewPagerAdapater.instantiateItem(mViewPager, i);
                    mRootLayout = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
                    placeRootLayout = videoViewPagerAdapater.getPlaceRootMap().get(i + PLACEHOLDER_KEY);
                    videoViewPagerAdapater.notifyDataSetChanged();
                }
                // Both tests are needed because items that are not in the defult state use up a
                // slot number without adding a child. Example: 4 tiles plus 2 placeholder-only
                // items leave 4 children but a counter of 5, so the next item goes to page 1.
                if (mRootLayout.getChildCount() < pageNumber) {
                    String PageNumString = PageNummap.get(PAGER_NUM_KEY + i);
                    if ((TextUtils.isEmpty(PageNumString) || Integer.parseInt(PageNumString.substring(PAGER_NUM_KEY.length())) != pageNumber - 1)) {
                        String peerId = videoItemToMany.peerid;
                        String screen = null;
                        // A peer id containing ':' is split. The part before the colon is the
                        // user, and the rest is passed as the extra argument to playVideo and
                        // unPlayVideo.
                        if (peerId.contains(":")) {
                            peerId = videoItemToMany.peerid.substring(0, videoItemToMany.peerid.indexOf(":"));
                            screen = videoItemToMany.peerid.substring(videoItemToMany.peerid.indexOf(":") + 1, videoItemToMany.peerid.length());
                        }

                        // When neither the local user nor the item has role 0, and the tile's
                        // activity has isAudioIsolation set, a local user with role 2 stops this
                        // peer's audio. The tile's context must be a OneToManyActivity.
                        if (TKRoomManager.getInstance().getMySelf().role != 0 && videoItemToMany.role != 0) {
                            if (((OneToManyActivity) videoItemToMany.parent.getContext()).isAudioIsolation) {
                                RoomUser roomUser = TKRoomManager.getInstance().getMySelf();
                                if (roomUser != null && roomUser.role == 2) {
                                    TKRoomManager.getInstance().unPlayAudio(peerId);
                                }
                            }
                        }
                        // Only tiles on the current page render video. onPageSelected plays and
                        // stops them as the user changes pages.
                        if (i != mCurrent) {
                            TKRoomManager.getInstance().unPlayVideo(peerId, screen);
                        } else {
                            if (TextUtils.isEmpty(screen)) {
                                TKRoomManager.getInstance().playVideo(peerId, videoItemToMany.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                            } else {
                                TKRoomManager.getInstance().playVideo(peerId, videoItemToMany.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, screen);
                            }
                        }
                        // removeVideo later reads page and number from the item. The parent's tag
                        // holds the number so that removeVideo can compare tiles against the
                        // removed slot.
                        videoItemToMany.page = i;
                        if (!TextUtils.isEmpty(PageNumString)) {
                            videoItemToMany.number = Integer.parseInt(PageNumString.substring(PAGER_NUM_KEY.length())) + 1;
                        } else {
                            videoItemToMany.number = 0;
                        }
                        videoItemToMany.parent.setTag(videoItemToMany.number);

                        /**
                         * 占位
                         */
                        ImageView view = new ImageView(mContext);
                        view.setScaleType(ImageView.ScaleType.CENTER);
                        view.setBackgroundResource(Tools.isPad(mContext) ? R.drawable.bg_corners : R.drawable.tk_bg_corners10);
                        // The placeholder is added before its layout params are read, because
                        // RelativeLayout.addView is what gives a new view its
                        // RelativeLayout.LayoutParams. Before that, getLayoutParams is null and
                        // the cast below would fail.
                        placeRootLayout.addView(view);
                        view.setVisibility(View.GONE);
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        RelativeLayout.LayoutParams Rlayoutparam = (RelativeLayout.LayoutParams) layoutParams;
                        // The placeholder is the cell minus margins: 2 * allMargin on tablets,
                        // marginNewWid and marginNewHid on phones.
                        Rlayoutparam.width = stuWidth-(Tools.isPad(mContext) ? allMargin * 2:marginNewWid);
                        Rlayoutparam.height = (stuHeight) - (Tools.isPad(mContext) ? allMargin * 2:marginNewHid);
                        // Tablets use a single row, so left = allMargin + stuWidth * number.
                        // Phones use column number % 3 and row number / 3. Example: phone slot 4
                        // is column 1, row 1.
                        Rlayoutparam.leftMargin = allMargin + stuWidth*(Tools.isPad(mContext) ? videoItemToMany.number:videoItemToMany.number%3);
                        Rlayoutparam.topMargin = (Tools.isPad(mContext)?(allMargin + 0):((((stuWidth-marginNewWid) * hid_ratio / wid_ratio + marginNewHid) * (videoItemToMany.number / 3)))) + (marginNewHid/2);
                        view.setPadding(10, 10, 10, 10);
                        view.setLayoutParams(Rlayoutparam);
                        // Advances the page counter to the slot just assigned, so the next addView
                        // on this page gets the next number.
                        PageNummap.put(PAGER_NUM_KEY + i, PAGER_NUM_KEY + videoItemToMany.number);

                        /**
                         * 加载视频部分
                         */

                        if (videoItemToMany.videoState != VideoItemToMany.VideoState.defult) {
                            // Items not in the defult state show only the visible placeholder.
                            // Their view is never attached here.
                            view.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Attaches the tile and sizes it through OnetoManyLayoutUtil, which gets
                        // both the cell size and the inner placeholder size.
                        mRootLayout.addView(videoItemToMany.parent);
                        OnetoManyLayoutUtil.videoLayout(mContext, videoItemToMany, stuWidth, stuHeight, Rlayoutparam.width, Rlayoutparam.height);
                        //判断业务逻辑，视频放在那个位置
                        RelativeLayout.LayoutParams updateLayoutParameters = (RelativeLayout.LayoutParams) videoItemToMany.parent.getLayoutParams();
                        // Phone example: slot 4 with stuWidth 208, allMargin 9 and marginNewWid 8
                        // gives left = 208 + 9 - 4 = 213 and top = 156 * 1 = 156. Tablet tiles sit
                        // on one row with top 0.
                        updateLayoutParameters.leftMargin = Tools.isPad(mContext) ? stuWidth * videoItemToMany.number : stuWidth * (videoItemToMany.number % 3) + allMargin - marginNewWid/2;
                        updateLayoutParameters.topMargin =Tools.isPad(mContext) ? 0 : (stuHeight) * (videoItemToMany.number / 3);
                        videoItemToMany.parent.setLayoutParams(updateLayoutParameters);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears all page counters and empties every built page. Tiles are moved into rel_students, or
     * simply detached when it is null, and all placeholders are dropped. A page that has a video
     * layout is expected to have a placeholder layout too.
     */
    public void onRemoveAllView(RelativeLayout rel_students) {
        synchronized (VideoViewPagerManager.class) {
            PageNummap.clear();
            for (int i = 0; i < videoViewPagerAdapater.getCount(); i++) {
                RelativeLayout mRootLayout = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
                if (mRootLayout != null) {
                    int childCount = mRootLayout.getChildCount();
                    for (int childIndex = 0; childIndex < childCount; childIndex++) {
                        // Always takes index 0, because each removal shifts the remaining children
                        // down by one.
                        View view = mRootLayout.getChildAt(0);
                        mRootLayout.removeView(view);
                        if (null != rel_students) {
                            rel_students.addView(view);
                        }
                    }
                    RelativeLayout pageholder=videoViewPagerAdapater.getPlaceRootMap().get(i + PLACEHOLDER_KEY);
                    pageholder.removeAllViews();
                }
            }
        }
    }

    /**
     * 重新布局视频放置的顺序
     */
    public void onReAdddAllView() {
        // Clears every counter, tile and placeholder, then adds each mlist item again through
        // first-fit addView. Slot numbers are therefore reassigned 0, 1, 2... in list order. If
        // the adapter does not exist yet, only the counters are cleared.
        synchronized (VideoViewPagerManager.class) {
            PageNummap.clear();
            if (videoViewPagerAdapater == null) {
                return;
            }
            for (int i = 0; i < videoViewPagerAdapater.getCount(); i++) {
                RelativeLayout mRootLayout = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
                if (mRootLayout != null) {
                    mRootLayout.removeAllViews();
                }
                RelativeLayout placeRootLayout = videoViewPagerAdapater.getPlaceRootMap().get(i + PLACEHOLDER_KEY);
                if (placeRootLayout != null) {
                    placeRootLayout.removeAllViews();
                }
            }
            for (int i = 0; i < mlist.size(); i++) {
                addView(mlist.get(i));
            }
        }
    }

    /**
     * Places an item on a given page at the slot number it already holds, without reading or
     * updating PageNummap. Nothing happens if that page's layout has not been built, or if the
     * page already has pageNumber children.
     */
    public void addView(final VideoItemToMany videoItemToMany, int page, int videoIndex) {
        synchronized (VideoViewPagerManager.class) {
            final RelativeLayout mRootLayout = videoViewPagerAdapater.getVideoMap().get(page + PAGER_KEY);
            RelativeLayout placeRootLayout = videoViewPagerAdapater.getPlaceRootMap().get(page + PLACEHOLDER_KEY);
            if (mRootLayout == null) {
                return;
            }
            if (mRootLayout.getChildCount() < pageNumber) {
                // Attaching is posted to the page's message queue. It happens only for items in
                // the defult state, when the layout state is neither 2 nor 3, isOpenViewPager()
                // holds, and the tile currently has a parent.
                mRootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoItemToMany.videoState == VideoItemToMany.VideoState.defult) {
                            if(((TKBaseActivity) mContext).mLayoutState != 3
                                    && ((TKBaseActivity) mContext).mLayoutState != 2) {
                                if(isOpenViewPager()&&videoItemToMany.parent.getParent()!=null){
                                    TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(videoItemToMany.parent);
                                    mRootLayout.addView(videoItemToMany.parent);
                                }
                            }
                        }
                    }
                });

                String peerId = videoItemToMany.peerid;
                if (peerId.contains(":")) {
                    peerId = videoItemToMany.peerid.substring(0, videoItemToMany.peerid.indexOf(":"));
                }
                if (((OneToManyActivity) videoItemToMany.parent.getContext()).isAudioIsolation) {
                    RoomUser roomUser = TKRoomManager.getInstance().getMySelf();
                    if (roomUser.role == 2) {
                        TKRoomManager.getInstance().unPlayAudio(peerId);
                    }
                }
                // Hides the placeholder at videoIndex, because a real tile is about to cover that
                // slot.
                if (placeRootLayout.getChildAt(videoIndex) != null) {
                    placeRootLayout.getChildAt(videoIndex).setVisibility(View.GONE);
                }
                // Sizes and positions the tile the same way the first-fit addView does, computing
                // the inner size here instead of reading it from a placeholder.
                OnetoManyLayoutUtil.videoLayout(mContext, videoItemToMany,
                        stuWidth, stuHeight, stuWidth- (Tools.isPad(mContext) ? allMargin * 2:marginNewWid), stuHeight - (Tools.isPad(mContext) ? allMargin * 2:marginNewHid));
                //判断业务逻辑，视频放在那个位置
                RelativeLayout.LayoutParams updateLayoutParameters = (RelativeLayout.LayoutParams) videoItemToMany.parent.getLayoutParams();
                updateLayoutParameters.leftMargin = Tools.isPad(mContext) ? stuWidth * videoItemToMany.number : stuWidth * (videoItemToMany.number%3) + allMargin - marginNewWid/2;
                updateLayoutParameters.topMargin =Tools.isPad(mContext) ? 0 : (stuHeight) * (videoItemToMany.number / 3);
                videoItemToMany.parent.setLayoutParams(updateLayoutParameters);
            }
        }

    }


    /**
     * visible is a View visibility constant. A page or index that does not exist is silently
     * ignored.
     */
    public void onShowPlaceView(int page, int videoIndex, int visible) {
        RelativeLayout placeRootLayout = videoViewPagerAdapater.getPlaceRootMap().get(page + PLACEHOLDER_KEY);
        if (placeRootLayout != null) {
            if (placeRootLayout.getChildAt(videoIndex) != null) {
                placeRootLayout.getChildAt(videoIndex).setVisibility(visible);
            }
        }
    }

    /**
     * Works in two phases. First it removes tiles and placeholders from the item's slot onward and
     * from every later page. Then it takes the item out of mlist, updates the page count, and adds
     * each item after it again through first-fit addView.
     */
    public void removeVideo(VideoItemToMany item) {
        synchronized (VideoViewPagerManager.class) {
            /**
             * 这里是删除预计要退出的控件位置
             */
            //先处理底部的列表索引，再删除窗口
            Log.i("kevin", "123" + item.parent.getVisibility());
            // Rewinds the item's page counter, so the next addView on that page gets the freed
            // slot. Example: removing number 2 sets the counter to 1, so the next item placed
            // there gets 2.
            PageNummap.put(PAGER_NUM_KEY + item.page, PAGER_NUM_KEY + (item.number - 1));
            for (int i = item.page; i < videoViewPagerAdapater.getCount(); i++) {
                String replace_NUM_KEY = null;
                int placeId = 0;
                if (i != item.page) {
                    //下一页的所有位置都要刷新
                    replace_NUM_KEY = PAGER_NUM_KEY + i;
                    // Every later page has its counter emptied, so its slot numbering starts again
                    // from 0.
                    PageNummap.put(replace_NUM_KEY, "");
                    placeId = 0;
                } else {
                    //当前页刷新 后面的排序提前
                    placeId = item.number;
                }
                if (placeId == -1) {
                    return;
                }
                // After any removal, m is decremented so the same index is checked again once the
                // remaining children have shifted down.
                for (int m = 0; m < pageNumber; m++) {
                    RelativeLayout pageview = videoViewPagerAdapater.getVideoMap().get(i + PAGER_KEY);
                    RelativeLayout placeview = videoViewPagerAdapater.getPlaceRootMap().get(i + PLACEHOLDER_KEY);
                    if (pageview == null) continue;
                    // A child that is missing or has no tag has no slot number. Only its
                    // placeholder is removed: at the removed slot on the item's page, or at m on
                    // later pages.
                    if (pageview.getChildAt(m) == null||pageview.getChildAt(m).getTag() == null) {
                       //当窗口为空时候 没有刷新序号的窗口但有占位符
                        if (placeview.getChildAt(i == item.page ? placeId : m) == null) {
                            continue;
                        }
                        placeview.removeViewAt(i == item.page ? placeId : m);
                        m--;
                    } else {
                        //删除者之前的窗口
                        if (Integer.parseInt(pageview.getChildAt(m).getTag().toString()) < placeId) {
                            continue;
                        }
                        pageview.removeView(pageview.getChildAt(m));
                        if (placeview.getChildAt(i == item.page ? placeId : m) == null) {
                        } else {
                            placeview.removeViewAt(i == item.page ? placeId : m);
                        }
                        m--;
                    }
                }
            }
            // Page counts are taken before and after the item leaves mlist. Example: 7 items span
            // 2 pages, and removing one leaves 6 items on 1 page. The cached layouts under key 1,
            // the last page, are then dropped and the indicators rebuilt.
            int oldPageNumbers = (mlist.size() > pageNumber) ? (mlist.size() % pageNumber == 0 ? (mlist.size() / pageNumber) : (mlist.size() / pageNumber + 1)) : 1;
            // Taken before the removal, so afterwards it points at the item that followed. If the
            // item was not in mlist it is -1, the guard below skips it, and every item is added
            // again.
            int mIndex = mlist.indexOf(item);
            /*判断是否需要销毁VIEWPAGER 防止底部出现一个点*/
            mlist.remove(item);
            int newPageNumbers = (mlist.size() > pageNumber) ? (mlist.size() % pageNumber == 0 ? (mlist.size() / pageNumber) : (mlist.size() / pageNumber + 1)) : 1;

            if (newPageNumbers != oldPageNumbers) {
                if (newPageNumbers < oldPageNumbers) {
                    videoViewPagerAdapater.getVideoRootMap().remove(newPageNumbers + PAGER_KEY);
                    videoViewPagerAdapater.getVideoMap().remove(newPageNumbers + PAGER_KEY);
                    videoViewPagerAdapater.getPlaceRootMap().remove(newPageNumbers + PLACEHOLDER_KEY);
                }
                videoViewPagerAdapater.notifyDataSetChanged();
                onCreateDian();
            }

            if (mIndex < mlist.size()) {
                for (int m = mIndex; m < mlist.size(); m++) {
                    if(m>=0)
                    addView(mlist.get(m));
                }
            }
        }
    }

    //处理底部的点
    public void onCreateDian() {
        // One indicator image per page, and none when there is only one page. Extra images are
        // removed from the front and missing ones are added. Example: 13 items gives 3 pages, so 3
        // images.
        int mListSize = mlist.size() > pageNumber ? (mlist.size() % pageNumber == 0 ? (mlist.size() / pageNumber) : (mlist.size() / pageNumber + 1)) : 1;
        if (mListSize == 1) {
            mListSize = 0;
        }
        int banner = rl_banner_dian.getChildCount();
        if (banner > mListSize) {
            for (int j = 0; j < banner - mListSize; j++) {
                rl_banner_dian.removeView(rl_banner_dian.getChildAt(0));
            }
        } else {
            for (int j = 0; j < mListSize - banner; j++) {
                ImageView imageView = new ImageView(mContext);
                // Only an image added to an empty row gets the selected drawable. onPageSelected
                // sets the drawables again each time the page changes.
                imageView.setImageResource((rl_banner_dian.getChildCount() == 0) ? R.drawable.bg_9_fff_9 : R.drawable.bg_4_fff_9);
                rl_banner_dian.addView(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                if (((TKBaseActivity) mContext).mLayoutState != 5&&((TKBaseActivity) mContext).mLayoutState != 6) {
                    LinearLayout.LayoutParams LLlayout = new LinearLayout.LayoutParams(ScreenScale.getScaleValueByWidth(28), ScreenScale.getScaleValueByWidth(28));
                    // Places the images below the tile row: one tile height on tablets, two on
                    // phones, plus 5. Example: stuWidth 247 at 4:3 gives 185 + 5 = 190. In layout
                    // states 5 and 6 the images are 10 scaled units wide instead of 28.
                    LLlayout.topMargin = (Tools.isPad(mContext)?(stuWidth * hid_ratio / wid_ratio):(stuWidth * hid_ratio / wid_ratio * 2)) + 5;
                    imageView.setLayoutParams(LLlayout);
                } else {
                    LinearLayout.LayoutParams LLlayout = new LinearLayout.LayoutParams(ScreenScale.getScaleValueByWidth(10), ScreenScale.getScaleValueByWidth(10));
                    LLlayout.topMargin = (Tools.isPad(mContext)?(stuWidth * hid_ratio / wid_ratio):(stuWidth * hid_ratio / wid_ratio * 2)) + 5;
                    imageView.setLayoutParams(LLlayout);
                }
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * If the highest-indexed cached page root has not been measured yet, the adapter is notified
     * so the pages lay out again. This lookup assumes keys run from 0 to size - 1.
     */
    @Override
    public void onPageSelected(int position) {
        //ViewPager页面选中的时候调用这个方法
        if (videoViewPagerAdapater.getVideoRootMap().
                get((videoViewPagerAdapater.getVideoRootMap().size() - 1) + PAGER_KEY).getMeasuredWidth() == 0 ||
                videoViewPagerAdapater.getVideoRootMap().get((videoViewPagerAdapater.getVideoRootMap().size() - 1) + PAGER_KEY).getMeasuredHeight() == 0) {
            videoViewPagerAdapater.notifyDataSetChanged();
        }
        // Stops video for the defult-state items on the page being left, at indexes mCurrent * 6
        // up to the end of that page, clamped to the list size.
        int start = mCurrent * 6;
        int end = mlist.size() > (mCurrent + 1) * 6 ? ((mCurrent + 1) * 6) : mlist.size();
        for (int i = start; i < end; i++) {
            if (mlist.get(i).videoState == VideoItemToMany.VideoState.defult)
                TKRoomManager.getInstance().unPlayVideo(mlist.get(i).peerid,
                        DoubleShotUtils.getInstance().
                            getUserId(mlist.get(i),false));
        }
        mCurrent = position;
        // Example: with 8 items, moving from page 0 to page 1 stops items 0 to 5 and starts items
        // 6 and 7. A tile starts only if its user is found and has publish state 2 or 3.
        start = position * 6;
        end = mlist.size() > (mCurrent + 1) * 6 ? ((mCurrent + 1) * 6) : mlist.size();
        for (int i = start; i < end; i++) {
            if (mlist.get(i).videoState == VideoItemToMany.VideoState.defult) {
                String userId = mlist.get(i).peerid;
                // The user lookup uses the part before ':', but playVideo is given the full peer
                // id.
                if (userId.indexOf(":") != -1) {
                    userId = userId.substring(0,userId.indexOf(":"));
                }
                RoomUser roomUser = TKRoomManager.getInstance().getUser(userId);
                if (null != roomUser &&  (roomUser.getPublishState() == 2 || roomUser.getPublishState() == 3)) {
                    TKRoomManager.getInstance().
                            playVideo(mlist.get(i).peerid,
                                    mlist.get(i).sf_video,
                                    RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                }
            }

        }
        // Marks the image at the new position with the selected drawable and gives every other
        // image the unselected one.
        for (int i = 0; i < rl_banner_dian.getChildCount(); i++) {
            ((ImageView) (rl_banner_dian.getChildAt(i))).setImageResource(i == position ? R.drawable.bg_9_fff_9 : R.drawable.bg_4_fff_9);
        }
    }

    /**
     * No work is done here; the method exists only to complete the page-change interface.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Creates the manager on first use. The second null check inside the class lock keeps two
     * threads from each building one.
     */
    public static VideoViewPagerManager getInstance() {
        if (mInstance == null) {
            synchronized (VideoViewPagerManager.class) {
                if (mInstance == null) {
                    mInstance = new VideoViewPagerManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Throws if an instance already exists, so getInstance is the only way to obtain one.
     */
    private VideoViewPagerManager() {
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * mlist holds the list passed to initVideoViewPager, so that list object is itself emptied.
     * Setting mInstance to null makes the next getInstance return a new manager with paging off.
     */
    public void onDestory() {
        PageNummap.clear();
        if (mlist != null) {
            mlist.clear();
        }
        mlist = null;
        if (videoViewPagerAdapater != null) {
            videoViewPagerAdapater.onDestory();
        }
        videoViewPagerAdapater = null;
        mInstance = null;
    }

}
