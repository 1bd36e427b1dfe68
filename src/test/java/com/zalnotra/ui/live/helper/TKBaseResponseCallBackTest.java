/*
 * Checks that a reply whose JSON has no integer result field skips onSuccess and reaches onFailure
 * with the HTTP code 200 and a fixed failure message.
 */
package com.zalnotra.ui.live.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TKBaseResponseCallBackTest {

    @Test
    public void replyWithoutAnIntegerResultReachesOnFailure() throws Exception {
        // Slot 0 records onSuccess and slot 1 onFailure, so the assertions show which path ran.
        final String[] got = new String[2];
        new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                got[0] = response;
            }

            @Override
            public void onFailure(int code, String error_msg) {
                got[1] = code + " " + error_msg;
            }
        }.success(200, new JSONObject("{\"data\":\"frame_form_1.0.0.11\"}"));
        assertNull(got[0]);
        assertEquals("200 服务端返回失败", got[1]);
    }
}
