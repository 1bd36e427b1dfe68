/*
 * A floating whiteboard toolbar built from a column of tool icons: mouse, finger, pen, text,
 * shape, eraser and a collapse arrow. Picking a tool writes its type and settings into the
 * WhiteBoradConfig singleton and the static fields of GlobalToolsType, and can announce the choice
 * to the room through TKRoomManager. Each of the pen, text, shape and eraser tools has its own
 * popup for color and size, and the popup callbacks feed the same shared config. onTouchEvent
 * takes every touch. It tells taps from drags, sends taps to onClick by hit-testing the icons, and
 * moves the bar on drags. Collapsing and expanding animate the icons frame by frame with posted
 * runnables. onFinishInflate must run first, because it builds the icons and popups that the other
 * methods use.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talmeno.common.GlobalToolsType;
import com.talmeno.common.ToolsFormType;
import com.talmeno.common.ToolsPenType;
import com.talmeno.common.ToolsType;
import com.talmeno.manage.SharePadMgr;
import com.talmeno.manage.WhiteBoradConfig;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.ToolsEraserPopupWindow;
import com.zalnotra.toolcase.ToolsFontPopupWindow;
import com.zalnotra.toolcase.ToolsFormPopupWindow;
import com.zalnotra.toolcase.ToolsPenPopupWindow;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;
import com.zalnotra.utils.AliYunBuryingPoint;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a RelativeLayout parent and LinearLayout-parented icons, because its own layout params
 * are cast to RelativeLayout.LayoutParams and each icon's to LinearLayout.LayoutParams.
 */
public class ToolsView extends LinearLayout {

    private Context mContext;
    /**
     * True while the bar is expanded; the arrow sets it false, and while it is false an icon tap
     * only expands the bar instead of picking a tool (the mouse icon does both).
     */
    private boolean isShow = true;

    /**
     * The selected tool; changeToolsType is the only method that assigns it, and the collapse
     * animation keeps this tool's icon in place.
     */
    private ToolsType mToolsType = ToolsType.defaule;

    public ImageView iv_default;
    public ImageView iv_finger;
    public ImageView iv_pen;
    public ImageView iv_font;
    public ImageView iv_form;
    public ImageView iv_eraser;
    //收起按钮
    public ImageView iv_top_arrow;

    public View view_line;

    /**
     * Hit-test order for taps in onTouchEvent: the first icon here whose screen bounds contain the
     * touch receives the click.
     */
    private ArrayList<ImageView> iv_arr;
    /**
     * True only for roles 2 and 98; the collapse and expand animations skip the finger icon when
     * it is false.
     */
    private boolean isIvFinger;
    /**
     * Set lazily from getParent() on the first touch or drag placement; onOpenViewAnim checks it
     * for null because it can run before any touch.
     */
    private ViewGroup parentView;
    /**
     * Guards onParentViewTopMargin so it starts at most once per expansion; onStartAnim(true)
     * clears it.
     */
    private boolean isParentViewTopMargin;
    private int toolsViewWidth;
    private int toolsViewHeight;
    private int parentViewWidth;
    private int parentViewHeight;
    /**
     * Saved by dismissToolsView; while both this and lastShowLeft are zero, showToolsView treats
     * the next show as the first and applies the default right-edge layout.
     */
    private int lastShowTop;
    private int lastShowLeft;
    /**
     * Measured bar height taken just before collapsing, used by onParentViewTopMargin as the full
     * height the bar regains when expanded.
     */
    private int viewHeight;
    private RelativeLayout.LayoutParams layoutParams;
    public LinearLayout tools_form_all;

    /**
     * Icon picked in the pen popup; 0 means changeToolsType falls back to the stock selected pen
     * drawable. setDefaultPen resets it to 0.
     */
    private int penResource = 0;
    private int shapeResource = 0;


    /**
     * Fired by selectToolDefault only when the local user's role is 2.
     */
    public interface OnSelectToolListener {
        void onSelectToolDefault();
    }

    OnSelectToolListener listener;

