/*
 * Fetches animation props in pages from the local classroom server through the request singleton,
 * collects every callback into the three lists, then shows the collected props in a RecyclerView
 * with the animation cell adapter. The request goes to the host and port held in the static room
 * fields, so the test points them at the server and puts the port back after the failure case.
 * page() is the only place that waits: it drives the main looper until one more callback has
 * arrived, which keeps the assertions in call order.
 */
package com.zalnotra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classroomserver.ClassroomServer;

import com.zalnotra.R;
import com.zalnotra.adapter.BeautyAnimAdapter;
import com.zalnotra.entity.BeautyAnimBean;
import com.zalnotra.room.RoomVariable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyRequestUtilTest {
    /**
     * Every prop from every successful page, in arrival order, so index 2 is the one prop of page
     * two.
     */
    private final List<BeautyAnimBean> props = new ArrayList<>();
    /**
     * The hasMore flag of each successful page, one entry per success.
     */
    private final List<Boolean> more = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();

    /**
     * Waits at most 500 rounds of main-looper idling plus a 10 ms sleep, about five seconds, for
     * one new success or failure entry; idling lets callbacks posted to the main looper run.
     */
    private void page(int num) throws Exception {
        int before = more.size() + failures.size();
        BeautyRequestUtil.getmInstance().onRequestAnim(num, 2);
        for (int i = 0; i < 500 && more.size() + failures.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void animationPropsPageInFromTheServerAndShowAsAnimationCells() throws Exception {
        ClassroomServer.startShared();
        RoomVariable.host = "127.0.0.1";
        RoomVariable.port = ClassroomServer.HTTP_PORT;
        BeautyRequestUtil.getmInstance().setOnResponseCall(new BeautyRequestUtil.onResponseCall() {
            @Override
            public void onSuccess(List<BeautyAnimBean> list, boolean hasMore) {
                props.addAll(list);
                more.add(hasMore);
            }

            @Override
            public void onFailure(String msg) {
                failures.add(msg);
            }

            @Override
            public void onDownLoadSuccess() {
            }
        });
        page(1);
        page(2);
        // Page one reports more to come and page two does not, with two props and then one
        // arriving.
        assertEquals("[true, false]", more.toString());
        assertEquals(3, props.size());
        assertEquals("http://127.0.0.1:443/props/stars.png", props.get(2).getImgUrl());
        // no server behind the port: the failure reaches the listener
        RoomVariable.port = 9;
        page(3);
        assertEquals(1, failures.size());
        // Put back so later requests in this run reach the server again.
        RoomVariable.port = ClassroomServer.HTTP_PORT;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        BeautyAnimAdapter adapter = new BeautyAnimAdapter(activity, props);
        // With beauty off the adapter draws animation cells, checked on the second row below.
        adapter.setBeauty(false);
        list.setAdapter(adapter);
        // An exact 200 by 600 measure and layout makes the RecyclerView create its rows; without
        // it getChildAt(1) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 600);
        View second = list.getChildAt(1);
        assertTrue(second.findViewById(R.id.tk_rl_anim).getVisibility() == View.VISIBLE);
        assertFalse(second.findViewById(R.id.tk_rl_beauty).getVisibility() == View.VISIBLE);
        assertTrue(second.findViewById(R.id.tk_iv_download_beauty).getVisibility() == View.VISIBLE);
    }
}
