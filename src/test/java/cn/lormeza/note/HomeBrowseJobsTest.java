package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.lormeza.custom.waterwaveprogress.WaveView;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import noteserver.NoteServer;

/** Home's drawer and browsing: pages, knowledge bases, folders, tags and group activity. */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowseJobsTest {
    @Rule
    public TestName name = new TestName();
    /** A user of its own for each test, whose sync thread no earlier test left running. */
    private String me;
    private static final String PW = "secret1";
    private static final String OTHER = "owner@example.com";
    /** The server's role of a member who writes notes. */
    private static final int AUTHOR = 100;
    private NoteServer server;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        me = name.getMethodName().toLowerCase() + "@example.com";
        server = AppHost.startHost();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, me, opened);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Signs up on the start screen and opens the home the launcher picks (phone or tablet). */
    private AccountHomeBaseActivity home() throws Exception {
        AppHost.Launch launch = new AppHost.Launch();
        launch.login.findViewById(R.id.registerTab).performClick();
        assertTrue(AppHost.signIn(launch.login, server.getBaseUrl(), me, PW));
        Shadows.shadowOf(launch.main).receiveResult(launch.loginIntent, Shadows.shadowOf(launch.login).getResultCode(), null);
        Intent intent = Shadows.shadowOf(launch.main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends AccountHomeBaseActivity> cls =
                (Class<? extends AccountHomeBaseActivity>) Class.forName(intent.getComponent().getClassName());
        AccountHomeBaseActivity home = start(cls, intent);
        AppHost.waitFor(30, () -> AppHost.visibleText(home).contains("Getting started")
                && WizDatabase.getDb(home, me, null).getModifiedDocuments().isEmpty());
        return home;
    }

    /**
     * The home menu's sync, tapped again while what the server holds has not arrived (a sync asked
     * for while one runs is dropped; the events of syncs carry no user). Returns what the wave showed
     * at each sync event: running or not, and its level.
     */
    private static List<String> sync(AccountHomeBaseActivity home, Callable<Boolean> arrived) throws Exception {
        WaveView wave = home.findViewById(R.id.wave_title_bg);
        List<String> seen = new ArrayList<>();
        WizEventsCenter.WizSyncEventsListener l = new WizEventsCenter.WizSyncEventsListener() {
            public void onSyncBegin() {
            }

            public void onSyncProgress(int progress) {
                seen.add(field(wave, "mRunning") + " " + field(wave, "mProgress"));
            }

            public void onSyncEnd() {
            }

            public void onSyncException(Exception e) {
            }

            public void onSyncStatus(String status) {
            }
        };
        WizEventsCenter.addSyncListener(l);
        String user = WizAccountSettings.getUserId(home);
        for (int i = 0; i < 3 && !arrived.call(); i++) {
            AppHost.waitFor(30, () -> !WizSync.isSyncing(user));
            menu(home, R.string.action_sync);
            AppHost.waitFor(30, () -> WizSync.isSyncing(user) || arrived.call());
            // the device's clock runs on while the sync runs
            AppHost.waitFor(30, () -> {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return !WizSync.isSyncing(user);
            });
        }
        WizEventsCenter.removeSyncListener(l);
        assertTrue(arrived.call());
        return seen;
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment content(AccountHomeBaseActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.account_home_content_frame);
    }

    /** Opens the drawer with the toolbar's button. */
    private static ListView openDrawer(AccountHomeBaseActivity home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settle(home));
        return home.findViewById(R.id.sliding_menu_list);
    }

    /** Runs the frames of the drawer's slide (a device draws them; here nothing draws); true when open. */
    private static boolean settle(AccountHomeBaseActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer_layout);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append('[').append(list.getAdapter().getItem(i)).append(']');
        }
        return sb.toString();
    }

    /** Taps the drawer's row at position; the drawer closes and shows the row's page. */
    private static Fragment pick(AccountHomeBaseActivity home, int position) {
        ListView list = openDrawer(home);
        Shadows.shadowOf(list).performItemClick(position);
        assertFalse(settle(home));
        return content(home);
    }

    /**
     * The drawer on phone and tablet: it lists the pages and the group the account joined, the
     * unread count after sync, and each row opens its page; the account row opens the account
     * screen; the wave runs while a sync runs and follows its progress.
     */
    private void drawer(AccountHomeBaseActivity home) throws Exception {
        String group = server.makeGroup(OTHER, "Team Notes", AUTHOR, me);
        String doc = server.writeNote(group, OTHER, "Plan", "<p>plan</p>");
        server.comment(group, doc, OTHER, "@" + me + " look");
        List<String> wave = sync(home, () -> WizDatabase.getDb(home, me, null).getAllGroups().size() == 1
                && WizDatabase.getDb(home, me, null).getUnreadMessagesCount() == 1);
        // the waves run while the sync runs, their level follows its progress (at most every 50 ms),
        // and they stop at its end
        assertTrue(wave.toString(), wave.stream().anyMatch(shown -> shown.startsWith("true ")));
        Object waveView = home.findViewById(R.id.wave_title_bg);
        AppHost.waitFor(10, () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return !(Boolean) field(waveView, "mRunning") && (Integer) field(waveView, "mProgress") > 0;
        });

        ListView list = openDrawer(home);
        assertEquals("[Personal notes][Messages (1)][Favorites][Group activity][Shared notes][Team Notes]", rows(list));
        home.closeDrawer();
        assertFalse(settle(home));
        String[][] pages = {{"1", "Messages", "mentioned you in a comment on Plan"}, {"2", "Favorites", "No favorites"},
                {"3", "Group activity", ""}, {"4", "Shared notes", ""}, {"5", "Team Notes", "[Plan]"},
                {"0", "Personal notes", "[Getting started]"}};
        for (String[] page : pages) {
            Fragment shown = pick(home, Integer.parseInt(page[0]));
            AppHost.waitFor(10, () -> AppHost.visibleText(shown.getView()).contains(page[2]));
            assertEquals(page[1], home.getTitle());
        }

        openDrawer(home).getRootView().findViewById(R.id.sliding_menu_account).performClick();
        assertEquals(AccountInfoAndSettingsActivity.class.getName(),
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the home tab at position; returns the texts of the list on the page it shows. */
    private static String tab(AccountHomeBaseActivity home, int position, int listId) throws Exception {
        ViewGroup tabs = home.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        AppHost.waitFor(10, () -> true);
        ViewPager pager = content(home).getView().findViewById(R.id.account_home_pager);
        assertEquals(position, pager.getCurrentItem());
        return AppHost.visibleText(pager.findViewById(listId));
    }

    /**
     * Browses the personal notes (recent notes, folders and tags tabs) and a group the account
     * belongs to (its recent notes, its tags shown as folders, and the group's information).
     */
    @Test
    public void browseKnowledgeBases() throws Exception {
        AccountHomeBaseActivity home = home();
        String group = server.makeGroup(OTHER, "Team Notes", AUTHOR, me);
        String plan = server.writeNote(group, OTHER, "Plan", "<p>plan</p>");
        server.tagNote(group, plan, OTHER, "Design");
        sync(home, () -> WizDatabase.getDb(home, me, group).getDocumentByGuid(plan) != null
                && !WizDatabase.getDb(home, me, group).getDocumentByGuid(plan).tagGUIDs.isEmpty());
        assertEquals("[Recent notes][Folders][Tags]", AppHost.visibleText(home.findViewById(R.id.sliding_tabs)));
        assertEquals("[Life notes][My Notes][2][Work notes][Recycle bin]", tab(home, 1, R.id.folders_page_list));
        assertEquals("[Ideas][1][Important][Shopping][Recycle bin]", tab(home, 2, R.id.tags_page_list));
        String recent = tab(home, 0, R.id.notes_page_list);
        assertTrue(recent, recent.contains("[Getting started]") && recent.contains("[Welcome to Note]"));

        pick(home, 5);
        assertEquals("[Recent notes][Folders][Group info]", AppHost.visibleText(home.findViewById(R.id.sliding_tabs)));
        assertEquals("[Team Notes][Design][1][Recycle bin]", tab(home, 1, R.id.tags_page_list));
        String info = tab(home, 2, R.id.group_info_page_list);
        assertTrue(info, info.startsWith("[Group name][Team Notes][My permission][Author]")
                && info.endsWith("[Notes][1][Manage group][Members and permissions]"));
        assertTrue(tab(home, 0, R.id.notes_page_list).contains("[Plan][owner@example.com]"));
    }

    /** Taps the row with the text in the home list; returns the activity that opens. */
    private NoteListActivity open(AccountHomeBaseActivity home, int listId, String text) {
        ListView list = content(home).getView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppHost.visibleText(list.getAdapter().getView(i, null, list)).contains("[" + text + "]")) {
                Shadows.shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        return start(NoteListActivity.class, intent);
    }

    /** The texts of the list's rows, a row in each line. */
    private static String rowsText(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(AppHost.visibleText(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** Picks the options menu's item as a tap does (the activity hands it on to its pages). */
    private static void menu(android.app.Activity activity, int id) {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                Shadows.shadowOf(activity).getOptionsMenu().findItem(id));
    }

    /**
     * A folder and a tag open their notes in a list; the list's sort dialog orders them by title,
     * and its view options leave out the notes' summaries. A folder that arrives with a sync shows.
     */
    @Test
    public void folderAndTagListTheirNotesSortedAndShownAsChosen() throws Exception {
        AccountHomeBaseActivity home = home();
        // two notes written on another device, a second apart
        server.addNote(me, "Zulu", "/My Notes/", "<p>zulu text</p>");
        Thread.sleep(1100);
        String alpha = server.addNote(me, "Alpha", "/My Notes/", "<p>alpha text</p>");
        // and one in a folder this phone has not seen, which the folders tab shows once synced
        server.addNote(me, "Soup", "/Recipes/", "<p>soup</p>");
        sync(home, () -> WizDatabase.getDb(home, me, null).getDocumentByGuid(alpha) != null);
        assertTrue(tab(home, 1, R.id.folders_page_list).contains("[Recipes][1]"));

        tab(home, 2, R.id.tags_page_list);
        NoteListActivity tagged = open(home, R.id.tags_page_list, "Ideas");
        ListView taggedNotes = tagged.findViewById(R.id.note_list);
        AppHost.waitFor(10, () -> rowsText(taggedNotes).contains("[Getting started]"));
        assertEquals("Tag: Ideas", tagged.getTitle());
        assertFalse(rowsText(taggedNotes).contains("Welcome to Note"));

        tab(home, 1, R.id.folders_page_list);
        NoteListActivity list = open(home, R.id.folders_page_list, "My Notes");
        assertEquals("Folder: My Notes", list.getTitle());
        ListView notes = list.findViewById(R.id.note_list);
        // newest first; the sample notes were written in the same second
        AppHost.waitFor(10, () -> titles(notes).startsWith("Alpha Zulu ")
                && titles(notes).length() == "Alpha Zulu Getting started Welcome to Note".length());
        assertTrue(rowsText(notes).contains("[Alpha][alpha text]"));

        menu(list, R.string.sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(sort.getListView()).performItemClick(2); // Title
        AppHost.waitFor(10, () -> titles(notes).equals("Alpha Getting started Welcome to Note Zulu"));

        menu(list, R.string.action_view_option);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(options.getListView()).performItemClick(0); // the summary, shown so far
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(10, () -> !rowsText(notes).contains("alpha text"));
        assertTrue(rowsText(notes).contains("[Alpha]"));
    }

    /** The titles of the notes in the list, in order. */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDocument) {
                sb.append(sb.length() > 0 ? " " : "").append(((cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListDocument) item).title);
            }
        }
        return sb.toString();
    }

    /**
     * Group activity lists nothing until groups are followed; following a group in the group picker
     * lists its notes, newest first, a new change after sync too, and a row opens its note.
     */
    @Test
    public void groupActivityListsTheFollowedGroupsChanges() throws Exception {
        AccountHomeBaseActivity home = home();
        String group = server.makeGroup(OTHER, "Team Notes", AUTHOR, me);
        String other = server.makeGroup(OTHER, "Other Group", AUTHOR, me);
        server.writeNote(group, OTHER, "Plan", "<p>plan</p>");
        String elsewhere = server.writeNote(other, OTHER, "Elsewhere", "<p>not followed</p>");
        sync(home, () -> WizDatabase.getDb(home, me, other).getDocumentByGuid(elsewhere) != null);
        Fragment page = pick(home, 3);
        AppHost.waitFor(10, () -> AppHost.visibleText(page.getView()).contains("You are not following any group"));

        menu(home, R.string.app_name);
        Intent pickGroups = Shadows.shadowOf(home).getNextStartedActivity();
        SelectGroupAndUsersActivity picker = start(SelectGroupAndUsersActivity.class, pickGroups);
        ListView groups = picker.findViewById(R.id.location_select_list);
        AppHost.waitFor(10, () -> AppHost.visibleText(groups).contains("Team Notes"));
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (AppHost.visibleText(groups.getChildAt(i)).contains("[Team Notes]")) {
                groups.getChildAt(i).findViewById(R.id.groupCheckbox).performClick();
            }
        }
        menu(picker, R.string.save);
        assertTrue(picker.isFinishing());
        Shadows.shadowOf(home).receiveResult(pickGroups, Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        AppHost.waitFor(10, () -> AppHost.visibleText(page.getView()).contains("[Plan]"));

        Thread.sleep(1100);
        String minutes = server.writeNote(group, OTHER, "Minutes", "<p>minutes</p>");
        // this page has no sync item: the automatic sync brings the change, and the page reloads
        ListView changes = page.getView().findViewById(R.id.dynamicsList);
        AppHost.waitFor(30, () -> titles(changes).equals("Minutes Plan"));
        assertFalse(AppHost.visibleText(page.getView()).contains("Elsewhere"));
        for (int i = 0; i < changes.getAdapter().getCount(); i++) {
            if (rowsText(changes).split("\n")[i].contains("[Minutes]")) {
                Shadows.shadowOf(changes).performItemClick(i);
            }
        }
        Intent[] view = {null};
        AppHost.waitFor(30, () -> (view[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(WizDocumentActivity.class.getName(), view[0].getComponent().getClassName());
        assertEquals(group, view[0].getStringExtra("kb_guid"));
        assertEquals(minutes, ((cn.lormeza.sdk.api.WizObject.WizDocument) view[0].getExtras().get("document")).guid);
    }

    /** In the group picker a tap on a group's row picks it as its box does; a header picks nothing. */
    @Test
    public void groupPickerRowTapPicksTheGroup() throws Exception {
        AccountHomeBaseActivity home = home();
        String group = server.makeGroup(OTHER, "Team Notes", AUTHOR, me);
        String plan = server.writeNote(group, OTHER, "Plan", "<p>plan</p>");
        sync(home, () -> WizDatabase.getDb(home, me, group).getDocumentByGuid(plan) != null);
        Fragment page = pick(home, 3);
        AppHost.waitFor(10, () -> AppHost.visibleText(page.getView()).contains("You are not following any group"));

        menu(home, R.string.app_name);
        SelectGroupAndUsersActivity picker = start(SelectGroupAndUsersActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity());
        ListView groups = picker.findViewById(R.id.location_select_list);
        AppHost.waitFor(10, () -> AppHost.visibleText(groups).contains("Team Notes"));
        for (int i = 0; i < groups.getChildCount(); i++) {
            groups.performItemClick(groups.getChildAt(i), i, groups.getItemIdAtPosition(i));
        }
        menu(picker, R.string.save);
        assertEquals(java.util.Collections.singleton(group),
                WizDatabase.getDb(home, me, null).getAllDynamicsKbs().keySet());
    }

    @Test
    public void drawerOnPhone() throws Exception {
        drawer(home());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    public void drawerOnTablet() throws Exception {
        drawer(home());
    }
}