    public void setOnSelectToolListener(OnSelectToolListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the flag passed to sendToolType: true when the mouse tool was chosen, false for
     * every other tool.
     */
    public interface OnSelectedToolsListener {
        public void onSeledted(boolean is);
    }

    public OnSelectedToolsListener onSelectedToolsListener;

    public void setOnSelectedToolsListener(OnSelectedToolsListener onSelectedToolsListener) {
        this.onSelectedToolsListener = onSelectedToolsListener;
    }

    public ToolsView(Context context) {
        this(context, null);
    }

    public ToolsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the context is stored here; the children are inflated in onFinishInflate, which the
     * framework calls after XML inflation, so the icon fields stay null until then.
     */
    public ToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is inflated with this view as the attached root, so the icons become direct
        // descendants that findViewById below can resolve.
        LayoutInflater.from(mContext).inflate(R.layout.tk_item_tools, this, true);
        tools_form_all = (LinearLayout) findViewById(R.id.ll_tools_all);
        iv_default = (ImageView) findViewById(R.id.tool_default);
        iv_finger = (ImageView) findViewById(R.id.tool_finger);
        iv_pen = findViewById(R.id.tools_pen);
        iv_font = findViewById(R.id.tools_font);
        iv_form = findViewById(R.id.tools_form);
        iv_eraser = findViewById(R.id.tools_eraser);
        iv_top_arrow = findViewById(R.id.iv_top_arrows);

        view_line = findViewById(R.id.view_line);
        iv_arr = new ArrayList<>(Arrays.asList(iv_default, iv_finger, iv_pen, iv_font, iv_form,
                iv_eraser, iv_top_arrow));
        // Starts INVISIBLE rather than VISIBLE because showToolsView returns early when the view
        // is already VISIBLE.
        setVisibility(INVISIBLE);
        initData();
        // Lets SharePadMgr switch this toolbar between the mouse and the pen from outside, through
        // mSelectMouseListener.
        SharePadMgr.getInstance().setSelectMouseListener(mSelectMouseListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Parent bounds seen at the previous layout pass; onLayout compares against them to notice a
     * parent resize or move.
     */
    int left;
    int top;
    int right;
    int bottom;


    /**
     * When the parent's bounds change, re-places the bar at the same relative position stored by
     * setLayoutParams(int, int). For example, with a parent 1000 wide, a bar 100 wide and ratioW
     * 0.5, leftMargin becomes 450. The update is posted so it runs after the current layout pass
     * instead of inside it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final ViewGroup viewGroup = (ViewGroup) getParent();

        if (left != viewGroup.getLeft() || top != viewGroup.getTop() || right != viewGroup.getRight() || bottom != viewGroup.getBottom()) {
            post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.leftMargin = (int) ((viewGroup.getRight() - viewGroup.getLeft() - width) * ratioW);
                    layoutParams.topMargin = (int) ((viewGroup.getBottom() - viewGroup.getTop() - height) * ratioH);
                    setLayoutParams(layoutParams);
                }
            });
        }
        // The bounds are recorded after the comparison, so the next pass reacts only to a further
        // change.
        left = viewGroup.getLeft();
        top = viewGroup.getTop();
        right = viewGroup.getRight();
        bottom = viewGroup.getBottom();
    }

    /**
     * Gap kept between the bar and the parent's edges while dragging, also used as the right
     * margin of the default layout.
     */
    int margin = 0;

    private void initData() {
        // Base value 5 on tablets and 4 on phones, scaled to the screen width.
        margin = com.talmeno.tools.ScreenScale.getScaleValueByWidth(Tools.isPad(mContext) ? 5 : 4);
        initPop();

        for (ImageView view : iv_arr) {
            ScreenScale.scaleView(view);
        }

        // Role 2 has room settings that can hide the mouse and shape icons, and its starting tool
        // follows the room's select-mouse setting.
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            if (RoomControler.isHiddenMouse()) {
                iv_default.setVisibility(GONE);
            }
            //如果隐藏自定义图形工具 就隐藏
            if (RoomControler.isHiddenShapeTool()) {
                iv_form.setVisibility(GONE);
            }
            if (RoomControler.isSelectMouse()) {
                selectToolDefault();
            } else {
                selectToolPen();
            }
        }
        //特定角色显示手指
        if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 98) {
            isIvFinger = true;
            iv_finger.setVisibility(VISIBLE);
        } else {
            isIvFinger = false;
            iv_finger.setVisibility(GONE);
        }
    }

    public int getToolsViewHeight() {
        return toolsViewHeight;
    }

    public int getToolsViewWidth() {
        return toolsViewWidth;
    }

    /**
     * Roles below 0 and role 6 never see the bar. Otherwise nothing happens before class begins or
     * while the bar is already visible.
     */
    private void showToolsView() {
        if (TKRoomManager.getInstance().getMySelf().role < 0 || TKRoomManager.getInstance().getMySelf().role == 6) {
            setVisibility(GONE);
            return;
        }

        if (!RoomSession.isClassBegin) {
            return;
        }

        if (getVisibility() == VISIBLE) {
            return;
        }

        parentViewWidth = ((ViewGroup) getParent()).getWidth();//父布局宽度

        //如果上一次的位置为0 说明为第一次显示
        if (lastShowTop == 0 && lastShowLeft == 0) {
            setDefaultLayout(); //设置布局，贴在画板右边
        }
        // These are the sizes from the last measure pass, since the bar is not yet visible in its
        // new position.
        toolsViewWidth = getMeasuredWidth();
        toolsViewHeight = getMeasuredHeight();
        WhiteBoradConfig.getsInstance().setToolsType(mToolsType);
        setVisibility(VISIBLE);
    }

