/*
 * Runs the login flow by hand as a test and prints one of three outcomes: the refusal toast, the
 * name of a screen that is not a classroom, or a summary of the classroom reached. It reads the
 * room and nickname from system properties, starts the server and fills in the launcher. Nothing
 * is asserted, so standard output is the result.
 */
package com.zalnotra.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.holder.VideoItemToMany;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (README): starts the stand-in server, runs the launcher with the room number
 * and nickname given as -Droom=... -Dnick=... (and -Didentity=teacher), joins, and prints what the
 * classroom shows. mvn -B test -Dtest=StartClassroom -Droom=1001 -Dnick=Ann
 */
@RunWith(RobolectricTestRunner.class)
public class StartClassroom {

    @Test
    public void start() {
        String room = System.getProperty("room", "");
        String nick = System.getProperty("nick", "");
        // Assume skips the test instead of failing it when either property is missing, so a plain
        // test run does not attempt a login.
        Assume.assumeFalse("give -Droom=... -Dnick=...", room.isEmpty() || nick.isEmpty());
        // Any identity other than teacher, including none, joins as a student.
        int role = "teacher".equalsIgnoreCase(System.getProperty("identity")) ? Classroom.TEACHER : Classroom.STUDENT;
        Classroom.startServer();
        LoginActivity login = Classroom.launcher(true);
        Classroom.fillIn(login, room, nick, role);
        // Waits until the login either starts another activity or shows a toast; the branch below
        // tells which happened.
        Classroom.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            System.out.println("\n" + ShadowToast.getTextOfLatestToast() + "\n");
            return;
        }
        android.app.Activity screen = Classroom.next(login);
        if (!(screen instanceof TKClassRoomActivity)) {
            // A started screen that is not a classroom is reported by class name and room name
            // only.
            System.out.println("\n== " + screen.getClass().getSimpleName() + ": " + RoomInfo.getInstance().getRoomName() + "\n");
            Classroom.close();
            return;
        }
        TKClassRoomActivity classroom = (TKClassRoomActivity) screen;
        StringBuilder out = new StringBuilder("\n== ").append(classroom.getClass().getSimpleName()).append(": ")
                .append(RoomInfo.getInstance().getRoomName()).append(" (room ").append(RoomInfo.getInstance().getSerial()).append(")\n");
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        // The role printed is the one requested on the command line, not one read back from the
        // room.
        out.append("me: ").append(me.nickName).append(role == Classroom.TEACHER ? ", teacher" : ", student")
                .append(me.hasVideo ? ", camera on" : ", no camera").append('\n');
        out.append("class: ").append(RoomSession.isClassBegin ? "begun" : "not begun").append(", clock ")
                .append(classroom.titleBarView.getTimeString()).append('\n');
        out.append("title bar:");
        // Only the visible buttons among these four title bar buttons are listed, by their text.
        for (TextView button : new TextView[]{classroom.titleBarView.txt_class_begin, classroom.titleBarView.txt_go_big_class,
                classroom.titleBarView.txt_list, classroom.titleBarView.txt_disband}) {
            if (button.getVisibility() == View.VISIBLE) {
                out.append(" [").append(button.getText()).append(']');
            }
        }
        out.append("\nvideo:");
        for (VideoItemToMany item : classroom.videoItems.values()) {
            out.append(" [").append(item.txt_name.getText()).append(']');
        }
        // Prints two separate counts: the room manager's users and the RoomSession member list.
        out.append("\nin the room: ").append(TKRoomManager.getInstance().getUsers().size()).append(" (")
                .append(RoomSession.memberList.size()).append(" besides me)\n");
        System.out.println(out);
        Classroom.close();
    }
}
