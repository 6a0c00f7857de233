/*
 * Tests the share sheet of an open note under Robolectric against a NoteServer started for each
 * test: copying a password link, the link screen's failure with the server stopped, sending a link
 * to another app after mobile check and VIP, copying group note links, sending a copy to a group
 * folder, and mailing the note. setUp signs USER up and keeps the home controller; each test opens
 * a note with openNote, which builds WizDocumentActivity and plays its WebView page load and
 * editor start by hand, then taps a sheet item with share. Results are checked on the device
 * (clipboard, toasts, started intents, the local WizDatabase) and on the server through
 * server.state(), and links are fetched over HTTP to see what their pages show.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.next;
import static cn.lormeza.note.AppHost.tapMenu;
import static cn.lormeza.note.AppHost.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.note.ui.EditJsInterface;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Sharing a note from the editor's share sheet: links, a group folder, e-mail; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private static final String USER = "me@example.com";
    /**
     * Also posted with the user name to open group link pages, which ask for the account's login.
     */
    private static final String PASSWORD = "secret1";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Kept so openNote can pause home when the note covers it, and so tearDown can stop it.
     */
    private ActivityController<AccountHomeActivity> homeCtl;
    /**
     * Set by openNote; tearDown passes it with the home controller to stopHost.
     */
    private ActivityController<WizDocumentActivity> noteCtl;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        // signUp gives back the home controller it built, from which the activity is taken.
        AppHost.Launch launch = AppHost.signUp(server.getBaseUrl(), USER, PASSWORD);
        home = launch.homeController.get();
        homeCtl = launch.homeController;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, java.util.Arrays.asList(noteCtl, homeCtl));
    }

    /** Taps the home row with this title and opens the note screen it starts, its page ready. */
    private WizDocumentActivity openNote(String title) throws Exception {
        ListView rows = home.findViewById(R.id.notes_page_list);
        // The note's row appears only once sync has brought it down, so the test waits for its
        // title.
        AppHost.waitFor(30, () -> AppHost.visibleText(rows).contains(title));
        tapText(rows, title);
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the intent out; it waits because the note is
        // started from a posted callback.
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        // Pausing home before the note is built follows the order a device uses when one screen
        // covers another.
        homeCtl.pause();
        noteCtl = Robolectric.buildActivity(WizDocumentActivity.class, next[0]).setup();
        WizDocumentActivity note = noteCtl.get();
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        // The WebView loads nothing under Robolectric, so once the editor page's URL is set the
        // test calls onPageFinished itself.
        AppHost.waitFor(30, () -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("/index.html"));
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        // The note screen answers the finished page with a javascript: URL; only then is the
        // editor-init callback sent.
        AppHost.waitFor(10, () -> web.getLastLoadedUrl().startsWith("javascript:"));
        ((EditJsInterface) web.getJavascriptInterface("WizNote")).afterWizEditorInit();
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /** Opens the note's share sheet and taps the item with this label. */
    private static void share(WizDocumentActivity note, int label) {
        note.findViewById(R.id.view_note_action_share).performClick();
        ShadowLooper.idleMainLooper();
        // The sheet's items use the string resource ids of their labels as view ids; an item the
        // sheet lacks gives null here.
        View item = ShadowDialog.getLatestDialog().findViewById(label);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String clip() {
        // The first item of the primary clip holds what the app copied; this fails if nothing was
        // copied.
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(cm.getPrimaryClip().getItemAt(0).getText());
    }

    private static String fetch(String url, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // A non-null form makes the request a urlencoded POST; with null it stays a GET.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a refused page fails the test instead of
        // giving its body.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The share link in a text. */
    private static String link(String text) {
        // The non-greedy match stops at the first "/index.html", so text after the link, such as
        // the password, is left out.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("http://\\S+?/index\\.html").matcher(text);
        assertTrue(text, m.find());
        return m.group();
    }

    /** The share the server keeps for the note. */
    private JSONObject serverShare(String docGuid) throws Exception {
        // server.state() returns the server's data as JSON; the share is found by its
        // documentGuid, and null means the note has no share.
        JSONObject shares = server.state().getJSONObject("shares");
        for (java.util.Iterator<String> it = shares.keys(); it.hasNext(); ) {
            JSONObject share = shares.getJSONObject(it.next());
            if (docGuid.equals(share.optString("documentGuid"))) {
                return share;
            }
        }
        return null;
    }

    /** Copy link: a password link for 7 days goes on the clipboard, and its page shows the note. */
    @Test
    public void copiedLinkOpensTheNote() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;
        share(note, R.string.action_share_copy_link);
        ShareLinkForCopyActivity copy = next(note, ShareLinkForCopyActivity.class, new Intent[1]);
        // The test waits for the screen to hide this view before tapping its options.
        AppHost.waitFor(30, () -> copy.findViewById(R.id.share_link_private_selected).getVisibility() == View.GONE);
        // The third time option is the one the server must record as a 7-day limit.
        copy.findViewById(R.id.share_link_settings_sharing_time3).performClick();
        copy.findViewById(R.id.share_link_copy_private).performClick();
        AppHost.waitFor(30, copy::isFinishing);
        assertEquals(copy.getString(R.string.share_link_and_password_copied), ShadowToast.getTextOfLatestToast());
        String text = clip();
        JSONObject share = serverShare(guid);
        assertEquals(7, share.getInt("daysLimit"));
        // No views option was picked, and the server records -1 for the read limit.
        assertEquals(-1, share.getInt("readCountLimit"));
        String password = share.getString("password");
        // The copied text ends with a space and the share's 4-character password.
        assertTrue(text, text.endsWith(" " + password) && password.length() == 4);
        String link = link(text);
        // Without a password the page asks for one; posting the password gives the note.
        assertTrue(fetch(link, null).contains("name=\"password\""));
        assertTrue(fetch(link, "password=" + password).contains("Getting started"));
    }

    /** Copy link while the server can't be reached: the link screen says the share failed and closes. */
    @Test
    public void linkScreenClosesWhenTheServerCantBeReached() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        // Stopped after the note is open, so only the share request fails.
        server.stop();
        share(note, R.string.action_share_copy_link);
        ShareLinkForCopyActivity copy = next(note, ShareLinkForCopyActivity.class, new Intent[1]);
        AppHost.waitFor(30, copy::isFinishing);
        assertEquals(copy.getString(R.string.prompt_fail_to_share), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sending the link to another app asks first for a verified mobile (through ModifyMobileActivity),
     * then (personal notes) for VIP; the app gets the link in ACTION_SEND. WeChat, Moments and Weibo
     * are not installed, and say so.
     */
    @Test
    public void linkToOtherAppNeedsVerifiedMobile() throws Exception {
        // A package-manager entry for an app that answers ACTION_SEND with text lets the sheet
        // list a "Chat" target without any real app.
        android.content.pm.ResolveInfo chat = new android.content.pm.ResolveInfo();
        chat.activityInfo = new android.content.pm.ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Send";
        chat.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "org.example.chat";
        chat.nonLocalizedLabel = "Chat";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/*"), chat);
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;

        // The first try is refused until the mobile number is verified; the dialog's OK starts
        // ModifyMobileActivity.
        share(note, R.string.more);
        androidx.appcompat.app.AlertDialog verify = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleText(verify.getWindow().getDecorView()).contains(note.getString(R.string.verify_message)));
        verify.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ModifyMobileActivity mobile = next(note, ModifyMobileActivity.class, new Intent[1]);
        ((android.widget.EditText) mobile.findViewById(R.id.accountMobile)).setText("13800000000");
        mobile.findViewById(R.id.sendCode).performClick();
        // the code the SMS brings
        String[] code = new String[1];
        // The code is read from the server's user record once sendCode's request has made it.
        AppHost.waitFor(30, () -> (code[0] = smsCode()) != null);
        ((android.widget.EditText) mobile.findViewById(R.id.verifyCode)).setText(code[0]);
        tapMenu(mobile, R.drawable.icon_action_done);
        AppHost.waitFor(30, mobile::isFinishing);
        WizDatabase db = WizDatabase.getDb(note, USER, null);
        // The local database must now mark the mobile as verified.
        assertTrue(db.getUserInfo().isMobileVerified());

        // The second try, verified but not VIP, shows the upgrade tips instead.
        share(note, R.string.more);
        assertTrue(AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(note.getString(R.string.share_link_upgrade_vip_tips)));
        makeVip(db);
        share(note, R.string.more);
        // Two parents up from the item title is the container of the sheet's app entries; the
        // entry showing "Chat" is clicked.
        android.view.ViewGroup apps = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_item_title)
                .getParent().getParent();
        for (int i = 0; i < apps.getChildCount(); i++) {
            if (AppHost.visibleText(apps.getChildAt(i)).contains("Chat")) {
                apps.getChildAt(i).performClick();
            }
        }
        ShareLinkToOtherAppActivity other = next(note, ShareLinkToOtherAppActivity.class, new Intent[1]);
        AppHost.waitFor(30, () -> other.findViewById(R.id.share_link_private_selected).getVisibility() == View.GONE);
        // This views option must be stored on the server as a limit of 30 reads.
        other.findViewById(R.id.share_link_settings_views_count_limit1).performClick();
        tapMenu(other, R.string.action_send);
        AppHost.waitFor(30, other::isFinishing);
        Intent sent = Shadows.shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat.Send", sent.getComponent().getClassName());
        assertEquals(30, serverShare(guid).getInt("readCountLimit"));
        // A link sent to another app opens without a password, and the fetch raises the read count
        // to 1.
        assertTrue(fetch(link(sent.getStringExtra(Intent.EXTRA_TEXT)), null).contains("Getting started"));
        assertEquals(1, serverShare(guid).getInt("readCount"));

        // Each pair is a share item and the toast it must give when its app is missing; two share
        // one message.
        int[][] absent = {{R.string.action_share_to_wechat, R.string.wechat_note_installed},
                {R.string.action_share_to_moments, R.string.wechat_note_installed},
                {R.string.action_share_to_weibo, R.string.tip_share_no_weibo_client}};
        for (int[] app : absent) {
            share(note, app[0]);
            // Each item starts its own link screen class, chosen here from its label.
            Class<? extends android.app.Activity> cls = app[0] == R.string.action_share_to_wechat ? ShareLinkToWeChatActivity.class
                    : app[0] == R.string.action_share_to_moments ? ShareLinkToMomentsActivity.class : ShareLinkToWeiboActivity.class;
            android.app.Activity to = next(note, cls, new Intent[1]);
            // The link text is filled in once the share has been made, and only then is send
            // tapped.
            AppHost.waitFor(30, () -> ((android.widget.EditText) to.findViewById(R.id.share_link_content)).length() > 0);
            // Old toasts are cleared so the assert reads the one this send gives.
            ShadowToast.reset();
            tapMenu(to, R.string.action_send);
            AppHost.waitFor(30, to::isFinishing);
            assertEquals(note.getString(app[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The test makes the account VIP, the sync stopped first (its user info refresh makes it free again). */
    private static void makeVip(WizDatabase db) throws Exception {
        // The thread is taken before stopAll, so the test can wait up to 30 seconds for it to end
        // before the user info is changed.
        Thread sync = WizStatusCenter.getCurrentSyncThread(USER);
        WizStatusCenter.stopAll(USER);
        if (sync != null) {
            sync.join(30000);
        }
        cn.lormeza.sdk.api.WizObject.WizUserInfo info = db.getUserInfo();
        info.userType = "vip";
        info.vipDate = "2099-12-31";
        // onUserLogin writes the changed user info to the database, which the share sheet reads.
        db.onUserLogin(info);
    }

    /** The captcha the server sent to the user's phone, once sent. */
    private String smsCode() throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
            JSONObject u = users.getJSONObject(it.next());
            // pendingMobile appears for the user only after a code was sent, so null means keep
            // waiting.
            if (USER.equals(u.optString("userId")) && u.has("pendingMobile")) {
                return u.getJSONObject("pendingMobile").getString("code");
            }
        }
        return null;
    }

    /** Joins a group Ann made (as an author) with a note of mine in it, synced, and shows it on home. */
    private String joinGroup() throws Exception {
        String group = server.makeGroup("ann@example.com", "Team notes", 100, USER);
        server.writeNote(group, USER, "Team plan", "<p>plan for the team</p>");
        // A sync from the options menu brings the new group and its note onto the device.
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        AppHost.waitFor(30, () -> home.getAllGroups().size() == 1);
        return group;
    }

    /** In a group note, copy link offers the web link of the note, and the internal link copies too. */
    @Test
    public void groupNoteLinksAreCopied() throws Exception {
        String group = joinGroup();
        androidx.drawerlayout.widget.DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        // The drawer opens and closes without animation, so the idles that follow are enough.
        drawer.openDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        ListView entries = home.findViewById(R.id.sliding_menu_list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // The drawer item whose text starts with the group's name switches home to that group.
            if (String.valueOf(entries.getAdapter().getItem(i)).startsWith("Team notes")) {
                Shadows.shadowOf(entries).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
        drawer.closeDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        WizDocumentActivity note = openNote("Team plan");
        String guid = note.getDocument().guid;

        share(note, R.string.action_share_copy_link);
        ShareLinkGroupCopyActivity copy = next(note, ShareLinkGroupCopyActivity.class, new Intent[1]);
        ListView rows = copy.findViewById(R.id.list_key_value);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // The link screen's rows use string resource ids as item ids, which is how the
            // web-link row is found.
            if (rows.getAdapter().getItemId(i) == R.string.copy_web_note_link) {
                Shadows.shadowOf(rows).performItemClick(i);
            }
        }
        AppHost.waitFor(30, copy::isFinishing);
        String link = clip();
        assertEquals(server.getBaseUrl() + "/page/link/" + group + "/" + guid, link);
        // The link page of a group note asks for the member's login, posted here as a form.
        assertTrue(fetch(link, "userId=" + USER + "&password=" + PASSWORD).contains("plan for the team"));

        share(note, R.string.action_share_copy_inner_link);
        // The internal link is an HTML anchor with the note and group ids, its ampersand escaped.
        assertEquals("<a href=\"wiz://open_document?guid=" + guid + "&amp;kbguid=" + group + "\">Team plan</a>", clip());
    }

    /** Send to group: the note's copy goes into the chosen group folder, and to the server. */
    @Test
    public void noteIsSentToAGroupFolder() throws Exception {
        String group = joinGroup();
        WizDocumentActivity note = openNote("Getting started");
        share(note, R.string.action_share_to_wiz_group);
        // Catches the request intent, so the folder screen's result can be given back to the note
        // below.
        Intent[] pick = new Intent[1];
        SelectGroupLocationActivity folders = next(note, SelectGroupLocationActivity.class, pick);
        ListView places = folders.findViewById(R.id.location_select_list);
        AppHost.waitFor(10, () -> places.getAdapter().getCount() > 0);
        // Tapping the group's status control shows its folder tree.
        rowView(places, R.id.location_group_status, "Team notes").findViewById(R.id.location_group_status).performClick();
        ShadowLooper.idleMainLooper();
        // An empty text matches any row, so this takes the first row holding a folder list.
        ListView tree = rowView(places, R.id.location_folders, "").findViewById(R.id.location_folders);
        AppHost.waitFor(10, () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
        tapText(tree, "Team notes");
        assertTrue(folders.isFinishing());
        // The result is handed back by hand; the note then saves its copy into the group and shows
        // the success toast.
        Shadows.shadowOf(note).receiveResult(pick[0], Shadows.shadowOf(folders).getResultCode(),
                Shadows.shadowOf(folders).getResultIntent());
        AppHost.waitFor(30, () -> note.getString(R.string.prompt_success_to_share).equals(ShadowToast.getTextOfLatestToast()));
        WizDatabase groupDb = WizDatabase.getDb(note, USER, group);
        cn.lormeza.sdk.api.WizObject.WizDocument copy = null;
        // The last document titled "Getting started" among the group's modified ones is the new
        // copy.
        for (cn.lormeza.sdk.api.WizObject.WizDocument d : groupDb.getModifiedDocuments()) {
            copy = "Getting started".equals(d.title) ? d : copy;
        }
        // the group's top folder (its folders are tags)
        assertEquals(group, copy.tagGUIDs);
        String copyGuid = copy.guid;
        // the next sync uploads it
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        // The copy reaches the server only with the next sync, so the test syncs and waits for it
        // in the group's docs.
        AppHost.waitFor(30, () -> server.state().getJSONObject("kbs").getJSONObject(group).getJSONObject("docs").has(copyGuid));
        assertTrue(fetch(server.getBaseUrl() + "/page/link/" + group + "/" + copyGuid, "userId=" + USER + "&password=" + PASSWORD)
                .contains("Getting started"));
    }

    /** The first row the list shows that holds a view with this id and shows this text. */
    private static View rowView(ListView list, int viewId, String text) {
        // Measuring and laying out the list out of a window makes it create its rows; 5000 pixels
        // of height leaves room for them, and only rows the list created are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(viewId) != null && AppHost.visibleText(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types into the field key by key at the cursor, as the keyboard does. */
    private static void type(android.widget.EditText field, String text) {
        for (char c : text.toCharArray()) {
            // Each character goes in at the cursor, so the chip editor's text handling sees every
            // key, such as the comma that turns an address into a chip.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    /**
     * Share by e-mail: the recipients are chips of the chip editor; none, or a malformed address,
     * is refused with the code's message; two good ones send the note through the server.
     */
    @Test
    public void noteIsMailedToTwoAddresses() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;
        share(note, R.string.email);
        ShareNoteByEmailActivity mail = next(note, ShareNoteByEmailActivity.class, new Intent[1]);
        cn.lormeza.custom.chipEdit.ChipEditor to = mail.findViewById(R.id.send_email_recipients);
        // The field is focused first, the state in which the chip editor takes typed text.
        to.requestFocus();
        // Sending with no recipients is refused with the no-recipient toast.
        tapMenu(mail, R.string.send_email_send);
        AppHost.waitFor(30, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mail.getString(R.string.send_email_no_recipient), ShadowToast.getTextOfLatestToast());

        // The comma makes the first address a chip, while the second, left without a dot in its
        // domain, is refused as invalid when sending.
        type(to, "ann@example.com,bob@example");
        tapMenu(mail, R.string.send_email_send);
        AppHost.waitFor(30, () -> !mail.getString(R.string.send_email_no_recipient).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mail.getString(R.string.error_message_invalid_email_address, "bob@example"), ShadowToast.getTextOfLatestToast());
        // Only the valid address is a chip after the refused send.
        assertEquals(1, to.getSortedRecipients().length);

        // Completing the domain and typing a comma makes the second chip.
        type(to, ".com,");
        assertEquals(2, to.getSortedRecipients().length);
        ((android.widget.EditText) mail.findViewById(R.id.send_email_subject)).setText("Read this");
        ((android.widget.EditText) mail.findViewById(R.id.send_email_content)).setText("Our start");
        tapMenu(mail, R.string.send_email_send);
        AppHost.waitFor(30, mail::isFinishing);
        assertEquals(mail.getString(R.string.send_feedback_finish), ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.state().getJSONArray("outbox").getJSONObject(0);
        // The server records both recipients joined by a comma, in the order they were typed.
        assertEquals("ann@example.com,bob@example.com", sent.getString("mail_to"));
        assertEquals(guid, sent.getString("document_guid"));
        assertEquals("Getting started", sent.getString("title"));
        assertEquals("Read this", sent.getString("subject"));
        assertEquals("Our start", sent.getString("note"));
        assertEquals(USER, sent.getString("reply_to"));
    }
}
