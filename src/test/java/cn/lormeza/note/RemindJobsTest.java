/*
 * Robolectric tests that drive the app's reminder screens against a NoteServer that AppHost starts
 * afresh for each test. setUp signs a new user up, keeps the home screen's controller and turns
 * the reminder feature on in that account's preferences. Each test moves between screens the same
 * way: it takes the next started Intent, builds or resumes the target activity through AppHost
 * helpers, and waits for its views to settle. It then checks the task JSON the server holds and
 * the text the lists show once they are laid out. tearDown stops the host and is given both
 * activity controllers.
 */
package cn.lormeza.note;

import static cn.lormeza.note.AppHost.finishInto;
import static cn.lormeza.note.AppHost.next;
import static cn.lormeza.note.AppHost.tapMenu;
import static cn.lormeza.note.AppHost.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lormeza.note.ui.EditJsInterface;
import cn.lormeza.sdk.db.WizDatabase;
import noteserver.NoteServer;

/** Reminders of a note, set from its screen, and the all-reminders list from home; against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {
    /**
     * Used both by AppHost.signUp and by the raw login POST in allRemindersListOpensANote, so the
     * two logins must match.
     */
    private static final String USER = "me@example.com";
    private static final String PASSWORD = "secret1";
    private NoteServer server;
    private AccountHomeActivity home;
    private ActivityController<AccountHomeActivity> homeCtl;
    /**
     * Stays null unless openNote or allRemindersListOpensANote builds a note screen; tearDown
     * passes it to stopHost either way.
     */
    private ActivityController<WizDocumentActivity> noteCtl;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        AppHost.Launch launch = AppHost.signUp(server.getBaseUrl(), USER, PASSWORD);
        home = launch.homeController.get();
        homeCtl = launch.homeController;
        // the test buys reminders (an advanced feature) for the account
        home.getSharedPreferences("advance_features_" + USER, Context.MODE_PRIVATE).edit()
                .putBoolean("advanced_add_remind", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Both controllers go to stopHost together, so a note screen a test left open is handed
        // over with the home screen.
        AppHost.stopHost(server, USER, java.util.Arrays.asList(noteCtl, homeCtl));
    }

    /** Taps the home row with this title and opens the note screen it starts, its page ready. */
    private WizDocumentActivity openNote(String title) throws Exception {
        ListView rows = home.findViewById(R.id.notes_page_list);
        // The home list fills in asynchronously after sign-up, so the test waits for the title
        // before tapping it.
        AppHost.waitFor(30, () -> AppHost.visibleText(rows).contains(title));
        tapText(rows, title);
        // A one-element array lets the polling lambda store the Intent it finds.
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        // Home is paused before the note screen is built, as it would be when the note opens in
        // front of it.
        homeCtl.pause();
        noteCtl = Robolectric.buildActivity(WizDocumentActivity.class, next[0]).setup();
        WizDocumentActivity note = noteCtl.get();
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        // Robolectric's WebView runs no page, so the test waits until index.html was requested and
        // then reports the page finished itself.
        AppHost.waitFor(30, () -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().endsWith("/index.html"));
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        // Once the page is reported finished, the activity loads a javascript: URL, and only then
        // does the test call the editor's init callback through the WizNote bridge.
        AppHost.waitFor(10, () -> web.getLastLoadedUrl().startsWith("javascript:"));
        ((EditJsInterface) web.getJavascriptInterface("WizNote")).afterWizEditorInit();
        // isInitial turns true once the editor callback has gone through, which marks the note
        // screen as usable.
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /** The list's rows as laid out on the screen. */
    private static String shown(android.view.ViewGroup list) {
        // Lists create their child rows only when measured and laid out, so the list gets an exact
        // 1080x1920 pass. Only rows that fit in that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return AppHost.visibleText(list);
    }

    /** The shown row of the list with this text. */
    private static View row(android.view.ViewGroup list, String text) {
        // Lays the list out first, then returns the first child whose text contains the given
        // text. Only rows on screen are searched, and on a miss the error lists what was shown.
        shown(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.visibleText(list));
    }

    /** Picks the repeat, and the date and time in their picker dialogs, of the reminder form. */
    private static void fill(android.app.Activity form, String repeat, int year, int month, int day, int hour, int minute) {
        form.findViewById(R.id.remind_add_repeat_layout).performClick();
        // The repeat row opens its choice dialog through the main looper, so it is idled before
        // the dialog is read.
        ShadowLooper.idleMainLooper();
        ListView repeats = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every item whose label equals repeat is clicked. If no label matches, nothing is clicked
        // and no error is raised.
        for (int i = 0; i < repeats.getAdapter().getCount(); i++) {
            if (repeat.equals(String.valueOf(repeats.getAdapter().getItem(i)))) {
                Shadows.shadowOf(repeats).performItemClick(i);
            }
        }
        form.findViewById(R.id.remind_add_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based like Calendar.MONTH, so the callers pass Calendar values straight
        // through.
        date.updateDate(year, month, day);
        date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.remind_add_time).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picker callbacks update the form before the caller saves it.
        ShadowLooper.idleMainLooper();
    }

    /** The reminder tasks the server keeps. */
    private JSONObject serverTasks() throws Exception {
        // server.state() is read again on each call, so the result reflects the server's current
        // tasks.
        return server.state().getJSONObject("tasks");
    }

    private JSONObject onlyTask() throws Exception {
        // Asserts there is exactly one task, then returns the value under its first key.
        assertEquals(1, serverTasks().length());
        return serverTasks().getJSONObject(serverTasks().keys().next());
    }

    /**
     * A reminder set from the note's options (today 23:59, every day) is saved on the server, listed
     * for the note and counted in today's reminders on home; it is edited (every week, 22:30) and
     * deleted.
     */
    @Test
    public void reminderIsSetEditedAndDeleted() throws Exception {
        // the device's clock shows today's date, as a phone's does ("today" is read from it)
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        WizDocumentActivity note = openNote("Getting started");
        String guid = note.getDocument().guid;
        tapMenu(note, R.id.view_note_action_remind);
        Intent[] listIntent = new Intent[1];
        // next hands back the started activity and fills the array with its Intent.
        DocumentRemindActivity list = next(note, DocumentRemindActivity.class, listIntent);
        // The empty layout is visible when the note has no reminders yet.
        AppHost.waitFor(30, () -> list.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);

        tapMenu(list, R.string.remind_add_reminders);
        Intent[] addIntent = new Intent[1];
        AddRemindActivity add = next(list, AddRemindActivity.class, addIntent);
        // The default Calendar, read after the clock was set, gives today's year, month and day
        // for the pickers.
        java.util.Calendar today = java.util.Calendar.getInstance();

        // The repeat dialog lists RepeatType labels from getShowStr; choosing Day is stored on the
        // server as "day".
        fill(add, cn.lormeza.sdk.api.WizObject.WizRemindTask.RepeatType.Day.getShowStr(), today.get(java.util.Calendar.YEAR),
                today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH), 23, 59);
        tapMenu(add, R.string.save);
        AppHost.waitFor(30, add::isFinishing);
        JSONObject task = onlyTask();
        assertEquals(guid, task.getString("documentGuid"));
        assertEquals("day", task.getString("repeatType"));
        // The 23:59 chosen in the picker is stored with seconds, as 23:59:00.
        assertEquals("23:59:00", task.getString("remindTimeText"));
        // Returns from the form to the list, using the Intent that started the form.
        finishInto(add, addIntent[0], list);
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(R.id.document_remind_list);
        AppHost.waitFor(30, () -> shown(rows).contains("23:59"));

        // home counts it among today's reminders once synced
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        // The count 1 is formatted into the today's-reminders text, which home shows only after a
        // sync.
        String todays = home.getString(R.string.remind_reminders_today, "1");
        AppHost.waitFor(30, () -> shown(home.findViewById(R.id.notes_page_list)).contains(todays));

        row(rows, "23:59").performClick();
        Intent[] editIntent = new Intent[1];
        EditRemindActivity edit = next(list, EditRemindActivity.class, editIntent);
        fill(edit, cn.lormeza.sdk.api.WizObject.WizRemindTask.RepeatType.Week.getShowStr(), today.get(java.util.Calendar.YEAR),
                today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH), 22, 30);
        tapMenu(edit, R.string.save);
        AppHost.waitFor(30, edit::isFinishing);
        // Exactly one task is still held, so saving the edit changed that task instead of adding a
        // new one.
        assertEquals("week", onlyTask().getString("repeatType"));
        assertEquals("22:30:00", onlyTask().getString("remindTimeText"));
        finishInto(edit, editIntent[0], list);
        AppHost.waitFor(30, () -> shown(rows).contains("22:30"));

        // A long click opens an actions dialog, which appears after the main looper is idled.
        row(rows, "22:30").performLongClick();
        ShadowLooper.idleMainLooper();
        ListView actions = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        tapText(actions, list.getString(R.string.del));
        // Success is confirmed three ways: the toast, an empty task map on the server, and the
        // empty layout shown again.
        AppHost.waitFor(30, () -> list.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, serverTasks().length());
        AppHost.waitFor(30, () -> list.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
    }

    /** A note's reminder list that could not load (the server is out of reach) survives a tap on its show/hide menu item. */
    @Test
    public void reminderListSurvivesItsMenuAfterAFailedLoad() throws Exception {
        // The note is opened while the server is still running; the server is stopped only before
        // the reminder list opens, so only the list's load fails.
        WizDocumentActivity note = openNote("Getting started");
        server.stop();
        tapMenu(note, R.id.view_note_action_remind);
        DocumentRemindActivity list = next(note, DocumentRemindActivity.class, new Intent[1]);
        // The load failure shows the init_failed_later toast.
        AppHost.waitFor(30, () -> list.getString(R.string.init_failed_later).equals(ShadowToast.getTextOfLatestToast()));
        // The item's id is R.string.app_name; the test passes only if the list is not finishing
        // after the tap.
        tapMenu(list, R.string.app_name);
        assertFalse(list.isFinishing());
    }

    /** What another client of the user sends: a POST form to the server, with the user's token. */
    private JSONObject post(String path, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A body starting with "{" is sent as JSON and anything else as a url-encoded form. A
        // non-2xx reply makes getInputStream throw, which fails the test.
        c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Reminders set on another device are counted in home's row once synced, show in the list it opens, and a row opens its note. */
    @Test
    public void allRemindersListOpensANote() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The login result supplies the token, kbGuid and userGuid that the task form needs.
        JSONObject login = post("/as/user/login", new JSONObject().put("userId", USER).put("password", PASSWORD).toString())
                .getJSONObject("result");
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        String guid = null;
        // Scans up to 100 documents ordered by creation time and keeps the guid of the last one
        // titled "Getting started".
        for (cn.lormeza.sdk.api.WizObject.WizDocument d : db.getRecentDocumentsByCreatedTime(100)) {
            guid = "Getting started".equals(d.title) ? d.guid : guid;
        }
        String form = "token=" + login.getString("token") + "&kb_guid=" + login.getString("kbGuid") + "&document_guid=" + guid
                + "&receiver_guids=" + login.getString("userGuid");
        // Two tasks are posted: a daily one at 23:59, which is due today, and a one-off in 2099.
        // Only the first counts among today's reminders, hence "1".
        post("/as/remind/task", form + "&repeat_type=day&remind_time=23:59:00");
        post("/as/remind/task", form + "&repeat_type=none&remind_time=2099-01-01+09:00:00");
        ListView notes = home.findViewById(R.id.notes_page_list);
        // home's sync brings them; the row of today's reminders counts the one due today
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        String todays = home.getString(R.string.remind_reminders_today, "1");
        AppHost.waitFor(30, () -> shown(notes).contains(todays));
        // Tapping the today's-reminders row on home opens the all-reminders list.
        tapText(notes, todays);
        AllRemindActivity all = next(home, AllRemindActivity.class, new Intent[1]);
        androidx.recyclerview.widget.RecyclerView rows = all.findViewById(R.id.all_task_list);
        AppHost.waitFor(30, () -> shown(rows).contains("2099-01-01 09:00"));
        String listed = shown(rows);
        // The today header must come before the 23:59 row, and the remind_feature header before
        // the 2099 row. The laid-out text is the failure message.
        assertTrue(listed, listed.indexOf(all.getString(R.string.today)) < listed.indexOf("23:59")
                && listed.indexOf(all.getString(R.string.remind_feature)) < listed.indexOf("2099-01-01 09:00"));
        row(rows, "2099-01-01").performClick();
        Intent[] started = new Intent[1];
        // The wait ends on either a started activity or a toast. If no activity started, the toast
        // text becomes the assertion message.
        AppHost.waitFor(30, () -> (started[0] = Shadows.shadowOf(all).getNextStartedActivity()) != null
                || ShadowToast.getTextOfLatestToast() != null);
        Intent open = started[0];
        assertTrue(ShadowToast.getTextOfLatestToast(), open != null);
        assertEquals(WizDocumentActivity.class.getName(), open.getComponent().getClassName());
        noteCtl = Robolectric.buildActivity(WizDocumentActivity.class, open).setup();
        // The note screen opened from the row shows the document the task was set on.
        assertEquals(guid, noteCtl.get().getDocument().guid);
    }
}
