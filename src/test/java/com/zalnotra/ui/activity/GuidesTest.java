/*
 * Checks which first-use guide views are added over the classroom for each role and room, and that
 * only a guide confirmed with its box ticked stays away on the next entry. Tests enter with
 * Classroom.enter, read the visible guides from rel_parent with guides, fetch one with guide and
 * dismiss it with confirm, then close and enter again. The server starts once per class, and the
 * classroom is closed after each test.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zalnotra.R;
import com.zalnotra.ui.view.guide.FunctionControlGuide;
import com.zalnotra.ui.view.guide.GuideStudentOneToOne;
import com.zalnotra.ui.view.guide.GuideTeacher;
import com.zalnotra.ui.view.guide.GuideTeacherOneToOne;
import com.zalnotra.ui.view.guide.StudentHandUpGuide;
import com.zalnotra.ui.view.guide.StudentVideoGuide;
import com.zalnotra.ui.view.guide.VideoControlGuide;
import com.zalnotra.utils.SharePreferencesHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First-use guides: each role's guides cover the classroom at entry, the first on top, until their box is ticked. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
    }

    /** The guides over the classroom, bottom first. */
    private static String guides(TKClassRoomActivity room) {
        ViewGroup root = room.findViewById(R.id.rel_parent);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Only visible children whose class sits in a package ending in ".guide" count, so a
            // confirmed guide set to GONE drops out of the string.
            if (child.getClass().getPackage().getName().endsWith(".guide") && child.getVisibility() == View.VISIBLE) {
                // Child order is drawing order, so the last name is the guide on top: GuideTeacher
                // in "VideoControlGuide FunctionControlGuide GuideTeacher".
                names.append(names.length() == 0 ? "" : " ").append(child.getClass().getSimpleName());
            }
        }
        return names.toString();
    }

    /**
     * Returns the first child of rel_parent that is an instance of cls, visible or not, and null
     * when none was added.
     */
    private static <T extends View> T guide(TKClassRoomActivity room, Class<T> cls) {
        ViewGroup root = room.findViewById(R.id.rel_parent);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (cls.isInstance(root.getChildAt(i))) {
                return cls.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * The checkbox and confirm ids differ between guide layouts, so callers pass them; the guide
     * is expected to hide whether or not the box is ticked.
     */
    private static void confirm(View guide, int boxId, int okId, boolean tick) {
        ((CheckBox) guide.findViewById(boxId)).setChecked(tick);
        guide.findViewById(okId).performClick();
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void theTeachersGuidesComeBackUntilTheirBoxIsTicked() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        assertEquals("VideoControlGuide FunctionControlGuide GuideTeacher", guides(room));
        confirm(guide(room, GuideTeacher.class), R.id.cb_guide_remember, R.id.next_step_five, true);
        // This box is left unticked, so FunctionControlGuide alone is expected back when room 1001
        // is entered again.
        confirm(guide(room, FunctionControlGuide.class), R.id.tk_cb_jump, R.id.tk_tv_ok, false);
        confirm(guide(room, VideoControlGuide.class), R.id.tk_cb_jump, R.id.tk_tv_ok, true);
        assertEquals("", guides(room));
        Classroom.close();

        room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        assertEquals("FunctionControlGuide", guides(room));
        Classroom.close();
        room = Classroom.enter("1002", "Mr Lee", Classroom.TEACHER);
        assertEquals("FunctionControlGuide GuideTeacherOneToOne", guides(room));
        confirm(guide(room, GuideTeacherOneToOne.class), R.id.cb_guide_remember, R.id.next_step_two, true);
        // Ticking the one-to-one guide stores true under isNewGuide; the default of false makes a
        // missing key fail the check.
        assertEquals(true, SharePreferencesHelper.get(room, "isNewGuide", false));
    }

    @Test
    public void studentsSeeTheGuidesOfTheirClassroom() {
        TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        assertEquals("GuideStudentOneToOne", guides(room));
        confirm(guide(room, GuideStudentOneToOne.class), R.id.cb_guide_remember, R.id.next_step_five, true);
        Classroom.close();

        room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        assertEquals("StudentVideoGuide StudentHandUpGuide", guides(room));
        // Null here means room 1001 never adds the one-to-one student guide, not just that it is
        // hidden.
        assertNull(guide(room, GuideStudentOneToOne.class));
        confirm(guide(room, StudentHandUpGuide.class), R.id.cb_guide_remember, R.id.next_step_five, false);
        confirm(guide(room, StudentVideoGuide.class), R.id.tk_cb_jump, R.id.tk_tv_ok, true);
        // The unticked hand-up guide stores false under handUpGuide; the default of true makes a
        // missing key fail the check.
        assertEquals(false, SharePreferencesHelper.get(room, "handUpGuide", true));
    }
}
