package com.zalnotra.viewutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.zalnotra.R;
import com.zalnotra.adapter.FaceGVAdapter;
import com.zalnotra.ui.live.LiveRoomTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputWindowPopTest extends LiveRoomTestBase {

    @Test
    public void chatInputSendsTextFacesAndQuickRepliesAndHandsOverTheImagePick() throws Exception {
        joinRoom(2, FragmentActivity.class);
        List<Integer> picks = new ArrayList<>();
        InputWindowPop pop = new InputWindowPop(activity, picks::add);
        View anchor = activity.getWindow().getDecorView();
        pop.showInputPopupWindow(anchor);
        PopupWindow input = latestPopup();
        View content = input.getContentView();
        EditText edit = content.findViewById(R.id.edt_input_chat);

        content.findViewById(R.id.txt_send).performClick();
        assertTrue(input.isShowing());

        content.findViewById(R.id.iv_chat_face).performClick();
        View panel = latestPopup().getContentView();
        GridView faces = panel.findViewById(R.id.gv_chat_face);
        assertTrue(faces.getAdapter() instanceof FaceGVAdapter);
        edit.setText("Hello ");
        edit.setSelection(edit.length());
        shadowOf(faces).performItemClick(0);
        assertEquals("Hello [em_1]", edit.getText().toString());
        shadowOf(faces).performItemClick(41);
        assertEquals("Hello [em_1", edit.getText().toString());
        edit.setText("Hello [em_1]");

        content.findViewById(R.id.txt_send).performClick();
        waitFor(() -> otherChats.size() == 1);
        assertEquals("Hello [em_1]", ((JSONObject) otherChats.get(0)[1]).getString("msg"));
        assertTrue(!input.isShowing());

        pop.showInputPopupWindow(anchor);
        PopupWindow second = latestPopup();
        second.getContentView().findViewById(R.id.iv_chat_face).performClick();
        ListView replies = latestPopup().getContentView().findViewById(R.id.lv_fast_reply);
        shadowOf(replies).performItemClick(1);
        waitFor(() -> otherChats.size() == 2);
        assertEquals(activity.getResources().getStringArray(R.array.live_fast_reply)[1],
                ((JSONObject) otherChats.get(1)[1]).getString("msg"));

        pop.showInputPopupWindow(anchor);
        latestPopup().getContentView().findViewById(R.id.iv_chat_image).performClick();
        assertEquals(InputWindowPop.CHAT_IMAGE, (int) picks.get(0));
    }
}
