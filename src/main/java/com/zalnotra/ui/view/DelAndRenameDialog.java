/*
 * Provides a shared no-title dialog fragment that inflates a delete and rename layout and scales
 * it to the screen. The fragment is created lazily once and reused; showing it first removes it
 * from the given manager, and dismissing never fails after state is saved.
 */
package com.zalnotra.ui.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;

public class DelAndRenameDialog extends DialogFragment {

    private TextView tk_tv_course_delect;
    private TextView tk_tv_course_rename;
    private View view;

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private volatile static DelAndRenameDialog mInstance = null;

    public static DelAndRenameDialog getInstance() {
        if (mInstance == null) {
            synchronized (DelAndRenameDialog.class) {
                if (mInstance == null) {
                    mInstance = new DelAndRenameDialog();
                }
            }
        }
        return mInstance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Base_AlertDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_del_rename, container, false);
        ScreenScale.scaleView(view, "DelAndRenameDialog" + view.getId());
        tk_tv_course_delect = (TextView) view.findViewById(R.id.tk_tv_course_delect);
        tk_tv_course_rename = (TextView) view.findViewById(R.id.tk_tv_course_rename);
        return view;
    }


    /**
     * Removes this fragment before showing so a reused instance can be added again; any failure is
     * printed and the dialog is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Allows state loss so dismissing after onSaveInstanceState does not throw.
        dismissAllowingStateLoss();
    }
}
