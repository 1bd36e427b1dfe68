package com.zalnotra.ui.dialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemDialogTest {

    @After
    public void tearDown() {
        DialogRoom.leave();
    }

    private ReportProblemDialog open(String serial, int role) throws Exception {
        DialogRoom.join(serial, role, role == 0 ? "Teacher" : "Student");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final ReportProblemDialog dialog = new ReportProblemDialog(activity);
        dialog.show();
        final RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        DialogRoom.waitFor(() -> questions.getAdapter().getItemCount() == 4 && questions.getChildCount() == 4);
        return dialog;
    }

    @Test
    public void studentReportsAProblemAndIsThenHeldOffForAMinute() throws Exception {
        ReportProblemDialog dialog = open("1001", 2);
        RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        assertEquals("I cannot hear the teacher", ((TextView) questions.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());

        dialog.findViewById(R.id.tv_commit).performClick();
        assertEquals(dialog.getContext().getString(R.string.please_add_the_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        questions.getChildAt(1).performClick();
        ((EditText) dialog.findViewById(R.id.et_other_content)).setText("Frozen since the break");
        dialog.findViewById(R.id.tv_commit).performClick();
        assertFalse(dialog.isShowing());
        final String sent = dialog.getContext().getString(R.string.tk_report_commit_msg);
        DialogRoom.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        dialog.show();
        assertFalse(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.repeat_operation_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void teacherReportingAStudentProblemMustChooseTheStudent() throws Exception {
        ReportProblemDialog dialog = open("1002", 0);
        RecyclerView questions = dialog.findViewById(R.id.recyclerView);
        questions.getChildAt(0).performClick();
        dialog.findViewById(R.id.iv_select_type2).performClick();
        dialog.findViewById(R.id.tv_commit).performClick();
        assertEquals(dialog.getContext().getString(R.string.tk_report_select_stu), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.tv_report_tudents).performClick();
        RecyclerView students = dialog.findViewById(R.id.rv_student_list);
        DialogRoom.waitFor(() -> students.getChildCount() == 1);
        assertEquals(dialog.getContext().getString(R.string.tk_report_notstu),
                ((TextView) students.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        students.getChildAt(0).performClick();
        dialog.findViewById(R.id.tv_commit).performClick();
        assertTrue(dialog.isShowing());
    }
}
