/*
 * Shows a document panel for a room inside a full-screen, transparent, non-dimmed dialog. The
 * panel lists the room's documents from WhiteBoradConfig in a CourseAdapter-backed RecyclerView
 * and summarizes the current file doc and media doc from WhiteBoradManager. Clicks switch the
 * panel between normal mode, search-entry mode and search-results mode, and each switch goes
 * through onEmptySwitch and then onUpdateRvCourse. Tapping an item's more button opens a
 * CourseMoreRenameLayoutView overlay, whose delete and rename callbacks return here and act on the
 * document captured at tap time. Closing notifies the PopupWindowClick host, unless the panel was
 * closed to open AddCourseDialog.
 */
package com.zalnotra.ui.dialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.bean.ShareDoc;
import com.talmeno.common.Packager;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.SortFileUtil;
import com.zalnotra.R;
import com.zalnotra.adapter.BaseRecyclerViewAdapter;
import com.zalnotra.adapter.CourseAdapter;
import com.zalnotra.net.CourseRequestUtil;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.utils.Tools;
import com.zalnotra.tools.ViewUtils;
import com.zalnotra.ui.view.CourseFunctionGuide;
import com.zalnotra.ui.view.CourseMoreRenameLayoutView;
import com.zalnotra.utils.AliYunBuryingPoint;
import com.zalnotra.utils.SharePreferencesHelper;
import com.zalnotra.utils.TabletDeviceUtil;
import com.velmeren.room.TKRoomManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseDialog extends DialogFragment implements View.OnClickListener, CourseMoreRenameLayoutView.onCourseDelectRenameLisitener, CourseAdapter.onUpdateUseUiLisitener {
    /**
     * Snapshot taken by setWhiteBroadView; it is handed to the adapter on every later
     * onUpdateRvCourse call.
     */
    private Bitmap whiteBroad;
    private ConstraintLayout clCourse;
    private ConstraintLayout clUseCourse;
    private RecyclerView courseList;
    private LinearLayout llEmpty;
    private ImageView ivClearSearch, ivArrow;
    private EditText etCourse;
    private TextView tvUse, tvCancle, tvSearchCommit, tvSearchResult, tvUploadFile, tvUse1, tvUse2;
    private ImageView ivEmpty, ivAdd, ivUse1, ivUsedel1, ivUsedel2, ivUse2, ivSearch;
    private TextView tvEmpty;
    private CourseAdapter courseAdapter;
    private ConstraintLayout cl_title1, cl_title2;
    /**
     * List the panel currently shows; item-click positions and the in-use scroll lookups index
     * into it.
     */
    private List<ShareDoc> classArrayList;
    /**
     * Set just before dismissing to open AddCourseDialog, so onDestroyView skips close_window;
     * reset for each new view.
     */
    private boolean isIntetntAdd;
    /**
     * Screen height read in onCreateView; used as the window height, the panel height and the
     * list's bottom edge.
     */
    private int hid;
    private int paddingTop;
    private View view;
    /**
     * Document whose more button was tapped last; delete and rename callbacks act on it.
     */
    private ShareDoc moreFile;
    /**
     * Overlay created on the first more tap and added to the dialog window; nulled in
     * onDestroyView so the next view builds a fresh one.
     */
    private CourseMoreRenameLayoutView moreRenameLayoutView;
    private static volatile CourseDialog mInstance;
    /**
     * Toggled by the arrow or the in-use label; true hides the in-use area.
     */
    private boolean isTop = false;
    /**
     * Read from the "courseFunctionGuide" preference in onActivityCreated and passed to the
     * overlay when it is built.
     */
    private boolean isGuide;
    private LinearLayoutManager linearLayoutManager;
    private PopupWindowClick popupWindowClick;

    /**
     * Host callbacks; this class itself calls only close_window and show_window.
     */
    public interface PopupWindowClick {
        void take_photo();

        void choose_photo();

        void close_window();

        void show_window();
    }



    /**
     * Lazily builds one shared instance with double-checked locking over a volatile field, so
     * field state carries over between shows.
     */
    public static CourseDialog getInstance() {
        if (mInstance == null) {
            synchronized (CourseDialog.class) {
                if (mInstance == null) {
                    mInstance = new CourseDialog();
                }
            }
        }
        return mInstance;
    }

    public CourseDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Base_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tk_fragment_course_dialog, container, false);
        // Scales the inflated layout, keyed by the class name plus the root view id.
        ScreenScale.scaleView(view, "CourseDialog" + view.getId());
        hid = ScreenScale.getScreenHeight();
        // Cleared for each new view so an earlier add-course exit does not suppress close_window
        // this time.
        isIntetntAdd = false;
        clCourse = (ConstraintLayout) view.findViewById(R.id.tk_cl_course);
        clCourse.setBackgroundResource(R.color.tk_tv_course_bg);
        cl_title1 = (ConstraintLayout) view.findViewById(R.id.cl_title1);
        cl_title2 = (ConstraintLayout) view.findViewById(R.id.cl_title2);

        clUseCourse = (ConstraintLayout) view.findViewById(R.id.tk_cl_use_course);
        clUseCourse.setBackgroundResource(R.drawable.tk_bg_b37f59c5_6);
        llEmpty = (LinearLayout) view.findViewById(R.id.tk_ll_empty);
        ivEmpty = (ImageView) view.findViewById(R.id.tk_iv_empty);
        tvEmpty = (TextView) view.findViewById(R.id.tk_tv_empty);
        tvUse = (TextView) view.findViewById(R.id.tk_tv_use);
        ivUse1 = (ImageView) view.findViewById(R.id.tk_iv_use1);
        ivUsedel1 = (ImageView) view.findViewById(R.id.tk_iv_use_del1);
        tvUse1 = (TextView) view.findViewById(R.id.tk_tv_use1);
        tvUse2 = (TextView) view.findViewById(R.id.tk_tv_use2);
        ivUsedel2 = (ImageView) view.findViewById(R.id.tk_iv_use_del2);
        ivUse2 = (ImageView) view.findViewById(R.id.tk_iv_use2);
        ivArrow = (ImageView) view.findViewById(R.id.page_iv_arrow);

        etCourse = (EditText) view.findViewById(R.id.tk_et_course);
        ivClearSearch = (ImageView) view.findViewById(R.id.tk_iv_course_clear_search);
        tvCancle = (TextView) view.findViewById(R.id.tv_course_search_cancle);
        tvSearchCommit = (TextView) view.findViewById(R.id.tv_course_search_commit);
        tvSearchResult = (TextView) view.findViewById(R.id.tk_tv_course_search_result);
        ivAdd = (ImageView) view.findViewById(R.id.tk_iv_course_add);
        // The add button is shown only to role 0.
        ivAdd.setVisibility(TKRoomManager.getInstance().getMySelf().role == 0 ? View.VISIBLE : View.GONE);
        ivSearch = (ImageView) view.findViewById(R.id.tk_iv_course_search);
        tvUploadFile = (TextView) view.findViewById(R.id.tk_tv_upload_file);
        ivAdd.setOnClickListener(this);
        ivArrow.setOnClickListener(this);
        tvUse1.setOnClickListener(this);
        tvUse2.setOnClickListener(this);
        tvUse.setOnClickListener(this);
        ivUsedel1.setOnClickListener(this);
        ivUsedel2.setOnClickListener(this);
        ivClearSearch.setVisibility(View.GONE);
        ivClearSearch.setOnClickListener(this);
        ivSearch.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        tvSearchCommit.setOnClickListener(this);
        tvUploadFile.setOnClickListener(this);
        // While the overlay is visible, a touch only hides it; otherwise a touch outside the panel
        // dismisses the dialog, and every touch is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (moreRenameLayoutView != null && moreRenameLayoutView.getVisibility() == View.VISIBLE) {
                    moreRenameLayoutView.setVisibility(View.GONE);
                    return true;
                }
                if (!Tools.isInView(event, clCourse)) {
                    dismiss();
                }

                return true;
            }
        });
        etCourse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes the clear icon only when its visibility actually has to change.
                if (!TextUtils.isEmpty(s.toString()) && ivClearSearch.getVisibility() != View.VISIBLE) {
                    ivClearSearch.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s.toString()) && ivClearSearch.getVisibility() != View.GONE) {
                    ivClearSearch.setVisibility(View.GONE);
                }


            }
        });
        etCourse.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action hides the keyboard and runs the search; a key event with code
                // 66 is consumed without searching; anything else falls through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyBoardUtil.hideKeyBoard(getContext(), etCourse);
                    onSearchClick();
                    return true;
                } else if (event != null) {
                    if (event.getKeyCode() == 66) {
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });
        courseList = (RecyclerView) view.findViewById(R.id.tk_rv_course_list);
        linearLayoutManager = new LinearLayoutManager(getContext());
        courseList.setLayoutManager(linearLayoutManager);
        // Runs on every layout pass. It stretches the list from its top in the window down to the
        // cached screen height. For example, hid 768 with the list top at y=200 gives a height of
        // 568. Only a changed height is set, as setting it asks for another layout pass.
        courseList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] location = new int[2];
                courseList.getLocationInWindow(location);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) courseList.getLayoutParams();
                if (params.height != hid - location[1]) {
                    params.height = hid - location[1];
                    courseList.setLayoutParams(params);
                }
            }
        });
        // Starts in normal mode with the full list; onUpdateRvCourse also creates courseAdapter,
        // which the following calls need to be non-null.
        onEmptySwitch(false, 0);
        onUpdateRvCourse(getContext(), WhiteBoradConfig.getsInstance().getDocList(), 0);
        courseAdapter.setOnUpdateUseUiLisitener(CourseDialog.this);
        courseAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View view, int position) {
                // Only the more button inside an item reacts.
                if (view.getId() == R.id.tk_iv_course_more) {
                    int[] location = new int[2];
                    moreFile = classArrayList.get(position);
                    View viewLayoutAt = getViewByPosition(courseList, position, (LinearLayoutManager) courseList.getLayoutManager());
                    if (viewLayoutAt == null) {
                        return;
                    }
                    // Screen coordinates of the tapped row; the y value sets the overlay's
                    // vertical position.
                    viewLayoutAt.getLocationOnScreen(location);
                    if (moreRenameLayoutView == null) {
                        Window window = getDialog().getWindow();
                        moreRenameLayoutView = new CourseMoreRenameLayoutView(getActivity(), isGuide);
                        moreRenameLayoutView.setDelectRenameLisitener(CourseDialog.this);
                        window.addContentView(moreRenameLayoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        moreRenameLayoutView.setVisibility(View.VISIBLE);
                    }
                    int width = viewLayoutAt.findViewById(R.id.tk_iv_course_more).getWidth();
                    //在点击弹出位置增加偏移量
                    int xppad = 20 + 7;
                    // Horizontal offset is the more button's width plus 27, e.g. a 40-pixel button
                    // gives 67.
                    moreRenameLayoutView.setDialogLayout(width + xppad, location[1]);
                    // Passes the name without its last extension, e.g. "lesson.v2.pdf" becomes
                    // "lesson.v2"; names with no dot go whole, and a null or empty name passes
                    // nothing.
                    if (moreFile.getFilename() != null && moreFile.getFilename().length() > 0) {
                        if (moreFile.getFilename().lastIndexOf(".") >= 0) {
                            moreRenameLayoutView.setFilecategory(moreFile.getUploadthirduserid(), moreFile.getFilecategory(), moreFile.getFilename().substring(0, moreFile.getFilename().lastIndexOf(".")));
                        } else {
                            moreRenameLayoutView.setFilecategory(moreFile.getUploadthirduserid(), moreFile.getFilecategory(), moreFile.getFilename());
                        }

                    }
                }
            }
        });
        // Clears any search highlighting left from an earlier show.
        courseAdapter.setSearchKey("");
        return view;
    }

    /**
     * Converts an adapter position to a child index by subtracting the first visible position,
     * e.g. first visible 5 and pos 7 give child 2; outside the visible range pos is used as the
     * child index directly. Returns null when no adapter is attached.
     */
    private View getViewByPosition(RecyclerView recyclerView, int pos, LinearLayoutManager layoutManager) {
        final int firstListItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastListItemPosition = firstListItemPosition + recyclerView.getChildCount() - 1;
        CourseAdapter courseAdapter = (CourseAdapter) recyclerView.getAdapter();
        if (courseAdapter == null) {
            return null;
        }

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return recyclerView.getChildAt(pos);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return recyclerView.getChildAt(childIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Panel width is 442/1024 of the screen width in integer math, e.g. 1280 gives 552; the
        // cast needs the panel's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clCourse.getLayoutParams();
        params.width = ScreenScale.getScreenWidth() * 442 / 1024;
        params.height = hid;
        clCourse.setLayoutParams(params);


        // The guide is shown only while the "courseFunctionGuide" preference is false, and never
        // for role 4.
        if (!SharePreferencesHelper.get(getActivity(), "courseFunctionGuide", false)) {
            if (TKRoomManager.getInstance().getMySelf().role == 4) {
                return;
            }
            // Posted so ivSearch has been laid out; the guide's y is the panel top plus the search
            // icon's top.
            ivSearch.post(new Runnable() {
                @Override
                public void run() {
                    Window window = getDialog().getWindow();
                    CourseFunctionGuide courseFunctionGuide = new CourseFunctionGuide(getActivity(), clCourse.getTop() + ivSearch.getTop());

                    window.addContentView(courseFunctionGuide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    courseFunctionGuide.setOnDismisslistener(new CourseFunctionGuide.onDismisslistener() {
                        @Override
                        public void onDismiss() {

                        }
                    });
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        // Transparent background, no dim, full screen width by hid, anchored bottom-right.
        getDialog().setCanceledOnTouchOutside(true);
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0;


        isGuide = SharePreferencesHelper.get(getActivity(), "courseFunctionGuide", false);

        if (isGuide) {
            lp.width = ScreenScale.getScreenWidth();
            lp.height = hid;
        } else {
            lp.width = ScreenScale.getScreenWidth();
            lp.height = hid;
        }
        lp.windowAnimations = R.style.three_popup_animation;
        // Assignment replaces every other window flag; not-touch-modal lets touches outside this
        // window reach the windows behind it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        window.setAttributes(lp);

    }

    /**
     * Removes this fragment in a separate committed transaction before showing, so the shared
     * instance can be shown again; any exception is printed and the show does not happen.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction localFragmentTransaction = manager.beginTransaction();
            localFragmentTransaction.remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dismiss() {
        // Does nothing without a fragment manager, and allows state loss so dismissing after state
        // is saved does not throw.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The old overlay belonged to the destroyed window, so it must be rebuilt next time.
        moreRenameLayoutView = null;
        if (popupWindowClick != null && !isIntetntAdd)
            popupWindowClick.close_window();
    }

    /**
     * Forwards to show_window when true and close_window when false; does nothing without a host.
     */
    public void closeWindow(boolean isShowCourseDialog) {
        if (isShowCourseDialog) {
            if (popupWindowClick != null)
                popupWindowClick.show_window();
        } else {
            if (popupWindowClick != null)
                popupWindowClick.close_window();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tk_iv_course_add || view.getId() == R.id.tk_tv_upload_file) {
            AliYunBuryingPoint.BuryingPointEvent("android_tool_002");
            // The host is handed on and the flag is set before dismiss, so onDestroyView does not
            // report a close.
            AddCourseDialog.getInstance().setPopupWindowClick(popupWindowClick);
            isIntetntAdd = true;
            dismiss();
            AddCourseDialog.getInstance().show(getFragmentManager(), AddCourseDialog.class.getName());
        } else if (view.getId() == R.id.tk_iv_course_search) {
            // Search entry mode hides the titles and in-use area, empties the shown list and uses
            // empty state 1, which has no image.
            cl_title1.setVisibility(View.GONE);
            cl_title2.setVisibility(View.VISIBLE);
            tvUse.setVisibility(View.GONE);
            clUseCourse.setVisibility(View.GONE);
            ivArrow.setVisibility(View.GONE);
            etCourse.setText("");
            classArrayList.clear();
            courseAdapter.setSearchKey("");
            onEmptySwitch(true, 1);
            onUpdateRvCourse(getContext(), classArrayList, 1);
        } else if (view.getId() == R.id.tv_course_search_cancle) {
            // Cancel restores normal mode and reloads the full document list.
            cl_title2.setVisibility(View.GONE);
            cl_title1.setVisibility(View.VISIBLE);
            tvUse.setVisibility(View.VISIBLE);
            ivArrow.setVisibility(View.VISIBLE);
            clUseCourse.setVisibility(View.VISIBLE);
            classArrayList.clear();
            courseAdapter.setSearchKey("");
            onEmptySwitch(false, 0);
            onUpdateRvCourse(getContext(), WhiteBoradConfig.getsInstance().getDocList(), 0);
        } else if (view.getId() == R.id.tv_course_search_commit) {
            onSearchClick();
        } else if (view.getId() == R.id.tk_iv_course_clear_search) {
            etCourse.setText("");
            courseAdapter.setSearchKey("");
            ivClearSearch.setVisibility(View.GONE);
        } else if (view.getId() == R.id.page_iv_arrow || view.getId() == R.id.tk_tv_use) {
            ShareDoc currentfiledoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
            ShareDoc currentmediadoc = WhiteBoradManager.getInstance().getCurrentMediaDoc();
            // The in-use area can be toggled only when a file doc or media doc has a name.
            if (TextUtils.isEmpty(currentfiledoc.getFilename()) && TextUtils.isEmpty(currentmediadoc.getFilename())) {
                return;
            }
            isTop = !isTop;
            ivArrow.setImageResource(isTop ? R.drawable.tk_icon_course_xiala_default : R.drawable.tk_icon_course_up_default);
            clUseCourse.setVisibility(isTop ? View.GONE : View.VISIBLE);

        } else if (view.getId() == R.id.tk_iv_use_del1) {
            // During class, removing the current file requires draw permission.
            if (RoomSession.isClassBegin) {
                if (!TKRoomManager.getInstance().getMySelf().canDraw) {
                    return;
                }
            }
            ShareDoc blankfiledoc = WhiteBoradManager.getInstance().getmBlankShareDoc();
            if (RoomSession.isClassBegin) {
                // In class, a ShowPage message for the blank doc goes to everyone; before class
                // the change is only local.
                JSONObject filedata = Packager.pageSendData(blankfiledoc);
                if (TKRoomManager.getInstance().getMySelf().canDraw)
                    TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all", filedata.toString(), true, null, null);
            } else {
                WhiteBoradConfig.getsInstance().localChangeDoc(blankfiledoc);
            }
            // Refreshes the in-use area right away, with the blank doc in the file slot.
            onUseCourse(blankfiledoc, WhiteBoradManager.getInstance().getCurrentMediaDoc());
            courseAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.tk_iv_use_del2) {
            if (RoomSession.isClassBegin) {
                if (!TKRoomManager.getInstance().getMySelf().canDraw) {
                    return;
                }
            }
            // For mp4 media, besides stopping the share, the video whiteboard message is deleted,
            // and so is the stream_media full-screen message when full screen is on.
            if (Tools.isMp4(WhiteBoradManager.getInstance().getCurrentMediaDoc().getFiletype())) {
                TKRoomManager.getInstance().stopShareMedia();
                TKRoomManager.getInstance().delMsg("VideoWhiteboard", "VideoWhiteboard", "__all", null);

                JSONObject delFullScreenMsgdata = new JSONObject();
                try {
                    delFullScreenMsgdata.put("fullScreenType", "stream_media");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (RoomSession.fullScreen)
                    TKRoomManager.getInstance().delMsg("FullScreen", "FullScreen", "__all", delFullScreenMsgdata.toString());
            } else {
                TKRoomManager.getInstance().stopShareMedia();
            }

            // An empty ShareDoc clears the media slot.
            onUseCourse(WhiteBoradManager.getInstance().getCurrentFileDoc(), new ShareDoc());
            courseAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.tk_tv_use1) {
            // Tags hold file ids set in onUseCourse; the matching row scrolls to the top, and with
            // duplicates the last match wins.
            for (int i = 0; i < classArrayList.size(); i++) {
                if (classArrayList.get(i).getFileid() == ((long) tvUse1.getTag())) {
                    linearLayoutManager.scrollToPositionWithOffset(i, 0);
                }
            }
        } else if (view.getId() == R.id.tk_tv_use2) {
            for (int i = 0; i < classArrayList.size(); i++) {
                if (classArrayList.get(i).getFileid() == ((long) tvUse2.getTag())) {
                    linearLayoutManager.scrollToPositionWithOffset(i, 0);
                }
            }
        }
    }

    private void onSearchClick() {
        String searchText = etCourse.getText().toString();
        KeyBoardUtil.hideKeyBoard(getContext(), etCourse);
        // Empty input only hides the keyboard.
        if (TextUtils.isEmpty(searchText)) {
            return;
        }
        classArrayList = WhiteBoradConfig.getsInstance().getDocList();
        // Filters in place; after a removal i steps back so the shifted element is checked, e.g.
        // [a, b, c] with b removed checks c next. The match is case-sensitive.
        for (int i = 0; i < classArrayList.size(); i++) {
            if (classArrayList.get(i).getFilename().contains(searchText)) {
                continue;
            } else {
                classArrayList.remove(i);
                i--;
            }
        }
        courseAdapter.setSearchKey(searchText);

        onEmptySwitch(true, 2);
        onUpdateRvCourse(getContext(), classArrayList, 2);

        tvSearchResult.setVisibility(View.VISIBLE);
        // The count string is passed as the key, so the number inside the result message is
        // colored.
        tvSearchResult.setText(onSetKeyColor("" + classArrayList.size()));
    }

    public SpannableString onSetKeyColor(String key) {
        // Formats the result message with the current list size and colors the first occurrence of
        // key in it.
        String msg1 = getString(R.string.tk_tv_course_result, classArrayList.size());
        SpannableString s = new SpannableString(msg1);
        //重新设置颜色，这里的start必须得是关键字的start，end也是关键字的end
        s.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.tk_course_state)), msg1.indexOf(key), msg1.indexOf(key) + key.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return s;
    }

    public void onEmptySwitch(boolean isSearch, int state) {
        // Users other than role 0 see no empty image, text or upload link.
        if (TKRoomManager.getInstance().getMySelf().role != 0) {
            ivEmpty.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            tvUploadFile.setVisibility(View.GONE);
            return;
        }
        // Normal mode uses the no-course image and text; state 1 hides the image and uses
        // not_search_course1; state 2 uses the search-none image with not_search_course.
        ivEmpty.setImageResource(isSearch ? R.drawable.tk_cloud_search_none : R.drawable.tk_course_none);
        ivEmpty.setVisibility(isSearch && state == 1 ? View.GONE : View.VISIBLE);
        tvEmpty.setText(isSearch ? (state == 1 ? R.string.tk_not_search_course1 : R.string.tk_not_search_course) : R.string.tk_not_course);
        // The upload link appears only on pads, and only in normal mode.
        if (Tools.isPad(getContext())) {
            tvUploadFile.setVisibility(isSearch ? View.GONE : View.VISIBLE);
        } else {
            tvUploadFile.setVisibility(View.GONE);
        }

    }

    /**
     * 更新课件列表UI
     *
     * @param context
     * @param docArrayList
     * @param type         0等于正常模式，1等于搜索模式，2等于搜索结果
     */
    public void onUpdateRvCourse(Context context, List<ShareDoc> docArrayList, int type) {
        // Refreshes the in-use area before the list.
        onUseCourse(WhiteBoradManager.getInstance().getCurrentFileDoc(), WhiteBoradManager.getInstance().getCurrentMediaDoc());
        List<ShareDoc> localShapre = docArrayList;
        classArrayList = docArrayList;
        localShapre = SortFileUtil.getInstance().toSort(1, false, localShapre, true);
        // Rebuilds the adapter when there is none or its context is not the current one; otherwise
        // replaces its contents. That is skipped when the adapter already holds classArrayList,
        // because clearing that list would also empty the source before addAll.
        if (courseAdapter == null || courseAdapter.mContext != getContext()) {
            courseAdapter = new CourseAdapter(getContext(), localShapre, R.layout.tk_class_course_item);
        } else {
            if (courseAdapter.getDocArrayList() != classArrayList) {
                courseAdapter.getDocArrayList().clear();
                courseAdapter.getDocArrayList().addAll(localShapre);
            }
        }
        if (whiteBroad != null)
            courseAdapter.setWhiteBroad(whiteBroad);
        // The adapter is attached only once; later calls only notify.
        if (courseList != null && courseList.getAdapter() == null)
            courseList.setAdapter(courseAdapter);
        // The result count label stays visible only in results mode (type 2).
        if (type != 2) {
            if (tvSearchResult != null) {
                tvSearchResult.setVisibility(View.GONE);
            }
        }
        courseAdapter.notifyDataSetChanged();
        if (llEmpty != null) {
            // The empty state is shown only on tablets.
            if (TabletDeviceUtil.isTabletDevice(context)) {
                if (TKRoomManager.getInstance().getMySelf().role == 0) {
                    // Normal and search-entry modes need more than one item to hide the empty
                    // state, and results mode needs at least one; e.g. a single item still shows
                    // it in normal mode.
                    llEmpty.setVisibility(localShapre.size() > (type == 2 ? 0 : 1) ? View.GONE : View.VISIBLE);
                } else if (TKRoomManager.getInstance().getMySelf().role == 4) {
                    llEmpty.setVisibility(View.GONE);
                } else if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) {
                    if (RoomControler.isShowUploadImageCourse()) {
                        llEmpty.setVisibility(localShapre.size() > (type == 2 ? 0 : 1) ? View.GONE : View.VISIBLE);
                    } else {
                        llEmpty.setVisibility(View.GONE);
                    }
                } else {
                    llEmpty.setVisibility(View.GONE);
                }
            } else {
                llEmpty.setVisibility(View.GONE);
            }

        }

        if (llEmpty != null && llEmpty.getVisibility() == View.VISIBLE) {
            // Role 4 never sees the upload link, even with the empty state shown.
            if (TKRoomManager.getInstance().getMySelf().role == 4) {
                tvUploadFile.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 使用中的课件UI 更新
     *
     * @param currentfiledoc
     * @param currentmediadoc
     */
    @Override
    public void onUseCourse(ShareDoc currentfiledoc, ShareDoc currentmediadoc) {
        // Returns until the view has been inflated.
        if (tvUse2 == null) {
            return;
        }
        //判断当前使用课件数量
        if (courseAdapter != null && courseAdapter.getLocalfileid() == -1) {
            currentmediadoc = new ShareDoc();
        }
        // Counts the docs in use by which filenames are non-empty: both gives 2, either gives 1,
        // neither gives 0.
        int usecoursenum = 0;
        if (!TextUtils.isEmpty(currentfiledoc.getFilename())) {
            if (!TextUtils.isEmpty(currentmediadoc.getFilename())) {
                usecoursenum = 2;
            } else {
                usecoursenum = 1;
            }
        } else {
            if (!TextUtils.isEmpty(currentmediadoc.getFilename())) {
                usecoursenum = 1;
            } else {
                usecoursenum = 0;
            }
        }

        if (tvUse != null && getActivity() != null) {
            tvUse.setText(getActivity().getString(R.string.tk_course_use1, usecoursenum));
        }

        // With nothing in use, the in-use area is hidden and the slots keep their old content.
        if (usecoursenum == 0) {
            ivArrow.setImageResource(R.drawable.tk_icon_xiala_default);
            clUseCourse.setVisibility(View.GONE);
            return;
        }
        tvUse2.setVisibility(usecoursenum == 2 ? View.VISIBLE : View.GONE);
        ivUse2.setVisibility(usecoursenum == 2 ? View.VISIBLE : View.GONE);
        // Slot 1 shows the file doc when it has a name and the media doc otherwise; the tag keeps
        // the file id for scrolling.
        tvUse1.setTag(TextUtils.isEmpty(currentfiledoc.getFilename()) ? currentmediadoc.getFileid() : currentfiledoc.getFileid());
        tvUse1.setText(TextUtils.isEmpty(currentfiledoc.getFilename()) ? currentmediadoc.getFilename() : currentfiledoc.getFilename());
        // File id 0 shows the share_pad label instead of a name.
        if (currentfiledoc.getFileid() == 0L) {
            tvUse1.setText(R.string.share_pad);
        }
        // The audio icon is used only when slot 1 holds a media doc that is not mp4.
        ivUse1.setImageResource(TextUtils.isEmpty(currentfiledoc.getFilename()) && !Tools.isMp4(currentmediadoc.getFiletype()) ? R.drawable.tk_ic_course_mp3_use : R.drawable.tk_ic_course_use);
        // Slot 2 always holds the media doc.
        if (usecoursenum == 2) {
            tvUse2.setTag(currentmediadoc.getFileid());
            tvUse2.setText(currentmediadoc.getFilename());
            ivUse2.setImageResource(Tools.isMp4(currentmediadoc.getFiletype()) ? R.drawable.tk_ic_course_use : R.drawable.tk_ic_course_mp3_use);
        }
    }


    public void setWhiteBroadView(RelativeLayout rl_course_screenshots) {
        // Converts the given layout to a bitmap, which is applied on the next list update.
        whiteBroad = ViewUtils.viewConversionBitmap(rl_course_screenshots);
    }

    public void setPopupWindowClick(PopupWindowClick popupWindowClick) {
        this.popupWindowClick = popupWindowClick;
    }


    /**
     * Creates the adapter with the caller's context if none exists, loading the doc list when
     * nothing is shown yet; onUpdateRvCourse later replaces it if that context differs from this
     * dialog's.
     */
    public CourseAdapter getCourseAdapter(Context context) {
        if (courseAdapter == null) {
            if (classArrayList == null) {
                classArrayList = WhiteBoradConfig.getsInstance().getDocList();
            }
            courseAdapter = new CourseAdapter(context, classArrayList, R.layout.tk_class_course_item);
        }
        return courseAdapter;
    }

    @Override
    public void onDelectCourse() {
        // Asks for confirmation; nothing is deleted unless OK is pressed.
        Tools.showDialog(getActivity(), R.string.remind, getActivity().getString(R.string.sure_delect_file_media), new Tools.OnDialogClick() {

            @Override
            public void dialog_ok(Dialog dialog) {
                if (moreRenameLayoutView != null) {
                    moreRenameLayoutView.setVisibility(View.GONE);
                }

                // Stops sharing first when the deleted media is the one currently playing.
                if (moreFile.isMedia() && moreFile.getFileid() == courseAdapter.getLocalfileid()) {
                    TKRoomManager.getInstance().stopShareMedia();
                }

                // Category 1 is unbound through a course request; other documents are deleted as
                // room files, with the class state passed along.
                if (moreFile.getFilecategory() == 1) {
                    CourseRequestUtil.getmInstance().onCancleBindCourse(RoomInfo.getInstance().getSerial(), moreFile.getFileid() + "");
                } else {
                    WhiteBoradConfig.getsInstance().delRoomFile(RoomInfo.getInstance().getSerial(), moreFile.getFileid(), moreFile.isMedia(), RoomSession.isClassBegin);
                }
            }

        });
    }

    @Override
    public void onRenameCommit(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Adds back the original type as the extension, e.g. "notes" and "pdf" give
            // "notes.pdf"; an empty name sends nothing, but the overlay still closes and the
            // dialog is dismissed.
            CourseRequestUtil.getmInstance().onRenameCourse(moreFile.getFileid(), name + "." + moreFile.getFiletype());
        }
        moreRenameLayoutView.setVisibility(View.GONE);
        dismiss();
    }

    @Override
    public void onRenameUi(boolean b) {
        // Hides the course panel while the rename UI is shown and restores it when b is true.
        clCourse.setVisibility(b ? View.VISIBLE : View.GONE);
    }
}
