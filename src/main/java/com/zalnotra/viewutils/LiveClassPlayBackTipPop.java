/*
 * Shows a popup bubble with a tip text under a given view, roughly centred on it. The constructor
 * inflates the layout and sizes the popup to its content. ShowTipPop sets the text, measures it,
 * then shows the popup. closeTipPop dismisses it only when it is showing.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;

public class LiveClassPlayBackTipPop extends PopupWindow {
    private View view;
    private TextView playbackBubble;
    private Context mContext;
    public LiveClassPlayBackTipPop(Context context) {
        LayoutInflater inflater= LayoutInflater.from(context);
        view = inflater.inflate(R.layout.live_class_playback_tip_pop, null);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        playbackBubble=(TextView) view.findViewById(R.id.playback_bubble);
    }
    public void ShowTipPop(View view,String tipStr){
        playbackBubble.setText(tipStr);
        // The popup is not shown yet, so the content is measured with unspecified specs to get its
        // natural width.
        getContentView().measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w=view.getWidth();
        int pw=getContentView().getMeasuredWidth();
        // Example: anchor width 200 and bubble width 120 give 100 - 60 + 20 = 60 px right of the
        // anchor's left edge.
        int poX=w/2-pw/2+20;
        showAsDropDown(view,poX, 0);
    }
    public void closeTipPop(){
           if(isShowing()){
               dismiss();
           }
    }
}
