/*
 * Tests SortFileUtil.toSort on ShareDocs built from JSON with Gson. The main-list call must sort
 * the same list in place and return it, with the fileid 0 entry, the current file and the current
 * media first. The name and type sorts that follow are checked on the same list, so each one
 * starts from the previous order.
 */
package com.talmeno.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.talmeno.bean.ShareDoc;
import com.talmeno.manage.WBSession;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortFileUtilTest {

    /**
     * Gson parses this unquoted JSON and sets only the id, name and type.
     */
    private static ShareDoc doc(long id, String name, String type) {
        return new Gson().fromJson("{fileid:" + id + ",filename:'" + name + "',filetype:'" + type + "'}", ShareDoc.class);
    }

    /**
     * Turns a list into its fileids in order, for example "[0, 5, 9, 7, 3]", so that order can be
     * checked in one assert.
     */
    private static String ids(List<ShareDoc> list) {
        List<Long> ids = new ArrayList<>();
        for (ShareDoc d : list) {
            ids.add(d.getFileid());
        }
        return ids.toString();
    }

    @After
    public void tearDown() {
        // Releases the session so the current document and media set in the test don't leak into
        // other tests.
        WBSession.getInstance().onRelease();
    }

    @Test
    public void sortsInPlaceWithWhiteboardAndDocsInUseLeading() {
        ShareDoc b = doc(3, "b", "pdf");
        ShareDoc song = doc(9, "song", "mp3");
        ShareDoc a = doc(7, "a", "ppt");
        ShareDoc c = doc(5, "c", "docx");
        List<ShareDoc> list = new ArrayList<>(Arrays.asList(b, song, a, WhiteBoradManager.getInstance().getmBlankShareDoc(), c));
        WhiteBoradConfig.getsInstance().localChangeDoc(c);
        WhiteBoradConfig.getsInstance().setCurrentMediaDoc(song);

        // As the course list asks: newest first, the whiteboard and what is in use on top.
        assertSame(list, SortFileUtil.getInstance().toSort(1, false, list, true));
        // 0, 5 and 9 lead: the blank board, the current document c and the current media song; 7
        // and 3 follow.
        assertEquals("[0, 5, 9, 7, 3]", ids(list));

        SortFileUtil.getInstance().toSort(SortFileUtil.SORT_NAME, true, list, false);
        // With the last argument false, nothing is pinned, and the fileid 0 entry ends up last.
        assertEquals("[7, 3, 5, 9, 0]", ids(list));
        SortFileUtil.getInstance().toSort(SortFileUtil.SORT_TYPE, false, list, false);
        assertEquals("[0, 7, 3, 9, 5]", ids(list));
    }
}
