/*
 * Shows an in-place course file menu with delete and rename actions, and swaps it for a rename
 * panel with a text field, clear, cancel and commit controls. The host registers a listener and
 * calls setFilecategory with the uploader's id, the file category and the current name before the
 * user acts. Clicks check the local user's role and ownership against those values and either show
 * a toast or call the listener. A touch-up outside the active panel closes the menu or returns
 * from the rename panel to it. A text watcher keeps the name within a weighted length of 64.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.velmeren.room.TKRoomManager;

public class CourseMoreRenameLayoutView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Called without a null check from clicks and touches, so it must be set before the view is
     * shown.
     */
    private onCourseDelectRenameLisitener delectRenameLisitener;
    private TextView tvDelect;
    private TextView tvRename;
    private ImageView ivClear;
    private View vLine;
    private ConstraintLayout layout1;
    private ConstraintLayout layout2;
    private RelativeLayout rlyt_dialog;
    private LinearLayout llyt_dilog;
    private TextView tvCommit;
    private TextView tvCancle;
    private EditText etRename;
    private Context mContext;
    private int filecategory;
    /**
     * Starts empty so the owner comparison in onClick works even before setFilecategory runs.
     */
    private String uploadthirduserid = "";
    private View contentView;

    public CourseMoreRenameLayoutView(Context context, boolean hidenRename) {
        this(context, null, hidenRename);
    }

    public CourseMoreRenameLayoutView(Context context, AttributeSet attrs, boolean hidenRename) {
        this(context, attrs, 0, hidenRename);

    }

    public CourseMoreRenameLayoutView(Context context, AttributeSet attrs, int defStyleAttr, boolean hidenRename) {
        super(context, attrs, defStyleAttr);
        initView(context, hidenRename);

    }

    private void initView(Context context, boolean hidenRename) {
        mContext = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_course_more_rename, this);
        ScreenScale.scaleView(contentView, "CourseMoreRenameLayoutView");
        layout1 = findViewById(R.id.tk_cl_layout1);
        rlyt_dialog = findViewById(R.id.rlyt_dialog);
        layout2 = findViewById(R.id.tk_cl_layout2);
        llyt_dilog = findViewById(R.id.llyt_dilog);
        // Only when rename is shown are both panels sized: 442/1024 of screen width, with a top
        // margin built by integer division first; for a 1024-pixel screen, 1024/7=146, *3=438,
        // /4=109, *0.5=54.5, cast to 54.
        if (!hidenRename) {
            ConstraintLayout.LayoutParams layoutParam = (ConstraintLayout.LayoutParams) layout1.getLayoutParams();
            layoutParam.width = ScreenScale.getScreenWidth() * 442 / 1024;
            layoutParam.topMargin = (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
            layout1.setLayoutParams(layoutParam);

            ConstraintLayout.LayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) layout2.getLayoutParams();
            layoutParams2.width = ScreenScale.getScreenWidth() * 442 / 1024;
            layoutParams2.topMargin = (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
            layout2.setLayoutParams(layoutParams2);
        }

        tvDelect = findViewById(R.id.tk_tv_course_delect);
        tvRename = findViewById(R.id.tk_tv_course_rename);
        ivClear = findViewById(R.id.tk_ic_clear);
        vLine = findViewById(R.id.tk_view_line);
        etRename = findViewById(R.id.tv_et_rename);
        tvCancle = findViewById(R.id.tk_tv_course_rename_cancle);
        tvCommit = findViewById(R.id.tk_tv_course_rename_commit);
        etRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for an Enter key event, reporting the action as handled; IME
                // actions without a key event return false and get default handling.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                return false;
            }
        });
        tvDelect.setOnClickListener(this);
        ivClear.setOnClickListener(this);
        tvRename.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
    }

    /**
     * Places the menu box by right and top margins, which assumes its parent is a RelativeLayout.
     */
    public void setDialogLayout(int right, int top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llyt_dilog.getLayoutParams();
        layoutParams.rightMargin = right;
        layoutParams.topMargin = top;
        llyt_dilog.setLayoutParams(layoutParams);
    }

    /**
     * Trims the text and weighs it with getTextSum; only above 64 does it cut the text, warn, and
     * put the cursor at the end. Text at or under the limit is left as typed, untrimmed.
     */
    private void checkName(Editable s, final EditText et) {
        int Max = 64;
        String s2 = s.toString().trim();
        int number = getTextSum(s2);
        if (number > Max) {
            s2 = getStringLength(s2, Max);
            TKToast.showToast(getContext(), getResources().getString(R.string.tk_rename_course_err2));
            et.setText(s2);
            et.setSelection(et.getText().toString().length());
        }
    }

    /**
     * Walks characters adding 1 or 2 until the total reaches length and cuts just after that
     * character; 33 wide characters with length 64 reach 64 at the 32nd, giving the first 32. If
     * the total never reaches length, the string is returned whole.
     */
    private String getStringLength(String str, int length) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int ascII = 0;
        int lenth = 0;
        for (int i = 0; i < str.length(); i++) {
            char value = str.charAt(i);
            // characters above U+00FF count double; the count never exceeds 64
            if (value > 0x00ff) {
                if (ascII + 2 <= 64) {
                    ascII += 2;
                }
            } else {
                if (ascII + 1 <= 64) {
                    ascII += 1;
                }
            }
            if (ascII >= length) {
                lenth = i + 1;
                break;
            }
        }
        if (lenth > 0) {
            str = str.substring(0, lenth);
        }
        return str;
    }

    /**
     * Weighs a string: each char up to U+00FF counts 1 and each above counts 2, so "ab" plus two
     * wide chars gives 6.
     */
    public static int getTextSum(String str) {
        int unicode = 0;
        for (int i = 0; i < str.length(); i++) {
            char v = str.charAt(i);
            if (v > 0x00ff) {
                unicode += 2;
            } else {
                unicode += 1;
            }
        }
        return unicode;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on finger-up and still passes every event to super, so child clicks fire after
        // this check.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (rlyt_dialog.getVisibility() == VISIBLE) {
                // A tap anywhere but the delete or rename item hides the whole view.
                if (!Tools.isInView(ev, tvDelect)) {
                    if (!Tools.isInView(ev, tvRename)) {
                        setVisibility(GONE);
                    }
                }
            }
            if (layout2.getVisibility() == VISIBLE) {
                // A tap outside the rename panel works like cancel: back to the menu, and the
                // listener is told the menu is visible again.
                if (!Tools.isInView(ev, layout2)) {
                    rlyt_dialog.setVisibility(VISIBLE);
                    layout2.setVisibility(GONE);
                    layout2.setBackgroundColor(0);
                    delectRenameLisitener.onRenameUi(true);
                }
            }
        }

        return super.dispatchTouchEvent(ev);

    }

    @Override
    public void onClick(View view) {

        // users with role 2 or 6 may only change files they uploaded themselves
        if (view.getId() == R.id.tk_tv_course_delect) {
            // File category 1 blocks delete only for roles 2 and 6.
            if ((TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) && filecategory == 1) {
                TKToast.showToast(getContext(), getResources().getString(R.string.tk_course_rename_err2));
                return;
            } else if ((TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) && !uploadthirduserid.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                TKToast.showToast(getContext(), getResources().getString(R.string.tk_rename_course_err3));
                return;
            }

            delectRenameLisitener.onDelectCourse();
        } else if (view.getId() == R.id.tk_tv_course_rename) {
            // File category 1 blocks rename for every role, before the ownership check.
            if (filecategory == 1) {
                TKToast.showToast(getContext(), getResources().getString(R.string.tk_course_rename_err1));
                return;
            }
            if ((TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6) && !uploadthirduserid.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                TKToast.showToast(getContext(), getResources().getString(R.string.tk_rename_course_err1));
                return;
            }
            // Swaps the menu for the rename panel and tells the listener with false.
            rlyt_dialog.setVisibility(GONE);
            layout2.setVisibility(VISIBLE);
            layout2.setBackgroundResource(R.color.tk_tv_course_bg);
            delectRenameLisitener.onRenameUi(false);
        } else if (view.getId() == R.id.tk_tv_course_rename_cancle) {
            rlyt_dialog.setVisibility(VISIBLE);
            layout2.setVisibility(GONE);
            // Clears the background of the inflated content.
            contentView.setBackgroundColor(0);
            delectRenameLisitener.onRenameUi(true);
        } else if (view.getId() == R.id.tk_tv_course_rename_commit) {
            // Passes the field text as it stands; trimming and validation are left to the
            // listener.
            delectRenameLisitener.onRenameCommit(etRename.getText().toString());
        } else if (view.getId() == R.id.tk_ic_clear) {
            etRename.setText("");
        }

    }

    public void setDelectRenameLisitener(onCourseDelectRenameLisitener delectRenameLisitener) {
        this.delectRenameLisitener = delectRenameLisitener;
    }

    /**
     * Stores the owner and category read by onClick and fills the field with path when non-empty.
     * A new length watcher is added on each call.
     */
    public void setFilecategory(String uploadthirduserid, int filecategory, String path) {
        this.filecategory = filecategory;
        this.uploadthirduserid = uploadthirduserid;
        tvRename.setVisibility(VISIBLE);
        if (!TextUtils.isEmpty(path)) {
            etRename.setText(path);
            etRename.setSelection(path.length());
        }
        etRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the watcher first keeps the setText inside checkName from calling
                // afterTextChanged again; it is added back once the check ends.
                etRename.removeTextChangedListener(this);
                checkName(s, etRename);
                etRename.addTextChangedListener(this);
            }
        });

    }

    public interface onCourseDelectRenameLisitener {
        void onDelectCourse();

        /**
         * Receives false when the rename panel opens and true when the menu returns.
         */
        void onRenameUi(boolean isVis);

        void onRenameCommit(String name);
    }
}
