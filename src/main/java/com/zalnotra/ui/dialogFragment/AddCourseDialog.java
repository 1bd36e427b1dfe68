/*
 * Shows a panel docked at the bottom right that lists a folder tree fetched page by page through
 * CourseRequestUtil. The user can open folders, search by keyword, and bind one or several files
 * and folders. When the view is built, the dialog registers itself as the response callback; every
 * request goes through onGetCourse with the current key, index cursor, page size and pid. Replies
 * arrive in onSuccess or onFailure, which fill the courseBeanList that SearchCourseAdapter
 * displays. Folder navigation is a stack in pids and pidTitles, and picked ids collect in fileids
 * and catalogids for onBindCourse; onDestroyView clears this state and tells CourseDialog to
 * close.
 */
package com.zalnotra.ui.dialogFragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.adapter.BaseRecyclerViewAdapter;
import com.zalnotra.adapter.SearchCourseAdapter;
import com.zalnotra.entity.SearchCourseBean;
import com.zalnotra.net.CourseRequestUtil;
import com.zalnotra.room.RoomControler;
import com.talmeno.utils.KeyBoardUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class AddCourseDialog extends DialogFragment implements View.OnClickListener, CourseRequestUtil.onResponseCall, OnRefreshLoadMoreListener {
    /**
     * Single shared instance handed out by getInstance; since the same object is shown again and
     * again, its lists and navigation fields outlive one showing and are reset in onDestroyView.
     */
    private static volatile AddCourseDialog mInstance;
    private ConstraintLayout clTitle2;
    private ImageView ivClose;
    private ImageView ivSelectAll;
    private ImageView ivCourseClearSearch;
    /**
     * 取消按钮
     */
    private TextView tvCourseSearchCancle;
    /**
     * 搜索按钮
     */
    private TextView tvCourseSearchCommit;
    /**
     * 搜索结果
     */
    private TextView tvCourseSearchResult;

    private TextView tvTitle;
    private TextView tvSelectAll;
    private TextView tvSelect;
    private TextView tvCloudAlbum;
    private TextView tvCloudPhoto;
    private TextView tk_tv_cloud;
    private EditText etCourse;
    private ProgressBar pbLoadding;
    private RecyclerView rvCourseList;
    private SmartRefreshLayout srlList;
    private LinearLayout llEmpty;
    private ConstraintLayout clCloudBt;
    private List<SearchCourseBean> courseBeanList;
    private SearchCourseAdapter searchCourseAdapter;
    private boolean isSelect;
    private View view_bg;

    /**
     * Paging cursor sent with each request; an empty value asks for the first page and makes
     * onSuccess replace the list instead of appending to it.
     */
    private String index;
    /**
     * Current search text sent with paging and refresh requests; empty while browsing.
     */
    private String key;
    /**
     * Id of the folder being listed; the empty string lists the top level.
     */
    private String pid;
    /**
     * Page size for every request; a reply with fewer rows than this is taken as the last page.
     */
    private int pageNum = 10;
    private CourseDialog.PopupWindowClick popupWindowClick;

    /**
     * Double-checked locking on the class, with mInstance volatile, so concurrent callers still
     * share one instance.
     */
    public static AddCourseDialog getInstance() {
        if (mInstance == null) {
            synchronized (AddCourseDialog.class) {
                if (mInstance == null) {
                    mInstance = new AddCourseDialog();
                }
            }
        }
        return mInstance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Base_AlertDialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tk_fragment_add_course_dialog, container, false);
        ScreenScale.scaleView(view, "AddCourseDialog" + view.getId());
        // Registers this dialog as the receiver before the first listing request below, so that
        // reply reaches onSuccess here.
        CourseRequestUtil.getmInstance().setOnResponseCall(this);
        view.setBackgroundResource(R.color.tk_tv_course_bg);
        ivClose = view.findViewById(R.id.tk_iv_cloud_close);
        ivCourseClearSearch = view.findViewById(R.id.tk_iv_course_clear_search);
        ivSelectAll = view.findViewById(R.id.tk_iv_cloud_select_all);
        // Select-all starts unchecked; onSuccess reads this icon's state to decide whether to
        // re-select newly loaded rows.
        ivSelectAll.setSelected(false);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSelectAll = view.findViewById(R.id.tk_tv_cloud_select_all);
        tvSelect = view.findViewById(R.id.tk_tv_cloud_select);
        pbLoadding = view.findViewById(R.id.tk_pb_loadding);
        tvCourseSearchCancle = view.findViewById(R.id.tv_course_search_cancle);
        tvCourseSearchCancle.setVisibility(View.GONE);
        tvCourseSearchCommit = view.findViewById(R.id.tv_course_search_commit);
        tvCourseSearchResult = view.findViewById(R.id.tk_tv_course_search_result);
        rvCourseList = view.findViewById(R.id.tk_rv_course_list);
        clTitle2 = view.findViewById(R.id.cl_title2);
        srlList = view.findViewById(R.id.tk_srl_course_list);
        llEmpty = view.findViewById(R.id.tk_ll_empty);
        clCloudBt = view.findViewById(R.id.tk_cl_cloud_bt);
        tvCloudAlbum = view.findViewById(R.id.tk_tv_cloud_album);
        tvCloudPhoto = view.findViewById(R.id.tk_tv_cloud_photo);
        tk_tv_cloud = view.findViewById(R.id.tk_tv_cloud);
        view_bg = view.findViewById(R.id.view_bg);
        etCourse = view.findViewById(R.id.tk_et_course);


        tvCourseSearchCommit.setOnClickListener(this);
        tvCourseSearchCancle.setOnClickListener(this);
        // The clear icon stays hidden until the text watcher sees non-empty text.
        ivCourseClearSearch.setVisibility(View.GONE);
        ivCourseClearSearch.setOnClickListener(this);

        ivClose.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvCloudAlbum.setOnClickListener(this);
        tvCloudPhoto.setOnClickListener(this);
        ivSelectAll.setOnClickListener(this);

        rvCourseList.setLayoutManager(new LinearLayoutManager(getContext()));
        srlList.setOnRefreshLoadMoreListener(this);
        srlList.setRefreshHeader(new ClassicsHeader(getActivity()));
        srlList.setRefreshFooter(new ClassicsFooter(getActivity()));

        etCourse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes visibility only when it differs from the wanted state, so typing more
                // characters does not set it again.
                if (!TextUtils.isEmpty(s.toString()) && ivCourseClearSearch.getVisibility() != View.VISIBLE) {//两个条件都成立情况下
                    ivCourseClearSearch.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(s.toString()) && ivCourseClearSearch.getVisibility() != View.GONE) {
                    ivCourseClearSearch.setVisibility(View.GONE);
                }
            }
        });

        etCourse.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard search action hides the keyboard and runs the search; other Enter
                // key events are consumed (true) without searching, and anything else is passed
                // on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyBoardUtil.hideKeyBoard(getContext(), etCourse);
                    onSearchClick();
                    return true;
                }
                if (event != null) {
                    return event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                }
                return false;
            }
        });


        // Starts at the top level with no cursor or search, then asks for the first page of the
        // root listing.
        onResetValue();
        CourseRequestUtil.getmInstance().onGetCourse("", index, pageNum, pid);
        courseBeanList = new ArrayList<>();
        searchCourseAdapter = new SearchCourseAdapter(getContext(), courseBeanList, R.layout.tk_search_course_item);
        searchCourseAdapter.setSearchKey("");
        searchCourseAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View view, int pos) {
                // Rows whose type is not "fileinfo" act as folders and their ids go to catalogids;
                // "fileinfo" rows are files tracked in fileids.
                if (!courseBeanList.get(pos).getType().equals("fileinfo")) {
                    // In multi-select mode a tap flips the row's check view and toggles its id;
                    // select-all lights up only when picked ids equal loaded rows, e.g. 3 files
                    // plus 2 folders out of 5 rows.
                    if (isSelect) {//点击了选中按钮
                        ImageView iv_select_course = view.findViewById(R.id.iv_select_course);
                        iv_select_course.setSelected(!iv_select_course.isSelected());
                        if (catalogids.contains(courseBeanList.get(pos).getId())) {
                            catalogids.remove(courseBeanList.get(pos).getId());
                            isAll = false;
                            courseBeanList.get(pos).setSelect(false);
                            ivSelectAll.setSelected(isAll);
                        } else {
                            catalogids.add(courseBeanList.get(pos).getId());
                            courseBeanList.get(pos).setSelect(true);
                            if ((fileids.size() + catalogids.size()) == courseBeanList.size()) {
                                isAll = true;
                                ivSelectAll.setSelected(isAll);
                            }
                        }
                    } else {
                        // Outside multi-select, tapping a folder opens it: paging and search
                        // reset, its id and title are pushed onto the stacks, the back icon shows,
                        // and the list is emptied while its first page loads.
                        index = "";
                        key = "";
                        ivClose.setImageResource(R.drawable.tk_show);
                        pid = courseBeanList.get(pos).getId();
                        pids.add(courseBeanList.get(pos).getId());
                        pidTitles.add(courseBeanList.get(pos).getTitle());
                        tvTitle.setText(pidTitles.get(pidTitles.size() - 1));
                        pbLoadding.setVisibility(View.VISIBLE);
                        CourseRequestUtil.getmInstance().onGetCourse("", index, pageNum, pid);
                        courseBeanList.clear();
                        searchCourseAdapter.setSearchKey("");
                        searchCourseAdapter.notifyDataSetChanged();
                    }


                } else {


                    // Same toggle rules as for folders, applied to fileids.
                    if (isSelect) {
                        ImageView iv_select_course = view.findViewById(R.id.iv_select_course);
                        iv_select_course.setSelected(!iv_select_course.isSelected());
                        if (fileids.contains(courseBeanList.get(pos).getId())) {
                            fileids.remove(courseBeanList.get(pos).getId());
                            isAll = false;
                            ivSelectAll.setSelected(isAll);
                            courseBeanList.get(pos).setSelect(false);
                        } else {
                            fileids.add(courseBeanList.get(pos).getId());
                            courseBeanList.get(pos).setSelect(true);
                            if ((fileids.size() + catalogids.size()) == courseBeanList.size()) {
                                isAll = true;
                                ivSelectAll.setSelected(isAll);
                            }
                        }
                    } else {
                        // Outside multi-select, tapping a file binds it at once together with any
                        // folder ids already held, then both lists are emptied; onBindSuccess
                        // closes the dialog.
                        fileids.add(courseBeanList.get(pos).getId());
                        CourseRequestUtil.getmInstance().onBindCourse(fileids.toArray(), catalogids.toArray());
                        fileids.clear();
                        catalogids.clear();
                    }


                }

            }
        });
        rvCourseList.setAdapter(searchCourseAdapter);
        // Reacts on ACTION_UP only, so one back press moves one level up through onBackCloud
        // instead of closing the dialog directly.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {//如果是返回键
                        onBackCloud();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        return view;
    }

    /**
     * Returns navigation to the top level by clearing the cursor, current folder, search text and
     * folder-id stack.
     */
    private void onResetValue() {
        index = "";
        pid = "";
        key = "";
        pids.clear();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Transparent window with no dimming that closes on an outside touch.
        Window dialogWindow = getDialog().getWindow();
        getDialog().setCanceledOnTouchOutside(true);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.0f;
        // Width is 442/1024 of the screen width, e.g. a 2048 px wide screen gives 884 px; height
        // is the full screen, anchored bottom-right.
        lp.width = ScreenScale.getScreenWidth() * 442 / 1024;   //宽度
        lp.height = ScreenScale.getScreenHeight();                //高度
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        dialogWindow.setAttributes(lp);

        // When RoomControler reports this feature off, the list and its controls are hidden;
        // onSuccess also ignores replies in that case.
        if (!RoomControler.isRelatedBackgrounCourseware()) {
            rvCourseList.setVisibility(View.INVISIBLE);
            tk_tv_cloud.setVisibility(View.INVISIBLE);
            tvSelect.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.INVISIBLE);
            clTitle2.setVisibility(View.INVISIBLE);
            pbLoadding.setVisibility(View.INVISIBLE);
            view_bg.setVisibility(View.INVISIBLE);
        } else {
            rvCourseList.setVisibility(View.VISIBLE);
            tk_tv_cloud.setVisibility(View.VISIBLE);
            tvSelect.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            clTitle2.setVisibility(View.VISIBLE);
            pbLoadding.setVisibility(View.VISIBLE);
            view_bg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Removes this fragment from the manager before showing it again, since the same instance
        // is reused; any exception is printed and swallowed, leaving the dialog unshown.
        try {
            fragmentManager.beginTransaction().remove(this).commit();
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Uses the state-loss variant so dismissing works even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * Clears selection and navigation so the next showing of the shared instance starts fresh,
     * then tells CourseDialog whether the close came from the top-level back step.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismiss();
        isAll = false;
        isSelect = false;
        fileids.clear();
        catalogids.clear();
        onResetValue();
        CourseDialog.getInstance().closeWindow(isClickClose);
    }

    /**
     * Set to true only when onBackCloud dismisses from the top level; passed to
     * CourseDialog.closeWindow.
     */
    private boolean isClickClose = false;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tk_iv_cloud_close) {//点击返回箭头
            onBackCloud();
        } else if (id == R.id.tk_tv_cloud_select_all || id == R.id.tk_iv_cloud_select_all) {//点击了全选按钮
            // Select-all flips relative to isAll, and the icon is set before the lists are
            // rebuilt.
            ivSelectAll.setSelected(!isAll);
            onSelectAllChanged(!isAll);
        } else if (id == R.id.tk_tv_cloud_select) {//点击多选按钮
            // Toggling multi-select on shows checkboxes and the select-all controls; toggling it
            // off sends the gathered ids to onBindCourse, then clears them and restores the title
            // bar.
            isSelect = !isSelect;
            if (isSelect) {
                clCloudBt.setVisibility(View.GONE);
                searchCourseAdapter.setShowCb(true);
                searchCourseAdapter.notifyDataSetChanged();
                ivClose.setVisibility(View.GONE);
                clTitle2.setVisibility(View.GONE);
                ivSelectAll.setVisibility(View.VISIBLE);
                tvSelectAll.setVisibility(View.VISIBLE);
                tvSelect.setText(R.string.tk_cloud_success);
            } else {
                CourseRequestUtil.getmInstance().onBindCourse(fileids.toArray(), catalogids.toArray());
                ivSelectAll.setSelected(false);
                fileids.clear();
                catalogids.clear();
                clTitle2.setVisibility(View.VISIBLE);
                clCloudBt.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.tk_tv_cloud_album) {//点击了选择照片按钮
            if (popupWindowClick != null) {
                popupWindowClick.choose_photo();
            }

        } else if (id == R.id.tk_tv_cloud_photo) {//拍照
            if (popupWindowClick != null) {
                popupWindowClick.take_photo();
            }

        } else if (id == R.id.tk_iv_course_clear_search) {//点击了清空按钮
            // Clears only the text and search fields; no request is sent, so the current rows stay
            // until the next load.
            etCourse.setText("");
            index = "";
            key = "";
            searchCourseAdapter.setSearchKey("");
            ivCourseClearSearch.setVisibility(View.GONE);
        } else if (id == R.id.tv_course_search_cancle) {//点击了取消按钮
            // Cancelling a search goes back to the top level and reloads it, then hides the cancel
            // button again.
            etCourse.setText("");
            onResetValue();
            searchCourseAdapter.setSearchKey("");
            CourseRequestUtil.getmInstance().onGetCourse("", index, pageNum, pid);
            tvCourseSearchCancle.setVisibility(View.GONE);

        } else if (id == R.id.tv_course_search_commit) {//点击了搜索按钮
            onSearchClick();
        }
    }

    /**
     * Titles kept in step with pids: the same position holds the title of the same opened folder.
     */
    private List<String> pidTitles = new ArrayList<>();

    /**
     * At the top level (empty stack) closes the dialog; otherwise pops one level. For example,
     * stack [A, B] pops B and reloads A under A's title, while stack [A] becomes empty and reloads
     * the root with the cloud title and close icon.
     */
    private void onBackCloud() {
        if (pids.size() == 0) {
            isClickClose = true;
            dismiss();
        } else {
            etCourse.setText("");
            pids.remove(pids.size() - 1);
            pidTitles.remove(pidTitles.size() - 1);
            index = "";
            key = "";
            if (pids.size() > 0) {
                ivClose.setImageResource(R.drawable.tk_show);
                pid = pids.get(pids.size() - 1);
                tvTitle.setText(pidTitles.get(pidTitles.size() - 1));
                CourseRequestUtil.getmInstance().onGetCourse("", index, pageNum, pid);
            } else {
                pid = "";
                ivClose.setImageResource(R.drawable.tk_cloud_disk_close);
                tvTitle.setText(R.string.tk_cloud_disk);
                CourseRequestUtil.getmInstance().onGetCourse("", index, pageNum, "");
            }
        }
    }

    /**
     * Empty text is ignored; otherwise the search runs inside the current folder, with the list
     * emptied and the spinner shown until the reply arrives.
     */
    private void onSearchClick() {
        String str = etCourse.getText().toString();
        if (TextUtils.isEmpty(str)) {
            return;
        }

        tvCourseSearchCancle.setVisibility(View.VISIBLE);
        searchCourseAdapter.setSearchKey(str);
        courseBeanList.clear();
        searchCourseAdapter.notifyDataSetChanged();
        pbLoadding.setVisibility(View.VISIBLE);
        key = str;
        index = "";
        CourseRequestUtil.getmInstance().onGetCourse(str, index, pageNum, pid);
    }

    /**
     * Mirrors the select-all icon; rebuilt by onSelectAllChanged and cleared when a single row is
     * unpicked.
     */
    private boolean isAll;


    /**
     * Ids of picked "fileinfo" rows, sent as the first array to onBindCourse.
     */
    private List<String> fileids = new ArrayList<>();
    /**
     * Stack of opened folder ids; the last entry is the folder shown, and an empty stack means the
     * top level.
     */
    private List<String> pids = new ArrayList<>();
    /**
     * Ids of picked folder rows, sent as the second array to onBindCourse.
     */
    private List<String> catalogids = new ArrayList<>();

    /**
     * Receiver for the album and camera buttons; while null those buttons do nothing.
     */
    public void setPopupWindowClick(CourseDialog.PopupWindowClick popupWindowClick) {
        this.popupWindowClick = popupWindowClick;
    }


    @Override
    public void onSuccess(List<SearchCourseBean> shareDocList, int totalCount) {

        // Replies are dropped while the feature is off, matching the hidden views from
        // onActivityCreated.
        if (!RoomControler.isRelatedBackgrounCourseware()) {
            return;
        }

        srlList.finishRefresh();
        srlList.finishLoadMore();
        // A short page ends paging, e.g. 7 rows against a page size of 10 turns off further
        // load-more.
        if (shareDocList.size() < pageNum) {
            srlList.finishLoadMoreWithNoMoreData();
        }
        // An empty cursor means this is a first page, so it replaces the old rows; otherwise the
        // rows are appended.
        if (TextUtils.isEmpty(index)) {
            courseBeanList.clear();
        }

        courseBeanList.addAll(shareDocList);
        // With select-all active, the ids are rebuilt so rows from this page are picked too.
        if (ivSelectAll.isSelected()) {
            fileids.clear();
            catalogids.clear();
            onSelectAllChanged(true);
        }
        if (courseBeanList.size() == 0) {//空布局
            rvCourseList.setVisibility(View.GONE);
            llEmpty.setVisibility(View.VISIBLE);
            tvSelect.setVisibility(View.GONE);
        } else {
            tvSelect.setVisibility(View.VISIBLE);
            rvCourseList.setVisibility(View.VISIBLE);
            llEmpty.setVisibility(View.GONE);
        }
        // Non-empty search text means search mode, which shows the result count line.
        if (!TextUtils.isEmpty(etCourse.getText().toString())) {//搜索状态
            tvCourseSearchResult.setVisibility(View.VISIBLE);
            //搜索成功
            if (totalCount > 0 || courseBeanList.size() == 0) {
                // Text is updated only when results were counted or the list is empty; otherwise
                // the previous count line stays.
                tvCourseSearchResult.setText(onSetKeyColor(getString(R.string.tk_tv_course_result, totalCount), String.valueOf(totalCount)));
            }
        } else {//不是搜索状态
            tvCourseSearchResult.setVisibility(View.GONE);

        }

        searchCourseAdapter.notifyDataSetChanged();
        pbLoadding.setVisibility(View.GONE);
    }

    /**
     * 搜索结果的关键词改变颜色
     */
    public SpannableString onSetKeyColor(String str, String str1) {
        // Colours the first occurrence of str1 inside str, so str1 must appear in str; e.g. "12
        // results" with "12" colours characters 0 to 2.
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tk_course_state)), str.indexOf(str1), str.indexOf(str1) + str1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    @Override
    public void onBindSuccess() {
        // A finished bind closes the dialog, which runs the cleanup in onDestroyView.
        dismiss();
    }

    @Override
    public void onFailure(boolean isSearch, String errorMsg) {
        // Stops the indicators, then treats the failure as an empty page: on a first page the list
        // empties and the empty layout shows; while paging, the rows stay and, since 0 is below
        // the page size, no more loading is offered.
        srlList.finishLoadMore();
        srlList.finishRefresh();
        pbLoadding.setVisibility(View.GONE);
        onSuccess(new ArrayList<SearchCourseBean>(), 0);
    }

    /**
     * Turning select-all on fills fileids or catalogids with every visible row's id by type.
     * Turning it off empties both lists and unmarks every row.
     */
    public void onSelectAllChanged(boolean selected) {
        // Tells the adapter about the new state, marks each loaded bean, and sorts ids by the
        // "fileinfo" type, so only rows already loaded are picked.
        isAll = selected;
        searchCourseAdapter.setAllCb(isAll);
        if (isAll) {
            fileids.clear();
            catalogids.clear();
            for (SearchCourseBean bean : courseBeanList) {
                bean.setSelect(true);
                if (bean.getType().equals("fileinfo")) {
                    fileids.add(bean.getId());
                } else {
                    catalogids.add(bean.getId());
                }

            }
        } else {
            fileids.clear();
            catalogids.clear();
            for (SearchCourseBean bean : courseBeanList) {
                bean.setSelect(false);
            }
        }
        searchCourseAdapter.notifyDataSetChanged();
    }


    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // Cursor for the next page is built from the last loaded row as type, underscore, id, e.g.
        // "fileinfo_42"; with no rows it falls back to a first-page request.
        if (courseBeanList.size() > 0) {
            index = courseBeanList.get(courseBeanList.size() - 1).getType() + "_" + courseBeanList.get(courseBeanList.size() - 1).getId();
        } else {
            index = "";
        }

        CourseRequestUtil.getmInstance().onGetCourse(key, index, pageNum, pid);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // Pull-to-refresh keeps the search text and folder but clears the cursor, so onSuccess
        // replaces the list with a fresh first page.
        index = "";
        CourseRequestUtil.getmInstance().onGetCourse(key, index, pageNum, pid);
    }
}
