/*
 * Shows one account's notes home screen as a three-page ViewPager. Personal knowledge bases get
 * recent notes, folders and tags pages, and group ones get recent notes, group tags and group info
 * pages. refreshViews builds the pager, the pull-to-refresh and the list listeners. refreshData
 * then fills each page, creating its adapter on the first call and reloading it afterwards. Sync,
 * database and download callbacks reload only the affected page or rows, after checking that the
 * event belongs to the shown user and knowledge base. mCurrentPagePosition and mListIds together
 * decide which list's scroll position may enable pull-to-refresh and which menu items appear. The
 * group info page loads its data in the background and leads to group management, invite links and
 * the group email settings.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import cn.lormeza.note.KbMyWizEmailSettingsActivity;
import cn.lormeza.note.NoteListActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SettingsInviteLinkActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.adapter.ViewPagerAdapter;
import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.note.sdk.WizDocumentsBatchActionModeHelper;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.sdk.WizTreeView;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.google.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountHomeDocumentsFragment extends AccountHomeDocumentsBaseFragment
        implements AdapterView.OnItemClickListener, WizDbAdapter.WizAdapterHelperBase, AbsListView.OnScrollListener {

    /**
     * Index of the page the pager shows; it selects the entry of mListIds, the menu items and the
     * new-note source. It is reset to 0 whenever the views are rebuilt.
     */
    private int mCurrentPagePosition;

    /**
     * View ids of each page's list, indexed by page position; filled by initListIds so the order
     * matches the pages added in getPageViews.
     */
    int mListIds[] = new int[3];

    /**
     * Delegates to the base factory with this class so the base can create and configure the right
     * fragment type.
     */
    public static AccountHomeDocumentsFragment newInstance(boolean notifyUserChanged) {
        return AccountHomeDocumentsBaseFragment.newInstance(notifyUserChanged, AccountHomeDocumentsFragment.class);
    }

    /**
     * Page roots inflated in getPageViews; every list getter below searches inside one of them, so
     * they must be inflated before any getter runs.
     */
    private View mTagsView;
    private View mFoldersView;
    private View mGroupInfoView;
    private View mRecentNotesView;

    /**
     * Kept from onCreateView because the page views are inflated later, in getPageViews, with the
     * pager as parent.
     */
    private LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // Only the outer layout is inflated here; the page views inside the pager are created
        // later by refreshViews.
        mHomeView = inflater.inflate(R.layout.fragment_account_home, container, false);
        return mHomeView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options and context menu selections share one handler in the base class.
        return onMenuItemSelected(item);
    }

    @Override
    protected void addOptionsMenuDiff(Menu menu) {
        ViewPager viewPager = getViewPager();
        // The items depend on the page, so setTitlePagePosition invalidates the menu whenever the
        // page changes.
        switch (viewPager.getCurrentItem()) {
        case 0:
            // Only this branch checks mDb for null; a null database takes the personal path and
            // puts sort and view options in the overflow menu.
            if (mDb != null && !mDb.isPersonalKb()) {
                menu.add(1, R.string.sort, 0, R.string.sort).setIcon(R.drawable.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(1, R.string.sort, 0, R.string.sort).setIcon(R.drawable.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.add(1, R.string.action_view_option, 0, R.string.action_view_option).setIcon(R.drawable.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            break;
        case 1:
            // In a group knowledge base page 1 is the group tags page, yet the group root-folder
            // action is offered there.
            if (mDb.isPersonalKb()) {
                menu.add(1, R.string.action_new_root_folder, 0, R.string.action_new_root_folder).setIcon(R.drawable.ic_folder_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(1, R.string.action_new_kbgroup_root_folder, 0, R.string.action_new_kbgroup_root_folder).setIcon(R.drawable.ic_folder_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            break;
        case 2:
            // Page 2 gets an action only for personal knowledge bases; in a group base it is the
            // group info page and gets no extra item.
            if (mDb.isPersonalKb()) {
                menu.add(1, R.string.action_new_root_tag, 0, R.string.action_new_root_tag).setIcon(R.drawable.ic_tag_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void refreshViews() {
        // Rebuilding starts on the first page, so the stored position matches the fresh pager.
        mCurrentPagePosition = 0;
        initSwipeRefreshLayout();
        initViewPager();
        // initEvents must run after initViewPager because the list getters look inside the page
        // views that getPageViews inflates.
        initEvents();
    }

    private void initSwipeRefreshLayout() {
        // The ids have to be ready before any scroll or page callback reads mListIds.
        initListIds();
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        WizLocalMisc.initWizSwipeRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down starts a document sync for the current user and knowledge base; the
                // spinner is stopped in onSyncEnd.
                WizSync.syncDocument(mHelper.getUserId_2(), mHelper.getKbGuid());
            }
        });
    }

    private void initListIds() {
        // Example: for a group base, position 2 maps to group_info_page_list, while for a personal
        // base it maps to tags_page_list.
        mListIds[0] = R.id.notes_page_list;
        if (mDb.isPersonalKb()) {
            mListIds[1] = R.id.folders_page_list;
            mListIds[2] = R.id.tags_page_list;
        } else {
            mListIds[1] = R.id.tags_page_list;
            mListIds[2] = R.id.group_info_page_list;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Every list reports scroll events to this fragment, so events from lists on pages that
        // are not showing are ignored; otherwise an offscreen list could switch pull-to-refresh on
        // or off.
        if (mListIds[mCurrentPagePosition] != view.getId()) {
            return;
        }
        changeRefreshLayoutState(view);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void changeRefreshLayoutState(AbsListView view) {
        SwipeRefreshLayout swipeRefreshLayout = getRefreshLayout();
        // Pull-to-refresh is enabled only when the list is scrolled to its very top, so a downward
        // drag inside a scrolled list scrolls it instead of starting a sync.
        int scrollY = WizMisc.getScrollY(view);
        swipeRefreshLayout.setEnabled(scrollY == 0);
    }

    @Override
    protected void refreshData() {
        // Each page loader creates its adapter on the first call and reloads it on later calls;
        // the group info loader returns at once for personal bases.
        refreshRecentNotesData();
        refreshFoldersData();
        refreshTagsData();
        refreshGroupInfoData();
    }

    private void initViewPager() {
        ViewPager viewPager = getViewPager();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getPageViews());
        List<String> pageTitles = new ArrayList<String>();
        pageTitles.add(getString(R.string.recent_notes));
        pageTitles.add(getString(R.string.folders));
        // A null or empty guid counts as personal here. The second title is always the folders
        // title, even for a group base, where the second page added is the tags view.
        pageTitles.add(getString(isPersonalKb(mHelper.getKbGuid()) ? R.string.tags : R.string.attribute));
        adapter.setPageTitles(pageTitles);
        viewPager.setAdapter(adapter);

        SlidingTabLayout tabLayout = mHelper.getSlidingTabLayout();
        tabLayout.setViewPager(viewPager);
        // Page changes update the stored position and close any batch selection.
        tabLayout.setOnPageChangeListener(new WizViewPagerChangeListener());
        // Applies the starting position so the menu and the pull-to-refresh state match page 0.
        setTitlePagePosition(mCurrentPagePosition);
    }

    private boolean isPersonalKb(String kbGuid) {
        // Example: null or "" gives true, any other guid gives false; this tests the helper's
        // guid, not mDb.isPersonalKb().
        return (kbGuid == null) || (kbGuid.length() == 0);
    }

    private ArrayList<View> getPageViews() {
        String kbGuid = mHelper.getKbGuid();
        boolean isPersonal = isPersonalKb(kbGuid);
        ViewPager viewPager = getViewPager();
        // All four page views are inflated even though only three are shown, because initEvents
        // and the list getters use the folders and group info lists whatever the base type is.
        mRecentNotesView = mInflater.inflate(R.layout.view_account_home_recent_notes_list, viewPager, false);
        mFoldersView = mInflater.inflate(R.layout.view_account_home_folder_list, viewPager, false);
        mTagsView = mInflater.inflate(isPersonal ? R.layout.view_account_home_tags_list :
                R.layout.view_account_home_group_tags_list, viewPager, false);
        mGroupInfoView = mInflater.inflate(R.layout.view_account_home_group_info_list, viewPager, false);
        ArrayList<View> viewContainter = new ArrayList<View>();
        viewContainter.add(mRecentNotesView);
        // The add order must match initListIds: personal gives notes, folders, tags; group gives
        // notes, tags, group info.
        if (isPersonal) {
            viewContainter.add(mFoldersView);
        }
        viewContainter.add(mTagsView);
        if (!isPersonal) {
            viewContainter.add(mGroupInfoView);
        }
        return viewContainter;
    }

    private void refreshDocumentsCount() {
        try {
            // Both tree adapters are redrawn so the per-item note counts they display are read
            // again. The cast sits in the try so a list holding some other adapter type is logged
            // instead of crashing.
            WizDbAdapter.WizTreeAdapter tagsAdapter = (WizDbAdapter.WizTreeAdapter) getTagsList().getAdapter();
            if (tagsAdapter != null) {
                tagsAdapter.notifyDataSetChanged();
            }

            WizDbAdapter.WizTreeAdapter foldersAdapter = (WizDbAdapter.WizTreeAdapter) getFoldersList().getAdapter();
            if (foldersAdapter != null) {
                foldersAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(mHomeActivity, e);
        }
    }

    private void initEvents() {
        // The group info list is left out here because refreshGroupInfoData gives it its own click
        // listener.
        getRecentNoteList().setOnItemClickListener(this);
        getFoldersList().setOnItemClickListener(this);
        getTagsList().setOnItemClickListener(this);

        getRecentNoteList().setOnScrollListener(this);
        getFoldersList().setOnScrollListener(this);
        getTagsList().setOnScrollListener(this);
        getGroupInfoList().setOnScrollListener(this);

        // Only folders and tags have context menus; onCreateContextMenu tells them apart by
        // comparing the view.
        registerForContextMenu(getFoldersList());
        registerForContextMenu(getTagsList());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView recentNoteList = getRecentNoteList();
        ListView foldersList = getFoldersList();
        ListView tagsList = getTagsList();
        String kbGuid = mHelper.getKbGuid();
        if (parent == recentNoteList) {
            // Clicks on recent notes go to the batch helper, which exists only after
            // refreshRecentNotesData has run.
            if (mBatchActionModeHelper != null) {
                mBatchActionModeHelper.onItemClick(view, position);
            }
        } else if (parent == foldersList) {
            // Folder and tag clicks open a note list for the current knowledge base filtered by
            // the clicked item.
            WizObject.WizLocation wizLocation = (WizObject.WizLocation) parent.getAdapter().getItem(position);
            NoteListActivity.start(mHomeActivity, kbGuid, wizLocation);
        } else if (parent == tagsList) {
            WizObject.WizTag wizTag = (WizObject.WizTag) parent.getAdapter().getItem(position);
            NoteListActivity.start(mHomeActivity, kbGuid, wizTag);
        }
    }

    @Override
    protected NewNoteSource getNewNoteSource(boolean fromAddButton, MenuItem menuItem) {
        // The add button always counts as a plain button source, whatever page is showing.
        if (fromAddButton) {
            return NewNoteSource.fromButton;
        }
        NewNoteSource newNoteSource = NewNoteSource.fromButton;
        switch (mCurrentPagePosition) {
            case 1: {
                // Page 1 holds folders in a personal base and tags in a group base, so the source
                // follows what the page lists.
                if (mDb.isPersonalKb()) {
                    newNoteSource = NewNoteSource.fromFolder;
                } else {
                    newNoteSource = NewNoteSource.fromTag;
                }
            }
            break;
            case 2: {
                // Page 2 always reports a tag source, including in a group base, where it is the
                // group info page.
                newNoteSource = NewNoteSource.fromTag;
            }
            break;
        }
        return newNoteSource;
    }

    @Override
    public boolean finishActionMode() {
        // Returns false when the recent notes list has not been set up yet.
        return mBatchActionModeHelper != null && mBatchActionModeHelper.finish();
    }

    private void setTitlePagePosition(int position) {
        mCurrentPagePosition = position;
        // update options menu
        invalidateOptionsMenu();
        // The new page's list may be scrolled differently, so the pull-to-refresh state is checked
        // again against that list. Positions stay within 0 to 2 because the pager always holds
        // three pages.
        changeRefreshLayoutState((AbsListView) mHomeView.findViewById(mListIds[mCurrentPagePosition]));
    }

    private ViewPager getViewPager() {
        return (ViewPager) mHomeView.findViewById(R.id.account_home_pager);
    }

    private ListView getFoldersList() {
        return (ListView) mFoldersView.findViewById(R.id.folders_page_list);
    }

    private ListView getTagsList() {
        return (ListView) mTagsView.findViewById(R.id.tags_page_list);
    }

    private ListView getGroupInfoList() {
        return (ListView) mGroupInfoView.findViewById(R.id.group_info_page_list);
    }

    private class WizViewPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setTitlePagePosition(position);
            // Leaving the recent notes page ends any batch selection there, so its toolbar mode
            // does not stay on while another page shows.
            finishActionMode();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // auto show syncing tip when data is loaded
    // auto hide syncing tip when sync is finished

    void autoShowSyncingTip() {
        // Two events lead here, the start of a sync and the end of a data load, so the tip appears
        // whichever comes last.
        WizDbAdapter.WizListAdapter adapter = getRecentNotesWizListAdapter();
        // The sync tip needs all three: loading has finished, it produced no notes, and a sync is
        // running. An empty list still loading shows nothing.
        if (adapter.isEmpty() && adapter.isDataLoaded() && mSyncing) {
            this.showSyncDataTip();
        }
    }

    @Override
    public void onSyncBegin() {
        // mSyncing is read by autoShowSyncingTip, so it must be set before that call.
        mSyncing = true;
        autoShowSyncingTip();
    }

    @Override
    public void onSyncStatus(String info) {
    }

    @Override
    public void onSyncProgress(int progress) {
    }

    @Override
    public void onSyncException(Exception e) {
    }

    @Override
    public void onSyncEnd() {
        mSyncing = false;
        // Once sync is over, an empty list means the base really has no notes, so the sync tip is
        // replaced by the no-documents tip.
        if (getRecentNotesWizListAdapter().isEmpty()) {
            this.showNoDocumentTip();
        }
        // Ends the spinner started by a pull-down, whether the sync succeeded or not.
        if (getRefreshLayout() != null) {
            getRefreshLayout().setRefreshing(false);
        }
    }

    // refresh tags, folders and notes
    @Override
    public void onDatabaseRefreshObject(WizDatabase db,
                                        WizEventsCenter.WizDatabaseObjectType type) {
        // Events from other users' databases are ignored.
        if (!TextUtils.equals(mHelper.getUserId_2(), db.getUserId())) {
            return;
        }
        // Null guids become "" on both sides so a personal base reported as null still matches one
        // stored as "". Example: db guid null and current guid "" both become "" and the event is
        // handled.
        String kbGuid = db.getKbGuid();
        if (kbGuid == null) {
            kbGuid = "";
        }
        String currentKbGuid = mHelper.getKbGuid();
        if (currentKbGuid == null) {
            currentKbGuid = "";
        }
        if (!kbGuid.equals(currentKbGuid)) {
            return;
        }
        // Each object type reloads only the page that shows it; a count change just redraws the
        // tree adapters, and other types are ignored.
        switch (type) {
            case FOLDER:
                this.refreshFoldersData();
                break;
            case DOCUMENT:
                this.refreshRecentNotesData();
                break;
            case TAG:
                this.refreshTagsData();
                break;
            case DOCUMENTS_COUNT:
                this.refreshDocumentsCount();
                break;
        }
    }

    @Override
    public void onRemindItemShowChanged(boolean hasReminder) {
        // A reminder change alters what the recent notes list shows, so the list is reloaded.
        refreshRecentNotesData();
    }

    @Override
    public void onGroupInfoDownloaded() {
        refreshGroupInfoData();
    }

    @Override
    public void onDocumentAbstractCreated(WizObject.WizAbstract abstr) {
        ListView lv = getRecentNoteList();
        // These updates change only the matching rows of the recent notes list instead of
        // reloading it.
        WizDocumentsView.updateDocumentAbstract(lv, abstr);
    }

    @Override
    public void onObjectSyncStatusChanged(WizObject.WizObjectBase obj,
                                          WizEventsCenter.WizObjectSyncStatus status) {
        if (obj instanceof WizObject.WizDocument) {
            WizObject.WizDocument doc = (WizObject.WizDocument) obj;
            WizDocumentsView.updateDocumentSyncStatus(getRecentNoteList(), doc,
                    status);
        }
    }

    @Override
    public void onAvatarDownloaded(WizObject.WizAvatar avatar) {
        ListView lv = getRecentNoteList();
        WizDocumentsView.updateOwnerAvatar(mHomeActivity, lv, avatar);
    }

    @Override
    public WizDatabase getDb() {
        return mDb;
    }

    @Override
    public void onDataLoaded(Adapter adapter, Object filter, boolean changed) {
        // Called by the adapter after a load. If the list is empty and the user has never synced
        // (last sync time 0), the current tip stays so the sync tip is not replaced by the
        // no-documents tip.
        if (getRecentNotesWizListAdapter().isEmpty()) {
            long dataVersion = WizSystemSettings.getLastSyncTime(mHomeActivity,
                    mHelper.getUserId_2());
            if (dataVersion != 0) {
                this.showNoDocumentTip();
            }
        } else {
            this.showRecentNoteData();
        }
    }

    /**
     * Created together with the recent notes adapter on the first refreshRecentNotesData call;
     * null before that, and every use checks for null.
     */
    private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The batch helper reports whether a screen it launched changed notes; if it did, the list
        // is reloaded.
        boolean modified = mBatchActionModeHelper != null ? mBatchActionModeHelper.onActivityResult(mHomeActivity, requestCode, resultCode, data) : false;
        if (modified) {
            refreshRecentNotesData();
        }
        // After the invite settings screen returns OK, the group info rows are rebuilt so the
        // invite permission text is current.
        if (requestCode == SettingsInviteLinkActivity.ACTIVITY_ID
                && resultCode == Activity.RESULT_OK) {
            refreshGroupInfoData();
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // recent notes page

    private void refreshRecentNotesData() {
        WizDbAdapter.WizListAdapter adapter = getRecentNotesWizListAdapter();
        // A null adapter means the list has not been set up yet. The helper is created first
        // because initRecentNotesList takes it as an argument.
        if (adapter == null) {
            mBatchActionModeHelper = new WizDocumentsBatchActionModeHelper(mHomeActivity, mHelper.getToolbar(), getRecentNoteList(), mDb);
            WizDocumentsView.initRecentNotesList(getRecentNoteList(),
                    mHelper.getUserId_2(), mHomeActivity, this, mBatchActionModeHelper);
            // The events hook goes on only after initRecentNotesList, since the adapter is fetched
            // from the list and is null before that.
            getRecentNotesWizListAdapter().setEvents(new WizDbAdapter.WizAdapterEvents() {

                @Override
                public void onDataLoaded() {
                    autoShowSyncingTip();
                }
            });
        } else {
            adapter.refreshData();
        }
    }

    private WizDbAdapter.WizListAdapter getRecentNotesWizListAdapter() {
        // The adapter is looked up on the list each time rather than cached, so it is null until
        // initRecentNotesList has run.
        return WizDocumentsView.getWizListAdapter(getRecentNoteList());
    }

    private SwipeRefreshLayout getRefreshLayout() {
        return (SwipeRefreshLayout) mHomeView.findViewById(R.id.account_home_swipe_refresh);
    }

    @Override
    protected ListView getRecentNoteList() {
        return (ListView) mRecentNotesView.findViewById(R.id.notes_page_list);
    }

    private View getNoDocumentTip() {
        return mRecentNotesView.findViewById(R.id.tip_no_documents);
    }

    private View getSyncDataTip() {
        return mRecentNotesView.findViewById(R.id.sync_data_tip);
    }

    /**
     * The three show methods keep exactly one of sync tip, no-documents tip and note list visible.
     */
    private void showSyncDataTip() {
        getSyncDataTip().setVisibility(View.VISIBLE);
        getRecentNoteList().setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    private void showNoDocumentTip() {
        View view = getNoDocumentTip();
        getRecentNoteList().setVisibility(View.GONE);
        getSyncDataTip().setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    private void showRecentNoteData() {
        getRecentNoteList().setVisibility(View.VISIBLE);
        getSyncDataTip().setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    @Override
    public void onReadStausChanged(List<WizObject.WizObjectBase> docs) {
        // Marks read or unread only on the matching rows of the recent notes list.
        WizDocumentsView.updateDocumentReadStatus(mHelper.getKbGuid(), getRecentNoteList(), docs);
    }

    // ///////////////////////////////////////////////////////////////////
    // folder page

    @Override
    protected void refreshFoldersData() {
        ListView lv = getFoldersList();
        WizDbAdapter.WizTreeAdapter adapter = null;
        try {
            // A failed cast is logged and leaves adapter null, so a list holding another adapter
            // type gets a new folder adapter below.
            adapter = (WizDbAdapter.WizTreeAdapter) lv.getAdapter();
        } catch (Exception e) {
            Logger.printExceptionToFile(mHomeActivity, e);
        }
        if (adapter == null) {
            lv.setAdapter(WizTreeView.createLocationAdapterRootItemSpecial(mHomeActivity, this,
                    R.layout.list_item_folders_description, true, R.id.delete_note_layout, R.string.error_message_no_network));
        } else {
            adapter.refreshData();
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // tag page

    @Override
    protected void refreshTagsData() {
        ListView lv = getTagsList();
        WizDbAdapter.WizTreeAdapter adapter = null;
        try {
            adapter = (WizDbAdapter.WizTreeAdapter) lv.getAdapter();
        } catch (Exception e) {
            Logger.printExceptionToFile(mHomeActivity, e);
        }
        if (adapter == null) {
            // Tags of a personal base are read under the user's personal base guid from the user
            // info; a group base uses its own guid.
            String kbTagsKbGuid = mDb.isPersonalKb() ? (mDb.getUserInfo().personalKbGuid) : mDb.getKbGuid();
            // Row layout: personal bases use the tags layout; group members who are neither admin
            // nor super use the group tags layout; admins and supers use the folders layout.
            lv.setAdapter(WizTreeView.createTagsAdapterRootItemSpecial(
                    mHomeActivity, this, null,
                    mDb.isPersonalKb() ? R.layout.list_item_tags_description :
                            (!mDb.isAdmin() && !mDb.isSuper() ? R.layout.list_item_group_tags_description : R.layout.list_item_folders_description),
                    true, true, kbTagsKbGuid, R.id.delete_note_layout, R.string.error_message_no_network));
        } else {
            adapter.refreshData();
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // group info page

    private void refreshGroupInfoData() {
        final String kbGuid = mHelper.getKbGuid();
        // Only group bases have an info page, so null and empty guids stop here.
        if (kbGuid == null) {
            return;
        }
        if (kbGuid.equals("")) {
            return;
        }

        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            // Results are kept in fields of the action so work can fill them and onEnd can read
            // them after work returns.
            WizObject.WizGroupKb mKb;
            long mNotesCount;
            long mNotesCountLimit;

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object params) throws Exception {
                mKb = (WizObject.WizGroupKb) mDb.getKbByGuid(kbGuid);
                // The counts come from a database opened for this group under the account's user
                // id, not from mDb.
                WizDatabase db = WizDatabase.getDb(mHomeActivity,
                        WizAccountSettings.getUserId(mHomeActivity), kbGuid);
                mNotesCountLimit = db.getNotesCountLimit();
                mNotesCount = db.getNotesCount();
                return null;
            }

            @Override
            public void onEnd(Object params, Object result) {
                // An unknown guid or a failed load leaves mKb null, and the page is then left as
                // it was.
                if (mKb == null) {
                    return;
                }
                refreshGroupInfoData(mKb, mNotesCount, mNotesCountLimit);
            }

            @Override
            public void onException(Object params, Exception e) {
                Logger.printExceptionToFile(mHomeActivity, e);
            }
        });
    }

    private void refreshGroupInfoData(final WizObject.WizGroupKb kb, long notesCount, long notesCountLimit) {
        String permission = kb.getGroupRoleStr();

        List<WizCommonAdapter.WizKeyValue> elementsList = new ArrayList<WizCommonAdapter.WizKeyValue>();
        elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_name, kb.name, false));
        elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_permission, permission, false));
        // Rows are added in display order, and each row's id is its label string, which the click
        // listener below switches on.
        if (kb.isBizGroupKb()) {
            elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_biz_name, kb.bizName, false));
        }
        if (OEMPreferences.isShowMyWiz()) {
            elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_my_wiz_email, kb.mywizEmail, true));
        }
        if (!kb.isPersonalKb()) {
            // -1 means the count is unknown
            if (notesCount != -1L && notesCountLimit != -1L) {
                // A limit from 1 to 50000 is shown as count over limit, e.g. 120 and 5000 give
                // "120/5000"; a limit of 0 or above 50000 shows just "120".
                if (notesCountLimit > 0 && notesCountLimit <= 50000) {
                    elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_notes_count, notesCount + "/" + notesCountLimit, false));
                } else {
                    elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_notes_count, String.valueOf(notesCount), false));
                }
            }
            // The invite row appears when the user owns or administers the business this group
            // belongs to, or administers the group itself.
            WizObject.BizInfo biz = mHelper.getPersonalDb().getAllBizInfos().get(kb.bizGuid);
            boolean bizAdminOrOwner = biz != null && (biz.isOwner() || biz.isAdmin());
            boolean showInviteLink = bizAdminOrOwner || kb.isAdmin();
            if (showInviteLink) {
                // Example: the row reads as the invite permission label, a colon, then the
                // permission name picked from the five given strings by the stored setting.
                String permissionStr = getString(R.string.invite_permission) + ":";
                permissionStr += WizSystemSettings.getInvitedLinkPermissionString(getActivity(),
                        new int[]{R.string.invite_permission_reader, R.string.invite_permission_author, R.string.invite_permission_editor, R.string.invite_permission_super, R.string.invite_permission_manager});
                elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.invite_member, permissionStr, true));
            }
            elementsList.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_manage_group, getString(R.string.modify_member_or_authority), true));
        }
        // The array is final so the click listener can map a clicked position to its row.
        final WizCommonAdapter.WizKeyValue[] elements = elementsList.toArray(new WizCommonAdapter.WizKeyValue[elementsList.size()]);
        ListView lv = getGroupInfoList();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the rows, such as any header or footer, are ignored.
                if (position >= elements.length) {
                    return;
                }
                // Only the manage, invite and email rows react; name, permission, business name
                // and count rows do nothing when clicked.
                switch (elements[position].id) {
                    case R.string.group_info_manage_group:
                        startManageGroup(kb);
                        break;
                    case R.string.invite_member:
                        onInviteMemberClick();
                        break;
                    case R.string.group_info_my_wiz_email:
                        KbMyWizEmailSettingsActivity.start(mHomeActivity, mDb.getKbGuid());
                        break;
                    default:
                        break;
                }
            }
        });

        WizCommonAdapter.WizKeyValueArrayAdapter adapter = new WizCommonAdapter.WizKeyValueArrayAdapter(mHomeActivity, elements);
        lv.setAdapter(adapter);
    }

    private void startManageGroup(final WizObject.WizGroupKb kb) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object params) throws Exception {
                // The token fetch may go over the network, so it and the URL build run in work;
                // only opening the web view happens in onEnd.
                String token = WizASXmlRpcServer.getInstance().getToken();
                // Business groups use the business-group management URL with the business guid;
                // other groups use the personal-group URL.
                String url = kb.isBizGroupKb() ? WizApiUrl2.getInstance().getManageBizGroup(kb.bizGuid, kb.kbGuid, token) : WizApiUrl2.getInstance().getManagePersonalGroup(kb.kbGuid, token);
                return url;
            }

            @Override
            public void onEnd(Object params, String url) {
                WebViewActivity.start(mHomeActivity, R.string.group_info_manage_group, url, true);
            }
        });
    }

    private void onInviteMemberClick() {
        WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in the items array: 0 invite settings, 1 copy link, 2 send to
                // WeChat.
                switch (which) {
                    case 2:
                        handleInviteLink(true);
                        break;
                    case 1:
                        handleInviteLink(false);
                        break;
                    case 0:
                        SettingsInviteLinkActivity.startForResult(AccountHomeDocumentsFragment.this);
                        break;
                    default:
                        break;
                }
                // The dialog is closed after any choice, including an unknown index.
                dialog.cancel();
            }
        };

        WizDialogHelper.showMultiItemsDialog(getActivity(), R.string.invite_member, new int[]{R.string.invite_member_settings, R.string.copy_invite_link, R.string.send_to_wechat}, listener);
    }

    /**
     * @param toWeChat 是否是分享给微信
     */
    private void handleInviteLink(final boolean toWeChat) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object params) throws Exception {
                // getInviteCode may call the server, which is why the whole link flow runs in
                // work.
                String inviteCode = getInviteCode();
                final String link = WizApiUrl2.getInstance().getApplyInvited(inviteCode);
                // With no invite code nothing is copied or shared, and no message is shown.
                if (TextUtils.isEmpty(inviteCode)) {
                    return null;
                }
                if (toWeChat) {
                    WizDatabase db = WizDatabase.getDb(getActivity(), mHelper.getUserId_2(), "");
                    String userName = db.getUserInfo().displayName;
                    String groupName = mDb.getKbName();
                    // The share text is built from the current user's display name in the personal
                    // database and the group's name.
                    String text = getString(R.string.user_invite_you_join, userName, groupName);
                    new ShareUtil(getActivity()).messageDesc(text).messageLink(link)
                            .messageTitle(userName).shareLink2WeChat();
                } else {
                    // The clipboard write and the toast are posted through mHandler instead of
                    // being run directly from this work method.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ClipboardManager manager = (ClipboardManager) getActivity()
                                    .getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            manager.setPrimaryClip(ClipData.newPlainText(null, link));
                            ToastUtil.showShortToast(getActivity(), R.string.copy_success);
                        }
                    });
                }
                return null;
            }

            private String getInviteCode() throws Exception {
                FragmentActivity activity = getActivity();
                // The locally stored invite role and review flag are what the server's code must
                // match to be reused.
                int sysPermission = WizSystemSettings.getInvitedLinkPermission(
                        activity);
                boolean sysNeedToReview = WizSystemSettings.isInviteNeedToReView(activity);
                try {
                    String inviteJson = WizASXmlRpcServer.getInstance().getInviteCode(getDb().getKbGuid());
                    JSONObject json = new JSONObject(inviteJson).getJSONObject("result");
                    boolean active = json.getInt("active") > 0;
                    boolean needAdminPermit = json.getInt("needAdminPermit") > 0;
                    int permission = json.getInt("userRole");
                    //其中任一条件不满足，都需要重新生成一个
                    return active && (needAdminPermit == sysNeedToReview) && (permission == sysPermission) ? json.getString("code") :
                            WizASXmlRpcServer.getInstance().updateInviteCode(sysPermission, sysNeedToReview, json.getInt("id"));

                } catch (ReturnCodeException returnCodeException) {
                    //没邀请码
                    if (returnCodeException.getCode() == 30312) {
                        return WizASXmlRpcServer.getInstance().generateInviteCode(getDb().getKbGuid(), sysPermission, sysNeedToReview);
                    } else {
                        // Any other server error is passed on to onException, which only logs it.
                        throw returnCodeException;
                    }
                }
            }

            @Override
            public void onException(Object params, Exception e) {
                Logger.printExceptionToFile(e);
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast holds because menus are registered only for the folders and tags list views.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (view == getFoldersList()) {
            addFolderContextMenuItem(menu, menuInfo, info);
        } else if (view == getTagsList()) {
            addTagContextMenuItem(menu, menuInfo, info);
        }
    }

    private void addTagContextMenuItem(ContextMenu menu,
                                       ContextMenu.ContextMenuInfo menuInfo,
                                       AdapterView.AdapterContextMenuInfo info) {
        // The chosen tag is stored for the base class, which acts on it when an item is picked; a
        // null item adds no menu items.
        mSelectedTag = (WizObject.WizTag) getTagsList().getAdapter()
                .getItem(info.position);
        if (mSelectedTag == null) {
            return;
        }
        addTagContextMenuItem(menu, menuInfo);
    }

    private void addFolderContextMenuItem(ContextMenu menu,
                                          ContextMenu.ContextMenuInfo menuInfo,
                                          AdapterView.AdapterContextMenuInfo info) {
        // Same pattern for folders: the location is stored before the base class adds its items.
        mSelectedLocation = (WizObject.WizLocation) getFoldersList().getAdapter()
                .getItem(info.position);
        if (mSelectedLocation == null) {
            return;
        }
        addFolderContextMenuItem(menu, menuInfo);
    }

    @Override
    protected void showOfflineSyncMenu(int order, ContextMenu.ContextMenuInfo menuInfo, ContextMenu menu) {
        boolean isOfflineSynced;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Offline reading works on top-level items only: root folders in a personal base, root
        // tags in a group base; other items get no offline entry.
        if (mDb.isPersonalKb()) {
            WizObject.WizLocation location = (WizObject.WizLocation) getFoldersList().getAdapter()
                    .getItem(info.position);
            if (!location.isRoot()) {
                return;
            }
            isOfflineSynced = mDb.getAllOfflineLocations().contains(
                    location.getLocation());
        } else {
            WizObject.WizTag tag = (WizObject.WizTag) getTagsList().getAdapter().getItem(info.position);
            if (!mDb.isRootTag(tag)) {
                return;
            }
            isOfflineSynced = mDb.getAllOfflineTags().contains(tag.guid);
        }
        // The label flips with the current state: bases already offline get the disable entry,
        // others the enable entry.
        if (isOfflineSynced) {
            addMenu(menu, order, R.string.disable_offline_reading);
        } else {
            addMenu(menu, order, R.string.enable_offline_reading);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onMenuItemSelected(item);
    }
}
