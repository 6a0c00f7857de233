package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** The jobs on a note itself (view, edit and save, create, copy and delete), driven from home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditJobsTest {
    private static final String USER = "me@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        AppHost.Launch launch = AppHost.signUp(server.getBaseUrl(), USER, "secret1");
        home = launch.homeController.get();
        screens.add(launch.homeController);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /** Builds the note screen a tap started. */
    private WizDocumentActivity open(Intent intent) {
        org.robolectric.android.controller.ActivityController<WizDocumentActivity> c =
                Robolectric.buildActivity(WizDocumentActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The row of home's note list that shows the title, or -1. */
    private int row(String title) {
        ListView list = home.findViewById(R.id.notes_page_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains(title)) {
                return i;
            }
        }
        return -1;
    }

    private boolean listed(String title) {
        return row(title) >= 0;
    }

    private int rowOf(String title) throws Exception {
        AppHost.waitFor(30, () -> listed(title));
        return row(title);
    }

    /** Taps the home row showing the title and returns the note screen it starts, once its page is loaded. */
    private WizDocumentActivity openFromHome(String title) throws Exception {
        Shadows.shadowOf((ListView) home.findViewById(R.id.notes_page_list)).performItemClick(rowOf(title));
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(WizDocumentActivity.class.getName(), next[0].getComponent().getClassName());
        WizDocumentActivity note = open(next[0]);
        ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(30, () -> ("file://" + note.getEditIndexHtml()).equals(web.getLastLoadedUrl()));
        return note;
    }

    private static String read(File file) throws Exception {
        return org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
    }

    /** The note opens read-only on its unpacked page, with title, folder and size above it. */
    @Test
    public void viewANoteFromHome() throws Exception {
        WizDocumentActivity note = openFromHome("Getting started");
        assertTrue(note.isView());
        assertTrue(read(note.getEditIndexHtml()).contains("<h1>Getting started</h1>"));
        assertEquals("Getting started", ((TextView) note.findViewById(R.id.editHeadTitle)).getText().toString());
        assertEquals(note.getDocument().location, ((TextView) note.findViewById(R.id.noteLocation)).getText().toString());
        assertEquals(note.getString(R.string.note_file_size,
                cn.lormeza.sdk.util.UnitUtil.getBestFormattedSpaceSizeStr(note.getZiwFile().length(), 2)),
                ((TextView) note.findViewById(R.id.noteFileSize)).getText().toString());
    }

    /** A note whose data is not on the phone (its .ziw is gone) is downloaded from the server before it shows. */
    @Test
    public void aNoteNotDownloadedIsFetchedFirst() throws Exception {
        ListView list = home.findViewById(R.id.notes_page_list);
        cn.lormeza.sdk.api.WizObject.WizDocument doc =
                (cn.lormeza.sdk.api.WizObject.WizDocument) list.getAdapter().getItem(rowOf("Welcome to Note"));
        File ziw = doc.getZiwFile(home, USER);
        assertTrue(ziw.delete());
        WizDocumentActivity note = openFromHome("Welcome to Note");
        // the page shows the html fetched first; the .ziw follows
        assertTrue(read(note.getEditIndexHtml()).contains("Welcome to Note"));
        AppHost.waitFor(30, ziw::exists);
    }

    /** The note's index.html as the server holds it, fetched with the app's own client. */
    private static String serverHtml(WizDatabase db, String guid) throws Exception {
        File ziw = File.createTempFile("server", ".ziw");
        cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid()).downloadDocument(guid, ziw);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ziw)) {
            return new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8");
        }
    }

    /** The edit button: the reader is closed by the page, which reports back, and edit mode starts. */
    private static void startEditing(WizDocumentActivity note) throws Exception {
        note.findViewById(R.id.view_note_action_edit).performClick();
        ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(5, () -> web.getLastLoadedUrl().contains("WizReader.closeDocument()"));
        AppHost.page(note).onWizTodoReadCheckedClose();
        AppHost.waitFor(30, () -> !note.isView());
    }

    private static final String BODY = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
            + "<body><h1>Getting started</h1><p>A line typed in the editor.</p></body></html>";

    @Test
    public void editSaveAndSync() throws Exception {
        WizDocumentActivity note = openFromHome("Getting started");
        AppHost.page(note).afterWizEditorInit();
        startEditing(note);
        ShadowWebView web = Shadows.shadowOf(note.getWebView());

        // back in edit mode asks the page for its html, which it hands to doSave
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(5, () -> web.getLastLoadedUrl().contains("window.WizNote.doSave(WizEditor.getContentHtml(), true, WizEditor.isModified());"));
        AppHost.page(note).doSave(BODY, "true", "true");
        AppHost.waitFor(5, note::isView);
        assertEquals(BODY, org.apache.commons.io.FileUtils.readFileToString(note.getEditIndexHtml(), "UTF-8"));
        WizDatabase db = note.getDb();
        String guid = note.getDocument().guid;
        assertEquals(1, note.getDocument().localChanged);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(note.getZiwFile())) {
            assertEquals(BODY, new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8"));
        }
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid).localChanged == 0);
        assertTrue(serverHtml(db, guid).contains("A line typed in the editor."));

        // edit again, then discard from the edit menu: Cancel keeps editing, OK drops the changes
        startEditing(note);
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.action_edit_note_more));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.action_edit_note_give_up).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(note.getString(R.string.prompt_save_cancel_note), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, note.isView());
        }
        assertEquals(BODY, org.apache.commons.io.FileUtils.readFileToString(note.getEditIndexHtml(), "UTF-8"));
    }

    /** A picture whose server can't be reached when the note is saved keeps its address in the note. */
    @Test
    public void aPictureThatCannotBeFetchedKeepsItsAddress() throws Exception {
        WizDocumentActivity note = openFromHome("Getting started");
        AppHost.page(note).afterWizEditorInit();
        startEditing(note);
        String picture = "<img src=\"http://127.0.0.1:1/plan.png\">";
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(5, () -> Shadows.shadowOf(note.getWebView()).getLastLoadedUrl().contains("window.WizNote.doSave("));
        AppHost.page(note).doSave(BODY.replace("</p>", "</p>" + picture), "true", "true");
        AppHost.waitFor(30, note::isView);
        assertTrue(read(note.getEditIndexHtml()).contains(picture));
    }

    /** Taps a button of home's floating menu; the menu fades out before it acts. */
    private void tapFab(int id) {
        home.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static String page(String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>" + text + "</p></body></html>";
    }

    /** Text, outline and default-template (markdown) notes from the floating button: saved, listed and uploaded. */
    @Test
    public void newNotesFromTheFloatingButton() throws Exception {
        Object[][] cases = {
                {R.id.fab_new_note, "Shopping list", "Shopping list", "document", "Milk, bread and apples"},
                {R.id.fab_outline, "Trip outline", "Trip outline", "outline", "Day one: the coast"},
                // no title typed: a new markdown note takes its first 16 characters and keeps .md
                {R.id.fab_new_default_template_note, "", "Plan for Mondays.md", "document", "Plan for Mondays and the week ahead"}};
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        String[] guids = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            tapFab((Integer) cases[i][0]);
            Intent[] next = new Intent[1];
            AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
            WizDocumentActivity note = open(next[0]);
            assertTrue(note.isCreate());
            ShadowWebView web = Shadows.shadowOf(note.getWebView());
            AppHost.waitFor(30, () -> ("file://" + note.getEditIndexHtml()).equals(web.getLastLoadedUrl()));
            AppHost.page(note).afterWizEditorInit();
            ((TextView) note.findViewById(R.id.editHeadTitle)).setText((String) cases[i][1]);
            note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
            AppHost.waitFor(5, () -> web.getLastLoadedUrl().contains("window.WizNote.doSave("));
            AppHost.page(note).doSave(page((String) cases[i][4]), "true", "true");
            guids[i] = note.getDocument().guid;
            cn.lormeza.sdk.api.WizObject.WizDocument saved = db.getDocumentByGuid(guids[i]);
            assertEquals(cases[i][2], saved.title);
            assertEquals(cases[i][3], saved.type);
            AppHost.waitFor(30, () -> listed(saved.title));
        }
        for (int i = 0; i < cases.length; i++) {
            String guid = guids[i];
            AppHost.waitFor(30, () -> db.getDocumentByGuid(guid).localChanged == 0);
            assertTrue(serverHtml(db, guid).contains((String) cases[i][4]));
        }
    }

    /** Without a network the floating button's new note stops with the code's message and opens nothing. */
    @Test
    public void newNoteOfflineIsRefused() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        org.robolectric.shadows.ShadowToast.reset();
        tapFab(R.id.fab_new_note);
        assertEquals(home.getString(R.string.err_network_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(home).getNextStartedActivity());
    }

    private static boolean onServer(WizDatabase db, String guid) throws Exception {
        try {
            return cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid()).getDocumentByGuid(guid) != null;
        } catch (cn.lormeza.sdk.exception.ServerDocumentNotExistsException e) {
            return false;
        }
    }

    /** Opens the view-mode "more" menu of the note screen and taps one of its items. */
    private static void tapMore(WizDocumentActivity note, int item) {
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
    }

    /** Copy from the note's menu opens the copy, with the same body; deleting it from its own menu removes it here and on the server. */
    @Test
    public void copyANoteAndDeleteTheCopy() throws Exception {
        WizDocumentActivity note = openFromHome("Getting started");
        AppHost.page(note).afterWizEditorInit();
        tapMore(note, R.id.view_note_action_copy);
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(note).getNextStartedActivity()) != null);
        WizDocumentActivity copy = open(next[0]);
        String title = "Getting started" + note.getString(R.string.duplicate);
        assertEquals(title, copy.getDocument().title);
        ShadowWebView web = Shadows.shadowOf(copy.getWebView());
        AppHost.waitFor(30, () -> ("file://" + copy.getEditIndexHtml()).equals(web.getLastLoadedUrl()));
        assertEquals(read(note.getEditIndexHtml()), read(copy.getEditIndexHtml()));
        AppHost.waitFor(30, () -> listed(title));
        WizDatabase db = copy.getDb();
        String guid = copy.getDocument().guid;
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid).localChanged == 0 && onServer(db, guid));

        // the copy opens in edit mode; back saves and returns to reading, whose menu deletes it
        AppHost.page(copy).afterWizEditorInit();
        copy.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppHost.page(copy).doSave(read(copy.getEditIndexHtml()), "true", "false");
        AppHost.waitFor(5, copy::isView);
        tapMore(copy, R.id.view_note_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(30, copy::isFinishing);
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid) == null);
        AppHost.waitFor(30, () -> !listed(title));
        AppHost.waitFor(30, () -> !onServer(db, guid));
    }
}
