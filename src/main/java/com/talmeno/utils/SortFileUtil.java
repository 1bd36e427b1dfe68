/*
 * Sorts a list of ShareDoc in place with Collections.sort, which is stable. The comparator follows
 * the order constant, and any unknown value orders by file id. With inUseFirst, a rank first puts
 * file id 0 first, then the current file document, then the current media document, then the rest.
 * Ties within a rank go by the chosen order, reversed when descending. The current ids are read
 * from WhiteBoradManager once, before sorting.
 */
package com.talmeno.utils;

import com.talmeno.bean.ShareDoc;
import com.talmeno.manage.WhiteBoradManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Orders a room's file list in place. */
public class SortFileUtil {

    /** Orders: by upload (file id), by name, by type. */
    public static final int SORT_TIME = 1;
    public static final int SORT_NAME = 2;
    public static final int SORT_TYPE = 3;

    private static SortFileUtil instance;

    public static synchronized SortFileUtil getInstance() {
        if (instance == null) {
            instance = new SortFileUtil();
        }
        return instance;
    }

    /**
     * Sorts the list by the order, ascending or descending; with inUseFirst the blank whiteboard,
     * then the document and the media file in use, lead. Returns the same list.
     */
    public List<ShareDoc> toSort(int order, final boolean ascending, List<ShareDoc> list, boolean inUseFirst) {
        if (list == null) {
            // A null list gives null back; an empty list is sorted and returned as is.
            return null;
        }
        final Comparator<ShareDoc> byOrder = comparator(order);
        // The ids are taken once so the comparator stays consistent for the whole sort.
        final long fileId = WhiteBoradManager.getInstance().getCurrentFileDoc().getFileid();
        final long mediaId = WhiteBoradManager.getInstance().getCurrentMediaDoc().getFileid();
        final boolean lead = inUseFirst;
        Collections.sort(list, new Comparator<ShareDoc>() {
            @Override
            public int compare(ShareDoc a, ShareDoc b) {
                if (lead) {
                    // The rank is not reversed by ascending, so the leading documents stay on top
                    // in a descending sort too.
                    int rank = Integer.compare(rank(a), rank(b));
                    if (rank != 0) {
                        return rank;
                    }
                }
                int c = byOrder.compare(a, b);
                return ascending ? c : -c;
            }

            private int rank(ShareDoc doc) {
                // e.g. ids [5, 0, 9, 3], current file 9, media doc 3, ascending by time: ranks 3,
                // 0, 1, 2 give 0, 9, 3, 5.
                if (doc.getFileid() == 0) {
                    return 0;
                }
                // This check comes before the media check, so a media document that is also the
                // current file gets rank 1.
                if (doc.getFileid() == fileId) {
                    return 1;
                }
                if (doc.isMedia() && doc.getFileid() == mediaId) {
                    return 2;
                }
                return 3;
            }
        });
        return list;
    }

    private static Comparator<ShareDoc> comparator(int order) {
        switch (order) {
            case SORT_NAME:
                return new Comparator<ShareDoc>() {
                    @Override
                    public int compare(ShareDoc a, ShareDoc b) {
                        // Null names compare as empty strings, and case is ignored.
                        return text(a.getFilename()).compareToIgnoreCase(text(b.getFilename()));
                    }
                };
            case SORT_TYPE:
                return new Comparator<ShareDoc>() {
                    @Override
                    public int compare(ShareDoc a, ShareDoc b) {
                        return text(a.getFiletype()).compareToIgnoreCase(text(b.getFiletype()));
                    }
                };
            default:
                return new Comparator<ShareDoc>() {
                    @Override
                    public int compare(ShareDoc a, ShareDoc b) {
                        // Long.compare avoids the overflow that subtracting two ids could cause.
                        return Long.compare(a.getFileid(), b.getFileid());
                    }
                };
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
