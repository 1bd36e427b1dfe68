/*
 * Contract a classroom screen implements. It covers setup hooks that receive its tools, pages and
 * title bar views and a title control listener, two dialog triggers, and click handlers for class
 * actions, several of which take the toggled state.
 */
package com.zalnotra.interfaces;

import android.widget.CompoundButton;

import com.zalnotra.ui.view.ClassRoomTitleBarView;
import com.zalnotra.ui.view.PagesViewTemp;
import com.zalnotra.ui.view.TKAllActionPopupView;
import com.zalnotra.ui.view.ToolsView;

public interface IBaseClassRoomView {
    void initToolsView(ToolsView toolsView);

    void initPagesView(PagesViewTemp pagesViewTemp);

    void initTitleBarView(ClassRoomTitleBarView titleBarView);

    void initTitleControlView(TKAllActionPopupView.OnTKAllActionItemClickListener listener);

    void showRemindClassEndDialog();

    void showClassDissMissDialog();

    void onClickStartClass();

    void onClickExitActivity();

    void onClickNotice();

    void onClickFileList();

    void onClickMemberList(boolean isChecked);

    void onClickToolCase(boolean isChecked);

    /**
     * Receives the CompoundButton as well as the checked state, unlike the other toggle handlers,
     * which get only the state.
     */
    void onClickSetting(CompoundButton buttonView, boolean isChecked);

    void onClickUploadFile(boolean isChecked);

    void onClickSpeedMode(boolean isChecked);
}
