package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Favourites, messages, shared notes, recovery, teams, invites and note-by-mail from home, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeMoreJobsTest {
    private static final String USER = "me@example.com";
    private NoteServer server;
    private AccountHomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /** Long-presses the row and picks the labelled item of the context menu it opens. */
    private static void contextItem(View row, String label) {
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                Shadows.shadowOf(items).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in " + AppHost.visibleText(items));
    }

    /** The list's rows, laid out as on the screen. */
    private static String shown(android.view.ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return AppHost.visibleText(list);
    }

    /** The shown row of a list or recycler with this text. */
    private static View row(android.view.ViewGroup list, String text) throws Exception {
        View[] found = new View[1];
        AppHost.waitFor(20, () -> {
            shown(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.visibleText(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private androidx.drawerlayout.widget.DrawerLayout drawerLayout() {
        return home.findViewById(R.id.home_drawer_layout);
    }

    /** Opens the drawer and picks its entry with this label. */
    private void drawer(String label) throws Exception {
        openDrawer();
        ListView entries = home.findViewById(R.id.sliding_menu_list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (String.valueOf(entries.getAdapter().getItem(i)).startsWith(label)) {
                Shadows.shadowOf(entries).performItemClick(i);
                ShadowLooper.idleMainLooper();
                // the drawer's closing slide ends (Robolectric draws no animation frames)
                drawerLayout().closeDrawer(android.view.Gravity.START, false);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in the drawer");
    }

    private Intent next(android.app.Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the list's note with this title and builds the note screen it starts. */
    private WizDocumentActivity openNote(ListView rows, String title) throws Exception {
        AppHost.waitFor(30, () -> shown(rows).contains(title));
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof WizObject.WizDocument && title.equals(((WizObject.WizDocument) item).title)) {
                Shadows.shadowOf(rows).performItemClick(i);
            }
        }
        WizDocumentActivity note = Robolectric.buildActivity(WizDocumentActivity.class,
                next((android.app.Activity) rows.getContext())).setup().get();
        // the page loads (as a WebView would) and its script reports the editor ready
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(30, () -> web.getLastLoadedUrl() != null);
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        ((cn.lormeza.note.ui.EditJsInterface) Shadows.shadowOf(note.getWebView()).getJavascriptInterface("WizNote"))
                .afterWizEditorInit();
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /**
     * A note (its "more" popup), a folder and a tag (their long-press menus) are added to the
     * favourites; the favourites page lists and opens each, and removes one from its menu.
     */
    @Test
    public void favouritesAreAddedListedOpenedAndRemoved() throws Exception {
        WizDocumentActivity note = openNote(home.findViewById(R.id.notes_page_list), "Getting started");
        AppHost.waitFor(20, () -> Shadows.shadowOf(note).getOptionsMenu() != null
                && Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more) != null);
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more));
        android.widget.PopupWindow more = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        more.getContentView().findViewById(R.id.view_note_action_favor).performClick();
        AppHost.waitFor(20, () -> home.getString(R.string.favorite_add_tip).equals(ShadowToast.getTextOfLatestToast()));

        ViewPager pager = home.findViewById(R.id.account_home_pager);
        pager.setCurrentItem(1);
        contextItem(row(home.findViewById(R.id.folders_page_list), "Life notes"), home.getString(R.string.action_add_favorite));
        pager.setCurrentItem(2);
        contextItem(row(home.findViewById(R.id.tags_page_list), "Ideas"), home.getString(R.string.action_add_favorite));
        assertEquals(3, WizDatabase.getDb(home, USER, "").getAllFavoritesSet().size());

        drawer(home.getString(R.string.favorites_note));
        androidx.recyclerview.widget.RecyclerView list = home.findViewById(R.id.favorites_note_list);
        String[] titles = {"Getting started", "Life notes", "Ideas"};
        Class<?>[] screens = {WizDocumentActivity.class, NoteListActivity.class, NoteListActivity.class};
        for (int i = 0; i < titles.length; i++) {
            row(list, titles[i]).performClick();
            assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
        }
        // the code refuses removing during a sync ("try again later"), so it is tried again
        View favourite = row(list, "Life notes");
        AppHost.waitFor(60, () -> {
            contextItem(favourite, home.getString(R.string.action_delete_favorite));
            return WizDatabase.getDb(home, USER, "").getAllFavoritesSet().size() == 2;
        });
        assertEquals(2, WizDatabase.getDb(home, USER, "").getAllFavoritesSet().size());
        row(list, "Ideas");
        String shown = AppHost.visibleText(list);
        assertTrue(shown, shown.contains("Getting started") && !shown.contains("Life notes"));
    }

    /** Opens the drawer as a swipe would and returns its entries' labels. */
    private String openDrawer() {
        drawerLayout().openDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        return shown(home.findViewById(R.id.sliding_menu_list));
    }

    private void menu(android.app.Activity activity, int item) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(activity).getOptionsMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Another member's comment on my group note and mention of me arrive on sync, unread in
     * the drawer and the lists; the filter shows comments only; a message opens its note and is
     * read; one is deleted from its menu.
     */
    @Test
    public void messagesArriveOpenTheirNotesAndAreReadAndDeleted() throws Exception {
        String ann = "ann@example.com";
        String group = server.makeGroup(ann, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        String hers = server.writeNote(group, ann, "Ann's list", "<p>list</p>");
        server.comment(group, mine, ann, "commented on My plan");
        server.comment(group, hers, ann, "@" + USER + " please check");

        menu(home, R.string.action_sync);
        WizDatabase db = WizDatabase.getDb(home, USER, "");
        AppHost.waitFor(30, () -> db.getUnreadMessagesCount() == 2);
        String messages = home.getString(R.string.messages);
        assertTrue(openDrawer().contains(messages + " (2)"));
        drawer(messages);
        ViewPager pages = home.findViewById(R.id.account_home_messages_pager);
        ListView all = pages.getChildAt(0).findViewById(R.id.account_home_messages_list);
        ListView unread = pages.getChildAt(1).findViewById(R.id.account_home_messages_list);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        row(all, "commented on My plan");
        row(all, "mentioned you");
        row(unread, "commented on My plan");
        row(unread, "mentioned you");

        menu(home, R.string.messages_filtering);
        ListView filters = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(filters).performItemClick(2);
        ShadowLooper.idleMainLooper();
        AppHost.waitFor(10, () -> !shown(all).contains("mentioned you"));
        assertTrue(shown(all).contains("commented on My plan"));

        Shadows.shadowOf(all).performItemClick(0);
        Intent open = next(home);
        assertEquals(mine, open.<WizObject.WizDocument>getParcelableExtra("document").guid);
        assertEquals(1, db.getUnreadMessagesCount());

        contextItem(row(unread, "mentioned you"), home.getString(R.string.delete_message));
        assertEquals(1, db.getMessagesByMessageType("").size());
    }

    /** The list of all messages on home's messages page, opened from the drawer. */
    private ListView messagesPage() throws Exception {
        drawer(home.getString(R.string.messages));
        ViewPager pages = home.findViewById(R.id.account_home_messages_pager);
        return pages.getChildAt(0).findViewById(R.id.account_home_messages_list);
    }

    /**
     * Ann names me with "@" in a group note, as the note's mention button writes the name; the
     * messages filter's Mentions lists that note (and not her comment), and the row opens the note.
     */
    @Test
    public void mentionInAGroupNoteIsListedUnderMentions() throws Exception {
        String ann = "ann@example.com";
        String group = server.makeGroup(ann, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        server.comment(group, mine, ann, "commented on My plan");
        String hers = server.writeNote(group, ann, "Ann's list @" + USER, "<p>list</p>");

        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, "").getUnreadMessagesCount() == 2);
        ListView all = messagesPage();
        menu(home, R.string.messages_filtering);
        Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        AppHost.waitFor(10, () -> !shown(all).contains("commented on My plan"));
        clickRow(all, "Ann's list @" + USER);
        assertEquals(hers, next(home).<WizObject.WizDocument>getParcelableExtra("document").guid);
    }

    /** Ann names me in a group note whose title names a tag; the messages list shows the title as written. */
    @Test
    public void mentionIsListedWithItsTitleAsWritten() throws Exception {
        String group = server.makeGroup("ann@example.com", "Team notes", 100, USER);
        server.writeNote(group, "ann@example.com", "Use <table> for the grid @" + USER, "<p>grid</p>");

        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, "").getUnreadMessagesCount() == 1);
        row(messagesPage(), "Use <table> for the grid @" + USER);
    }

    /**
     * Bob asks to join my group through its invitation page (which asks for the admin's
     * approval); the request's message opens the group's page from the stand-in, with the request.
     */
    @Test
    public void joinRequestMessageOpensTheGroupsPage() throws Exception {
        String group = server.makeGroup(USER, "Family", 100);
        String form = "application/x-www-form-urlencoded";
        String code = new org.json.JSONObject(call("POST", "/as/groups/invites", form,
                "token=" + token() + "&kb_guid=" + group + "&need_admin_permit=true")).getString("group_invite_code");
        call("POST", "/as/user/signup", "application/json", "{\"userId\":\"bob@example.com\",\"password\":\"secret1\"}");
        call("POST", "/page/invite/" + code, form, "userId=bob%40example.com&password=secret1");

        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, "").getUnreadMessagesCount() == 1);
        clickRow(messagesPage(), home.getString(R.string.message_apply_to_join, "bob@example.com", "Family"));
        Intent open = next(home);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        String page = call("GET", open.getStringExtra("url"), null, null);
        assertTrue(page, page.contains("bob@example.com asks to join"));
    }

    /** An http call to the stand-in as another client of the user makes it; the answer's text. */
    private String call(String method, String path, String type, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                path.startsWith("http") ? path : server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    private WizObject.WizDocument note(String title) {
        for (WizObject.WizDocument doc : WizDatabase.getDb(home, USER, "").getRecentDocumentsByCreatedTime(100)) {
            if (title.equals(doc.title)) {
                return doc;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * A note shared from another device of the user is on the shared-notes page the drawer
     * loads from the stand-in; the page's openDocument call opens it. Links to other sites
     * are kept out of the page that can call the app.
     */
    @Test
    public void sharedNotesPageOpensItsNote() throws Exception {
        String token = new org.json.JSONObject(call("POST", "/as/user/login", "application/json",
                "{\"userId\":\"" + USER + "\",\"password\":\"secret1\"}")).getJSONObject("result").getString("token");
        WizObject.WizDocument doc = note("Getting started");
        String kb = WizDatabase.getDb(home, USER, "").getRealKbGuid();
        call("POST", "/ks/share/new", "application/x-www-form-urlencoded",
                "token=" + token + "&kbGuid=" + kb + "&documentGuid=" + doc.guid);

        drawer(home.getString(R.string.share_list));
        android.webkit.WebView web = home.findViewById(R.id.webview_share_list);
        AppHost.waitFor(20, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String page = call("GET", Shadows.shadowOf(web).getLastLoadedUrl(), null, null);
        String open = "window.WizNote.openDocument('" + kb + "','" + doc.guid + "')";
        assertTrue(page, page.contains("Getting started") && page.contains(open));

        // the page's button runs that call
        ((cn.lormeza.note.fragment.AccountHomeShareListFragment) Shadows.shadowOf(web)
                .getJavascriptInterface("WizNote")).openDocument(kb, doc.guid);
        Intent start = next(home);
        assertEquals(WizDocumentActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(doc.guid, start.<WizObject.WizDocument>getParcelableExtra("document").guid);

        // a link of the page's own site loads in the page; one to another site does not
        android.webkit.WebViewClient links = Shadows.shadowOf(web).getWebViewClient();
        String more = Shadows.shadowOf(web).getLastLoadedUrl() + "&page=2";
        assertTrue(links.shouldOverrideUrlLoading(web, more));
        assertEquals(more, Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(links.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals(more, Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A new note whose editor was left without saving (the app stopped) is offered at the
     * next start; choosing it opens the note.
     */
    @Test
    public void unsavedNoteIsOfferedAtStartAndOpens() throws Exception {
        home.findViewById(R.id.fab_new_note).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent edit = next(home);
        String guid = edit.<WizObject.WizDocument>getParcelableExtra("document").guid;
        Robolectric.buildActivity(WizDocumentActivity.class, edit).setup();
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        AppHost.waitFor(20, () -> db.editGuidExist(guid));

        // the next start from the launcher
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountHomeActivity again = Robolectric.buildActivity(AccountHomeActivity.class, next(main)).setup().get();
        AppHost.waitFor(20, () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(again.getString(R.string.notes_need_process_title)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = next(again);
        assertEquals(WizDocumentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(guid, open.<WizObject.WizDocument>getParcelableExtra("document").guid);
    }

    private String token() throws Exception {
        return new org.json.JSONObject(call("POST", "/as/user/login", "application/json",
                "{\"userId\":\"" + USER + "\",\"password\":\"secret1\"}")).getJSONObject("result").getString("token");
    }

    /** Clicks the row of the list whose text has the label. */
    private static void clickRow(ListView list, String label) throws Exception {
        View row = row(list, label);
        Shadows.shadowOf(list).performItemClick(list.getPositionForView(row));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The group info page of a group I made: "manage" opens the stand-in's page in
     * WebViewActivity; "invite" opens SettingsInviteLinkActivity, whose permission and approval
     * are sent to the stand-in when the link is copied to the clipboard.
     */
    @Test
    public void groupInfoManagesAndInvitesMembers() throws Exception {
        String group = server.makeGroup(USER, "Family", 100, "ann@example.com");
        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> home.getAllGroups().size() == 1);
        drawer("Family");
        ((ViewPager) home.findViewById(R.id.account_home_pager)).setCurrentItem(2);
        ListView info = home.findViewById(R.id.group_info_page_list);

        clickRow(info, home.getString(R.string.group_info_manage_group));
        Intent manage = next(home);
        assertEquals(WebViewActivity.class.getName(), manage.getComponent().getClassName());
        String url = manage.getStringExtra("url");
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains("c=manage_personal_group"));
        assertTrue(call("GET", url, null, null).contains("ann@example.com"));

        clickRow(info, home.getString(R.string.invite_member));
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(choices).performItemClick(0);
        Intent settings = next(home);
        SettingsInviteLinkActivity page = Robolectric.buildActivity(SettingsInviteLinkActivity.class, settings).setup().get();
        ListView prefs = page.findViewById(android.R.id.list);
        clickRow(prefs, page.getString(R.string.invite_permission));
        Shadows.shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        clickRow(prefs, page.getString(R.string.pref_invite_review));
        page.finish();

        clickRow(info, home.getString(R.string.invite_member));
        choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(choices).performItemClick(1);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) home.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        AppHost.waitFor(20, () -> clip.getPrimaryClip() != null);
        org.json.JSONObject invite = new org.json.JSONObject(call("GET", "/as/groups/invites?kb_guid=" + group + "&token=" + token(), null, null))
                .getJSONObject("result");
        assertEquals(server.getBaseUrl() + "/page/invite/" + invite.getString("code"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(50, invite.getInt("userRole"));
        assertEquals(1, invite.getInt("needAdminPermit"));
    }

    /**
     * The drawer's "create team" opens the stand-in's page in CreateBizActivity; the page's
     * form makes the team and its group, and its script closes the screen; the group arrives.
     */
    @Test
    public void createTeamFromTheDrawer() throws Exception {
        openDrawer();
        home.findViewById(R.id.sliding_menu_create_biz).performClick();
        Intent create = next(home);
        CreateBizActivity page = Robolectric.buildActivity(CreateBizActivity.class, create).setup().get();
        android.webkit.WebView web = page.findViewById(R.id.networkView);
        AppHost.waitFor(20, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains("c=create_biz"));
        // the page's form is sent, and its answer runs the page object's calls
        String answer = call("POST", url, "application/x-www-form-urlencoded", "groupName=Projects&bizName=Acme");
        assertTrue(answer, answer.contains("WizNoteAndroid.setResultCode('1'); WizNoteAndroid.close();"));
        WebViewAsyncGetURLActivity.JsInterface js = (WebViewAsyncGetURLActivity.JsInterface)
                Shadows.shadowOf(web).getJavascriptInterface("WizNoteAndroid");
        js.setResultCode("1");
        js.close();
        assertTrue(page.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());

        AppHost.waitFor(30, () -> home.getAllGroups().size() == 1 && home.getBizGroups().size() == 1);
        drawerLayout().closeDrawer(android.view.Gravity.START, false);
        assertTrue(openDrawer().contains("Projects"));
        assertEquals(View.GONE, home.findViewById(R.id.sliding_menu_create_biz).getVisibility());
    }
}
