/*
 * Implements a draggable, collapsible page-turning toolbar for the shared whiteboard. It holds
 * previous and next arrows, a page counter that opens a page-number popup, and zoom, full-screen,
 * remark and screenshot buttons. Page state arrives through showPageInterface, which
 * onFinishInflate registers with SharePadMgr and WhiteBoradConfig, and through setAction; both
 * rewrite the counter and enable or disable buttons by the local user's role and permissions.
 * onTouchEvent takes taps and drags, routing taps to onClickListener and moving the bar by margins
 * inside its parent. The collapse arrow drives frame-by-frame animations that share
 * retractViewList, viewWidth, viewAnimleft and oldLeft with the drag and layout code.
 */
package com.zalnotra.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.bean.ShareDoc;
import com.talmeno.bean.ShowPageBean;
import com.zalnotra.room.RoomControler;
import com.talmeno.interfaces.ShowPageInterface;
import com.talmeno.manage.SharePadMgr;
import com.talmeno.manage.WBSession;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.utils.PPTRemarkUtil;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.PageNumsPopupWindow;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;
import com.zalnotra.utils.AliYunBuryingPoint;
import com.zalnotra.utils.SignalingStatusUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent must be a RelativeLayout, since getLayoutParams is cast to
 * RelativeLayout.LayoutParams throughout. The context must be an Activity, since the interface
 * callbacks cast it to run their work on the UI thread.
 */
public class PagesViewTemp extends LinearLayout {
    public ImageView iv_left;
    public ImageView iv_right;
    public TextView tv_nums;
    public ImageView page_iv_arrow, iv_full, iv_small, iv_large, iv_remark,iv_right_arrows;
    public ImageView page_iv_course_screenshots;
    public LinearLayout tk_page_ll_content;
    /**
     * File id of the last document applied by SetShowPage; it starts empty, and SetShowPage also
     * copes with it being null.
     */
    public String mFileId = "";
    private PageNumsPopupWindow mPageNumsPopupWindow;
    /**
     * Local copy of the current page state. The arrow and popup handlers edit its page and then
     * publish or apply it, so they do nothing until one of the interface callbacks has set it.
     */
    private ShowPageBean mShowPageBean;
    /**
     * When true, SetShowPage skips recomputing the bar width after it changes the zoom and
     * screenshot buttons.
     */
    private boolean isPage;
    /**
     * Mirrors the last setfull call; the full-screen button asks WhiteBoradManager for the
     * opposite of this value.
     */
    private boolean isFullScreen = false;
    /**
     * Tracks whether the remark button is in its pressed state, toggled only by the remark tap.
     */
    private boolean isShowRemark = false;
    private onPageViewClickLisitener onPageViewClickLisitener;

    public PagesViewTemp(Context context) {
        this(context, null);
    }

