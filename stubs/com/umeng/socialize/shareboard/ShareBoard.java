/*
 * Stand-in for the Umeng share SDK's share board (com.umeng.socialize.shareboard): a plain dialog
 * listing the platforms; a tap on one closes the board and reports the platform.
 */
package com.umeng.socialize.shareboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * A plain Dialog of centred text rows stands in for the Umeng SDK's popup board of platform icons.
 * Of the config, only position, the cancel row and the dismiss listener are used; the other
 * settings have no effect.
 */
public class ShareBoard {

    public static Dialog show(Activity activity, SHARE_MEDIA[] platforms, final ShareBoardConfig config,
                              final ShareBoardlistener listener) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        for (final SHARE_MEDIA platform : platforms) {
            TextView item = row(activity, platform.getLabel(), pad);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onclick(new SnsPlatform(platform), platform);
                    }
                }
            });
            list.addView(item);
        }
        if (config.cancelVisible) {
            TextView cancel = row(activity, config.cancelText, pad);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            list.addView(cancel);
        }
        dialog.setContentView(list);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (config.dismissListener != null) {
                    config.dismissListener.onDismiss();
                }
            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(config.position == ShareBoardConfig.SHAREBOARD_POSITION_BOTTOM
                    ? Gravity.BOTTOM : Gravity.CENTER);
        }
        dialog.show();
        return dialog;
    }

    private static TextView row(Activity activity, String text, int pad) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }
}
