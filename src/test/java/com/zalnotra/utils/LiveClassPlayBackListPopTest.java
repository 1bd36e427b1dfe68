package com.zalnotra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import classroomserver.ClassroomServer;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.R;
import com.zalnotra.entity.PlayBackListBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveClassPlayBackListPopTest {

    private static JSONObject recordList(String serial) throws Exception {
        RequestParams params = new RequestParams();
        params.put("serial", serial);
        final JSONObject[] reply = new JSONObject[1];
        // the playback screen asks the web server with no port
        HttpHelp.getInstance().post("http://127.0.0.1/ClientAPI/getmp4recordlist", params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void failure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                reply[0] = new JSONObject();
            }
        });
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply[0];
    }

    @Test
    public void pickingARecordFromTheServersListPlaysItAndMarksTheOthers() throws Exception {
        ClassroomServer.startShared();
        PlayBackListBean bean = new Gson().fromJson(recordList("1003").toString(), PlayBackListBean.class);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        final List<Integer> played = new ArrayList<>();
        final boolean[] closed = new boolean[1];
        LiveClassPlayBackListPop pop = new LiveClassPlayBackListPop(activity, bean, 1200, 800) {
            @Override
            protected void playVideoItem(int item) {
                played.add(item);
            }

            @Override
            protected void closePop() {
                closed[0] = true;
            }
        };
        pop.ShowPlayBackListPop(anchor);
        assertTrue(pop.isShowing());
        View content = pop.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 400, 800);
        RecyclerView list = content.findViewById(R.id.rv_playback_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Lesson 2: Energy", ((TextView) list.getChildAt(1).findViewById(R.id.live_adapter_name)).getText().toString());

        list.getChildAt(1).performClick();
        list.getChildAt(1).performClick();
        assertEquals("[1]", played.toString());
        assertEquals(3, bean.getRecordlist().get(0).getPlayState());
        assertEquals(1, bean.getRecordlist().get(1).getPlayState());

        pop.closePlayBackListPop();
        assertFalse(pop.isShowing());
        assertTrue(closed[0]);
    }
}
