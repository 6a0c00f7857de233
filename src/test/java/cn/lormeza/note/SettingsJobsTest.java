/*
 * Drives the app's settings screens under Robolectric from a signed-up account's home, and checks
 * that each choice is stored in WizSystemSettings and reaches the code that uses it: the note
 * editor's script, the floating button, the notification bar, the theme of rebuilt screens, the
 * launcher's splash ad and the upgrade guide. setUp starts a NoteServer through AppHost, and each
 * test first calls openHome to sign USER up. Every screen built by next goes into screens, which
 * tearDown gives to AppHost.stopHost along with the server. The helpers act as a user's taps: they
 * read the started intent from a shadow, build the target activity, click rows, dialog items and
 * buttons, and idle the main looper after each step so posted work runs before the asserts.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.settings.WizSystemSettings;
import noteserver.NoteServer;

/** Settings, notifications, themes, the splash ad and the upgrade guide, driven from home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The account every test signs up; tearDown passes it to stopHost, and ziws reads its data
     * directory.
     */
    private static final String USER = "settings@example.com";
    /**
     * Replaced in each setUp, so no test sees another test's server.
     */
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Activities built by next, plus the home the splash test builds itself; tearDown hands them
     * all to stopHost.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The returned server gives openHome its base URL and lets tests publish data, such as the
        // splash ad.
        server = AppHost.startHost();
        // screens left open by earlier tests of this process are not this run's
        WizApplication.finishAllActivity();
    }

    @After
    public void tearDown() throws Exception {
        // The server, the user and every screen this run built go to stopHost together, so the
        // next test does not start with them.
        AppHost.stopHost(server, USER, screens);
    }

    private void openHome() throws Exception {
        // home is the screen most tests start from, and the one later helpers click on.
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    /** Builds the screen the given one started last. */
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // The screen may start the next one from a background callback, so this waits with peek,
        // which leaves the intent queued.
        AppHost.waitFor(30, () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so a later call to next with the
        // same screen sees the start after it.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen started a different activity than the caller expects, before
        // anything is built.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the intent the app
        // sent.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Taps the row of a preference screen showing the title. */
    private static void tapRow(Activity screen, int title) {
        // Lets pending work reach the adapter before its rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        String text = screen.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Looks for the title inside brackets, the form in which visibleText is expected to
            // give each text, so a title that is only part of a longer text does not match.
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) {
                // Only the first matching row is clicked; the idle after it lets any dialog or
                // screen the click opens appear.
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails with the whole list's text, so a wrong or renamed title shows what the screen
        // offered instead.
        throw new AssertionError("no row " + text + " in " + AppHost.visibleText(list));
    }

    private static void chooseInDialog(int row) {
        // Works on the dialog opened last; the cast fails if that dialog is not an appcompat
        // AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(row);
        ShadowLooper.idleMainLooper();
    }

    private static void pressOk() {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the positive button runs the dialog's confirm handler, and idling lets the work
        // it posts run.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the floating button's new note and builds the note screen, with the page's load played. */
    private WizDocumentActivity newNote() throws Exception {
        // The new-note action is in the floating menu, so the menu is expanded first; each idle
        // lets one second of main-thread time pass so the menu's animation can finish.
        home.findViewById(R.id.fab_expand_menu_button).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        home.findViewById(R.id.fab_new_note).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The home screen starts the note screen, and next checks and builds it.
        WizDocumentActivity doc = next(home, WizDocumentActivity.class);
        android.webkit.WebView web = doc.findViewById(R.id.xwalkview);
        // Robolectric's WebView does not load pages, so the test waits for the editor page's URL
        // and then calls onPageFinished itself; that call is what lets the note screen go on to
        // set up its editor.
        AppHost.waitFor(30, () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains("index.html"));
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, Shadows.shadowOf(web).getLastLoadedUrl());
        return doc;
    }

    /** Runs the main thread's work task by task until the note screen has sent its page a script with the text. */
    private static void assertSent(WizDocumentActivity doc, String text) throws Exception {
        // Scripts go to the page through loadUrl, so the last loaded URL holds the last script
        // sent.
        android.webkit.WebView web = doc.findViewById(R.id.xwalkview);
        ShadowLooper looper = Shadows.shadowOf(android.os.Looper.getMainLooper());
        // A real-time limit of 30 seconds, because the loop also waits on background threads.
        long end = System.currentTimeMillis() + 30000;
        while (!String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not sent: " + text);
            }
            // With nothing due, real time is let pass so background threads can post work, and the
            // clock moves on 10 ms so delayed tasks become due.
            if (looper.isIdle()) {
                Thread.sleep(10);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10));
            } else {
                // Only one task runs before the URL is checked again, so each script is seen
                // before a later one can replace it.
                looper.runOneTask();
            }
        }
    }

    /** Taps the row of a list showing the text. */
    private static void tapListRow(ListView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private SettingsActivity openSettings() throws Exception {
        home.findViewById(R.id.sliding_menu_settings).performClick();
        return next(home, SettingsActivity.class);
    }

    /**
     * The .ziw files found anywhere under the account's data directory; the tests use an empty
     * result to mean no note content is on the device.
     */
    private static java.util.Collection<java.io.File> ziws() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return org.apache.commons.io.FileUtils.listFiles(new java.io.File(
                cn.lormeza.sdk.api.WizStorageManager.getAccountDataDirectory(app, USER)), new String[] {"ziw"}, true);
    }

    private void syncFromMenu() {
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's menu items use string resource ids as item ids; performIdentifierAction
        // returns true only if an item with that id was found and run.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.string.action_sync, 0));
    }

    @Test
    public void settingsAreSavedAndUsed() throws Exception {
        // Each test opens home first, so settings work on an account that is signed up and synced.
        openHome();
        SettingsActivity settings = openSettings();
        // one storage volume on this device: the storage row is left out
        assertNull(prefs(settings).findPreference("externalStoragePosition"));
        // Picking the third quality option (index 2) must store "1920".
        tapRow(settings, R.string.upload_image_quality);
        chooseInDialog(2);
        assertEquals("1920", WizSystemSettings.getUploadImageQuality(home));
        tapRow(settings, R.string.system_settings_default_page);
        // Index 1 of the default-page dialog makes the messages page the default on home.
        chooseInDialog(1);
        assertTrue(home.isMessagesDefaultShow());
        // The auto-adapt row asks before changing anything, and OK turns the setting off.
        tapRow(settings, R.string.title_change_auto_adapt_2_screen);
        pressOk();
        assertFalse(WizSystemSettings.isAutoAdaptsScreen(home));
        // This row is a plain toggle with no dialog: one tap turns the today-remind item off.
        tapRow(settings, R.string.pref_show_today_remind);
        assertFalse(WizSystemSettings.isShowTodayRemindItem(home));
        // Index 3 of the size list and index 5 of the spacing list are the values the new note's
        // script must carry further down: 14pt and 2.0.
        tapRow(settings, R.string.system_settings_edit_font_size);
        chooseInDialog(3);
        tapRow(settings, R.string.system_settings_edit_line_spacing);
        chooseInDialog(5);
        assertEquals("2.0", String.valueOf(prefs(settings).findPreference("system_setting_edit_note_line_spacing").getSummary()));
        tapRow(settings, R.string.pref_default_directory);
        // The folder row starts SelectFolderActivity for a result.
        SelectFolderActivity folders = next(settings, SelectFolderActivity.class);
        tapListRow((ListView) folders.findViewById(R.id.selectAttributeListView), "Work notes");
        // Robolectric does not return the result by itself, so the request's intent and the folder
        // screen's result code and data are handed back to the settings screen.
        Shadows.shadowOf(settings).receiveResult(Shadows.shadowOf(settings).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(folders).getResultCode(), Shadows.shadowOf(folders).getResultIntent());
        assertEquals("/Work notes/", WizSystemSettings.getDefaultDirectory(home));
        assertTrue(String.valueOf(prefs(settings).findPreference("systemSettingsDefaultDirectory").getSummary()).contains("Work notes"));
        // the editor of a new note gets the size and spacing, and the note goes to the folder
        WizDocumentActivity note = newNote();
        assertSent(note, "font-size: 14pt; line-height: 2.0;");
        // The new note is placed in the default folder chosen above.
        assertEquals("/Work notes/", note.getDocument().location);
    }

    /** Clearing the cache deletes the downloaded notes; the offline setting decides what the next sync downloads again. */
    @Test
    public void clearCacheAndOfflinePolicy() throws Exception {
        openHome();
        // Signing up synced notes down, so there is content for the cache clear to remove.
        assertFalse(ziws().isEmpty());
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.pref_personal_offline);
        OfflineSettingsActivity offline = next(settings, OfflineSettingsActivity.class);
        ((android.widget.RadioButton) ((android.widget.RadioGroup) offline.findViewById(R.id.note_offline)).getChildAt(0)).performClick();
        offline.finish();
        // The screen's result is handed back by hand; the result intent is null, so settings must
        // read the choice from storage.
        Shadows.shadowOf(settings).receiveResult(Shadows.shadowOf(settings).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(offline).getResultCode(), null);
        assertEquals(WizSystemSettings.DownloadDataType.DOWNLOAD_NULL, WizSystemSettings.getPersonalDownLoadDataType(home));
        tapRow(settings, R.string.title_clear_sdcard_cache_data);
        // Two seconds of main-thread time pass so the confirmation dialog is the latest one before
        // OK is pressed.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        pressOk();
        // The files are deleted off the main thread, so the test waits for the directory to empty.
        AppHost.waitFor(30, () -> ziws().isEmpty());
        // With the no-download setting, a full sync must leave the directory empty.
        syncFromMenu();
        AppHost.waitFor(30, () -> !cn.lormeza.sdk.api.WizSync.isSyncing(USER));
        assertTrue(ziws().isEmpty());
        // all notes: the next sync downloads the note again
        tapRow(settings, R.string.pref_personal_offline);
        offline = next(settings, OfflineSettingsActivity.class);
        ((android.widget.RadioButton) ((android.widget.RadioGroup) offline.findViewById(R.id.note_offline)).getChildAt(3)).performClick();
        offline.finish();
        syncFromMenu();
        AppHost.waitFor(30, () -> !ziws().isEmpty());
    }

    /** The floating button's long press does what SettingFloatActionButtonActivity chose. */
    @Test
    public void floatingButtonLongPress() throws Exception {
        openHome();
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.system_settings_button_setting);
        SettingFloatActionButtonActivity fab = next(settings, SettingFloatActionButtonActivity.class);
        fab.findViewById(R.id.change_long_layout).performClick();
        // Index 5 of the long-press choices is the camera-for-computer action, and the screen must
        // show its name.
        chooseInDialog(5);
        assertTrue(AppHost.visibleText(fab).contains(fab.getString(R.string.camera_for_computer)));
        // The long press on home must now start CameraForComputerActivity, which next asserts.
        home.findViewById(R.id.fab_expand_menu_button).performLongClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        next(home, CameraForComputerActivity.class);
    }

    /** Quick-create notification on and off; the clipboard row is hidden on this Android version. */
    @Test
    public void notificationShortcuts() throws Exception {
        openHome();
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.shortcut_of_notification_bar);
        NotificationSettingsActivity notify = next(settings, NotificationSettingsActivity.class);
        // The clipboard shortcut's row is hidden on the SDK level this test runs on.
        assertEquals(android.view.View.GONE, notify.findViewById(R.id.notify_settings_clip_layout).getVisibility());
        // The shadow counts the notifications the app has posted, so bar.size() shows whether the
        // quick-create shortcut is in the bar.
        org.robolectric.shadows.ShadowNotificationManager bar = Shadows.shadowOf((android.app.NotificationManager)
                home.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // The same row turns the shortcut on and then off: one notification after the first tap,
        // none after the second.
        notify.findViewById(R.id.notify_settings_create_layout).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(WizSystemSettings.isStatusBarCreateOpen(home));
        assertEquals(1, bar.size());
        notify.findViewById(R.id.notify_settings_create_layout).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(WizSystemSettings.isStatusBarCreateOpen(home));
        assertEquals(0, bar.size());
    }

    /** Message alerts and do-not-disturb times are kept; push registration fails as absent and the screen goes on. */
    @Test
    public void messageNotificationSettings() throws Exception {
        openHome();
        SettingsActivity settings = openSettings();
        tapRow(settings, R.string.system_settings_messages);
        MessagesSettingsActivity messages = next(settings, MessagesSettingsActivity.class);
        tapRow(messages, R.string.pref_comment_alert);
        // The toggle's work is let run for two seconds before the stored value is checked.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(WizSystemSettings.isReceiveCommentAlertMessage(home));
        tapRow(messages, R.string.pref_no_disturb_begin);
        // The begin-time row opens a platform TimePickerDialog, not an appcompat one, so it is
        // handled here rather than with pressOk.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 30);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 23 hours and 30 minutes must be stored as "23:30" and shown as the row's summary.
        assertEquals("23:30", String.valueOf(WizSystemSettings.getFeatureAlertsBegainTimeString(home)));
        assertEquals("23:30", String.valueOf(prefs(messages).findPreference("messages_settings_no_disturb_begin_time").getSummary()));
        // The screen must stay open after these changes.
        assertFalse(messages.isFinishing());
        tapRow(messages, R.string.messages_settings_notifications);
        // Turning notifications off also disables the at-alert row that depends on them.
        assertFalse(WizSystemSettings.isNotificationsOpen(home));
        assertFalse(prefs(messages).findPreference("messages_settings_at_alert").isEnabled());
    }

    /** A free theme rebuilds the open screens in its colours and ticks itself alone; a VIP theme asks an unpaid user to upgrade; night reaches the editor. */
    @Test
    public void colourThemes() throws Exception {
        openHome();
        // Themes are reached from the account screen, whose key-value list holds the colour theme
        // row.
        home.findViewById(R.id.sliding_menu_account).performClick();
        AccountInfoAndSettingsActivity account = next(home, AccountInfoAndSettingsActivity.class);
        tapListRow((ListView) account.findViewById(R.id.list_key_value), account.getString(R.string.color_theme));
        ColorThemeActivity first = next(account, ColorThemeActivity.class);
        // The controller next has just added; after the theme change it holds the recreated
        // activity, which is why the test keeps it.
        ActivityController<?> themes = screens.get(screens.size() - 1);
        tapRow(first, R.string.pref_theme_pink);
        // Pink is stored as theme index 2.
        assertEquals(2, WizSystemSettings.getThemeIndex(home));
        // The recreate is posted, so the main looper must run before the controller gives the new
        // instance.
        ShadowLooper.idleMainLooper();
        Activity rebuilt = themes.get();
        assertTrue(rebuilt != first);
        // The rebuilt screen must resolve the same colorPrimary as a context wrapped in the pink
        // style.
        assertEquals(colorPrimary(new android.view.ContextThemeWrapper(home, R.style.Theme_Wiz_Pink)), colorPrimary(rebuilt));
        // the rebuilt screen ticks the chosen theme alone
        android.preference.PreferenceScreen rows = prefs(rebuilt).getPreferenceScreen();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            android.preference.CheckBoxPreference row = (android.preference.CheckBoxPreference) rows.getPreference(i);
            // Every row must be a CheckBoxPreference, and only the pink row may be ticked; the key
            // is the failure message.
            assertEquals(row.getKey(), "colorThemeClassicPink".equals(row.getKey()), row.isChecked());
        }
        // Autumn needs VIP: the index stays 2, and confirming the dialog starts
        // UpgradeVIPActivity.
        tapRow(rebuilt, R.string.pref_theme_autumn);
        assertEquals(2, WizSystemSettings.getThemeIndex(home));
        pressButton(android.content.DialogInterface.BUTTON_POSITIVE);
        next(rebuilt, UpgradeVIPActivity.class);
        tapRow(rebuilt, R.string.pref_theme_night);
        // Night is free and is stored as index 5; a new note's editor must then get a night-mode
        // script.
        assertEquals(5, WizSystemSettings.getThemeIndex(home));
        assertSent(newNote(), "nightMode: {\n    enable: true");
    }

    private static int colorPrimary(android.content.Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // resolveRefs is true, so value.data holds the colour itself and not a reference to it.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static void pressButton(int which) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Without an ad the launcher goes straight on; with one the stand-in serves, the splash shows it first. */
    @Test
    public void splashAd() throws Exception {
        openHome();
        // No ad has been published yet, so the launcher must start home directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(30, () -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        // peek leaves the intent queued; it is taken below to build that home.
        assertEquals(AccountHomeActivity.class.getName(), Shadows.shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        // start "0" and an end one day ahead make the ad current now; its images and link point at
        // this run's server.
        org.json.JSONObject ad = new org.json.JSONObject().put("adName", "spring-sale").put("adTitle", "Spring sale")
                .put("aimUser", "all").put("adDescription", "Half price").put("start", "0")
                .put("end", String.valueOf(System.currentTimeMillis() + 86400000L))
                .put("images", new org.json.JSONArray().put(server.getBaseUrl() + "/page/img/ad.png"))
                .put("thumb", new org.json.JSONArray().put(server.getBaseUrl() + "/page/img/thumb.png"))
                .put("link", server.getBaseUrl() + "/page/standin?what=sale");
        server.publishAd(ad);
        // the home the launcher opens fetches the ad on its start; the launcher shows it on the next one
        Intent homeIntent = Shadows.shadowOf(main).getNextStartedActivity();
        // Building this home makes it fetch the ad, which it saves in the ad directory.
        screens.add(Robolectric.buildActivity(AccountHomeActivity.class, homeIntent).setup());
        java.io.File adFile = new java.io.File(cn.lormeza.sdk.api.WizStorageManager.getAdDir(home), "ad_file");
        // The saved ad file must hold the published ad's name before a second launcher is built.
        AppHost.waitFor(30, () -> adFile.exists() && org.apache.commons.io.FileUtils.readFileToString(adFile).contains("spring-sale"));
        // A second launcher now finds the saved ad and starts AdActivity first.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdActivity splash = next(launcher, AdActivity.class);
        AppHost.waitFor(30, () -> splash.findViewById(R.id.ad_other).getVisibility() == android.view.View.VISIBLE);
        // the ten-second countdown (SystemClock.sleep does not wait on this host) counts down and closes the ad
        AppHost.waitFor(30, () -> splash.isFinishing());
        // The countdown ends at "1" when the screen closes.
        assertEquals("1", ((android.widget.TextView) splash.findViewById(R.id.ad_skip_time)).getText().toString());
        assertNotNull(((android.widget.ImageView) splash.findViewById(R.id.ad_img)).getDrawable());
        // Tapping the image opens the ad's link in WebViewActivity; the link is found in the
        // intent's extras.
        splash.findViewById(R.id.ad_img).performClick();
        Intent page = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(String.valueOf(page.getExtras()).contains("/page/standin?what=sale"));
        splash.findViewById(R.id.ad_skip).performClick();
        // Skipping finishes the ad with RESULT_OK.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(splash).getResultCode());
        // the ad is over: the launcher goes on
        Shadows.shadowOf(launcher).receiveResult(new Intent(launcher, AdActivity.class), Shadows.shadowOf(splash).getResultCode(), null);
        AppHost.waitFor(30, () -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(AccountHomeActivity.class.getName(), Shadows.shadowOf(launcher).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The existing user's guide shows on the first start after an upgrade, and only then. */
    @Test
    public void existingUserGuideAfterUpgrade() throws Exception {
        openHome();
        // the earlier version this user ran recorded itself
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit().putInt("guide_version_code", 8100).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored version code is older than this build's, so the launcher starts the guide
        // first.
        ExistingUserGuideActivity guide = next(main, ExistingUserGuideActivity.class);
        // this version's guide has no pages: it goes on to home at once
        assertTrue(guide.isFinishing());
        assertEquals(AccountHomeActivity.class.getName(), Shadows.shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // A second start goes straight to home, so the guide has recorded the current version.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AccountHomeActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
