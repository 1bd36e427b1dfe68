/*
 * Robolectric tests of the whiteboard document flow. A session joins a room against a TestServer
 * that answers getroomfile, and room messages are then fed in through NotificationCenter. The
 * first test drives ClassBegin, ShowPage and FileRename messages. It checks that WhiteBoradManager
 * and WhiteBoradConfig agree on the current document, that the document list grows only for new
 * files, what a recording page bar was told, and the text the board fragment shows. The second
 * test loads room files from the server, pages a PDF locally and deletes it, and expects fileid 0
 * to become current again.
 */
package com.talmeno.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talmeno.bean.ShareDoc;
import com.talmeno.bean.ShowPageBean;
import com.talmeno.common.ToolsType;
import com.talmeno.fragment.WBFragment;
import com.talmeno.http.TestServer;
import com.talmeno.interfaces.ShowPageInterface;
import com.talmeno.utils.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhiteBoardDocsTest {
    /**
     * The same map instance is handed to TestServer, so a test can replace an entry before joining
     * and the server answers with the new value.
     */
    private final Map<String, Object[]> replies = new HashMap<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        replies.put("/ClientAPI/getroomfile", new Object[]{200, "{\"result\":0,\"roomfile\":[]}"});
        server = new TestServer(replies);
    }

    @After
    public void tearDown() {
        // Releases the singleton session so the current document and the list don't carry into
        // other tests.
        WBSession.getInstance().onRelease();
        server.stop();
    }

    /** What the room observer posts for a remote pubMsg/delMsg (id 103). */
    private static void roomMsg(boolean add, String name, String data) {
        // The message id is the name plus "_id", and the data string is passed through unchanged
        // as the message data.
        NotificationCenter.getInstance().postNotificationName(103, add, name + "_id", name, 1L, data, true,
                "teacher", null, null, null);
    }

    /**
     * Builds ShowPage data for a plain PDF that is not dynamic, not H5 and not media; the fileid
     * is written as a JSON string.
     */
    private static String showPage(long fileid, String name, int page, int pages) {
        return "{\"isDynamicPPT\":false,\"isH5Document\":false,\"isMedia\":false,\"filedata\":{\"fileid\":\""
                + fileid + "\",\"filename\":\"" + name + "\",\"filetype\":\"pdf\",\"currpage\":" + page
                + ",\"pagenum\":" + pages + "}}";
    }

    /**
     * Logs each callback as a string: "fileid doc" or "fileid page" for setShowPageBean, and
     * "current/total" for SetShowPage.
     */
    private static class PageBar implements ShowPageInterface {
        final List<String> shown = new ArrayList<>();

        @Override
        public void setShowPageBean(ShowPageBean bean, boolean isPage) {
            shown.add(bean.getFiledata().getFileid() + (isPage ? " page" : " doc"));
        }

        @Override
        public void SetShowPage(ShowPageBean bean) {
            shown.add(bean.getFiledata().getCurrpage() + "/" + bean.getFiledata().getPagenum());
        }

        @Override
        public void setViewState() {
        }
    }

    @Test
    public void showPageMessagesSetCurrentDocAndListOnTheBoard() throws Exception {
        WBFragment board = new WBFragment();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, so its view exists before any message arrives.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, board).commitNow();
        PageBar bar = new PageBar();
        SharePadMgr.getInstance().setShowPageOnclichListener(bar);
        // The same bar is given to the share pad manager and to the config, so calls from either
        // one land in one log.
        WhiteBoradConfig.getsInstance().setShowPageInterface(bar);
        WBSession.getInstance().onJoinRoom("127.0.0.1", server.port(), "room1");
        // Waits until the join has asked the server for the room files before posting any message.
        TestServer.waitFor(() -> server.requests.containsKey("/ClientAPI/getroomfile"));

        roomMsg(true, "ClassBegin", "{}");
        roomMsg(true, "ShowPage", showPage(42, "maths.pdf", 1, 5));
        // A second ShowPage for the same fileid updates that document's page instead of adding a
        // list entry.
        roomMsg(true, "ShowPage", showPage(42, "maths.pdf", 3, 5));

        assertTrue(WBSession.isClassBegin);
        ShareDoc current = WhiteBoradManager.getInstance().getCurrentFileDoc();
        assertSame(current, WhiteBoradConfig.getsInstance().getCurrentFileDoc());
        assertEquals(42, current.getFileid());
        assertEquals(3, current.getCurrentPage());
        assertEquals(5, current.getPagenum());
        List<ShareDoc> docs = WhiteBoradConfig.getsInstance().getDocList();
        // The list holds the entry for fileid 0 followed by the shown PDF.
        assertEquals(2, docs.size());
        assertSame(current, docs.get(1));
        // class begins on the blank board, shown as a file is
        assertEquals("[0 page, 1/1, 42 doc, 1/5, 42 page, 3/5]", bar.shown.toString());

        // setDefaultTools makes the board write its status text, which the next lines read.
        board.setDefaultTools();
        TextView view = (TextView) board.getView();
        // Expected text is the file name, two spaces, "current / total", a newline, then the
        // default tool name, two spaces and "x1.0".
        assertEquals("maths.pdf  3 / 5\n" + ToolsType.defaule + "  x1.0", view.getText().toString());

        // Renaming changes the name on the document object that is already in the list.
        roomMsg(true, "FileRename", "{\"fileid\":42,\"filename\":\"algebra.pdf\"}");
        // A ShowPage with fileid 0 switches back to the blank board, and the list still holds two
        // entries.
        roomMsg(true, "ShowPage", showPage(0, "", 1, 1));
        // A delMsg for ClassBegin carries null data and clears isClassBegin.
        roomMsg(false, "ClassBegin", null);
        assertEquals("algebra.pdf", docs.get(1).getFilename());
        assertSame(WhiteBoradManager.getInstance().getmBlankShareDoc(), WhiteBoradManager.getInstance().getCurrentFileDoc());
        assertEquals(2, WhiteBoradConfig.getsInstance().getDocList().size());
        assertFalse(WBSession.isClassBegin);
    }

    @Test
    public void roomFilesLoadAndDeletingTheShownOneBringsBackTheWhiteboard() throws Exception {
        replies.put("/ClientAPI/getroomfile", new Object[]{200, "{\"result\":0,\"roomfile\":["
                + "{\"fileid\":7,\"filename\":\"a.pdf\",\"filetype\":\"pdf\",\"pagenum\":4},"
                + "{\"fileid\":8,\"filename\":\"b.mp3\",\"filetype\":\"mp3\"}]}"});
        replies.put("/ClientAPI/delroomfile", new Object[]{200, "{\"result\":0}"});
        WBSession.getInstance().onJoinRoom("127.0.0.1", server.port(), "room1");
        // Three entries are the existing fileid 0 entry plus the two room files from the reply.
        TestServer.waitFor(() -> WhiteBoradConfig.getsInstance().getDocList().size() == 3);
        // The join sends the room serial as the only getroomfile parameter.
        assertEquals("serial=room1", server.requests.get("/ClientAPI/getroomfile"));

        ShareDoc pdf = WhiteBoradConfig.getsInstance().getDocList().get(1);
        // The mp3 entry comes back marked as media.
        assertTrue(WhiteBoradConfig.getsInstance().getDocList().get(2).isMedia());
        WhiteBoradConfig.getsInstance().localChangeDoc(pdf);
        // A single nextPage after localChangeDoc leaves the PDF on page 2.
        WhiteBoradConfig.getsInstance().nextPage();
        assertSame(pdf, WhiteBoradManager.getInstance().getCurrentFileDoc());
        assertEquals(2, pdf.getCurrentPage());

        // Deletes file 7, the one on display. Once the server answers, the list drops to two and
        // the current document falls back to fileid 0.
        WhiteBoradConfig.getsInstance().delRoomFile("room1", 7, false, false);
        TestServer.waitFor(() -> WhiteBoradConfig.getsInstance().getDocList().size() == 2);
        // The delete request carries both the serial and the fileid in the form body.
        assertEquals("serial=room1&fileid=7", server.requests.get("/ClientAPI/delroomfile"));
        assertEquals(0, WhiteBoradManager.getInstance().getCurrentFileDoc().getFileid());
    }
}
