package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.NetworkStatusPopupWindow;
import com.zalnotra.toolcase.answer.AnswerPopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

/** The tool box popups and the playback/share services, reached from the classroom. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomToolsTest {
    private TKRoomManagerImpl teacher;

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        if (teacher != null) {
            teacher.leaveRoom(false);
            teacher.destroy();
        }
        AnswerPopupWindow.getInstance().dismiss();
        AnswerPopupWindow.getInstance().resetInstance();
        NetworkStatusPopupWindow.getInstance().dismissPop();
        Classroom.close();
    }

    @Test
    public void settingsMenuOpensTheNetworkPanelWhichShowsTheStreamStatus() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        room.titleBarView.cb_setting.setChecked(true);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.tv_setting_wifi).performClick();
        assertFalse(menu.isShowing());
        assertFalse(room.titleBarView.cb_setting.isChecked());
        assertTrue(NetworkStatusPopupWindow.getInstance().isShowing());
        TextView up = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_up_network);
        Classroom.waitFor(() -> up.getText().toString().endsWith("kbps"));
    }

    @Test
    public void studentsAnswerCardOpensWhenTheTeacherStartsAQuiz() throws Exception {
        Classroom.enter("1001", "Ann", Classroom.STUDENT);
        teacher = SecondClient.create();
        teacher.joinRoom("1001", 0, "Mr Lee", new HashMap<String, Object>(), null);
        Classroom.waitFor(() -> TKRoomManager.getInstance().getUser(teacher.getMySelf().peerId) != null);
        teacher.pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        JSONObject start = new JSONObject().put("action", "start").put("quesID", "q1")
                .put("options", new JSONArray("[{},{}]")).put("rightOptions", new JSONArray("[0]"));
        teacher.pubMsg("Question", "Question_1001", "__allExceptAuditor", start.toString(), true, "ClassBegin", null);
        Classroom.waitFor(() -> AnswerPopupWindow.getInstance().isShowing());
        // the stand-in server keeps a room's messages for the next tests
        teacher.delMsg("Question", "Question_1001", "__all", "{}");
        teacher.delMsg("ClassBegin", "ClassBegin", "__all", "{}");
        Classroom.waitFor(() -> !RoomSession.isClassBegin && !AnswerPopupWindow.getInstance().isShowing());
    }

    @Test
    public void playbackListOpensAndBackReturnsTheEyeProtectionState() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        room.titleBarView.playBackList.performClick();
        Intent asked = shadowOf(room).peekNextStartedActivityForResult().intent;
        LivePlayBackActivity playback = Classroom.next(room);
        assertEquals("largeClassRoomActivity", asked.getStringExtra("formActivity"));
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        assertEquals(100, shadowOf(playback).getResultCode());
        shadowOf(room).receiveResult(asked, 100, shadowOf(playback).getResultIntent());
        assertFalse(room.titleBarView.eye_protection.isChecked());
    }

    @Test
    public void shareOpensTheShareBoardAndUnticksWhenItCloses() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        room.titleBarView.share.setChecked(true);
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        board.dismiss();
        Classroom.waitFor(() -> !room.titleBarView.share.isChecked());
    }

    @Test
    public void wholeClassPageTurningIsCountedByTheAnalyticsTheLauncherSetUp() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        room.titleBarView.cb_control.setChecked(true);
        Classroom.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_aa_fanye).performClick();
        List<MobclickAgent.Event> events = MobclickAgent.getEvents();
        MobclickAgent.Event last = events.get(events.size() - 1);
        assertEquals("all_control", last.id);
        assertTrue(last.values.containsKey("click_allow_allpaging"));
        room.titleBarView.txt_class_begin.performClick();
        Classroom.confirm();
        Classroom.waitFor(() -> !RoomSession.isClassBegin);
    }
}
