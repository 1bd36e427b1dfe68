package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.ui.activity.LargeClassRoomActivity;
import com.zalnotra.ui.live.LiveRoomTestBase;
import com.zalnotra.ui.live.TKLiveChatQAContainer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LargeClassLiveViewTest extends LiveRoomTestBase {

    @Test
    public void liveStreamPlaysTheRoomsAddressAndTheChatSitsInTheChatQAContainer() throws Exception {
        room = "1004";
        joinRoom(98, LargeClassRoomActivity.class);
        RoomInfo.getInstance().setRoomInfo(new JSONObject().put("serial", "1004").put("companyid", "1")
                .put("liveRtmp", "rtmp://localhost/live/1004"));
        RoomControler.setConfig(new JSONObject().put("isShowImList", true));
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        LargeClassLiveView live = new LargeClassLiveView(activity);
        host.addView(live);
        live.setActivity((LargeClassRoomActivity) activity, 3);
        RelativeLayout chat = new RelativeLayout(activity);
        live.setImView(chat);
        RelativeLayout im = live.findViewById(R.id.rl_im);
        assertTrue(im.getChildAt(0) instanceof TKLiveChatQAContainer);
        assertEquals(chat, ((RelativeLayout) im.getChildAt(0).findViewById(R.id.rl_live_chat_container)).getChildAt(0));

        View surface = live.findViewById(R.id.sv_live);
        assertEquals(View.GONE, surface.getVisibility());
        live.onPlayLive(RoomInfo.getInstance().getLiveRtmp(), false);
        waitFor(() -> surface.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.findViewById(R.id.rl_loadding).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.ll_live_status).getVisibility());
        live.onRelease();
    }
}
