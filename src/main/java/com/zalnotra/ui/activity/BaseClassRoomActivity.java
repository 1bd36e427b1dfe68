/*
 * Abstract base for a classroom screen that binds the title bar, tools bar, page bar and action
 * popup to live room state, then routes taps and toggles into room calls, dialogs, popups and hook
 * calls such as onClickFileList, onClickStartClass and onClickExitActivity. The init methods must
 * run before any taps arrive, because the click handlers dereference titleBarView,
 * allActionPopupView and the other stored views without null checks. RoomSession.isClassBegin
 * decides whether tools show, whether the control popup opens and what the class button does. The
 * public flags record camera and album trips so that state survives leaving the app.
 */
package com.zalnotra.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talmeno.Config;
import com.talmeno.fragment.WBFragment;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.utils.PPTRemarkUtil;
import com.zalnotra.R;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.interfaces.IBaseClassRoomView;
import com.zalnotra.interfaces.UploadPhotoPopupWindowClick;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;
import com.zalnotra.toolcase.SettingPopupWindow;
import com.zalnotra.toolcase.ToolCaseMgr;
import com.zalnotra.toolcase.ToolsPopupWindow;
import com.talmeno.utils.KeyBoardUtil;
import com.zalnotra.tools.PhotoUtils;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.dialogFragment.CourseDialog;
import com.zalnotra.ui.view.ClassRoomTitleBarView;
import com.zalnotra.ui.view.PagesViewTemp;
import com.zalnotra.ui.view.TKAllActionPopupView;
import com.zalnotra.ui.view.ToolsView;
import com.zalnotra.utils.AliYunBuryingPoint;
import com.zalnotra.utils.ClassEndUtil;
import com.zalnotra.viewutils.EyeProtectionUtil;
import com.zalnotra.viewutils.InputWindowPop;
import com.zalnotra.viewutils.UploadPhotoPopupWindowUtils;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;
import com.obnovex.functiondomain.Share.TkShareApi;
import com.obnovex.functiondomain.TKPluginsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for plain clicks and for checkbox toggles on the title bar; every panel button is a
 * checkbox whose checked state mirrors whether its panel is open.
 */
public abstract class BaseClassRoomActivity extends TKBaseActivity implements IBaseClassRoomView, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, UploadPhotoPopupWindowClick, InputWindowPop.InputSelectImageListener, PPTRemarkUtil.ChangePPtRemarkIF,PagesViewTemp.onPageViewClickLisitener {

    /**
     * Starts true and is inverted on each flip_camera tap; the new value is passed straight to
     * selectCameraPosition.
     */
    public boolean isFrontCamera = true;
    public ClassRoomTitleBarView titleBarView;
    public ToolsView toolsView;
    public PagesViewTemp pagesViewTemp;
    public WBFragment wbFragment;
    public TKAllActionPopupView allActionPopupView;
    public CheckRoomBean.ShareBean shareBean;

    /**
     * Guards against pausing the local camera twice: cameraClickListener pauses only while this is
     * false, then sets it true, and this class never clears it.
     */
    public boolean isPauseLocalVideo = false;
    /**
     * Set true by cameraClickListener before the camera or a permission prompt is shown; this
     * class never resets it.
     */
    public boolean isOpenCamera = false;
    /**
     * Set true by both cameraClickListener and photoClickListener just before leaving for the
     * camera or album; this class never resets it.
     */
    public boolean isBackApp = false;
    /**
     * Set only by photoClickListener, and only once storage permission is already granted and the
     * album is about to open.
     */
    public boolean isPhotoClick;
    public boolean isTip;

