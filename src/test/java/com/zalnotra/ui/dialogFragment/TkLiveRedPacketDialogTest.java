package com.zalnotra.ui.dialogFragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TkLiveRedPacketDialogTest {
    private final List<String> states = new ArrayList<>();

    @After
    public void tearDown() {
        if (TkLiveRedPacketDialog.getInstance().isAdded()) {
            TkLiveRedPacketDialog.getInstance().dismiss();
        }
        DialogRoom.leave();
    }

    private View grab(String packetId) throws Exception {
        DialogRoom.join("1001", 2, "Student");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TkLiveRedPacketDialog dialog = TkLiveRedPacketDialog.getInstance().setRedpacketId(packetId)
                .setBlessing("Well done").setRedUser("Teacher").setRedUserRole(0).onOpenDetail(false);
        dialog.setOnCallBackListener((id, state) -> states.add(id + ":" + state));
        dialog.show(activity.getSupportFragmentManager(), "redpacket");
        DialogRoom.waitFor(() -> dialog.getView() != null);
        View view = dialog.getView();
        assertEquals("Red packet from Teacher teacher", ((TextView) view.findViewById(R.id.tk_redpacket_title)).getText().toString());
        view.findViewById(R.id.tk_open_redpacket).performClick();
        DialogRoom.waitFor(() -> view.findViewById(R.id.tk_rl_redpacket_detail).getVisibility() == View.VISIBLE);
        return view;
    }

    @Test
    public void studentGrabsARedPacketAndSeesTheRecords() throws Exception {
        View view = grab("rp1");
        assertEquals("[rp1:1]", states.toString());
        assertEquals("5", ((TextView) view.findViewById(R.id.tk_number_redpacket)).getText().toString());
        assertEquals("pieces", ((TextView) view.findViewById(R.id.tk_redpacket_state)).getText().toString());
        RecyclerView records = view.findViewById(R.id.tk_list_redpacket);
        assertEquals(1, records.getAdapter().getItemCount());
        assertEquals("Student", ((TextView) records.getChildAt(0).findViewById(R.id.tk_redpacket_user)).getText().toString());
        assertEquals("5pieces", ((TextView) records.getChildAt(0).findViewById(R.id.tk_redpacket_number)).getText().toString());
    }

    @Test
    public void anExpiredRedPacketSaysSo() throws Exception {
        View view = grab("rp2");
        assertEquals(View.GONE, view.findViewById(R.id.tk_number_redpacket).getVisibility());
        assertEquals("The red packet has expired", ((TextView) view.findViewById(R.id.tk_redpacket_state)).getText().toString());
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.tk_list_redpacket)).getAdapter().getItemCount());
    }
}
