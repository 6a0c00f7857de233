/*
 * Drives a note opened from home through its info, folder, comment, history and encryption jobs
 * under Robolectric, against a NoteServer started for each test. Screens are built by hand with
 * ActivityController. Each step waits for the intent the current screen started, builds the next
 * screen from it, and later hands it back through AppHost.finishInto so the parent receives the
 * result. Outcomes are checked on screen, in the local WizDatabase, and on the server through its
 * HTTP API, which the test calls itself with HttpURLConnection as a second client would.
 * openStarted needs home to have just started a note, since it takes home's next started intent.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.finishInto;
import static cn.lormeza.note.AppHost.next;
import static cn.lormeza.note.AppHost.page;
import static cn.lormeza.note.AppHost.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Note info, encryption, comments and history of a note opened from home, against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteInfoJobsTest {
    /**
     * USER and PASSWORD are the account signed up in setUp; serverLogin signs in again with the
     * same pair, so the two must stay in step.
     */
    private static final String USER = "me@example.com";
    private static final String PASSWORD = "secret1";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * homeCtl lets tests pause, stop and resume home around the note screen; noteCtl is
     * overwritten by each openStarted call and so holds only the latest note screen.
     */
    private ActivityController<AccountHomeActivity> homeCtl;
    private ActivityController<WizDocumentActivity> noteCtl;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        AppHost.Launch launch = AppHost.signUp(server.getBaseUrl(), USER, PASSWORD);
        home = launch.homeController.get();
        homeCtl = launch.homeController;
    }

    @After
    public void tearDown() throws Exception {
        // An empty list is passed, so stopHost is handed none of the controllers these tests
        // build.
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /** Taps the home row with this title and opens the note screen it starts. */
    private WizDocumentActivity openNote(String title) throws Exception {
        ListView rows = home.findViewById(R.id.notes_page_list);
        // The title must be visible in the list before tapText runs, or the tap would find no row.
        AppHost.waitFor(30, () -> AppHost.visibleText(rows).contains(title));
        tapText(rows, title);
        return openStarted();
    }

    /** Builds the note screen home started; the page reports its editor ready. */
    private WizDocumentActivity openStarted() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it in the
        // one-element array; a lambda cannot assign a local variable.
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(WizDocumentActivity.class.getName(), next[0].getComponent().getClassName());
        // Home is paused before the note screen is set up, following the order Android uses when
        // one activity starts another.
        homeCtl.pause();
        noteCtl = Robolectric.buildActivity(WizDocumentActivity.class, next[0]).setup();
        WizDocumentActivity note = noteCtl.get();
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        // the note is fetched and unpacked first, which takes longer on a busy machine
        AppHost.waitFor(60, () -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("/index.html"));
        // the browser reports the note's page loaded
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        // A javascript: url shows the screen has called into the finished page; only then is
        // afterWizEditorInit sent back as the page script would, and isInitial confirms the screen
        // accepted it.
        AppHost.waitFor(10, () -> web.getLastLoadedUrl().startsWith("javascript:"));
        page(note).afterWizEditorInit();
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /** Taps the action bar item with this id. */
    private static void tapMenu(android.app.Activity activity, int id) {
        android.view.Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** The first row the list shows that holds a view with this id and shows this text. */
    private static android.view.View rowView(ListView list, int viewId, String text) {
        // measure and layout inside a fixed 1080 by 5000 box make the ListView create child views,
        // since getChildCount counts only rows that have been laid out; rows below that height are
        // never searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            if (row.findViewById(viewId) != null && AppHost.visibleText(row).contains(text)) {
                return row;
            }
        }
        // Throwing instead of returning null makes a missing row fail with the text that was
        // searched for.
        throw new AssertionError("no row " + text);
    }

    /** The user's sign-in on the server (token, kbGuid), as another client of the user gets it. */
    private JSONObject serverLogin() throws Exception {
        // The JSON sign-in returns a "result" object whose token and kbGuid serverNote needs to
        // list notes.
        return call("POST", "/as/user/login", new JSONObject().put("userId", USER).put("password", PASSWORD), null)
                .getJSONObject("result");
    }

    /** The server's record of a note of the user whose field has this value, read through its API. */
    private JSONObject serverNote(String field, String value) throws Exception {
        JSONObject login = serverLogin();
        // Lists every note from version 0, up to 1000, in one request. Each serverNote call signs
        // in again, so the wait at the folder check, which calls serverNote twice, makes four
        // requests per poll.
        JSONArray notes = call("GET", "/ks/note/list/version/" + login.getString("kbGuid") + "?version=0&count=1000&token="
                + login.getString("token"), null, null).getJSONArray("result");
        for (int i = 0; i < notes.length(); i++) {
            // optString turns a missing field into an empty string, so such a note never matches a
            // non-empty value; the first match wins and null means none.
            if (value.equals(notes.getJSONObject(i).optString(field))) {
                return notes.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject call(String method, String path, JSONObject json, String form) throws Exception {
        return new JSONObject(fetch(method, server.getBaseUrl() + path, json, form));
    }

    private static String fetch(String method, String url, JSONObject json, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod(method);
        // A body is sent only when json or form is given; if both are set json wins, and the
        // Content-Type follows whichever is sent.
        if (json != null || form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", json != null ? "application/json" : "application/x-www-form-urlencoded");
            c.getOutputStream().write((json != null ? json.toString() : form).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failed call fails the test instead
        // of returning an error body.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Taps the row of a key/value list whose id (label) is given. */
    private static void tapRow(ListView rows, long id) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched on the adapter's item id; on the info screen that id is the label's
            // string resource, such as R.string.message_info_title.
            if (rows.getAdapter().getItemId(i) == id) {
                Shadows.shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Picks the folder of the personal notes in the location picker. */
    private static void pickPersonalFolder(SelectAllLocationActivity folders, String name) throws Exception {
        ListView places = folders.findViewById(R.id.location_select_list);
        AppHost.waitFor(10, () -> places.getAdapter().getCount() > 0);
        // expand the personal notes into their folder tree
        rowView(places, R.id.location_group_status, "Personal notes").findViewById(R.id.location_group_status).performClick();
        ShadowLooper.idleMainLooper();
        // An empty text matches any row, so this takes the first laid-out row that holds the
        // nested folder list.
        ListView tree = rowView(places, R.id.location_folders, "").findViewById(R.id.location_folders);
        AppHost.waitFor(10, () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
        tapText(tree, name);
    }

    /** The folder label in the note's head moves the note to another personal folder; it keeps its guid, here and on the server. */
    @Test
    public void folderLabelMovesTheNote() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;
        Intent[] folderIntent = new Intent[1];
        note.findViewById(R.id.noteLocation).performClick();
        // folderIntent receives the picker's intent from next and is handed back to finishInto,
        // which returns the picked folder to the note screen.
        SelectAllLocationActivity folders = next(note, SelectAllLocationActivity.class, folderIntent);
        pickPersonalFolder(folders, "Work notes");
        finishInto(folders, folderIntent[0], note);
        WizDatabase db = WizDatabase.getDb(note, USER, null);
        // A location is stored as a path with slashes at both ends, here "/Work notes/"; the local
        // record is checked before the server.
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid) != null && "/Work notes/".equals(db.getDocumentByGuid(guid).location));
        assertEquals(guid, note.getDocument().guid);
        // On the server the same path sits in the category field; lookup by the unchanged guid
        // shows the note was moved, not recreated.
        AppHost.waitFor(30, () -> serverNote("docGuid", guid) != null
                && "/Work notes/".equals(serverNote("docGuid", guid).getString("category")));
    }

    @Test
    public void noteInfoChangesTitleFolderAndTags() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;
        Intent[] infoIntent = new Intent[1];
        note.findViewById(R.id.view_note_action_info).performClick();
        ViewNoteInfoActivity info = next(note, ViewNoteInfoActivity.class, infoIntent);
        ListView rows = info.findViewById(R.id.list_key_value);
        AppHost.waitFor(10, () -> rows.getAdapter() != null);
        // The screen's visible text is the failure message, so a failed check prints what the info
        // screen showed.
        assertTrue(AppHost.visibleText(info), AppHost.visibleText(info).contains("Getting started"));

        tapRow(rows, R.string.message_info_title);
        Intent[] titleIntent = new Intent[1];
        EditTitleActivity title = next(info, EditTitleActivity.class, titleIntent);
        ((android.widget.EditText) title.findViewById(R.id.edit_text)).setText("Plans for May");
        // The OK item is looked up by R.string.ok, which serves as the menu item id on this
        // screen.
        tapMenu(title, R.string.ok);
        finishInto(title, titleIntent[0], info);
        AppHost.waitFor(10, () -> AppHost.visibleText(info).contains("Plans for May"));

        tapRow(rows, R.string.message_info_folder);
        Intent[] folderIntent = new Intent[1];
        SelectAllLocationActivity folders = next(info, SelectAllLocationActivity.class, folderIntent);
        pickPersonalFolder(folders, "Work notes");
        finishInto(folders, folderIntent[0], info);
        // The info list shows the folder name in brackets, e.g. "[Work notes]".
        AppHost.waitFor(10, () -> AppHost.visibleText(info).contains("[Work notes]"));

        tapRow(rows, R.string.message_info_tag);
        Intent[] tagIntent = new Intent[1];
        SelectTagActivity tags = next(info, SelectTagActivity.class, tagIntent);
        ListView tagRows = tags.findViewById(R.id.select_tag_list);
        AppHost.waitFor(10, () -> tagRows.getAdapter().getCount() > 0);
        // Each tap toggles a tag; the checks below expect Important alone to remain selected
        // afterwards.
        tapText(tagRows, "Ideas");
        tapText(tagRows, "Important");
        tapMenu(tags, R.string.ok);
        finishInto(tags, tagIntent[0], info);
        AppHost.waitFor(10, () -> AppHost.visibleText(info).contains("[Tags][Important]"));

        // Back on the info screen, followed by finishInto, carries all three changes back to the
        // note screen, whose head must then show the new title and folder.
        info.onBackPressed();
        finishInto(info, infoIntent[0], note);
        AppHost.waitFor(10, () -> AppHost.visibleText(note).contains("Plans for May")
                && AppHost.visibleText(note).contains("Work notes"));
        WizDatabase db = WizDatabase.getDb(note, USER, null);
        WizObject.WizDocument saved = db.getDocumentByGuid(guid);
        assertEquals("Plans for May", saved.title);
        assertEquals("/Work notes/", saved.location);
        // The whole tagGUIDs string is passed to getTagByGuid, so this check holds only while
        // exactly one tag is set.
        assertEquals("Important", db.getTagByGuid(saved.tagGUIDs).name);
        // the next sync sends the changes to the server
        AppHost.waitFor(30, () -> {
            JSONObject doc = serverNote("docGuid", guid);
            return doc != null && "Plans for May".equals(doc.optString("title"))
                    && "/Work notes/".equals(doc.optString("category")) && saved.tagGUIDs.equals(doc.optString("tags"));
        });
    }

    /**
     * The comment button opens the note's comment page from the server; once a comment is
     * posted there, the page sets the screen's result, and coming back shows the count on the button.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void commentPostedOnItsPageShowsAsTheCount() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        android.widget.ImageView comment = note.findViewById(R.id.view_note_action_comment);
        comment.performClick();
        Intent[] pageIntent = new Intent[1];
        WebViewActivity page = next(note, WebViewActivity.class, pageIntent);
        // The WebView is found by walking the decor view tree, since no view id is used to reach
        // it.
        android.webkit.WebView web = (android.webkit.WebView) findWebView(page.getWindow().getDecorView());
        AppHost.waitFor(10, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The comment page is served by the NoteServer itself, under its /page/comment path.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/page/comment?"));
        assertEquals(page.getString(R.string.remark), page.getTitle().toString());
        // With no comments yet the icon has no pure red pixel; a BitmapDrawable is needed for
        // redPixels to count above zero.
        assertEquals(0, redPixels(comment.getDrawable()));

        // the page's form sends the comment; the script of its answer calls the page object
        String answer = fetch("POST", url, null, "text=Looks+good");
        // The shadow WebView submits no forms, so the test posts the form itself, then acts out
        // the answer's script by calling setResultCode on the registered JavaScript object.
        assertTrue(answer, answer.contains("Looks good") && answer.contains("WizNoteAndroid.setResultCode('1')"));
        ((WebViewAsyncGetURLActivity.JsInterface) Shadows.shadowOf(web).getJavascriptInterface("WizNoteAndroid"))
                .setResultCode("1");
        page.onBackPressed();
        // Finishing the page into the note screen hands it the result code "1" that the script
        // set.
        finishInto(page, pageIntent[0], note);
        // the count is drawn on the icon as a red badge
        AppHost.waitFor(10, () -> redPixels(comment.getDrawable()) > 0);
    }

    /** History is for VIP users: an unpaid user gets the VIP prompt. */
    @Test
    public void historyAsksUnpaidUserForVip() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        tapMenu(note, R.id.view_note_action_more);
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.view_note_action_history).performClick();
        // The dialog appears only after the click has run on the main looper.
        ShadowLooper.idleMainLooper();
        android.app.Dialog vip = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(vip.isShowing());
        assertTrue(AppHost.visibleText(vip.getWindow().getDecorView()).contains(note.getString(R.string.vip_can_view_history)));
        // peek leaves the queue unchanged; null proves no history screen was started.
        assertEquals(null, Shadows.shadowOf(note).peekNextStartedActivity());
    }

    /**
     * Counts only pixels exactly equal to opaque Color.RED, so blended edge pixels are not
     * counted. Any drawable other than a BitmapDrawable gives 0, which would make the "> 0" wait
     * time out.
     */
    private static int redPixels(android.graphics.drawable.Drawable d) {
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) {
            return 0;
        }
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                n += b.getPixel(x, y) == android.graphics.Color.RED ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Depth-first search through the view tree; returns the first WebView met, or null if there is
     * none.
     */
    private static android.view.View findWebView(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Encrypts a note with the personal certificate, set up on the way; after the app has been in
     * the background the note asks for the password, refusing a wrong one.
     */
    @Test
    public void encryptedNoteAsksForThePassword() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        // The body is read before encryption so it can be compared with the page shown after
        // decryption.
        String body = org.apache.commons.io.FileUtils.readFileToString(note.getEditIndexHtml(), "UTF-8");
        tapMenu(note, R.id.view_note_action_more);
        // The encrypt item is kept so it can be clicked twice: first it starts certificate setup,
        // then, with a certificate in place, it encrypts.
        android.view.View encrypt = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.view_note_action_encrypt);
        encrypt.performClick();
        // no certificate yet: its setup screen opens
        Intent[] setupIntent = new Intent[1];
        // peek waits without taking the intent off the queue; get then takes it.
        AppHost.waitFor(10, () -> Shadows.shadowOf(note).peekNextStartedActivity() != null);
        setupIntent[0] = Shadows.shadowOf(note).getNextStartedActivity();
        assertEquals(WizSetupCertActivity.class.getName(), setupIntent[0].getComponent().getClassName());
        // Pause the note, set up the setup screen, and later pause setup, resume the note and
        // destroy setup: the order Android uses when returning from a screen.
        noteCtl.pause();
        ActivityController<WizSetupCertActivity> setupCtl = Robolectric.buildActivity(WizSetupCertActivity.class, setupIntent[0]).setup();
        WizSetupCertActivity setup = setupCtl.get();
        ((android.widget.EditText) setup.findViewById(R.id.certPass)).setText("cert-pass");
        ((android.widget.EditText) setup.findViewById(R.id.certRePass)).setText("cert-pass");
        ((android.widget.EditText) setup.findViewById(R.id.certHint)).setText("the usual");
        // The done item is looked up by the drawable id R.drawable.icon_action_done, which serves
        // as its menu item id.
        tapMenu(setup, R.drawable.icon_action_done);
        AppHost.waitFor(30, setup::isFinishing);
        assertEquals(setup.getString(R.string.cert_init_success), ShadowToast.getTextOfLatestToast());
        finishInto(setup, setupIntent[0], note);
        setupCtl.pause();
        noteCtl.resume();
        setupCtl.stop().destroy();

        encrypt.performClick();
        // A null previous accepts any password dialog; the returned dialog lets later calls wait
        // for a newer one.
        android.app.Dialog asked = enterPassword(null, "cert-pass");
        // Both the encrypted flag in the database and the success toast must appear before the
        // test goes on.
        AppHost.waitFor(30, () -> WizDatabase.getDb(note, USER, null).getDocumentByGuid(note.getDocument().guid).encrypted
                && note.getString(R.string.encrypt_doc_success).equals(ShadowToast.getTextOfLatestToast()));

        // back closes the note once the page has closed its reader
        note.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Back alone does not finish the screen; it waits for the page to report that its reader
        // is closed.
        page(note).onWizTodoReadCheckedClose();
        assertTrue(note.isFinishing());
        noteCtl.pause();
        homeCtl.resume();
        noteCtl.stop().destroy();
        // the user leaves the app and comes back
        homeCtl.pause().stop();
        homeCtl.restart().resume();

        // Clearing the queue keeps an earlier started intent from breaking the null check after
        // the wrong password.
        Shadows.shadowOf(home).clearNextStartedActivities();
        tapText(home.findViewById(R.id.notes_page_list), "Getting started");
        // A wrong password shows the invalid_password toast and starts nothing; the next call then
        // waits for a fresh dialog, since it must differ from this one.
        asked = enterPassword(asked, "wrong-pass");
        assertEquals(home.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(home).peekNextStartedActivity());
        enterPassword(asked, "cert-pass");
        // Only the right password lets home start the note screen, whose intent openStarted takes.
        WizDocumentActivity again = openStarted();
        assertTrue(again.getDocument().encrypted);
        // The page unpacked after decryption must equal the body read before encryption.
        assertEquals(body, org.apache.commons.io.FileUtils.readFileToString(again.getEditIndexHtml(), "UTF-8"));
    }

    /** Types the password into the password dialog that follows the given one and confirms; returns that dialog. */
    private static android.app.Dialog enterPassword(android.app.Dialog previous, String password) throws Exception {
        // The wait needs a dialog other than previous that is showing and holds the key field, so
        // a dismissed or earlier dialog is never filled in.
        AppHost.waitFor(10, () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.wizAesGetKeyDialogQueryKey) != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.wizAesGetKeyDialogQueryKey)).setText(password);
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's click handler and its effects run before the caller
        // checks toasts or started screens.
        ShadowLooper.idleMainLooper();
        return dialog;
    }
}
