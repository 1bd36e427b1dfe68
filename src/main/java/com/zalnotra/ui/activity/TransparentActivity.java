/*
 * Shows a translucent loading screen while the app moves the user into a classroom. Before
 * super.onCreate it clears a fixed orientation on translucent themes. It then registers with
 * FinishActivityManager and shows a loading indicator sized for pad or phone, with text chosen by
 * the statuetype extra. It closes any open classroom activities and, one second later, a handler
 * message builds join parameters from SharedPreferences and calls RoomClient.joinRoom. The
 * permission callback records granted camera and microphone access on the local user and hands
 * control back to RoomClient.
 */
package com.zalnotra.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomClient;
import com.talmeno.utils.KeyBoardUtil;
import com.zalnotra.tools.SkinTool;
import com.talmeno.utils.Tools;
import com.velmeren.room.TKRoomManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TransparentActivity extends Activity {
    /**
     * Set to the newest instance at the end of onCreate; nothing in this class resets it.
     */
    public static TransparentActivity m_Activity;
    private RelativeLayout re_loading;
    private TextView tv_load;
    private int statuetype = 0;//0:默认 ,1：小班课切大班课蒙版,2：大班课切小班课蒙版

    /**
     * Created while the activity is constructed on the main thread, so messages run on the main
     * looper. Only what 1 does work, and onCreate sends it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Missing keys fall back to empty strings. Both reads below open the same
                    // "RoomNuberAndNick" file.
                    SharedPreferences sharedPreferences1 = getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE);
                    String nickName = sharedPreferences1.getString("userName", "");
                    String parentSerial = sharedPreferences1.getString("parentSerial", "");

                    Map<String, Object> map = new HashMap<>();
                    map.put("host", RoomClient.webServer);
                    map.put("port", 443);
                    // The room joined is the one stored under parentSerial, not a serial passed in
                    // the intent.
                    map.put("serial", parentSerial);
                    map.put("nickname", nickName);
                    map.put("clientType", "2");
                    map.put("userrole", 2);
                    map.put("isRequirePassword", "1");
                    SharedPreferences sharedPreferences = getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE);
                    map.put("userid", sharedPreferences.getString("userId", ""));
                    // Passes this activity as the context for the join.
                    RoomClient.getInstance().joinRoom(TransparentActivity.this, map);

                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing by
            // default.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before super.onCreate. On Android 8.0, that call throws when a translucent or
        // floating activity requests a fixed orientation.
        hookOrientation(this);
        super.onCreate(savedInstanceState);
        FinishActivityManager.getManager().addActivity(this);
        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        Explode explode = new Explode();
        // A 1 ms explode makes the enter transition effectively instant.
        explode.setDuration(1);
        getWindow().setEnterTransition(explode);
        setContentView(R.layout.activity_transparent);

        tv_load = findViewById(R.id.tv_load);
        re_loading = findViewById(R.id.re_laoding);
        ImageView loadingImageView = findViewById(R.id.loadingImageView);
        SkinTool.getmInstance().setLoadingSkin(this, loadingImageView);
        re_loading.setVisibility(View.VISIBLE);

        // Pads get a 75 dp indicator and 15 sp text; phones get a 100 dp indicator and keep the
        // layout's text size.
        if (Tools.isPad(this)) {
            RelativeLayout.LayoutParams loadingImageViewLayoutParams = (RelativeLayout.LayoutParams) loadingImageView.getLayoutParams();
            loadingImageViewLayoutParams.width = KeyBoardUtil.dp2px(this, 75);
            loadingImageViewLayoutParams.height = KeyBoardUtil.dp2px(this, 75);
            loadingImageView.setLayoutParams(loadingImageViewLayoutParams);


            tv_load.setTextSize(15);

        } else {
            RelativeLayout.LayoutParams loadingImageViewLayoutParams = (RelativeLayout.LayoutParams) loadingImageView.getLayoutParams();
            loadingImageViewLayoutParams.width = KeyBoardUtil.dp2px(this, 100);
            loadingImageViewLayoutParams.height = KeyBoardUtil.dp2px(this, 100);
            loadingImageView.setLayoutParams(loadingImageViewLayoutParams);


        }

        // Defaults to 0 when the extra is absent; any value other than 1 or 2 shows the generic
        // joining text.
        statuetype = getIntent().getIntExtra("statuetype", 0);
        if (statuetype == 1) {
            tv_load.setText(R.string.jumping_to_large_class);
        } else if (statuetype == 2) {
            tv_load.setText(R.string.jumping_to_small_class);
        } else {
            tv_load.setText(R.string.joining_classroom_home);
        }
        // Closes any classroom activity still open before the delayed join starts.
        FinishActivityManager.getManager().finishActivity(OneToManyActivity.class);
        FinishActivityManager.getManager().finishActivity(OneToOneActivity.class);
        FinishActivityManager.getManager().finishActivity(LargeClassRoomActivity.class);
        // The join runs 1000 ms later. onDestroy drops pending messages, so a screen destroyed
        // within that second never joins.
        mHandler.sendEmptyMessageDelayed(1, 1000);
        m_Activity = this;

    }


    @Override
    protected void onStop() {
        super.onStop();

        // Hides the loading panel once the screen is no longer visible. onResume does not show it
        // again.
        re_loading.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Android 8.0 安全机制改变，如果Activity为乳白色或者是透明主题，则不能固定横竖屏
     */
    public static void hookOrientation(Activity activity) {
        // Only apps targeting API 26 or later and using a translucent or floating theme are
        // changed.
        if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
            if (isTranslucentOrFloating(activity)) {
                fixOrientation(activity);
            }
        }
    }

    /**
     * 取消固定的屏幕方向
     */
    private static void fixOrientation(Activity activity) {
        try {
            // Reads Activity's private mActivityInfo by reflection. Setting -1
            // (SCREEN_ORIENTATION_UNSPECIFIED) removes the fixed orientation. Any reflection
            // failure is printed and the declared orientation stays.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(activity);
            o.screenOrientation = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断当前主题是否为透明或浮动窗口
     */
    private static boolean isTranslucentOrFloating(Activity activity) {
        boolean isTranslucentOrFloating = false;
        try {
            // Fetches the hidden Window styleable array, resolves it against the activity's theme,
            // and asks the hidden static ActivityInfo.isTranslucentOrFloating. Any reflection
            // failure leaves the result false, so no orientation change is made.
            Field styleableField = Class.forName("com.android.internal.R$styleable").getDeclaredField("Window");
            styleableField.setAccessible(true);
            int[] styleableRes = (int[]) styleableField.get(null);
            final TypedArray ta = activity.obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getDeclaredMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }


    public void finsh() {

        // Closes through FinishActivityManager by class instead of calling finish() directly.
        FinishActivityManager.getManager().finishActivity(TransparentActivity.class);
    }

    @Override

    protected void onDestroy() {

        super.onDestroy();
        if (mHandler != null) {
            // A null token removes every pending callback and message, which cancels a join not
            // yet run.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * 权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays. A flag is only set on grant, so a
        // denial leaves the earlier value.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    TKRoomManager.getInstance().getMySelf().hasVideo = true;
                }
            } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    TKRoomManager.getInstance().getMySelf().hasAudio = true;
                }
            }
        }
        // Called after every permission result, granted or not, so RoomClient can continue the
        // join.
        RoomClient.getInstance().checkPermissionsFinshJoinRoom(this);
    }
}
