/*
 * Drives the classroom activities in Robolectric against a local server, often with a second
 * client joined to the same room as the other party. Actions on one side are checked through the
 * UI and through got, the log of messages the second client sees. The popup singletons and the
 * session's class flag outlive a single test, so close() ends a begun class and dismisses and
 * resets the popups. The server starts once before the class runs; a test then enters a room, may
 * add the second client, may begin class, and acts.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.tools.VersionJudgeUtil;
import com.umeng.analytics.MobclickAgent;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.NetworkStatusPopupWindow;
import com.zalnotra.toolcase.ResponderPopupWindow;
import com.zalnotra.toolcase.ToolsPopupWindow;
import com.zalnotra.toolcase.answer.AnswerPopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Activity;
import android.provider.Settings;
import org.robolectric.shadows.ShadowSettings;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.tkwebrtc.SurfaceViewRenderer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The tool box popups and the playback/share services, reached from the classroom. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomToolsTest {
    /**
     * Second client in the same room, set by the helpers and the tests; close() uses it to end a
     * begun class, and a test that makes it leave sets it back to null.
     */
    private TKRoomManagerImpl other;

    @BeforeClass
    public static void server() {
        // Runs once before any test enters a room.
        Classroom.startServer();
    }

    @After
    public void close() {
        // Ends a begun class through the second client and waits until this session sees it, so
        // the next test enters a room that is not in class; with no second client nothing is sent
        // here.
        if (other != null && RoomSession.isClassBegin) {
            // the stand-in server keeps a room's messages for the next tests
            other.delMsg("ClassBegin", "ClassBegin", "__all", "{}");
            Classroom.waitFor(() -> !RoomSession.isClassBegin);
        }
        // The popups are singletons, so each is dismissed, and the answer and responder ones
        // reset, before the room closes.
        AnswerPopupWindow.getInstance().dismiss();
        AnswerPopupWindow.getInstance().resetInstance();
        ResponderPopupWindow.getInstance().dismiss();
        ResponderPopupWindow.getInstance().resetInstance();
        ToolsPopupWindow.getInstance().dismiss();
        NetworkStatusPopupWindow.getInstance().dismissPop();
        Classroom.close();
    }

    @Test
    public void settingsMenuOpensTheNetworkPanelWhichShowsTheStreamStatus() throws Exception {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // Ticking the settings box opens a menu popup; its wifi item closes the menu, unticks the
        // box and opens the network panel.
        room.titleBarView.cb_setting.setChecked(true);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.tv_setting_wifi).performClick();
        assertFalse(menu.isShowing());
        assertFalse(room.titleBarView.cb_setting.isChecked());
        assertTrue(NetworkStatusPopupWindow.getInstance().isShowing());
        TextView up = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_up_network);
        // The upload field gets a value before any status is injected; the wait only needs its
        // kbps suffix.
        Classroom.waitFor(() -> up.getText().toString().endsWith("kbps"));
        // a status with the own video stream and another peer's audio-only stream
        String me = TKRoomManager.getInstance().getMySelf().peerId;
        // Status entries are keyed by peer id; the expected 146.0kbps matches the own video
        // entry's 150000 divided by 1024 with the fraction dropped.
        RoomSession.getInstance().onGetStreamStatus(0, new JSONObject("{\"" + me + "\":{\"s\":{\"video\":{\"currentDelay\":\"20\","
                + "\"bitsPerSecond\":\"150000\",\"packetsLost\":\"0\",\"totalPackets\":\"100\",\"videoWidth\":\"640\"}}},"
                + "\"u2\":{\"s\":{\"audio\":{\"currentDelay\":\"30\",\"bitsPerSecond\":\"32000\"}}}}"));
        assertEquals("146.0kbps", up.getText().toString());
    }

    /**
     * Log filled by Classroom.other for the second client; got(key) reads its latest entry for
     * keys such as "pub:Question" or "del:Question".
     */
    private final List<Object[]> got = new ArrayList<>();

    /**
     * Content view of the answer card singleton, looked up again on each call.
     */
    private static View card() {
        return AnswerPopupWindow.getInstance().getPopupWindow().getContentView();
    }

    /**
     * Builds the option cell from the grid's adapter and clicks its checkbox; tick(1) leads to
     * rightOptions [1] in the test below.
     */
    private static void tick(int option) {
        GridView grid = card().findViewById(R.id.gv_answer_options);
        ((CheckBox) grid.getAdapter().getView(option, null, grid).findViewById(R.id.checkbox)).performClick();
    }

    private static String text(View content, int id) {
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    /**
     * Latest logged data for a key as a string, or null while none has arrived, which the waits
     * treat as not yet.
     */
    private String got(String key) {
        Object data = Classroom.last(got, key);
        return data == null ? null : String.valueOf(data);
    }

    /** The teacher in class with a student in room 1001; the tool box opens the tool of that id. */
    private TKClassRoomActivity teacherOpensTool(int tool) {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        other = Classroom.other("1001", Classroom.STUDENT, "Ann", got);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        room.titleBarView.cb_tool_case.setChecked(true);
        // Ticking the tool case opens the tool box popup, whose view with the given id is then
        // clicked.
        ToolsPopupWindow.getInstance().getToolsPopupWindow().getContentView().findViewById(tool).performClick();
        return room;
    }

    /** A student of room 1001 in the class the teacher (the other client) began. */
    private TKClassRoomActivity studentInClass() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        other = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", got);
        // The second client, as teacher, publishes ClassBegin, which puts this student's session
        // in class.
        other.pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        return room;
    }

    @Test
    public void teacherStartsAQuizFromTheToolBoxSeesCountsEndsShowsDetailsRestartsAndCloses() throws Exception {
        // The answer tool opens the card in its publish view.
        TKClassRoomActivity room = teacherOpensTool(R.id.cb_tools_answer);
        assertTrue(AnswerPopupWindow.getInstance().isShowing());
        assertEquals(View.VISIBLE, card().findViewById(R.id.publish_answer_view).getVisibility());
        // Submitting before any right option is set only shows a toast.
        card().findViewById(R.id.tv_answer_submit).performClick();
        assertEquals(room.getString(R.string.answer_set_right_first), ShadowToast.getTextOfLatestToast());

        tick(1);
        card().findViewById(R.id.tv_answer_submit).performClick();
        // With option 1 ticked the start message carries it as the right option, plus a question
        // id that the answers below reuse.
        Classroom.waitFor(() -> got("pub:Question") != null);
        JSONObject question = new JSONObject(got("pub:Question"));
        assertEquals("start", question.getString("action"));
        assertEquals("[1]", question.getJSONArray("rightOptions").toString());
        JSONObject answer = new JSONObject().put("quesID", question.getString("quesID")).put("options", new JSONArray("[1]"));
        // 21 right answers: the details come in two pages of 20 and 1
        for (int i = 0; i < 21; i++) {
            // The first answer comes from the existing second client, the other twenty from new
            // students with their own unread logs.
            TKRoomManagerImpl student = i == 0 ? other : Classroom.other("1001", Classroom.STUDENT, "Kid " + i, new ArrayList<>());
            // Each commit is keyed by the sender's peer id, so 21 senders count as 21 people.
            student.pubMsg("AnswerCommit", "AnswerCommit_" + student.getMySelf().peerId, "__allSuperUsers", answer.toString(), false, "Question_1001", null);
        }
        // Option B is index 1, so its counter reaches 21 while A stays at 0.
        Classroom.waitFor(() -> text(card(), R.id.answer_tv_b_number).startsWith("21 "));
        assertEquals("0 " + room.getString(R.string.answer_people), text(card(), R.id.answer_tv_a_number));

        card().findViewById(R.id.tv_answer_end_or_restart).performClick();
        Classroom.waitFor(() -> new JSONObject(got("pub:Question")).getString("action").equals("end"));
        // The end message's result holds one count per option: 0, 21, 0, 0 for four options with
        // everyone on B.
        assertEquals("[0,21,0,0]", new JSONObject(got("pub:Question")).getJSONObject("state").getJSONArray("result").toString());
        card().findViewById(R.id.answer_detail).performClick();
        ListView details = card().findViewById(R.id.answer_details_lv);
        // The first details page holds 20 of the 21 answers, and accuracy is 21 right of 21, shown
        // as 100.00%.
        Classroom.waitFor(() -> details.getAdapter().getCount() == 20);
        assertEquals(room.getString(R.string.answer_accuracy) + "100.00%", text(card(), R.id.tv_answer_accuracy));
        card().findViewById(R.id.answer_public).performClick();
        // Publishing sends PublishResult and relabels the button as published.
        Classroom.waitFor(() -> got("pub:PublishResult") != null && text(card(), R.id.answer_public).equals(room.getString(R.string.answer_published)));

        // The same button after the end restarts the quiz, seen as an "open" action.
        card().findViewById(R.id.tv_answer_end_or_restart).performClick();
        Classroom.waitFor(() -> "open".equals(new JSONObject(got("pub:Question")).optString("action")));
        card().findViewById(R.id.tools_img_close).performClick();
        // Closing the card deletes the Question message, hides the card and unticks the answer box
        // in the tool box.
        Classroom.waitFor(() -> got("del:Question") != null);
        assertFalse(AnswerPopupWindow.getInstance().isShowing());
        assertFalse(((CheckBox) ToolsPopupWindow.getInstance().getToolsPopupWindow().getContentView().findViewById(R.id.cb_tools_answer)).isChecked());
    }

    @Test
    public void studentsAnswerCardOpensFromTheQuizRefusesNoChoiceAndSendsTheAnswer() throws Exception {
        TKClassRoomActivity room = studentInClass();
        // Three empty option objects give three grid cells; right option 0 is shown as A.
        JSONObject start = new JSONObject().put("action", "start").put("quesID", "q1")
                .put("options", new JSONArray("[{},{},{}]")).put("rightOptions", new JSONArray("[0]"));
        other.pubMsg("Question", "Question_1001", "__allExceptAuditor", start.toString(), true, "ClassBegin", null);
        // The student's card opens from the Question message alone, without any click.
        Classroom.waitFor(() -> AnswerPopupWindow.getInstance().isShowing());
        assertEquals(3, ((GridView) card().findViewById(R.id.gv_answer_options)).getAdapter().getCount());
        // The student's card has no close button.
        assertEquals(View.GONE, card().findViewById(R.id.tools_img_close).getVisibility());
        card().findViewById(R.id.tv_answer_submit).performClick();
        assertEquals(room.getString(R.string.answer_choose_first), ShadowToast.getTextOfLatestToast());
        // Nothing is sent while no option is ticked.
        assertNull(got("pub:AnswerCommit"));

        tick(0);
        card().findViewById(R.id.tv_answer_submit).performClick();
        Classroom.waitFor(() -> got("pub:AnswerCommit") != null);
        assertEquals("[0]", new JSONObject(got("pub:AnswerCommit")).getJSONArray("options").toString());
        // After sending, the submit button offers to change the answer.
        assertEquals(room.getString(R.string.answer_modify), text(card(), R.id.tv_answer_submit));

        // The end state carries per-option counts, the number of answers, the answer time, the
        // right options and an empty event message.
        JSONObject end = new JSONObject().put("action", "end").put("quesID", "q1").put("state", new JSONObject()
                .put("result", new JSONArray("[1,0,0]")).put("resultNum", 1).put("ansTime", 5)
                .put("rightOptions", new JSONArray("[0]")).put("event", new JSONObject().put("message", new JSONObject())));
        other.pubMsg("Question", "Question_1001", "__allExceptAuditor", end.toString(), true, "ClassBegin", null);
        Classroom.waitFor(() -> card().findViewById(R.id.answer_statistics_view).getVisibility() == View.VISIBLE);
        // Before results are published the student sees only the own answer, A for option 0; after
        // PublishResult the right answer A is shown first.
        assertEquals(room.getString(R.string.answer_my) + "A", text(card(), R.id.tv_answer_right_or_my));
        other.pubMsg("PublishResult", "PublishResult", "__allExceptAuditor", "{\"hasPub\":true}", true, "ClassBegin", null);
        Classroom.waitFor(() -> text(card(), R.id.tv_answer_right_or_my).equals(room.getString(R.string.answer_right) + "A "
                + room.getString(R.string.answer_my) + "A"));
        // Deleting the Question message closes the card.
        other.delMsg("Question", "Question_1001", "__allExceptAuditor", "{}");
        Classroom.waitFor(() -> !AnswerPopupWindow.getInstance().isShowing());
    }

    @Test
    public void teacherStartsTheResponderFromTheToolBoxAndSeesTheFirstStudentWhoRushes() throws Exception {
        TKClassRoomActivity room = teacherOpensTool(R.id.cb_tools_responder);
        assertTrue(ResponderPopupWindow.getInstance().isShowing());
        View panel = ResponderPopupWindow.getInstance().getPopupWindow().getContentView();
        // Opening the responder publishes its state at once with begin false; the button then
        // republishes it with begin true.
        Classroom.waitFor(() -> got("pub:qiangDaQi") != null);
        assertFalse(new JSONObject(got("pub:qiangDaQi")).getBoolean("begin"));
        panel.findViewById(R.id.responder_tv_btn).performClick();
        Classroom.waitFor(() -> new JSONObject(got("pub:qiangDaQi")).getBoolean("begin"));
        assertEquals(room.getString(R.string.responder_ready), text(panel, R.id.tv_responds_bottom));

        // Ann rushes first and a second rush follows; the panel must keep the first name.
        other.pubMsg("QiangDaZhe", "QiangDaZhe_" + other.getMySelf().peerId, "__allExceptAuditor",
                "{\"userAdmin\":\"Ann\",\"isClick\":true}", true, "qiangDaQiMesg", null);
        other.pubMsg("QiangDaZhe", "QiangDaZhe_late", "__allExceptAuditor", "{\"userAdmin\":\"Late\"}", true, "qiangDaQiMesg", null);
        Classroom.waitFor(() -> panel.findViewById(R.id.ll_someone_rush_answer).getVisibility() == View.VISIBLE && got("pub:QiangDaZhe") != null);
        // Waits until the log holds at least four entries before reading the name, so messages
        // after Ann's have had time to arrive.
        Classroom.waitFor(() -> got.size() >= 4);
        assertEquals("Ann", text(panel, R.id.tv_someone_rush_answer));
        panel.findViewById(R.id.responder_img_close).performClick();
        // Closing deletes the qiangDaQi message and hides the panel.
        Classroom.waitFor(() -> got("del:qiangDaQi") != null);
        assertFalse(ResponderPopupWindow.getInstance().isShowing());
    }

    @Test
    public void studentsResponderOpensFromTheRoomMessageRushesAndFollowsTheDrag() throws Exception {
        TKClassRoomActivity room = studentInClass();
        // A shown and begun round with an empty userAdmin opens the student's panel.
        other.pubMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{\"isShow\":true,\"begin\":true,\"userAdmin\":\"\"}", true, null, null);
        Classroom.waitFor(() -> ResponderPopupWindow.getInstance().isShowing());
        View panel = ResponderPopupWindow.getInstance().getPopupWindow().getContentView();
        View rush = panel.findViewById(R.id.responder_tv_btn);
        // The rush button becomes visible and enabled only after a wait, and nothing is sent
        // before it is clicked.
        Classroom.waitFor(() -> rush.getVisibility() == View.VISIBLE && rush.isEnabled());
        assertEquals(room.getString(R.string.rush_answer), text(panel, R.id.responder_tv_btn));
        assertNull(got("pub:QiangDaZhe"));
        rush.performClick();
        Classroom.waitFor(() -> got("pub:QiangDaZhe") != null);
        // The rush carries the student's own name, and the student's panel then shows the winning
        // text rather than a name.
        assertEquals("Ann", new JSONObject(got("pub:QiangDaZhe")).getString("userAdmin"));
        Classroom.waitFor(() -> panel.findViewById(R.id.ll_someone_rush_answer).getVisibility() == View.VISIBLE);
        assertEquals(room.getString(R.string.responder_winning), text(panel, R.id.tv_someone_rush_answer));

        // Percent positions 0 and 0 move the panel to the left edge and to the top of rel_parent
        // in the window, read into at[1].
        other.pubMsg("ResponderDrag", "ResponderDrag", "__allExceptAuditor", "{\"percentLeft\":0,\"percentTop\":0,\"isDrag\":true}", false, null, null);
        int[] at = new int[2];
        room.findViewById(R.id.rel_parent).getLocationInWindow(at);
        Classroom.waitFor(() -> ((WindowManager.LayoutParams) panel.getRootView().getLayoutParams()).x == 0
                && ((WindowManager.LayoutParams) panel.getRootView().getLayoutParams()).y == at[1]);
        other.delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{}");
        Classroom.waitFor(() -> !ResponderPopupWindow.getInstance().isShowing());

        // a second round closed before anyone rushes: its countdown stops and the idle views stay
        other.pubMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{\"isShow\":true,\"begin\":true,\"userAdmin\":\"\"}", true, null, null);
        Classroom.waitFor(() -> ResponderPopupWindow.getInstance().isShowing());
        other.delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{}");
        Classroom.waitFor(() -> !ResponderPopupWindow.getInstance().isShowing());
        // Ten seconds of main looper time let any leftover countdown callbacks run; a timer still
        // reading 3 and visible shows that none changed the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The popup singleton keeps its content view after closing, so the views can be read here.
        View idle = ResponderPopupWindow.getInstance().getPopupWindow().getContentView();
        assertEquals("3", text(idle, R.id.tv_time));
        assertEquals(View.VISIBLE, idle.findViewById(R.id.tv_time).getVisibility());
    }

    @Test
    public void speedModeOpensTheIsolationPanelWhoseSwitchesKeepTheOtherStudentsFromAStudentAndClosingUntichsIt() throws Exception {
        // The student room here is the one-to-many activity, which holds the isolation panel and
        // its flags.
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Ann", Classroom.STUDENT);
        other = Classroom.other("1001", Classroom.STUDENT, "Bo", got);
        String bo = other.getMySelf().peerId;
        // Publish state 3 makes Bo's streams reach Ann as far as isolation allows.
        other.changeUserProperty(bo, "__all", "publishstate", 3);
        Classroom.waitFor(() -> SecondClient.playsVideo(bo));
        // the room's audio isolation is on from the start
        assertFalse(SecondClient.playsAudio(bo));
        room.titleBarView.cb_speed_mode.setChecked(true);
        Classroom.waitFor(room.avIsolationPopupView::isShowing);
        View content = room.avIsolationPopupView.getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_aa_video_isolation).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_aa_audio_isolation).getVisibility());
        // Each switch flips its isolation: video goes from off to on and audio from on to off, so
        // Bo's video stops and his audio plays.
        content.findViewById(R.id.iv_aa_video_isolation).performClick();
        content.findViewById(R.id.iv_aa_audio_isolation).performClick();
        assertTrue(room.isVideoIsolation);
        assertFalse(room.isAudioIsolation);
        Classroom.waitFor(() -> !SecondClient.playsVideo(bo) && SecondClient.playsAudio(bo));
        // Flipping both again brings back the start: video plays and audio is held back.
        content.findViewById(R.id.iv_aa_video_isolation).performClick();
        content.findViewById(R.id.iv_aa_audio_isolation).performClick();
        assertFalse(room.isVideoIsolation);
        Classroom.waitFor(() -> SecondClient.playsVideo(bo) && !SecondClient.playsAudio(bo));
        room.avIsolationPopupView.dismiss();
        // Closing the panel unticks the speed mode box.
        assertFalse(room.titleBarView.cb_speed_mode.isChecked());
    }

    @Test
    public void anotherUsersSharedMediaAndScreenPlayOverTheBoardFollowThePauseAndGoWhenStopped() throws Exception {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        other = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", got);
        // A shared media stream is named by the sharer's peer id plus ":media"; a screen share
        // uses ":screen".
        String media = other.getMySelf().peerId + ":media";
        RelativeLayout board = room.findViewById(R.id.rel_wb_container);
        other.startShareMedia("http://localhost/song-1.mp4", true, "__all", new HashMap<String, Object>());
        Classroom.waitFor(() -> SecondClient.playsVideo(media) && SecondClient.playsAudio(media));
        // The share's renderer is added as the board container's last child.
        View shown = board.getChildAt(board.getChildCount() - 1);
        assertTrue(shown instanceof SurfaceViewRenderer);
        // Pausing stops both video and audio but leaves the renderer in the board.
        other.playMedia(false);
        Classroom.waitFor(() -> !SecondClient.playsVideo(media) && !SecondClient.playsAudio(media));
        assertSame(board, shown.getParent());
        other.playMedia(true);
        Classroom.waitFor(() -> SecondClient.playsVideo(media) && SecondClient.playsAudio(media));
        other.stopShareMedia();
        // Stopping removes the renderer from its parent.
        Classroom.waitFor(() -> shown.getParent() == null && !SecondClient.playsVideo(media));

        other.startShareScreen(new Intent());
        Classroom.waitFor(() -> SecondClient.playsVideo(other.getMySelf().peerId + ":screen"));
        assertTrue(board.getChildAt(board.getChildCount() - 1) instanceof SurfaceViewRenderer);
        other.stopShareScreen();
        // Once the screen share stops, the room's share list is empty and the board's last child
        // is no longer a renderer.
        Classroom.waitFor(() -> room.shares.isEmpty() && !(board.getChildAt(board.getChildCount() - 1) instanceof SurfaceViewRenderer));
    }

    @Test
    public void aShareRunningWhenTheStudentComesBackShowsOverTheBoard() {
        TKClassRoomActivity first = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        other = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", got);
        String media = other.getMySelf().peerId + ":media";
        other.startShareMedia("http://localhost/song-1.mp4", true, "__all", new HashMap<String, Object>());
        Classroom.waitFor(() -> SecondClient.playsVideo(media));
        // Back and then confirm leaves the room, which stops playing the share.
        first.onBackPressed();
        Classroom.confirm();
        Classroom.waitFor(() -> first.isFinishing() && !SecondClient.playsVideo(media));
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        // Entering again plays the share that is still running, placed over the board.
        Classroom.waitFor(() -> SecondClient.playsVideo(media));
        RelativeLayout board = room.findViewById(R.id.rel_wb_container);
        assertTrue(board.getChildAt(board.getChildCount() - 1) instanceof SurfaceViewRenderer);
    }

    @Test
    public void wholeClassMuteAndDrawingRightsGoOutFromTheMembersMenuAndDoNothingWithNobodyOnStage() throws Exception {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        other = Classroom.other("1001", Classroom.STUDENT, "Ann", got);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        // nobody on stage: the items only close the menu
        allMembers(room, R.id.iv_aa_microphone_off);
        allMembers(room, R.id.iv_aa_brush_open);
        // With nobody on stage neither whole-class message is sent.
        assertNull(got("pub:allMute"));
        assertNull(got("pub:AllGraffitiPermissions"));

        String ann = other.getMySelf().peerId;
        // The teacher puts Ann on stage with publish state 3, waited for on both clients.
        TKRoomManager.getInstance().changeUserProperty(ann, "__all", "publishstate", 3);
        Classroom.waitFor(() -> other.getMySelf().getPublishState() == 3 && TKRoomManager.getInstance().getUser(ann).getPublishState() == 3);
        // Muting everyone drops Ann to publish state 2 and sends allMute with a false value;
        // opening sends true and raises her to 3 again.
        allMembers(room, R.id.iv_aa_microphone_off);
        Classroom.waitFor(() -> got("pub:allMute") != null && other.getMySelf().getPublishState() == 2
                && TKRoomManager.getInstance().getUser(ann).getPublishState() == 2);
        assertFalse(new JSONObject(got("pub:allMute")).optBoolean("allMute", true));
        allMembers(room, R.id.iv_aa_microphone_open);
        Classroom.waitFor(() -> new JSONObject(got("pub:allMute")).optBoolean("allMute") && other.getMySelf().getPublishState() == 3
                && TKRoomManager.getInstance().getUser(ann).getPublishState() == 3);
        // The brush items send AllGraffitiPermissions with type openGraffiti or closeGraffiti,
        // which sets or clears Ann's drawing right.
        allMembers(room, R.id.iv_aa_brush_open);
        Classroom.waitFor(() -> got("pub:AllGraffitiPermissions") != null && other.getMySelf().canDraw);
        assertEquals("openGraffiti", new JSONObject(got("pub:AllGraffitiPermissions")).optString("type"));
        allMembers(room, R.id.iv_aa_brush_off);
        Classroom.waitFor(() -> !other.getMySelf().canDraw);
        assertEquals("closeGraffiti", new JSONObject(got("pub:AllGraffitiPermissions")).optString("type"));
    }

    /**
     * Opens the whole-class menu from the control box, clicks one item and waits until the menu
     * closes. The first wait needs the box enabled and the previous menu gone, so back-to-back
     * calls never click a menu that is still closing.
     */
    private static void allMembers(TKClassRoomActivity room, int item) {
        Classroom.waitFor(() -> room.titleBarView.cb_control.isEnabled() && !room.allActionPopupView.isShowing());
        room.titleBarView.cb_control.setChecked(true);
        Classroom.waitFor(room.allActionPopupView::isShowing);
        // the room shows the whole-class graffiti row
        assertEquals(View.VISIBLE, room.allActionPopupView.getContentView().findViewById(R.id.ll_aa_brush_container).getVisibility());
        room.allActionPopupView.getContentView().findViewById(item).performClick();
        Classroom.waitFor(() -> !room.allActionPopupView.isShowing());
    }

    @Test
    public void photoMenuOpensFromItsBoxAndTakingAPhotoClosesItAndUnticksTheBox() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // Ticking opens a menu popup; taking a photo closes it and unticks the box.
        room.titleBarView.cb_choose_photo.setChecked(true);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.tv_take_photo).performClick();
        assertFalse(menu.isShowing());
        assertFalse(room.titleBarView.cb_choose_photo.isChecked());
    }

    @Test
    public void studentsPhotoBoxFollowsTheTeacherGrantingUploads() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        // the room gives students no uploads of its own
        assertEquals(View.GONE, room.titleBarView.cb_choose_photo.getVisibility());
        other = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", new ArrayList<>());
        String me = TKRoomManager.getInstance().getMySelf().peerId;
        // Granting canupload shows the student's photo box, and taking it back hides it again.
        other.changeUserProperty(me, "__all", "canupload", true);
        Classroom.waitFor(() -> room.titleBarView.cb_choose_photo.getVisibility() == View.VISIBLE);
        other.changeUserProperty(me, "__all", "canupload", false);
        Classroom.waitFor(() -> room.titleBarView.cb_choose_photo.getVisibility() == View.GONE);
    }

    @Test
    public void playbackListOpensAndBackReturnsTheEyeProtectionState() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        room.titleBarView.playBackList.performClick();
        // Playback is started for a result; the request intent is kept so the result can be handed
        // back below.
        Intent asked = shadowOf(room).peekNextStartedActivityForResult().intent;
        LivePlayBackActivity playback = Classroom.next(room);
        // The room names itself in the formActivity extra.
        assertEquals("largeClassRoomActivity", asked.getStringExtra("formActivity"));
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        // Back finishes playback with result code 100, and handing that result to the room leaves
        // eye protection unticked.
        assertEquals(100, shadowOf(playback).getResultCode());
        shadowOf(room).receiveResult(asked, 100, shadowOf(playback).getResultIntent());
        assertFalse(room.titleBarView.eye_protection.isChecked());
    }

    @Test
    public void playbackOfARoomWithShareDataShowsItsShareBoxWhichOpensTheShareBoard() {
        // Both share tests register this package with the shadow package manager before the room
        // starts.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        room.titleBarView.playBackList.performClick();
        LivePlayBackActivity playback = Classroom.next(room);
        CheckBox share = playback.findViewById(R.id.playback_share);
        // Room 1001's playback has share data, so the share box shows, and ticking it opens the
        // share board dialog.
        assertEquals(View.VISIBLE, share.getVisibility());
        share.setChecked(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playbackTipsItsListAtFirstAndAPickedRecordPlaysAndIsMarked() {
        // Room 1003 has a playback list of two records.
        TKClassRoomActivity room = Classroom.enter("1003", "Bo", Classroom.STUDENT);
        room.titleBarView.playBackList.performClick();
        LivePlayBackActivity playback = Classroom.next(room);
        // The first visit shows a bubble tip with the list title, which hides on its own before
        // play_back_tv appears.
        Classroom.waitFor(() -> popup().getContentView().findViewById(R.id.playback_bubble) != null && popup().isShowing());
        PopupWindow tip = popup();
        assertEquals(playback.getString(R.string.play_back_list),
                ((TextView) tip.getContentView().findViewById(R.id.playback_bubble)).getText().toString());
        Classroom.waitFor(() -> !tip.isShowing() && playback.findViewById(R.id.play_back_tv).getVisibility() == View.VISIBLE);

        playback.findViewById(R.id.playback_list).performClick();
        RecyclerView list = popup().getContentView().findViewById(R.id.rv_playback_list);
        // The list popup holds two rows, and the second is picked.
        Classroom.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Lesson 2: Energy", ((TextView) list.getChildAt(1).findViewById(R.id.live_adapter_name)).getText().toString());
        list.getChildAt(1).performClick();
        // Picking a record shows the player area and colours the picked row's name with
        // color_306fff.
        assertEquals(View.VISIBLE, playback.findViewById(R.id.play_back_rl2).getVisibility());
        Classroom.waitFor(() -> ((TextView) list.getChildAt(1).findViewById(R.id.live_adapter_name)).getCurrentTextColor()
                == playback.getColor(R.color.color_306fff));
    }

    /**
     * Latest popup window the application has shown.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void playbackEyeProtectionAllowedInTheSettingsTurnsOn() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        room.titleBarView.playBackList.performClick();
        LivePlayBackActivity playback = Classroom.next(room);
        CheckBox eye = playback.findViewById(R.id.playback_eye_protection);
        // Ticking asks for confirmation and then opens the overlay permission settings.
        eye.setChecked(true);
        Classroom.confirm();
        Classroom.waitFor(() -> shadowOf(playback).peekNextStartedActivity() != null);
        Intent settings = shadowOf(playback).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // the user allows it; the settings screen comes back cancelled
        ShadowSettings.setCanDrawOverlays(true);
        // Although the settings screen returns RESULT_CANCELED, the box stays ticked because
        // overlays are now allowed.
        shadowOf(playback).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(eye.isChecked());
        // Unticked so that eye protection ends off.
        eye.setChecked(false);
    }

    @Test
    public void shareOpensTheShareBoardAndUnticksWhenItCloses() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // Ticking share opens a dialog, and dismissing it unticks the box.
        room.titleBarView.share.setChecked(true);
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        board.dismiss();
        Classroom.waitFor(() -> !room.titleBarView.share.isChecked());
    }

    @Test
    public void wholeClassPageTurningIsRefusedWhileAStudentRunsAnOldVersion() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        other = Classroom.other("1001", Classroom.STUDENT, "Bo", new ArrayList<Object[]>());
        // A student reporting tk_version 2 makes allStudentUpdateNewVersion(3) false.
        other.changeUserProperty(other.getMySelf().peerId, "__all", "tk_version", "2");
        Classroom.waitFor(() -> !VersionJudgeUtil.allStudentUpdateNewVersion(3));
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        room.titleBarView.cb_control.setChecked(true);
        Classroom.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The page-turn item refuses with a toast whose custom view holds the old-version tip.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_aa_fanye).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tk_core_toast_text);
        assertEquals(room.getString(R.string.old_version_unuse_tip), toast.getText().toString());

        // The student leaves and the field is cleared, so close() sends nothing; the wait makes
        // sure the version map is empty again.
        other.leaveRoom(false);
        other = null;
        Classroom.waitFor(() -> VersionJudgeUtil.mapVersion.isEmpty());
    }

    @Test
    public void wholeClassPageTurningIsCountedByTheAnalyticsTheLauncherSetUp() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        room.titleBarView.cb_control.setChecked(true);
        Classroom.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_aa_fanye).performClick();
        // The page-turn click records an analytics event; the last one has id all_control and the
        // key click_allow_allpaging.
        List<MobclickAgent.Event> events = MobclickAgent.getEvents();
        MobclickAgent.Event last = events.get(events.size() - 1);
        assertEquals("all_control", last.id);
        assertTrue(last.values.containsKey("click_allow_allpaging"));
        // With no second client close() would not end the class, so the test ends it here with the
        // begin button and its confirm dialog.
        room.titleBarView.txt_class_begin.performClick();
        Classroom.confirm();
        Classroom.waitFor(() -> !RoomSession.isClassBegin);
    }
}
