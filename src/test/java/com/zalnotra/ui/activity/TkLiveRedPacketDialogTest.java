/*
 * Robolectric tests in which a second client, acting as teacher, publishes a LiveRedPacket message
 * into room 1004 and the attendee's shared TkLiveRedPacketDialog instance shows it. packet sends
 * the message and waits for the dialog's view. open checks the title and blessing, taps open, and
 * waits for the detail panel. text reads a TextView by id. Packet ids rp4 and rp5 lead to a
 * grabbed packet and an expired one.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.ui.dialogFragment.TkLiveRedPacketDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The red packet a teacher starts in the live large class (room 1004), as an attendee opens it. */
@RunWith(RobolectricTestRunner.class)
public class TkLiveRedPacketDialogTest {
    /**
     * Set by attendeeWithTeacher, which every test calls before packet uses this field.
     */
    private TKRoomManagerImpl teacher;

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        // The dialog is a single shared instance, so it is dismissed if still added. This lets the
        // next test rely on getView() being null until its own packet arrives.
        if (TkLiveRedPacketDialog.getInstance().isAdded()) {
            TkLiveRedPacketDialog.getInstance().dismiss();
        }
        Classroom.close();
    }

    /** The attendee in the large class, the teacher's second client beside. */
    private void attendeeWithTeacher() {
        Classroom.enter("1004", "Bo", Classroom.STUDENT);
        // The teacher joins only after the attendee has entered the room.
        teacher = Classroom.other("1004", Classroom.TEACHER, "Mr Lee", new ArrayList<>());
    }

    /** The teacher sends the packet; the dialog pops up over the classroom. */
    private View packet(String packetId) throws Exception {
        // Addressed to __all, with packetId and blessing as a JSON string. The dialog's arrival is
        // detected by its view becoming non-null.
        teacher.pubMsg("LiveRedPacket", "LiveRedPacket", "__all", new JSONObject().put("packetId", packetId)
                .put("blessing", "Well done").toString(), false, null, null);
        Classroom.waitFor(() -> TkLiveRedPacketDialog.getInstance().getView() != null);
        return TkLiveRedPacketDialog.getInstance().getView();
    }

    private static View open(View view) {
        assertEquals("Red packet from Mr Lee teacher", ((TextView) view.findViewById(R.id.tk_redpacket_title)).getText().toString());
        assertEquals("Well done", ((TextView) view.findViewById(R.id.tk_redpacket_blessing)).getText().toString());
        view.findViewById(R.id.tk_open_redpacket).performClick();
        Classroom.waitFor(() -> view.findViewById(R.id.tk_rl_redpacket_detail).getVisibility() == View.VISIBLE);
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void attendeeGrabsTheTeachersRedPacketAndSeesTheRecordsAgainWhenItComesBack() throws Exception {
        attendeeWithTeacher();
        View view = open(packet("rp4"));
        // After opening rp4, the attendee holds 5 pieces and is the only record listed.
        assertEquals("5", text(view, R.id.tk_number_redpacket));
        assertEquals("pieces", text(view, R.id.tk_redpacket_state));
        RecyclerView records = view.findViewById(R.id.tk_list_redpacket);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals("Bo", text(records.getChildAt(0), R.id.tk_redpacket_user));
        assertEquals("5pieces", text(records.getChildAt(0), R.id.tk_redpacket_number));
        view.findViewById(R.id.tk_close_redpacket).performClick();
        // Waiting for the view to go null ensures the next packet call waits for a newly shown
        // dialog.
        Classroom.waitFor(() -> TkLiveRedPacketDialog.getInstance().getView() == null);

        // Sending rp4 again shows the detail panel without a tap on open. The record list fills
        // afterwards, hence the wait on its count.
        View again = packet("rp4");
        assertEquals(View.VISIBLE, again.findViewById(R.id.tk_rl_redpacket_detail).getVisibility());
        RecyclerView list = again.findViewById(R.id.tk_list_redpacket);
        Classroom.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("5", text(again, R.id.tk_number_redpacket));
    }

    @Test
    public void anExpiredRedPacketSaysSo() throws Exception {
        attendeeWithTeacher();
        View view = open(packet("rp5"));
        // For rp5 the count is hidden, the state line carries the expired text, and no records are
        // listed.
        assertEquals(View.GONE, view.findViewById(R.id.tk_number_redpacket).getVisibility());
        assertEquals("The red packet has expired", text(view, R.id.tk_redpacket_state));
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.tk_list_redpacket)).getAdapter().getItemCount());
    }
}
