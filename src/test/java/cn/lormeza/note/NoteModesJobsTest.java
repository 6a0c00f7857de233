/*
 * Drives an open note's editing modes and options end to end under Robolectric: each test signs up
 * a new account against a local note server and starts note screens either from a home row or from
 * a floating button. Every note screen is built from the intent home started, after which the
 * editor page's ready callback is played through its "WizNote" JavaScript interface. Checks then
 * watch the scripts the screen loads into its WebView, whose shadow keeps only the last one, so
 * assertSent steps the main looper one task at a time. Menus, popups and dialogs are reached
 * through the toolbar menu and Robolectric's latest popup window and dialog.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import cn.lormeza.note.ui.EditJsInterface;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Modes and options of an open note, and notes from templates, driven from home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteModesJobsTest {
    /**
     * The account that setUp signs up and that tearDown and the manual sync in
     * findFontSizeFavouriteAndPin name.
     */
    private static final String USER = "modes@example.com";
    private NoteServer server;
    private AccountHomeActivity home;

    @Before
    public void setUp() throws Exception {
        // The server comes first because signing up needs its base URL.
        server = AppHost.startHost();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /** Taps the home row showing the title and builds the note screen it starts, with the page's init played. */
    private WizDocumentActivity openNote(String title) throws Exception {
        // Home fills its list after opening, so the title is awaited before the rows are searched.
        AppHost.waitFor(30, () -> AppHost.visibleText(home).contains(title));
        ListView list = home.findViewById(R.id.notes_page_list);
        // Each row view is built anew with no view to reuse, and only the first row whose texts
        // hold the title is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains(title)) {
                Shadows.shadowOf(list).performItemClick(i);
                break;
            }
        }
        // Peeking leaves the intent queued for getNextStartedActivity, which removes it; calling
        // get inside the wait would consume it.
        AppHost.waitFor(30, () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        return start(Shadows.shadowOf(home).getNextStartedActivity());
    }

    private WizDocumentActivity start(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, so its views and WebView
        // exist when returned.
        WizDocumentActivity doc = Robolectric.buildActivity(WizDocumentActivity.class, intent).setup().get();
        WebView web = doc.findViewById(R.id.xwalkview);
        // The ready callback is played only once the editor's index.html has been loaded, in the
        // order a real page would report it.
        AppHost.waitFor(30, () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains("index.html"));
        EditJsInterface page = (EditJsInterface) Shadows.shadowOf(web).getJavascriptInterface("WizNote");
        // This call stands where the page would report its editor ready; the idle then runs
        // whatever the screen posts in reply.
        page.afterWizEditorInit();
        ShadowLooper.idleMainLooper();
        return doc;
    }

    /** Taps a floating button of home and builds the note screen it starts, with the page's init played. */
    private WizDocumentActivity fromFab(int button) throws Exception {
        // The inner buttons are tapped only after the expand button and a second of main-looper
        // time, so the menu's posted and delayed work has run.
        home.findViewById(R.id.fab_expand_menu_button).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        home.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AppHost.waitFor(30, () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        return start(Shadows.shadowOf(home).getNextStartedActivity());
    }

    /**
     * The same interface object the screen registered under "WizNote", used to play further page
     * callbacks.
     */
    private static EditJsInterface page(WizDocumentActivity doc) {
        return (EditJsInterface) Shadows.shadowOf((WebView) doc.findViewById(R.id.xwalkview)).getJavascriptInterface("WizNote");
    }

    /**
     * Runs the main thread's work task by task until the page has been sent the script (the
     * stand-in WebView keeps only the last one).
     */
    private static void assertSent(WizDocumentActivity doc, String script) throws Exception {
        WebView web = doc.findViewById(R.id.xwalkview);
        ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        // A wall-clock deadline of 30000 ms, after which the missing script fails the test.
        long end = System.currentTimeMillis() + 30000;
        // Checked before every single task, since a later script would overwrite the one sought;
        // for example the marker test expects marker.start() and then marker.set(...) in turn.
        while (!String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains(script)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not sent: " + script);
            }
            // When nothing is due, 10 ms of real time lets background threads post work and 10 ms
            // of looper clock lets delayed tasks fall due.
            if (looper.isIdle()) {
                Thread.sleep(10);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            } else {
                looper.runOneTask();
            }
        }
    }

    /**
     * Idling first applies pending visibility changes before the bar is checked.
     */
    private static void assertShown(WizDocumentActivity doc, int bar) {
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, doc.findViewById(bar).getVisibility());
    }

    /** Chooses an item of the note screen's toolbar menu. */
    private static void menu(WizDocumentActivity doc, int item) {
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.Toolbar toolbar = doc.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no such item is handled, so a missing menu
        // item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
    }

    private static View popupItem(int id) {
        // Popup menus are read from the app's most recently shown popup window and their items
        // found by id in its content view.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void chooseInDialog(int row) {
        // Picks a row by position in the most recent AlertDialog's list.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(row);
    }

    /** A tap on the title of a note being read asks the page to close the reader and then edits. */
    private static void startEditing(WizDocumentActivity doc) throws Exception {
        // Focusing the title of a note in read mode starts the switch to editing.
        doc.findViewById(R.id.editHeadTitle).requestFocus();
        assertSent(doc, "WizReader.closeDocument()");
        // Plays the page's reply that the reader has closed; only after it does the screen turn
        // the editor on.
        page(doc).onWizTodoReadCheckedClose();
        assertSent(doc, "WizEditor.on();");
        // isView() turning false shows the screen has left read mode.
        AppHost.waitFor(10, () -> !doc.isView());
    }

    @Test
    public void markdownOutlineMarkerAndTrackChangesModes() throws Exception {
        // the default template of the floating button is markdown until another is chosen
        WizDocumentActivity markdown = fromFab(R.id.fab_new_default_template_note);
        assertTrue(markdown.isMarkdown());
        assertShown(markdown, R.id.editBottomMarkdownFontBar);
        // Each markdown toolbar button sends one editor script, bold inserting the '**' marker.
        markdown.findViewById(R.id.markdownBold).performClick();
        assertSent(markdown, "WizEditor.insertHtml('**')");
        markdown.findViewById(R.id.markdownTodo).performClick();
        assertSent(markdown, "WizEditor.todo.setTodo();");

        // An outline note comes from its own floating button, with its own bottom bar.
        WizDocumentActivity outline = fromFab(R.id.fab_outline);
        assertShown(outline, R.id.editBottomOutline);
        outline.findViewById(R.id.outlineIndent).performClick();
        assertSent(outline, "WizEditor.outline.indent();");
        outline.findViewById(R.id.outlineOutdent).performClick();
        assertSent(outline, "WizEditor.outline.outdent();");
        outline.findViewById(R.id.outlineDone).performClick();
        assertSent(outline, "WizEditor.outline.setCompleted();");

        // A note that the new account's home already lists, opened in read mode and then switched
        // to editing.
        WizDocumentActivity doc = openNote("Getting started");
        startEditing(doc);
        assertShown(doc, R.id.editBottomNormalFontBar);
        // track changes from the edit menu's more popup
        menu(doc, R.id.action_edit_note_more);
        popupItem(R.id.action_edit_note_amend).performClick();
        // Row 0 of the track-changes dialog turns tracking on; row 2 accepts the changes, as the
        // asserted scripts show.
        chooseInDialog(0);
        assertSent(doc, "WizEditor.amend.on();");
        menu(doc, R.id.action_edit_note_more);
        popupItem(R.id.action_edit_note_amend).performClick();
        chooseInDialog(2);
        assertSent(doc, "WizEditor.amend.accept();");
        // marking the article: the page starts the marker and reports its tools
        menu(doc, R.id.action_edit_note_finger);
        popupItem(R.id.action_edit_note_mark_article).performClick();
        assertSent(doc, "WizEditor.marker.start();");
        // Plays the page's report of marker tools; with PENCIL as the current type the screen
        // selects the pen and sends the matching set call.
        page(doc).markerInitiated("{curType: 'PENCIL', stylusMode: false, tools: [{type: 'PENCIL', lineWidth: 3, color: '#333333'}]}");
        assertSent(doc, "WizEditor.marker.set(WizEditor.marker.ToolType.PENCIL);");
        assertShown(doc, R.id.note_editBottomSvgFontBar);
        assertTrue(doc.findViewById(R.id.note_svgPen).isSelected());
        doc.findViewById(R.id.note_svgHighlighter).performClick();
        assertSent(doc, "WizEditor.marker.set(WizEditor.marker.ToolType.HIGHLIGHTER);");
        // The hand tool switches the marker to scrolling instead of drawing.
        doc.findViewById(R.id.note_svgHand).performClick();
        assertSent(doc, "WizEditor.marker.setScrollMode(true);");
        // back leaves the marker, not the note
        doc.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertSent(doc, "WizEditor.marker.quit();");
        assertShown(doc, R.id.editBottomNormalFontBar);
        // The note stays open because back was used to leave the marker.
        assertTrue(!doc.isFinishing());
    }

    /** Opens the view menu's more popup and taps one of its items. */
    private static void more(WizDocumentActivity doc, int item) {
        // The view-mode menu's more item, whose popup carries find, font size, favourite and
        // stick.
        menu(doc, R.id.view_note_action_more);
        popupItem(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void findFontSizeFavouriteAndPin() throws Exception {
        WizDocumentActivity doc = openNote("Getting started");
        // Kept to check the note in the local database and on the server later.
        String guid = doc.getDocument().guid;
        more(doc, R.id.view_note_action_find);
        assertEquals(View.VISIBLE, doc.findViewById(R.id.find_layout).getVisibility());
        ((android.widget.EditText) doc.findViewById(R.id.find_words)).setText("started");
        doc.findViewById(R.id.find_close).performClick();
        assertEquals(View.GONE, doc.findViewById(R.id.find_layout).getVisibility());

        more(doc, R.id.view_note_action_font_size);
        // Row 4 of the font size dialog gives 16pt, which is both sent to the reader and stored as
        // the setting.
        chooseInDialog(4);
        assertSent(doc, "WizReader.insertCustomStyle('wiz_custom_resize_font_temp', 'body {font-size: 16pt !important}', true);");
        assertEquals("16pt", cn.lormeza.sdk.settings.WizSystemSettings.getEditNoteFontSize(doc));

        // Clearing toasts means the waits below can only match toasts raised by these taps.
        org.robolectric.shadows.ShadowToast.reset();
        more(doc, R.id.view_note_action_favor);
        AppHost.waitFor(10, () -> doc.getString(R.string.favorite_add_tip).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        more(doc, R.id.view_note_action_stick);
        AppHost.waitFor(10, () -> doc.getString(R.string.modify_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The popup is reopened by more(), so its stick item now reads as the un-stick action.
        assertEquals(doc.getString(R.string.un_stick), ((android.widget.TextView) popupItem(R.id.view_note_action_stick)).getText().toString());
        WizDatabase db = doc.getDb();
        assertTrue(db.getDocumentByGuid(guid).isStickied());

        // both reach the server with the next sync
        cn.lormeza.sdk.api.WizSync.syncManually(USER);
        // Polls the server's XML-RPC view for the account's kb until both changes are there: a
        // DOCUMENT_FLAGS param for the note equal to the local flags, and the favorites value
        // naming the note's GUID.
        AppHost.waitFor(60, () -> {
            cn.lormeza.sdk.api.WizKSXmlRpcServer ks = cn.lormeza.sdk.api.WizKSXmlRpcServer.getInstance(db.getKbGuid());
            boolean pinned = false;
            for (cn.lormeza.sdk.api.WizObject.WizParam p : ks.getParamList(0, 100)) {
                // OR-ed over the first 100 params so any matching entry counts.
                pinned |= guid.equals(p.docGuid) && "DOCUMENT_FLAGS".equals(p.name) && p.value.equals(db.getDocumentByGuid(guid).DOCUMENT_FLAGS);
            }
            return pinned && ks.getValue("favorites").value.contains("/DocumentGUID=" + guid);
        });
    }

    /** Scrolls the list row by row and taps the row showing the text (or the given view in it). */
    private static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text, int viewInRow) throws Exception {
        // Waits until the adapter exists and lists at least three items before scrolling.
        AppHost.waitFor(30, () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        // A RecyclerView only has children for laid-out positions, so each position is scrolled to
        // and the list measured and laid out at exactly 1000 by 1000 before its children are
        // scanned.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows are matched on the text wrapped in square brackets, not on the bare text.
                if (AppHost.visibleText(row).contains("[" + text + "]")) {
                    (viewInRow == 0 ? row : row.findViewById(viewInRow)).performClick();
                    return;
                }
            }
        }
        // Reached when no scroll position shows a matching row.
        throw new AssertionError(text + " not listed");
    }

    private static String body(WizDocumentActivity doc) {
        // Reads the note's edit index file from disk, so the template's content can be checked
        // without the page.
        return cn.lormeza.sdk.util.FileUtil.loadTextFromFile(doc.getEditIndexHtml());
    }

    @Test
    public void templatesOfTheServerMakeNotesAndOneIsTheDefault() throws Exception {
        home.findViewById(R.id.fab_expand_menu_button).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        home.findViewById(R.id.fab_new_templates).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Taken without a wait, as the idles above already ran the tap's work.
        Intent chooseIntent = Shadows.shadowOf(home).getNextStartedActivity();
        ChooseTemplateActivity choose = Robolectric.buildActivity(ChooseTemplateActivity.class, chooseIntent).setup().get();
        tapRow(choose.findViewById(R.id.chooseTemplateList), "Journal", 0);
        // Choosing a row finishes the chooser; its result is handed to home by hand since
        // Robolectric does not deliver it.
        assertTrue(choose.isFinishing());
        Shadows.shadowOf(home).receiveResult(chooseIntent, Shadows.shadowOf(choose).getResultCode(),
                Shadows.shadowOf(choose).getResultIntent());
        AppHost.waitFor(30, () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        WizDocumentActivity journal = start(Shadows.shadowOf(home).getNextStartedActivity());
        assertTrue(body(journal).contains("Grateful for:"));
        // a new note shows its title, the template's with the date filled in, as the hint
        String title = ((android.widget.TextView) journal.findViewById(R.id.editHeadTitle)).getHint().toString();
        // The title hint starts with the template's name and has no {date} placeholder left.
        assertTrue(title.startsWith("Journal ") && !title.contains("{date}"));

        // settings: the default template, which the floating button then uses
        AccountInfoAndSettingsActivity account = Robolectric.buildActivity(AccountInfoAndSettingsActivity.class).setup().get();
        ListView rows = account.findViewById(R.id.list_key_value);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Every row showing the settings title is tapped, not just the first.
            if (AppHost.visibleText(rows.getAdapter().getView(i, null, rows)).contains(account.getString(R.string.title_settings))) {
                Shadows.shadowOf(rows).performItemClick(i);
            }
        }
        Intent settingsIntent = Shadows.shadowOf(account).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView prefs = settings.findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object item = prefs.getAdapter().getItem(i);
            // Settings rows are preferences, found by key rather than by shown text.
            if (item instanceof android.preference.Preference
                    && "systemSettingDefaultTemplate".equals(((android.preference.Preference) item).getKey())) {
                Shadows.shadowOf(prefs).performItemClick(i);
            }
        }
        ChooseDefaultTemplateActivity defaults = Robolectric.buildActivity(ChooseDefaultTemplateActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        // The default is set through the row's templateButton, not by tapping the row.
        tapRow(defaults.findViewById(R.id.template_list), "Meeting", R.id.templateButton);
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(defaults).getResultCode());
        ShadowLooper.idleMainLooper();
        // After the idle, home's default-template button takes the chosen template's title, and a
        // note from it has that template's body.
        assertEquals("Meeting", ((cn.lormeza.custom.WizFloatingActionButton) home.findViewById(R.id.fab_new_default_template_note)).getTitle());
        WizDocumentActivity meeting = fromFab(R.id.fab_new_default_template_note);
        assertTrue(body(meeting).contains("Attendees:"));
    }

    /** A web page shared to the app is saved by the server; the clipped note reads in pure-reading mode. */
    @Test
    public void pureReadingOfASharedPage() throws Exception {
        // Port 0 lets the system pick a free port, which the shared URL reads back from
        // web.getAddress().
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/article", ex -> {
            byte[] page = "<html><head><title>A long read</title></head><body><p>Far away.</p></body></html>".getBytes("UTF-8");
            // The length is the UTF-8 byte count so the response carries a fixed Content-Length.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        web.start();
        try {
            // the account's inbox address, which the server saves shared pages for
            AccountInfoAndSettingsActivity account = Robolectric.buildActivity(AccountInfoAndSettingsActivity.class).setup().get();
            ListView rows = account.findViewById(R.id.list_key_value);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Taps each row showing the inbox-address label, which opens a dialog to enter it.
                if (AppHost.visibleText(rows.getAdapter().getView(i, null, rows)).contains(account.getString(R.string.group_info_my_wiz_email))) {
                    Shadows.shadowOf(rows).performItemClick(i);
                }
            }
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.dialog_name_editText)).setText("modes@inbox.notes.example");
            dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Sharing is done only once the account's stored user info holds the new inbox
            // address.
            AppHost.waitFor(30, () -> "modes@inbox.notes.example".equals(WizDatabase.getDb(home, USER, "").getUserInfo().wizMyWizEmail));
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    "http://127.0.0.1:" + web.getAddress().getPort() + "/article");
            Robolectric.buildActivity(ShareListenerActivity.class, share).setup();
            // The share screen reports by toast that the page, named by its HTML title, is being
            // saved.
            AppHost.waitFor(60, () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    .startsWith("A long read is being saved"));
            // A sync brings the clipped note into home so openNote can find it.
            cn.lormeza.sdk.api.WizSync.syncManually(USER);
            WizDocumentActivity doc = openNote("A long read");
            // the first clipped note offers to turn pure reading on for such notes
            androidx.appcompat.app.AlertDialog tip = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Opening this note asks, once, whether to turn pure reading on automatically.
            assertEquals(doc.getString(R.string.auto_pure_reading_message),
                    ((android.widget.TextView) tip.findViewById(android.R.id.message)).getText().toString());
            // Accepting both stores the setting and sends the pure-reading script with content
            // extraction.
            tip.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertSent(doc, "WizReader.pureRead.on({needContentExtraction: true});");
            assertTrue(cn.lormeza.sdk.settings.WizSystemSettings.isPureReadOn(doc));
            // the menu's pure-reading item switches it off and on
            ShadowLooper.idleMainLooper();
            androidx.appcompat.widget.Toolbar toolbar = doc.findViewById(R.id.toolbar);
            // The pure-reading item is visible for this note, and each choice of it toggles the
            // mode.
            assertTrue(toolbar.getMenu().findItem(R.id.view_note_action_pure).isVisible());
            menu(doc, R.id.view_note_action_pure);
            assertSent(doc, "WizReader.pureRead.off();");
            menu(doc, R.id.view_note_action_pure);
            assertSent(doc, "WizReader.pureRead.on({needContentExtraction: true});");
        } finally {
            // Stopped in finally with no delay, so the port is released even when a check fails.
            web.stop(0);
        }
    }
}
