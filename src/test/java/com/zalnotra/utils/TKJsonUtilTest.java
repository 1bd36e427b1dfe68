package com.zalnotra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnotra.entity.PlayBackListBean;

import org.junit.Test;

public class TKJsonUtilTest {

    @Test
    public void recordListReplyBecomesPlayBackBeans() {
        String reply = "{\"result\":0,\"recordlist\":[{\"record_title\":\"Lesson 1\",\"duration_text\":\"00:45:00\","
                + "\"https_playpath_mp4\":\"http://localhost/r/1.mp4\"},{\"record_title\":\"Lesson 2\"}]}";
        PlayBackListBean bean = TKJsonUtil.jsonToBean(reply, PlayBackListBean.class);

        assertEquals(2, bean.getRecordlist().size());
        PlayBackListBean.RecordlistBean first = bean.getRecordlist().get(0);
        assertEquals("Lesson 1", first.getRecord_title());
        assertEquals("00:45:00", first.getDuration_text());
        assertEquals("http://localhost/r/1.mp4", first.getHttps_playpath_mp4());
        assertEquals(0, first.getPlayState());
        assertNull(bean.getRecordlist().get(1).getHttps_playpath_mp4());

        PlayBackListBean again = TKJsonUtil.jsonToBean(TKJsonUtil.objectToJson(bean), PlayBackListBean.class);
        assertEquals("Lesson 2", again.getRecordlist().get(1).getRecord_title());
    }
}
