/*
 * Checks that both note viewers show a note's body and that their buttons and menu items start the
 * matching screens. setUp signs up a new account, opens home and takes the account's first
 * document; each test starts a viewer through the app's own starter, builds the started activity
 * with open and then taps its controls, reading each started intent with next. The PageWebView
 * shadow runs the viewer's javascript: URLs in the Rhino engine on a tiny DOM, so the scripts the
 * viewer injects from its assets, and their calls into its WizNote interface, really execute.
 * Controllers built by open are collected in screens, which tearDown hands to stopHost.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.menu;
import static cn.lormeza.note.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/**
 * The older viewers show a note's body and their actions reach their screens.
 * The page's part is played by the scripts the viewer injects from the assets (PageWebView).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerJobsTest.PageWebView.class)
public class ViewerJobsTest {
    /**
     * The same account name is used for sign-up, for opening the database and for stopHost.
     */
    private static final String USER = "viewer@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    private WizDatabase db;
    private WizObject.WizDocument note;
    /**
     * Every viewer built by open is recorded here, so tearDown can pass them all to stopHost.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        db = WizDatabase.getDb(home, USER, null);
        // The first document of the new account; its guid goes into the intents and its title is
        // looked for in the body file.
        note = db.getAllDocuments().get(0);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /** The viewer the program starts for a note (no SmartBar here): body and comment count shown; comment, info, edit and e-mail share open their screens; Back closes it. */
    @Test
    public void commonViewerLoadsTheBodyAndItsButtonsOpenTheirScreens() throws Exception {
        // The comment is posted on the server before the viewer opens, so the count the viewer
        // fetches later is 1.
        server.comment(db.getRealKbGuid(), note.guid, USER, "first remark");
        WizLocalMisc.startViewNoteActivity(home, db.getKbGuid(), note.guid);
        Intent start = next(home);
        assertEquals(ViewNoteForCommonActivity.class.getName(), start.getComponent().getClassName());
        ViewNoteForCommonActivity view = open(ViewNoteForCommonActivity.class, start);
        assertBodyLoaded(view);
        // the note's comment count, fetched from the server after the body is ready
        android.widget.TextView count = (android.widget.TextView) view.findViewById(R.id.note_comment_count);
        // The count arrives after the body is ready, so it is polled rather than read once.
        AppHost.waitFor(30, () -> "1".equals(count.getText().toString()));

        view.findViewById(R.id.note_comment).performClick();
        assertEquals(CommentActivity.class.getName(), next(view).getComponent().getClassName());

        view.findViewById(R.id.view_note_action_document_info).performClick();
        Intent info = next(view);
        assertEquals(ViewNoteInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(note.guid, ViewNoteInfoActivity.getDocumentGuidFromIntent(info));

        view.findViewById(R.id.view_note_action_edit_note).performClick();
        Intent edit = next(view);
        assertEquals(EditNoteByContentViewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(note.guid, EditNoteBaseActivity.getDocumentGuidFromIntent(edit));

        view.findViewById(R.id.view_note_action_share_view).performClick();
        // The share choices appear in a popup window, so the list is taken from the latest popup's
        // content view.
        ListView shares = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_note_share_menu);
        AppHost.tapText(shares, view.getString(R.string.action_share_note2friend_by_email));
        assertEquals(ShareNoteByEmailActivity.class.getName(), next(view).getComponent().getClassName());

        // A key-down Back alone is enough here for the viewer to finish.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(view.isFinishing());
    }

    /** The SmartBar variant, from the intent its starter makes: body loaded; its menu's info and edit items open their screens; the title bar's home button closes it. */
    @Test
    public void smartBarViewerLoadsTheBodyAndItsMenuOpensTheirScreens() throws Exception {
        ViewNoteForSmartBarActivity.start(home, db.getKbGuid(), note.guid);
        ViewNoteForSmartBarActivity view = open(ViewNoteForSmartBarActivity.class, next(home));
        assertBodyLoaded(view);

        // menu picks the options item whose title is the given string.
        menu(view, R.string.action_document_info);
        assertEquals(ViewNoteInfoActivity.class.getName(), next(view).getComponent().getClassName());

        menu(view, R.string.action_edit_note);
        assertEquals(EditNoteByContentViewActivity.class.getName(), next(view).getComponent().getClassName());

        view.findViewById(R.id.view_note_home).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(view.isFinishing());
    }

    /**
     * Waits until the viewer loads an index.html file, reads that file from disk and checks that
     * it holds the note's title, then reports the page as finished.
     */
    private void assertBodyLoaded(Activity view) throws Exception {
        WebView web = (WebView) view.findViewById(R.id.webViewDocument);
        AppHost.waitFor(30, () -> {
            // javascript: URLs the viewer loads are skipped; only the index.html page counts.
            String u = Shadows.shadowOf(web).getLastLoadedUrl();
            return u != null && u.endsWith("index.html");
        });
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:"));
        String body = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        assertTrue(body, body.contains(note.title));
        // the page finishes loading (Robolectric's WebView loads nothing)
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume before the controller is
        // recorded.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * The note page as a device runs it: each javascript: URL the viewer loads runs in a script
     * engine on a small document, where a script element runs its file from the app's assets and
     * window.WizNote is the object the viewer registers. Loading a page starts a new document.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * A minimal DOM on which the viewer's scripts run. appendChild on a SCRIPT element calls
         * page.run with its src, so the asset runs at once in the same scope. getElementsByTagName
         * and querySelector match only upper-cased tag names among direct children, event
         * listeners are ignored, and getComputedStyle always reports zero vertical padding.
         */
        private static final String DOCUMENT = """
                var window = this;
                function Element(tag) { this.tagName = tag.toUpperCase(); this.style = {}; this.childNodes = []; }
                Element.prototype.appendChild = function (child) {
                    this.childNodes.push(child);
                    if (child.tagName == 'SCRIPT') page.run(child.src);
                    return child;
                };
                Element.prototype.getElementsByTagName = function (tag) {
                    return this.childNodes.filter(function (child) { return child.tagName == tag.toUpperCase(); });
                };
                Element.prototype.addEventListener = function () {};
                var document = new Element('#document');
                document.head = document.appendChild(new Element('head'));
                document.body = document.appendChild(new Element('body'));
                document.createElement = function (tag) { return new Element(tag); };
                document.createTextNode = function (text) { return {data: text}; };
                document.querySelector = function (tag) { return document.getElementsByTagName(tag)[0]; };
                function getComputedStyle(element) { return {paddingTop: '0px', paddingBottom: '0px'}; }
                """;
        /**
         * The scope of the current document: created by the first javascript: URL, and set to null
         * by any other URL so that the next script starts a new document.
         */
        private Scriptable page;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            // Calling super records the URL, which getLastLoadedUrl in assertBodyLoaded relies on.
            super.loadUrl(url, additionalHttpHeaders);
            if (!url.startsWith("javascript:")) {
                page = null;
                return;
            }
            Context cx = Context.enter();
            try {
                // With primitive wrapping off, Java strings and numbers reach the scripts as
                // JavaScript primitives, so comparisons and string methods behave as they do in a
                // browser.
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                if (page == null) {
                    page = cx.initStandardObjects();
                    // page is bound to this shadow so DOCUMENT's appendChild can call run.
                    ScriptableObject.putProperty(page, "page", Context.javaToJS(this, page));
                    cx.evaluateString(page, DOCUMENT, "document", 1, null);
                }
                // WizNote is looked up again on every load, so an interface the viewer adds after
                // the document was made is still visible.
                ScriptableObject.putProperty(page, "WizNote", Context.javaToJS(getJavascriptInterface("WizNote"), page));
                // The script text after the javascript: prefix is evaluated, with the whole URL as
                // its source name in errors.
                cx.evaluateString(page, url.substring("javascript:".length()), url, 1, null);
            } finally {
                Context.exit();
            }
        }

        /** Runs the asset a script element names (file:///android_asset/...). */
        public void run(String src) throws Exception {
            String name = src.substring("file:///android_asset/".length());
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
                // getCurrentContext works because run is reached only from a script running inside
                // loadUrl's enter and exit; evaluating in page makes the asset's globals visible
                // to later scripts.
                Context.getCurrentContext().evaluateString(page, new String(in.readAllBytes(), StandardCharsets.UTF_8), name, 1, null);
            }
        }
    }
}
