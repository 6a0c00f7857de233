/*
 * Exercises the ways the app is entered from outside its screens: home-screen widgets, pinned
 * shortcuts, boot and time-zone broadcasts, and message notifications, each against a NoteServer
 * with a freshly signed-up user. Widgets are placed through the shadowed AppWidgetManager, and
 * their buttons are clicked in the views that the manager holds for each widget id. Widget,
 * shortcut and notification intents go through deliver, which asserts they target
 * DesktopListenerActivity, builds it, and returns the next activity started. Before that it drains
 * the queue of started activities, so only that start is seen. Built controllers collect in built
 * for AppHost.stopHost.
 */
package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.note.receiver.CameraForComputerWidget;
import cn.lormeza.note.receiver.ListWidget;
import cn.lormeza.note.receiver.PaintingNoteWidget;
import cn.lormeza.note.receiver.PhotoNoteWidget;
import cn.lormeza.note.receiver.RecordNoteWidget;
import cn.lormeza.note.receiver.TextNoteWidget;
import cn.lormeza.note.receiver.VoiceToTextNoteWidget;
import cn.lormeza.note.receiver.WizWidgetBig;
import cn.lormeza.note.receiver.WizWidgetSmall;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.service.ListWidgetService;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import noteserver.NoteServer;

/** What starts the app from outside: widgets, home-screen shortcuts, boot and time-zone broadcasts, message notifications. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ShadowDeviceClock.class, OutsideJobsTest.WidgetHost.class})
public class OutsideJobsTest {
    /** The home screen's widget host: a provider's update reaches each of its widgets, as the system does it. */
    @org.robolectric.annotation.Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Turns a provider-wide update into the per-id update for every id that getAppWidgetIds
         * lists for that provider, so each placed widget of the provider takes the new
         * RemoteViews.
         */
        @org.robolectric.annotation.Implementation
        protected void updateAppWidget(android.content.ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static final String USER = "me@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    // Controllers of every activity built here, including the recreated home from the time-zone
    // test, handed to stopHost after each test.
    private final List<ActivityController<?>> built = new ArrayList<>();
    private NoteServer server;
    private AccountHomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
        home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, built);
    }

    // Builds through setup() and records the controller for teardown. The main looper is not idled
    // here, so callers that need posted work done idle it themselves.
    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        built.add(c);
        return c.get();
    }

    // Reads started activities from the application rather than from one activity, so a start from
    // any screen, pending intent or receiver counts; the array lets the lambda keep what it read.
    private static Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Delivers the intent to DesktopListenerActivity as the launcher would; the screen it starts. */
    private Intent deliver(Intent intent) throws Exception {
        assertEquals(DesktopListenerActivity.class.getName(), intent.getComponent().getClassName());
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens' starts are not this one's
        }
        // The listener is expected to start the screen that nextStarted then returns.
        build(DesktopListenerActivity.class, intent);
        return nextStarted();
    }

    private static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static ShadowAppWidgetManager widgets() {
        // Returns the shadow of the application's AppWidgetManager, through which widgets are
        // created and their current views read.
        return Shadows.shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The app's own refresh of every widget, as sign-in, sign-out and settings send it. */
    private void updateWidgets() {
        cn.lormeza.note.receiver.WizWidget.updateWizWidget(app);
        // Idling runs work the refresh posted to the main thread before any widget view is read.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the widget's view; the intent its pending intent starts. */
    private Intent tap(int widgetId, int viewId) throws Exception {
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // only this tap's start
        }
        // The view is taken from the host's current copy for this widget id; a hidden button fails
        // the test here instead of being clicked.
        View v = widgets().getViewFor(widgetId).findViewById(viewId);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        return nextStarted();
    }

    private static String text(View root, int id) {
        // String.valueOf keeps a null text from throwing; it then reads as "null".
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Each widget the manifest declares builds its views on the app's update broadcast; the
     * big widget shows the account's notes and pages; the list widget's service lists the recent
     * notes; every button opens its screen through DesktopListenerActivity; signed out, the
     * widgets ask to sign in.
     */
    @Test
    public void widgetsShowNotesAndOpenTheirScreens() throws Exception {
        for (int i = 1; i <= 5; i++) {
            server.addNote(USER, "Widget note " + i, "/My Notes/", "<p>body " + i + "</p>");
        }
        sync();
        WizDatabase db = WizDatabase.getDb(app, USER, "");
        // Seven is the five notes added here plus the two the account already held, so the widget
        // checks start only once the sync has brought them all.
        AppHost.waitFor(30, () -> db.getDocumentsByModifiedTime(30).size() == 7);
        int text = placeWidget(TextNoteWidget.class, R.layout.widget_text);
        int photo = placeWidget(PhotoNoteWidget.class, R.layout.widget_photo);
        int record = placeWidget(RecordNoteWidget.class, R.layout.widget_record);
        int paint = placeWidget(PaintingNoteWidget.class, R.layout.widget_painting);
        int voice = placeWidget(VoiceToTextNoteWidget.class, R.layout.widget_voice_to_text);
        int camera = placeWidget(CameraForComputerWidget.class, R.layout.widget_camera_for_computer);
        int small = placeWidget(WizWidgetSmall.class, R.layout.widget_tools);
        int big = placeWidget(WizWidgetBig.class, R.layout.widget_recent);
        int list = placeWidget(ListWidget.class, R.layout.widget_list);
        // The app's own refresh follows the enabled broadcasts, so every placed widget builds its
        // views.
        updateWidgets();

        // the big widget: three notes a page, newest first, paged by its buttons
        List<String> titles = new ArrayList<>();
        // Expected titles in the order the same database call returns them, used to check the big
        // widget's pages.
        for (cn.lormeza.sdk.api.WizObject.WizDocument d : db.getDocumentsByModifiedTime(30)) {
            titles.add(d.title);
        }
        // Seven notes are shown three to a page. The first page is 0–2 with the previous button
        // hidden; next gives 3–5; next again gives 4–6, the last three rather than a short page,
        // and hides next; previous then steps back three, to 1–3.
        AppHost.waitFor(30, () -> bigTitles(big).equals(titles.subList(0, 3)));
        assertEquals(View.GONE, widgets().getViewFor(big).findViewById(R.id.big_widget_pre).getVisibility());
        widgets().getViewFor(big).findViewById(R.id.big_widget_next).performClick();
        AppHost.waitFor(30, () -> bigTitles(big).equals(titles.subList(3, 6)));
        widgets().getViewFor(big).findViewById(R.id.big_widget_next).performClick();
        AppHost.waitFor(30, () -> bigTitles(big).equals(titles.subList(4, 7)));
        assertEquals(View.GONE, widgets().getViewFor(big).findViewById(R.id.big_widget_next).getVisibility());
        widgets().getViewFor(big).findViewById(R.id.big_widget_pre).performClick();
        AppHost.waitFor(30, () -> bigTitles(big).equals(titles.subList(1, 4)));
        // The first note slot on the page 1–3 shows titles[1], and the parcelled document in the
        // started intent names that note.
        Intent open = deliver(tap(big, R.id.big_widget_note1));
        assertEquals(WizDocumentActivity.class.getName(), cls(open));
        assertEquals(titles.get(1), open.<cn.lormeza.sdk.api.WizObject.WizDocument>getParcelableExtra("document").title);

        // the list widget: its service's rows are the recent notes, each opening its note
        View listView = widgets().getViewFor(list);
        assertEquals(View.VISIBLE, listView.findViewById(R.id.widget_list_notes).getVisibility());
        // The service is set up directly and asked for the factory for the list widget's id;
        // onDataSetChanged loads the rows before they are counted.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(new Intent(app, ListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list));
        rows.onDataSetChanged();
        assertEquals(7, rows.getCount());
        RemoteViews rowViews = rows.getViewAt(2);
        // the host marks a collection's rows as such (RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        RemoteViews.class.getMethod("addFlags", int.class).invoke(rowViews, 2);
        View row = rowViews.apply(app, null);
        assertEquals(titles.get(2), text(row, R.id.widget_note_item_title));
        // the host fills the list's intent template with the tapped row's intent
        Intent item = new Intent(app, DesktopListenerActivity.class);
        Object response = row.findViewById(R.id.widget_note_item).getTag(
                android.content.res.Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
        // The object stored on the row's view holds the row intent in its private mFillIntent
        // field, which is read here by reflection.
        java.lang.reflect.Field fill = response.getClass().getDeclaredField("mFillIntent");
        fill.setAccessible(true);
        item.fillIn((Intent) fill.get(response), 0);
        assertEquals(titles.get(2), deliver(item).<cn.lormeza.sdk.api.WizObject.WizDocument>getParcelableExtra("document").title);

        // each button's screen
        assertEquals(LaunchEditDocumentHelper.LaunchType.Text, launchType(deliver(tap(text, R.id.widget_text))));
        assertEquals(LaunchEditDocumentHelper.LaunchType.Camera, launchType(deliver(tap(photo, R.id.widget_photo))));
        assertEquals(LaunchEditDocumentHelper.LaunchType.Audio, launchType(deliver(tap(record, R.id.widget_record))));
        assertEquals(SvgEditorActivity.class.getName(), cls(deliver(tap(paint, R.id.widget_painting))));
        assertEquals(LaunchEditDocumentHelper.LaunchType.VoiceToText, launchType(deliver(tap(voice, R.id.widget_voice_to_text))));
        assertEquals(CameraForComputerActivity.class.getName(), cls(deliver(tap(camera, R.id.widget_camera_for_computer))));
        assertEquals(LaunchEditDocumentHelper.LaunchType.Text, launchType(deliver(tap(small, R.id.widget_tools_text))));
        // The home button is tapped on the list widget; it leads to AccountHomeActivity.
        assertEquals(AccountHomeActivity.class.getName(), cls(deliver(tap(list, R.id.widget_tools_home))));

        // its settings put search on the widgets in place of audio
        Intent settingsIntent = deliver(tap(small, R.id.widget_tools_setting_widget));
        assertEquals(SettingWidgetActivity.class.getName(), cls(settingsIntent));
        SettingWidgetActivity settings = build(SettingWidgetActivity.class, settingsIntent);
        android.widget.ListView kinds = settings.findViewById(R.id.setting_widget_list);
        // The settings list needs a layout pass before item clicks act on its rows.
        layOut(kinds);
        Shadows.shadowOf(kinds).performItemClick(SettingWidgetActivity.WIDGETRECORD);
        Shadows.shadowOf(kinds).performItemClick(SettingWidgetActivity.WIDGETSEARCH);
        settings.findViewById(R.id.setting_widget_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        // Both the small and the big widget are checked, so the setting is seen to reach widgets
        // of both kinds.
        AppHost.waitFor(30, () -> widgets().getViewFor(small).findViewById(R.id.widget_tools_search).getVisibility() == View.VISIBLE);
        AppHost.waitFor(30, () -> widgets().getViewFor(big).findViewById(R.id.widget_tools_record).getVisibility() == View.GONE);
        assertEquals(SearchResultActivity.class.getName(), cls(deliver(tap(big, R.id.widget_tools_search))));

        // signed out: the widgets ask to sign in, and that button opens the start screen
        cn.lormeza.sdk.settings.WizSystemSettings.setDefaultUserId(app, "");
        // With the default user cleared, the refresh makes the widgets draw their signed-out
        // state.
        updateWidgets();
        assertEquals(View.VISIBLE, widgets().getViewFor(big).findViewById(R.id.widget_state_login).getVisibility());
        assertEquals(View.GONE, widgets().getViewFor(big).findViewById(R.id.widget_recent_notes).getVisibility());
        assertEquals(View.VISIBLE, widgets().getViewFor(list).findViewById(R.id.widget_state_login).getVisibility());
        assertEquals(View.GONE, widgets().getViewFor(list).findViewById(R.id.widget_list_notes).getVisibility());
        // The current user is also signed out before the login button is tapped; it then leads to
        // MainActivity.
        WizAccountSettings.logoutCurrentUserId();
        assertEquals(MainActivity.class.getName(), cls(deliver(tap(big, R.id.widget_login))));
    }

    /** The widget settings keep the folder picked on an earlier visit when only the buttons change. */
    @Test
    public void widgetSettingsKeepThePickedFolder() throws Exception {
        server.addNote(USER, "Trip plan", "/Travel/", "<p>trip</p>");
        sync();
        WizDatabase db = WizDatabase.getDb(app, USER, "");
        // The Travel folder must arrive through the sync before the settings screen can list it.
        AppHost.waitFor(30, () -> db.getRootLocations().stream().anyMatch(l -> "/Travel/".equals(l.getRootLocation())));
        int small = placeWidget(WizWidgetSmall.class, R.layout.widget_tools);
        int list = placeWidget(ListWidget.class, R.layout.widget_list);
        updateWidgets();

        // first visit: the list widget's folder is picked
        SettingWidgetActivity settings = build(SettingWidgetActivity.class, deliver(tap(small, R.id.widget_tools_setting_widget)));
        settings.findViewById(R.id.setting_widget_note_list).performClick();
        ShadowLooper.idleMainLooper();
        // The folder picker is an androidx AlertDialog, unlike the platform AlertDialog that
        // contextItem expects.
        android.widget.ListView folders = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // Every row labelled Travel is clicked.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Travel".equals(String.valueOf(folders.getAdapter().getItem(i)))) {
                Shadows.shadowOf(folders).performItemClick(i);
            }
        }
        assertEquals("Travel", text(settings.findViewById(android.R.id.content), R.id.setting_widget_note_list));
        settings.findViewById(R.id.setting_widget_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());

        // second visit: only the buttons change
        SettingWidgetActivity again = build(SettingWidgetActivity.class, deliver(tap(small, R.id.widget_tools_setting_widget)));
        android.widget.ListView kinds = again.findViewById(R.id.setting_widget_list);
        layOut(kinds);
        Shadows.shadowOf(kinds).performItemClick(SettingWidgetActivity.WIDGETRECORD);
        Shadows.shadowOf(kinds).performItemClick(SettingWidgetActivity.WIDGETSEARCH);
        again.findViewById(R.id.setting_widget_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());

        // the list widget still lists that folder's notes only
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class)
                .onGetViewFactory(new Intent(app, ListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, list));
        rows.onDataSetChanged();
        // Only the one note in Travel is listed, not the account's other notes, so the folder
        // chosen on the first visit outlived the second save.
        assertEquals(1, rows.getCount());
        RemoteViews rowViews = rows.getViewAt(0);
        RemoteViews.class.getMethod("addFlags", int.class).invoke(rowViews, 2);
        assertEquals("Trip plan", text(rowViews.apply(app, null), R.id.widget_note_item_title));
    }

    private void sync() {
        // Presses home's sync menu item as the options panel would, then idles so the sync's
        // posted work starts.
        home.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(home).getOptionsMenu().findItem(R.string.action_sync));
        ShadowLooper.idleMainLooper();
    }

    /** The launcher places the widget; the system tells its provider it is enabled. */
    private int placeWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // createWidget returns the new widget's id for this provider and layout. The enabled
        // broadcast then goes straight to that provider's onReceive, aimed at its component.
        int id = widgets().createWidget(provider, layout);
        widgets().getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new android.content.ComponentName(app, provider)));
        return id;
    }

    // The big widget's three title slots, top to bottom, for comparison with a slice of the
    // expected titles.
    private List<String> bigTitles(int big) {
        View v = widgets().getViewFor(big);
        List<String> t = new ArrayList<>();
        t.add(text(v, R.id.big_widget_note_title1));
        t.add(text(v, R.id.big_widget_note_title2));
        t.add(text(v, R.id.big_widget_note_title3));
        return t;
    }

    // Asserts the intent opens WizDocumentActivity and returns the launch type it carries as the
    // "launch_type" extra.
    private static LaunchEditDocumentHelper.LaunchType launchType(Intent intent) {
        assertEquals(WizDocumentActivity.class.getName(), cls(intent));
        return (LaunchEditDocumentHelper.LaunchType) intent.getSerializableExtra("launch_type");
    }

    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Long-presses the row and picks the labelled item of the context menu it opens. */
    private static void contextItem(View row, String label) {
        // A long press opens the row's context menu as a platform AlertDialog list. The item is
        // found by its label, clicked, and the looper idled so its action runs; if the label is
        // missing, the test fails and lists the labels shown.
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                Shadows.shadowOf(items).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in " + AppHost.visibleText(items));
    }

    /** The shown row of the list with this text. */
    private static View row(android.widget.ListView list, String text) throws Exception {
        // Lays the list out on each try so its visible children exist, then keeps the first child
        // whose visible text contains the text.
        View[] found = new View[1];
        AppHost.waitFor(20, () -> {
            layOut(list);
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

    /** Taps the home row with this title and builds the note screen it starts, the page's init played. */
    private WizDocumentActivity openNote(String title) throws Exception {
        android.widget.ListView rows = home.findViewById(R.id.notes_page_list);
        row(rows, title).performClick();
        // The adapter item that is a document with this title is also clicked by its position.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof cn.lormeza.sdk.api.WizObject.WizDocument
                    && title.equals(((cn.lormeza.sdk.api.WizObject.WizDocument) item).title)) {
                Shadows.shadowOf(rows).performItemClick(i);
            }
        }
        Intent[] next = new Intent[1];
        // The note screen is started from home, so home's own queue of started activities is read.
        AppHost.waitFor(30, () -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        WizDocumentActivity note = build(WizDocumentActivity.class, next[0]);
        org.robolectric.shadows.ShadowWebView web = Shadows.shadowOf(note.getWebView());
        // Robolectric's WebView runs no page or script. Once a URL is recorded, the test calls
        // onPageFinished and the editor's afterWizEditorInit itself, as the loaded page would, and
        // then waits for isInitial.
        AppHost.waitFor(30, () -> web.getLastLoadedUrl() != null);
        web.getWebViewClient().onPageFinished(note.getWebView(), web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        ((cn.lormeza.note.ui.EditJsInterface) web.getJavascriptInterface("WizNote")).afterWizEditorInit();
        AppHost.waitFor(10, note::isInitial);
        return note;
    }

    /**
     * A note (its "more" menu), a folder and a tag (their long-press menus) are pinned to the
     * home screen; each shortcut, tapped, opens that note or list through DesktopListenerActivity.
     */
    @Test
    public void shortcutsOpenTheirNoteFolderAndTag() throws Exception {
        WizDocumentActivity note = openNote("Getting started");
        AppHost.waitFor(20, () -> Shadows.shadowOf(note).getOptionsMenu() != null
                && Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more) != null);
        // The more item opens a popup window, and its desktop entry pins the note.
        note.onOptionsItemSelected(Shadows.shadowOf(note).getOptionsMenu().findItem(R.id.view_note_action_more));
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.view_note_action_desktop).performClick();
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.account_home_pager);
        // Pager page 1 holds the folders list and page 2 the tags list, and the matching row is
        // long-pressed on each.
        pager.setCurrentItem(1);
        contextItem(row(home.findViewById(R.id.folders_page_list), "Life notes"), home.getString(R.string.add_to_desktop_location));
        pager.setCurrentItem(2);
        contextItem(row(home.findViewById(R.id.tags_page_list), "Ideas"), home.getString(R.string.add_to_desktop_tag));

        // Pinned shortcuts are keyed by their short label; one is expected for each of the three
        // items pinned.
        java.util.Map<String, Intent> pinned = new java.util.HashMap<>();
        for (android.content.pm.ShortcutInfo s : app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts()) {
            pinned.put(String.valueOf(s.getShortLabel()), s.getIntent());
        }
        assertEquals(pinned.keySet().toString(), 3, pinned.size());
        Intent open = deliver(pinned.get("Getting started"));
        assertEquals(WizDocumentActivity.class.getName(), cls(open));
        assertEquals("Getting started", open.<cn.lormeza.sdk.api.WizObject.WizDocument>getParcelableExtra("document").title);
        Intent folder = deliver(pinned.get("Life notes"));
        assertEquals(NoteListActivity.class.getName(), cls(folder));
        assertEquals(NoteListActivity.NoteListType.LIST_TYPE_DIRECTORY, folder.getSerializableExtra("noteListType"));
        assertTrue(folder.getStringExtra("noteListKey").contains("Life notes"));
        Intent tag = deliver(pinned.get("Ideas"));
        assertEquals(NoteListActivity.NoteListType.LIST_TYPE_TAG, tag.getSerializableExtra("noteListType"));
        // Building the tag list from the shortcut's intent shows Ideas on screen.
        NoteListActivity list = build(NoteListActivity.class, tag);
        assertTrue(AppHost.visibleText(list).contains("Ideas"));
    }

    /**
     * At boot the message service starts, and the clipboard watcher and the quick-note
     * notification as their settings say; a time-zone change recreates the open screens.
     */
    @Test
    public void bootStartsServicesAsSetAndTimeZoneRecreatesScreens() throws Exception {
        org.robolectric.shadows.ShadowApplication shadowApp = Shadows.shadowOf(app);
        org.robolectric.shadows.ShadowNotificationManager notes = Shadows.shadowOf(
                app.getSystemService(android.app.NotificationManager.class));
        while (shadowApp.getNextStartedService() != null) {
            // the services home started
        }
        // With default settings, the boot broadcast starts only MessageService and posts no
        // notification.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            started.add(cls(i));
        }
        assertEquals(java.util.Collections.singletonList(cn.lormeza.note.service.MessageService.class.getName()), started);
        assertEquals(0, notes.size());

        // With both status-bar settings on, a second boot also starts the clipboard watcher and
        // posts notification id 2.
        cn.lormeza.sdk.settings.WizSystemSettings.setStatusBarClip(app, true);
        cn.lormeza.sdk.settings.WizSystemSettings.setStatusBarCreate(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        started.clear();
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            started.add(cls(i));
        }
        assertTrue(started.contains(cn.lormeza.note.service.ClipboardWatchService.class.getName()));
        assertNotNull(notes.getNotification(2));

        assertFalse(home.isDestroyed());
        // ShadowActivity's private controller field gives the controller that built home. After
        // the time-zone broadcast, that controller holds a new AccountHomeActivity and the old one
        // is destroyed.
        java.lang.reflect.Field controller = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ActivityController<?> homeScreen = (ActivityController<?>) controller.get(Shadows.shadowOf(home));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(home.isDestroyed());
        // the new home screen goes away after the test, as the old one did
        assertTrue(homeScreen.get() instanceof AccountHomeActivity && homeScreen.get() != home);
        built.add(homeScreen);
    }

    /**
     * A comment and a mention waiting on the stand-in, fetched by the sync, raise the message
     * notification through the running MessageService; one message opens its note, more open the
     * messages list.
     */
    @Test
    public void waitingMessagesRaiseANotificationThatOpensThem() throws Exception {
        String ann = "ann@example.com";
        // The group belongs to a second user, with this user as a member; a note this user writes
        // there gets a comment from the other user.
        String group = server.makeGroup(ann, "Team notes", 100, USER);
        String mine = server.writeNote(group, USER, "My plan", "<p>plan</p>");
        server.comment(group, mine, ann, "commented on My plan");
        // Takes services off the application's queue until MessageService's start intent, skipping
        // any others started earlier.
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        while (service != null && !cn.lormeza.note.service.MessageService.class.getName().equals(cls(service))) {
            service = Shadows.shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        // Runs the service from that intent: create, then one start command with flags 0 and start
        // id 1.
        org.robolectric.android.controller.ServiceController<cn.lormeza.note.service.MessageService> running =
                Robolectric.buildService(cn.lormeza.note.service.MessageService.class, service).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowNotificationManager notes = Shadows.shadowOf(
                app.getSystemService(android.app.NotificationManager.class));
        sync();
        // The first notification, id 0, carries the comment's text.
        AppHost.waitFor(30, () -> notes.getNotification(0) != null);
        android.app.Notification one = notes.getNotification(0);
        assertEquals("commented on My plan", String.valueOf(one.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        // the sync goes on to bring the group's notes before the notification is tapped
        AppHost.waitFor(30, () -> WizDatabase.getDb(app, USER, group).getDocumentByGuid(mine) != null);
        Intent open = deliver(Shadows.shadowOf(one.contentIntent).getSavedIntent());
        assertEquals("My plan", open.<cn.lormeza.sdk.api.WizObject.WizDocument>getParcelableExtra("document").title);

        // Clearing the first notification means the id-0 notification waited for next is the new
        // one.
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        String hers = server.writeNote(group, ann, "Ann's list", "<p>list</p>");
        // A mention on the other user's note and a second comment on this user's note make two new
        // messages. The text is then new_messages_receive formatted with 2, and a tap opens home
        // rather than a note.
        server.comment(group, hers, ann, "@" + USER + " please check");
        server.comment(group, mine, ann, "second look");
        sync();
        AppHost.waitFor(30, () -> notes.getNotification(0) != null);
        assertEquals(home.getString(R.string.new_messages_receive, 2), String.valueOf(
                notes.getNotification(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        Intent list = deliver(Shadows.shadowOf(notes.getNotification(0).contentIntent).getSavedIntent());
        assertEquals(AccountHomeActivity.class.getName(), cls(list));
        // Destroys the service built by hand, which is not in built and so is not handled by
        // teardown.
        running.destroy();
    }
}
