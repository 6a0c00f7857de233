/*
 * Drives the app's older screens one at a time under Robolectric, against a NoteServer started for
 * each test, and checks what each screen hands back: result intents, toasts, saved settings,
 * server state and the pages its WebViews load. setUp starts the server, finishes any open
 * activities and signs a fresh user up to reach AccountHomeActivity. Most tests call a screen's
 * own start helper from home and build the activity from the intent AppHost.next returns; the rest
 * build it from a hand-made intent. Every built controller is kept in screens so tearDown can hand
 * it to AppHost.stopHost with the server and user.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.menu;
import static cn.lormeza.note.AppHost.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** The older generation's screens, each started as its caller starts it (or from its intent), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensJobsTest {
    /**
     * The one account each test signs up; tearDown passes the same id to stopHost.
     */
    private static final String USER = "older@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Controllers of every screen open() builds, in build order, handed to AppHost.stopHost after
     * each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        // Called before the sign-up, so it acts on whatever an earlier test left open.
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /**
     * setup() takes the screen through create, start, post-create, resume and visible. The
     * controller is recorded for teardown, and the main looper is idled so work the screen posted
     * while starting has run before the test reads its views.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** The address typed into the setting is handed back in its standard form; a bad one is refused. */
    @Test
    public void serverAddressSettingHandsBackTheAddress() throws Exception {
        // The screen is built from the intent that next(home) yields after startForResult, so it
        // gets the extras its caller puts in.
        ServerAddressSettingActivity.startForResult(home, USER);
        ServerAddressSettingActivity screen = open(ServerAddressSettingActivity.class, next(home));
        // the address the login bound the user to is shown
        assertEquals(server.getBaseUrl(), ((EditText) screen.findViewById(R.id.server_address_setting_address)).getText().toString());
        ((EditText) screen.findViewById(R.id.server_address_setting_address)).setText("notes.example.org/");
        // OK both closes the screen and sets the result intent read below.
        screen.findViewById(R.id.server_address_setting_ok).performClick();
        assertTrue(screen.isFinishing());
        Intent data = Shadows.shadowOf(screen).getResultIntent();
        assertEquals("http://notes.example.org", ServerAddressSettingActivity.getStandardServerAddress(data));
    }

    /** Personal certificate set up on the stand-in; the group key screen takes the right password and refuses a wrong one. */
    @Test
    public void certificateIsSetUpAndVerified() throws Exception {
        SetupCertActivity.startForPersonalCert(home);
        SetupCertActivity setup = open(SetupCertActivity.class, next(home));
        ((EditText) setup.findViewById(R.id.certPass)).setText("keypass");
        ((EditText) setup.findViewById(R.id.certRePass)).setText("keypass");
        ((EditText) setup.findViewById(R.id.certHint)).setText("the hint");
        // Done is pressed with the password and its repeat equal and a hint set; the screen
        // finishing is what the test takes as the end of the setup.
        menu(setup, R.drawable.icon_action_done);
        AppHost.waitFor(30, setup::isFinishing);
        // The password check runs on the certificate held by WizASXmlRpcServer's instance, not on
        // anything the screen holds.
        WizObject.WizCert cert = WizASXmlRpcServer.getInstance().getUserCert();
        assertTrue(cert.checkPassword("keypass"));

        // The same certificate is verified for the group guid "biz1".
        VerifyCertActivity.start(home, cert, "biz1");
        VerifyCertActivity verify = open(VerifyCertActivity.class, next(home));
        ((EditText) verify.findViewById(R.id.verify_password)).setText("wrong");
        // Resetting drops toasts from the setup, so the latest toast below can only come from this
        // wrong try.
        ShadowToast.reset();
        menu(verify, R.drawable.icon_action_done);
        assertEquals(verify.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());
        ((EditText) verify.findViewById(R.id.verify_password)).setText("keypass");
        menu(verify, R.drawable.icon_action_done);
        assertTrue(verify.isFinishing());
        // A right password finishes the verify screen, and SetupCertActivity is started from it.
        assertEquals(SetupCertActivity.class.getName(), next(verify).getComponent().getClassName());
    }

    /** The welcome pager's "try without an account" signs in the default user and opens home. */
    @Test
    public void welcomeTryWithoutAccountReachesHome() throws Exception {
        WelcomeActivity.startForResult(home);
        WelcomeActivity welcome = open(WelcomeActivity.class, next(home));
        welcome.findViewById(R.id.welcome_login_default_account).performClick();
        assertEquals(AccountHomeActivity.class.getName(), next(welcome).getComponent().getClassName());
        // The default-account button also stores that account's id as the default user.
        assertEquals("anonymous@lormeza.cn", cn.lormeza.sdk.settings.WizSystemSettings.getDefaultUserId(welcome));
    }

    /** The welcome pager's create button makes an account on the stand-in, and its sign-in button signs in to it. */
    @Test
    public void welcomeCreatesAnAccountAndSignsInToIt() throws Exception {
        WelcomeActivity.startForResult(home);
        WelcomeActivity welcome = open(WelcomeActivity.class, next(home));
        welcome.findViewById(R.id.welcome_create_account).performClick();
        Intent createIntent = next(welcome);
        // Built from the very intent welcome started, so that intent can be matched when the
        // result is handed back below.
        CreateAccountActivity create = open(CreateAccountActivity.class, createIntent);
        ((EditText) create.findViewById(R.id.account_create_user_id)).setText("fresh@example.com");
        ((EditText) create.findViewById(R.id.account_create_password)).setText("secret2");
        ((EditText) create.findViewById(R.id.account_create_confirm_password)).setText("secret2");
        create.findViewById(R.id.account_create).performClick();
        AppHost.waitFor(30, create::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        // The create screen's OK is handed to welcome by hand, with the intent that started it, as
        // the platform does when a started screen returns.
        Shadows.shadowOf(welcome).receiveResult(createIntent, Activity.RESULT_OK, null);
        assertEquals(AccountHomeActivity.class.getName(), next(welcome).getComponent().getClassName());

        // A second welcome screen, started afresh from home, checks that the account just made can
        // be signed in to.
        WelcomeActivity.startForResult(home);
        WelcomeActivity again = open(WelcomeActivity.class, next(home));
        again.findViewById(R.id.welcome_login_account).performClick();
        LoginActivity login = open(LoginActivity.class, next(again));
        ((EditText) login.findViewById(R.id.account_login_user_id)).setText("fresh@example.com");
        ((EditText) login.findViewById(R.id.account_login_password)).setText("secret2");
        login.findViewById(R.id.account_login).performClick();
        AppHost.waitFor(30, login::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
        // The signed-in id is read from the account settings, so a login screen that merely
        // finished would not pass.
        assertEquals("fresh@example.com", cn.lormeza.sdk.settings.WizAccountSettings.getUserId(login));
    }

    /** The comment page of a note loads from the stand-in; the page's bridge sets the result and closes the screen. */
    @Test
    public void commentPageLoadsAndItsBridgeWorks() throws Exception {
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // Any note will do; the first one the new account holds is used.
        WizObject.WizDocument note = db.getAllDocuments().get(0);
        Intent intent = new Intent(home, CommentActivity.class);
        // The extra keys here are kbGuid and documentGuid; the older viewer below takes KbGuid and
        // DocumentGuid.
        intent.putExtra("kbGuid", db.getKbGuid());
        intent.putExtra("documentGuid", note.guid);
        CommentActivity comments = open(CommentActivity.class, intent);
        android.webkit.WebView web = comments.findViewById(R.id.networkView);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl()) && url.contains(note.guid));
        // Robolectric's WebView only records the URL, so the page is fetched here with a plain
        // HTTP request to show the server serves it.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // The object the screen registered under WizNoteAndroid is called the way page script
        // would call it. setResultCode("1") gives RESULT_OK, which is -1 on Android, and close
        // finishes the screen.
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("WizNoteAndroid");
        ((WebViewAsyncGetURLActivity.JsInterface) bridge).setResultCode("1");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(comments).getResultCode());
        ((WebViewAsyncGetURLActivity.JsInterface) bridge).close();
        assertTrue(comments.isFinishing());
    }

    /** A reminder added on a note (reminders bought by the test) is saved on the stand-in. */
    @Test
    public void reminderIsSavedOnTheStandIn() throws Exception {
        // Turns the reminder feature on in the user's advanced-features preferences before the
        // screen starts. commit writes synchronously, so the flag is in place when the screen
        // reads it.
        home.getSharedPreferences("advance_features_" + USER, android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("advanced_add_remind", true).commit();
        WizObject.WizDocument note = WizDatabase.getDb(home, USER, null).getAllDocuments().get(0);
        AddRemindTaskActivity.startForAdd(home, note, "", USER);
        AddRemindTaskActivity add = open(AddRemindTaskActivity.class, next(home));
        ShadowToast.reset();
        // The menu item titled with R.string.add saves the reminder; the success toast is awaited
        // because the save completes after the click.
        menu(add, R.string.add);
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(add.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        // The server's own state must hold exactly one task, under whatever key, and that task
        // must point at the note.
        org.json.JSONObject tasks = server.state().getJSONObject("tasks");
        assertEquals(1, tasks.length());
        assertEquals(note.guid, tasks.getJSONObject(tasks.keys().next()).getString("documentGuid"));

        AllRemindTaskActivity.startForResult(home);
        AllRemindTaskActivity all = open(AllRemindTaskActivity.class, next(home));
        androidx.recyclerview.widget.RecyclerView list = all.findViewById(R.id.all_task_list);
        // Each check measures and lays out the RecyclerView at 1080 by 1920 again, because it
        // creates row views only on layout and its rows may arrive after an earlier pass.
        AppHost.waitFor(30, () -> {
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return AppHost.visibleText(list).contains(note.title);
        });
    }

    /** The older viewer loads a note's body. */
    @Test
    public void olderViewerLoadsTheBody() throws Exception {
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        WizObject.WizDocument note = db.getAllDocuments().get(0);
        Intent intent = new Intent(home, ViewNoteActivity.class);
        intent.putExtra("KbGuid", db.getKbGuid());
        intent.putExtra("DocumentGuid", note.guid);
        ViewNoteActivity view = open(ViewNoteActivity.class, intent);
        // The WebView is looked up afresh on each check, since it may not be in the view tree yet
        // when the screen first resumes.
        AppHost.waitFor(30, () -> {
            android.webkit.WebView web = findWebView(view.getWindow().getDecorView());
            return web != null && Shadows.shadowOf(web).getLastLoadedUrl() != null;
        });
        String url = Shadows.shadowOf(findWebView(view.getWindow().getDecorView())).getLastLoadedUrl();
        // The body is loaded from a local file, so the file is read straight from disk through the
        // URI's path, as UTF-8.
        assertTrue(url, url.startsWith("file:"));
        String body = new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
        assertTrue(body, body.contains("Welcome"));
    }

    /**
     * Depth-first search in child order. It returns v itself if v is a WebView, otherwise the
     * first WebView found beneath it, and null for a non-WebView leaf or a group with none below
     * it.
     */
    private static android.webkit.WebView findWebView(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The settings rows save their choices; the messages row opens the messages settings, whose interval is saved. */
    @Test
    public void systemSettingRowsSaveTheirSettings() throws Exception {
        SystemSettingActivity.start(home);
        SystemSettingActivity settings = open(SystemSettingActivity.class, next(home));
        // Picks the first entry of the personal download type list; the stored string must equal
        // the first item of the value array, not the entry's label.
        choose(settings, "personalDownloadTypeListPreference", 0);
        String[] values = settings.getResources().getStringArray(R.array.download_document_data_department_value);
        assertEquals(values[0], cn.lormeza.sdk.settings.WizSystemSettings.getPersonalDownLoadDataTypeString(settings));

        row(settings, "system_settings_messages");
        MessagesSettingActivity messages = open(MessagesSettingActivity.class, next(settings));
        // Picks an interval index that differs from the current one, so that the save is visible:
        // a current index of 1 gives 2, and any other gives 1.
        int index = cn.lormeza.sdk.settings.WizSystemSettings.getLoopIntervalTimeIndex(messages) == 1 ? 2 : 1;
        choose(messages, "messages_settings_loop_interval_time", index);
        assertEquals(index, cn.lormeza.sdk.settings.WizSystemSettings.getLoopIntervalTimeIndex(messages));
    }

    /** Taps the settings row of the preference with this key. */
    private static void row(android.preference.PreferenceActivity screen, String key) {
        // Adapter positions count every shown item, category headers included, so the index of the
        // Preference whose key matches is the position to click. Idling afterwards lets the dialog
        // or screen the click opens appear; a key that is not shown fails the test.
        android.widget.ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Taps the list row and picks the entry at this index in the dialog it opens. */
    private static void choose(android.preference.PreferenceActivity screen, String key, int index) {
        row(screen, key);
        // The most recent dialog is taken to be the list dialog the row opened, and index is a
        // position in its list.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(index);
        ShadowLooper.idleMainLooper();
    }

    /** The group picker lists the user's groups and hands back the one tapped. */
    @Test
    public void selectGroupHandsBackTheTappedGroup() throws Exception {
        // The server makes a group for this user. It reaches the phone only through a sync, which
        // is triggered here with home's sync menu item, and the test then waits until the local
        // database holds one group.
        String group = server.makeGroup(USER, "Team Notes", 100);
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, USER, null).getAllGroups().size() == 1);
        SelectGroupActivity.startForResult(home);
        SelectGroupActivity select = open(SelectGroupActivity.class, next(home));
        android.widget.ExpandableListView groups = select.findViewById(R.id.select_group_show_group);
        assertEquals("Team Notes", ((cn.lormeza.sdk.api.WizObject.WizKb) groups.getExpandableListAdapter().getChild(0, 0)).name);
        // Clicks on an ExpandableListView take a flat position, so the packed position of group 0,
        // child 0 is converted to one.
        groups.performItemClick(null, groups.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertTrue(select.isFinishing());
        assertEquals(group, SelectGroupActivity.getKbGuid(Shadows.shadowOf(select).getResultIntent()));
    }

    /** The account info rows open the statistics (its lists filled) and the templates. */
    @Test
    public void accountInfoRowsOpenTheirScreens() throws Exception {
        AccountInfoActivity info = open(AccountInfoActivity.class, new Intent(home, AccountInfoActivity.class));
        androidx.recyclerview.widget.RecyclerView rows = info.findViewById(R.id.account_info_list_view);
        infoRow(rows, info.getString(R.string.document_data_statistics)).performClick();
        NoteStatisticDataActivity stats = open(NoteStatisticDataActivity.class, next(info));
        androidx.recyclerview.widget.RecyclerView personal = stats.findViewById(R.id.note_statistic_data_person_note);
        // The statistics list may get its adapter, or its items, after it starts, so both a set
        // adapter and at least one item are waited for.
        AppHost.waitFor(30, () -> personal.getAdapter() != null && personal.getAdapter().getItemCount() > 0);

        infoRow(rows, info.getString(R.string.my_templates)).performClick();
        assertEquals(TemplatesActivity.class.getName(), next(info).getComponent().getClassName());
    }

    private static android.view.View infoRow(androidx.recyclerview.widget.RecyclerView list, String title) throws Exception {
        // A one-element array lets the lambda keep the matched row, because it cannot assign to a
        // local variable.
        android.view.View[] found = new android.view.View[1];
        AppHost.waitFor(20, () -> {
            // Each try lays the list out 4000 pixels tall, more than the 1920 used elsewhere, so
            // that rows further down get views too.
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row matches when AppHost.visibleText of that child contains the title inside
                // square brackets.
                if (AppHost.visibleText(list.getChildAt(i)).contains("[" + title + "]")) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** From the welcome pager's social button: WeChat is absent, QQ goes to the browser, Weibo's page loads from the stand-in. */
    @Test
    public void snsSignInScreens() throws Exception {
        WelcomeActivity.startForResult(home);
        WelcomeActivity welcome = open(WelcomeActivity.class, next(home));
        welcome.findViewById(R.id.welcome_login_account_open_id).performClick();
        // The social sign-in chooser is started from welcome's open-id button.
        OpenIdChooseSnsTypeActivity choose = open(OpenIdChooseSnsTypeActivity.class, next(welcome));

        choose.findViewById(R.id.wechat_login).performClick();
        // Toasts are reset before the wechat_login screen is built, so the toast checked is the
        // one it shows while starting.
        ShadowToast.reset();
        open(OpenIdLoginActivity.class, next(choose));
        assertEquals(choose.getString(R.string.wechat_note_installed), ShadowToast.getTextOfLatestToast());

        // the phone has a browser
        android.content.ComponentName browserApp = new android.content.ComponentName("com.example.browser", "com.example.browser.Main");
        // Registers an activity with a VIEW filter for http in the package manager, so a VIEW
        // intent for an http address has an app to resolve to.
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(home.getPackageManager());
        pm.addActivityIfNotPresent(browserApp);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addIntentFilterForActivity(browserApp, web);
        choose.findViewById(R.id.qq_login).performClick();
        OpenidLoginByWebviewActivity qq = open(OpenidLoginByWebviewActivity.class, next(choose));
        // The qq_login screen starts a VIEW intent whose address is on the server and ends in
        // st=qq.
        Intent browser = next(qq);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.getBaseUrl()) && browser.getDataString().endsWith("st=qq"));

        choose.findViewById(R.id.weibo_login).performClick();
        OpenidLoginByWebviewActivity weibo = open(OpenidLoginByWebviewActivity.class, next(choose));
        // The weibo_login screen loads its page in its own WebView instead; the URL it records is
        // then fetched and must return 200.
        android.webkit.WebView page = findWebView(weibo.getWindow().getDecorView());
        AppHost.waitFor(30, () -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl()));
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
    }
}
