/*
 * Drives the note-encryption certificate screens through Robolectric against a note server,
 * checking both the app's screens and what the server stores. Each test starts from setUp, which
 * starts the server, binds the app to it and signs a new account up until home opens. tearDown
 * then hands the screens list to AppHost.stopHost, so every screen built through next() is
 * destroyed before the server and databases are shut down. The helpers pref, clickPref, done,
 * giveResult and enterPassword each idle the main looper or wait, because the screens update
 * asynchronously. serverUser reads the server's JSON state to check what each step stored.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import noteserver.NoteServer;

/** The personal and a team's note-encryption certificate, from the safety settings, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    /**
     * One account name serves as the sign-up login, the key for local database and settings
     * lookups, and the user whose sync stopHost stops.
     */
    private static final String USER = "certs@example.com";
    private NoteServer server;
    private AccountHomeActivity home;
    /**
     * Each controller built by next() is added here, and the viewer test adds its own, so tearDown
     * can pause, stop and destroy any screen still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // This must run before sign-up, because the sign-up below uses this server's base URL.
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
        // This returns only after the first sync has left no modified documents, so the local
        // database is settled when a test begins.
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        // Screens are closed first, then the sync for USER and for the last signed-in user is
        // stopped and joined for up to 30 s, and only then are the server and databases stopped.
        AppHost.stopHost(server, USER, screens);
    }

    /** Builds the screen the given one started last. */
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // This peeks so the started-activity queue is only popped once an intent exists; the next
        // line then removes it.
        AppHost.waitFor(30, () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() carries the screen through create, start and resume, so its views and menu exist
        // when the test touches them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Home's drawer account row, then its safety row. */
    private SafetySettingsActivity openSafety() throws Exception {
        home.findViewById(R.id.sliding_menu_account).performClick();
        AccountInfoAndSettingsActivity account = next(home, AccountInfoAndSettingsActivity.class);
        ListView list = account.findViewById(R.id.list_key_value);
        // The account rows are filled in asynchronously, so the adapter is null for a while after
        // the screen opens.
        AppHost.waitFor(30, () -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row item ids are the title string resources, so the safety row is found by
            // R.string.system_settings_safe.
            if (list.getItemIdAtPosition(i) == R.string.system_settings_safe) {
                Shadows.shadowOf(list).performItemClick(i);
            }
        }
        return next(account, SafetySettingsActivity.class);
    }

    private static Preference pref(Activity screen, String key) {
        // Idling lets pending fragment and preference updates apply, so each poll inside waitFor
        // sees the screen's latest state.
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.activity_base_layout)).findPreference(key);
    }

    /** Taps a row of a preference screen once it is enabled. */
    private static void clickPref(Activity screen, String key) throws Exception {
        // Waiting for the row to be enabled keeps the tap from landing before the screen has
        // finished its own checks.
        AppHost.waitFor(30, () -> pref(screen, key) != null && pref(screen, key).isEnabled());
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are the Preference objects themselves, so identity comparison finds
            // the row.
            if (list.getAdapter().getItem(i) == pref(screen, key)) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Presses the screen's done button; the toast it answers with. */
    private static String done(Activity screen) throws Exception {
        // Without this reset an earlier toast would satisfy the wait at once, and its stale text
        // would be returned.
        ShadowToast.reset();
        // The done menu item's id is the drawable resource id, so clickMenuItem finds it by that
        // value.
        Shadows.shadowOf(screen).clickMenuItem(R.drawable.icon_action_done);
        AppHost.waitFor(30, () -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen that started the finished one for a result gets it. */
    private static void giveResult(Activity to, Activity from) throws Exception {
        // The request passed is the finished screen's own intent, which is what the caller started
        // it with. The result data is null, so only the result code is handed on.
        AppHost.waitFor(30, from::isFinishing);
        Shadows.shadowOf(to).receiveResult(from.getIntent(), Shadows.shadowOf(from).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the certificate password dialog and presses OK. */
    private static void enterPassword(String password) throws Exception {
        // A dialog may only appear after the tap's work runs, so the wait polls until one is
        // showing.
        AppHost.waitFor(30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wizAesGetKeyDialogQueryKey)).setText(password);
        // After this reset, getLatestDialog stays null until a new dialog appears. That lets a
        // second call wait for the dialog shown after a refusal instead of reusing the closed one.
        ShadowDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The server keeps users keyed by their GUID, which the app stored in its account settings at
     * sign-up.
     */
    private JSONObject serverUser() throws Exception {
        return server.state().getJSONObject("users").getJSONObject(WizAccountSettings.getUserGuid(home));
    }

    /**
     * The certificate is set up from the safety settings, its password changed with the old
     * one (a wrong one refused), and the fingerprint switch's password check takes only the new one.
     */
    @Test
    public void personalCertificateIsSetUpChangedAndVerified() throws Exception {
        // a phone with an enrolled finger, so the switch asking for the certificate password is offered
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Hardware present plus one enrolled fingerprint is what makes the safety screen offer the
        // fingerprint switch.
        FingerprintManager fingers = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager fingerShadow = Shadow.extract(fingers);
        fingerShadow.setIsHardwareDetected(true);
        fingerShadow.setDefaultFingerprints(1);
        SafetySettingsActivity safety = openSafety();
        // Before setup, the init row's summary shows the not-initialised text.
        AppHost.waitFor(30, () -> home.getString(R.string.cert_not_inited).equals(String.valueOf(pref(safety, "docSafetyInit").getSummary())));
        clickPref(safety, "docSafetyInit");
        WizSetupCertActivity setup = next(safety, WizSetupCertActivity.class);
        type(setup, R.id.certPass, "old-pass");
        type(setup, R.id.certRePass, "old-pass");
        type(setup, R.id.certHint, "the usual");
        assertEquals(setup.getString(R.string.cert_init_success), done(setup));
        // The stored d value is saved now so the test can later show that the password change
        // rewrote it.
        String firstD = serverUser().getJSONObject("cert").getString("d");
        giveResult(safety, setup);
        // Once a certificate exists, the init row is disabled and its summary changes.
        AppHost.waitFor(30, () -> !pref(safety, "docSafetyInit").isEnabled());
        assertEquals(home.getString(R.string.cert_inited), String.valueOf(pref(safety, "docSafetyInit").getSummary()));

        clickPref(safety, "docSafetyModify");
        WizModifyCertActivity modify = next(safety, WizModifyCertActivity.class);
        type(modify, R.id.certOldPass, "wrong");
        type(modify, R.id.certPass, "new-pass");
        type(modify, R.id.certRePass, "new-pass");
        type(modify, R.id.certHint, "the new one");
        // A wrong old password gets an invalid_password toast, and the screen stays open for
        // another try.
        assertEquals(modify.getString(R.string.invalid_password), done(modify));
        assertFalse(modify.isFinishing());
        type(modify, R.id.certOldPass, "old-pass");
        assertEquals(modify.getString(R.string.modify_success), done(modify));
        AppHost.waitFor(30, modify::isFinishing);
        JSONObject onServer = serverUser().getJSONObject("cert");
        assertFalse(firstD.equals(onServer.getString("d")));
        assertEquals("the new one", onServer.getString("hint"));
        // Parsing the server's copy lets checkPassword confirm that the new password opens it and
        // the old one no longer does.
        WizObject.WizCert changed = WizObject.WizCert.json2Cert(onServer.toString());
        assertTrue(changed.checkPassword("new-pass"));
        assertFalse(changed.checkPassword("old-pass"));

        // the switch asks for the certificate password: the old one is refused, the new one turns it on
        clickPref(safety, "docSafetyFinger");
        // The first dialog is given the old password, which is refused with a toast and leaves the
        // setting off; a second dialog then takes the new one.
        enterPassword("old-pass");
        assertEquals(home.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(WizSystemSettings.isInputCertByFingerOn(home, USER));
        enterPassword("new-pass");
        // The checkbox is set asynchronously after the password check, so the test waits for it.
        AppHost.waitFor(30, () -> ((CheckBoxPreference) pref(safety, "docSafetyFinger")).isChecked());
        assertTrue(WizSystemSettings.isInputCertByFingerOn(home, USER));
    }

    /**
     * A team admin's encrypted group is listed in the safety settings; its certificate is set
     * up by verifying the team key (a wrong key refused) and giving an own password, then changed;
     * each step stores the admin's copy on the stand-in.
     */
    @Test
    public void teamCertificateIsVerifiedSetUpAndChanged() throws Exception {
        // The team key is a certificate protected by team-pass; its JSON is what the server hands
        // to the admin.
        String teamKey = WizObject.WizCert.generateCert("team-pass", "the team's").toJsonString();
        // The returned group GUID is checked against the synced group below, and "Acme" becomes
        // the title of the team's safety row.
        String group = server.makeEncryptedTeam("boss@example.com", "Acme", "Vault", teamKey, USER);
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.toolbar);
        // A manual sync is needed, because the team was created after sign-up and the local
        // database does not know of it yet.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.string.action_sync, 0));
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // The test waits for both the team info and exactly one group, since they arrive during
        // the same sync.
        AppHost.waitFor(30, () -> !db.getAllBizInfos().isEmpty() && db.getAllGroups().size() == 1);
        String biz = db.getAllGroups().get(0).bizGuid;
        assertTrue(db.getAllGroups().get(0).isEncrypt());
        assertEquals(group, db.getAllGroups().get(0).kbGuid);

        SafetySettingsActivity safety = openSafety();
        // The safety screen adds one preference per team, keyed by the team's GUID.
        AppHost.waitFor(30, () -> pref(safety, biz) != null);
        assertEquals("Acme", String.valueOf(pref(safety, biz).getTitle()));
        clickPref(safety, biz);
        BizCertInfoActivity info = next(safety, BizCertInfoActivity.class);
        AppHost.waitFor(30, () -> home.getString(R.string.cert_not_inited).equals(String.valueOf(pref(info, "bizCertInfoStatus").getSummary())));
        // Changing the password is offered only after the admin's copy is set up.
        assertFalse(pref(info, "bizCertInfoModify").isEnabled());
        clickPref(info, "bizCertInfoStatus");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping the status row shows a confirmation dialog; its positive button opens the
        // verification screen.
        WizVerifyBizCertActivity verify = next(info, WizVerifyBizCertActivity.class);
        // the team key is fetched from the stand-in behind the loading popup
        AppHost.waitFor(30, () -> {
            // The test waits until the latest popup exists and has been dismissed, which means the
            // team key has been fetched.
            PopupWindow loading = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return loading != null && !loading.isShowing();
        });
        type(verify, R.id.verify_password, "wrong");
        assertEquals(verify.getString(R.string.invalid_password), done(verify));
        type(verify, R.id.verify_password, "team-pass");
        // The correct password gives no toast to wait for; instead the setup screen is started,
        // which next() waits for.
        Shadows.shadowOf(verify).clickMenuItem(R.drawable.icon_action_done);
        WizSetupCertActivity setup = next(verify, WizSetupCertActivity.class);
        type(setup, R.id.certPass, "my-pass");
        type(setup, R.id.certRePass, "my-pass");
        type(setup, R.id.certHint, "mine");
        assertEquals(setup.getString(R.string.cert_init_success), done(setup));
        // The admin's copy is stored in the server user's key-value store under this key.
        String key = "BizCert/" + biz;
        WizObject.WizCert mine = WizObject.WizCert.json2Cert(serverUser().getJSONObject("kv").getJSONObject(key).getString("value"));
        assertTrue(mine.checkPassword("my-pass"));
        // An equal n shows that the admin's copy holds the team's key, now protected by the
        // admin's own password.
        assertEquals(new JSONObject(teamKey).getString("n"), mine.n);
        // Results are handed back along the chain: setup to verify, then verify to info, so info
        // refreshes its rows.
        giveResult(verify, setup);
        giveResult(info, verify);
        AppHost.waitFor(30, () -> pref(info, "bizCertInfoModify").isEnabled());
        assertEquals(home.getString(R.string.cert_inited), String.valueOf(pref(info, "bizCertInfoStatus").getSummary()));

        clickPref(info, "bizCertInfoModify");
        WizModifyCertActivity modify = next(info, WizModifyCertActivity.class);
        type(modify, R.id.certOldPass, "team-pass");
        type(modify, R.id.certPass, "my-new-pass");
        type(modify, R.id.certRePass, "my-new-pass");
        type(modify, R.id.certHint, "mine, new");
        // The team password is not accepted as the old password; only the admin's own password is.
        assertEquals(modify.getString(R.string.invalid_password), done(modify));
        type(modify, R.id.certOldPass, "my-pass");
        assertEquals(modify.getString(R.string.modify_success), done(modify));
        mine = WizObject.WizCert.json2Cert(serverUser().getJSONObject("kv").getJSONObject(key).getString("value"));
        assertTrue(mine.checkPassword("my-new-pass"));
        assertFalse(mine.checkPassword("my-pass"));
        // the team's own key is left as it was
        assertTrue(cn.lormeza.sdk.api.WizASXmlRpcServer.getInstance().getBizCert(biz).checkPassword("team-pass"));
    }

    /**
     * Without a certificate, encrypting a note from the older viewer's overflow asks whether to
     * set one up; Cancel gives up the encryption and the viewer closes, the note left plain.
     */
    @Test
    public void cancellingTheCertificatePromptEndsTheEncryption() throws Exception {
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        // The test relies on the new account already holding at least one note after its first
        // sync.
        WizObject.WizDocument note = db.getAllDocuments().get(0);
        ViewNoteActivity.start(home, db.getKbGuid(), note.guid, null, null);
        // The viewer is built from the intent that ViewNoteActivity.start queued on home.
        ActivityController<ViewNoteActivity> c = Robolectric.buildActivity(ViewNoteActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup();
        screens.add(c);
        ViewNoteActivity viewer = c.get();
        android.webkit.WebView web = viewer.findViewById(R.id.webViewDocument);
        AppHost.waitFor(30, () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        // The page's script interface is the details fragment, so the test calls it the way the
        // page would.
        cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment details =
                (cn.lormeza.note.fragment.ViewNoteDetailsBaseFragment) Shadows.shadowOf(web).getJavascriptInterface("WizNote");
        // This reports a finished render with a word count of 3, as the page's script would.
        details.onRenderEnd("{\"nWords\":3}");
        ShadowLooper.idleMainLooper();
        // The reset makes the wait below see only the prompt raised by the encrypt tap.
        ShadowDialog.reset();
        Shadows.shadowOf(viewer).clickMenuItem(R.id.view_note_action_more);
        // The overflow opens a popup window, and the encrypt entry lives in its content view.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_note_action_encrypt).performClick();
        AppHost.waitFor(30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.cert_not_init_setting),
                ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button is Cancel, which gives up the encryption.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the viewer asks its page to close the note, and closes once the page has
        AppHost.waitFor(30, () -> String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).contains("closeDocument"));
        details.onWizTodoReadCheckedClose();
        AppHost.waitFor(30, viewer::isFinishing);
        // The stored note is still unencrypted after the cancel.
        assertFalse(db.getDocumentByGuid(note.guid).encrypted);
    }
}
