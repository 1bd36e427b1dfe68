package com.zalnotra.viewutils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.zalnotra.R;
import com.zalnotra.interfaces.UploadPhotoPopupWindowClick;

/** The title bar's photo menu: take a photo or choose one from the album to upload. */
public class UploadPhotoPopupWindowUtils {

    /** The image type passed on for a photo from the album (the camera's is 102). */
    public static final int ALBUM_IMAGE_TYPE = 101;

    private static UploadPhotoPopupWindowUtils instance;
    private PopupWindow popupWindow;

    /**
     * Lazily created. Synchronized so two threads cannot each build one.
     */
    public static synchronized UploadPhotoPopupWindowUtils getInstance() {
        if (instance == null) {
            instance = new UploadPhotoPopupWindowUtils();
        }
        return instance;
    }

    /** Shows the menu below the anchor; closing it unchecks the anchor when it is a check box. */
    public void showPopupWindow(Activity activity, final View anchor, final UploadPhotoPopupWindowClick click) {
        // An open menu is closed first; its own dismiss listener unchecks its own anchor.
        setDismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.tk_popup_upload_photo, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, setOutsideTouchable lets a tap outside close the menu, which then
        // unchecks the anchor.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (anchor instanceof CompoundButton) {
                    ((CompoundButton) anchor).setChecked(false);
                }
            }
        });
        view.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the callback, so the anchor is unchecked before the camera or
                // album opens.
                setDismiss();
                click.cameraClickListener();
            }
        });
        view.findViewById(R.id.tv_choose_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDismiss();
                click.photosClickListener(ALBUM_IMAGE_TYPE);
            }
        });
        popupWindow.showAsDropDown(anchor);
    }

    public void setDismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
