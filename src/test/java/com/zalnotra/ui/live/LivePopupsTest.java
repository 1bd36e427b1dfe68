package com.zalnotra.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LivePopupsTest extends LiveRoomTestBase {
    private TKLiveMsgHandler handler;
    private TextView anchor;

    @After
    public void closeHandler() {
        if (handler != null) {
            handler.onDestroy();
        }
    }

    private void open(int role) throws Exception {
        joinRoom(role, FragmentActivity.class);
        anchor = new TextView(activity);
        activity.setContentView(anchor);
        handler = new TKLiveMsgHandler(activity, anchor);
    }

    @Test
    public void studentSignsInWhenTheTeacherStartsASignIn() throws Exception {
        open(2);
        other.pubMsg("InitSignIn", "InitSignIn", "__all", new JSONObject().put("signinid", "s1")
                .put("prompt", "Sign in please").put("timer", 30000).toString(), false, null, null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TKLiveSignPopupView && ShadowDialog.getLatestDialog().isShowing());
        Dialog sign = ShadowDialog.getLatestDialog();
        assertEquals("Sign in please", ((TextView) sign.findViewById(R.id.tv_live_sign_desc)).getText().toString());
        sign.findViewById(R.id.tv_live_sign_btn).performClick();
        waitFor(() -> !sign.isShowing() && otherGot("UserSignIn") != null);
        assertEquals(TKRoomManager.getInstance().getMySelf().peerId,
                new JSONObject((String) otherGot("UserSignIn")[3]).getString("id"));

    }

    @Test
    public void questionnaireOpensInWriteModeIsSubmittedWhenEndedAndReopensAsPreview() throws Exception {
        open(2);
        other.pubMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", new JSONObject().put("formid", "f1")
                .put("form_number", "1").toString(), false, null, null);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TKLiveWjDialog);
        TKLiveWjDialog form = (TKLiveWjDialog) ShadowDialog.getLatestDialog();
        TKLiveWebView web = form.findViewById(R.id.wv_live_wj);
        waitFor(() -> String.valueOf(shadowOf(web.getWebView()).getLastLoadedUrl()).contains("/static/"));
        String url = shadowOf(web.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/static/frame_form_1.0.0.11/index.html?client_type=app&mode=write"));
        assertTrue(url.contains("form_id=f1") && url.contains("form_number=1"));

        web.webFormAction("{\"type\":\"webFormAction_save\",\"data\":{\"answer\":[\"A\",[\"B\",\"C\"]]}}");
        other.delMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", new JSONObject().toString());
        waitFor(() -> !form.isShowing());

        other.pubMsg("LiveQuestionnaire", "LiveQuestionnaire", "__all", new JSONObject().put("formid", "f1")
                .put("form_number", "1").toString(), false, null, null);
        waitFor(() -> String.valueOf(shadowOf(web.getWebView()).getLastLoadedUrl()).contains("mode=preview"));
        assertTrue(form.isShowing());
    }

    @Test
    public void noticeFromTheTeacherShowsAndReopensFromTheButtonAndOnlineNumberCountsTheRoom() throws Exception {
        open(2);
        other.pubMsg("LiveNotice", "LiveNotice", "__all", new JSONObject().put("content", "Exam on Friday").toString(),
                false, null, null);
        waitFor(() -> latestPopup() instanceof TKLiveNoticePopupView && latestPopup().isShowing());
        PopupWindow notice = latestPopup();
        assertEquals("Exam on Friday", ((TextView) notice.getContentView().findViewById(R.id.tv_live_notice_content)).getText().toString());
        notice.getContentView().findViewById(R.id.tv_live_notice_btn).performClick();
        assertFalse(notice.isShowing());
        handler.showNotice();
        waitFor(notice::isShowing);

        TextView number = new TextView(activity);
        handler.requestOnlineNumber(number);
        waitFor(() -> "2".equals(number.getText().toString()));
    }
}
