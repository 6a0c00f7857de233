/*
 * Drives the app's login helper and XML-RPC clients against a note server started for each test.
 * Every test begins already signed up through the login helper, so the account, its token and its
 * local database exist before the test body runs. Teardown clears the static client, reminder and
 * database caches before stopping the server, because the next test starts a new server and signs
 * up again. The tests cover token renewal and wrong passwords, reminders with their messages, a
 * full sync run by the status center's threads, and the listing example.
 */
package cn.lormeza.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.note.AppHost;
import cn.lormeza.note.R;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;
import noteserver.NoteServer;

/** The app's own clients against the note server stand-in: sign-up and login, tokens, notes, reminders, messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private static final String USER = "ann@example.com";
    private static final String PASSWORD = "secret1";

    private NoteServer server;
    private Activity activity;

    @Before
    public void signUp() throws Exception {
        // The server's reported base URL, not a fixed address, is what the app host and every
        // login call below use.
        server = NoteServer.start(0, null);
        AppHost.useServer(server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Storage is mounted for this activity before the sign-up below runs against it.
        AppHost.mountStorage(activity);
        assertEquals("ok", login(false, PASSWORD));
    }

    @After
    public void tearDown() {
        // The static caches are emptied before the server stops, so the next test's new server and
        // sign-up start from empty client state.
        WizRemindHelper.clearCache();
        WizASXmlRpcServer.clearCaches();
        WizKSXmlRpcServer.clearCaches();
        WizApiUrl2.clearCaches();
        WizDatabase.clearDb();
        server.stop();
    }

    /** Signs up (and so logs in) or logs in as the login screen does; "ok" or the failure. */
    private String login(boolean existing, String password) throws Exception {
        // A one-element array lets the anonymous listener set the outcome; null means neither
        // callback has come yet.
        final String[] outcome = new String[1];
        LoginHelper.LoginListener listener = new LoginHelper.LoginListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String message) {
                outcome[0] = "ok";
            }

            @Override
            public void onFail(String message) {
                outcome[0] = "failed: " + message;
            }
        };
        if (existing) {
            LoginHelper.login(activity, USER, password, server.getBaseUrl(), listener);
        } else {
            LoginHelper.signup(activity, USER, password, server.getBaseUrl(), null, null, listener);
        }
        // Login finishes asynchronously, so this polls, with a limit of 60, until either callback
        // has filled in the outcome.
        AppHost.waitFor(60, () -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void expiredTokenLogsInAgainAndWrongPasswordIsReported() throws Exception {
        WizASXmlRpcServer as = WizASXmlRpcServer.getInstance();
        // The first call succeeds with the sign-up token, so the failure below comes only from the
        // overwritten token.
        as.getGroupList();
        // The token is replaced on the cached user info, so the next call sends a value the server
        // rejects.
        as.getUserInfo().token = "expired";
        try {
            as.getGroupList();
            fail("an expired token was taken");
        } catch (ReturnCodeException e) {
            // The rejection surfaces as a ReturnCodeException carrying the invalid-token code, not
            // as a silent retry.
            assertEquals(WizXmlRpcServer.WIZKM_XMLRPC_ERROR_INVALID_TOKEN, e.getCode());
        }
        // After that failure the same call succeeds and the stored token differs from the bad one,
        // which shows the client logged in again.
        as.getGroupList();
        assertNotEquals("expired", as.getToken());

        assertTrue(login(true, "wrong-password").startsWith("failed"));
        // Besides the onFail callback, a wrong password shows the invalid-password toast.
        assertEquals(activity.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dueReminderComesWithItsMessage() throws Exception {
        String me = WizAccountSettings.getUserGuid(activity);
        WizRemindHelper helper = WizRemindHelper.getHelper();
        // The due time lies in the past, so after initRemind the task counts as overdue and the
        // note has one reminder.
        helper.addTask("note-1", me, "none", "", "", "2020-01-02 08:00:00", "");
        helper.initRemind();
        assertEquals(1, helper.getOverRecords().size());
        assertEquals(1, WizRemindHelper.getDocRemindCount("note-1"));

        // Syncing the account's messages brings down exactly one unread message tied to the
        // reminded note.
        WizSyncKbMessage.createMessage(USER).sync();
        WizDatabase db = WizDatabase.getDb(activity, USER, null);
        assertEquals(1, db.getUnreadMessages().size());
        assertEquals("note-1", db.getUnreadMessages().get(0).documentGuid);
    }

    @Test
    public void fullSyncBringsAnotherDevicesNoteAndUploadsLocalOnes() throws Exception {
        WizDatabase db = WizDatabase.getDb(activity, USER, null);
        // The sign-up leaves local notes waiting for upload; they are kept to check the server's
        // list after the sync.
        List<WizDocument> local = db.getModifiedDocuments();
        assertFalse(local.isEmpty());

        // A note of the same user from another device: on the server, never in this database.
        WizDocument other = new WizDocument();
        other.guid = WizMisc.genGUID();
        other.title = "From the phone";
        other.location = "/My Notes/";
        other.type = "document";
        other.fileType = "";
        other.dateCreated = TimeUtil.getCurrentStringWithSqlPattern();
        other.dateModified = other.dateCreated;
        File dir = new File(activity.getCacheDir(), "phone");
        File html = new File(dir, "index.html");
        FileUtils.writeStringToFile(html, "<p>milk</p>", StandardCharsets.UTF_8);
        // The body is zipped to the path where the local database keeps this note, uploaded, then
        // deleted. Its reappearance after sync therefore proves the download.
        File ziw = other.getZiwFile(activity, USER);
        ZiwUtil.zipZiwFile(Collections.singletonList(html.getAbsolutePath()), ziw, dir.getAbsolutePath());
        WizKSXmlRpcServer.getInstance("").uploadDocument(other);
        FileUtils.forceDelete(ziw);

        // What the home screen starts after login; the loop runs until told to stop.
        WizStatusCenter.startAllThreads(activity, USER);
        // Taken before waiting, so the thread can be joined after stopAll.
        Thread sync = WizStatusCenter.getCurrentSyncThread(USER);
        // A last sync time above zero marks that a sync pass has finished.
        AppHost.waitFor(60, () -> WizSystemSettings.getLastSyncTime(activity, USER) > 0);
        WizStatusCenter.stopAll(USER);
        sync.join(60000);
        // The loop ends only when told to; the bounded join and this check catch a thread that
        // ignores stopAll.
        assertFalse(sync.isAlive());

        WizDocument got = db.getDocumentByGuid(other.guid);
        assertEquals("From the phone", got.title);
        assertTrue(ziw.exists());
        // After sync nothing local is pending, and each local note's GUID must appear in the
        // server's first 50 notes.
        assertEquals(0, db.getModifiedDocuments().size());
        List<String> onServer = new ArrayList<>();
        for (WizDocument each : WizKSXmlRpcServer.getInstance("").getDocuments(0, 50)) {
            onServer.add(each.guid);
        }
        for (WizDocument each : local) {
            assertTrue(each.title, onServer.contains(each.guid));
        }
    }

    // The README's example of a caller of the client API, word for word.
    /** Signs in to the server and returns the folder and title of each note in the account's personal notes. */
    static List<String> listNotes(android.content.Context context, String server, String user, String password) throws Exception {
        WizSDK.init(context, server);                                    // bind the client to the server
        WizASXmlRpcServer.clientLogin(context, user, password, server); // sign in; the account becomes the default user
        String kbGuid = WizASXmlRpcServer.getInstance().getKbGuid();    // the personal knowledge base
        List<String> notes = new ArrayList<>();
        for (WizDocument note : WizKSXmlRpcServer.getInstance(kbGuid).getDocuments(0, 100)) {
            notes.add(note.location + note.title);
        }
        return notes;
    }

    /** The README's example signs in afresh and lists the note this account uploaded. */
    @Test
    public void readmeExampleSignsInAndListsNotes() throws Exception {
        WizDocument local = WizDatabase.getDb(activity, USER, null).getModifiedDocuments().get(0);
        WizKSXmlRpcServer.getInstance("").uploadDocument(local);
        // Both client caches are cleared, so listNotes must sign in afresh instead of reusing the
        // sign-up session.
        WizASXmlRpcServer.clearCaches();
        WizKSXmlRpcServer.clearCaches();
        // Only the uploaded note is expected, given as its location followed by its title.
        assertEquals(Collections.singletonList(local.location + local.title),
                listNotes(activity.getApplicationContext(), server.getBaseUrl(), USER, PASSWORD));
    }
}