    @Override
    public void initToolsView(ToolsView toolsView){
        this.toolsView = toolsView;
        // Resetting the whiteboard to its default tools is skipped while wbFragment is still
        // unset, since the tools view can report a selection before a whiteboard is attached.
        toolsView.setOnSelectToolListener(new ToolsView.OnSelectToolListener() {
            @Override
            public void onSelectToolDefault() {
                if(wbFragment != null){
                    wbFragment.setDefaultTools();
                }
            }
        });

        // Tools start hidden before class begins or when the local user's role is 4; nothing in
        // this method shows them again.
        if (!RoomSession.isClassBegin || TKRoomManager.getInstance().getMySelf().role == 4 || TKRoomManager.getInstance().getMySelf().role == 4) {
            toolsView.showTools(false);
        }
    }

    @Override
    public void initPagesView(PagesViewTemp pagesViewTemp){
        this.pagesViewTemp = pagesViewTemp;
        pagesViewTemp.setOnPageViewClickLisitener(this);
        pagesViewTemp.setDefaultLayout();
        // PPTRemarkUtil is a singleton, so after this call it holds this activity both as its
        // activity and as its remark callback.
        PPTRemarkUtil.getInstance().setActivity(this);
        PPTRemarkUtil.getInstance().setChangePPtRemarkIF(this);
    }

    @Override
    public void initTitleBarView(ClassRoomTitleBarView titleBarView){
        this.titleBarView = titleBarView;
        // This activity serves as both the click and the check-change listener, so all title bar
        // events arrive at onClick and onCheckedChanged below.
        titleBarView.initOnClick(this,this);
    }

