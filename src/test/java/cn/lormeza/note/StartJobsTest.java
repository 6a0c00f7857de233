/*
 * Drives the app's start flows under Robolectric against a NoteServer that setUp starts fresh for
 * each test and tearDown stops: the privacy-policy dialog and its link, account creation followed
 * by logout and a second login, a failed login to an unreachable address, and the tablet home
 * shown without signing up. Tests reach the screens through startLogin and openHome, which copy
 * the launcher activity, the login intent and the home controller into fields. openHome reads from
 * the Launch made by the latest startLogin, so within a test it must follow startLogin.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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

import cn.lormeza.note.tablet.AccountHomeTabletActivity;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import noteserver.NoteServer;

/** The jobs of the program's start, driven through the screens against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private NoteServer server;
    private MainActivity main;
    private Intent loginIntent;
    private AppHost.Launch launch;
    private org.robolectric.android.controller.ActivityController<AccountHomeActivity> homeController;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
    }

    @After
    public void tearDown() throws Exception {
        // The account passed here is the one createAccountLogOutAndLogInAgain creates; every test
        // passes the same name and an empty list of extra screens to close.
        AppHost.stopHost(server, "me@example.com", java.util.Collections.emptyList());
    }

    /** The launcher opens the login screen, whose privacy-policy dialog is accepted first. */
    private WizLoginActivity startLogin() {
        // Each call builds a new Launch, so the second startLogin in the logout test replaces main
        // and loginIntent with those of the relaunched app.
        launch = new AppHost.Launch();
        main = launch.main;
        loginIntent = launch.loginIntent;
        return launch.login;
    }

    /** The launcher receives the login result and opens home. */
    private AccountHomeActivity openHome(WizLoginActivity login) {
        AccountHomeActivity home = launch.openHome();
        // The controller is kept so a test can later pause, stop and destroy this home screen.
        homeController = launch.homeController;
        return home;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void privacyPolicyIsAskedOnceAndItsPageOpens() {
        // Built without the launcher intent, so the privacy dialog is the latest dialog right
        // after setup.
        WizLoginActivity login = Robolectric.buildActivity(WizLoginActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // a tap on the link in the message opens the policy page
        android.widget.TextView message = privacy.findViewById(android.R.id.message);
        android.text.Spanned text = (android.text.Spanned) message.getText();
        // The first ClickableSpan in the message is taken as the policy link.
        Object link = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0];
        // The touch point is the middle of the span, e.g. a span from 10 to 20 gives offset 15, so
        // the tap falls inside the link and not on its edge.
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        // The message has no Layout until the looper has run the pending layout pass.
        ShadowLooper.idleMainLooper();
        android.text.Layout layout = message.getLayout();
        float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft();
        // One pixel below the line's top keeps y inside that line; adding the total paddings turns
        // layout coordinates into the view's own coordinates.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + 1 + message.getTotalPaddingTop();
        // A down followed by an up at the same point makes a tap on the span.
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            message.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        assertEquals(WebViewActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Accepting the dialog stores the choice, which is why showPrivacyPolicy then returns
        // false and the dialog is asked for only once.
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(WizSystemSettings.showPrivacyPolicy(login));
    }

    /**
     * Creates an account, whose notes home shows and the first sync uploads; logs out through the
     * account screen; then logs in again on the start screen, after a wrong password and an empty
     * user name.
     */
    @Test
    public void createAccountLogOutAndLogInAgain() throws Exception {
        WizLoginActivity first = startLogin();
        // Switching to the register tab makes the next signIn create the account rather than log
        // into it.
        first.findViewById(R.id.registerTab).performClick();
        assertTrue(AppHost.signIn(first, server.getBaseUrl(), "me@example.com", "secret1"));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(first).getResultCode());
        AccountHomeActivity home = openHome(first);
        AppHost.waitFor(30, () -> AppHost.visibleText(home).contains("Getting started"));
        // No modified documents left in the local database means the first sync has uploaded the
        // local notes.
        AppHost.waitFor(30, () -> WizDatabase.getDb(home, "me@example.com", null).getModifiedDocuments().isEmpty());

        AccountInfoAndSettingsActivity settings = Robolectric.buildActivity(AccountInfoAndSettingsActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.list_key_value);
        // Every row is checked, and each one whose text contains the logout label gets clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(rows.getAdapter().getView(i, null, rows))
                    .contains(settings.getString(R.string.sliding_menu_logout))) {
                Shadows.shadowOf(rows).performItemClick(i);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Logging out starts MainActivity from the application, and the stored user id becomes
        // empty.
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("", WizAccountSettings.getUserId(settings));
        // the finished screens go away as on a device
        homeController.pause().stop().destroy();
        // The home screen is destroyed and the database cache cleared so the second login opens
        // the account's database anew.
        WizDatabase.clearDb();

        WizLoginActivity login = startLogin();
        assertFalse(AppHost.signIn(login, server.getBaseUrl(), "me@example.com", "wrong-password"));
        assertEquals(login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        // An empty user name fails before any sign-in and has its own message.
        assertFalse(AppHost.signIn(login, server.getBaseUrl(), "", "secret1"));
        assertEquals(login.getString(R.string.error_message_null_user_name), ShadowToast.getTextOfLatestToast());

        assertTrue(AppHost.signIn(login, server.getBaseUrl(), "me@example.com", "secret1"));
        AccountHomeActivity again = openHome(login);
        // the notes come back from the server with the first sync
        AppHost.waitFor(30, () -> AppHost.visibleText(again).contains("Getting started"));
    }

    @Test
    public void unreachableServerShowsAnError() throws Exception {
        WizLoginActivity login = startLogin();
        // Only the presence of a toast is checked, not its text.
        assertFalse(AppHost.signIn(login, "http://127.0.0.1:1", "me@example.com", "secret1"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    public void tryWithoutSigningUpShowsTheSampleNotesOnTheTabletHome() throws Exception {
        WizLoginActivity login = startLogin();
        login.findViewById(R.id.registerTab).performClick();
        login.findViewById(R.id.minorAction).performClick();
        // The login screen finishes only after its work completes, so the test polls for it
        // instead of checking at once.
        AppHost.waitFor(30, login::isFinishing);
        // The login result is handed back to the launcher as onActivityResult would deliver it,
        // which makes it start home.
        Shadows.shadowOf(main).receiveResult(loginIntent, Shadows.shadowOf(login).getResultCode(), null);
        Intent homeIntent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AccountHomeTabletActivity.class.getName(), homeIntent.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(AccountHomeTabletActivity.class, homeIntent).setup().get();
        AppHost.waitFor(30, () -> AppHost.visibleText(home).contains("Welcome to Note"));
    }
}
