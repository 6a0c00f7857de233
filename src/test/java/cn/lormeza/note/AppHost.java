package cn.lormeza.note;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.note.R;
import noteserver.NoteServer;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;

/** What a device gives the app and tests need: mounted storage, and a way to wait for background work. */
public final class AppHost {
    private AppHost() {
    }

    /** Mounts the primary external storage the way a phone has it: root/Android/data/package. */
    public static void mountStorage(Context context) {
        File files = context.getExternalFilesDir(null);
        File root = files.getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
    }

    /**
     * Binds the app to the server as an OEM build is bound to its own (WizSDK's server address):
     * what would ask the public service asks this server.
     */
    public static void useServer(String baseUrl) {
        cn.lormeza.sdk.api.WizSDK.init(org.robolectric.RuntimeEnvironment.getApplication(), baseUrl);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Types into the login screen's fields (choosing the private server in its server switch) and
     * presses its button; true when the screen closed signed in, false after its message.
     */
    public static boolean signIn(WizLoginActivity login, String server, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.userId)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.switchServer).performClick();
        ListView servers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(servers).performItemClick(1);
        ((EditText) login.findViewById(R.id.apiServer)).setText(server);
        ShadowToast.reset();
        login.findViewById(R.id.majorAction).performClick();
        waitFor(30, () -> login.isFinishing() || ShadowToast.shownToastCount() > 0);
        return login.isFinishing();
    }

    /** The launcher's start: MainActivity opens the login screen, whose privacy question is accepted. */
    public static final class Launch {
        public final MainActivity main;
        public final android.content.Intent loginIntent;
        public final WizLoginActivity login;
        public org.robolectric.android.controller.ActivityController<AccountHomeActivity> homeController;

        public Launch() {
            main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
            loginIntent = Shadows.shadowOf(main).getNextStartedActivity();
            login = org.robolectric.Robolectric.buildActivity(WizLoginActivity.class, loginIntent).setup().get();
            AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
            if (privacy != null && privacy.isShowing()) {
                privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
        }

        /** The launcher receives the login result and opens home. */
        public AccountHomeActivity openHome() {
            Shadows.shadowOf(main).receiveResult(loginIntent, Shadows.shadowOf(login).getResultCode(), null);
            android.content.Intent home = Shadows.shadowOf(main).getNextStartedActivity();
            homeController = org.robolectric.Robolectric.buildActivity(AccountHomeActivity.class, home).setup();
            return homeController.get();
        }
    }

    /** Signs up a new account on the server from the start screen and opens home after its first sync. */
    public static AccountHomeActivity signUpAndOpenHome(String server, String user, String password) throws Exception {
        return signUp(server, user, password).homeController.get();
    }

    /** As signUpAndOpenHome, keeping the launch with home's controller. */
    public static Launch signUp(String server, String user, String password) throws Exception {
        Launch launch = new Launch();
        launch.login.findViewById(R.id.registerTab).performClick();
        if (!signIn(launch.login, server, user, password)) {
            throw new AssertionError(ShadowToast.getTextOfLatestToast());
        }
        AccountHomeActivity home = launch.openHome();
        waitFor(30, () -> cn.lormeza.sdk.db.WizDatabase.getDb(home, user, null).getModifiedDocuments().isEmpty());
        return launch;
    }

    /**
     * Mounts the storage, gives the place where notes are opened free space (Robolectric reports
     * none) and binds the app to a new note server stand-in.
     */
    public static NoteServer startHost() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        mountStorage(app);
        org.robolectric.shadows.ShadowStatFs.registerStats(
                cn.lormeza.sdk.api.WizStorageManager.getEditRootDir(app), 1000000, 1000000, 1000000);
        NoteServer server = NoteServer.start(0, null);
        useServer(server.getBaseUrl());
        return server;
    }

    /**
     * Closes the screens as on a device, so none hears the next test's events; stops the user's
     * sync and waits for its last round, then the stand-in and the databases.
     */
    public static void stopHost(NoteServer server, String user, Iterable<? extends ActivityController<?>> screens)
            throws InterruptedException {
        for (ActivityController<?> screen : screens) {
            if (screen != null && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        Thread sync = WizStatusCenter.getCurrentSyncThread(user);
        // the user signed in last, and the given one if a test switched accounts
        WizStatusCenter.stopAll(WizAccountSettings.getUserId(org.robolectric.RuntimeEnvironment.getApplication()));
        WizStatusCenter.stopAll(user);
        if (sync != null) {
            sync.join(30000);
        }
        server.stop();
        WizDatabase.clearDb();
    }

    /** The texts a person sees on the screen, in drawing order, each in brackets. */
    public static String visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Builds the screen the activity started next, checking its class; started[0] gets its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> cls, android.content.Intent[] started) throws Exception {
        waitFor(10, () -> (started[0] = Shadows.shadowOf(from).peekNextStartedActivity()) != null);
        Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** The intent of the screen the activity starts next, once it has. */
    public static android.content.Intent next(Activity activity) throws Exception {
        android.content.Intent[] next = new android.content.Intent[1];
        waitFor(30, () -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Hands the finished activity's result back to the one that started it. */
    public static void finishInto(Activity started, android.content.Intent request, Activity caller) {
        org.junit.Assert.assertTrue(started.isFinishing());
        Shadows.shadowOf(caller).receiveResult(request, Shadows.shadowOf(started).getResultCode(),
                Shadows.shadowOf(started).getResultIntent());
    }

    /** Picks the options menu item of the screen as a tap on it does. */
    public static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(Shadows.shadowOf(activity).getOptionsMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    public static void tapMenu(Activity activity, int id) {
        activity.onOptionsItemSelected(Shadows.shadowOf(activity).getOptionsMenu().findItem(id));
    }

    /** Taps the list's row showing the text. */
    public static void tapText(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (visibleText(list.getAdapter().getView(i, null, list)).contains(text)) {
                Shadows.shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of a key-value screen whose title is the given string. */
    public static void clickRow(Activity screen, int title) throws Exception {
        ListView list = screen.findViewById(R.id.list_key_value);
        waitFor(30, () -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemIdAtPosition(i) == title) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + screen.getString(title));
    }

    /** The preference fragment of a settings screen. */
    public static android.preference.PreferenceFragment prefs(Activity screen) {
        return (android.preference.PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.activity_base_layout);
    }

    /** Taps a row of a preference screen. */
    public static void clickPref(Activity screen, String key) {
        android.preference.PreferenceFragment f = prefs(screen);
        android.preference.Preference p = f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The object a note's page calls back ("WizNote"), which the tests call as the page's script would. */
    public static cn.lormeza.note.ui.EditJsInterface page(WizDocumentActivity note) {
        return (cn.lormeza.note.ui.EditJsInterface) Shadows.shadowOf(note.getWebView()).getJavascriptInterface("WizNote");
    }
}