    /**
     * Must run before cb_control can be checked during class, because onCheckedChanged shows
     * allActionPopupView without a null check in that branch.
     */
    @Override
    public void initTitleControlView(TKAllActionPopupView.OnTKAllActionItemClickListener listener) {
        allActionPopupView = new TKAllActionPopupView(this);
        allActionPopupView.setTKAllActionItemClickListener(listener);
        allActionPopupView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                titleBarView.cb_control.setChecked(false);
                // Re-enabling is deferred by 100 ms, so the button stays disabled for a moment
                // after the popup closes and cannot be toggled again in that instant.
                titleBarView.cb_control.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        titleBarView.cb_control.setEnabled(true);
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llyt_back) {
            showExitDialog();
        } else if (id == R.id.txt_class_begin) {
            startClass();
        } else if (id == R.id.flip_camera) { // 切换摄像头
            // Flipping is allowed only while the local user publishes video; otherwise a toast is
            // shown and isFrontCamera stays as it is.
            if (TKRoomManager.getInstance().getMySelf().hasVideo) {
                if (isFrontCamera) {
                    isFrontCamera = false;
                    TKRoomManager.getInstance().selectCameraPosition(false);
                } else {
                    isFrontCamera = true;
                    TKRoomManager.getInstance().selectCameraPosition(true);
                }
            } else {
                TKToast.showToast(BaseClassRoomActivity.this, getString(R.string.tips_camera), 0);
            }
        } else if (id == R.id.txt_go_big_class) {
            showGoBigClassDialog();
        } else if (id == R.id.txt_list) {
            showAssembleDialog();
        } else if (id == R.id.txt_disband) {
            showDismissDialog();
        } else if (id == R.id.iv_report_problem) {
            reportProblemDialog.show();
        } else if (id == R.id.playback_list) {
            // During class a studentGotoLookPlayback message carrying the local nickname goes to
            // "__allExceptAuditor" first; if building the JSON fails, the message is still sent
            // with an empty object.
            if (RoomSession.isClassBegin) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("nickname", TKRoomManager.getInstance().getMySelf().nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TKRoomManager.getInstance().pubMsg("studentGotoLookPlayback", "studentGotoLookPlayback", "__allExceptAuditor", jsonObject.toString(), false, null, null);

            }

            // The playback screen opens for a result with request code 101, carrying the share
            // data and the current eye-protection state.
            Intent intent = new Intent(this, LivePlayBackActivity.class);
            intent.putExtra("formActivity", "largeClassRoomActivity");
            intent.putExtra("shareBean", shareBean);
            intent.putExtra("isEye", titleBarView.eye_protection.isChecked());
            startActivityForResult(intent, 101);
        }else if(id == R.id.ll_action_bar_item_notice){
            onClickNotice();
        }
    }

    /** The course panels report back: closed, the title bar button is free again; back from the cloud disk, the list returns. */
    private final CourseDialog.PopupWindowClick courseWindowClick = new CourseDialog.PopupWindowClick() {
        @Override
        public void take_photo() {
            cameraClickListener();
        }

        @Override
        public void choose_photo() {
            photosClickListener(UploadPhotoPopupWindowUtils.ALBUM_IMAGE_TYPE);
        }

        @Override
        public void close_window() {
            titleBarView.cb_file_person_media_list.setChecked(false);
            titleBarView.cb_file_person_media_list.setEnabled(true);
        }

        @Override
        public void show_window() {
            CourseDialog.getInstance().show(getSupportFragmentManager(), CourseDialog.class.getName());
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.cb_file_person_media_list) {
            if (isChecked) {
                // Stays disabled until courseWindowClick.close_window re-enables it.
                titleBarView.cb_file_person_media_list.setEnabled(false);
                if (titleBarView.cb_tool_case.isChecked()) {
                    titleBarView.cb_tool_case.setChecked(false);
                }
                onClickFileList();
                // The callback is attached before show so that the take-photo, choose-photo and
                // close actions of the dialog reach this activity.
                CourseDialog.getInstance().setPopupWindowClick(courseWindowClick);
                CourseDialog.getInstance().show(getSupportFragmentManager(), CourseDialog.class.getName());
            } else {
                // Dismiss is called only when the dialog is actually showing, so unchecking
                // without an open dialog does nothing.
                if (CourseDialog.getInstance().getDialog() != null && CourseDialog.getInstance().getDialog().isShowing()) {
                    CourseDialog.getInstance().dismiss();
                }
            }
        } else if (id == R.id.cb_member_list) {
            if (isChecked) {
                if (titleBarView.cb_tool_case.isChecked()) {
                    titleBarView.cb_tool_case.setChecked(false);
                }
                titleBarView.cb_member_list.setEnabled(false);
            } else {
                memberListPopupWindowUtils.dismissPopupWindow();
            }
            // The hook runs for both states, after the popup has been dismissed in the unchecked
            // case.
            onClickMemberList(isChecked);
        } else if (id == R.id.cb_tool_case) {
            if (isChecked) {
                titleBarView.cb_tool_case.setEnabled(false);
                ToolsPopupWindow.getInstance().showPopupWindow(buttonView, titleBarView.re_top_right, mLayoutState);
                // The dismiss listener follows the control popup pattern: uncheck the button, then
                // re-enable it 100 ms later.
                ToolsPopupWindow.getInstance().getToolsPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        titleBarView.cb_tool_case.setChecked(false);
                        titleBarView.cb_tool_case.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                titleBarView.cb_tool_case.setEnabled(true);
                            }
                        }, 100);
                    }
                });
            } else {
                ToolsPopupWindow.getInstance().dismiss();
            }
            onClickToolCase(isChecked);
        } else if (id == R.id.cb_setting) {
            // The hook runs first, then the settings popup is dismissed if the box was unchecked.
            onClickSetting(buttonView, isChecked);
            if (!isChecked) {
                SettingPopupWindow.getInstance().dissmis();
            }

        } else if (id == R.id.cb_choose_photo) {

            if (isChecked) {
                UploadPhotoPopupWindowUtils.getInstance().showPopupWindow(this, titleBarView.cb_choose_photo, this);
            } else {
                UploadPhotoPopupWindowUtils.getInstance().setDismiss();
            }
            onClickUploadFile(isChecked);

        } else if (id == R.id.cb_control) {
            if (isChecked) {
                // The analytics event is logged on every attempt to open the popup, including
                // attempts made before class starts.
                AliYunBuryingPoint.BuryingPointEvent("android_menu_004");
                titleBarView.cb_control.setEnabled(false);
                // Before class the check is reverted at once and a toast explains that control is
                // unavailable, so the popup never opens.
                if (RoomSession.isClassBegin) {
                    allActionPopupView.show(titleBarView.cb_control);
                } else {
                    titleBarView.cb_control.setChecked(false);
                    titleBarView.cb_control.setEnabled(true);
                    TKToast.customToast(this, getResources().getString(R.string.control_can_not_use));
                }
            } else {
                if (allActionPopupView != null) {
                    allActionPopupView.dismiss();
                }
            }
        } else if (id == R.id.cb_speed_mode) {
            onClickSpeedMode(isChecked);
        } else if (id == R.id.eye_protection) {
            // From API 23 drawing overlays needs the user's grant: without it the box is reset and
            // the permission dialog is shown, and with it the overlay is toggled; older versions
            // toggle it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    titleBarView.eye_protection.setChecked(false);
                    EyeProtectionUtil.showDialog(this);
                } else {
                    EyeProtectionUtil.openSuspensionWindow(this, isChecked);
                }
            } else {
                EyeProtectionUtil.openSuspensionWindow(this, isChecked);
            }
        } else if (id == R.id.share) {
            // Sharing starts only on check; the share callback's dismiss unchecks the box, and
            // unchecking does nothing further here.
            if (isChecked) {
                TKPluginsManager.getInstance().getShareApi().onShare(this, shareBean.getShare_link(), shareBean.getShare_title(), shareBean.getShare_pic(), shareBean.getShare_description(), new TkShareApi.CallBack() {
                    @Override
                    public void dismiss() {
                        titleBarView.share.setChecked(false);
                    }
                });
            }
        }
        // The soft keyboard is hidden after every toggle, whichever branch ran.
        KeyBoardUtil.hideInputMethod(this);
    }

    /**
     * After confirmation, sends message type 0 for the parent room's serial.
     */
    public void showDismissDialog() {
        Tools.showDialog(this, R.string.remind, getString(R.string.dismiss_all_students), new Tools.OnDialogClick() {
            @Override
            public void dialog_ok(Dialog dialog) {
                sendBigClassroomMsg(0, RoomInfo.getInstance().parentSerial, false);//解散
                dialog.dismiss();
            }
        });
    }

    /**
     * After confirmation, sends message type 1 for the parent room's serial.
     */
    public void showAssembleDialog() {
        Tools.showDialog(this, R.string.remind, getString(R.string.assemble_all_students), new Tools.OnDialogClick() {
            @Override
            public void dialog_ok(Dialog dialog) {
                sendBigClassroomMsg(1, RoomInfo.getInstance().parentSerial, false);//集合
                dialog.dismiss();
            }
        });
    }

    /**
     * Also sends type 1, but with isGoBig set, so the serial argument is ignored and both room
     * serials are named instead.
     */
    public void showGoBigClassDialog() {
        Tools.showDialog(this, R.string.remind, getString(R.string.assemble_students), new Tools.OnDialogClick() {
            @Override
            public void dialog_ok(Dialog dialog) {
                sendBigClassroomMsg(1, RoomInfo.getInstance().parentSerial, true);//集合
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts one classroom message. With isGoBig, the body holds isAppoint=1 and
     * appointSerial=[current serial, parent serial]; otherwise it holds only serial. For example,
     * showDismissDialog produces msgType=0 plus the parent serial.
     */
    public void sendBigClassroomMsg(int msgType, String serial, boolean isGoBig) {
        // The endpoint is built from the configured scheme prefix and RoomVariable.host, with port
        // 443 fixed.
        String url = Config.REQUEST_HEADERS + RoomVariable.host + ":443/ClientAPI/sendBigClassroomMsg";
        RequestParams requestParams = new RequestParams();
        try {
            requestParams.put("msgType", msgType);
            if (isGoBig) {
                List<String> strings = new ArrayList<>();
                strings.add(RoomInfo.getInstance().getSerial());
                strings.add(RoomInfo.getInstance().parentSerial);
                requestParams.put("isAppoint", 1);
                requestParams.put("appointSerial", strings);
            } else {
                requestParams.put("serial", serial);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpHelp.getInstance().post(url, requestParams, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject responseInfo) {
                try {
                    responseInfo.getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject responseInfo) {
                // A failed request shows only a plain "failure" toast, with no retry.
                TKToast.showToast(BaseClassRoomActivity.this, "failure");
            }
        });
    }

    /**
     * The class button serves as both start and end. During class it shows the end reminder when
     * reminding is on and distanceClassEndTime is positive, otherwise the end dialog. Before class
     * it closes tool case popups, then either fetches server time first or starts at once.
     */
    private void startClass() {
        if (RoomSession.isClassBegin) {
            if (RoomControler.isRemindClassEnd() && (ClassEndUtil.distanceClassEndTime(RoomOperation.serviceTime) > 0)) {
                showRemindClassEndDialog();
            } else {
                showClassDissMissDialog();
            }
        } else {
            ToolCaseMgr.getInstance().closePopupWindowWithClassBegin();
            if (RoomControler.haveTimeQuitClassroomAfterClass()) {
                RoomOperation.getInstance().getSystemTime(this);
            } else {
                RoomOperation.getInstance().startClass();
            }
            // The hook runs right after the start request is issued, without waiting for the
            // system-time call or the start itself to complete.
            onClickStartClass();
        }
    }

    @Override
    public void onCourseScreenshots(View view) {
    }

    @Override
    public void cameraClickListener() {
        // Camera requests from the course dialog use image type 102.
        cameraClickListener(102);
    }

    @Override
    public void photosClickListener(int currentType) {
        photoClickListener(currentType);
    }

    /**
     * Records the image type, pauses the local camera once, then branches on
     * PhotoUtils.cameraIsCanUse. A result of 2 opens the camera, 0 requests CAMERA with code 102,
     * and any other value requests storage with code 101; in the permission branches the camera is
     * not opened here.
     */
    public void cameraClickListener(int imageType) {
        mSelectImageType = imageType;
        if (!isPauseLocalVideo) {
            TKRoomManager.getInstance().pauseLocalCamera();
            isPauseLocalVideo = !isPauseLocalVideo;
        }
        isOpenCamera = true;
        isBackApp = true;
        int openCase = PhotoUtils.cameraIsCanUse(this);
        if (openCase == 2) {
            PhotoUtils.openCamera(this);
        } else if (openCase == 0) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .CAMERA}, 102);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 101);
            }
        }

    }

    @Override
    public void photoClickListener(int imageType) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) !=
                PackageManager.PERMISSION_GRANTED) {       //判断是否有这个权限
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    101);
            return;
        }
        isPhotoClick = true;
        mSelectImageType = imageType;
        isBackApp = true;
        PhotoUtils.openAlbum(this);
    }

    /**
     * On confirmation the exit hook runs, then the room is left and the dialog is closed. The room
     * is destroyed and the activity finished here only if RoomSession.isInRoom is already false;
     * otherwise the activity stays open at this point.
     */
    public void showExitDialog() {
        Tools.showDialog(this, R.string.remind, getString(R.string.logouts), new Tools.OnDialogClick() {
            @Override
            public void dialog_ok(Dialog dialog) {
                onClickExitActivity();
                TKRoomManager.getInstance().leaveRoom();
                dialog.dismiss();
                if (!RoomSession.isInRoom) {
                    TKRoomManager.getInstance().destroy();
                    finish();
                }
            }
        });
    }

    /**
     * Back presses never finish directly; they go through the same exit confirmation as the back
     * button in the title bar.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

}
