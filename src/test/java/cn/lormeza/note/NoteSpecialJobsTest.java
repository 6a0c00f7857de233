/*
 * Exercises three notes that rely on the server or on page callbacks: a team-group note with a
 * mention, a handwriting note and a collaboration note. setUp only starts the server; each test
 * signs up and opens home itself, and where another client takes part the test sends plain HTTP
 * requests to the same server through send and get. Callbacks of pages and of the native module
 * are invoked directly on their registered objects, and results of started pickers are handed back
 * with receiveResult.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import cn.lormeza.note.ui.WizCoReact;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Group mentions, handwriting and collaboration notes, from home against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteSpecialJobsTest {
    /**
     * The account each test signs up; the team group created by adminMakesTeamGroup adds it as a
     * member.
     */
    private static final String USER = "me@example.com";
    private NoteServer server;

    @Before
    public void setUp() throws Exception {
        // Signing up is left to each test, so adminMakesTeamGroup can run after it.
        server = AppHost.startHost();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /** Taps a button of home's floating menu and returns the screen it opens. */
    private static Intent fab(AccountHomeActivity home, int id) throws Exception {
        // The button is tapped directly, without expanding the floating menu first.
        home.findViewById(id).performClick();
        // A one-element array lets the wait's lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue.
        Intent[] started = new Intent[1];
        AppHost.waitFor(30, () -> (started[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String get(String url) throws Exception {
        return send(url, null, null);
    }

    /** A request another client makes to the server: a POST when there is a body. */
    private static String send(String url, String type, String body) throws Exception {
        // With a body, setDoOutput makes the request a POST; without one it stays a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a refused request fails the test here.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Form-encodes the value, so spaces become '+' and '&' and '=' are escaped.
     */
    private static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /**
     * What the admin of a team does on the server with its own client: signs up, creates the team
     * group "Team notes" and adds this account and Ann to it.
     */
    private void adminMakesTeamGroup() throws Exception {
        String base = server.getBaseUrl();
        for (String id : new String[] {"boss@example.com", "ann@example.com"}) {
            send(base + "/as/user/signup", "application/json",
                    new JSONObject().put("userId", id).put("password", "secret1").toString());
        }
        // Logs in as the admin and takes the token from result.token of the JSON reply.
        String token = new JSONObject(send(base + "/as/user/login", "application/json",
                new JSONObject().put("userId", "boss@example.com").put("password", "secret1").toString()))
                .getJSONObject("result").getString("token");
        String form = "application/x-www-form-urlencoded";
        // The token travels inside the encoded a parameter, with the group and company names in
        // the form body.
        send(base + "/?p=wiz&c=create_biz&a=" + enc("token=" + token), form, "groupName=Team+notes&bizName=Acme");
        // The first group of the admin's list is taken as the one just created.
        String kb = new JSONObject(get(base + "/as/user/groups?token=" + token)).getJSONArray("result")
                .getJSONObject(0).getString("kbGuid");
        for (String id : new String[] {USER, "ann@example.com"}) {
            // Adds each member in its own request, with the kb GUID and token packed into the a
            // parameter.
            send(base + "/?p=wiz&c=manage_biz_group&a=" + enc("token=" + token + "&kb=" + kb), form,
                    "action=add&role=100&user=" + enc(id));
        }
    }

    /**
     * Returns true so it can be chained in a waitFor condition, idling 100 ms of main-looper time
     * on each call.
     */
    private static boolean frame() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return true;
    }

    /** The row of the list whose texts hold text, or -1. */
    private static int row(ListView list, String text) {
        // Views are built without reuse, so each row's texts are read fresh.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void mentionInATeamGroupNoteInsertsTheChosenMember() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        adminMakesTeamGroup();
        // Starts a sync through home's own options item so the new group is fetched.
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        // Waits for exactly one group and for the sync to have ended.
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, null).getAllGroups().size() == 1
                && !WizSync.isSyncing(USER));
        DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        ListView menu = home.findViewById(R.id.sliding_menu_list);
        // Robolectric draws no frames, so the drawer's slides are ended by hand
        frame();
        drawer.openDrawer(Gravity.START, false);
        // Each poll idles a frame, so the drawer list gets the chance to show the group.
        AppHost.waitFor(30, () -> frame() && row(menu, "Team notes") >= 0);
        Shadows.shadowOf(menu).performItemClick(row(menu, "Team notes"));
        // the group's page replaces the personal one before the next sync event arrives (the sync
        // loop spins under Robolectric)
        home.getSupportFragmentManager().executePendingTransactions();
        drawer.closeDrawer(Gravity.START, false);
        frame();

        // the phone has free space where notes are edited
        org.robolectric.shadows.ShadowStatFs.registerStats(
                cn.lormeza.sdk.api.WizStorageManager.getEditRootDir(home), 1 << 20, 1 << 19, 1 << 19);
        Intent note = fab(home, R.id.fab_new_note);
        WizDocumentActivity document = Robolectric.buildActivity(WizDocumentActivity.class, note).setup().get();
        // the editor page reports it is ready
        WebView page = document.findViewById(R.id.xwalkview);
        ((cn.lormeza.note.ui.EditJsInterface) Shadows.shadowOf(page).getJavascriptInterface("WizNote"))
                .afterWizEditorInit();
        ShadowLooper.idleMainLooper();
        android.view.View mention = document.findViewById(R.id.editHeadMention);
        // The mention button shows for a note made in the team group.
        assertEquals(android.view.View.VISIBLE, mention.getVisibility());
        mention.performClick();
        // The mention button starts the member picker.
        Intent pick = Shadows.shadowOf(document).getNextStartedActivity();
        SelectGroupMembersActivity members = Robolectric.buildActivity(SelectGroupMembersActivity.class, pick)
                .setup().get();
        ListView list = members.findViewById(R.id.select_group_members_list);
        AppHost.waitFor(30, () -> list.getAdapter() != null);
        String shown = AppHost.visibleText(members);
        assertTrue(shown, shown.contains("boss@example.com") && shown.contains("ann@example.com"));
        Shadows.shadowOf(list).performItemClick(row(list, "ann@example.com"));
        // Choosing Ann and confirming with the done item sets the picker's result.
        members.onOptionsItemSelected(Shadows.shadowOf(members).getOptionsMenu().findItem(R.drawable.icon_action_done));
        Shadows.shadowOf(document).receiveResult(pick, Shadows.shadowOf(members).getResultCode(),
                Shadows.shadowOf(members).getResultIntent());
        // The chosen member appears in the note as an @ mention.
        AppHost.waitFor(30, () -> AppHost.visibleText(document).contains("@ann@example.com"));
    }

    /**
     * Returns the first note whose title equals the given one and fails the test when none does.
     */
    private static WizObject.WizDocument byTitle(WizDatabase db, String title) {
        for (WizObject.WizDocument d : db.getAllDocuments()) {
            if (title.equals(d.title)) {
                return d;
            }
        }
        throw new AssertionError("no note " + title);
    }

    @Test
    public void handwritingNoteFromTheButtonIsSavedAndShowsInHome() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        Intent intent = fab(home, R.id.fab_finger_paint);
        SvgEditorActivity editor = Robolectric.buildActivity(SvgEditorActivity.class, intent).setup().get();
        WebView webView = editor.findViewById(R.id.editor);
        AppHost.waitFor(30, () -> Shadows.shadowOf(webView).getLastLoadedUrl() != null);
        // The page's URL is fetched over HTTP to check it loads the SVG painter and calls
        // WizNote.saveData.
        String page = get(Shadows.shadowOf(webView).getLastLoadedUrl());
        assertTrue(page, page.contains("wizSvgPainter") && page.contains("WizNote.saveData"));

        // the page's save, as wizSvgPainter.save({closeDialog: true}) makes it
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><polyline points=\" 3,4 20,30\"/></svg>";
        ((SvgEditorActivity) Shadows.shadowOf(webView).getJavascriptInterface("WizNote")).saveData(
                "{\"fileName\":\"handwriting_1.svg\",\"oldFileName\":\"\",\"isFullHtml\":false,\"closeDialog\":true}",
                svg, "<img src=\"index_files/handwriting_1.svg\">");
        // The closeDialog flag in the save arguments makes the editor finish.
        assertTrue(editor.isFinishing());
        String title = editor.getString(R.string.finger_paint);
        // The new note takes the finger_paint string as title and shows in home.
        AppHost.waitFor(30, () -> AppHost.visibleText(home).contains(title));
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        WizObject.WizDocument doc = byTitle(db, title);
        assertEquals("svgpainter", doc.type);
        // ISO-8859-1 maps each byte to one char, so the archive can be searched for the file name
        // as text.
        assertTrue(new String(java.nio.file.Files.readAllBytes(doc.getZiwFile(home, USER).toPath()),
                StandardCharsets.ISO_8859_1).contains("handwriting_1.svg"));
    }

    @Test
    public void collaborationNoteIsCreatedAndUpdatedThroughTheNativeModule() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        Intent intent = fab(home, R.id.fab_collaboration);
        CoReactActivity co = Robolectric.buildActivity(CoReactActivity.class, intent).setup().get();
        WizCoReact.WizRCTPackage.WizRCTManager module = WizCoReact.getInstance(co).getManager()
                .getCurrentReactContext().getNativeModule(WizCoReact.WizRCTPackage.WizRCTManager.class);

        // the script: a token, the new note made by the co-editing service, then the calls back
        String[] token = new String[1];
        // token[0] is used right after, so the callback must have run by the time getToken
        // returns.
        module.getToken(args -> token[0] = (String) args[1]);
        // The kb comes from the realKbGuid extra of the intent home started.
        String kb = intent.getStringExtra("realKbGuid");
        String guid = java.util.UUID.randomUUID().toString();
        // Uploads the new note as the co-editing service would, before the module is told of it.
        send(server.getBaseUrl() + "/ks/note/upload/" + kb + "/" + guid + "?token=" + token[0], "application/json",
                new JSONObject().put("title", "Untitled").put("category", "/My Notes/").put("type", "collaboration")
                        .toString());
        module.onCreateDocument(guid, token[0]);
        // The screen takes the created note's GUID.
        assertEquals(guid, co.getDocGuid());
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // The note reaches the local database asynchronously, so it is awaited.
        AppHost.waitFor(30, () -> db.getDocumentByGuid(guid) != null);
        module.onTitleChanged("Plan");
        module.onModified(true);
        // The new title is checked right after onModified, with no wait.
        assertEquals("Plan", db.getDocumentByGuid(guid).title);
        // The note list from version 0 shows the new title once it has been uploaded.
        AppHost.waitFor(30, () -> get(server.getBaseUrl() + "/ks/note/list/version/" + kb + "?version=0&count=100&token="
                + token[0]).contains("\"Plan\""));
    }
}
