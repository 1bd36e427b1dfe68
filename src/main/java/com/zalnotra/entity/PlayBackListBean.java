/*
 * Data holder for a list of recordings, each with a title, duration text, an MP4 link and a
 * writable playState.
 */
package com.zalnotra.entity;

import java.util.List;

public class PlayBackListBean {
    private List<RecordlistBean> recordlist;

    public List<RecordlistBean> getRecordlist() {
        // Returns the list itself, which is null until something fills it.
        return recordlist;
    }

    public static class RecordlistBean {
        private String record_title;
        private String duration_text;
        private String https_playpath_mp4;
        /**
         * The only writable field; it is 0 until setPlayState is called.
         */
        private int playState;

        public String getRecord_title() {
            return record_title;
        }

        public String getDuration_text() {
            return duration_text;
        }

        public String getHttps_playpath_mp4() {
            return https_playpath_mp4;
        }

        public int getPlayState() {
            return playState;
        }

        public void setPlayState(int playState) {
            this.playState = playState;
        }
    }
}
