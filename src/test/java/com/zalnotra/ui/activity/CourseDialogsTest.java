/*
 * Drives the teacher's course list and its cloud-disk dialog in room 1007, with a second client
 * joined as a student whose observer copies what it receives into heard. Tests open the list by
 * checking a title-bar checkbox and flushing the main looper, find rows by their title text, and
 * act through the row's more menu or search bar. Results are checked four ways: adapter item
 * counts, messages the student heard, the whiteboard config's document list, and an HTTP query to
 * the local server. The server starts once per class, and close tears down the student client and
 * the classroom after every test.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.talmeno.bean.ShareDoc;
import com.talmeno.manage.WhiteBoradConfig;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.dialogFragment.AddCourseDialog;
import com.zalnotra.ui.dialogFragment.CourseDialog;
import com.zalnotra.ui.view.CourseFunctionGuide;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import classroomserver.ClassroomServer;

/** The title bar's course list and the cloud disk behind it, in room 1007 (two documents of its own). */
@RunWith(RobolectricTestRunner.class)
public class CourseDialogsTest {
    /**
     * Set only by teacherWithStudentInClass; the cloud-disk test never creates it, which is why
     * close checks for null.
     */
    private TKRoomManagerImpl student;
    /** What the student's client was sent: "name data". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Runs once before any test, so every test in the class shares one server.
     */
    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        if (student != null) {
            student.leaveRoom(false);
            student.destroy();
        }
        // Runs whether or not a student joined, so each test begins from a closed classroom.
        Classroom.close();
    }

    private boolean studentHeard(String name, String text) {
        // The observer appends from client callbacks, and iterating a synchronized list is not
        // atomic, so the lock is held for the whole scan.
        synchronized (heard) {
            for (String message : heard) {
                // The name must be followed by a space, so the name "ShareMedia 1" matches
                // "ShareMedia 1 /upload/603/birdsong-1.mp3" but not an entry starting "ShareMedia
                // 0".
                if (message.startsWith(name + " ") && message.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private TKClassRoomActivity teacherWithStudentInClass() {
        TKClassRoomActivity room = Classroom.enter("1007", "Mr Lee", Classroom.TEACHER);
        student = SecondClient.create();
        // A dynamic proxy stands in for the observer interface: only three callbacks are recorded,
        // and every other method falls through to return null.
        student.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemotePubMsg")) {
                        // Stored as "name data" from args[1] and args[3], the shape studentHeard
                        // matches against.
                        heard.add(args[1] + " " + args[3]);
                    } else if (method.getName().equals("onShareMediaState")) {
                        // The "ShareMedia" prefix plus args[1] lets tests tell one state value
                        // from another, such as "ShareMedia 1" versus "ShareMedia 0".
                        heard.add("ShareMedia " + args[1] + " " + args[2]);
                    } else if (method.getName().equals("onUpdateAttributeStream")) {
                        heard.add("MediaAttrs " + args[3]);
                    }
                    return null;
                }));
        student.joinRoom("1007", Classroom.STUDENT, "Bo", new HashMap<String, Object>(), null);
        // Class is begun only after the teacher's room session lists exactly one member, so the
        // student is already present when ClassBegin is sent.
        Classroom.waitFor(() -> RoomSession.memberList.size() == 1);
        room.titleBarView.txt_class_begin.performClick();
        // The method returns only once the session reports the class as begun, so callers act
        // inside a running class.
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        return room;
    }

    /** The course list, opened from the title bar. */
    private static View openList(TKClassRoomActivity room) {
        room.titleBarView.cb_file_person_media_list.setChecked(true);
        // Flushing posted main-thread work lets the dialog fragment create its view; otherwise
        // getView could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return CourseDialog.getInstance().getView();
    }

    private static boolean inRoom(String name) {
        for (ShareDoc doc : WhiteBoradConfig.getsInstance().getDocList()) {
            if (name.equals(doc.getFilename())) {
                return true;
            }
        }
        return false;
    }

    /** The course list, closed and opened again from the title bar, once it shows its rows. */
    private static RecyclerView listAgain(TKClassRoomActivity room) {
        // Unchecking first closes the dialog, so the reopen builds a new list that reflects the
        // latest document list.
        room.titleBarView.cb_file_person_media_list.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = openList(room).findViewById(R.id.tk_rv_course_list);
        // Waiting for more than one child means at least two rows are laid out before callers read
        // titles.
        Classroom.waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tk_tv_course_name);
            // A child without a title view contributes "", which keeps each name's index equal to
            // its child index.
            names.add(title == null ? "" : title.getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        // Only laid-out children are searched, so a row scrolled out of view never matches;
        // callers scroll first where needed.
        Classroom.waitFor(() -> names(list).contains(name));
        // getChildAt takes the child index, which matches the name's index in names because both
        // walk the children in the same order.
        return list.getChildAt(names(list).indexOf(name));
    }

    private static void search(View panel, String text) {
        ((EditText) panel.findViewById(R.id.tk_et_course)).setText(text);
        // The search runs only on the commit click, and the idle lets the adapter apply the
        // filtered result before callers count items.
        panel.findViewById(R.id.tv_course_search_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's more menu and taps delete or rename there. */
    private static View more(View panel, String name, int action) {
        RecyclerView list = panel.findViewById(R.id.tk_rv_course_list);
        row(list, name).findViewById(R.id.tk_iv_course_more).performClick();
        // The menu's delete and rename actions are looked up in the course dialog's whole window,
        // not inside the row.
        View window = CourseDialog.getInstance().getDialog().getWindow().getDecorView();
        window.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    /** The first-use guide over the course list's window, if one is showing. */
    private static View guide() {
        shadowOf(Looper.getMainLooper()).idle();
        // A breadth-first walk: children are appended to the list being iterated, so the index
        // loop reaches every descendant of the decor view.
        List<View> views = new ArrayList<>(Collections.singletonList(CourseDialog.getInstance().getDialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // A hidden guide still in the tree is skipped, so null means none is visible.
            if (view instanceof CourseFunctionGuide && view.getVisibility() == View.VISIBLE) {
                return view;
            }
            for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++) {
                views.add(((ViewGroup) view).getChildAt(j));
            }
        }
        return null;
    }

    @Test
    public void courseListSearchesShowsRenamesAndDeletesTheRoomsFiles() {
        TKClassRoomActivity room = teacherWithStudentInClass();
        View panel = openList(room);
        RecyclerView list = panel.findViewById(R.id.tk_rv_course_list);
        row(list, "Rivers.pptx");
        row(list, "Volcanoes.pdf");
        // The guide appears on the first open; Next, then ticking the jump box, then OK dismisses
        // it, and the reopen later expects it not to return.
        View guide = guide();
        guide.findViewById(R.id.tk_tv_next).performClick();
        ((CheckBox) guide.findViewById(R.id.tk_cb_jump)).setChecked(true);
        guide.findViewById(R.id.tk_tv_ok).performClick();
        assertNull(guide());

        panel.findViewById(R.id.tk_iv_course_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening search empties the list, and an empty query keeps it empty, as the next two
        // assertions show.
        assertEquals(0, list.getAdapter().getItemCount());
        search(panel, "");
        assertEquals(0, list.getAdapter().getItemCount());
        search(panel, "Rivers");
        assertEquals(1, list.getAdapter().getItemCount());
        search(panel, "Zebras");
        assertEquals(0, list.getAdapter().getItemCount());
        // A query with no match, such as "Zebras", gives zero rows and shows the no-result text.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.tk_tv_course_search_result).getVisibility());
        panel.findViewById(R.id.tv_course_search_cancle).performClick();
        // After cancelling search the full list is back; scrolling to the last position brings the
        // Volcanoes.pdf row into view.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, "Volcanoes.pdf").performClick();
        // Tapping a document row publishes ShowPage to the student and sets the room's pptRemark
        // to the document's remark text.
        Classroom.waitFor(() -> studentHeard("ShowPage", "Volcanoes.pdf"));
        Classroom.waitFor(() -> "Where lava comes from".equals(room.pptRemark));

        // The student publishes a ShowPage for a Lesson.pdf, which enters the teacher's document
        // list without being one of the room's own files.
        student.pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all",
                "{\"filedata\":{\"fileid\":\"7\",\"filename\":\"Lesson.pdf\",\"filetype\":\"pdf\",\"fileprop\":2,\"pagenum\":3}}", true, null, null);
        Classroom.waitFor(() -> inRoom("Lesson.pdf"));
        RecyclerView shown = listAgain(room);
        shown.scrollToPosition(0);
        View refused = more(CourseDialog.getInstance().getView(), "Lesson.pdf", R.id.tk_tv_course_rename);
        ((EditText) refused.findViewById(R.id.tv_et_rename)).setText("Notes");
        refused.findViewById(R.id.tk_tv_course_rename_commit).performClick();
        Classroom.waitFor(() -> CourseDialog.getInstance().getView() == null);
        panel = openList(room);
        View window = more(panel, "Rivers.pptx", R.id.tk_tv_course_rename);
        ((EditText) window.findViewById(R.id.tv_et_rename)).setText("Lakes");
        window.findViewById(R.id.tk_tv_course_rename_commit).performClick();
        // Only the base name is typed; the class hears "Lakes.pptx", so the original extension is
        // kept.
        Classroom.waitFor(() -> studentHeard("FileRename", "Lakes.pptx"));
        assertTrue(inRoom("Lesson.pdf") && !studentHeard("FileRename", "Notes.pdf"));
        Classroom.waitFor(() -> CourseDialog.getInstance().getView() == null);

        panel = openList(room);
        assertNull(guide());
        more(panel, "Lakes.pptx", R.id.tk_tv_course_delect);
        // Deleting asks for confirmation, and the file leaves the document list only after the
        // confirm.
        Classroom.confirm();
        Classroom.waitFor(() -> !inRoom("Lakes.pptx"));
        List<String> left = names(listAgain(room));
        assertTrue(left.contains("Volcanoes.pdf") && !left.contains("Lakes.pptx"));
    }

    @Test
    public void aMediaRowSharesItsFileToTheClassASecondTapPausesItAndTheInUseHeaderStopsIt() {
        TKClassRoomActivity room = teacherWithStudentInClass();
        View panel = openList(room);
        row(panel.findViewById(R.id.tk_rv_course_list), "Birdsong.mp3").performClick();
        // The first tap on a media row shares it, and the student hears state 1 with the file's
        // upload path.
        Classroom.waitFor(() -> studentHeard("ShareMedia 1", "/upload/603/birdsong-1.mp3"));
        row(panel.findViewById(R.id.tk_rv_course_list), "Birdsong.mp3").performClick();
        // A second tap on the same row pauses instead of re-sharing, which reaches the student as
        // a media attribute update.
        Classroom.waitFor(() -> studentHeard("MediaAttrs", "pause=true"));
        panel.findViewById(R.id.tk_iv_use_del2).performClick();
        // The in-use header's delete button stops the share, heard as state 0.
        Classroom.waitFor(() -> studentHeard("ShareMedia 0", "Birdsong.mp3"));
    }

    @Test
    public void cloudDiskBrowsesPagesSearchesAndBindsAFileThatJoinsTheRoomListAndIsUnboundOnDelete() {
        // No student joins here; the teacher works alone with the cloud disk.
        TKClassRoomActivity room = Classroom.enter("1007", "Mr Lee", Classroom.TEACHER);
        openList(room).findViewById(R.id.tk_iv_course_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View disk = AddCourseDialog.getInstance().getView();
        RecyclerView files = disk.findViewById(R.id.tk_rv_course_list);
        row(files, "Reading 1.pdf");
        // The first page holds 10 files, and loading more brings the total to 12.
        assertEquals(10, files.getAdapter().getItemCount());
        ((SmartRefreshLayout) disk.findViewById(R.id.tk_srl_course_list)).autoLoadMore();
        Classroom.waitFor(() -> files.getAdapter().getItemCount() == 12);
        search(disk, "Time");
        // The search fetches from the server, so the count is read only after the progress bar
        // hides.
        Classroom.waitFor(() -> disk.findViewById(R.id.tk_pb_loadding).getVisibility() == View.GONE);
        assertEquals(2, files.getAdapter().getItemCount());
        disk.findViewById(R.id.tv_course_search_cancle).performClick();
        // "Maths" is a folder; opening it shows Geometry.pdf, and the close button returns to the
        // top level where Reading 1.pdf is.
        row(files, "Maths").performClick();
        row(files, "Geometry.pdf");
        disk.findViewById(R.id.tk_iv_cloud_close).performClick();
        row(files, "Reading 1.pdf");

        search(disk, "Poem");
        row(files, "Poem.pdf").performClick();
        // Tapping a disk file binds it to the room and closes the disk dialog, after which the
        // title-bar list button is enabled again.
        Classroom.waitFor(() -> AddCourseDialog.getInstance().getView() == null);
        assertTrue(room.titleBarView.cb_file_person_media_list.isEnabled());
        Classroom.waitFor(() -> inRoom("Poem.pdf"));
        RecyclerView list = listAgain(room);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, "Poem.pdf");

        more(CourseDialog.getInstance().getView(), "Poem.pdf", R.id.tk_tv_course_delect);
        Classroom.confirm();
        // The delete must also unbind the file on the server, seen when the room's file list no
        // longer names it.
        Classroom.waitFor(() -> !roomFiles("1007").contains("Poem.pdf"));
    }

    /** The room's files as the stand-in server lists them to the next join. */
    private static String roomFiles(String serial) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ClassroomServer.HTTP_PORT
                + "/ClientAPI/getroomfile").openConnection();
        // Enabling output makes the connection send the form body as a POST.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("serial=" + serial).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // The "\A" delimiter makes the whole body one token; an empty body would make next()
            // throw instead of returning "".
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
