package com.zalnotra.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talmeno.bean.ShareDoc;
import com.talmeno.manage.WBSession;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.utils.PPTRemarkUtil;
import com.zalnotra.entity.SearchCourseBean;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.dialogFragment.DialogRoom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import classroomserver.ClassroomServer;

/** The course file and cloud disk calls the course dialogs make (J8, J9), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CourseRequestUtilTest {
    private final List<Object> replies = new ArrayList<>();

    private final CourseRequestUtil.onResponseCall listener = new CourseRequestUtil.onResponseCall() {
        @Override
        public void onSuccess(List<SearchCourseBean> list, int fileCount) {
            List<String> names = new ArrayList<>();
            for (SearchCourseBean bean : list) {
                names.add(bean.getType() + ":" + (bean.getType().equals("fileinfo") ? bean.getName() : bean.getTitle()));
            }
            replies.add(fileCount + " " + names);
        }

        @Override
        public void onFailure(boolean isSearch, String msg) {
            replies.add("failure");
        }

        @Override
        public void onBindSuccess() {
            replies.add("bound");
        }
    };

    @After
    public void tearDown() {
        DialogRoom.leave();
    }

    private String reply() {
        DialogRoom.waitFor(() -> !replies.isEmpty());
        return String.valueOf(replies.remove(0));
    }

    private static ShareDoc doc(long fileid) {
        for (ShareDoc doc : WhiteBoradConfig.getsInstance().getDocList()) {
            if (doc.getFileid() == fileid) {
                return doc;
            }
        }
        return null;
    }

    private static void rejoin(String serial) throws Exception {
        DialogRoom.leave();
        DialogRoom.join(serial, 0, "Teacher");
    }

    @Test
    public void cloudDiskPagesFoldersSearchAndBinding() throws Exception {
        DialogRoom.join("1002", 0, "Teacher");
        CourseRequestUtil util = CourseRequestUtil.getmInstance();
        util.setOnResponseCall(listener);
        util.onGetCourse("", "", 10, "");
        String first = reply();
        assertTrue(first, first.startsWith("12 [folder:Maths, folder:Empty folder, fileinfo:Reading 1.pdf"));
        util.onGetCourse("", "fileinfo_328", 10, "");
        assertEquals("12 [fileinfo:Birdsong.mp3, fileinfo:Reading 4.pdf]", reply());
        util.onGetCourse("", "", 10, "301");
        assertEquals("3 [fileinfo:Geometry.pdf, fileinfo:Angles.pptx, fileinfo:Times tables.mp4]", reply());
        util.onGetCourse("reading", "", 10, "");
        assertTrue(reply().startsWith("4 [fileinfo:Reading 1.pdf"));
        util.onGetCourse("nothing like it", "", 10, "");
        assertEquals("0 []", reply());

        util.onBindCourse(new Object[]{"329"}, new Object[]{"301"});
        assertEquals("bound", reply());
        rejoin("1002");
        DialogRoom.waitFor(() -> doc(329) != null);
        assertEquals(1, doc(329).getFilecategory());
        assertEquals("Angles.pptx", doc(312).getFilename());
        assertEquals(5, WhiteBoradConfig.getsInstance().getDocList().size());
    }

    @Test
    public void renameReachesTheRoomAndDeleteAndUnbindStay() throws Exception {
        DialogRoom.join("1001", 0, "Teacher");
        DialogRoom.waitFor(() -> doc(103) != null && doc(102) != null && doc(101) != null);
        CourseRequestUtil.getmInstance().onRenameCourse(103, "Solid shapes.pdf");
        DialogRoom.waitFor(() -> "Solid shapes.pdf".equals(doc(103).getFilename()));

        List<String> remarks = new ArrayList<>();
        PPTRemarkUtil.getInstance().setChangePPtRemarkIF(remarks::add);
        PPTRemarkUtil.getInstance().getPPTRemark("localhost", "103", 2);
        DialogRoom.waitFor(() -> !remarks.isEmpty());
        assertEquals("[Count the corners]", remarks.toString());

        CourseRequestUtil.getmInstance().onCancleBindCourse("1001", "102");
        WhiteBoradConfig.getsInstance().delRoomFile("1001", 101, false, RoomSession.isClassBegin);
        DialogRoom.waitFor(() -> doc(101) == null);
        rejoin("1001");
        DialogRoom.waitFor(() -> doc(103) != null);
        assertEquals("Solid shapes.pdf", doc(103).getFilename());
        assertNull(doc(102));
        assertNull(doc(101));
    }
}
