/*
 * A full-screen popup that shows the name of each bean in an IdentityPicker, starting on the first
 * bean whose isSelected is true. Every wheel change is reported at once by position to
 * OnSelectedListener, rather than on confirm; cancel, confirm and the top view only dismiss.
 * showAtScreenBottom dims the activity window to half alpha, and the dismiss listener restores
 * full alpha and then calls OnDisListener.
 */
package com.zalnotra.ui.view.identity;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;

import java.util.ArrayList;
import java.util.List;

public class IdentitySelectedPopWindow extends PopupWindow {


    public OnDisListener onDisListener;
    public OnSelectedListener onSelectedListener;

    public void setOnDisListener(OnDisListener onDisListener) {
        this.onDisListener = onDisListener;
    }

    private Activity activity;
    private TextView tv_title;
    private TextView tv_cancel;
    private TextView tv_confirm;

    private IdentityPicker identity_picker;
    private List<String> nameList;
    private List<IdentutyBean> identutyBeanList;
    private String title;
    private View viewtop;

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * The bean list must be non-null, because initView runs here and iterates over it.
     */
    public IdentitySelectedPopWindow(Activity activity, String title, List<IdentutyBean> identutyBeanList) {
        this.activity = activity;
        this.title = title;
        this.identutyBeanList = identutyBeanList;
        initView();
    }

    private void initView() {
        // Inflated with no parent; the popup's MATCH_PARENT size is set separately once the view
        // is built.
        final View view = LayoutInflater.from(activity).inflate(R.layout.tk_identity_selected,
                null);
        tv_title = view.findViewById(R.id.tv_title);
        viewtop = view.findViewById(R.id.view);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        identity_picker = view.findViewById(R.id.identity_picker);
        // A null title keeps whatever text the layout gives tv_title.
        if (title != null) {
            tv_title.setText(title);
        }
        initDentity();
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Confirm does nothing beyond dismissing, because the selected position has already been
        // sent through onSelectedListener.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        viewtop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(view);
    }


    /**
     * 初始化身份列表
     */
    private void initDentity() {
        // Names are added in bean order, so a picker position is also the index of the matching
        // bean.
        nameList = new ArrayList<>();
        for (int i = 0; i < identutyBeanList.size(); i++) {
            nameList.add(identutyBeanList.get(i).name);
        }
        identity_picker.setInitDate(nameList);
        // The loop stops at the first bean flagged isSelected; if no bean is flagged, the picker
        // keeps its default position.
        for (int i = 0; i < nameList.size(); i++) {
            if(identutyBeanList.get(i).isSelected) {
                identity_picker.setCurrentPosition(i);
                break;
            }
        }
        identity_picker.setOnTimeSelectedListener(new IdentityPicker.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(String selectTime, int position) {
                // onSelectedListener is read when the wheel changes, so setOnSelectedListener can
                // be called after construction.
                if (onSelectedListener != null) {
                    onSelectedListener.onSelectedClick(position);
                }
            }
        });
    }

    public interface OnDisListener {
        void onDis();
    }

    public interface OnSelectedListener {
        void onSelectedClick(int position);
    }

    /**
     * The window is dimmed after the popup is shown.
     */
    public void showAtScreenBottom(View parent) {
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popOutShadow();
    }

    private void popOutShadow() {
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.5f;
        window.setAttributes(params);

        // A new dismiss listener is set on every show, replacing the previous one, so each show
        // restores alpha once.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1f;
                window.setAttributes(params);
                if (onDisListener != null) {
                    onDisListener.onDis();
                }
            }
        });
    }

}
