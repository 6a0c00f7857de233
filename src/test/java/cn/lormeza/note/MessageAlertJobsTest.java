package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.lormeza.note.service.MessageService;
import cn.lormeza.note.service.NotifyService;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import noteserver.NoteServer;

/** Message alerts: the current settings screen's switches, and the older notify service's polling and buttons. */
@RunWith(RobolectricTestRunner.class)
public class MessageAlertJobsTest {
    private static final String USER = "alerts@example.com";
    private static final String ANN = "ann@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private NoteServer server;
    private AccountHomeActivity home;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        WizApplication.finishAllActivity();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        notes = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() throws Exception {
        Thread looper = WizStatusCenter.getCurrentWizMessageLooperThread("WizMessageLooper");
        if (looper != null) {
            looper.join(30000);
        }
        for (ServiceController<?> s : services) {
            s.destroy();
        }
        AppHost.stopHost(server, USER, screens);
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        AppHost.waitFor(30, () -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** The next service started, of this class (earlier starts of others are passed over). */
    private Intent nextService(Class<?> cls) throws Exception {
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> {
            next[0] = Shadows.shadowOf(app).getNextStartedService();
            return next[0] != null && cls.getName().equals(next[0].getComponent().getClassName());
        });
        return next[0];
    }

    private <T extends android.app.Service> ServiceController<T> runService(Class<T> cls, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(c);
        return c;
    }

    /** Taps the row of a list showing the text (or, on a preference screen, the preference with this key). */
    private static void tapRow(ListView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")
                    || item instanceof android.preference.Preference && text.equals(((android.preference.Preference) item).getKey())) {
                Shadows.shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void sync() {
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The messages settings, reached from the account screen. */
    private MessagesSettingsActivity openMessagesSettings() throws Exception {
        home.findViewById(R.id.sliding_menu_account).performClick();
        AccountInfoAndSettingsActivity account = next(home, AccountInfoAndSettingsActivity.class);
        tapRow(account.findViewById(R.id.list_key_value), account.getString(R.string.title_settings));
        SettingsActivity settings = next(account, SettingsActivity.class);
        tapRow(settings.findViewById(android.R.id.list), settings.getString(R.string.system_settings_messages));
        return next(settings, MessagesSettingsActivity.class);
    }

    /**
     * With edit and mention alerts switched off in the messages settings (reached from the
     * account screen), an edit, a mention in a group note and a comment waiting for the user notify
     * only the comment; the mention is among the user's messages.
     */
    @Test
    public void alertSwitchesChooseWhatIsNotified() throws Exception {
        MessagesSettingsActivity messages = openMessagesSettings();
        tapRow(messages.findViewById(android.R.id.list), messages.getString(R.string.pref_edit_alert));
        tapRow(messages.findViewById(android.R.id.list), messages.getString(R.string.pref_at_alert));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(WizSystemSettings.isReceiveEditAlertMessage(app));
        assertFalse(WizSystemSettings.isReceiveAtAlertMessage(app));
        assertTrue(WizSystemSettings.isReceiveCommentAlertMessage(app));

        runService(MessageService.class, nextService(MessageService.class));
        String group = server.makeGroup(ANN, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        server.editNote(group, mine, ANN, "<p>plan, with dates</p>");
        server.writeNote(group, ANN, "Ann's list @" + USER, "<p>list</p>");
        server.comment(group, mine, ANN, "commented on My plan");
        sync();
        AppHost.waitFor(30, () -> notes.getNotification(0) != null);
        assertEquals("commented on My plan", text(notes.getNotification(0)));
        assertEquals(1, WizDatabase.getDb(app, USER, "").getMessagesByMessageType("0").size());
    }

    /** An alert switched off just before leaving the messages settings stays off, and leaving does not crash the app. */
    @Test
    public void alertSwitchedOffJustBeforeLeavingIsKept() throws Exception {
        MessagesSettingsActivity messages = openMessagesSettings();
        tapRow(messages.findViewById(android.R.id.list), messages.getString(R.string.pref_comment_alert));
        messages.onBackPressed();
        screens.get(screens.size() - 1).pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(WizSystemSettings.isReceiveCommentAlertMessage(app));
    }

    /** Ann's edit of my group note is notified with her name and what the edit added. */
    @Test
    public void editIsNotifiedWithWhatItAdded() throws Exception {
        runService(MessageService.class, nextService(MessageService.class));
        String group = server.makeGroup(ANN, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        server.editNote(group, mine, ANN, "<p>plan, with dates</p>");
        sync();
        AppHost.waitFor(30, () -> notes.getNotification(0) != null);
        assertEquals(ANN, String.valueOf(notes.getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("plan, with dates", text(notes.getNotification(0)));
    }

    /** Sets the do-not-disturb window through the older screen's two time rows. */
    private static void setWindow(MessagesSettingActivity screen, int beginHour, int endHour) {
        String[] rows = {"messages_settings_no_disturb_begin_time", "messages_settings_no_disturb_end_time"};
        int[][] times = {{beginHour, 0}, {endHour, 59}};
        for (int i = 0; i < 2; i++) {
            tapRow(screen.getListView(), rows[i]);
            android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(times[i][0], times[i][1]);
            picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /**
     * Notifications switched on in the older messages settings arm the polling alarm; its fire
     * fetches a waiting message into a notification outside the do-not-disturb window, and
     * nothing inside it.
     */
    @Test
    public void pollingAlarmNotifiesOutsideDoNotDisturb() throws Exception {
        String group = server.makeGroup(ANN, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        sync();
        AppHost.waitFor(30, () -> WizDatabase.getDb(app, USER, group).getDocumentByGuid(mine) != null
                && !cn.lormeza.sdk.api.WizSync.isSyncing(USER));
        // home's sync thread fetches messages too: it is stopped, so that only the poller fetches them
        Thread sync = WizStatusCenter.getCurrentSyncThread(USER);
        WizStatusCenter.stopAll(USER);
        sync.join(30000);

        SystemSettingActivity.start(home);
        SystemSettingActivity system = next(home, SystemSettingActivity.class);
        tapRow(system.getListView(), "system_settings_messages");
        MessagesSettingActivity messages = next(system, MessagesSettingActivity.class);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        setWindow(messages, (hour + 2) % 24, (hour + 3) % 24);
        tapRow(messages.getListView(), "messages_settings_notifications");
        assertFalse(WizSystemSettings.isNotificationsOpen(app));
        tapRow(messages.getListView(), "messages_settings_notifications");
        assertTrue(WizSystemSettings.isNotificationsOpen(app));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(WizSystemSettings.getIntervalTimeInMilliseconds(app), alarm.interval);

        server.comment(group, mine, ANN, "commented on My plan");
        alarms().fireAlarm(alarm);
        ServiceController<NotifyService> service = runService(NotifyService.class, nextService(NotifyService.class));
        AppHost.waitFor(30, () -> notes.getNotification(0) != null);
        assertEquals("commented on My plan", text(notes.getNotification(0)));
        // the screen going off doubles the interval
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(2 * WizSystemSettings.getIntervalTimeInMilliseconds(app), alarms().peekNextScheduledAlarm().interval);

        setWindow(messages, (hour + 23) % 24, (hour + 1) % 24);
        app.getSystemService(NotificationManager.class).cancelAll();
        server.comment(group, mine, ANN, "second look");
        WizStatusCenter.getCurrentWizMessageLooperThread("WizMessageLooper").join(30000);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        service.withIntent(nextService(NotifyService.class)).startCommand(0, 2);
        WizStatusCenter.getCurrentWizMessageLooperThread("WizMessageLooper").join(30000);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notes.size());
    }

    /** The command a tap on the view (in the notification's views) sends reaches the running service. */
    private void tap(ServiceController<NotifyService> service, android.widget.RemoteViews views, int id) throws Exception {
        views.apply(app, null).findViewById(id).performClick();
        service.withIntent(nextService(NotifyService.class)).startCommand(0, 1);
    }

    private void copy(String text) {
        app.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(android.content.ClipData.newPlainText("", text));
        ShadowLooper.idleMainLooper();
    }

    /** The page of the note with this title, as saved on the phone; null while there is none. */
    private String savedNote(String title) throws Exception {
        for (cn.lormeza.sdk.api.WizObject.WizDocument doc : WizDatabase.getDb(app, USER, null).getAllDocuments()) {
            if (title.equals(doc.title) && doc.getZiwFile(app, USER).exists()) {
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(doc.getZiwFile(app, USER))) {
                    return new String(org.apache.commons.io.IOUtils.toByteArray(zip.getInputStream(zip.getEntry("index.html"))), "UTF-8");
                }
            }
        }
        return null;
    }

    /**
     * The notify service's commands as its notifications' buttons send them: START_CREATE
     * shows the create notification, whose tap opens the quick note screen; a copied text's
     * notification saves it as a note, and the next copy is appended to that note; STOP_CREATE
     * takes the create notification away.
     */
    @Test
    public void notifyServiceCommands() throws Exception {
        WizSystemSettings.setStatusBarClip(app, true);
        WizSystemSettings.setStatusBarCreate(app, true);
        cn.lormeza.note.service.ClipboardWatchService.start(app);
        runService(cn.lormeza.note.service.ClipboardWatchService.class, nextService(cn.lormeza.note.service.ClipboardWatchService.class));
        NotifyService.excuteCommand(app, NotifyService.NotifyCommand.START_CREATE);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ServiceController<NotifyService> service = runService(NotifyService.class, nextService(NotifyService.class));
        Notification create = notes.getNotification(NotifyService.NotificationConstant.CREATE_NOTIFICATION_ID);
        assertEquals(R.layout.notify_create_note, create.contentView.getLayoutId());
        // from now on the system lists the service as running, so commands are sent to it
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, NotifyService.class);
        Shadows.shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(java.util.Collections.singletonList(running));

        copy("Buy milk");
        int clip = NotifyService.NotificationConstant.CLIP_NOTIFICATION_ID;
        tap(service, notes.getNotification(clip).bigContentView, R.id.notify_clip_create);
        AppHost.waitFor(30, () -> savedNote("Buy milk") != null);
        assertTrue(savedNote("Buy milk").contains("Buy milk"));
        // the save ends when its notification goes, half a second after the note is written
        AppHost.waitFor(30, () -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return notes.getNotification(clip) == null;
        });
        copy("Buy bread");
        tap(service, notes.getNotification(clip).bigContentView, R.id.notify_clip_append_enable);
        AppHost.waitFor(30, () -> savedNote("Buy milk").contains("Buy bread"));

        create.contentIntent.send();
        service.withIntent(nextService(NotifyService.class)).startCommand(0, 1);
        assertEquals(CreateNoteActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        NotifyService.excuteCommand(app, NotifyService.NotifyCommand.STOP_CREATE);
        service.withIntent(nextService(NotifyService.class)).startCommand(0, 1);
        assertNull(notes.getNotification(NotifyService.NotificationConstant.CREATE_NOTIFICATION_ID));
    }
}
