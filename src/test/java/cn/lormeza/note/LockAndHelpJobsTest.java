/*
 * Robolectric tests drive the note app's screens against a local NoteServer started for each test:
 * the app password lock, the company server address kept across sign-out along with the OEM flags
 * that hide items, and the rows of the feedback-and-help screen. Each test walks between screens
 * by hand. next() builds the activity the current screen started and pauses the starter. back()
 * closes a finishing screen, hands its result to the screen below and resumes that screen. Every
 * controller built is recorded in screens so tearDown can pass them to AppHost.stopHost. started
 * keeps each built activity's launch intent so back() can return results against the request that
 * opened it.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.clickPref;
import static cn.lormeza.note.AppHost.clickRow;
import static cn.lormeza.note.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.note.password.PasswordProtectActivity;
import cn.lormeza.note.password.PasswordSettingCancelPasswordActivity;
import cn.lormeza.note.password.PasswordSettingSetPasswordActivity;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import noteserver.NoteServer;

/** The app password lock, the server address and OEM flags, and feedback and help, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockAndHelpJobsTest {
    /**
     * The account every test signs up or signs in with; tearDown also passes it to stopHost.
     */
    private static final String USER = "lockhelp@example.com";
    /**
     * Started again in setUp; tests set its OEM flags, make groups on it, read its recorded state,
     * or stop it to make requests fail.
     */
    private NoteServer server;
    /**
     * Set by openHome; the root screen that openAccount and the home-based next() calls start
     * from.
     */
    private ActivityController<AccountHomeActivity> home;
    /**
     * Every controller the test built, home included, handed to stopHost at teardown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The intent each built screen was started with, to hand its result back. */
    private final Map<Activity, Intent> started = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        // Runs after the host is up and before any screen is built, so activities left over from
        // an earlier test do not stay open into this one.
        WizApplication.finishAllActivity();
    }

    @After
    public void tearDown() throws Exception {
        // Gets the server, the user and every controller built, so cleanup can reach each screen
        // the test opened.
        AppHost.stopHost(server, USER, screens);
    }

    private void openHome(AppHost.Launch launch) {
        // Takes the home controller the launch already built, rather than building a new one, and
        // records it for teardown.
        home = launch.homeController;
        screens.add(home);
    }

    /** Builds the screen the given one started last; the starting one pauses, as on a device. */
    private <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) throws Exception {
        // The start can come from posted or background work, so this waits with AppHost.waitFor's
        // limit of 30. peek does not consume the start, so the getNextStartedActivity call below
        // still sees it.
        AppHost.waitFor(30, () -> Shadows.shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from.get()).getNextStartedActivity();
        // Fails here if the screen started something other than the expected class.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The caller pauses before the new screen is created, the same order as on a device.
        from.pause();
        // setup() takes the new activity through create, start and resume, with the captured
        // intent as its launch intent.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        // Keyed by the activity instance, so back() can look up the request intent from the
        // closing activity alone.
        started.put(c.get(), intent);
        return c;
    }

    /** The finished screen closes; the one under it gets its result (when it asked for one) and resumes. */
    private void back(ActivityController<?> closing, ActivityController<?> to, boolean result) {
        // The screen must already have finished itself. Tests call finish() first on screens that
        // do not close on their own.
        assertTrue(closing.get().isFinishing());
        closing.pause();
        if (result) {
            // The original start intent identifies the request in receiveResult, and the closing
            // screen's result code and data are passed as they were set.
            Shadows.shadowOf(to.get()).receiveResult(started.get(closing.get()),
                    Shadows.shadowOf(closing.get()).getResultCode(), Shadows.shadowOf(closing.get()).getResultIntent());
        }
        // The screen below resumes before the closing one stops and is destroyed, as on a device.
        to.resume();
        closing.stop().destroy();
        // Runs work posted by the resume and the teardown, so the caller sees its settled state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The drawer's account row. */
    private ActivityController<AccountInfoAndSettingsActivity> openAccount() throws Exception {
        // The drawer's account view is clicked directly; next() then picks up the settings screen
        // it starts.
        home.get().findViewById(R.id.sliding_menu_account).performClick();
        return next(home, AccountInfoAndSettingsActivity.class);
    }

    /**
     * Indexed by digit value: for '7', '7' - '0' gives 7 and so passwordKeyboard7. Characters
     * outside '0'..'9' would fall outside the array.
     */
    private static final int[] KEYS = {R.id.passwordKeyboard0, R.id.passwordKeyboard1, R.id.passwordKeyboard2,
            R.id.passwordKeyboard3, R.id.passwordKeyboard4, R.id.passwordKeyboard5, R.id.passwordKeyboard6,
            R.id.passwordKeyboard7, R.id.passwordKeyboard8, R.id.passwordKeyboard9};

    /** Presses the keypad's digits; a refused entry shows its message and empties after a moment. */
    private static void type(Activity keypad, String digits) {
        // Cleared first, so a refusal check afterwards sees only a toast raised by this entry.
        ShadowToast.reset();
        for (char c : digits.toCharArray()) {
            keypad.findViewById(KEYS[c - '0']).performClick();
        }
        // Idling a second lets the delayed emptying of a refused entry run before the next entry
        // is typed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void assertRefused(Activity keypad, int message) {
        // A refusal means both conditions hold: the message appeared as a toast and the keypad
        // screen did not finish.
        assertEquals(keypad.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(keypad.isFinishing());
    }

    /** A lock password set twice asks after the app was in the background; it turns off with the password. */
    @Test
    public void appLockAsksAfterTheBackgroundAndTurnsOffWithThePassword() throws Exception {
        openHome(AppHost.signUp(server.getBaseUrl(), USER, "secret1"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        ActivityController<AccountInfoAndSettingsActivity> account = openAccount();
        clickRow(account.get(), R.string.system_settings_safe);
        ActivityController<SafetySettingsActivity> safety = next(account, SafetySettingsActivity.class);
        // Before the lock is on, the fingerprint switch's summary says protection is not open. The
        // same summary is checked again after the lock is turned off.
        CheckBoxPreference finger = (CheckBoxPreference) prefs(safety.get()).findPreference("systemSettingsCheckBoxFinger");
        assertEquals(app.getString(R.string.system_settings_password_protect_not_open), finger.getSummary());

        // Clicking the unchecked lock box opens the set-password keypad instead of checking the
        // box directly.
        clickPref(safety.get(), "systemSettingsCheckBox");
        ActivityController<PasswordSettingSetPasswordActivity> set = next(safety, PasswordSettingSetPasswordActivity.class);
        // The first entry is the new password and the second must repeat it. 5678 does not match
        // 1234, so the keypad refuses it and stays open.
        type(set.get(), "1234");
        type(set.get(), "5678");
        assertRefused(set.get(), R.string.error_message_verify_password);
        // A matching repeat finishes the keypad. back() delivers its result, and the safety screen
        // then shows the box checked.
        type(set.get(), "1234");
        back(set, safety, true);
        assertTrue(WizSystemSettings.isPasswordProtection(app));
        // The password is stored as the typed digits.
        assertEquals("1234", WizSystemSettings.getSystemPassword(app));
        assertTrue(((CheckBoxPreference) prefs(safety.get()).findPreference("systemSettingsCheckBox")).isChecked());
        // no fingerprint hardware here: the switch stays off and says why
        assertFalse(finger.isEnabled());
        assertEquals(app.getString(R.string.device_not_support), finger.getSummary());

        // to the background and back: the lock screen asks
        safety.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        safety.restart().resume();
        // On return the safety screen starts the lock keypad, and next() fails if it starts
        // anything else.
        ActivityController<PasswordProtectActivity> lock = next(safety, PasswordProtectActivity.class);
        // A wrong code keeps the lock open with the invalid-password message. The correct code
        // finishes it with RESULT_OK.
        type(lock.get(), "4321");
        assertRefused(lock.get(), R.string.invalid_password);
        type(lock.get(), "1234");
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lock.get()).getResultCode());
        back(lock, safety, true);
        // back in the app without leaving it: no lock
        assertEquals(null, Shadows.shadowOf(safety.get()).peekNextStartedActivity());

        // With the box checked, the same click opens the cancel keypad, which needs the current
        // password.
        clickPref(safety.get(), "systemSettingsCheckBox");
        ActivityController<PasswordSettingCancelPasswordActivity> off = next(safety, PasswordSettingCancelPasswordActivity.class);
        type(off.get(), "1234");
        back(off, safety, true);
        assertFalse(WizSystemSettings.isPasswordProtection(app));
        // Turning protection off stores an empty password rather than keeping the old digits.
        assertEquals("", WizSystemSettings.getSystemPassword(app));
        assertEquals(app.getString(R.string.system_settings_password_protect_not_open), finger.getSummary());
    }

    /**
     * The company server chosen in the login screen's server switch is kept for the user: the
     * next sign-in screen fills it in and refuses the public server. The OEM settings the server
     * serves at sign-in hide their items.
     */
    @Test
    public void companyServerIsKeptAndOemSettingsHideTheirItems() throws Exception {
        // Flags are set before sign-in because the server hands them over as part of signing in.
        server.setOem("HideRegister", true);
        server.setOem("HideMyWiz", true);
        server.setOem("HideEnterpriseServerSettings", true);
        // the address as a person types it, another name of the server than the one the build is bound to
        String typed = "localhost:" + server.getPort();
        AppHost.Launch launch = new AppHost.Launch();
        WizLoginActivity login = launch.login;
        // On the register tab the server address field starts hidden.
        login.findViewById(R.id.registerTab).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.apiServerLayout).getVisibility());
        // In the server-switch dialog, row 1 shows the address field and row 0 hides it again.
        login.findViewById(R.id.switchServer).performClick();
        chooseInDialog(1);
        assertEquals(View.VISIBLE, login.findViewById(R.id.apiServerLayout).getVisibility());
        login.findViewById(R.id.switchServer).performClick();
        chooseInDialog(0);
        assertEquals(View.GONE, login.findViewById(R.id.apiServerLayout).getVisibility());
        // Signs in through the address as typed, while the switch was last left on row 0.
        assertTrue(AppHost.signIn(login, typed, USER, "secret1"));
        // The launch first opens home itself; openHome then adopts that controller.
        launch.openHome();
        openHome(launch);
        // An empty list of modified documents is taken as the sign-in sync being done before the
        // test goes on.
        AppHost.waitFor(30, () -> WizDatabase.getDb(home.get(), USER, null).getModifiedDocuments().isEmpty());

        // HideMyWiz: a group's info page has no address row
        server.makeGroup(USER, "Family", 100);
        // The sync runs through the options menu item, so the new group arrives the way a user
        // would fetch it.
        home.get().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home.get()).getOptionsMenu().findItem(R.string.action_sync));
        AppHost.waitFor(30, () -> home.get().getAllGroups().size() == 1);
        androidx.drawerlayout.widget.DrawerLayout drawer = home.get().findViewById(R.id.home_drawer_layout);
        drawer.openDrawer(android.view.Gravity.START, false);
        ListView entries = home.get().findViewById(R.id.sliding_menu_list);
        // Clicks every drawer entry whose text starts with the group name, which switches home to
        // that group.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (String.valueOf(entries.getAdapter().getItem(i)).startsWith("Family")) {
                Shadows.shadowOf(entries).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
        drawer.closeDrawer(android.view.Gravity.START, false);
        ShadowLooper.idleMainLooper();
        ((ViewPager) home.get().findViewById(R.id.account_home_pager)).setCurrentItem(2);
        ListView info = home.get().findViewById(R.id.group_info_page_list);
        // visibleText wraps each text in brackets, hence the bracketed group name.
        AppHost.waitFor(30, () -> rows(info).contains("[Family]"));
        // With HideMyWiz set, the row for the group's email address is absent.
        assertFalse(rows(info).contains(home.get().getString(R.string.group_info_my_wiz_email)));

        // the older welcome and sign-in screens: register hidden, social sign-in hidden (the
        // server's default), trying without an account kept; forgot-password hidden
        WelcomeActivity.startForResult(home.get());
        ActivityController<WelcomeActivity> welcome = next(home, WelcomeActivity.class);
        assertEquals(View.GONE, welcome.get().findViewById(R.id.welcome_create_account).getVisibility());
        assertEquals(View.GONE, welcome.get().findViewById(R.id.welcome_login_account_open_id).getVisibility());
        assertEquals(View.VISIBLE, welcome.get().findViewById(R.id.welcome_login_default_account).getVisibility());
        welcome.get().findViewById(R.id.welcome_login_account).performClick();
        ActivityController<LoginActivity> older = next(welcome, LoginActivity.class);
        assertEquals(View.GONE, older.get().findViewById(R.id.account_login_forget_password).getVisibility());
        // The older login screen does not close by itself here; back() requires a finishing
        // screen.
        older.get().finish();
        back(older, welcome, true);
        welcome.get().finish();
        back(welcome, home, true);

        // sign out; the next sign-in screen keeps the user's company server
        ActivityController<AccountInfoAndSettingsActivity> account = openAccount();
        clickRow(account.get(), R.string.sliding_menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Drops the open database so the next launch does not reuse the signed-out user's
        // instance.
        WizDatabase.clearDb();
        AppHost.Launch again = new AppHost.Launch();
        EditText userId = again.login.findViewById(R.id.userId);
        // Focusing the user field, typing the address and moving focus to the password field is
        // what leads the screen to fill in the user's kept server.
        userId.requestFocus();
        userId.setText(USER);
        again.login.findViewById(R.id.password).requestFocus();
        assertEquals(View.VISIBLE, again.login.findViewById(R.id.apiServerLayout).getVisibility());
        assertEquals("http://" + typed, ((EditText) again.login.findViewById(R.id.apiServer)).getText().toString());
        ShadowToast.reset();
        again.login.findViewById(R.id.switchServer).performClick();
        // Choosing the public server (row 0) for this user is refused with a toast, and the
        // address field stays visible.
        chooseInDialog(0);
        assertEquals(again.login.getString(R.string.user_has_signed_in_enterprise), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, again.login.findViewById(R.id.apiServerLayout).getVisibility());
        ((EditText) again.login.findViewById(R.id.password)).setText("secret1");
        again.login.findViewById(R.id.majorAction).performClick();
        // The login screen finishing is taken as a successful sign-in against the kept company
        // server.
        AppHost.waitFor(30, () -> again.login.isFinishing());
    }

    private static void chooseInDialog(int row) {
        // The server switch shows its choices as a list dialog; the latest dialog is taken to be
        // that one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(dialog.getListView()).performItemClick(row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the visible text of every adapter row, building each row view fresh so rows not on
     * screen also count. With no adapter the result is empty.
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                sb.append(AppHost.visibleText(list.getAdapter().getView(i, null, list)));
            }
        }
        return sb.toString();
    }

    /** Taps the row of the feedback screen showing the title. */
    private static View helpRow(Activity help, int title) throws Exception {
        RecyclerView list = help.findViewById(R.id.feedback_list);
        String text = "[" + help.getString(title) + "]";
        // One-element array so the lambda can hand back the matched view.
        View[] found = new View[1];
        AppHost.waitFor(10, () -> {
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

    private static void tapHelpRow(Activity help, int title) throws Exception {
        helpRow(help, title).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Feedback that cannot reach the server is not reported as sent: the screen stays with the text. */
    @Test
    public void feedbackThatFailsIsNotReportedAsSent() throws Exception {
        openHome(AppHost.signUp(server.getBaseUrl(), USER, "secret1"));
        ActivityController<AccountInfoAndSettingsActivity> account = openAccount();
        clickRow(account.get(), R.string.feedback_and_help);
        ActivityController<FeedBackActivity> help = next(account, FeedBackActivity.class);
        tapHelpRow(help.get(), R.string.send_feedback_title);
        ActivityController<SendFeedbackActivity> send = next(help, SendFeedbackActivity.class);
        ((EditText) send.get().findViewById(R.id.send_feedback_content)).setText("The sync button is hard to find");
        // The server is stopped after the screen has loaded, so only the send itself fails.
        server.stop();
        ShadowToast.reset();
        Shadows.shadowOf(send.get()).clickMenuItem(R.string.action_send);
        // the app logs the failed send, or closes the screen as if it was sent
        AppHost.waitFor(30, () -> send.get().isFinishing() || cn.lormeza.sdk.util.FileUtil.loadTextFromFile(
                Logger.getExceptionLogFile(send.get())).contains("SendFeedbackActivity"));
        assertFalse(send.get().isFinishing());
        // The success toast must not appear for a failed send.
        assertFalse(send.get().getString(R.string.send_feedback_finish).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Feedback reaches the server, the log goes out as a mail attachment, the guide opens, the debug switch is kept. */
    @Test
    public void feedbackLogGuideAndDebugSwitch() throws Exception {
        openHome(AppHost.signUp(server.getBaseUrl(), USER, "secret1"));
        ActivityController<AccountInfoAndSettingsActivity> account = openAccount();
        clickRow(account.get(), R.string.feedback_and_help);
        ActivityController<FeedBackActivity> help = next(account, FeedBackActivity.class);

        tapHelpRow(help.get(), R.string.feedback_user_guide);
        ActivityController<UserGuideActivity> guide = next(help, UserGuideActivity.class);
        android.webkit.WebView page = guide.get().findViewById(R.id.networkView);
        // The guide screen loads the manual page into its WebView; this waits until that address
        // was the last one loaded.
        AppHost.waitFor(30, () -> "http://www.notes.example/manual/android/".equals(Shadows.shadowOf(page).getLastLoadedUrl()));
        guide.get().finish();
        // No result is expected from the guide, so none is delivered.
        back(guide, help, false);

        tapHelpRow(help.get(), R.string.send_feedback_title);
        ActivityController<SendFeedbackActivity> send = next(help, SendFeedbackActivity.class);
        EditText contact = send.get().findViewById(R.id.send_feedback_contact_information);
        // The contact field starts filled with the signed-in user's address.
        assertEquals(USER, contact.getText().toString());
        ((EditText) send.get().findViewById(R.id.send_feedback_content)).setText("The sync button is hard to find");
        // An address the screen rejects leads to a dialog with the invalid-email tip, and nothing
        // is sent.
        contact.setText("not an address");
        Shadows.shadowOf(send.get()).clickMenuItem(R.string.action_send);
        ShadowLooper.idleMainLooper();
        assertTrue(AppHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(send.get().getString(R.string.tip_feedback_invalid_email)));
        ShadowDialog.getLatestDialog().dismiss();
        contact.setText(USER);
        Shadows.shadowOf(send.get()).clickMenuItem(R.string.action_send);
        AppHost.waitFor(30, () -> send.get().isFinishing());
        assertEquals(send.get().getString(R.string.send_feedback_finish), ShadowToast.getTextOfLatestToast());
        // The server records each received feedback; exactly one shows the rejected attempt never
        // reached it.
        JSONArray feedback = server.state().getJSONArray("feedback");
        assertEquals(1, feedback.length());
        JSONObject sent = feedback.getJSONObject(0);
        assertEquals(USER, sent.getString("mail_reply"));
        // The sent content gets an "Email : " line with the contact address added ahead of or
        // alongside the user's text.
        assertTrue(sent.getString("content"), sent.getString("content").contains("Email : " + USER));
        assertTrue(sent.getString("content").contains("The sync button is hard to find"));
        // The feedback carries the user's GUID as stored in the local database.
        assertEquals(WizDatabase.getDb(home.get(), USER, null).getUserInfo().userGuid, sent.getString("userGuid"));
        back(send, help, false);

        // a failure the app wrote to its log; the log screen shows it and mails it as an attachment
        Logger.printExceptionToFile(new java.io.IOException("server unreachable"));
        tapHelpRow(help.get(), R.string.activity_log);
        ActivityController<SendLogActivity> log = next(help, SendLogActivity.class);
        android.widget.TextView content = log.get().findViewById(R.id.logContent);
        AppHost.waitFor(30, () -> content.getText().toString().contains("server unreachable"));
        Shadows.shadowOf(log.get()).clickMenuItem(R.string.action_send);
        // Sending the log opens a chooser that wraps an ACTION_SEND intent. The exception log file
        // is attached as a file URI, with some body text.
        Intent chooser = Shadows.shadowOf(log.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(Logger.getExceptionLogFile(log.get())), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_TEXT));
        log.get().finish();
        back(log, help, false);

        // the debug switch: kept, and the screen shows it when opened again
        tapHelpRow(help.get(), R.string.enable_debug);
        assertTrue(((CheckBox) helpRow(help.get(), R.string.enable_debug).findViewById(R.id.feedback_item_ck)).isChecked());
        assertTrue(WizStatusCenter.ISDEBUGENABLE);
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(help.get()).getBoolean("debug_enable", false));
        help.get().finish();
        back(help, account, false);
        clickRow(account.get(), R.string.feedback_and_help);
        ActivityController<FeedBackActivity> again = next(account, FeedBackActivity.class);
        // A newly opened help screen reads the stored switch back and shows it checked.
        assertTrue(((CheckBox) helpRow(again.get(), R.string.enable_debug).findViewById(R.id.feedback_item_ck)).isChecked());
        tapHelpRow(again.get(), R.string.enable_debug);
        assertFalse(WizStatusCenter.ISDEBUGENABLE);
        // The default true means a missing key would fail this check, so the value must have been
        // stored as false.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(help.get()).getBoolean("debug_enable", true));
    }
}
