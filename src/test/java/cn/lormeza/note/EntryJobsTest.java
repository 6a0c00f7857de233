/*
 * Drives the app's outside entry points under Robolectric against a local NoteServer: the
 * quick-note notification, the share target, the clipboard watcher service and the analytics
 * upload. Each test starts the server in setUp, then usually signs up through AppHost and opens
 * home with openHome, which waits for the first sync before any database check. Screens are built
 * through build or next so their controllers land in screens, and tearDown hands that list and the
 * account to AppHost.stopHost. Notes are checked three ways: locally by title, in the saved .ziw
 * page, and on the server by guid.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import noteserver.NoteServer;

/** What starts the app from outside: the quick-note notification, the share target, the clipboard watcher, analytics. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    private static final String USER = "entry@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Every controller created here, so that AppHost.stopHost can shut the screens down after each
     * test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, screens);
    }

    /**
     * Clicking the register tab first makes signIn create the account rather than sign in to an
     * existing one. The test fails if signIn reports false.
     */
    private void openHome() throws Exception {
        AppHost.Launch launch = new AppHost.Launch();
        launch.login.findViewById(R.id.registerTab).performClick();
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), USER, "secret1"));
        home = launch.openHome();
        screens.add(launch.homeController);
        // No modified documents means sync has uploaded the starter notes, so later counts and
        // server lookups start from a settled state.
        AppHost.waitFor(30, () -> db().getModifiedDocuments().isEmpty());
    }

    private WizDatabase db() {
        return WizDatabase.getDb(RuntimeEnvironment.getApplication(), USER, null);
    }

    /**
     * setup() runs the activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Builds the screen the given one started last. */
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // peekNextStartedActivity does not consume the intent, so the wait leaves it in place for
        // getNextStartedActivity on the next line.
        AppHost.waitFor(30, () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    /**
     * The main looper is idled before the search so the list is filled, and after the click so the
     * click's work runs. A row counts only if its visible text has the title in square brackets,
     * so one title inside another does not match.
     */
    private static void tapRow(Activity screen, int title) {
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        String text = screen.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private ShadowNotificationManager bar() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Only the first 100 documents the server lists for the account's knowledge base are checked,
     * so a note past that would read as missing.
     */
    private boolean onServer(String guid) throws Exception {
        for (WizDocument each : WizKSXmlRpcServer.getInstance(db().getKbGuid()).getDocuments(0, 100)) {
            if (each.guid.equals(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first local document with exactly this title, or null. Calling equals on the
     * argument keeps documents with a null title from throwing.
     */
    private WizDocument byTitle(String title) {
        for (WizDocument each : db().getAllDocuments()) {
            if (title.equals(each.title)) {
                return each;
            }
        }
        return null;
    }

    /**
     * With the quick-note shortcut on, its notification opens CreateNoteActivity; the typed text is
     * saved (title from its first line) in the default folder and uploaded; an empty note is not saved.
     */
    @Test
    public void quickNoteFromTheNotification() throws Exception {
        openHome();
        home.findViewById(R.id.sliding_menu_settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class);
        tapRow(settings, R.string.shortcut_of_notification_bar);
        NotificationSettingsActivity shortcuts = next(settings, NotificationSettingsActivity.class);
        // Clicking this layout turns the shortcut on. The looper then runs a second of posted work
        // so the notification gets raised.
        shortcuts.findViewById(R.id.notify_settings_create_layout).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The test takes the first notification to be the quick-note one.
        Notification create = bar().getAllNotifications().get(0);
        // The intent saved in the notification's PendingIntent builds the screen just as a tap on
        // the notification would.
        Intent tap = Shadows.shadowOf(create.contentIntent).getSavedIntent();

        CreateNoteActivity quick = build(CreateNoteActivity.class, tap);
        ((EditText) quick.findViewById(R.id.create_note_notify_content)).setText("Shopping list\nmilk and eggs if x<y when y>x");
        quick.findViewById(R.id.create_note_save).performClick();
        AppHost.waitFor(30, quick::isFinishing);
        WizDocument note = byTitle("Shopping list");
        assertEquals(WizSystemSettings.getDefaultDirectory(home), note.location);
        // Plain text taken back out of the saved page must hold the angle brackets as typed, not
        // as markup.
        assertTrue(cn.lormeza.sdk.db.WizAbstractDatabase.getPlainTextFromHtml(savedHtml(note), 0).contains("milk and eggs if x<y when y>x"));
        AppHost.waitFor(30, () -> onServer(note.guid));

        int count = db().getAllDocuments().size();
        // The same notification intent opens a second screen, and its text is left empty.
        CreateNoteActivity empty = build(CreateNoteActivity.class, tap);
        empty.findViewById(R.id.create_note_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.prompt_donot_save_empty), ShadowToast.getTextOfLatestToast());
        // The document count is unchanged, so the empty save wrote nothing.
        assertEquals(count, db().getAllDocuments().size());
    }

    /** The note's page as saved on the phone. */
    private String savedHtml(WizDocument note) throws Exception {
        // Reads the page from the note's .ziw zip on the phone, looked up again by guid so the
        // current record is used.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(db().getDocumentByGuid(note.guid).getZiwFile(home, USER))) {
            return new String(zip.getInputStream(zip.getEntry("index.html")).readAllBytes(), "UTF-8");
        }
    }

    /** Runs the main thread task by task until the note screen has sent its page a script containing the text. */
    private static void assertSent(WizDocumentActivity doc, String script) throws Exception {
        // The screen sends scripts to its page through loadUrl, so the last loaded URL holds the
        // latest script.
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(doc.getWebView());
        ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!String.valueOf(web.getLastLoadedUrl()).contains(script)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not sent: " + script);
            }
            // Tasks run one at a time so a later loadUrl cannot replace the wanted script before
            // it is checked. When the looper is idle, 10 ms of real and clock time pass so delayed
            // tasks and background threads can move on. The whole wait gives up after 30 s of wall
            // time.
            if (looper.isIdle()) {
                Thread.sleep(10);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Delivers the share intent to the share target and builds the note screen it opens, with the page's load and init played. */
    private WizDocumentActivity share(Intent intent) throws Exception {
        // No page really loads here. The test therefore waits for index.html to be requested, then
        // plays onPageFinished and the editor-ready callback the page's script would make.
        ShareListenerActivity target = build(ShareListenerActivity.class, intent);
        WizDocumentActivity note = next(target, WizDocumentActivity.class);
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        AppHost.waitFor(30, () -> String.valueOf(web.getLastLoadedUrl()).contains("index.html"));
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        ((cn.lormeza.note.ui.EditJsInterface) web.getJavascriptInterface("WizNote")).afterWizEditorInit();
        return note;
    }

    /**
     * Puts the content under Download in external storage and returns the file, creating missing
     * folders on the way.
     */
    private static java.io.File file(String name, String content) throws Exception {
        java.io.File f = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download/" + name);
        org.apache.commons.io.FileUtils.writeStringToFile(f, content, "UTF-8");
        return f;
    }

    /**
     * Plain text, an image and two files shared to the app each open a new note in the default folder
     * with that content (the text and the image put into the page, the files attached); the text note is
     * saved and uploaded.
     */
    @Test
    public void sharedTextImageAndFilesBecomeNotes() throws Exception {
        openHome();
        // Lets the share target read the shared files from external storage.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WizDocumentActivity text = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Buy milk"));
        assertSent(text, "WizEditor.insertHtml('Buy milk')");
        assertEquals(WizSystemSettings.getDefaultDirectory(home), text.getDocument().location);
        // The back key makes the screen ask the page to save. The next line answers with the
        // page's HTML, as the editor would.
        text.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertSent(text, "window.WizNote.doSave(");
        ((cn.lormeza.note.ui.EditJsInterface) Shadows.shadowOf(text.getWebView()).getJavascriptInterface("WizNote"))
                .doSave("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><div>Buy milk</div><p>shared from another app</p></body></html>", "true", "true");
        String guid = text.getDocument().guid;
        // The save is done once the server has the note and the local record has no pending
        // change.
        AppHost.waitFor(30, () -> onServer(guid) && db().getDocumentByGuid(guid).localChanged == 0);
        assertTrue(org.apache.commons.io.FileUtils.readFileToString(text.getEditIndexHtml(), "UTF-8").contains("Buy milk"));

        // The content is not a real PNG. The check is only that the file is copied beside the
        // note's page.
        java.io.File png = file("photo.png", "png bytes");
        WizDocumentActivity image = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(png)));
        assertSent(image, "WizEditor.img.insertByPath('index_files/");
        String url = Shadows.shadowOf(image.getWebView()).getLastLoadedUrl();
        // Slices out the copied file's name. For a URL ending in insertByPath('index_files/a.png')
        // it starts 12 characters after "index_files/" begins, which is that string's length, and
        // stops before "')", giving a.png.
        String name = url.substring(url.indexOf("index_files/") + 12, url.indexOf("')"));
        assertTrue(new java.io.File(image.getEditIndexHtml().getParentFile(), "index_files/" + name).exists());

        ArrayList<android.net.Uri> files = new ArrayList<>();
        files.add(android.net.Uri.fromFile(file("plan.txt", "plan")));
        files.add(android.net.Uri.fromFile(file("budget.csv", "1,2")));
        WizDocumentActivity two = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        String twoGuid = two.getDocument().guid;
        // the share is handled half a second after the editor is ready
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Only an attachment count of exactly two passes, one for each shared file.
        AppHost.waitFor(30, () -> db().getDocumentAttachments(twoGuid).size() == 2);
    }

    /**
     * The share's other branches: signed out, a share signs out (the app restarts at its launcher); a shared
     * link, when the account has no inbox address for the server to save it with, is refused with the
     * code's tip and no note opens.
     */
    @Test
    public void sharedWhileSignedOutOrWithoutAnInbox() throws Exception {
        // A link to a path on the local server, with words around it as shared text usually has.
        Intent link = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Worth reading " + server.getBaseUrl() + "/nothing-here");
        build(ShareListenerActivity.class, link);
        // With no account signed in, the restart is started from the application context, so the
        // application's shadow records it.
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restart", false));

        openHome();
        // Now signed in, the same link is refused. The screen finishes at once, the tip comes as a
        // toast, and no note screen is started.
        ShareListenerActivity target = build(ShareListenerActivity.class, link);
        assertTrue(target.isFinishing());
        String tip = home.getString(R.string.tip_private_collector_mywiz);
        AppHost.waitFor(30, () -> tip.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(target).getNextStartedActivity());
    }

    /** The started-service intent for the class, as the system would deliver it. */
    private static Intent startedService(Class<?> cls) {
        // Each getNextStartedService removes an intent from the queue, so intents for other
        // services are dropped on the way to the match.
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getName() + " not started");
    }

    /** Taps the button of the clipboard notification's expanded view; the service gets its command. */
    private void clipButton(org.robolectric.android.controller.ServiceController<?> service, int button) {
        // The newest notification is the clipboard one. Applying its expanded RemoteViews gives
        // real views whose buttons can be clicked.
        Notification clip = bar().getAllNotifications().get(bar().size() - 1);
        android.view.View shown = clip.bigContentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(android.view.View.VISIBLE, shown.findViewById(button).getVisibility());
        shown.findViewById(button).performClick();
        // The click's service intent is taken from the started ones and delivered to the running
        // service with start id 2.
        service.withIntent(startedService(cn.lormeza.note.service.ClipboardWatchService.class)).startCommand(0, 2);
    }

    /**
     * The clipboard setting's row is hidden on this Android version, but a setting kept from before
     * still starts the watcher with home; copied text raises its notification, whose buttons make a note
     * of it and append the next copy to that note.
     */
    @Test
    public void clipboardWatcherCreatesAndAppends() throws Exception {
        // The setting is stored before home opens, since home is what starts the watcher.
        WizSystemSettings.setStatusBarClip(RuntimeEnvironment.getApplication(), true);
        openHome();
        org.robolectric.android.controller.ServiceController<cn.lormeza.note.service.ClipboardWatchService> service =
                Robolectric.buildService(cn.lormeza.note.service.ClipboardWatchService.class,
                        startedService(cn.lormeza.note.service.ClipboardWatchService.class)).create().startCommand(0, 1);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "Call the plumber"));
        // The wait ends only once the newest notification has an expanded view, because the
        // buttons live there.
        AppHost.waitFor(10, () -> bar().size() > 0 && bar().getAllNotifications().get(bar().size() - 1).bigContentView != null);
        clipButton(service, R.id.notify_clip_create);
        // The note title is the copied text, and the saved toast confirms it.
        AppHost.waitFor(30, () -> byTitle("Call the plumber") != null && home.getString(R.string.hava_save).equals(ShadowToast.getTextOfLatestToast()));
        WizDocument note = byTitle("Call the plumber");
        AppHost.waitFor(30, () -> onServer(note.guid));

        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "and the electrician if x<y when y>x"));
        // Cleared so the count that follows measures only the append's toast.
        ShadowToast.reset();
        clipButton(service, R.id.notify_clip_append);
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(home.getString(R.string.hava_save), ShadowToast.getTextOfLatestToast());
        String html = savedHtml(note);
        // Both copies must be in the one saved page. The plain-text check then shows the second
        // copy's angle brackets were kept as text.
        assertTrue(html, html.contains("Call the plumber") && html.contains("and the electrician"));
        assertTrue(html, cn.lormeza.sdk.db.WizAbstractDatabase.getPlainTextFromHtml(html, 0).contains("and the electrician if x<y when y>x"));
        service.destroy();
    }

    /** The analytics reports the stand-in received. */
    private List<org.json.JSONObject> analyticsReports() throws Exception {
        // Reads the server's recorded reports and keeps the analytics ones, parsing each body as
        // JSON. A missing reports array gives an empty list.
        List<org.json.JSONObject> list = new ArrayList<>();
        org.json.JSONArray all = server.state().optJSONArray("reports");
        for (int i = 0; all != null && i < all.length(); i++) {
            if ("analytics".equals(all.getJSONObject(i).getString("kind"))) {
                list.add(new org.json.JSONObject(all.getJSONObject(i).getString("body")));
            }
        }
        return list;
    }

    /**
     * Analytics.init ran at the app's start (install time kept); an action recorded (a widget's
     * search button) is stored, uploaded with the first home start of the day to the stand-in, and
     * cleared; a second start the same day uploads nothing.
     */
    @Test
    public void analyticsAreStoredAndUploadedOnceADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A positive install time shows analytics was set up when the app started.
        assertTrue(cn.lormeza.analytics.AnalyticsLocalStorageManager.getInstallTime(app) > 0);
        AppHost.Launch launch = new AppHost.Launch();
        launch.login.findViewById(R.id.registerTab).performClick();
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), USER, "secret1"));
        // The widget search is opened before home, so its action is stored locally and counted
        // once.
        build(DesktopListenerActivity.class, DesktopListenerActivity.getSearchIntent(app,
                DesktopListenerActivity.WidgetActionFrom.BIG_WIDGET));
        String action = "DesktopWidget_BIG_WIDGET_SEARCH";
        assertEquals(Integer.valueOf(1), cn.lormeza.analytics.AnalyticsLocalStorageManager.getAllActions(app).get(action));

        home = launch.openHome();
        screens.add(launch.homeController);
        // The first home start of the day must upload exactly one report and empty the local
        // action store.
        AppHost.waitFor(30, () -> analyticsReports().size() == 1
                && cn.lormeza.analytics.AnalyticsLocalStorageManager.getAllActions(app).isEmpty());
        org.json.JSONObject report = analyticsReports().get(0);
        assertEquals(1, report.getJSONObject("actions").getInt(action));
        // Install days and use days are both 1 for an account signed up on the same day.
        assertEquals(1, report.getInt("installDays"));
        assertEquals(1, report.getInt("useDays"));
        assertFalse(report.getBoolean("isAnonymous"));
        assertTrue(report.has("durations"));

        ActivityController<AccountHomeActivity> again = Robolectric.buildActivity(AccountHomeActivity.class).setup();
        screens.add(again);
        // A second home start that day: once sync settles, two more seconds give any upload time
        // to arrive. The report count staying at 1 shows nothing more was sent.
        AppHost.waitFor(30, () -> db().getModifiedDocuments().isEmpty());
        Thread.sleep(2000);
        assertEquals(1, analyticsReports().size());
    }
}
