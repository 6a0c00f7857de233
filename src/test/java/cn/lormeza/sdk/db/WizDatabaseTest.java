/*
 * Exercises the local note database the way sync, the editor and the list screens call it, each
 * test on a newly opened database for one account under mounted storage. Server saves and local
 * saves are interleaved to check that local edits, deletions, read marks, favorites and flags stay
 * pending until their upload is recorded, even when the server meanwhile lists older data. Other
 * tests cover sorted listings by folder, tag and recency, and deleting a folder with its notes.
 * They also cover the folder tree adapter expanding an empty subfolder. Database caches are
 * cleared before and after each test, so instances opened under other knowledge-base GUIDs do not
 * leak between tests.
 */
package cn.lormeza.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lormeza.note.AppHost;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizTreeView;
import cn.lormeza.sdk.api.WizObject.WizDeletedGUID;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizAdapterHelperBase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeAdapter;
import cn.lormeza.sdk.util.WizMisc;

/** The local database as the sync, the editor and the note and folder lists use it. */
@RunWith(RobolectricTestRunner.class)
public class WizDatabaseTest {
    private static final String USER = "me@example.com";

    private Context ctx;
    private WizDatabase db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppHost.mountStorage(ctx);
        // Cleared before opening, so getDb does not hand back an instance left from an earlier
        // test.
        WizDatabase.clearDb();
        db = WizDatabase.getDb(ctx, USER, "");
    }

    @After
    public void tearDown() {
        WizDatabase.clearDb();
        WizAbstractDatabase.reset();
    }

    /**
     * Builds a note as the server would list it, with no tags and the given times, content hash
     * and version, which later saves are compared against.
     */
    private static WizDocument note(String guid, String title, String location, String created, String modified,
            String md5, long version) {
        WizDocument d = new WizDocument();
        d.guid = guid;
        d.title = title;
        d.location = location;
        d.tagGUIDs = "";
        d.dateCreated = created;
        d.dateModified = modified;
        d.dataMd5 = md5;
        d.version = version;
        return d;
    }

    private static List<String> guids(List<WizDocument> docs) {
        List<String> result = new ArrayList<>();
        for (WizDocument d : docs) {
            result.add(d.guid);
        }
        return result;
    }

    private File writeZiw(String guid, String text) throws Exception {
        // The zip path comes from the stored record, so the note must already be saved before this
        // is called.
        File ziw = db.getDocumentByGuid(guid).getZiwFile(ctx, USER);
        FileUtils.writeStringToFile(ziw, text, StandardCharsets.UTF_8);
        return ziw;
    }

    @Test
    public void localEditSurvivesServerSaveAndLeavesModifiedListOnlyWhenUploaded() throws Exception {
        // Both notes start at version 5; note1 is then given a body file and marked as downloaded.
        WizDocument body = note("note1", "Plan", "/Work/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "A", 5);
        WizDocument title = note("note2", "Ideas", "/Work/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "B", 5);
        db.saveServerDocuments(Arrays.asList(body, title));
        writeZiw("note1", "server body");
        db.onDocumentDownloaded(db.getDocumentByGuid("note1"));

        // the co-editor / editor: body changed (localChanged 1), title renamed (localChanged 2)
        writeZiw("note1", "edited body");
        WizDocument doc = db.getDocumentByGuid("note1");
        doc.localChanged = 1;
        db.saveLocalDocument(doc, true);
        doc = db.getDocumentByGuid("note2");
        doc.title = "Ideas 2";
        doc.localChanged = 2;
        db.saveLocalDocument(doc, true);

        // the next sync lists both notes again, changed elsewhere and unchanged
        WizDocument bodyElsewhere = note("note1", "Plan (web)", "/Work/", "2024-01-01 10:00:00",
                "2024-02-01 10:00:00", "C", 6);
        // The server now offers version 6 of note1 with another title and hash. Because note1
        // carries a local change, the local title is kept, no server change is flagged and both
        // notes stay pending.
        db.saveServerDocuments(Arrays.asList(bodyElsewhere, title));
        assertEquals("Plan", db.getDocumentByGuid("note1").title);
        assertEquals(0, db.getDocumentServerChanged("note1"));
        assertEquals("Ideas 2", db.getDocumentByGuid("note2").title);
        assertEquals(new HashSet<>(Arrays.asList("note1", "note2")), new HashSet<>(guids(db.getModifiedDocuments())));

        // WizKSXmlRpcServer.uploadDocument after the server took note1
        File ziw = db.getDocumentByGuid("note1").getZiwFile(ctx, USER);
        WizDocument local = db.getDocumentByGuid("note1");
        // This mirrors an upload: the change mark is cleared and the uploaded file's hash and the
        // new version 7 are stored, which leaves only note2 pending.
        local.localChanged = 0;
        local.dataMd5 = WizMisc.MD5Util.makeMD5ForFile(ziw);
        local.version = 7;
        db.saveLocalDocument(local, true);
        assertEquals(Collections.singletonList("note2"), guids(db.getModifiedDocuments()));

        // the server then lists the uploaded note: nothing to download, the edit stays
        db.saveServerDocuments(Collections.singletonList(
                note("note1", "Plan", "/Work/", "2024-01-01 10:00:00", local.dateModified, local.dataMd5, 7)));
        // With the listing's hash and version equal to the local ones, the note is not flagged for
        // download and the edited body is untouched.
        assertEquals(0, db.getDocumentServerChanged("note1"));
        assertEquals("edited body", FileUtils.readFileToString(ziw, StandardCharsets.UTF_8));
    }

    @Test
    public void listsByFolderTagAndRecentFollowEachSortOrder() {
        // Study has Work as its parent, so listing tag t1 with subtags also returns b, whose
        // second tag t9 is not a saved tag.
        WizTag work = new WizTag("Work", "t1");
        WizTag study = new WizTag("Study", "t2");
        study.parentGuid = "t1";
        db.saveServerTags(Arrays.asList(work, study));
        WizDocument a = note("a", "beta", "/Work/", "2024-01-01 10:00:00", "2024-03-01 10:00:00", "1", 1);
        a.tagGUIDs = "t1";
        WizDocument b = note("b", "Alpha", "/Work/Study/", "2024-02-01 10:00:00", "2024-01-15 10:00:00", "2", 2);
        b.tagGUIDs = "t2*t9";
        WizDocument c = note("c", "gamma", "/Life/", "2024-03-01 10:00:00", "2024-02-01 10:00:00", "3", 3);
        db.saveServerDocuments(Arrays.asList(a, b, c));
        // Only c gets a last-viewed time, which puts it first in the last-viewed orders.
        db.setDocumentReaded(db.getDocumentByGuid("c"));

        // The boolean takes in subfolders: without it /Work/ yields only a, and with it b from
        // /Work/Study/ as well.
        assertEquals(Collections.singletonList("a"), guids(db.getDocumentsByLocationSortByTitle("/Work/", false)));
        assertEquals(Arrays.asList("b", "a"), guids(db.getDocumentsByLocationSortByTitle("/Work/", true)));
        assertEquals(Collections.singletonList("a"), guids(db.getDocumentsByTagSortByTitle("t1", false)));
        assertEquals(Arrays.asList("a", "b"), guids(db.getDocumentsByTagSortByModifiedTime("t1", true)));

        // From the root, a was modified last, then c, then b, newest first. Creation times give c,
        // b, a instead.
        assertEquals(Arrays.asList("a", "c", "b"), guids(db.getDocumentsByLocationSortByModifiedTime("/", true)));
        assertEquals(Arrays.asList("c", "b", "a"), guids(db.getDocumentsByLocationSortByCreatedTime("/", true)));
        // c, the only viewed note, comes first.
        assertEquals(Arrays.asList("c", "a", "b"), guids(db.getDocumentsByLocationSortByLastViewedTime("/", true)));
        assertEquals(Arrays.asList("b", "a", "c"), guids(db.getDocumentsByLocationSortByTitle("/", true)));

        // recent: of the 2 notes modified last (a, c)
        assertEquals(Arrays.asList("a", "c"), guids(db.getDocumentsByModifiedTime(2)));
        // The other recent lists take the same two notes and reorder them by creation time, title
        // and last view.
        assertEquals(Arrays.asList("c", "a"), guids(db.getRecentDocumentsByCreatedTime(2)));
        assertEquals(Arrays.asList("a", "c"), guids(db.getRecentDocumentsByTitle(2)));
        assertEquals(Arrays.asList("c", "a"), guids(db.getRecentDocumentsByLastViewedTime(2)));
    }

    @Test
    public void deletingFolderDeletesItsNotesAndSubfoldersForTheServerToo() throws Exception {
        // Only /Work/ and its empty subfolder are created as folders; /Work/Study/ and /Life/ come
        // only from note locations.
        db.localCreateLocation("/Work/");
        db.localCreateLocation("/Work/", "Empty");
        db.saveServerDocuments(Arrays.asList(
                note("doc-a", "a", "/Work/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "1", 1),
                note("doc-b", "b", "/Work/Study/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "2", 2),
                note("doc-c", "c", "/Life/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "3", 3)));
        File a = writeZiw("doc-a", "a");
        File b = writeZiw("doc-b", "b");
        File c = writeZiw("doc-c", "c");

        // what WizLocalMisc.onDeleteLocation runs
        db.localDeleteFolderAndDocuments(null, "/Work/");

        // Deleting /Work/ also removes the note in its subfolder and the zip files of both.
        assertNull(db.getDocumentByGuid("doc-a"));
        assertNull(db.getDocumentByGuid("doc-b"));
        assertFalse(a.exists() || b.exists());
        // A note outside the deleted folder keeps its file.
        assertTrue(c.exists());
        HashSet<String> deleted = new HashSet<>();
        for (WizDeletedGUID d : db.getModifiedDeletedGUIDs()) {
            deleted.add(d.guid + ":" + d.type);
        }
        // Each removed note is recorded for upload as a deleted GUID of type document, and nothing
        // else is.
        assertEquals(new HashSet<>(Arrays.asList("doc-a:document", "doc-b:document")), deleted);
        assertFalse(db.locationExistsLocal("/Work/"));
        List<String> roots = new ArrayList<>();
        for (WizLocation l : db.getRootLocations()) {
            roots.add(l.getLocation());
        }
        // After the deletion, /Life/ is the only root folder left.
        assertEquals(Collections.singletonList("/Life/"), roots);
    }

    @Test
    public void favoritesAreAccountDataWaitingForUpload() {
        // Opened under a group GUID, yet favorites added through either instance are visible
        // through the other, so they behave as data of the account.
        WizDatabase group = WizDatabase.getDb(ctx, USER, "kb-1");
        String note = "/Type=document /KbGUID=kb-1 /DocumentGUID=n1";
        String folder = "/Type=folder /Location=/Work/";

        // EditOptionsFavorite: a group note goes into the personal database
        assertTrue(db.localAddFavorite(note));
        // Adding an existing favorite returns false, just as deleting a missing one does below.
        assertFalse(db.localAddFavorite(note));
        assertTrue(group.localAddFavorite(folder));
        assertTrue(db.favoriteExists(folder));
        assertTrue(group.favoriteExists(note));
        // Version -1 on the favorites key marks it as changed locally and waiting for upload.
        assertEquals(-1, db.getKeyValueVersion("favorites"));
        assertTrue(db.getAllKeys().contains("favorites"));

        assertTrue(db.localDeleteFavorite(note));
        assertFalse(db.localDeleteFavorite(note));
        assertFalse(group.favoriteExists(note));
        assertTrue(group.favoriteExists(folder));
    }

    @Test
    public void stickFlagSetHereSurvivesServerParamsUntilUploaded() {
        db.saveServerDocuments(Arrays.asList(
                note("n1", "one", "/Work/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "1", 1),
                note("n2", "two", "/Work/", "2024-01-01 10:00:00", "2024-01-01 10:00:00", "2", 2)));
        String kbGuid = db.getKb().kbGuid;

        // EditOptionsStick.switchStick
        WizDocument doc = db.getDocumentByGuid("n1");
        WizParam param = new WizParam();
        param.docGuid = doc.guid;
        param.name = "DOCUMENT_FLAGS";
        param.localChanged = 1;
        param.kbGuid = kbGuid;
        // The local flag's version is above the 500 the server sends next, and localChanged marks
        // it pending, so those older server params must not unstick the note.
        param.version = 1000;
        doc.stick();
        param.value = doc.DOCUMENT_FLAGS;
        db.saveParam(param);
        db.updateDocumentFlags(param, true);

        // the next sync: the note and its old (unstuck) flags come down before the upload
        db.saveServerDocuments(Collections.singletonList(
                note("n1", "one", "/Work/", "2024-01-01 10:00:00", "2024-01-02 10:00:00", "1", 3)));
        WizParam old = new WizParam();
        old.docGuid = "n1";
        old.name = "DOCUMENT_FLAGS";
        old.value = "0";
        old.version = 500;
        // Saving the older, unstuck server params leaves n1 stuck, and n1 is the only entry among
        // this knowledge base's stick params.
        db.saveParams(Collections.singletonList(old));
        assertTrue(db.getDocumentByGuid("n1").isStickied());
        assertFalse(db.getDocumentByGuid("n2").isStickied());
        List<WizParam> stuck = db.getStickParams(kbGuid);
        assertEquals(1, stuck.size());
        assertEquals("n1", stuck.get(0).docGuid);

        // Recording the upload clears the pending mark, so the version-2000 params from another
        // device then win and unstick the note.
        db.onUploadParams(db.getModifiedParams());
        assertTrue(db.getModifiedParams().isEmpty());

        // unstuck on another device
        old.version = 2000;
        db.saveParams(Collections.singletonList(old));
        assertFalse(db.getDocumentByGuid("n1").isStickied());
        assertTrue(db.getStickParams(kbGuid).isEmpty());
    }

    private static WizMessage message(long id, int readCount) {
        WizMessage m = new WizMessage();
        m.messageId = id;
        m.title = "message " + id;
        // The id becomes the day in the creation time and also the version, so ids must stay
        // single digits for the time string to be valid.
        m.dateCreated = "2024-01-0" + id + " 10:00:00";
        m.readCount = readCount;
        m.version = id;
        return m;
    }

    @Test
    public void messageReadAndDeletedHereCountAndWaitForUpload() {
        // A read count of 0 counts as unread, so two of the three messages start unread.
        db.saveServerMessages(Arrays.asList(message(1, 0), message(2, 0), message(3, 1)));
        assertEquals(2, db.getUnreadMessagesCount());

        db.setMessageRead(db.getMessageByMsgId(1));
        db.setMessageRead(db.getMessageByMsgId(3));
        db.deleteMessageByMessageId(2);
        // The unread count read through the group instance is zero as well.
        assertEquals(0, WizDatabase.getDb(ctx, USER, "kb-1").getUnreadMessagesCount());
        // Only message 1 is pending as read, because message 3 already had a read count from the
        // server; message 2 is pending as deleted.
        assertEquals(1, db.getModifiedReadedMessages().size());
        assertEquals(1, db.getModifiedReadedMessages().get(0).messageId);
        assertEquals(2, db.getModifiedDeletedMessages().get(0).messageId);

        // the server lists message 1 again, still unread there
        db.saveServerMessages(Collections.singletonList(message(1, 0)));
        // A server listing that still says unread does not undo the local read mark.
        assertEquals(0, db.getUnreadMessagesCount());

        // WizSyncKbMessage.uploadMessages
        db.onUploadedMessages(new String[]{"1", "2"});
        // Passing the uploaded ids clears both pending lists and removes the deleted message
        // entirely.
        assertTrue(db.getModifiedReadedMessages().isEmpty());
        assertTrue(db.getModifiedDeletedMessages().isEmpty());
        assertNull(db.getMessageByMsgId(2));
        assertEquals(0, db.getUnreadMessagesCount());
    }

    @Test
    public void folderTreeShowsEmptySubfolder() throws Exception {
        // the default folders LoginHelper makes for a new user
        db.localCreateLocation(WizDatabase.makeSingleLocation("Work notes"));
        // The subfolder is created under the parent path from makeMultiLocation. The tree should
        // then show one root row with an expander, even though Study holds no notes.
        db.localCreateLocation(WizDatabase.makeMultiLocation("Work notes"), "Study");
        final boolean[] loaded = {false};
        // The adapter loads in the background and reports through onDataLoaded, so the test waits
        // for a successful load before reading rows.
        WizTreeAdapter adapter = WizTreeView.createLocationAdapter(ctx, new WizAdapterHelperBase() {
            @Override
            public WizDatabase getDb() {
                return db;
            }

            @Override
            public void onDataLoaded(android.widget.Adapter adapter, Object data, boolean success) {
                loaded[0] = success;
            }
        }, 0);
        AppHost.waitFor(10, () -> loaded[0]);
        assertEquals(1, adapter.getCount());
        assertEquals("/Work notes/", adapter.getItem(0).getId());

        View row = adapter.getView(0, null, new FrameLayout(ctx));
        ImageView expand = row.findViewById(R.id.tree_item_folder_expanded_icon);
        assertEquals(View.VISIBLE, expand.getVisibility());
        // Clicking the expander inserts the child row directly after its parent.
        expand.performClick();
        assertEquals(2, adapter.getCount());
        assertEquals("/Work notes/Study/", adapter.getItem(1).getId());
    }
}
