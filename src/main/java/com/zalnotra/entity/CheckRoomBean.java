/*
 * Serializable holder that RoomClient fills with Gson from the room check reply. It keeps the
 * synced editing version and the share details (link, title, picture, description), all exposed
 * read-only through getters.
 */
package com.zalnotra.entity;

import java.io.Serializable;

public class CheckRoomBean implements Serializable {
    private String synceditingversion;
    private ShareBean share;

    public String getSynceditingversion() {
        return synceditingversion;
    }

    public ShareBean getShare() {
        return share;
    }

    /**
     * Matches the reply's "share" object; each field name must equal its JSON key exactly, since
     * no renaming is declared.
     */
    public static class ShareBean implements Serializable {
        private String share_link;
        private String share_title;
        private String share_pic;
        private String share_description;

        public String getShare_link() {
            return share_link;
        }

        public String getShare_title() {
            return share_title;
        }

        public String getShare_pic() {
            return share_pic;
        }

        public String getShare_description() {
            return share_description;
        }
    }
}
