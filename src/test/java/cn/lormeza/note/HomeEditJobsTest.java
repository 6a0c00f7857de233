package cn.lormeza.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ShortcutManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import noteserver.NoteServer;

/** Home's editing jobs: folders and tags, search, sync and batch actions, against the note server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeEditJobsTest {
    private static final String USER = "me@example.com";
    private NoteServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startHost();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopHost(server, USER, java.util.Collections.emptyList());
    }

    /**
     * Folders and a subfolder, then tags, are made, renamed and deleted from the tabs' menus and
     * long-presses; an empty name is refused; offline reading and a home-screen shortcut of a
     * folder and a tag; the sync brings the changes to the server.
     */
    @Test
    public void foldersAndTagsFromHomeMenusAndLongPresses() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        tab(home, R.string.folders);
        menu(home, R.string.action_new_root_folder);
        enter("Projects");
        assertTrue(db.locationExistsLocal("/Projects/"));
        menu(home, R.string.action_new_root_folder);
        enter("  ");
        assertEquals(home.getString(R.string.prompt_cannot_empty, home.getString(R.string.folder_name)),
                ShadowToast.getTextOfLatestToast());
        ListView folders = home.findViewById(R.id.folders_page_list);
        longPress(folders, "Projects", R.string.new_sub_folder);
        enter("Drafts");
        assertTrue(db.locationExistsLocal("/Projects/Drafts/"));
        longPress(folders, "Projects", R.string.enable_offline_reading);
        assertTrue(db.getAllOfflineLocations().contains("/Projects/"));
        longPress(folders, "Projects", R.string.disable_offline_reading);
        assertFalse(db.getAllOfflineLocations().contains("/Projects/"));
        longPress(folders, "Projects", R.string.add_to_desktop_location);
        ShortcutManager shortcuts = home.getSystemService(ShortcutManager.class);
        assertTrue(shortcutLabels(shortcuts).contains("Projects"));
        delete(folders, "Projects", R.string.delete_current_folder);
        AppHost.waitFor(10, () -> !db.locationExistsLocal("/Projects/"));
        // the sample notes' folder is renamed; its notes follow
        longPress(folders, "My Notes", R.string.rename_folder);
        enter("Notebook");
        assertTrue(db.locationExistsLocal("/Notebook/"));
        assertFalse(db.locationExistsLocal("/My Notes/"));

        tab(home, R.string.tags);
        menu(home, R.string.action_new_root_tag);
        enter("Work");
        menu(home, R.string.action_new_root_tag);
        enter("");
        assertEquals(home.getString(R.string.prompt_cannot_empty, home.getString(R.string.tags_name)),
                ShadowToast.getTextOfLatestToast());
        ListView tags = home.findViewById(R.id.tags_page_list);
        longPress(tags, "Work", R.string.new_sub_tag);
        enter("Ideas");
        longPress(tags, "Work", R.string.modify_tag_name);
        enter("Office");
        longPress(tags, "Office", R.string.add_to_desktop_tag);
        assertTrue(shortcutLabels(shortcuts).contains("Office"));
        WizObject.WizTag office = tagNamed(db, "Office");
        assertNotNull(office);
        assertTrue(db.tagExistsByName("Ideas", office.guid));
        menu(home, R.string.action_new_root_tag);
        enter("Old");
        delete(tags, "Old", R.string.del_tag);
        AppHost.waitFor(10, () -> tagNamed(db, "Old") == null);

        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> serverTagNames().contains("Office") && serverTagNames().contains("Ideas")
                && !serverTagNames().contains("Old") && serverCategories().contains("/Notebook/"));
        assertFalse(serverTagNames().contains("Work"));
        assertFalse(serverCategories().contains("/My Notes/"));
    }


    /** A folder given an empty name in the rename dialog keeps its name and its notes. */
    @Test
    public void folderKeepsItsNameWhenTheNewOneIsEmpty() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        tab(home, R.string.folders);
        longPress(home.findViewById(R.id.folders_page_list), "My Notes", R.string.rename_folder);
        enter("  ");
        assertTrue(db.locationExistsLocal("/My Notes/"));
        for (WizObject.WizDocument doc : db.getAllDocuments()) {
            if ("Getting started".equals(doc.title)) {
                assertEquals("/My Notes/", doc.location);
            }
        }
    }

    /**
     * Search from home finds notes by a word of the title and of the body, on this device and
     * through the server's search, and a hit opens the note; from a folder's note list too; no
     * hit shows the empty state.
     */
    @Test
    public void searchFromHomeAndFromANoteList() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        menu(home, R.string.action_search);
        SearchResultActivity search = started(home, SearchResultActivity.class);
        assertEquals("[Welcome to Note]", search(search, "welcome"));
        assertEquals("[Getting started]", search(search, "swipe left"));
        assertTrue(search.findViewById(R.id.search_result_empty).getVisibility() != View.VISIBLE);
        ListView results = search.findViewById(R.id.search_result_list);
        results.performItemClick(row(results, "Getting started"), 0, 0);
        AppHost.waitFor(10, () -> Shadows.shadowOf(search).peekNextStartedActivity() != null);
        android.content.Intent open = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(WizDocumentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Getting started", ((WizObject.WizDocument) open.getExtras().get("document")).title);
        assertEquals("", search(search, "zebra"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_empty).getVisibility());

        // the server's search: a note only the server has (no sync brings it meanwhile) is found by
        // a word of its body
        idleSync();
        server.addNote(USER, "Trip", "/My Notes/", "<html><body>Pack the tent and the map</body></html>");
        menu(search, R.string.search_on_server);
        assertTrue(SearchResultActivity.getSearchFromServer(search));
        assertEquals("[Trip]", search(search, "tent"));
        assertEquals("[Welcome to Note]", search(search, "photo"));
        assertEquals("", search(search, "zebra"));
        menu(search, R.string.search_on_server);

        tab(home, R.string.folders);
        ListView folders = home.findViewById(R.id.folders_page_list);
        folders.performItemClick(row(folders, "My Notes"), 0, 0);
        NoteListActivity list = started(home, NoteListActivity.class);
        menu(list, R.string.action_search);
        SearchResultActivity inList = started(list, SearchResultActivity.class);
        assertEquals("[Welcome to Note]", search(inList, "first note"));
    }


    /**
     * The menu's sync uploads a change made here; pull-to-refresh brings a note another device
     * put on the server, shown on home without a restart; a server that can't be reached.
     */
    @Test
    public void syncFromTheMenuAndByPullingDown() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        idleSync();
        tab(home, R.string.tags);
        menu(home, R.string.action_new_root_tag);
        enter("Travel");
        assertFalse(serverTagNames().contains("Travel"));
        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> serverTagNames().contains("Travel"));

        idleSync();
        server.addNote(USER, "Written elsewhere", "/My Notes/", "<html><body>from the laptop</body></html>");
        tab(home, R.string.recent_notes);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = home.findViewById(R.id.account_home_swipe_refresh);
        pullDown(refresh);
        assertTrue(refresh.isRefreshing());
        ListView notes = home.findViewById(R.id.notes_page_list);
        row(notes, "Written elsewhere");
        AppHost.waitFor(30, () -> !refresh.isRefreshing());

        // the server can't be reached: the failed sync ends the spinner and, the device being
        // online, the code shows no dialog for it (only network-unavailable and return-code
        // errors have one); home keeps its notes
        server.stop();
        pullDown(refresh);
        AppHost.waitFor(30, () -> !refresh.isRefreshing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHost.visibleText(notes).contains("Written elsewhere"));
    }


    /**
     * A long-press on a note in home's list and a tap on a second select both: pin, put on the
     * home screen, tag; one note renamed through EditTitleActivity; both deleted; the sync brings the
     * renaming and the deletion to the server.
     */
    @Test
    public void batchActionsOnNotesOfHome() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        ListView notes = home.findViewById(R.id.notes_page_list);
        selectBoth(notes, "Getting started");
        batch(home, R.string.stick);
        AppHost.waitFor(10, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        for (String title : new String[] {"Welcome to Note", "Getting started"}) {
            assertTrue(db.searchDocumentsByKeys(title).get(0).isStickied());
        }
        selectBoth(notes, "Getting started");
        batch(home, R.string.add_to_desktop);
        ShortcutManager shortcuts = home.getSystemService(ShortcutManager.class);
        assertTrue(shortcutLabels(shortcuts).containsAll(java.util.Arrays.asList("Welcome to Note", "Getting started")));

        // both get the sample tag
        selectBoth(notes, "Getting started");
        batch(home, R.string.modify_document_tag);
        SelectTagActivity tags = started(home, SelectTagActivity.class);
        ListView tagList = tags.findViewById(R.id.select_tag_list);
        View tag = row(tagList, home.getString(R.string.tag_inspiration));
        tagList.performItemClick(tag, tagList.getPositionForView(tag), 0);
        menu(tags, R.string.ok);
        returnResult(home, tags);
        String tagGuid = tagNamed(db, home.getString(R.string.tag_inspiration)).guid;
        assertTrue(db.searchDocumentsByKeys("Welcome").get(0).tagGUIDs.contains(tagGuid));

        assertTrue(row(notes, "Getting started").performLongClick());
        batch(home, R.string.rename);
        EditTitleActivity rename = started(home, EditTitleActivity.class);
        ((EditText) rename.findViewById(R.id.edit_text)).setText("First steps");
        menu(rename, R.string.ok);
        returnResult(home, rename);
        assertEquals(1, db.searchDocumentsByKeys("First steps").size());
        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> serverValues("docs", "title").contains("First steps")
                && serverValues("docs", "tags").stream().allMatch(t -> t.contains(tagGuid)));

        idleSync();
        selectBoth(notes, "First steps");
        batch(home, R.string.del_current_document);
        confirm();
        AppHost.waitFor(30, () -> db.searchDocumentsByKeys("Welcome").isEmpty()
                && db.searchDocumentsByKeys("First steps").isEmpty());
        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> serverValues("docs", "title").isEmpty());
    }

    /**
     * Two notes selected in home move to a new folder through SelectAllLocationActivity; copy is
     * offered for one note only (the code's rule); from the folder's NoteListActivity one is
     * copied; the sync brings the move and the copy to the server.
     */
    @Test
    public void batchMoveAndCopyFromHomeAndAFolderList() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        WizDatabase db = WizDatabase.getDb(home, USER, null);
        tab(home, R.string.folders);
        menu(home, R.string.action_new_root_folder);
        enter("Archive");
        tab(home, R.string.recent_notes);
        selectBoth(home.findViewById(R.id.notes_page_list), "Getting started");
        assertFalse(actionMenu(home.getWindow().getDecorView()).getMenu().findItem(R.string.copy_note).isEnabled());
        batch(home, R.string.modify_document_folder);
        SelectAllLocationActivity move = started(home, SelectAllLocationActivity.class);
        ListView places = move.findViewById(R.id.location_select_list);
        row(places, db.getPersonalKb().name).findViewById(R.id.location_group_status).performClick();
        ListView tree = row(places, "Archive").findViewById(R.id.location_folders);
        View archive = row(tree, "Archive");
        tree.performItemClick(archive, tree.getPositionForView(archive), 0);
        returnResult(home, move);
        AppHost.waitFor(10, () -> db.getDocumentsByLocationSortByTitle("/Archive/", false).size() == 2);

        tab(home, R.string.folders);
        ListView folders = home.findViewById(R.id.folders_page_list);
        View folder = row(folders, "Archive");
        folders.performItemClick(folder, folders.getPositionForView(folder), 0);
        NoteListActivity list = started(home, NoteListActivity.class);
        assertTrue(row(list.findViewById(R.id.note_list), "Getting started").performLongClick());
        batch(list, R.string.copy_note);
        String copy = "Getting started" + home.getString(R.string.duplicate);
        AppHost.waitFor(10, () -> Shadows.shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(copy, ((WizObject.WizDocument) Shadows.shadowOf(list).getNextStartedActivity()
                .getExtras().get("document")).title);
        assertEquals(3, db.getDocumentsByLocationSortByTitle("/Archive/", false).size());
        menu(home, R.string.action_sync);
        AppHost.waitFor(30, () -> serverValues("docs", "title").contains(copy)
                && java.util.Collections.frequency(serverCategories(), "/Archive/") == 3);
    }

    // ---- the program's own controls

    /** A long-press on the first sample note and a tap on the second note. */
    private static void selectBoth(ListView notes, String second) throws Exception {
        assertTrue(row(notes, "Welcome to Note").performLongClick());
        ShadowLooper.idleMainLooper();
        View row = row(notes, second);
        notes.performItemClick(row, notes.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A stuck and an unstuck note selected together can't be stuck; when one of them is
     * deselected, stick is offered again for the other.
     */
    @Test
    public void stickIsOfferedAgainWhenOneNoteIsLeftSelected() throws Exception {
        AccountHomeActivity home = AppHost.signUpAndOpenHome(server.getBaseUrl(), USER, "secret1");
        ListView notes = home.findViewById(R.id.notes_page_list);
        assertTrue(row(notes, "Getting started").performLongClick());
        batch(home, R.string.stick);
        AppHost.waitFor(10, () -> ShadowToast.getTextOfLatestToast() != null
                && AppHost.visibleText(notes).contains(home.getString(R.string.top)));
        selectBoth(notes, "Getting started");
        MenuItem stick = actionMenu(home.getWindow().getDecorView()).getMenu().findItem(R.string.stick);
        assertFalse(stick.isEnabled());
        View row = row(notes, "Getting started");
        notes.performItemClick(row, notes.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(stick.isEnabled());
    }

    /** The finished screen's result goes back to the screen that started it. */
    private static void returnResult(android.app.Activity to, android.app.Activity from) {
        assertTrue(from.isFinishing());
        Shadows.shadowOf(to).receiveResult(from.getIntent(),
                Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the item of the selection's action bar. */
    private static void batch(android.app.Activity activity, int id) {
        ShadowLooper.idleMainLooper();
        androidx.appcompat.widget.ActionMenuView bar = actionMenu(activity.getWindow().getDecorView());
        assertNotNull(bar.getMenu().findItem(id));
        bar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static androidx.appcompat.widget.ActionMenuView actionMenu(View view) {
        if (view instanceof androidx.appcompat.widget.ActionMenuView && view.getParent() instanceof androidx.appcompat.widget.ActionBarContextView) {
            return (androidx.appcompat.widget.ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.appcompat.widget.ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, 1000, 0));
        // the spinner moves into place; at the end of its animation (which Robolectric doesn't run
        // on the view) the layout starts the refresh
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View spinner = ((ViewGroup) view).getChildAt(i);
            if (spinner.getClass().getSimpleName().equals("CircleImageView")) {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(View.class, spinner, "onAnimationEnd");
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity the screen started, created as the system would. */
    private static <T extends android.app.Activity> T started(android.app.Activity from, Class<T> cls) {
        ShadowLooper.idleMainLooper();
        android.content.Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Types the words and presses the keyboard's search key; the titles found. */
    private static String search(SearchResultActivity search, String words) throws Exception {
        // the person waits for the list of the search before (or of the menu's search again)
        shown(search);
        EditText keywords = search.findViewById(R.id.search_result_keywords);
        keywords.setText(words);
        keywords.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        shown(search);
        return titles(search.getSearchResult());
    }

    /** Waits until the search is done (it keeps its result) and the list shows it. */
    private static void shown(SearchResultActivity search) throws Exception {
        ListView list = search.findViewById(R.id.search_result_list);
        AppHost.waitFor(20, () -> search.getSearchResult() != null && titles(search.getSearchResult())
                .equals(titles(((WizDbAdapter.WizListAdapter) list.getAdapter()).getElements())));
    }

    private static String titles(List<?> docs) {
        StringBuilder titles = new StringBuilder();
        for (Object doc : docs) {
            titles.append('[').append(((WizObject.WizDocument) doc).title).append(']');
        }
        return titles.toString();
    }

    /** Taps the home tab with the title. */
    private static void tab(AccountHomeActivity home, int title) throws Exception {
        ViewGroup strip = (ViewGroup) home.getSlidingTabLayout().getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (AppHost.visibleText(strip.getChildAt(i)).equals("[" + home.getString(title) + "]")) {
                strip.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the toolbar menu's item. */
    private static void menu(android.app.Activity activity, int id) {
        // the menu is built on the next frame
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Types into the open name dialog and presses its OK button. */
    private static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name_editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Deleting is refused while a sync runs. A device's sync loop rests between syncs, but here
     * its sleeps return at once and it syncs without pause, so the loop is stopped until the
     * next sync is asked for.
     */
    private static void idleSync() throws Exception {
        WizStatusCenter.stopAll(USER);
        AppHost.waitFor(30, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && "WizSync".equals(t.getName())));
    }

    /** Deletes from the row's menu, again after "sync is running", and confirms. */
    private static void delete(ListView list, String text, int item) throws Exception {
        for (int i = 0; i < 5; i++) {
            idleSync();
            ShadowToast.reset();
            longPress(list, text, item);
            if (ShadowToast.shownToastCount() == 0) {
                break;
            }
        }
        confirm();
    }

    /** Presses the OK button of the dialog on top. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The list's row showing the text. */
    private static View row(ListView list, String text) throws Exception {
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

    /** Long-presses the row and picks the item of the context menu that opens. */
    private static void longPress(ListView list, String text, int item) throws Exception {
        assertTrue(row(list, text).performLongClick());
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        ListAdapter adapter = items.getAdapter();
        String title = RuntimeEnvironment.getApplication().getString(item);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()))) {
                Shadows.shadowOf(items).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> shortcutLabels(ShortcutManager shortcuts) {
        List<String> labels = new ArrayList<>();
        for (android.content.pm.ShortcutInfo shortcut : shortcuts.getPinnedShortcuts()) {
            labels.add(String.valueOf(shortcut.getShortLabel()));
        }
        return labels;
    }

    private static WizObject.WizTag tagNamed(WizDatabase db, String name) {
        for (WizObject.WizTag tag : db.getRootTags(false)) {
            if (name.equals(tag.name)) {
                return tag;
            }
        }
        return null;
    }

    // ---- the server's state

    private JSONObject serverKb() throws Exception {
        JSONObject state = server.state();
        JSONObject users = state.getJSONObject("users");
        for (java.util.Iterator<String> it = users.keys(); it.hasNext();) {
            JSONObject user = users.getJSONObject(it.next());
            if (USER.equals(user.optString("userId"))) {
                return state.getJSONObject("kbs").getJSONObject(user.getString("kbGuid"));
            }
        }
        throw new AssertionError("no user");
    }

    private List<String> serverValues(String table, String field) throws Exception {
        List<String> list = new ArrayList<>();
        JSONObject map = serverKb().optJSONObject(table);
        if (map != null) {
            for (java.util.Iterator<String> it = map.keys(); it.hasNext();) {
                list.add(map.getJSONObject(it.next()).optString(field));
            }
        }
        return list;
    }

    private List<String> serverTagNames() throws Exception {
        return serverValues("tags", "name");
    }

    private List<String> serverCategories() throws Exception {
        return serverValues("docs", "category");
    }
}
