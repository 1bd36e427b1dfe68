/*
 * Exercises the large-class live room as attendee, assistant and teacher, mostly in room 1004,
 * with a second client joined as teacher. That client's proxy observer stores room messages and
 * chat messages as pairs in teacherHeard, and teacherGot returns the first pair of a given name. A
 * typical test enters through withTeacher, which waits until both sides see each other. It then
 * has the teacher publish, delete or change a property and waits for the local UI to react. Popups
 * and dialogs are reached through the shadows' latest popup and dialog, web views through their
 * last loaded URL, and server state through the http helper. Each test ends with close, which
 * leaves and destroys the teacher client and closes the classroom.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.R;
import com.zalnotra.tools.PhotoUtils;
import com.zalnotra.ui.live.TKLiveChatQAContainer;
import com.zalnotra.ui.live.TKLiveNoticePopupView;
import com.zalnotra.ui.live.TKLiveSignPopupView;
import com.zalnotra.ui.live.TKLiveWebView;
import com.zalnotra.ui.live.TKLiveWjDialog;
import com.zalnotra.ui.live.fragment.TKMyQuestionFragment;
import com.zalnotra.ui.synchronousediting.TKSyncEditWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import classroomserver.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class LargeClassLiveTest {
    /**
     * Identity values passed to Classroom.enter for an attendee and a patrolling assistant.
     */
    private static final int ATTENDEE = Classroom.STUDENT, PATROL = 1;
    /**
     * Created by teacherJoins; the layout and blacklist tests never call it, so close checks for
     * null.
     */
    private TKRoomManagerImpl teacher;
    /** What the teacher's client heard: room messages (name, data) and chat messages. */
    private final List<Object[]> teacherHeard = Collections.synchronizedList(new ArrayList<Object[]>());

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
        Classroom.close();
    }

    /** Enters room 1004 from the launcher (a student attends as 98, an assistant patrols as 4), then a teacher joins. */
    private LargeClassRoomActivity withTeacher(int identity) {
        // Every attendee test that does not care about the nickname enters as "Bo".
        return withTeacher(identity, "Bo");
    }

    private LargeClassRoomActivity withTeacher(int identity, String nickname) {
        LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter("1004", nickname, identity);
        teacherJoins();
        // Both conditions are needed: the teacher client must have joined, and the local room
        // manager must list the teacher's peer, before the test sends anything.
        Classroom.waitFor(() -> teacher.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUser(teacher.getMySelf().peerId) != null);
        return room;
    }

    private LargeClassRoomActivity studentWithTeacher() {
        return withTeacher(ATTENDEE);
    }

    private void teacherJoins() {
        teacher = SecondClient.create();
        teacher.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, a) -> {
                    if (method.getName().equals("onRemotePubMsg")) {
                        // A room message is kept as {name, data} from a[1] and a[3]; a chat is
                        // kept under the name "chat" with its payload a[1].
                        teacherHeard.add(new Object[]{a[1], a[3]});
                    } else if (method.getName().equals("onMessageReceived")) {
                        teacherHeard.add(new Object[]{"chat", a[1]});
                    }
                    return null;
                }));
        // The teacher joins with role 0 under the nickname "Mr Lee", which the chat list test
        // expects as the sender.
        teacher.joinRoom("1004", 0, "Mr Lee", new HashMap<String, Object>(), null);
    }

    private Object teacherGot(String name) {
        synchronized (teacherHeard) {
            for (Object[] msg : teacherHeard) {
                // The first match wins, so a second message with the same name is never returned;
                // the quick-reply check scans teacherHeard itself for that reason.
                if (name.equals(msg[0])) {
                    return msg[1];
                }
            }
        }
        return null;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static JSONObject http(String path, String form) throws Exception {
        // Absolute URLs, such as an uploaded image's address, are used as given; a bare path is
        // sent to the local server's HTTP port.
        HttpURLConnection http = (HttpURLConnection) new URL(path.startsWith("http") ? path
                : "http://localhost:" + ClassroomServer.HTTP_PORT + path).openConnection();
        // With a null form no body is written and the request stays a GET; otherwise the form is
        // posted.
        if (form != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getInputStream()) {
            // The whole body is read as one token and must parse as a JSON object.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void liveStreamPlaysWhenClassBeginsChatSitsBesideItAndTheTeachersNoticePopsUp() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        RelativeLayout im = room.liveView.findViewById(R.id.rl_im);
        // The chat/Q&A container is the first child of rl_im, and the say-something hint sits in
        // its chat container.
        assertTrue(im.getChildAt(0) instanceof TKLiveChatQAContainer);
        assertEquals(room.tv_say_something.getParent(),
                ((RelativeLayout) im.getChildAt(0).findViewById(R.id.rl_live_chat_container)).getChildAt(0));
        View status = room.liveView.findViewById(R.id.ll_live_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        teacher.pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
        // Before ClassBegin the status block shows; afterwards both the loading cover and the
        // status block must be gone.
        Classroom.waitFor(() -> room.liveView.findViewById(R.id.rl_loadding).getVisibility() == View.GONE
                && status.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.liveView.findViewById(R.id.sv_live).getVisibility());

        room.tv_say_something.performClick();
        assertTrue(latestPopup().getContentView().findViewById(R.id.edt_input_chat) != null);

        teacher.pubMsg("LiveNotice", "LiveNotice", "__all", new JSONObject().put("content", "Exam on Friday").toString(),
                false, null, null);
        // A non-persistent LiveNotice pops the notice window with the published content.
        Classroom.waitFor(() -> latestPopup() instanceof TKLiveNoticePopupView && latestPopup().isShowing());
        PopupWindow notice = latestPopup();
        assertEquals("Exam on Friday", ((TextView) notice.getContentView().findViewById(R.id.tv_live_notice_content)).getText().toString());
        notice.dismiss();
        room.titleBarView.ll_action_bar_item_notice.performClick();
        // After dismissing, the title bar's notice item shows the same popup instance again rather
        // than creating a new one.
        Classroom.waitFor(notice::isShowing);
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The view's screen position plus its size, so views in different parents can be compared.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The teacher's tile once it fills the live view's teacher place on the screen. */
    private static View tileInTeacherPlace(LargeClassRoomActivity room) {
        View place = room.liveView.findViewById(R.id.rl_live_teabg);
        // Waits until exactly one video item exists and its parent covers the same screen
        // rectangle as the teacher place.
        Classroom.waitFor(() -> room.videoItems.size() == 1 && place.getWidth() > 0
                && onScreen(place).equals(onScreen(room.videoItems.values().iterator().next().parent)));
        assertTrue(onScreen(room.findViewById(R.id.rel_parent)).contains(onScreen(place)));
        return place;
    }

    private static void uncovered(LargeClassRoomActivity room, View... views) {
        for (View view : views) {
            // Each view's screen rectangle must not overlap the whiteboard container's at all.
            assertFalse(Rect.intersects(onScreen(room.findViewById(R.id.rel_wb_container)), onScreen(view)));
        }
    }

    @Test
    public void onPhoneAndPadTheTeachersTileSitsInTheLiveViewsTeacherPlaceAndTheBoardCoversNoneOfTheLiveView() {
        // One phone-sized and one pad-sized landscape screen, each checked as attendee in rooms
        // 1003 and 1004, then as teacher in 1004.
        for (String screen : new String[]{"w731dp-h411dp-land", "w800dp-h480dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            for (String serial : new String[]{"1003", "1004"}) {
                LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter(serial, "Bo", ATTENDEE);
                // Classroom.other adds the teacher here, unlike teacherJoins, so the teacher field
                // stays null.
                Classroom.other(serial, Classroom.TEACHER, "Mr Lee", new ArrayList<>());
                uncovered(room, tileInTeacherPlace(room), room.liveView.findViewById(R.id.sv_live), room.liveView.findViewById(R.id.ll_live_status));
                // Closed inside the loop so each room is entered afresh.
                Classroom.close();
            }
            LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter("1004", "Mr Lee", Classroom.TEACHER);
            // As teacher, the chat area rl_im must also stay clear of the board.
            uncovered(room, tileInTeacherPlace(room), room.liveView.findViewById(R.id.rl_im));
            Classroom.close();
        }
    }

    @Test
    public void classOverBringsBackTheStatusAndOpensTheSummaryWithTheClassTime() {
        LargeClassRoomActivity room = studentWithTeacher();
        View status = room.liveView.findViewById(R.id.ll_live_status);
        TextView statusText = room.liveView.findViewById(R.id.tv_live_status);
        assertEquals(room.getString(R.string.live_statue1), statusText.getText().toString());
        teacher.pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
        // The wait ends only once the title bar's timer reaches "00:00:01", so the class has run
        // at least a second before it ends.
        Classroom.waitFor(() -> status.getVisibility() == View.GONE && "00:00:01".equals(room.titleBarView.getTimeString()));
        teacher.delMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString());
        Classroom.waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(room.getString(R.string.live_statue2), statusText.getText().toString());
        // Ending the class shows the second status text and opens the summary activity with the
        // serial and a class time of one to nine seconds.
        TKEndClassActivity end = Classroom.next(room);
        assertEquals("1004", ((TextView) end.findViewById(R.id.room_number)).getText().toString());
        String time = ((TextView) end.findViewById(R.id.room_time)).getText().toString();
        assertTrue(time, time.matches("00:00:0[1-9]"));
        Classroom.waitFor(room::isFinishing);
    }

    private static String lastJs(WebView web) {
        // Advances the main looper 300 ms so queued script calls run, then returns what was last
        // passed to the web view's loadUrl; String.valueOf turns a null into "null" so contains
        // never throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void coEditorOpensClosesSyncsFollowsDrawRightsGoesFullScreenDragsAndStopsAtClassEnd() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        RelativeLayout root = room.findViewById(R.id.rel_parent);
        int children = root.getChildCount();
        teacher.pubMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString(), true, null, null);
        // Publishing CoopEditor adds exactly one child to the root, and that new last child is the
        // editor window.
        Classroom.waitFor(() -> root.getChildCount() == children + 1);
        View window = root.getChildAt(children);
        WebView web = window.findViewById(R.id.web_view_sync_edit);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/static/coop_editor_1.0.0.6/index.html?clientType=app"));
        // Without draw rights the full-screen button is hidden.
        assertEquals(View.GONE, window.findViewById(R.id.iv_full_screen).getVisibility());
        teacher.delMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString());
        Classroom.waitFor(() -> window.getParent() == null);
        teacher.pubMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString(), true, null, null);
        // Deleting the signal detaches the window; publishing again reattaches the same instance
        // to the root.
        Classroom.waitFor(() -> window.getParent() == root);

        // Sent with "CoopEditor" as its association, the editor content reaches the page as a
        // script call mentioning coop_editor.
        teacher.pubMsg("CoopEditor_message", "CoopEditor_message", "__all", new JSONArray().put("line 1").toString(), true, "CoopEditor", null);
        Classroom.waitFor(() -> lastJs(web).contains("coop_editor"));
        ((TKSyncEditWebView) web).coopEditorAction("{\"type\":\"CoopEditor_ready\"}");
        Classroom.waitFor(() -> lastJs(web).contains("CoopEditor_message"));
        ((TKSyncEditWebView) web).coopEditorAction("{\"type\":\"CoopEditor_update_message\",\"data\":[\"typed\"]}");
        ((TKSyncEditWebView) web).coopEditorAction("{\"type\":\"CoopEditor_update_scroll\",\"data\":{\"top\":40}}");
        Classroom.waitFor(() -> teacherGot("CoopEditor_message") != null && teacherGot("CoopEditor_scroll") != null);

        teacher.pubMsg("CoopEditor_changeLang", "CoopEditor_changeLang", "__all", new JSONObject().put("lang", "Java").toString(), true, "CoopEditor", null);
        TextView language = window.findViewById(R.id.tv_language_select);
        Classroom.waitFor(() -> "Java".equals(language.getText().toString()));

        teacher.changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, "__all", "candraw", true);
        // Granting candraw shows the full-screen button and changes the title to the collaborative
        // title plus "-" and the editable label.
        Classroom.waitFor(() -> window.findViewById(R.id.iv_full_screen).getVisibility() == View.VISIBLE);
        assertEquals(room.getString(R.string.tk_synchronous_collaborative) + "-" + room.getString(R.string.tk_editable),
                ((TextView) window.findViewById(R.id.tv_title)).getText().toString());
        window.findViewById(R.id.iv_full_screen).performClick();
        Classroom.waitFor(() -> teacherGot("CoopEditor_fullScreen") != null);
        // Clicked again so the drag below is made on the window without full screen.
        window.findViewById(R.id.iv_full_screen).performClick();

        long now = SystemClock.uptimeMillis();
        // A fixed 1000 by 800 layout gives the window a real top, and the touch at (500, 500)
        // lands on it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 800);
        int top = window.getTop();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500, 530, 0));
        // Moving from y 500 to 530 drags the window down by 30, which shows up as its new top
        // margin.
        assertEquals(top + 30, ((RelativeLayout.LayoutParams) window.getLayoutParams()).topMargin);

        teacher.pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
        // Beginning and then ending the class takes away the draw rights, and the full-screen
        // button hides again.
        teacher.delMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString());
        Classroom.waitFor(() -> window.findViewById(R.id.iv_full_screen).getVisibility() == View.GONE);
    }

    @Test
    public void chatInputRefusesEmptySendsTextFacesAndQuickReplies() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        room.tv_say_something.performClick();
        PopupWindow input = latestPopup();
        View content = input.getContentView();
        EditText edit = content.findViewById(R.id.edt_input_chat);
        content.findViewById(R.id.txt_send).performClick();
        // Sending with an empty field keeps the input open and sends nothing.
        assertTrue(input.isShowing());

        content.findViewById(R.id.iv_chat_face).performClick();
        GridView faces = latestPopup().getContentView().findViewById(R.id.gv_chat_face);
        edit.setText("Hello ");
        edit.setSelection(edit.length());
        shadowOf(faces).performItemClick(0);
        // Face item 0 inserts "[em_1]" at the cursor placed after "Hello ".
        assertEquals("Hello [em_1]", edit.getText().toString());
        shadowOf(faces).performItemClick(41);
        // Item 41 deletes one character before the cursor, so "Hello [em_1]" loses its "]".
        assertEquals("Hello [em_1", edit.getText().toString());
        edit.setText("Hello [em_1]");
        content.findViewById(R.id.txt_send).performClick();
        Classroom.waitFor(() -> teacherGot("chat") != null);
        assertEquals("Hello [em_1]", ((JSONObject) teacherGot("chat")).getString("msg"));
        // A successful send reaches the teacher as a chat with the text under "msg" and closes the
        // input.
        assertFalse(input.isShowing());

        room.tv_say_something.performClick();
        latestPopup().getContentView().findViewById(R.id.iv_chat_face).performClick();
        ListView replies = latestPopup().getContentView().findViewById(R.id.lv_fast_reply);
        shadowOf(replies).performItemClick(1);
        String reply = room.getResources().getStringArray(R.array.live_fast_reply)[1];
        // The quick reply is the second chat the teacher gets, so the scan covers every recorded
        // chat instead of the first one teacherGot returns.
        Classroom.waitFor(() -> teacherHeard.stream().anyMatch(m -> "chat".equals(m[0]) && reply.equals(((JSONObject) m[1]).optString("msg"))));
    }

    @Test
    public void chatListShowsMessagesSentAndReceivedWithTheirSender() {
        LargeClassRoomActivity room = studentWithTeacher();
        room.tv_say_something.performClick();
        View input = latestPopup().getContentView();
        ((EditText) input.findViewById(R.id.edt_input_chat)).setText("Good morning");
        input.findViewById(R.id.txt_send).performClick();
        teacher.sendMessage("Morning, Bo", "__all", null);
        ListView chat = ((View) room.tv_say_something.getParent()).findViewById(R.id.lv_chat);
        Classroom.waitFor(() -> chat.getAdapter().getCount() == 2);
        // Each row reads "sender: text"; compared as a set because the arrival order of the two
        // messages is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Bo: Good morning", "Mr Lee: Morning, Bo")),
                new HashSet<>(Arrays.asList(chat.getAdapter().getItem(0), chat.getAdapter().getItem(1))));
    }

    @Test
    public void chatHintAndInputFollowTheTeacherBlacklistingAndBanningTheAttendee() {
        LargeClassRoomActivity room = studentWithTeacher();
        String me = TKRoomManager.getInstance().getMySelf().peerId;
        room.tv_say_something.performClick();
        PopupWindow input = latestPopup();
        teacher.changeUserProperty(me, "__all", "inblacklist", true);
        Classroom.waitFor(() -> room.getString(R.string.no_say_something).equals(room.tv_say_something.getText().toString()));
        // Blacklisting swaps the hint and closes the open input.
        assertFalse(input.isShowing());
        room.tv_say_something.performClick();
        // While blacklisted, tapping the hint opens no new popup; the latest is still the closed
        // one.
        assertEquals(input, latestPopup());
        teacher.changeUserProperty(me, "__all", "inblacklist", false);
        Classroom.waitFor(() -> room.getString(R.string.say_something).equals(room.tv_say_something.getText().toString()));

        teacher.changeUserProperty(me, "__all", "disablechat", true);
        // Disabling chat shows the chat-disabled title as the hint, and tapping again opens
        // nothing.
        Classroom.waitFor(() -> room.getString(R.string.popup_title_chat).equals(room.tv_say_something.getText().toString()));
        room.tv_say_something.performClick();
        assertEquals(input, latestPopup());
        teacher.changeUserProperty(me, "__all", "disablechat", false);
        Classroom.waitFor(() -> room.getString(R.string.say_something).equals(room.tv_say_something.getText().toString()));
        room.tv_say_something.performClick();
        // Only after both restrictions are lifted does a tap open a fresh input popup.
        assertTrue(latestPopup() != input && latestPopup().isShowing());
    }

    @Test
    public void teacherPutsAStudentOnTheChatBlacklistAndTakesThemOff() {
        LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter("1004", "Mr Lee", Classroom.TEACHER);
        TKRoomManagerImpl student = Classroom.other("1004", Classroom.STUDENT, "Ann", new ArrayList<>());
        room.findViewById(R.id.tv_black_list).performClick();
        View panel = latestPopup().getContentView();
        TextView title = panel.findViewById(R.id.tv_black_list_title);
        // The count is wrapped in full-width parentheses, starting at zero.
        assertEquals(room.getString(R.string.black_list) + "（0）", title.getText().toString());
        ListView members = panel.findViewById(R.id.lv_black_members);
        Classroom.waitFor(() -> members.getChildCount() == 1);
        shadowOf(members).performItemClick(0);
        ((View) members.getParent()).findViewById(R.id.tv_join_black_list).performClick();
        Classroom.waitFor(() -> Boolean.TRUE.equals(student.getMySelf().properties.get("inblacklist")));
        RecyclerView black = panel.findViewById(R.id.rv_black_list);
        Classroom.waitFor(() -> black.getChildCount() == 1);
        assertEquals(room.getString(R.string.black_list) + "（1）", title.getText().toString());
        black.getChildAt(0).findViewById(R.id.iv_black_student_speak).performClick();
        // Tapping the speak icon updates the title to zero at once, while the student's property
        // clears only after the round trip.
        assertEquals(room.getString(R.string.black_list) + "（0）", title.getText().toString());
        Classroom.waitFor(() -> Boolean.FALSE.equals(student.getMySelf().properties.get("inblacklist")));
    }

    @Test
    public void onlineNumberFollowsAnotherClientJoiningAndLeaving() {
        LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter("1004", "Bo", ATTENDEE);
        TextView number = room.titleBarView.tv_online_number;
        // Starts at one with only the attendee present, rises to two when the teacher joins and
        // falls back on leave.
        Classroom.waitFor(() -> "1".equals(number.getText().toString()));
        teacherJoins();
        Classroom.waitFor(() -> "2".equals(number.getText().toString()));
        teacher.leaveRoom(false);
        Classroom.waitFor(() -> "1".equals(number.getText().toString()));
    }

    @Test
    public void attendeeSignsInWhenTheTeacherStartsASignIn() throws Exception {
        studentWithTeacher();
        teacher.pubMsg("InitSignIn", "InitSignIn", "__all", new JSONObject().put("signinid", "s1")
                .put("prompt", "Sign in please").put("timer", 30000).toString(), false, null, null);
        Classroom.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TKLiveSignPopupView && ShadowDialog.getLatestDialog().isShowing());
        Dialog sign = ShadowDialog.getLatestDialog();
        assertEquals("Sign in please", ((TextView) sign.findViewById(R.id.tv_live_sign_desc)).getText().toString());
        sign.findViewById(R.id.tv_live_sign_btn).performClick();
        Classroom.waitFor(() -> !sign.isShowing() && teacherGot("UserSignIn") != null);
        // Tapping sign-in closes the dialog and tells the teacher this client's peer id.
        assertEquals(TKRoomManager.getInstance().getMySelf().peerId, new JSONObject((String) teacherGot("UserSignIn")).getString("id"));
    }

    @Test
    public void questionnaireOpensInWriteModeIsSubmittedWhenEndedAndReopensAsPreview() throws Exception {
        // The nickname "A&B C" checks encoding in the form URL: "&" becomes %26 and the space "+",
        // so the name cannot break the query.
        withTeacher(ATTENDEE, "A&B C");
        String form = new JSONObject().put("formid", "f1").put("form_number", "1").toString();
        teacher.pubMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", form, false, null, null);
        Classroom.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TKLiveWjDialog);
        TKLiveWjDialog dialog = (TKLiveWjDialog) ShadowDialog.getLatestDialog();
        TKLiveWebView web = dialog.findViewById(R.id.wv_live_wj);
        Classroom.waitFor(() -> String.valueOf(shadowOf(web.getWebView()).getLastLoadedUrl()).contains("/static/"));
        String url = shadowOf(web.getWebView()).getLastLoadedUrl();
        // The form page opens in write mode with the form id and number from the signal.
        assertTrue(url, url.startsWith("http://localhost/static/frame_form_1.0.0.11/index.html?client_type=app&mode=write"));
        assertTrue(url.contains("form_id=f1") && url.contains("form_number=1"));
        assertTrue(url, url.contains("&user_name=A%26B+C&"));

        web.webFormAction("{\"type\":\"webFormAction_save\",\"data\":{\"answer\":[\"A\",[\"B\",\"C\"]]}}");
        teacher.delMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", new JSONObject().toString());
        // Deleting the signal closes the dialog, and the saved answer must then be on the server,
        // reported as has_answer "1".
        Classroom.waitFor(() -> !dialog.isShowing());
        String me = TKRoomManager.getInstance().getMySelf().peerId;
        Classroom.waitFor(() -> "1".equals(http("/ClientAPI/answerReview", "serial=1004&formid=f1&form_number=1&userid=" + me)
                .getJSONObject("data").getString("has_answer")));

        teacher.pubMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", form, false, null, null);
        Classroom.waitFor(() -> String.valueOf(shadowOf(web.getWebView()).getLastLoadedUrl()).contains("mode=preview"));
        // Publishing the same form again reloads the same web view in preview mode and shows the
        // same dialog.
        assertTrue(dialog.isShowing());
    }

    /** Opens the Q&A tab beside the chat, once its pages are made. */
    private static TKLiveChatQAContainer openQA(LargeClassRoomActivity room) {
        TKLiveChatQAContainer container = (TKLiveChatQAContainer) ((RelativeLayout) room.liveView.findViewById(R.id.rl_im)).getChildAt(0);
        container.findViewById(R.id.rl_live_qa_title).performClick();
        // Clicking the Q&A title creates the tab fragments; the wait covers both creation and the
        // first tab's view.
        Classroom.waitFor(() -> tabs(room).size() > 0 && tabs(room).get(0).getView() != null);
        return container;
    }

    private static List<TKMyQuestionFragment> tabs(LargeClassRoomActivity room) {
        List<TKMyQuestionFragment> tabs = new ArrayList<>();
        // Tabs are taken from the activity's fragment manager in its order, so a recreated
        // activity's restored tabs are counted too.
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof TKMyQuestionFragment) {
                tabs.add((TKMyQuestionFragment) f);
            }
        }
        return tabs;
    }

    private static View tab(LargeClassRoomActivity room, String type) {
        for (TKMyQuestionFragment f : tabs(room)) {
            // Each tab's type comes from its key_arg_param argument.
            if (type.equals(f.getArguments().getString("key_arg_param"))) {
                return f.getView();
            }
        }
        // A missing tab fails the test with its type named, instead of failing later on a null
        // view.
        throw new AssertionError("no tab " + type);
    }

    private static int rows(View tab) {
        // Counts adapter items, not laid-out rows, so it holds even before the list is laid out.
        return ((RecyclerView) tab.findViewById(R.id.rv_my_question)).getAdapter().getItemCount();
    }

    @Test
    public void attendeeAsksAQuestionSeesPublishAndAnswerAndCanBeBanned() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        TKLiveChatQAContainer container = openQA(room);
        // An attendee gets two tabs: the own-question tab and the published-question tab.
        assertEquals(2, tabs(room).size());
        tab(room, "type_my_question").findViewById(R.id.tv_input_question).performClick();
        PopupWindow input = latestPopup();
        EditText edit = input.getContentView().findViewById(R.id.edt_input_chat);
        edit.setText("   ");
        input.getContentView().findViewById(R.id.txt_send).performClick();
        assertEquals(room.getString(R.string.enter_your_question), ShadowToast.getTextOfLatestToast());
        // A question of only spaces is refused with a toast, and the input stays open.
        assertTrue(input.isShowing());

        edit.setText("What is x?");
        input.getContentView().findViewById(R.id.txt_send).performClick();
        // A real question adds a row at once and sends the teacher a questionAnswer signal of type
        // "question" carrying the content and id.
        Classroom.waitFor(() -> rows(tab(room, "type_my_question")) == 1 && teacherGot("questionAnswer") != null);
        JSONObject signal = new JSONObject((String) teacherGot("questionAnswer"));
        assertEquals("question", signal.getString("type"));
        JSONObject question = signal.getJSONObject("data");
        assertEquals("What is x?", question.getString("content"));
        String[] titles = room.getResources().getStringArray(R.array.qa_sub_title);
        // The tab title becomes the first qa_sub_title entry plus " 1".
        assertEquals(titles[0] + " 1", ((TextView) container.findViewById(R.id.tv_my_qa)).getText().toString());

        String id = question.getString("id");
        teacher.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "publish")
                .put("questionId", id).put("data", question).toString(), false, null, null);
        // Publishing echoes the question back with its id, which fills the published tab and bumps
        // its title count.
        Classroom.waitFor(() -> rows(tab(room, "type_published_question")) == 1);
        assertEquals(titles[1] + " 1", ((TextView) container.findViewById(R.id.tv_published_qa)).getText().toString());

        teacher.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "answer")
                .put("questionId", id).put("data", new JSONObject().put("questionId", id).put("content", "x is 2")
                        .put("userName", "Mr Lee").put("createTime", "1700000000")).toString(), false, null, null);
        // An answer to the attendee's own question shows the reply toast.
        Classroom.waitFor(() -> room.getString(R.string.remind_reply_content).equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = tab(room, "type_my_question").findViewById(R.id.rv_my_question);
        list.measure(0, 0);
        // Unspecified measure specs and a 400 by 800 layout bind the first row so its answer
        // container can be read.
        list.layout(0, 0, 400, 800);
        LinearLayout answers = list.getChildAt(0).findViewById(R.id.ll_answer_container);
        assertEquals(1, answers.getChildCount());
        assertEquals("x is 2", ((TextView) answers.getChildAt(0).findViewById(R.id.tv_answer_item_content)).getText().toString());

        teacher.changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, "__all", "disableQuestion", true);
        TextView ask = tab(room, "type_my_question").findViewById(R.id.tv_input_question);
        // disableQuestion turns the ask field off and replaces its text with the forbidden notice.
        Classroom.waitFor(() -> !ask.isEnabled());
        assertEquals(room.getString(R.string.forbidden_ask_questions), ask.getText().toString());
    }

    @Test
    public void patrolSeesEveryQuestionOnOneTabAndNewOnesLive() throws Exception {
        // The earlier question is posted over HTTP before entering, and result 0 is required, so
        // the patrol's list has existing rows to load.
        assertEquals(0, http("/ClientAPI/askQuestion", "serial=1004&userId=u9&userRoleId=98&userName=Ann&content=Asked+before").getInt("result"));
        LargeClassRoomActivity room = withTeacher(PATROL);
        TKLiveChatQAContainer container = openQA(room);
        // A patroller sees no own-question area and a single all-questions tab.
        assertEquals(View.GONE, container.findViewById(R.id.ll_live_qa).getVisibility());
        assertEquals(1, tabs(room).size());
        Classroom.waitFor(() -> rows(tab(room, "type_all_question")) > 0);
        int before = rows(tab(room, "type_all_question"));
        teacher.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "question")
                .put("data", new JSONObject().put("id", "live-1").put("content", "New one").put("userName", "Ann")
                        .put("userRoleId", 98).put("createTime", "1700000000")).toString(), false, null, null);
        // A live question adds exactly one row to what was already loaded.
        Classroom.waitFor(() -> rows(tab(room, "type_all_question")) == before + 1);
        // The red dot stays hidden for the patroller.
        assertFalse(container.findViewById(R.id.iv_live_qa_dot).getVisibility() == View.VISIBLE);

        room.recreate(); // a configuration change: the new activity gets the Q&A tab back from the fragment manager
        Classroom.waitFor(room::isDestroyed);
    }

    @Test
    public void pickedChatImageIsUploadedAndSentToTheRoom() throws Exception {
        // The permission is granted up front so tapping the image button goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LargeClassRoomActivity room = studentWithTeacher();
        room.tv_say_something.performClick();
        latestPopup().getContentView().findViewById(R.id.iv_chat_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picker is an ACTION_PICK started for PhotoUtils' album request code.
        assertEquals(PhotoUtils.REQUEST_CODE_ALBUM, pick.requestCode);

        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // A picked file that does not exist ends in the request-failed toast and sends nothing.
        assertEquals(room.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());

        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // A nine-byte file is written so the upload has content whose length can be checked.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2});
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Classroom.waitFor(() -> teacherGot("chat") != null);
        String url = ((JSONObject) teacherGot("chat")).getString("image");
        // The chat's image URL is fetched from the server, and the size it reports must equal the
        // file's length.
        assertEquals(image.length(), http(url, null).getLong("size"));
    }
}
