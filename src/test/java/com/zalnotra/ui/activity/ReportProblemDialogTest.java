/*
 * Robolectric tests that drive the report-problem dialog in a classroom entered through the
 * Classroom helper. They check which toast each submit attempt raises and whether the dialog stays
 * open. Every test starts with open, which waits until the dialog shows four laid-out questions
 * before anything is clicked. The third test also swaps the shared server's work-order endpoint
 * for one that refuses, and puts the real one back in a finally block.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.ui.dialogFragment.ReportProblemDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import classroomserver.ClassroomServer;

/** The title bar's report-problem button (J6): the work-order questions, the submit and its one-minute lock. */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemDialogTest {

    @BeforeClass
    public static void server() {
        // Started once for the whole class; each test only enters and leaves rooms on it.
        Classroom.startServer();
    }

    @After
    public void close() {
        // Leaves the room after each test so the next test opens a fresh classroom.
        Classroom.close();
    }

    /** Enters the room and taps the title bar's report-problem button, once the questions are listed. */
    private static TKClassRoomActivity open(String room, String nickname, int role) {
        TKClassRoomActivity classroom = Classroom.enter(room, nickname, role);
        classroom.titleBarView.ivReportProblem.performClick();
        ReportProblemDialog dialog = classroom.reportProblemDialog;
        RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        // Both the adapter count and the child count must reach 4, because the tests click rows
        // through getChildAt, which returns rows only after the RecyclerView has laid them out.
        Classroom.waitFor(() -> dialog.isShowing() && questions.getAdapter().getItemCount() == 4 && questions.getChildCount() == 4);
        return classroom;
    }

    @Test
    public void studentReportsAProblemAndIsThenHeldOffForAMinute() {
        TKClassRoomActivity classroom = open("1001", "Ann", Classroom.STUDENT);
        ReportProblemDialog dialog = classroom.reportProblemDialog;
        RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        assertEquals("I cannot hear the teacher", ((TextView) questions.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());

        // A submit with no question chosen is refused with a toast, and the dialog stays open.
        dialog.findViewById(R.id.tv_commit).performClick();
        assertEquals(classroom.getString(R.string.please_add_the_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Selects the second question and adds free text. The submit then closes the dialog at
        // once, but the confirming toast comes only after the server reply, hence the wait.
        questions.getChildAt(1).performClick();
        ((EditText) dialog.findViewById(R.id.et_other_content)).setText("Frozen since the break");
        dialog.findViewById(R.id.tv_commit).performClick();
        assertFalse(dialog.isShowing());
        String sent = classroom.getString(R.string.tk_report_commit_msg);
        Classroom.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        // A tap right after a successful submit does not reopen the dialog; it raises the
        // repeat-operation toast instead.
        classroom.titleBarView.ivReportProblem.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(classroom.getString(R.string.repeat_operation_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherReportingAStudentProblemMustChooseTheStudent() {
        TKClassRoomActivity classroom = open("1002", "Mr Lee", Classroom.TEACHER);
        ReportProblemDialog dialog = classroom.reportProblemDialog;
        RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        questions.getChildAt(0).performClick();
        // The second report type needs a student, so the commit is refused with the select-student
        // toast while the dialog stays.
        dialog.findViewById(R.id.iv_select_type2).performClick();
        dialog.findViewById(R.id.tv_commit).performClick();
        assertEquals(classroom.getString(R.string.tk_report_select_stu), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_report_tudents).performClick();
        RecyclerView students = dialog.findViewById(R.id.rv_student_list);
        // With no student in room 1002 the list holds one row, the no-student entry. Picking it
        // still does not let the submit close the dialog.
        Classroom.waitFor(() -> students.getChildCount() == 1);
        assertEquals(classroom.getString(R.string.tk_report_notstu),
                ((TextView) students.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        students.getChildAt(0).performClick();
        dialog.findViewById(R.id.tv_commit).performClick();
        assertTrue(dialog.isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void teachersReportNamesTheChosenStudentAfterSheLeftAndARefusedReportIsShown() throws Exception {
        TKClassRoomActivity classroom = open("1002", "Mr Lee", Classroom.TEACHER);
        // A second client joins as student Ann so the list has one real row; her peer id is kept
        // to check the request later.
        TKRoomManagerImpl ann = Classroom.other("1002", Classroom.STUDENT, "Ann", new ArrayList<>());
        String annId = ann.getMySelf().peerId;
        ReportProblemDialog dialog = classroom.reportProblemDialog;
        ((RecyclerView) dialog.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        dialog.findViewById(R.id.iv_select_type2).performClick();
        dialog.findViewById(R.id.tv_report_tudents).performClick();
        RecyclerView students = dialog.findViewById(R.id.rv_student_list);
        Classroom.waitFor(() -> students.getChildCount() == 1);
        students.getChildAt(0).performClick();
        // Ann leaves after being chosen, and the wait makes sure the room manager has dropped her
        // before the submit.
        ann.leaveRoom(false);
        Classroom.waitFor(() -> TKRoomManager.getInstance().getUser(annId) == null);

        // the server refuses the work order it is sent
        ClassroomServer server = ClassroomServer.startShared();
        // Reads the server's private endpoints map by reflection to keep the real work-order
        // handler so it can be restored.
        Field field = ClassroomServer.class.getDeclaredField("endpoints");
        field.setAccessible(true);
        Map<String, ClassroomServer.Endpoint> endpoints = (Map<String, ClassroomServer.Endpoint>) field.get(server);
        ClassroomServer.Endpoint real = endpoints.get("/ClientAPI/subWorkOrder");
        List<Map<String, String>> sent = new ArrayList<>();
        // The substitute records each request's params and answers ROOM_NOT_FOUND. The dialog
        // still closes, and then the request-failed toast appears.
        server.addEndpoint("/ClientAPI/subWorkOrder", request -> {
            sent.add(request.params);
            JsonObject reply = new JsonObject();
            reply.addProperty("result", ClassroomServer.ROOM_NOT_FOUND);
            return reply;
        });
        try {
            dialog.findViewById(R.id.tv_commit).performClick();
            assertFalse(dialog.isShowing());
            String failed = classroom.getString(R.string.tk_core_request_failed);
            Classroom.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally because the server is shared, and a failed assertion would
            // otherwise leave the refusing handler in place for later tests.
            server.addEndpoint("/ClientAPI/subWorkOrder", real);
        }
        // Only the first recorded request is checked: its studentUserid must still be the peer id
        // of the student who has already left.
        assertEquals(annId, sent.get(0).get("studentUserid"));
    }
}
