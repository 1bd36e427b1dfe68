/*
 * Adds a playback-speed button to a MediaController and a popup list of three rates that changes a
 * MediaPlayer's speed. One shared instance holds the controller, player, popup and button that
 * onSetSpeed stores, so onSetSpeed must run before the button or list is used. Picking a row maps
 * its position to a rate, applies it to the player, marks the row selected, copies its label onto
 * the button and closes the popup. onDestroy drops the stored references; onSetSpeed must be
 * called again before reuse.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;
import com.zalnotra.adapter.BaseRecyclerViewAdapter;
import com.zalnotra.adapter.RateAdapterList;
import com.talmeno.tools.ScreenScale;

import java.util.ArrayList;

public class VideoSpeedUtil {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile VideoSpeedUtil mInstance;
    private MediaController mMediaController;
    private PopupWindow mSpeedPop;
    private int centerSpeed;
    private RateAdapterList speedAdapterList;
    private RecyclerView rvSpeed;
    private ArrayList<String> mSpeeds;
    private MediaPlayer mediaPlayer;
    private TextView textView;
    private Context mContext;

    private VideoSpeedUtil() {
        // A second construction, possible only from inside the class or by reflection, throws
        // instead of making another instance.
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    public static VideoSpeedUtil getInstance() {
        // The outer check skips locking once created; the inner check stops two threads that both
        // saw null from each creating one.
        if (mInstance == null) {
            synchronized (VideoSpeedUtil.class) {
                if (mInstance == null) {
                    mInstance = new VideoSpeedUtil();
                }
            }
        }
        return mInstance;
    }

    public void onSetSpeed(Context context, final View achorView, final MediaController mMediaController, MediaPlayer mediaPlayer) {
        this.mContext = context;
        this.mMediaController = mMediaController;
        this.mediaPlayer = mediaPlayer;
        // Resets the selected row to index 0 ("1.0x") for this attachment, so a later tap on that
        // row is treated as already current.
        centerSpeed = 0;
        // The popup is built before the button is styled because its row listener keeps this new
        // TextView and rewrites its text.
        initSpeedPop(textView =new TextView(context));
        textView.setTextColor(0xffffffff);
        textView.setBackgroundResource(R.drawable.tk_video_speed);
        textView.setGravity(Gravity.CENTER);
        textView.setText("倍速");
        textView.setTextSize(14);
        mMediaController.addView(textView);
        // addView without params gives the child FrameLayout params from the controller, which
        // this cast relies on.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = ScreenScale.getScaleValueByWidth(60);
        layoutParams.rightMargin = 20;
        layoutParams.topMargin = 10;
        layoutParams.height = ScreenScale.getScaleValueByWidth(28);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows only when a popup exists and is not already open. The x offset is screen
                // width minus popup width (for example 1080 - 200 = 880) and the y offset is
                // screen height minus controller height.
                if (null != mSpeedPop && !mSpeedPop.isShowing()) {
                    mSpeedPop.showAsDropDown(achorView.getRootView(), ScreenScale.getScreenWidth()
                            - mSpeedPop.getWidth(), ScreenScale.getScreenHeight() - mMediaController.getHeight());
                }
            }
        });
    }

    private void initSpeedPop(final TextView mSpeed) {
        // The width is a fixed 200 px and the height is four scaled rows; if the scaled 25 is 30,
        // the height is 120.
        mSpeedPop = new PopupWindow(200, ScreenScale.getScaleValueByWidth(25)*4);
        View view = View.inflate(mContext, R.layout.layout_rate_pop, null);
        mSpeedPop.setContentView(view);
        Drawable background = mContext.getResources().getDrawable(R.color.black_70);

        // A background is set together with outside-touchable so a touch outside the popup can
        // dismiss it.
        mSpeedPop.setBackgroundDrawable(background);
        mSpeedPop.setOutsideTouchable(true);
        rvSpeed = view.findViewById(R.id.rv_rate);

        // The list order must match the position-to-rate mapping in the click handler.
        mSpeeds = new ArrayList<>();
        mSpeeds.add("1.0x");
        mSpeeds.add("1.5x");
        mSpeeds.add("2.0x");

        speedAdapterList = new RateAdapterList(mContext, mSpeeds, R.layout.item_rate);
        rvSpeed.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        rvSpeed.addItemDecoration(new RateItemDecoration());
        rvSpeed.setAdapter(speedAdapterList);
        speedAdapterList.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View view,
                                    int position) {
                // Tapping the current row does nothing and leaves the popup open.
                if (centerSpeed==position){
                    return;
                }
                centerSpeed = position;
                PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                // Position 0 gives 1, position 1 gives 1.5 and any other gives 2; tapping "1.5x"
                // sets 1.5. PlaybackParams needs API 23 or later.
                playbackParams.setSpeed(position==0?1:position==1?1.5f:2);
                mediaPlayer.setPlaybackParams(playbackParams);
                speedAdapterList.setSelectPosition(position);
                mSpeed.setText(mSpeeds.get(position));

                mSpeedPop.dismiss();
            }
        });
    }

    /**
     * 释放持有的引用  防止内存泄漏
     */
    public void onDestroy(){
        // Only the fields are cleared; the singleton survives, and the button and its listener
        // stay wherever they were added.
        mSpeedPop = null;
        rvSpeed = null;
        speedAdapterList = null;
        mSpeeds = null;
        mediaPlayer = null;
        textView = null;
        mContext = null;
        mMediaController=null;
    }

}