    /**
     * While the bar is hidden, the tool is reset first: the pen when class has begun and the room
     * does not force the mouse, otherwise the mouse. Drawing is then hidden only if the resulting
     * tool is the mouse.
     */
    public void showTools(boolean showTools) {  //showTools 是否显示toolview
        if (getVisibility() != VISIBLE) { //当前不可见时，重置为初始工具
            if (!RoomControler.isSelectMouse() && RoomSession.isClassBegin) {
                selectToolPen();
            } else {
                selectToolDefault();
            }
        }
        if (showTools) {
            showToolsView();
        } else {
            dismissToolsView();
        }
        if (mToolsType == ToolsType.defaule) {
            WhiteBoradConfig.getsInstance().setHideDraw(true);
        } else {
            WhiteBoradConfig.getsInstance().setHideDraw(false);
        }
    }

    /**
     * Pins the bar to the parent's right edge, centered vertically, inset by margin.
     */
    private void setDefaultLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = margin;
        setLayoutParams(layoutParams);
    }

    /**
     * The current margins are saved before hiding, so the next show keeps this position instead of
     * the default layout. The tool is reset by the same rule as showTools, and open popups are
     * closed.
     */
    private void dismissToolsView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        lastShowLeft = layoutParams.leftMargin;
        lastShowTop = layoutParams.topMargin;
        setVisibility(GONE);
        if (!RoomControler.isSelectMouse() && RoomSession.isClassBegin) {
            selectToolPen();
        } else {
            selectToolDefault();
        }
        dismissPop();
    }

    /**
     * Closes each popup that exists; the pen, text and shape popups first get cleanDefaultColor on
     * their color selectors.
     */
    public void dismissPop() {
        if (mtoolsPenPopupWindow != null) {
            mtoolsPenPopupWindow.cleanDefaultColor();
            mtoolsPenPopupWindow.dismisspop();
        }
        if (mtoolsFontPopupWindow != null) {
            mtoolsFontPopupWindow.colorSelectorView.cleanDefaultColor();
            mtoolsFontPopupWindow.dismisspop();
        }
        if (mtoolsFormPopupWindow != null) {
            mtoolsFormPopupWindow.colorSelectorView.cleanDefaultColor();
            mtoolsFormPopupWindow.dismisspop();
        }
        if (mtoolsEraserPopupWindow != null) {
            mtoolsEraserPopupWindow.dismisspop();
        }
    }

    /**
     * Collapsing (false) hides the divider and retracts every icon except the selected tool, plus
     * the arrow; the finger icon is included only when enabled. Expanding (true) reverses this
     * bottom-up and clears the guard so the bar may slide back up once.
     */
    private void onStartAnim(final boolean isStartAnim) {
        if (!isStartAnim) {
            view_line.setVisibility(GONE);
            if (mToolsType != ToolsType.defaule) {
                onRetractViewAnim(iv_default);
            }
            if (isIvFinger && mToolsType != ToolsType.finger) {
                onRetractViewAnim(iv_finger);
            }
            if (mToolsType != ToolsType.pen) {
                onRetractViewAnim(iv_pen);
            }
            if (mToolsType != ToolsType.font) {
                onRetractViewAnim(iv_font);
            }
            if (mToolsType != ToolsType.form) {
                onRetractViewAnim(iv_form);
            }
            if (mToolsType != ToolsType.eraser) {
                onRetractViewAnim(iv_eraser);
            }
            onRetractViewAnim(iv_top_arrow);
        } else {
            isParentViewTopMargin = false;
            view_line.setVisibility(VISIBLE);
            if (mToolsType != ToolsType.eraser) {
                onOpenViewAnim(iv_eraser);
            }
            if (mToolsType != ToolsType.font) {
                onOpenViewAnim(iv_font);
            }
            if (mToolsType != ToolsType.form) {
                onOpenViewAnim(iv_form);
            }
            if (mToolsType != ToolsType.pen) {
                onOpenViewAnim(iv_pen);
            }
            if (isIvFinger && mToolsType != ToolsType.finger) {
                onOpenViewAnim(iv_finger);
            }
            if (mToolsType != ToolsType.defaule) {
                onOpenViewAnim(iv_default);
            }
            onOpenViewAnim(iv_top_arrow);
        }
    }

    /**
     * Animates one icon upward out of view. count is the distance still to travel: its top minus a
     * scaled 9, or for the mouse icon its top plus its height, so it leaves fully above. The step
     * is count/6, stored in the tag on the first call. Each call lowers topMargin by that step
     * (clamped to count), fades alpha by 0.15, and repeats after 6 ms. Example: top 90, offset 9
     * gives count 81 and a step of 13.
     */
    private void onRetractViewAnim(final View view) {
        LinearLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

        int count = view.getTop() - (view == iv_default ? -layoutParams.height : ScreenScale.getScaleValueByWidth(9));
        if (view.getTag() == null) {
            view.setTag(count / 6);
        }
        if (count > 0) {
            int top = (int) view.getTag();
            // The icon becomes invisible once less than one step of travel is left beyond its own
            // height, ahead of the final GONE.
            if (count - top - layoutParams.height < top) {
                view.setVisibility(INVISIBLE);
            }
            layoutParams.topMargin = layoutParams.topMargin - top < count ? layoutParams.topMargin - top : count;
            view.setLayoutParams(layoutParams);
            float alpha = (float) (view.getAlpha() - 0.15);
            view.setAlpha(alpha < 0 ? 0 : alpha);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRetractViewAnim(view);
                }
            }, 6);
        } else {
            // Clearing the tag lets the next animation compute a fresh step.
            view.setVisibility(GONE);
            view.setTag(null);
        }
    }

    /**
     * Reverse of onRetractViewAnim: raises topMargin toward a scaled 9 by a step of |topMargin/8|
     * per frame, never overshooting, while alpha rises by 0.15. Example: margin -80 and target 9
     * give a step of 10, so the next margin is -70. Icons the room hides for role 2 are skipped so
     * expanding cannot reveal them.
     */
    private void onOpenViewAnim(View view) {
        if (isHiddenByRoom(view)) {
            return;
        }
        final LinearLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        //当前上边距
        int top = layoutParams.topMargin;
        if (view.getTag() == null) {
            view.setTag(Math.abs(top / 8));
        }
        if (top < ScreenScale.getScaleValueByWidth(9)) {
            final int count = ScreenScale.getScaleValueByWidth(9) - top; //需要下降的高度
            int top1 = (int) view.getTag();
            if (view.getVisibility() == GONE) {
                view.setVisibility(INVISIBLE);
            }
            float alpha = (float) (view.getAlpha() + 0.15);
            view.setAlpha(alpha > 1 ? 1 : alpha);
            layoutParams.topMargin += count >= top1 ? top1 : count;

            view.setLayoutParams(layoutParams);
            // Once the growing bar's bottom touches the parent's bottom, the whole bar starts
            // sliding up, and the flag ensures this happens only once per expansion.
            if (parentView != null && getBottom() == parentView.getMeasuredHeight() && !isParentViewTopMargin) {
                isParentViewTopMargin = true;
                onParentViewTopMargin();
            }

            if (view.getVisibility() == INVISIBLE) {
                view.setVisibility(VISIBLE);
            }

            final View finalView = view;
            this.post(new Runnable() {
                @Override
                public void run() {
                    onOpenViewAnim(finalView);
                }
            });
        } else {
            if (view.getVisibility() == GONE) {
                view.setVisibility(VISIBLE);
            }
            view.setTag(null);
        }
    }

    /**
     * Only role 2 is subject to the room settings that hide the mouse and shape icons.
     */
    private boolean isHiddenByRoom(View view) {
        if (TKRoomManager.getInstance().getMySelf().role != 2) {
            return false;
        }
        return (view == iv_default && RoomControler.isHiddenMouse())
                || (view == iv_form && RoomControler.isHiddenShapeTool());
    }

    /**
     * Slides the whole bar up toward the top margin parentHeight − viewHeight, where the full bar
     * just fits. Each 10 ms step moves it a tenth of that target and clamps at it. Example: parent
     * 1000 and bar 600 give a target of 400 and a step of 40, so a margin of 600 goes 560, 520 and
     * so on, then stops at 400.
     */
    private void onParentViewTopMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.topMargin = layoutParams.topMargin - (parentView.getMeasuredHeight() - viewHeight) / 10 < parentView.getMeasuredHeight() - viewHeight ? parentView.getMeasuredHeight() - viewHeight : layoutParams.topMargin - (parentView.getMeasuredHeight() - viewHeight) / 10;

        this.setLayoutParams(layoutParams);
        if (layoutParams.topMargin == parentView.getMeasuredHeight() - viewHeight) {
            return;
        }
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                onParentViewTopMargin();
            }
        }, 10);
    }

    /**
     * Records the tool in three places: this view, the whiteboard config and the global static. It
     * resets every icon to its idle drawable, then highlights only the selected one.
     */
    private void changeToolsType(ToolsType toolsType) {
        this.mToolsType = toolsType;
        WhiteBoradConfig.getsInstance().setToolsType(toolsType);
        GlobalToolsType.global_type = toolsType;

        iv_default.setImageResource(R.drawable.tk_tools_mouse_default);
        iv_finger.setImageResource(R.drawable.purple_finger_default);
        iv_pen.setImageResource(R.drawable.tk_tools_pen_default);
        iv_font.setImageResource(R.drawable.tk_tools_text_default);
        iv_form.setImageResource(R.drawable.tk_tools_juxing_default);
        iv_eraser.setImageResource(R.drawable.tk_tools_xiangpi_default);


        switch (toolsType) {
            case finger:
                iv_finger.setImageResource(R.drawable.purple_finger_press);
                break;
            case eraser:
                iv_eraser.setImageResource(R.drawable.tk_tools_xiangpi_selected);
                break;
            case font:
                iv_font.setImageResource(R.drawable.tk_tools_text_selected);
                break;
            case form:
                // A shape or pen icon chosen in its popup replaces the stock selected drawable
                // until setDefaultShape or setDefaultPen resets the resource to 0.
                if (shapeResource == 0) {
                    iv_form.setImageResource(R.drawable.tk_tools_juxing_selected);
                } else {
                    iv_form.setImageResource(shapeResource);
                }
                break;
            case pen:
                if (penResource == 0) {
                    iv_pen.setImageResource(R.drawable.tk_tools_pen_selected);
                } else {
                    iv_pen.setImageResource(penResource);
                }
                break;
            case defaule:
                iv_default.setImageResource(R.drawable.tk_tools_mouse_selected);

                break;
            default:
        }
    }

    /**
     * The top layer is shown for ordinary documents and hidden for dynamic PPT or H5 documents.
     * Drawing is hidden whatever the document.
     */
    public void selectToolDefault() {
        changeToolsType(ToolsType.defaule);
        if (!WhiteBoradConfig.getsInstance().getCurrentFileDoc().isDynamicPPT() &&
                !WhiteBoradConfig.getsInstance().getCurrentFileDoc().isH5Docment()) {
            WhiteBoradConfig.getsInstance().setVisibilityTop(true);
        } else {
            WhiteBoradConfig.getsInstance().setVisibilityTop(false);
        }

        WhiteBoradConfig.getsInstance().setHideDraw(true);

        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            if (listener != null) {
                listener.onSelectToolDefault();
            }
        }
    }

    /**
     * The finger keeps drawing input and the top layer enabled, like the pen.
     */
    private void selectToolFinger() {
        changeToolsType(ToolsType.finger);
        WhiteBoradConfig.getsInstance().setHideDraw(false);
        WhiteBoradConfig.getsInstance().setVisibilityTop(true);
    }

    public void selectToolPen() {
        changeToolsType(ToolsType.pen);
        WhiteBoradConfig.getsInstance().setVisibilityTop(true);
        WhiteBoradConfig.getsInstance().setHideDraw(false);
    }

    /**
     * Acts only when the user's properties hold primaryColor. If the pen popup's color was never
     * changed, the shared color is adopted locally. If it was changed and the pen is active, a
     * differing popup color is published as the user's primaryColor to "__all". Color.parseColor
     * throws IllegalArgumentException on an unparseable string.
     */
    public void setToolPenColor() {
        ConcurrentHashMap<String, Object> ctx = TKRoomManager.getInstance().getMySelf().properties;
        if (ctx.containsKey("primaryColor")) {
            if (!mtoolsPenPopupWindow.isChangeColor) { //不修改颜色
                GlobalToolsType.global_pencolor = Color.parseColor((String) ctx.get("primaryColor"));

                WhiteBoradConfig.getsInstance().setmToolsPenColor(Color.parseColor((String) ctx.get("primaryColor")));
            } else if (mToolsType == ToolsType.pen) { //画笔工具
                if (!mtoolsPenPopupWindow.selectedColorString.equals(ctx.get("primaryColor"))) {
                    GlobalToolsType.global_pencolor = Color.parseColor(mtoolsPenPopupWindow.selectedColorString);
                    TKRoomManager.getInstance().changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId,
                            "__all", "primaryColor",
                            mtoolsPenPopupWindow.selectedColorString);
                }
            }
        }
    }

    //判断是否是选择工具
    public void sendToolType(boolean selectMouse) {
        // The local listener is always notified; only role 0 also publishes a whiteboardMarkTool
        // message to "__all" carrying sourceInstanceId "default" and the selectMouse flag.
        if (onSelectedToolsListener != null) {
            onSelectedToolsListener.onSeledted(selectMouse);
        }
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sourceInstanceId", "default");
                jsonObject.put("selectMouse", selectMouse);

                TKRoomManager.getInstance().pubMsg("whiteboardMarkTool", "whiteboardMarkTool", "__all", jsonObject.toString(),
                        true,
                        null,
                        null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Resets the pen popup and drops the custom pen icon, so the next pen highlight uses the stock
     * drawable.
     */
    private void setDefaultPen() {
        if (mtoolsPenPopupWindow != null) {
            mtoolsPenPopupWindow.setDefault();
            penResource = 0;
        }

    }

    /**
     * Same as setDefaultPen, for the shape popup and shapeResource.
     */
    private void setDefaultShape() {
        if (mtoolsFormPopupWindow != null) {
            mtoolsFormPopupWindow.setDefault();
            shapeResource = 0;
        }

    }

    /**
     * Called through SharePadMgr to switch tools from outside. When the bar is collapsed and the
     * target icon is hidden, that icon is forced visible at its rest margin and full alpha, and
     * the others are hidden, so the collapsed bar shows the current tool.
     */
    SharePadMgr.SelectMouseListener mSelectMouseListener = new SharePadMgr.SelectMouseListener() {
        @Override
        public void selectMouse(boolean selectMouse) {
            if (selectMouse) { //切换为鼠标工具
                selectToolDefault();
                if (!isShow && iv_default.getVisibility() != VISIBLE) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_default.getLayoutParams();
                    layoutParams.topMargin = ScreenScale.getScaleValueByWidth(9);
                    iv_default.setLayoutParams(layoutParams);
                    iv_default.setAlpha(1f);
                    iv_default.setVisibility(VISIBLE);
                    iv_finger.setVisibility(GONE);
                    iv_pen.setVisibility(GONE);
                    iv_font.setVisibility(GONE);
                    iv_form.setVisibility(GONE);
                    iv_eraser.setVisibility(GONE);
                }
            } else {
                if (!isShow && iv_pen.getVisibility() != VISIBLE) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_pen.getLayoutParams();
                    layoutParams.topMargin = ScreenScale.getScaleValueByWidth(9);
                    iv_pen.setLayoutParams(layoutParams);
                    iv_pen.setAlpha(1f);
                    iv_pen.setVisibility(VISIBLE);
                    iv_finger.setVisibility(GONE);
                    iv_default.setVisibility(GONE);
                    iv_font.setVisibility(GONE);
                    iv_form.setVisibility(GONE);
                    iv_eraser.setVisibility(GONE);
                }
                //切换为画笔工具
                selectToolPen();
                // Runs after selectToolPen so that mToolsType is already pen when setToolPenColor
                // checks it.
                setToolPenColor();
            }
        }
    };

    private ToolsPenPopupWindow mtoolsPenPopupWindow;
    private ToolsFontPopupWindow mtoolsFontPopupWindow;
    private ToolsFormPopupWindow mtoolsFormPopupWindow;
    private ToolsEraserPopupWindow mtoolsEraserPopupWindow;

    /**
     * Builds the four popups once. Each callback mirrors a setting into both WhiteBoradConfig and
     * GlobalToolsType, and a pen color change is also published as the user's primaryColor.
     */
    private void initPop() {
        mtoolsPenPopupWindow = new ToolsPenPopupWindow(mContext, true, true, 1);
        mtoolsPenPopupWindow.SetOnToolsListener(new ToolsPenPopupWindow.onToolsPenListener() {
            @Override
            public void SelectedColor(String color) {
                WhiteBoradConfig.getsInstance().setmToolsPenColor(Color.parseColor(color));
                GlobalToolsType.global_pencolor = Color.parseColor(color);
                changeUserColor(color);
            }

            @Override
            public void SelectedPen(ToolsPenType penType) {
                WhiteBoradConfig.getsInstance().setmToolsPenType(penType);
                GlobalToolsType.global_pentype = penType;
            }

            @Override
            public void SeekBarProgress(int progress) {
                WhiteBoradConfig.getsInstance().setmToolsPenProgress(progress);
                GlobalToolsType.global_pensize = progress;
            }

            @Override
            public void setSelectedResource(int resource) {
                // The icon is stored as well as shown, so changeToolsType keeps it when the pen is
                // reselected.
                iv_pen.setImageResource(resource);
                penResource = resource;
            }
        });

        mtoolsFontPopupWindow = new ToolsFontPopupWindow(mContext, true);
        mtoolsFontPopupWindow.SetOnToolsListener(new ToolsFontPopupWindow.onToolsPenListener() {

            @Override
            public void SelectedColor(int color) {
                WhiteBoradConfig.getsInstance().setmToolsFontColor(color);
                GlobalToolsType.global_fontcolor = color;
            }

            @Override
            public void SeekBarProgress(int progress) {
                WhiteBoradConfig.getsInstance().setmToolsFontSize(progress);
                GlobalToolsType.global_fontsize = progress;
            }
        });


        mtoolsFormPopupWindow = new ToolsFormPopupWindow(mContext);
        mtoolsFormPopupWindow.SetOnToolsListener(new ToolsFormPopupWindow.onToolsFormListener() {
            @Override
            public void SelectedColor(int color) {
                WhiteBoradConfig.getsInstance().setmToolsFormColor(color);
                GlobalToolsType.global_formcolor = color;
            }

            @Override
            public void SelectedForm(ToolsFormType penType) {
                WhiteBoradConfig.getsInstance().setmToolsFormType(penType);
                GlobalToolsType.global_formtype = penType;
            }

            @Override
            public void SeekBarProgress(int progress) {
                WhiteBoradConfig.getsInstance().setmToolsFormWidth(progress);
                GlobalToolsType.global_formsize = progress;
            }

            @Override
            public void setSelectedResource(int resource) {
                // Stored for the same reason as penResource, so a reselected shape tool keeps the
                // chosen shape icon.
                iv_form.setImageResource(resource);
                shapeResource = resource;
            }
        });

        mtoolsEraserPopupWindow = new ToolsEraserPopupWindow(mContext, true);
        mtoolsEraserPopupWindow.SetonToolsListener(new ToolsEraserPopupWindow.onToolsListener() {
            @Override
            public void SeekBarSize(int size) {
                WhiteBoradConfig.getsInstance().setmToolsEraserWidth(size);
                GlobalToolsType.global_erasersize = size;
            }
        });
    }

    /**
     * Publishes the pen color as this user's primaryColor property to "__all".
     */
    private void changeUserColor(String color) {
        TKRoomManager.getInstance().changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, "__all",
                "primaryColor", color);
    }

    /**
     * Called from onTouchEvent's hit test, not registered as a View.OnClickListener. Choosing pen
     * resets the shape popup, text and eraser reset both pen and shape, and shape resets pen.
     */
    private void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tool_default) {//默认工具 即鼠标箭头
            AliYunBuryingPoint.BuryingPointEvent("android_tool_039");
            selectToolDefault();
            sendToolType(true);
            if (!isShow) {
                isShow = true;
                onStartAnim(isShow);
            }

        } else if (id == R.id.tool_finger) { //手指
            if (!isShow) {
                isShow = true;
                onStartAnim(isShow);
            } else {
                selectToolFinger();
                sendToolType(false);
            }

        } else if (id == R.id.tools_pen) { //画笔
            if (mtoolsPenPopupWindow != null) {
                if (!isShow) {
                    isShow = true;
                    onStartAnim(isShow);
                } else {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_041");
                    selectToolPen();
                    if (RoomInfo.getInstance().getRoomType() == 0) {
                        mtoolsPenPopupWindow.showPopPen(iv_pen, getWidth(), null, getLeft());
                    } else {
                        mtoolsPenPopupWindow.showPopPen(iv_pen, getWidth(), null, getLeft());
                    }
                    sendToolType(false);
                    setDefaultShape();
                }
            }
        } else if (id == R.id.tools_font) {//文字工具
            if (mtoolsFontPopupWindow != null) {
                if (!isShow) {
                    isShow = true;
                    onStartAnim(isShow);
                } else {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_042");
                    changeToolsType(ToolsType.font);
                    WhiteBoradConfig.getsInstance().setVisibilityTop(true);
                    WhiteBoradConfig.getsInstance().setHideDraw(false);
                    if (RoomInfo.getInstance().getRoomType() == 0) {
                        mtoolsFontPopupWindow.showPopPen(iv_font, getWidth(), getLeft());
                    } else {
                        mtoolsFontPopupWindow.showPopPen(iv_font, getWidth(), getLeft());
                    }
                    setDefaultPen();
                    setDefaultShape();
                }

            }
            // This sits outside the isShow branch, so sendToolType(false) is sent even when the
            // tap only expanded the bar; the shape and eraser branches do the same.
            sendToolType(false);
        } else if (id == R.id.tools_form) {
            if (mtoolsFormPopupWindow != null) {
                if (!isShow) {
                    isShow = true;
                    onStartAnim(isShow);
                } else {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_043");
                    changeToolsType(ToolsType.form);
                    WhiteBoradConfig.getsInstance().setVisibilityTop(true);
                    WhiteBoradConfig.getsInstance().setHideDraw(false);
                    if (RoomInfo.getInstance().getRoomType() == 0) {
                        mtoolsFormPopupWindow.showPopPen(iv_form, getWidth(), getLeft());
                    } else {
                        mtoolsFormPopupWindow.showPopPen(iv_form, getWidth(), getLeft());
                    }
                    setDefaultPen();
                }
            }
            sendToolType(false);
        } else if (id == R.id.tools_eraser) {
            if (mtoolsEraserPopupWindow != null) {
                if (!isShow) {
                    isShow = true;
                    onStartAnim(isShow);
                } else {
                    AliYunBuryingPoint.BuryingPointEvent("android_tool_044");
                    changeToolsType(ToolsType.eraser);
                    // Unlike the pen, text and shape tools, the eraser hides the top layer.
                    WhiteBoradConfig.getsInstance().setVisibilityTop(false);
                    WhiteBoradConfig.getsInstance().setHideDraw(false);
                    if (RoomInfo.getInstance().getRoomType() == 0) {
                        mtoolsEraserPopupWindow.showPopPen(iv_eraser, getWidth(), getLeft());
                    } else {
                        mtoolsEraserPopupWindow.showPopPen(iv_eraser, getWidth(), getLeft());
                    }
                    setDefaultPen();
                    setDefaultShape();
                }
            }
            sendToolType(false);
        } else if (id == R.id.iv_top_arrows || id == R.id.tools_top) {
            if (isShow) {
                isShow = false;

                viewHeight = getMeasuredHeight();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.setMargins(getLeft(), getTop(), 0, 0);
                setLayoutParams(layoutParams);

                onStartAnim(isShow);
            }
        }
    }

    /**
     * 点击坐标是否在指定view的范围内
     *
     * @param view 指定view
     * @param ev   点击事件
     * @return 是否在范围内
     */
    private boolean inRangeOfView(View view, MotionEvent ev) {
        // Compares raw screen coordinates against the view's on-screen rectangle, so the edges
        // count as inside.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getRawX() < x || ev.getRawX() > (x + view.getWidth())
                || ev.getRawY() < y
                || ev.getRawY() > (y + view.getHeight())) {
            return false;
        }
        return true;
    }

    private long startClickTime = 0;


    /**
     * Last raw pointer position. It is set on down and advanced on each move, so every move
     * applies only the delta since the previous event.
     */
    private int tempRawX = 0;
    private int tempRawY = 0;

    /**
     * Size and relative position saved by setLayoutParams(int, int); onLayout uses them to
     * re-place the bar after the parent resizes.
     */
    int width;
    int height;
    float ratioW;
    float ratioH;

    /**
     * Returns true for every event, so this view consumes all touches on the bar, and icon clicks
     * are found by hit-testing instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (parentView == null) {
            parentView = (ViewGroup) this.getParent();
        }
        int vWidth = parentView.getWidth();
        int vHeight = parentView.getHeight();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 按下
                startClickTime = System.currentTimeMillis();
                tempRawX = (int) event.getRawX();
                tempRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float ax = Math.abs(event.getRawX() - tempRawX);
                float ay = Math.abs(event.getRawY() - tempRawY);
                // A tap moved less than 5 px on both axes and lasted under 200 ms; anything else
                // is treated only as a drag.
                if (ax < 5 && ay < 5) { //点击响应
                    long mClickDurationTime = System.currentTimeMillis() - startClickTime;
                    Log.d("Yi", "ACTION_UP clickDuration" + mClickDurationTime);
                    if (mClickDurationTime < 200) {
                        for (ImageView view : iv_arr) {
                            if (inRangeOfView(view, event)) {
                                onClick(view);
                                break;
                            }
                        }
                    }
                }
                // 抬起后继续按移动处理位置

            case MotionEvent.ACTION_MOVE: // 移动
                Log.d("Yi", "ACTION_MOVE ");
                // Applying the delta to the current left and top keeps the bar under the finger.
                int dx = rawX - this.tempRawX;
                int dy = rawY - this.tempRawY;
                // 移动中动态设置位置
                int left = getLeft() + dx;
                int top = getTop() + dy;
                this.tempRawX = rawX;
                this.tempRawY = rawY;

                // Clamps the bar inside the parent with margin on each side. Example: parent 1000
                // wide, bar 100 wide and margin 4 turn a left of 950 into 896.
                if (left <= margin) {
                    left = margin;
                }
                if (top <= margin) {
                    top = margin;
                }
                if (getWidth() + left >= vWidth - margin) {
                    left = vWidth - getWidth() - margin;
                }
                if (getHeight() + top >= vHeight - margin) {
                    top = vHeight - getHeight() - margin;
                }


                setLayoutParams(left, top);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: // 移出
            default:
                break;
        }

        return true;

    }

    /**
     * Overload taking pixel margins. It drops the anchoring rules so the margins become absolute,
     * and saves the position as a fraction of the free space. Example: left 450 in a 1000-wide
     * parent with a 100-wide bar gives ratioW 0.5.
     */
    private void setLayoutParams(int left, int top) {
        if (parentView == null) {
            parentView = (ViewGroup) getParent();
        }
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        ratioW = (float) left / (parentView.getRight() - parentView.getLeft() - width);
        ratioH = (float) top / (parentView.getBottom() - parentView.getTop() - height);

        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(left, top, 0, 0);
        setLayoutParams(layoutParams);
    }

    public View getView_line() {
        return view_line;
    }
}
