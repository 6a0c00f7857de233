/*
 * Robolectric tests that open each older note editor from its own starter or intent, play the web
 * page's part by calling the editor's JavaScript bridge methods directly, press Back, and check
 * that the saved note reaches the NoteServer started for each test. setUp starts that server,
 * closes leftover activities and signs up a fresh account. Every controller built goes into
 * screens so that tearDown can close it along with the server and the account. Most web editors
 * follow the same order: the page loads, the editor reports ready, the editor receives a body,
 * Back is pressed, the test waits for the editor's doFinalSave request and answers it, the editor
 * finishes, and the test polls until the note is synced and then reads index.html from the
 * server's copy.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.lormeza.note.sdk.EditJsHelper;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** The older editors on EditNoteBaseActivity, started by their intents against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderEditorsJobsTest {
    /**
     * Account id used to sign up, to open the per-user WizDatabase in each test and to clean up in
     * tearDown.
     */
    private static final String USER = "oldeditor@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Holds every activity controller a test builds; setUp does not clear it, so each test
     * instance collects only its own screens for stopHost.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server must be running before sign-up, because signUpAndOpenHome needs its base URL.
        server = AppHost.startHost();
        // Activities left over from an earlier test are closed so that they do not hold the
        // previous account.
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        // Closes all recorded screens along with the server and the account, including after a
        // failed assertion.
        AppHost.stopHost(server, USER, screens);
    }

    /**
     * Downloads the document's archive through the KS XML-RPC client of the database's kb into a
     * temp file, then returns the archive's index.html decoded as UTF-8, which is the body as the
     * server keeps it.
     */
    private static String serverHtml(WizDatabase db, String guid) throws Exception {
        File ziw = File.createTempFile("server", ".ziw");
        cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid()).downloadDocument(guid, ziw);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ziw)) {
            return new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8");
        }
    }

    /** New plain-text note: typed title and text are saved by Back as a note, which sync takes to the stand-in. */
    @Test
    public void typedTextIsSavedAsANote() throws Exception {
        // A null kb, empty strings and AddAttachmentType.Null start a bare plain-text note; the
        // start is only recorded on home's shadow, and the next line pops it.
        NewNoteActivity.start(home, null, "", "", EditNoteBaseActivity.AddAttachmentType.Null);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(NewNoteActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the title and body fields
        // exist before text is typed.
        ActivityController<NewNoteActivity> c = Robolectric.buildActivity(NewNoteActivity.class, intent).setup();
        screens.add(c);
        NewNoteActivity note = c.get();

        ((EditText) note.findViewById(R.id.edit_note_title)).setText("Shopping");
        ((EditText) note.findViewById(R.id.edit_note_editbox)).setText("Milk and bread");
        // The Back key is where this editor saves the typed fields and finishes; it does this
        // without waiting on anything, so isFinishing can be checked at once.
        note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(note.isFinishing());

        WizDatabase db = WizDatabase.getDb(note, USER, null);
        // mDocument is the document the activity created; reading it back by guid checks that the
        // save reached the database.
        WizObject.WizDocument saved = db.getDocumentByGuid(note.mDocument.guid);
        assertEquals("Shopping", saved.title);
        // Sync runs asynchronously; a localChanged of 0 is taken here to mean that the server has
        // the change, so the server's copy is read only after that.
        AppHost.waitFor(30, () -> db.getDocumentByGuid(saved.guid).localChanged == 0);
        String html = serverHtml(db, saved.guid);
        assertTrue(html, html.contains("Milk and bread"));
    }

    /**
     * The web "create" editors on the Crosswalk stand-in, each from its starter: a new note, a
     * Markdown note, a note from a template and a shared text (the copy is in the next test). The page (played
     * here) reports the editor ready, Back asks it for its content, and the content it hands back
     * is saved as the note, which sync takes to the stand-in.
     */
    @Test
    public void createEditorsSaveTheBodyThePageHandsBack() throws Exception {
        // One database handle is shared by the four create flows below; they all use its kb guid.
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        String kb = db.getKbGuid();

        CreateDocumentActivity.startCreateActivity(home, kb, null, null, CreateDocumentActivity.CreateType.Text);
        // For this text editor the saved title equals the body text the page handed back.
        assertEquals("Plain words", create(CreateDocumentActivity.class, "Plain words", null).title);

        CreateMarkdownDocumentActivity.startForResult(home, kb, null, null);
        // The Markdown editor derives its title from the first heading plus ".md", so "# Heading"
        // becomes "Heading.md".
        assertEquals("Heading.md", create(CreateMarkdownDocumentActivity.class, "# Heading", null).title);

        // Builds a template whose name field is "Minutes"; the assertions below expect that to
        // become the new note's title.
        WizObject.WizTemplate2 template = new WizObject.WizTemplate2("meeting", "", 7, true, "Meeting", "Minutes",
                "1", null);
        // getTemplate returns the file where the template's archive is expected, so the test
        // writes a minimal zip with an index.html there; mkdirs is needed because the folder may
        // not exist yet.
        File ziw = template.getTemplate(home);
        ziw.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(ziw))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("index.html"));
            zip.write("<html><body><h1>Agenda</h1></body></html>".getBytes("UTF-8"));
        }
        CreateTemplateDocumentActivity.startCreateActivity(home, kb, null, null, template);
        WizObject.WizDocument fromTemplate = create(CreateTemplateDocumentActivity.class, "Agenda: budget", null);
        // The note created from the template takes the template's name as its title and the type
        // "TemplateNote", whatever the body was.
        assertEquals("Minutes", fromTemplate.title);
        assertEquals("TemplateNote", fromTemplate.type);

        // The share editor needs write access to external storage; without this grant it would not
        // reach the page.
        Shadows.shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "A page").putExtra(Intent.EXTRA_TEXT, "https://example.org/page");
        CreateShareDocumentActivity.startCreateShareActivity(home, share);
        // The shared subject becomes the title, and the editor pushes the shared text into the
        // page through an insertText call, which create waits for before Back is pressed.
        assertEquals("A page", create(CreateShareDocumentActivity.class, "https://example.org/page",
                "insertText('https://example.org/page')").title);
    }

    /** Opens the create editor started from home, plays its page and saves the text; the note as saved and synced. */
    private WizObject.WizDocument create(Class<? extends EditDocumentBaseActivity> cls, String text, String sent)
            throws Exception {
        // Pops the intent that the starter just recorded on home; the caller must invoke a starter
        // first, or this returns null.
        return create(cls, Shadows.shadowOf(home).getNextStartedActivity(), text, sent);
    }

    /** As above, for the editor of the given intent. */
    private WizObject.WizDocument create(Class<? extends EditDocumentBaseActivity> cls, Intent intent, String text,
            String sent) throws Exception {
        // Checks that the starter launched the expected editor class before building it from the
        // same intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<? extends EditDocumentBaseActivity> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        EditDocumentBaseActivity editor = c.get();
        // The create editors all place a Crosswalk view under the id xwalkview; its getUrl is used
        // to see which page or script the editor asked it to load.
        XWalkView page = (XWalkView) editor.findViewById(R.id.xwalkview);
        EditJsHelper bridge = openPage(page);
        // Plays the page: it first reports the editor ready, then hands back an empty HTML body,
        // in the order a real page would.
        bridge.afterWizEditorInit();
        bridge.initNoteBody("<html><head></head><body></body></html>", "");
        // Some editors push content into the page before saving; when sent is given, Back is
        // pressed only after that script has been requested, or the save could race it.
        if (sent != null) {
            AppHost.waitFor(10, () -> String.valueOf(page.getUrl()).contains(sent));
        }
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back does not save at once: the editor asks the page for its content with a doFinalSave
        // script, and answering before that request exists would not be expected.
        AppHost.waitFor(10, () -> String.valueOf(page.getUrl()).contains("window.WizNote.doFinalSave("));
        // Hands back the HTML body and the plain text, both built from text, so that synced can
        // find text in the server's copy.
        bridge.doFinalSave("<html><head></head><body><p>" + text + "</p></body></html>", text);
        AppHost.waitFor(10, editor::isFinishing);
        return synced(editor.mDocument.guid, text);
    }

    /** Plays the engine: the note's page loads once the editor asked for it; then the editor's object the page calls. */
    private static EditJsHelper openPage(XWalkView page) throws Exception {
        // The editor first loads the note's index.html; waiting on that URL makes sure the file
        // was written and the load was requested.
        AppHost.waitFor(30, () -> String.valueOf(page.getUrl()).endsWith("index.html"));
        // Fires the load-finished callback as the engine would, then runs the main looper so that
        // the editor's posted reply, an initNoteBody script, is issued.
        page.getResourceClient().onLoadFinished(page, page.getUrl());
        ShadowLooper.idleMainLooper();
        assertTrue(page.getUrl(), page.getUrl().contains("window.WizNote.initNoteBody"));
        // The editor registers its bridge object under the name WizNote; the caller uses it to
        // play the page's calls.
        return (EditJsHelper) page.getJavascriptInterface("WizNote");
    }

    /** The note after sync: its body as the stand-in keeps it contains the text. */
    private WizObject.WizDocument synced(String guid, String text) throws Exception {
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // Waits up to 60 for the document to exist and have no local changes; the null check
        // covers polls before the row is visible.
        AppHost.waitFor(60, () -> {
            WizObject.WizDocument d = db.getDocumentByGuid(guid);
            return d != null && d.localChanged == 0;
        });
        String html = serverHtml(db, guid);
        assertTrue(html, html.contains(text));
        // Reads the document again, so the caller sees its title and type as saved after sync.
        return db.getDocumentByGuid(guid);
    }

    /**
     * Editing a note: the older viewer's edit button opens EditDocumentActivity on the note, and
     * EditNoteByWebActivity opens from its starter. In each the note's body loads, the page's save
     * call writes the changed body, and sync takes it to the stand-in. The viewer's copy item then
     * opens CreateCopyDocumentActivity, which saves a copy with the body its page hands back.
     */
    @Test
    public void editorsSaveTheChangedBodyOfANote() throws Exception {
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // Takes the account's first document, which the new account is expected to already
        // contain; get(0) throws if the list is empty.
        WizObject.WizDocument note = db.getAllDocuments().get(0);
        ViewNoteActivity.start(home, db.getKbGuid(), note.guid, null, null);
        ActivityController<ViewNoteActivity> v = Robolectric.buildActivity(ViewNoteActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup();
        screens.add(v);
        ViewNoteActivity viewer = v.get();
        // One-element arrays let the polling lambdas store what they find.
        WebView[] web = new WebView[1];
        // Polls until the viewer's WebView exists and has been asked to load something, since the
        // viewer builds it after setup.
        AppHost.waitFor(30, () -> (web[0] = find(viewer.getWindow().getDecorView(), WebView.class)) != null
                && Shadows.shadowOf(web[0]).getLastLoadedUrl() != null);
        cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment details =
                (cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment) Shadows.shadowOf(web[0]).getJavascriptInterface("WizNote");
        // Reports that rendering ended, with a word count of 3; the edit button relies on this
        // state.
        details.onRenderEnd("{\"nWords\":3}");
        ShadowLooper.idleMainLooper();
        // Edit does not open the editor directly: the viewer first loads a closeDocument script
        // and opens the editor only after the page answers onWizTodoReadCheckedClose.
        viewer.findViewById(R.id.view_note_action_edit).performClick();
        AppHost.waitFor(30, () -> String.valueOf(Shadows.shadowOf(web[0]).getLastLoadedUrl()).contains("closeDocument"));
        details.onWizTodoReadCheckedClose();
        Intent[] edit = new Intent[1];
        AppHost.waitFor(30, () -> (edit[0] = Shadows.shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(EditDocumentActivity.class.getName(), edit[0].getComponent().getClassName());
        ActivityController<EditDocumentActivity> c = Robolectric.buildActivity(EditDocumentActivity.class, edit[0]).setup();
        screens.add(c);
        EditDocumentActivity editor = c.get();
        XWalkView page = (XWalkView) editor.findViewById(R.id.xwalkview);
        EditJsHelper bridge = openPage(page);
        // The editor writes the note's body to its edit file before loading the page; the test
        // reads that file and passes it back through initNoteBody as the page would.
        String loaded = new String(java.nio.file.Files.readAllBytes(
                new File(editor.mDocument.getEditNoteFileName(editor)).toPath()), "UTF-8");
        assertTrue(loaded, loaded.contains(note.title));
        bridge.afterWizEditorInit();
        bridge.initNoteBody(loaded, note.title);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.waitFor(10, () -> String.valueOf(page.getUrl()).contains("window.WizNote.doFinalSave("));
        bridge.doFinalSave("<html><head></head><body><p>Welcome, edited</p></body></html>", "Welcome, edited");
        AppHost.waitFor(10, editor::isFinishing);
        // The edited body must reach the server before the copy step, because the copy is made
        // from this note.
        synced(note.guid, "Welcome, edited");

        // back in the viewer, its overflow's copy item opens the copy editor on the note
        Shadows.shadowOf(viewer).receiveResult(edit[0], Shadows.shadowOf(editor).getResultCode(),
                Shadows.shadowOf(editor).getResultIntent());
        AppHost.waitFor(30, () -> (web[0] = find(viewer.getWindow().getDecorView(), WebView.class)) != null
                && String.valueOf(Shadows.shadowOf(web[0]).getLastLoadedUrl()).endsWith("index.html"));
        // Rendering is reported again so that the overflow's items act on the reloaded note.
        details.onRenderEnd("{\"nWords\":3}");
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(viewer).clickMenuItem(R.id.view_note_action_more);
        // The overflow opens as a PopupWindow, which Robolectric records on the application's
        // shadow.
        android.widget.PopupWindow overflow = Shadows.shadowOf(home.getApplication()).getLatestPopupWindow();
        overflow.getContentView().findViewById(R.id.view_note_action_copy).performClick();
        // Copy goes through the same closeDocument handshake as edit before the copy editor
        // starts.
        AppHost.waitFor(30, () -> String.valueOf(Shadows.shadowOf(web[0]).getLastLoadedUrl()).contains("closeDocument"));
        details.onWizTodoReadCheckedClose();
        AppHost.waitFor(30, () -> (edit[0] = Shadows.shadowOf(viewer).getNextStartedActivity()) != null);
        // The copy editor runs through create with the viewer's intent, so it is checked against
        // the server just like the new notes.
        WizObject.WizDocument copy = create(CreateCopyDocumentActivity.class, edit[0], "Copied and changed", null);
        // The copy keeps the original's title as a prefix but gets its own guid, so the original
        // stays unchanged.
        assertTrue(copy.title, copy.title.startsWith(note.title));
        assertTrue(!copy.guid.equals(note.guid));

        // This editor uses the platform WebView, whose shadow records the loaded URLs and the
        // WebViewClient.
        EditNoteByWebActivity.start(home, db.getKbGuid(), note.guid);
        ActivityController<EditNoteByWebActivity> w = Robolectric.buildActivity(EditNoteByWebActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup();
        screens.add(w);
        EditNoteByWebActivity web2 = w.get();
        ShadowWebView shadow = Shadows.shadowOf((WebView) web2.getEditNoteView());
        AppHost.waitFor(30, () -> String.valueOf(shadow.getLastLoadedUrl()).endsWith("index.html"));
        String url = shadow.getLastLoadedUrl();
        // The loaded URL points to a local file; reading it shows that the edit file already
        // carries the body synced earlier.
        String body = new String(java.nio.file.Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        assertTrue(body, body.contains("Welcome, edited"));
        // Finishing the page load makes the editor request the body with an onGetNoteBody script;
        // the test then answers with the HTML and the file's body.
        shadow.getWebViewClient().onPageFinished((WebView) web2.getEditNoteView(), url);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("window.WizNote.onGetNoteBody("));
        web2.onGetNoteBody("<p>Welcome, edited</p>", body);
        // Back makes the editor load an onEditorSave script, and answering it with the changed
        // body saves the note and finishes the screen.
        web2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("window.WizNote.onEditorSave("));
        web2.onEditorSave("<p>Welcome, edited twice</p>", body);
        AppHost.waitFor(10, web2::isFinishing);
        synced(note.guid, "Welcome, edited twice");
    }

    /**
     * Depth-first, pre-order search from v: returns the first view of type cls, v itself included,
     * or null when none is in the tree.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The Crosswalk and Chromium editors on their stand-ins. The Crosswalk one loads the note's
     * page, and what the page hands back on Back is saved and synced. The Chromium one writes the
     * note's page with its editor scripts, then closes, since its browser process cannot start.
     */
    @Test
    public void crosswalkAndChromiumEditorsRunOnTheirStandIns() throws Exception {
        // Uses the same first document as the edit test, but on a fresh account for this test.
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        WizObject.WizDocument note = db.getAllDocuments().get(0);
        EditNoteByCrosswalkWebViewActivity.start(home, db.getKbGuid(), note.guid, false);
        ActivityController<EditNoteByCrosswalkWebViewActivity> c = Robolectric.buildActivity(
                EditNoteByCrosswalkWebViewActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup();
        screens.add(c);
        EditNoteByCrosswalkWebViewActivity editor = c.get();
        XWalkView[] page = new XWalkView[1];
        // The Crosswalk view sits somewhere under editNoteContent, so it is searched for, and the
        // page counts as requested once its URL ends in index.html.
        AppHost.waitFor(30, () -> (page[0] = find(editor.findViewById(R.id.editNoteContent), XWalkView.class)) != null
                && String.valueOf(page[0].getUrl()).endsWith("index.html"));
        String url = page[0].getUrl();
        String html = new String(java.nio.file.Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        // The page written for this editor holds the note's title and loads wizEditor.js.
        assertTrue(html, html.contains(note.title) && html.contains("wizEditor.js"));
        page[0].getResourceClient().onLoadFinished(page[0], url);
        ShadowLooper.idleMainLooper();
        // Here the activity itself is the WizNote bridge, and its initNoteBody takes the title
        // first and the HTML second.
        EditNoteByCrosswalkWebViewActivity bridge = (EditNoteByCrosswalkWebViewActivity) page[0].getJavascriptInterface("WizNote");
        bridge.initNoteBody(note.title, html);
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back makes the editor load an onEditorSave script at once, so the assertion needs no
        // wait.
        assertTrue(page[0].getUrl(), page[0].getUrl().contains("window.WizNote.onEditorSave("));
        // Answers with a fragment, a full page and "1"; the full page is what sync should carry.
        bridge.onEditorSave("<p>Crosswalk words</p>", "<html><body><p>Crosswalk words</p></body></html>", "1");
        AppHost.waitFor(10, editor::isFinishing);
        synced(note.guid, "Crosswalk words");

        EditNoteByContentViewActivity.start(home, db.getKbGuid(), note.guid);
        ActivityController<EditNoteByContentViewActivity> k = Robolectric.buildActivity(
                EditNoteByContentViewActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).create();
        screens.add(k);
        EditNoteByContentViewActivity chromium = k.get();
        String written = new String(java.nio.file.Files.readAllBytes(
                new File(chromium.mDocument.getEditNoteFileName(chromium)).toPath()), "UTF-8");
        // The page written holds the body saved by the Crosswalk step and the clearBaseTag.js
        // script.
        assertTrue(written, written.contains("Crosswalk words") && written.contains("clearBaseTag.js"));
        // Once started and resumed, the screen is expected to close on its own, because its
        // browser process cannot start here.
        k.start().resume();
        AppHost.waitFor(10, chromium::isFinishing);
    }
}