    public PagesViewTemp(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagesViewTemp(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * Kept for inflating the layout, creating the popup and the Activity cast that posts work to
     * the UI thread.
     */
    private Context mContext;

    /**
     * Builds the bar once its XML is inflated: children are looked up, the animation list created,
     * then the popup, the callback registration and the edge gap set up in that order.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated with attachToRoot true, so the layout's views become children of this bar and
        // the findViewById lookups below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.tk_item_pages, this, true);
        tk_page_ll_content = (LinearLayout) findViewById(R.id.tk_page_ll_content);
        iv_left = (ImageView) findViewById(R.id.page_iv_left);
        tv_nums = (TextView) findViewById(R.id.page_tv_nums);
        iv_right = (ImageView) findViewById(R.id.page_iv_right);
        page_iv_arrow = (ImageView) findViewById(R.id.page_iv_arrow);
        iv_large = (ImageView) findViewById(R.id.page_iv_large);
        iv_remark = (ImageView) findViewById(R.id.page_iv_remark);
        iv_small = (ImageView) findViewById(R.id.page_iv_small);
        iv_full = (ImageView) findViewById(R.id.page_iv_full_screen);
        iv_right_arrows = (ImageView) findViewById(R.id.iv_right_arrows);
        page_iv_course_screenshots = (ImageView) findViewById(R.id.page_iv_course_screenshots);

        // The list must exist before setonClick registers the callbacks, since SetShowPage and
        // setVisiblityremark read and change it.
        retractViewList = new ArrayList<>();

        initPop();

        // From here on SharePadMgr and WhiteBoradConfig can push page state into the bar.
        setonClick();

        initData();
    }

    /**
     * Edge gap in pixels kept between the bar and its parent's edges while dragging; also the
     * lowest left margin an expand falls back to.
     */
    int margin = 0;

    private void initData() {
        // The gap is the scaled value of 5 on a pad and of 4 otherwise.
        margin = com.talmeno.tools.ScreenScale.getScaleValueByWidth(Tools.isPad(mContext) ? 5 : 4);
    }

    /**
     * Only records the state and swaps the full-screen icon; no layout change happens here.
     */
    public void setfull(boolean isfull, boolean refresh) {
        isFullScreen = isfull;
        if (isfull) {
            iv_full.setImageResource(R.drawable.tk_icon_exit_screen_default);
        } else {
            iv_full.setImageResource(R.drawable.tk_wb_page_icon_full_screen_default);
        }

    }
    /**
     * Last value passed to setVisiblityremark, so a repeated call with the same value returns at
     * once.
     */
    private boolean remarkIsShow;
    /**
     * Buttons the collapse animation hides and the expand animation brings back. onStartAnim fills
     * it from the visible buttons when collapsing; SetShowPage and setVisiblityremark add or
     * remove the zoom, screenshot and remark buttons so the next expand shows the right set.
     */
    private List<View> retractViewList;
    /**
     * hideWidth2 is the net width SetShowPage's last button change added (positive) or removed
     * (negative), in steps of a scaled 46; hideWidth1 is the copy the posted runnable reads.
     */
    private int hideWidth1,hideWidth2;
    /**
     * True while the bar is retracted: the arrow handler passes the old value to onStartAnim and
     * then flips it, so the first tap collapses and the next expands.
     */
    private boolean isShow;
    /**
     * viewWidth is the full expanded width of the bar, measured on the first collapse and adjusted
     * as buttons come and go; expand frames cap the bar at it. viewAnimleft is half the width the
     * bar lost when collapsing and is reset to 0 once a button finishes expanding.
     */
    private int viewWidth, viewAnimleft;

    /**
     * With isShow false it collapses: it remembers the left margin, collects the currently visible
     * buttons and starts one self-reposting retract animation for each. With isShow true it starts
     * an expand animation for every remembered button. Both kinds of frame resize or shift this
     * bar as they run.
     */
    private void onStartAnim(boolean isShow, boolean anim) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        if (!isShow) {
            // oldLeft becomes the floor that onOpenViewAnim will not push the bar's left margin
            // below while it widens leftwards.
            oldLeft = params.leftMargin;
            iv_right_arrows.setImageResource(R.drawable.tk_pageview_open);
            retractViewList.clear();
            // Reset so the expand that follows can count its finished buttons against the list
            // size from zero.
            openViewCount= 0;

            /**记录总宽度**/
            if (viewWidth == 0) {
                viewWidth = getMeasuredWidth();
            }

            // Buttons are collected left to right in layout order, and only those currently
            // VISIBLE, so buttons already hidden stay hidden after an expand.
            if (tv_nums.getVisibility() == VISIBLE) {
                retractViewList.add(tv_nums);
            }
            if (page_iv_arrow.getVisibility() == VISIBLE) {
                retractViewList.add(page_iv_arrow);
            }
            if (iv_large.getVisibility() == VISIBLE) {
                retractViewList.add(iv_large);
            }
            if (iv_small.getVisibility() == VISIBLE) {
                retractViewList.add(iv_small);
            }
            if (iv_full.getVisibility() == VISIBLE) {
                retractViewList.add(iv_full);
            }
            if (page_iv_course_screenshots.getVisibility() == VISIBLE) {
                retractViewList.add(page_iv_course_screenshots);
            }
            if (iv_remark.getVisibility() == VISIBLE) {
                retractViewList.add(iv_remark);
            }

            for (View view : retractViewList) {
                onRetractViewAnim(view);
            }

            // After 300 ms the bar is shrunk to the content row's width and its left margin moved
            // by the row's left offset; viewAnimleft keeps half of the width taken off.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewAnimleft = (params.width - tk_page_ll_content.getWidth()) / 2;
                    params.width = tk_page_ll_content.getWidth();
                    params.leftMargin += tk_page_ll_content.getLeft();
                    setLayoutParams(params);
                }
            },300);
        } else {
            iv_right_arrows.setImageResource(R.drawable.tk_pageview_retract);
            for (View view : retractViewList) {
                onOpenViewAnim(view, anim);
            }
        }
    }
    /**
     * Counts buttons whose expand has finished; when it reaches retractViewList's size the bar is
     * forced to viewWidth.
     */
    private int openViewCount;

    /**
     * Runs one frame of a button's expand and reposts itself until the button is back in place. A
     * right margin of 0 means the button was hidden through its left margin, so that margin grows
     * back to its gap (a scaled 11 for tv_nums, 5 for page_iv_arrow, 20 for the rest). Otherwise
     * its negative right margin climbs back to 0. Each frame also widens the bar by the step,
     * capped at viewWidth.
     */
    private void onOpenViewAnim(final View view, final boolean anim) {

        if (view.getVisibility() != VISIBLE) {
            view.setVisibility(VISIBLE);
        }
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        int width = 0;
        // The positive distance includes the gap the button must end with; the negative one is
        // just its width.
        if (layoutParams.rightMargin == 0) {

            if (view == tv_nums) {
                width = view.getMeasuredWidth() + ScreenScale.getScaleValueByWidth(11);
            }else if(view == page_iv_arrow){
                width = view.getMeasuredWidth() + ScreenScale.getScaleValueByWidth(5);
            }else {
                width = view.getMeasuredWidth() + ScreenScale.getScaleValueByWidth(20);
            }

        } else {
            width = -view.getMeasuredWidth();
        }
        // The step lives in the view's tag. With anim true a step already there, such as one left
        // by the retract, is reused, else a sixth of the distance is taken; with anim false the
        // step is the whole distance, so the button lands in one frame and finishes on the next.
        // Example: a 60 px button with a 20 px gap gives distance 80 and step 13.
        if (view.getTag() == null || !anim) {
            view.setTag(Math.abs(anim ? width / 6 : width));
        }
        int x = (int) view.getTag();
        // Opacity rises by 0.15 per frame, capped at 1, so a fully faded button is opaque after
        // seven frames; without animation it jumps straight to 1.
        float alpha = view.getAlpha() + (anim ? (float) 0.15 : 1);
        view.setAlpha((alpha) > 1 ? 1 : alpha);
        // Left-margin case: add the step, never passing the gap, and clear any right margin.
        if (width > 0 && layoutParams.leftMargin != ScreenScale.getScaleValueByWidth(view == tv_nums ? 11 : (view == page_iv_arrow ? 5 : 20))) {
            layoutParams.leftMargin = layoutParams.leftMargin + x > ScreenScale.getScaleValueByWidth(view == tv_nums ? 11 : (view == page_iv_arrow ? 5 : 20)) ? ScreenScale.getScaleValueByWidth(view == tv_nums ? 11 : (view == page_iv_arrow ? 5 : 20)) : layoutParams.leftMargin + x;
            layoutParams.rightMargin = 0;
            view.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width += x;
            // The bar's left margin moves left by the step only while the result stays above
            // oldLeft, or above margin when oldLeft is at or below margin, so the bar widens
            // leftwards without passing where it started.
            params.leftMargin = (params.leftMargin - x) > (oldLeft <= margin ? margin : oldLeft) ? params.leftMargin - x : params.leftMargin;
            params.width = params.width > viewWidth ? viewWidth : params.width;
            setLayoutParams(params);
        } else if (width < 0 && (layoutParams.rightMargin != 0 && layoutParams.rightMargin < 0)) {

            // Right-margin case: the left margin is set straight to the gap while the right margin
            // climbs by the step, never above 0.
            layoutParams.leftMargin = ScreenScale.getScaleValueByWidth(view == tv_nums ? 11 : (view == page_iv_arrow ? 5 : 20));

            layoutParams.rightMargin = layoutParams.rightMargin + x > 0 ? 0 : layoutParams.rightMargin + x;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width += x;
            params.leftMargin = (params.leftMargin - x) > (oldLeft <= margin ? margin : oldLeft) ? params.leftMargin - x : params.leftMargin;
            params.width = params.width > viewWidth ? viewWidth : params.width;
            setLayoutParams(params);
            view.setLayoutParams(layoutParams);

        } else {
            // Neither margin still has to move, so this button is done: it is counted, the bar
            // gets a last step, and once every listed button is done the bar is set to viewWidth
            // and the content row laid out again on its next pass.
            openViewCount++;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.width += x;
            params.width = params.width > viewWidth ? viewWidth : params.width;

            if(openViewCount == retractViewList.size() && params.width != viewWidth){
                params.width = viewWidth;
                tk_page_ll_content.post(new Runnable() {
                    @Override
                    public void run() {
                        tk_page_ll_content.requestLayout();
                    }
                });

            }

            // Clearing viewAnimleft and the tag means the next collapse and expand start from
            // fresh values.
            viewAnimleft = 0;
            setLayoutParams(params);
            view.setTag(null);
            view.setLayoutParams(layoutParams);
            return;
        }
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        // Keeps the widening bar inside the parent by pulling its left margin back when its right
        // edge would pass the parent's width less margin. parentView is only set on the first
        // touch, so before that this check is skipped.
        if (parentView != null && params.leftMargin + margin + params.width > parentView.getMeasuredWidth() - margin) {
            params.leftMargin = parentView.getMeasuredWidth() - params.width - margin;
            setLayoutParams(params);
        }

        // The next frame runs on a later pass of the message loop, giving each frame a layout of
        // its own.
        post(new Runnable() {
            @Override
            public void run() {
                onOpenViewAnim(view, anim);
            }
        });


        // Re-setting the last child's own layout params requests another layout pass for it.
        getChildAt(getChildCount() - 1).setLayoutParams(getChildAt(getChildCount() - 1).getLayoutParams());
    }

    /**
     * 关闭View动画
     *
     * @param view
     */
    private void onRetractViewAnim(final View view) {
        // Runs one frame of hiding a button and reposts itself until done. A button whose left
        // edge lies in the left half of viewWidth shrinks through an ever more negative right
        // margin; the rest move through their left margin while the bar's own left margin moves
        // right. Example: a 60 px left-half button gets step 10; its right margin goes -10 down to
        // -60 in six frames while opacity falls 0.15 each frame, and then it is hidden.
        if (!retractViewList.contains(view)) {
            retractViewList.add(view);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The sign of this width picks which margin moves; only its size sets the step.
        int width = view.getLeft() < viewWidth / 2 ? view.getWidth() : -view.getWidth();
        // The step is fixed on the first frame and stays in the tag after the retract ends, where
        // an animated expand picks it up.
        if (view.getTag() == null) {
            view.setTag(Math.abs(width / 6));
        }
        int x = (int) view.getTag();

        float alpha = view.getAlpha() - (float) 0.15;
        view.setAlpha(alpha < 0 ? 0 : alpha);
        if (width > 0 && Math.abs(layoutParams.rightMargin - x) != 0) {
            // The margin never goes past minus the view width; e.g. a 64 px button with step 10
            // reaches -60 and then jumps to -64, finishing in seven frames.
            layoutParams.rightMargin = Math.abs(layoutParams.rightMargin - x) > view.getWidth() ? -view.getWidth() : layoutParams.rightMargin - x;

        } else if (width < 0 && Math.abs(layoutParams.rightMargin - x) != 0) {
            // The left margin grows by the step until one more step would pass the view width, at
            // which point it is set to minus the width, which ends the loop.
            layoutParams.leftMargin = Math.abs(layoutParams.leftMargin + x) > view.getWidth() ? -view.getWidth() : layoutParams.leftMargin + x;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            // The bar's left margin moves right alongside the button, by the step on ordinary
            // frames.
            params.leftMargin += Math.abs(layoutParams.leftMargin + x) > view.getWidth() ? Math.abs(layoutParams.leftMargin + x) - view.getWidth() : x;
            setLayoutParams(params);
        }
        view.setLayoutParams(layoutParams);
        // Finished once either margin reaches the view's width in size. page_iv_arrow becomes
        // INVISIBLE and so keeps its layout space, while the other buttons become GONE.
        if (Math.abs(layoutParams.leftMargin) == view.getWidth() || (width > 0 && Math.abs(layoutParams.rightMargin) == view.getWidth())) {
            if(view == page_iv_arrow){
                view.setVisibility(INVISIBLE);
            }else {
                view.setVisibility(GONE);
            }
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    onRetractViewAnim(view);
                }
            });
        }

    }

    /**
     * 重置为底部居中的默认位置
     */
    public void setDefaultLayout() {
        // Puts the bar back at the bottom centre of its parent by re-adding the two rules a drag
        // removes, with the edge gap as the right margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.rightMargin = margin;
        setLayoutParams(layoutParams);
    }

    public void setOnPageViewClickLisitener(onPageViewClickLisitener onPageViewClickLisitener) {
        this.onPageViewClickLisitener = onPageViewClickLisitener;
    }

    /**
     * Callbacks through which SharePadMgr and WhiteBoradConfig push page state into the bar;
     * setonClick registers this one object with both.
     */
    ShowPageInterface showPageInterface = new ShowPageInterface() {


        // Stores a copy of the bean and the isPage flag without touching any view; a null bean
        // leaves both unchanged.
        @Override
        public synchronized void setShowPageBean(final ShowPageBean showPageBean,boolean isPage) {
            if (showPageBean != null) {
                if (mShowPageBean == null) {
                    mShowPageBean = new ShowPageBean();
                }
                PagesViewTemp.this.isPage = isPage;
                mShowPageBean = showPageBean.clone();
            }
        }

        // Applies new page state on the UI thread: resets the zoom buttons, stores a copy of the
        // bean, rewrites the counter, sets which page buttons work for the local role, swaps the
        // zoom and screenshot buttons by document type, resizes the bar and asks for the page's
        // remark. The method is synchronized, but the work runs later in the posted runnable.
        @Override
        public synchronized void SetShowPage(final ShowPageBean showPageBean) {

            if (showPageBean != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zoom buttons are reset in every case; the file id is stored only when it
                        // was unset or differs.
                        if (mFileId == null) {
                            resetLargeOrSmallView();
                            mFileId = showPageBean.getFiledata().getFileid();

                        } else {
                            if (!mFileId.equals(showPageBean.getFiledata().getFileid())) {
                                resetLargeOrSmallView();
                                mFileId = showPageBean.getFiledata().getFileid();
                            } else {
                                resetLargeOrSmallView();
                            }

                        }

                        if (mShowPageBean == null) {
                            mShowPageBean = new ShowPageBean();
                        }
                        mShowPageBean = showPageBean.clone();
                        final ShowPageBean.FiledataBean data = mShowPageBean.getFiledata();
                        int currPage = data.getCurrpage();
                        int pageNum = data.getPagenum();
                        data.getPptstep();
                        data.getSteptotal();
                        // A page count of 0 leaves the previous counter text in place, which
                        // initStudentCanPage then parses.
                        if (pageNum != 0) {
                            tv_nums.setText(currPage + " / " + pageNum);
                        }

                        // The role picks the state passed to initStudentCanPage: 0 follows the
                        // page position, 1 shows both arrows disabled, 2 hides them. For roles 2
                        // and 6 the checks run in order: hidden flip buttons, then totalauthority,
                        // then candraw (which disables), then the room-wide ALLTURNPAGE flag.
                        RoomUser user = TKRoomManager.getInstance().getMySelf();
                        if (user.role == 2 || user.role == 6) {
                            if (RoomControler.isHiddenPageFlipButton()) {
                                initStudentCanPage(2);
                            } else {
                                if (user.properties.containsKey("totalauthority")
                                        && Tools.isTure(user.properties.get("totalauthority"))) {
                                    initStudentCanPage(0);
                                } else {
                                    if (user.properties.containsKey("candraw")
                                            && Tools.isTure(user.properties.get("candraw"))) {
                                        initStudentCanPage(1);
                                    } else {
                                        if (!SignalingStatusUtil.ALLTURNPAGE) {
                                            initStudentCanPage(1);
                                        } else {
                                            initStudentCanPage(0);
                                        }
                                    }
                                }
                            }

                        } else if (user.role == 0) {
                            initStudentCanPage(0);
                            // For role 0 on file id "0" during class the next arrow stays usable
                            // even on the last page, since the next-page tap then adds a page.
                            if(mShowPageBean.getFiledata().getFileid().equals("0") && RoomSession.isClassBegin){
                                iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_default);
                                iv_right.setEnabled(true);
                            }
                        } else if (user.role == 4) {
                            initStudentCanPage(1);
                        }
                        // Dynamic PPT, H5, SVG and GIF documents get no zoom or screenshot
                        // buttons. While expanded they are hidden at once; the list is updated
                        // either way, and hideWidth2 records the change, e.g. removing all three
                        // gives minus three scaled 46s.
                        if (mShowPageBean != null && (mShowPageBean.isDynamicPPT() || mShowPageBean.isH5Document() || mShowPageBean.isSvg() || mShowPageBean.isGif())) {//动态ppt时，隐藏缩放等工具
                            if (!isShow) {
                                iv_large.setVisibility(GONE);
                                page_iv_course_screenshots.setVisibility(GONE);
                                iv_small.setVisibility(GONE);
                            }

                            if(retractViewList.contains(iv_large)){
                                retractViewList.remove(iv_large);
                                hideWidth2 = 0 - ScreenScale.getScaleValueByWidth(46);
                            }else {
                                hideWidth2 = 0;
                            }
                            if(retractViewList.contains(page_iv_course_screenshots)){
                                retractViewList.remove(page_iv_course_screenshots);
                                hideWidth2 = hideWidth2 - ScreenScale.getScaleValueByWidth(46);
                            }
                            if(retractViewList.contains(iv_small)){
                                retractViewList.remove(iv_small);
                                hideWidth2 = hideWidth2 - ScreenScale.getScaleValueByWidth(46);
                            }
                        } else {

                            // Other documents get the buttons back, the screenshot button only for
                            // role 0; each button newly added to the list adds a scaled 46 to
                            // hideWidth2.
                            if (!isShow) {
                                iv_large.setVisibility(VISIBLE);
                                if(user.role == 0){
                                    page_iv_course_screenshots.setVisibility(VISIBLE);
                                }
                                iv_small.setVisibility(VISIBLE);
                            }

                            if(!retractViewList.contains(iv_large)){
                                retractViewList.add(iv_large);
                                hideWidth2 = ScreenScale.getScaleValueByWidth(46);
                            }else {
                                hideWidth2 = 0;
                            }
                            if(user.role == 0){
                                if(!retractViewList.contains(page_iv_course_screenshots)){
                                    retractViewList.add(page_iv_course_screenshots);
                                    hideWidth2 = hideWidth2 + ScreenScale.getScaleValueByWidth(46);
                                }
                            }
                            if(!retractViewList.contains(iv_small)){
                                retractViewList.add(iv_small);
                                hideWidth2 = hideWidth2 + ScreenScale.getScaleValueByWidth(46);
                            }

                        }

                        // Unless isPage is set, widths are recomputed after the content row's next
                        // layout. Expanded, viewWidth is re-measured from the visible buttons and
                        // the bar set to it; retracted, the bar keeps its width while viewWidth
                        // and viewAnimleft shift so the next expand reaches the new full width.
                        // Example: retracted with three buttons removed, viewWidth falls by three
                        // scaled 46s and viewAnimleft rises by half that.
                        if(!PagesViewTemp.this.isPage){
                            hideWidth1 = hideWidth2;
                            tk_page_ll_content.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isShow){
                                        // viewAnimleft moves by half the change between the stored
                                        // full width and the measured content width.
                                        int contentWidth = notification();
                                        viewAnimleft = viewAnimleft - (viewWidth - contentWidth) / 2;
                                        viewWidth = contentWidth;
                                    }
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                                    layoutParams.width = !isShow ? viewWidth : layoutParams.width;
                                    viewAnimleft = !isShow ? 0 : viewAnimleft - hideWidth1 / 2;
                                    viewWidth = !isShow ? viewWidth : viewWidth + hideWidth1;
                                    setLayoutParams(layoutParams);
                                }
                            });
                        }

                        // The remark for the page just shown is requested from the host.
                        PPTRemarkUtil.getInstance().getPPTRemark(SharePadMgr.getInstance().getHost(), data.getFileid(), data.getCurrpage());


                    }
                });
            }
        }

        // Acts only for role 0 on current file id 0: during class the next arrow is enabled, and
        // before class it is disabled once the current page equals the page count, staying
        // unchanged otherwise.
        @Override
        public void setViewState() {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareDoc currentShareDoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
                    if (currentShareDoc!=null && currentShareDoc.getFileid()==0&&
                            TKRoomManager.getInstance().getMySelf().role == 0) {
                        if (WBSession.isClassBegin) {
                            iv_right.setEnabled(true);
                            iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_default);
                        } else {
                            if (currentShareDoc.getCurrentPage() == currentShareDoc.getPagenum()) {
                                iv_right.setEnabled(false);
                                iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_disable);
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Applies both reset scales from WhiteBoradConfig in turn; setLargeAndSmall overwrites the
     * buttons each time, so the second value (argument true) decides the final state.
     */
    public void resetLargeOrSmallView() {
        float f = WhiteBoradConfig.getsInstance().getresetLargeOrSmallscale(false);
        setLargeAndSmall(f);

        float f2 = WhiteBoradConfig.getsInstance().getresetLargeOrSmallscale(true);
        setLargeAndSmall(f2);

    }

    /**
     * Scale 1.0 disables zoom-out, 3.0 disables zoom-in, any other value enables both. The
     * comparisons are exact, so a value only near 1.0 or 3.0 enables both buttons.
     */
    public void setLargeAndSmall(float f) {
        if (f == 1.0) {
            iv_large.setEnabled(true);
            iv_small.setEnabled(false);
            iv_large.setImageResource(R.drawable.tk_wb_page_icon_large_default);
            iv_small.setImageResource(R.drawable.tk_wb_page_icon_small_disable);
        } else if (f == 3.0) {
            iv_large.setEnabled(false);
            iv_small.setEnabled(true);
            iv_large.setImageResource(R.drawable.tk_wb_page_icon_large_disable);
            iv_small.setImageResource(R.drawable.tk_wb_page_icon_small_default);
        } else {
            iv_large.setEnabled(true);
            iv_small.setEnabled(true);
            iv_large.setImageResource(R.drawable.tk_wb_page_icon_large_default);
            iv_small.setImageResource(R.drawable.tk_wb_page_icon_small_default);
        }
    }

    /**
     * Handles taps that onTouchEvent routes here, chosen by the tapped view's id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.page_iv_left) {
                if (mShowPageBean != null) {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_033");
                    // Dynamic PPT, H5, SVG and GIF documents turn pages through
                    // WhiteBoradConfig.prePage; the rest of this branch runs only for other
                    // documents.
                    if (WhiteBoradConfig.getsInstance().getCurrentFileDoc().isDynamicPPT() || WhiteBoradConfig.getsInstance().getCurrentFileDoc().isH5Docment() || mShowPageBean.isSvg() || mShowPageBean.isGif()) {
                        WhiteBoradConfig.getsInstance().prePage();
                        return;
                    }
                    resetLargeOrSmallView();
                    // Page 1 is guarded elsewhere: initStudentCanPage and setAction disable
                    // iv_left there, and onTouchEvent only routes taps to enabled buttons.
                    mShowPageBean.getFiledata().setCurrpage(mShowPageBean.getFiledata().getCurrpage() - 1);
                    RoomUser user = TKRoomManager.getInstance().getMySelf();
                    // During class, role 0, or role 2 holding totalauthority, broadcasts the new
                    // page to everyone in a ShowPage message; anyone else, or anyone before class,
                    // only changes their own view and the current file's page.
                    if (WBSession.isClassBegin
                            && (user.role == 0 || (user.role == 2 && user.properties.containsKey("totalauthority") && (boolean) user.properties.get("totalauthority")))) {
                            TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage",
                                    "__all", mShowPageBean.toString(), true, null, null);
                    } else {
                        SharePadMgr.getInstance().showCourseSelectPage(mShowPageBean, true);
                        ShareDoc currentShareDoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
                        currentShareDoc.setCurrentPage(mShowPageBean.getFiledata().getCurrpage());
                        WhiteBoradManager.getInstance().setCurrentFileDoc(currentShareDoc);
                    }
                }
            } else if (id == R.id.page_tv_nums) {
                if (mShowPageBean != null) {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_034");
                    // Opens the page list next to the counter; the chosen page comes back through
                    // the listener set in initPop.
                    mPageNumsPopupWindow.showPopPen(tv_nums, page_iv_arrow, getHeight(), mShowPageBean);
                    resetLargeOrSmallView();
                }
            } else if (id == R.id.page_iv_right) {
                if (mShowPageBean != null) {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_032");
                    if (WhiteBoradConfig.getsInstance().getCurrentFileDoc().isDynamicPPT() || WhiteBoradConfig.getsInstance().getCurrentFileDoc().isH5Docment() || (mShowPageBean != null && ( mShowPageBean.isSvg() || mShowPageBean.isGif()))) {
                        WhiteBoradConfig.getsInstance().nextPage();
                        return;
                    }

                    resetLargeOrSmallView();

                    /**未上课时白板已在最后一页则不再翻页**/
                    if (!WBSession.isClassBegin){
                        if (mShowPageBean.getFiledata().getFileid().equals("0")
                                && mShowPageBean.getFiledata().getCurrpage() == mShowPageBean.getFiledata().getPagenum()){
                            return;
                        }

                    }

                    mShowPageBean.getFiledata().setCurrpage(mShowPageBean.getFiledata().getCurrpage() + 1);
                    RoomUser user = TKRoomManager.getInstance().getMySelf();
                    if (WBSession.isClassBegin
                            && (user.role == 0 || (user.role == 2 && user.properties.containsKey("totalauthority") && (boolean) user.properties.get("totalauthority"))))
                    {
                        // Role 0 on file id "0" tells everyone else the new page count. Example:
                        // on page 5 of 5 the page becomes 6, which exceeds 5, so totalPage 6 is
                        // sent; from page 3 of 5 totalPage stays 5.
                        if (mShowPageBean.getFiledata().getFileid().equals("0") && user.role == 0) {
                            Map<String, Object> totalpage = new HashMap<>();
                            if(mShowPageBean.getFiledata().getCurrpage() > mShowPageBean.getFiledata().getPagenum()){
                                totalpage.put("totalPage", mShowPageBean.getFiledata().getPagenum() + 1);//发送白板总页数
                            }else{
                                totalpage.put("totalPage", mShowPageBean.getFiledata().getPagenum());//发送白板总页数
                            }
                            totalpage.put("fileid", 0);
                            totalpage.put("sourceInstanceId", "default");
                            TKRoomManager.getInstance().pubMsg("WBPageCount", "WBPageCount",
                                    "__allExceptSender", new JSONObject(totalpage).toString(), true, null, null);

                        }
                        // The bean's page count grows to match, so in that example the ShowPage
                        // message carries 6 / 6.
                        if(mShowPageBean.getFiledata().getCurrpage() >= mShowPageBean.getFiledata().getPagenum()){
                            mShowPageBean.getFiledata().setPagenum(mShowPageBean.getFiledata().getCurrpage());
                        }else{
                            mShowPageBean.getFiledata().setPagenum(mShowPageBean.getFiledata().getPagenum());
                        }
                        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage",
                                "__all", mShowPageBean.toString(), true, null, null);
                    } else {

                        SharePadMgr.getInstance().showCourseSelectPage(mShowPageBean, true);
                        ShareDoc currentShareDoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
                        currentShareDoc.setCurrentPage(mShowPageBean.getFiledata().getCurrpage());
                        WhiteBoradManager.getInstance().setCurrentFileDoc(currentShareDoc);
                    }

                }
            } else if (id == R.id.page_iv_large) {
                AliYunBuryingPoint.BuryingPointEvent("android_tool_035");
                // Zoom in uses the same two-value pattern as resetLargeOrSmallView, the second
                // value deciding the buttons. Dynamic, H5, SVG and GIF documents are then zoomed
                // through EnlargeOrNarrowWhiteboard; for other documents the handler does nothing
                // more.
                float clasping = WhiteBoradConfig.getsInstance().getScale(true, false);
                setLargeAndSmall(clasping);

                float test = WhiteBoradConfig.getsInstance().getScale(true, true);
                setLargeAndSmall(test);
                if (WhiteBoradConfig.getsInstance().getCurrentFileDoc().isDynamicPPT() || WhiteBoradConfig.getsInstance().getCurrentFileDoc().isH5Docment()) {
                    WhiteBoradConfig.getsInstance().EnlargeOrNarrowWhiteboard(true);
                    return;
                }
                if (mShowPageBean != null && ( mShowPageBean.isSvg() || mShowPageBean.isGif())) {
                    WhiteBoradConfig.getsInstance().EnlargeOrNarrowWhiteboard(true);
                    return;
                }
            } else if (id == R.id.page_iv_small) {
                AliYunBuryingPoint.BuryingPointEvent("android_tool_036");
                // Zoom out mirrors zoom in with the first getScale argument false.
                float clasping1 = WhiteBoradConfig.getsInstance().getScale(false, false);

                setLargeAndSmall(clasping1);

                float test1 = WhiteBoradConfig.getsInstance().getScale(false, true);
                setLargeAndSmall(test1);
                if (WhiteBoradConfig.getsInstance().getCurrentFileDoc().isDynamicPPT() || WhiteBoradConfig.getsInstance().getCurrentFileDoc().isH5Docment()) {
                    WhiteBoradConfig.getsInstance().EnlargeOrNarrowWhiteboard(false);
                    return;
                }
                if (mShowPageBean != null && (mShowPageBean.isSvg() || mShowPageBean.isGif())) {
                    WhiteBoradConfig.getsInstance().EnlargeOrNarrowWhiteboard(false);
                    return;
                }
            } else if (id == R.id.page_iv_full_screen) {
                AliYunBuryingPoint.BuryingPointEvent("android_tool_037");
                // Role 0 can always toggle full screen; other roles only while
                // RoomSession.fullScreen is false.
                if (TKRoomManager.getInstance().getMySelf().role == 0) {
                    AliYunBuryingPoint.BuryingPointEvent("android_menu_009");
                    // Asks for the opposite of isFullScreen; the flag and icon change only when
                    // setfull is called.
                    WhiteBoradManager.getInstance().fullScreenToLc(!isFullScreen, false);
                } else {
                    if (!RoomSession.fullScreen) {

                        WhiteBoradManager.getInstance().fullScreenToLc(!isFullScreen, false);
                    }
                }

            } else if (id == R.id.page_iv_remark) {
                if (onPageViewClickLisitener == null) {
                    return;
                }
                // Toggles the remark icon and tells the listener; the state only changes while a
                // listener is set.
                if (isShowRemark) {
                    isShowRemark = false;
                    iv_remark.setImageResource(R.drawable.tk_wb_page_icon_remark_default);
                    onPageViewClickLisitener.hideRemark();
                } else {
                    iv_remark.setImageResource(R.drawable.tk_wb_page_icon_remark_press);
                    onPageViewClickLisitener.showRemark();
                    isShowRemark = true;
                }
            } else if (id == R.id.page_iv_course_screenshots) {
                if (onPageViewClickLisitener == null) {
                    return;
                }
                onPageViewClickLisitener.onCourseScreenshots(v);
            } else if (id == R.id.iv_right_arrows) {
                // A bar still centred by rules is first pinned at its current left and top as
                // plain margins, so the animations can shift it by margin. getRule returns -1,
                // RelativeLayout.TRUE, when the rule is set.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                if(params.getRule(RelativeLayout.CENTER_HORIZONTAL) == -1){
                    setLayoutParams(getLeft() , getTop());
                }
                // The old isShow picks collapse or expand, and only then is it flipped.
                onStartAnim(isShow, true);
                if (!isShow) {
                    isShow = true;
                } else {
                    isShow = false;
                }

            }
        }
    };

    /**
     * 计算内容区中可见子View的总宽度(含左右外边距)
     *
     * @return
     */
    private int notification() {
        // Sums measured width plus left and right margins of each VISIBLE child of the content
        // row; GONE and INVISIBLE children, such as a retracted page_iv_arrow, add nothing.
        // Example: two visible 40 px buttons with 20 px left margins give 120.
        int contentWidth = 0;
        for (int i = 0; i < tk_page_ll_content.getChildCount(); i++) {
            if (tk_page_ll_content.getChildAt(i).getVisibility() == VISIBLE) {
                contentWidth = contentWidth + tk_page_ll_content.getChildAt(i).getMeasuredWidth() + ((LinearLayout.LayoutParams) tk_page_ll_content.getChildAt(i).getLayoutParams()).leftMargin + ((LinearLayout.LayoutParams) tk_page_ll_content.getChildAt(i).getLayoutParams()).rightMargin;
            }
        }
        return contentWidth;

    }

    /**
     * Adds or removes the remark button and corrects the widths by a scaled 46. Expanded,
     * viewWidth is re-measured from the content before the change, the remark's width added or
     * taken off, and the bar resized after the next layout; retracted, only the list and viewWidth
     * change, so the next expand includes or leaves out the remark.
     */
    public void setVisiblityremark(boolean isShow) {
        if (remarkIsShow == isShow) {
            return;
        }
        // The state is recorded before the null check, so a call made before inflation is
        // remembered and a later call with the same value returns early.
        remarkIsShow = isShow;
        if (iv_remark == null) {
            return;
        }

        int contentWidth = notification();
        // viewAnimleft moves by half the difference between the stored full width and what is
        // visible now.
        viewAnimleft = viewAnimleft - (viewWidth - contentWidth) / 2;
        if(isShow){
            if(!retractViewList.contains(iv_remark)){
                retractViewList.add(iv_remark);
            }
            // The content is measured before the remark's visibility changes, which is why the
            // scaled 46 is added or taken off separately below.
            if(!this.isShow){
                iv_remark.setVisibility(VISIBLE);
                viewWidth = contentWidth;
            }
            viewWidth = viewWidth + ScreenScale.getScaleValueByWidth(46);
        }else{
            retractViewList.remove(iv_remark);
            if(!this.isShow){
                iv_remark.setVisibility(GONE);
                viewWidth = contentWidth;
            }
            viewWidth = viewWidth - ScreenScale.getScaleValueByWidth(46);
        }

        if(!this.isShow){
            tk_page_ll_content.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.width = viewWidth;
                    setLayoutParams(layoutParams);
                }
            });

        }

    }

    /**
     * 获取ShowPageBean
     *
     * @return
     */
    public ShowPageBean getmShowPageBean() {
        return mShowPageBean;
    }

    public void setonClick() {
        SharePadMgr.getInstance().setShowPageOnclichListener(showPageInterface);
        WhiteBoradConfig.getsInstance().setShowPageInterface(showPageInterface);
    }

    /**
     * States: 0 enables the arrows by page position, 1 shows them disabled, 2 hides them along
     * with page_iv_arrow. The arrows are made visible first only while expanded, and state 2 then
     * hides them again.
     */
    public void initStudentCanPage(int states) {
        if(!isShow ){
            iv_left.setVisibility(VISIBLE);
        }
        if(!isShow ){
            iv_right.setVisibility(VISIBLE);
        }
        if (0 == states) {
            // State 0 reads the counter text, which must hold the "current / total" form written
            // by SetShowPage or setAction. Example: "1 / 1" disables everything, "1 / 5" only the
            // previous arrow, "5 / 5" only the next one, and "3 / 5" enables both.
            String[] str = tv_nums.getText().toString().split("/");
            if (str[0].trim().equals("1")) {
                if (str[1].trim().equals("1")) {
                    iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_disable);
                    iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_disable);
                    iv_left.setEnabled(false);
                    iv_right.setEnabled(false);
                    tv_nums.setEnabled(false);
                } else {
                    iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_disable);
                    iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_default);
                    iv_right.setEnabled(true);
                    iv_left.setEnabled(false);
                    tv_nums.setEnabled(true);
                }
            } else if (str[0].trim().equals(str[1].trim())) {
                iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_default);
                iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_disable);
                iv_left.setEnabled(true);
                iv_right.setEnabled(false);
                tv_nums.setEnabled(true);
            } else {
                iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_default);
                iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_default);
                iv_left.setEnabled(true);
                iv_right.setEnabled(true);
                tv_nums.setEnabled(true);
            }
        } else if (1 == states) {
            // Arrows stay on screen but disabled, and the counter no longer opens the page list.
            iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_disable);
            iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_disable);
            iv_left.setEnabled(false);
            iv_right.setEnabled(false);
            tv_nums.setEnabled(false);
        } else if (2 == states) {
            // The arrows and the popup arrow leave the layout entirely; the counter stays but is
            // disabled.
            iv_left.setVisibility(GONE);
            page_iv_arrow.setVisibility(GONE);
            iv_right.setVisibility(GONE);
            iv_left.setEnabled(false);
            iv_right.setEnabled(false);
            tv_nums.setEnabled(false);
        }

    }

    private void initPop() {
        // Role 4 never gets the page-list arrow, matching initStudentCanPage state 1 that
        // SetShowPage gives it.
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            page_iv_arrow.setVisibility(View.GONE);
        }
        mPageNumsPopupWindow = new PageNumsPopupWindow(mContext);
        // The popup's page choice is applied like the arrow taps: dynamic, H5, SVG and GIF
        // documents jump through skipToPageNum, while others set the page on mShowPageBean and
        // broadcast or apply it locally.
        mPageNumsPopupWindow.SetonNumListener(new PageNumsPopupWindow.onNumListener() {

            @Override
            public void setNum(int num, ShowPageBean bean) {
                if (bean != null) {
                    if (bean.isDynamicPPT() || bean.isH5Document() || bean.isSvg() || bean.isGif()) {
                        WhiteBoradConfig.getsInstance().skipToPageNum(num);
                        return;
                    }
                    // The page is written into mShowPageBean; the bean passed back by the popup is
                    // only checked for its document type.
                    mShowPageBean.getFiledata().setCurrpage(num);
                    RoomUser user = TKRoomManager.getInstance().getMySelf();
                    if (WBSession.isClassBegin
                            && (user.role == 0 || (user.role == 2 && user.properties.containsKey("totalauthority") && (boolean) user.properties.get("totalauthority")))) {

                        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage",
                                "__all", mShowPageBean.toString(), true, null, null);

                    } else {
                        // The local path passes false to showCourseSelectPage, where the arrow
                        // taps pass true.
                        SharePadMgr.getInstance().showCourseSelectPage(mShowPageBean, false);
                        ShareDoc currentShareDoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
                        currentShareDoc.setCurrentPage(mShowPageBean.getFiledata().getCurrpage());
                        WhiteBoradManager.getInstance().setCurrentFileDoc(currentShareDoc);
                    }
                }
            }
        });
    }


    /**
     * Implemented by the screen hosting the bar; the remark and screenshot taps are ignored while
     * no listener is set.
     */
    public interface onPageViewClickLisitener {
        void showRemark();

        void hideRemark();

        void onCourseScreenshots(View view);

    }

    /**
     * 隐藏翻页器pop
     */
    public void onHidePageNumberPop() {
        // Safe to call before the popup exists, as the null check skips it.
        if (mPageNumsPopupWindow != null) {
            mPageNumsPopupWindow.dismisspop();
        }

    }

    /**
     * Parent bounds seen at the last layout. They all start at 0, so the first layout inside a
     * parent with nonzero bounds also posts a reposition.
     */
    int left, top, right, bottom = 0;

    /**
     * When the parent's bounds change, the bar is moved after this pass to keep its place in
     * proportion, using the ratios and size saved by the last pinned move. Example: a 200 px bar
     * at left 400 in a 1000 px parent has ratioW 0.5; in a 1200 px parent its left margin becomes
     * (1200 - 200) × 0.5 = 500.
     */
    @Override
    protected void onLayout(final boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final ViewGroup viewGroup = (ViewGroup) getParent();
        if (left != viewGroup.getLeft() || top != viewGroup.getTop() ||
                right != viewGroup.getRight() || bottom != viewGroup.getBottom()) {
            // Posted so the new margins are set after the current layout pass rather than during
            // it.
            post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.leftMargin = (int) ((viewGroup.getRight() - viewGroup.getLeft() - width) * ratioW);
                    params.topMargin = (int) ((viewGroup.getBottom() - viewGroup.getTop() - height) * ratioH);
                    setLayoutParams(params);
                }
            });
        }
        left = viewGroup.getLeft();
        top = viewGroup.getTop();
        right = viewGroup.getRight();
        bottom = viewGroup.getBottom();

    }

    /**
     * Size and position ratios saved by setLayoutParams(int, int) for onLayout; tempRawX and
     * tempRawY hold the last finger position during a drag.
     */
    int width, height, tempRawX, tempRawY = 0;
    float ratioW, ratioH = 0.0f;
    /**
     * Taken from getParent on the first touch or the first pinned move.
     */
    ViewGroup parentView = null;

    /**
     * Finger position at ACTION_DOWN, kept unchanged for the tap test on ACTION_UP.
     */
    private int downX = 0;
    private int downY = 0;

    /**
     * Takes every touch the children leave to it and always returns true. A finger moving less
     * than 10 px on both axes between down and up is a tap, routed to the first visible, enabled
     * button under it in a fixed order; any move drags the bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (parentView == null) {
            parentView = (ViewGroup) getParent();
        }
        int mleft, mtop;

        // The parent's size, not the screen's, bounds the drag.
        int screenWidth = parentView.getWidth();
        int screenHeight = parentView.getHeight();
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {

                tempRawX = (int) event.getRawX();
                tempRawY = (int) event.getRawY();
                downX = (int) event.getRawX();  //获取相对于屏幕的坐标，即以屏幕左上角为原点
                downY = (int) event.getRawY();

                break;

            }
            case MotionEvent.ACTION_UP:
                float x = Math.abs(event.getRawX() - downX);
                float y = Math.abs(event.getRawY() - downY);
                // Only the first match in this order gets the tap, so overlapping buttons resolve
                // to the earlier one.
                if (x < 10 && y < 10) {
                    if (iv_left.getVisibility() == VISIBLE &&
                            iv_left.isEnabled() && Tools.isInView(event, iv_left)) {
                        onClickListener.onClick(iv_left);
                    } else if (iv_right.getVisibility() == VISIBLE && iv_right.isEnabled() &&
                            Tools.isInView(event, iv_right)) {
                        onClickListener.onClick(iv_right);
                    } else if (tv_nums.getVisibility() == VISIBLE && tv_nums.isEnabled() &&
                            Tools.isInView(event, tv_nums)) {
                        onClickListener.onClick(tv_nums);
                    } else if (iv_large.getVisibility() == VISIBLE && iv_large.isEnabled() &&
                            Tools.isInView(event, iv_large)) {
                        onClickListener.onClick(iv_large);
                    } else if (iv_small.getVisibility() == VISIBLE && iv_small.isEnabled() &&
                            Tools.isInView(event, iv_small)) {
                        onClickListener.onClick(iv_small);
                    } else if (iv_full.getVisibility() == VISIBLE && iv_full.isEnabled() &&
                            Tools.isInView(event, iv_full)) {
                        onClickListener.onClick(iv_full);
                    } else if (iv_remark.getVisibility() == VISIBLE && iv_remark.isEnabled() &&
                            Tools.isInView(event, iv_remark)) {
                        onClickListener.onClick(iv_remark);
                    } else if (iv_right_arrows.getVisibility() == VISIBLE && iv_right_arrows.isEnabled() &&
                            Tools.isInView(event, iv_right_arrows)) {
                        onClickListener.onClick(iv_right_arrows);
                    } else if (page_iv_course_screenshots.getVisibility() == VISIBLE && page_iv_course_screenshots.isEnabled() &&
                            Tools.isInView(event, page_iv_course_screenshots)) {
                        onClickListener.onClick(page_iv_course_screenshots);
                    }
                }
                // After every release, tap or drag, oldLeft becomes the left margin less
                // viewAnimleft, the floor an expand will not push the bar below.
                oldLeft = ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin - viewAnimleft ;
                break;
            case MotionEvent.ACTION_MOVE:
                //计算手指移动了多少
                int movedX = rawX - tempRawX;
                int movedY = rawY - tempRawY;
                mleft = getLeft();
                mtop = getTop();
                //  把移动的距离加上，更新ViewGroup整个布局移动后的位置.
                //movedX + mleft 这句代表View的 left + 手指移动的距离
                //movedY + mtop  这句代表View的 top  + 手指移动的距离
                mleft = movedX + mleft;
                mtop = movedY + mtop;
                //记录移动后手指的位置，作为下次移动的起点
                tempRawX = rawX;
                tempRawY = rawY;
                //限制在父布局内(保留边距)
                if (mleft <= margin) {
                    mleft = margin;
                }
                if (mtop <= margin) {
                    mtop = margin;
                }
                if (mleft + getWidth() >= screenWidth - margin) {
                    mleft = screenWidth - getWidth() - margin;
                }
                if (mtop + getHeight() >= screenHeight - margin) {
                    mtop = screenHeight - getHeight() - margin;
                }
                // Moving by margins also drops the centring rules and stores new ratios for
                // onLayout.
                setLayoutParams(mleft, mtop);
                break;

        }
        return true;
    }

    /**
     * Left-margin floor for onOpenViewAnim; set when collapsing and after each touch ends.
     */
    private int oldLeft;

    /**
     * Pins the bar at a given left and top as plain margins and records its measured size and its
     * place as a fraction of the parent's free space, which onLayout uses after the parent
     * resizes. Example: left 400 with parent width 1000 and bar width 200 stores ratioW 0.5.
     */
    private void setLayoutParams(int left, int top) {
        if (parentView == null) {
            parentView = (ViewGroup) getParent();
        }
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        ratioW = (float) (left) / (parentView.getRight() - parentView.getLeft() - width);
        ratioH = (float) (top) / (parentView.getBottom() - parentView.getTop() - height);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // With both rules removed the margins alone place the bar; setDefaultLayout adds the rules
        // back.
        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);

        // Right and bottom margins are zeroed, so only left and top place the bar.
        lp.setMargins(left, top, 0, 0);
        setLayoutParams(lp);
    }

    /**
     * Applies page state given as JSON: the page and step flags decide which arrows work, the
     * counter is rewritten, and for dynamic, H5, SVG and GIF documents the current document and
     * mShowPageBean take the new page and total. Objects with an empty or "null" fileTypeMark, or
     * no page object, change nothing, and a parse failure is only printed.
     */
    public void setAction(String json) {
        try {
            JSONObject jboj = new JSONObject(json);
            JSONObject page = jboj.optJSONObject("page");
            String fileTypeMark = jboj.optString("fileTypeMark");
            // optString returns an empty string for a missing key, so a missing mark and a literal
            // "null" both stop here.
            if (TextUtils.isEmpty(fileTypeMark)
                    || fileTypeMark.equals("null")) {
                return;
            }
            if (page != null) {
                boolean nextPage = page.optBoolean("nextPage");
                boolean prevPage = page.optBoolean("prevPage");
                page.optBoolean("skipPage");
                page.optBoolean("addPage");
                boolean canNextStep = page.optBoolean("nextStep");
                boolean canPrevStep = page.optBoolean("prevStep");
                int currentPage = page.optInt("currentPage");
                int allPage = page.optInt("totalPage");
                RoomUser mySelf = TKRoomManager.getInstance().getMySelf();
                // Page power: role 0; roles 2 or 6 that cannot draw while ALLTURNPAGE is set; or
                // anyone whose totalauthority is true.
                boolean pagePow = mySelf.role == 0
                        || (!mySelf.canDraw && (mySelf.role == 2 || mySelf.role == 6) && SignalingStatusUtil.ALLTURNPAGE)
                        || (mySelf.properties.containsKey("totalauthority")
                        && Tools.isTure(mySelf.properties.get("totalauthority")));
                if (pagePow) {
                    // A previous or next step within the page counts like a page, so the arrows
                    // also move through steps.
                    if (prevPage || canPrevStep) {
                        iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_default);
                        iv_left.setEnabled(true);
                    } else {
                        iv_left.setImageResource(R.drawable.tk_wb_page_icon_left_disable);
                        iv_left.setEnabled(false);
                    }
                    if (nextPage || canNextStep) {
                        iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_default);
                        iv_right.setEnabled(true);
                    } else {
                        iv_right.setImageResource(R.drawable.tk_wb_page_icon_right_disable);
                        iv_right.setEnabled(false);
                    }
                    tv_nums.setEnabled(true);
                } else {
                    // Without page power only the counter is disabled; the arrows keep whatever
                    // state they had.
                    tv_nums.setEnabled(false);
                }
                // The counter is rewritten whatever the power, in the "current / total" form that
                // initStudentCanPage parses.
                String num = currentPage + " / " + allPage;
                tv_nums.setText(num);

                ShareDoc currentShareDoc = WhiteBoradConfig.getsInstance().getCurrentFileDoc();
                if (currentShareDoc != null) {
                    // Only dynamic, H5, SVG and GIF documents take their page numbers from this
                    // object; for other documents only the buttons and counter change.
                    if (currentShareDoc.isDynamicPPT() || currentShareDoc.isH5Docment() || (mShowPageBean != null && (mShowPageBean.isSvg() || mShowPageBean.isGif()))) {
                        currentShareDoc.setCurrentPage(currentPage);
                        currentShareDoc.setPagenum(allPage);
                        if (mShowPageBean != null) {
                            SharePadMgr.getInstance().mCurrentShareDoc = mShowPageBean.clone();
                            ShowPageBean.FiledataBean filedata = mShowPageBean.getFiledata();
                            if (filedata != null) {
                                filedata.setCurrpage(currentPage);
                                filedata.setPagenum(allPage);
                            }
                            // Roles 2 and 6 without totalauthority call displayPage when students
                            // may turn pages; all other role 2 and 6 users call refreshDoodling,
                            // and other roles call neither.
                            if (RoomControler.isStudentCanTurnPage()
                                    && (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6)
                                    && (!TKRoomManager.getInstance().getMySelf().properties.containsKey("totalauthority")
                                    || !(boolean) TKRoomManager.getInstance().getMySelf().properties.get("totalauthority"))) {
                                SharePadMgr.getInstance().displayPage(mShowPageBean, true);
                            } else if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) {
                                SharePadMgr.getInstance().refreshDoodling(mShowPageBean);
                            }
                            // Before class the remark is fetched here for the new page;
                            // SetShowPage also requests it when a page is shown.
                            if (!RoomSession.isClassBegin) {
                                PPTRemarkUtil.getInstance().getPPTRemark(SharePadMgr.getInstance().getHost(), mShowPageBean.getFiledata().getFileid(), mShowPageBean.getFiledata().getCurrpage());
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
