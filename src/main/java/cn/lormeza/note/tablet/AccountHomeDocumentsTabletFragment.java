/*
 * Drives the tablet home screen: a category list of recent notes, folders and tags sits beside a
 * notes list, with a separate group-info list. Clicking a category row marks it selected in the
 * category adapter and loads the matching notes into the notes list. The click also records in
 * mNewNoteSource where a new note should start. Database and sync callbacks are first checked
 * against the current user and kb. They then refresh either the category adapter or the notes list
 * adapter. The notes area switches between the list, a sync tip and a no-documents tip. Which one
 * shows depends on whether the list adapter is empty and whether a sync has ever finished.
 */
package cn.lormeza.note.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import cn.lormeza.note.KbMyWizEmailSettingsActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.adapter.TabletDocumentCategoryAdapter;
import cn.lormeza.note.adapter.TabletDocumentCategoryAdapter.DocumentCategoryItem;
import cn.lormeza.note.fragment.AccountHomeDocumentsBaseFragment;
import cn.lormeza.note.sdk.WizCommonAdapter;
import cn.lormeza.note.sdk.WizCommonAdapter.WizKeyValue;
import cn.lormeza.note.sdk.WizCommonAdapter.WizKeyValueArrayAdapter;
import cn.lormeza.note.sdk.WizDocumentsBatchActionModeHelper;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizEventsCenter.WizDatabaseObjectType;
import cn.lormeza.sdk.api.WizEventsCenter.WizObjectSyncStatus;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizGroupKb;
import cn.lormeza.sdk.api.WizObject.WizLocation;
import cn.lormeza.sdk.api.WizObject.WizObjectBase;
import cn.lormeza.sdk.api.WizObject.WizTag;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizAdapterHelperBase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizListAdapter;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeLocation;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter.WizTreeTag;

import java.util.ArrayList;
import java.util.List;

public class AccountHomeDocumentsTabletFragment extends AccountHomeDocumentsBaseFragment implements
        WizAdapterHelperBase {
    /**
     * Rebuilt on every refreshDocumentsCategory call and null before the first one, which is why
     * the refresh methods check it for null.
     */
    private TabletDocumentCategoryAdapter mDocumentCategoryAdapter;
    /**
     * Created in initDocumentsList and handed to every notes loader. onActivityResult uses it
     * without a null check, so it assumes initDocumentsList has already run.
     */
    private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;
    /**
     * The last chosen origin for a new note. It starts as fromButton and is changed by category
     * clicks and by getNewNoteSource.
     */
    private NewNoteSource mNewNoteSource = NewNoteSource.fromButton;

    public static AccountHomeDocumentsTabletFragment newInstance(boolean active) {
        return newInstance(active, AccountHomeDocumentsTabletFragment.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHomeView = inflater.inflate(R.layout.fragment_account_home_tablet, container, false);
        return mHomeView;
    }

    @Override
    protected NewNoteSource getNewNoteSource(boolean isNewNoteAction, MenuItem optionItem) {
        // With no menu item, the value remembered from the last category click or menu choice is
        // returned unchanged.
        if (optionItem == null) {
            return mNewNoteSource;
        }
        int groupId = optionItem.getGroupId();
        // Menu groups other than the two lists leave the remembered value as it is. The result is
        // stored, so later calls without a menu item return it.
        switch (groupId) {
        case R.id.folders_page_list:
            // In a kb that is not personal, the folders list maps to fromTag rather than
            // fromFolder.
            if (this.mDb.isPersonalKb()) {
                mNewNoteSource = NewNoteSource.fromFolder;
            } else {
                mNewNoteSource = NewNoteSource.fromTag;
            }
            break;
        case R.id.tags_page_list:
            mNewNoteSource = NewNoteSource.fromTag;
            break;
        }
        return mNewNoteSource;
    }

    @Override
    protected void refreshViews() {
        // initDocumentsList creates the batch helper and the list listeners before the category
        // list is rebuilt. Category clicks load notes with that helper.
        invalidateOptionsMenu();
        initDocumentsList();
        refreshDocumentsCategory();
    }

    @Override
    protected void refreshData() {
        initRecentNotesData();
    }

    /**
     * Builds a new adapter each time and attaches a click listener that acts on the type of the
     * clicked item: a category header, a tag node or a folder node.
     */
    private void refreshDocumentsCategory() {
        ListView listView = ((ListView) mHomeView.findViewById(R.id.tablet_document_category));
        mDocumentCategoryAdapter = new TabletDocumentCategoryAdapter(mHomeActivity, getDb());
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object documentCategoryItem = mDocumentCategoryAdapter.getItem(position);
                if (documentCategoryItem instanceof DocumentCategoryItem) {
                    // A category header's id is a string resource id held as text, so it is parsed
                    // back to an int to match the R.string cases.
                    int id2 = Integer.parseInt(((DocumentCategoryItem) documentCategoryItem).getId());
                    switch (id2) {
                    // Only the recent-notes header changes the selection and reloads notes. The
                    // folders and tags headers just expand or collapse their children without
                    // reloading.
                    case R.string.recent_notes:
                        mDocumentCategoryAdapter.setCurrentSelectedId(String.valueOf(R.string.recent_notes));
                        initRecentNotesData();
                        break;
                    case R.string.folders:
                        mDocumentCategoryAdapter.expandOrCollapseItemWithoutRefresh(position);
                        break;
                    case R.string.tags:
                        mDocumentCategoryAdapter.expandOrCollapseItemWithoutRefresh(position);
                        break;
                    }
                    // Any header click, including a plain expand or collapse, resets the new-note
                    // origin to the button.
                    mNewNoteSource = NewNoteSource.fromButton;
                } else if (documentCategoryItem instanceof WizTreeTag) {
                    // The tag is stored in mSelectedTag so that later base-class actions know
                    // which tag is meant.
                    WizTreeTag treeTag = (WizTreeTag) mDocumentCategoryAdapter.getItem(position);
                    mDocumentCategoryAdapter.setCurrentSelectedId(treeTag.getId());
                    mSelectedTag = treeTag;
                    initTagNotesData(mSelectedTag);
                    mNewNoteSource = NewNoteSource.fromTag;
                } else if (documentCategoryItem instanceof WizTreeLocation) {
                    WizTreeLocation location = (WizTreeLocation) mDocumentCategoryAdapter.getItem(position);
                    mDocumentCategoryAdapter.setCurrentSelectedId(location.getId());
                    mSelectedLocation = location;
                    initFolderNotesData(mSelectedLocation);
                    mNewNoteSource = NewNoteSource.fromFolder;
                }
                // Redraws the list so the new selection highlight or the expanded and collapsed
                // rows appear.
                mDocumentCategoryAdapter.notifyDataSetChanged();
            }
        });
        // Enables long-press menus on the category list. onCreateContextMenu tells this list apart
        // by its view id.
        registerForContextMenu(listView);
        listView.setAdapter(mDocumentCategoryAdapter);
    }

    @Override
    public boolean finishActionMode() {
        if (mBatchActionModeHelper != null) {
            mBatchActionModeHelper.finish();
        }
        return false;
    }

    private ListView getGroupInfoList() {
        return (ListView) mHomeView.findViewById(R.id.group_info_page_list);
    }

    @Override
    public void onSyncBegin() {
        WizListAdapter documentsListAdapter = getNotesWizListAdapter();
        if (documentsListAdapter != null && documentsListAdapter.isEmpty()) {
            showSyncDataTip();
        }
    }

    @Override
    public void onSyncEnd() {
        // Stops the pull-to-refresh spinner first, even when the list has no adapter yet.
        onPullToRefreshListViewRefreshComplete();
        WizListAdapter documentsListAdapter = getNotesWizListAdapter();
        if (documentsListAdapter == null)
            return;
        if (documentsListAdapter.isEmpty()) {
            showNoDocumentTip();
        }
    }

    @Override
    public void onSyncProgress(int progress) {

    }

    @Override
    public void onSyncException(Exception e) {

    }

    @Override
    public void onSyncStatus(String message) {

    }

    @Override
    public void onDatabaseRefreshObject(WizDatabase db, WizDatabaseObjectType type) {
        // Events from another user's database are ignored.
        if (!TextUtils.equals(mHelper.getUserId_2(), db.getUserId())) {
            return;
        }
        String newKbGuid = db.getKbGuid();
        // Null kb guids on either side become empty strings, so a null guid and an empty one count
        // as the same kb.
        if (newKbGuid == null) {
            newKbGuid = "";
        }
        String oldKbGuid = mHelper.getKbGuid();
        if (oldKbGuid == null) {
            oldKbGuid = "";
        }
        if (!newKbGuid.equals(oldKbGuid)) {
            return;
        }
        // Folder, tag and count changes all reload the category adapter. Only document changes
        // reload the notes list.
        switch (type) {
        case FOLDER:
            refreshFoldersData();
            break;
        case DOCUMENT:
            refreshNotesData();
            break;
        case TAG:
            refreshTagsData();
            break;
        case DOCUMENTS_COUNT:
            refreshDocumentsCount();
            break;
        default:
            break;
        }
    }

    @Override
    public void onRemindItemShowChanged(boolean isChecked) {
        refreshNotesData();
    }

    @Override
    public void onGroupInfoDownloaded() {
        refreshGroupInfoData();
    }

    @Override
    public void onDocumentAbstractCreated(WizAbstract wizAbstract) {
        // Updates the matching rows of the notes list in place instead of reloading it. The next
        // two callbacks do the same.
        WizDocumentsView.updateDocumentAbstract(getRecentNoteList(), wizAbstract);
    }

    @Override
    public void onObjectSyncStatusChanged(WizObjectBase wizObjectBase, WizObjectSyncStatus lastDownloadResult) {
        if (wizObjectBase instanceof WizDocument) {
            WizDocument document = (WizDocument) wizObjectBase;
            WizDocumentsView.updateDocumentSyncStatus(getRecentNoteList(), document, lastDownloadResult);
        }
    }

    @Override
    public void onAvatarDownloaded(WizAvatar wizObject) {
        ListView listView = getRecentNoteList();
        WizDocumentsView.updateOwnerAvatar(mHomeActivity, listView, wizObject);
    }

    @Override
    public WizDatabase getDb() {
        return mDb;
    }

    @Override
    public void onDataLoaded(Adapter adapter, Object adapterBean, boolean reloadFromDatabase) {
        // Any finished load stops the refresh spinner before the tips are updated.
        onPullToRefreshListViewRefreshComplete();
        // When the list is empty, the no-documents tip appears only if a last sync time is
        // recorded (nonzero). Otherwise the current tip, such as the sync tip, stays.
        if (getNotesWizListAdapter().isEmpty()) {
            long lastSyncTime = WizSystemSettings.getLastSyncTime(mHomeActivity, mHelper.getUserId_2());
            if (lastSyncTime != 0) {
                showNoDocumentTip();
            }
        } else {
            showNotesData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Notes are reloaded only when the batch helper's handler returns true.
        if (mBatchActionModeHelper.onActivityResult(mHomeActivity, requestCode, resultCode, data)) {
            refreshNotesData();
        }
    }

    private void refreshNotesData() {
        WizListAdapter wizListAdapter = getNotesWizListAdapter();
        if (wizListAdapter != null) {
            wizListAdapter.refreshData();
        }
    }

    private void initRecentNotesData() {
        WizDocumentsView.initRecentNotesList(getRecentNoteList(), mHelper.getUserId_2(), mHomeActivity, this,
                mBatchActionModeHelper);
    }

    private void initFolderNotesData(WizObject.WizLocation location) {
        // Whether notes from child folders are included comes from the user's settings.
        boolean includeChildrenNotes = WizSystemSettings.isIncludeChildrenFolderNotes(mHomeActivity);
        WizDocumentsView.initNotesByLocationList(getRecentNoteList(), mDb.getUserId(), mHomeActivity, this,
                location.getLocation(), includeChildrenNotes, mBatchActionModeHelper);
    }

    private void initTagNotesData(WizObject.WizTag tag) {
        // A personal kb reads the child-tag setting. Other kbs read the child-folder setting,
        // which matches getNewNoteSource treating their folders list as tags.
        if (mDb.isPersonalKb()) {
            boolean includeChildrenNotes = WizSystemSettings.isIncludeChildrenTagNotes(mHomeActivity);
            WizDocumentsView.initNotesByTagList(getRecentNoteList(), mDb.getUserId(), mHomeActivity, this, tag.guid,
                    includeChildrenNotes, mBatchActionModeHelper);
        } else {
            boolean includeChildrenNotes = WizSystemSettings.isIncludeChildrenFolderNotes(mHomeActivity);
            WizDocumentsView.initNotesByTagList(getRecentNoteList(), mDb.getUserId(), mHomeActivity, this, tag.guid,
                    includeChildrenNotes, mBatchActionModeHelper);
        }
    }

    /**
     * Must run before any notes loader, since each one takes mBatchActionModeHelper.
     */
    private void initDocumentsList() {
        mBatchActionModeHelper = new WizDocumentsBatchActionModeHelper(mHomeActivity, mHelper.getToolbar(),
                getRecentNoteList(), mDb);
        SwipeRefreshLayout swipeRefreshLayout = getRecentNoteSwipeRefreshLayout();
        WizLocalMisc.initWizSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull starts a document sync of the current kb. The spinner is stopped later in
                // onSyncEnd or onDataLoaded.
                WizSync.syncDocument(mHelper.getUserId_2(), mHelper.getKbGuid());
            }
        });

        ListView listview = this.getRecentNoteList();
        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row clicks go to the batch helper, which handles both plain opening and
                // selection during batch mode.
                mBatchActionModeHelper.onItemClick(view, position);
            }
        });
    }

    private WizListAdapter getNotesWizListAdapter() {
        // Looked up from the list on every call, so it reflects whatever adapter the last loader
        // installed. It can be null before any loader has run.
        return WizDocumentsView.getWizListAdapter(getRecentNoteList());
    }

    @Override
    protected ListView getRecentNoteList() {
        return (ListView) mHomeView.findViewById(R.id.tablet_documents_list);
    }

    private SwipeRefreshLayout getRecentNoteSwipeRefreshLayout() {
        return (SwipeRefreshLayout) mHomeView.findViewById(R.id.tablet_documents_list_swipe_refresh);
    }

    private View getNoDocumentTip() {
        return mHomeView.findViewById(R.id.tip_no_documents);
    }

    private View getSyncDataTip() {
        return mHomeView.findViewById(R.id.sync_data_tip);
    }

    /**
     * Each of these three methods makes exactly one of the list, the sync tip and the no-documents
     * tip visible, and hides the other two.
     */
    private void showSyncDataTip() {
        getSyncDataTip().setVisibility(View.VISIBLE);
        getRecentNoteList().setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    private void showNoDocumentTip() {
        View noDocumentTip = getNoDocumentTip();
        getRecentNoteList().setVisibility(View.GONE);
        getSyncDataTip().setVisibility(View.GONE);
        noDocumentTip.setVisibility(View.VISIBLE);
    }

    private void showNotesData() {
        getRecentNoteList().setVisibility(View.VISIBLE);
        getSyncDataTip().setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    @Override
    public void onReadStausChanged(List<WizObjectBase> wizObjectBases) {
        WizDocumentsView.updateDocumentReadStatus(mHelper.getKbGuid(), getRecentNoteList(), wizObjectBases);
    }

    /**
     * Called both when a sync ends and when data finishes loading, so the spinner stops in either
     * case.
     */
    public void onPullToRefreshListViewRefreshComplete() {
        SwipeRefreshLayout swipeRefreshLayout = getRecentNoteSwipeRefreshLayout();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void refreshDocumentsCount() {
        if (mDocumentCategoryAdapter != null) {
            mDocumentCategoryAdapter.refreshData();
        }
    }

    @Override
    protected void refreshFoldersData() {
        if (mDocumentCategoryAdapter != null) {
            mDocumentCategoryAdapter.refreshData();
        }
    }

    @Override
    protected void refreshTagsData() {
        if (mDocumentCategoryAdapter != null) {
            mDocumentCategoryAdapter.refreshData();
        }
    }

    /**
     * A null or empty kb guid leaves the group-info list untouched. Otherwise the kb is cast to a
     * group kb, so this expects a group kb to be open.
     */
    private void refreshGroupInfoData() {
        String kbGuid = mHelper.getKbGuid();
        if (kbGuid == null)
            return;
        if (kbGuid.equals(""))
            return;
        WizGroupKb wizGroupKb = (WizGroupKb) mDb.getKbByGuid(kbGuid);
        String permissionString = wizGroupKb.getGroupRoleStr();
        // The rows are name, permission and business name, followed by the MyWiz email row when
        // the OEM setting allows it.
        final List<WizCommonAdapter.WizKeyValue> list = new ArrayList<WizCommonAdapter.WizKeyValue>();
        list.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_name,
                wizGroupKb.name, false));
        list.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_permission,
                permissionString, false));
        list.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_biz_name,
                wizGroupKb.bizName, false));
        if (OEMPreferences.isShowMyWiz()) {
            // 显示 MyWiz Email配置
            list.add(new WizCommonAdapter.WizKeyValue(mHomeActivity, R.string.group_info_my_wiz_email,
                    wizGroupKb.mywizEmail, true));
        }

        // The listener captures this array, so a click position indexes the same rows the adapter
        // shows.
        final WizCommonAdapter.WizKeyValue[] elements = list.toArray(new WizCommonAdapter.WizKeyValue[list
                .size()]);
        getGroupInfoList().setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the last row are ignored.
                if (position >= elements.length)
                    return;
                WizKeyValue dataValue = elements[position];
                // Only the MyWiz email row reacts to a click, by opening its settings screen for
                // the current kb.
                if (dataValue.id == R.string.group_info_my_wiz_email) {
                    KbMyWizEmailSettingsActivity.start(mHomeActivity, mDb.getKbGuid());
                    return;
                }
            }
        });
        WizKeyValueArrayAdapter adapter = new WizKeyValueArrayAdapter(mHomeActivity, elements);
        getGroupInfoList().setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return onMenuItemSelected(item);
    }

    @Override
    protected void addOptionsMenuDiff(Menu menu) {
        // In a non-personal kb, sort goes in the toolbar when there is room. In a personal kb,
        // sort and view options both go to the overflow menu.
        if (mDb != null && !mDb.isPersonalKb()) {
            menu.add(0, R.string.sort, 0, R.string.sort)
                    .setIcon(R.drawable.ic_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(0, R.string.sort, 0, R.string.sort)
                    .setIcon(R.drawable.ic_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, R.string.action_view_option, 0, R.string.action_view_option)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The menu info is cast to the adapter form, so this expects context menus to come only
        // from adapter views.
        AdapterContextMenuInfo cm = (AdapterContextMenuInfo) menuInfo;
        switch (v.getId()) {
        case R.id.tablet_document_category:
            // The item type picks the menu: category headers offer a new root item, while folder
            // and tag nodes get the base class's item menus.
            Object item = mDocumentCategoryAdapter.getItem(cm.position);
            if (item instanceof DocumentCategoryItem) {
                this.addCategoryContextMenuItem(menu, (DocumentCategoryItem) item);
            } else if (item instanceof WizTreeLocation) {
                this.addFolderContextMenuItem(menu, menuInfo, cm);
            } else if (item instanceof WizTreeTag) {
                this.addTagContextMenuItem(menu, menuInfo, cm);
            }
            break;
        }
    }

    private void addTagContextMenuItem(ContextMenu menu, ContextMenuInfo menuInfo, AdapterContextMenuInfo cm) {
        // The selection is stored before the base menu builder runs, because the chosen menu
        // action later acts on mSelectedTag.
        mSelectedTag = (WizTag) mDocumentCategoryAdapter.getItem(cm.position);
        if (mSelectedTag == null)
            return;
        addTagContextMenuItem(menu, menuInfo);
    }

    private void addFolderContextMenuItem(ContextMenu menu, ContextMenuInfo menuInfo, AdapterContextMenuInfo cm) {
        // Same as for tags: mSelectedLocation must be set before the base folder menu is built.
        mSelectedLocation = (WizLocation) mDocumentCategoryAdapter.getItem(cm.position);
        if (mSelectedLocation == null)
            return;
        addFolderContextMenuItem(menu, menuInfo);
    }

    private void addCategoryContextMenuItem(ContextMenu menu, DocumentCategoryItem item) {
        // Parses the resource id back from text, as in the category click handler.
        int id = Integer.parseInt(item.getId());
        switch (id) {
        case R.string.folders:
            // A personal kb offers a new root folder. Other kbs get their own root-folder action
            // under the same group id.
            if (mDb.isPersonalKb()) {
                addMenu(menu, R.id.tablet_document_category, R.string.action_new_root_folder);
            } else {
                addMenu(menu, R.id.tablet_document_category, R.string.action_new_kbgroup_root_folder);
            }
            break;
        case R.string.tags:
            addMenu(menu, R.id.tablet_document_category, R.string.action_new_root_tag);
            break;
        }
    }

    @Override
    protected void showOfflineSyncMenu(int groupMenuId, ContextMenuInfo menuInfo, ContextMenu menu) {
        AdapterContextMenuInfo cm = (AdapterContextMenuInfo) menuInfo;
        boolean isOffline = false;
        // In a personal kb the pressed item is taken as a folder, otherwise as a tag. Non-root
        // items get no offline entry.
        if (mDb.isPersonalKb()) {
            WizLocation location = (WizLocation) mDocumentCategoryAdapter.getItem(cm.position);
            if (!location.isRoot())
                return;
            isOffline = mDb.getAllOfflineLocations().contains(location.getLocation());
        } else {
            WizTag tag = (WizTag) mDocumentCategoryAdapter.getItem(cm.position);
            if (!mDb.isRootTag(tag))
                return;
            isOffline = mDb.getAllOfflineTags().contains(tag.guid);
        }
        // The menu label toggles. A root already in the database's offline list offers disabling,
        // and any other root offers enabling.
        if (isOffline) {
            addMenu(menu, groupMenuId, R.string.disable_offline_reading);
        } else {
            addMenu(menu, groupMenuId, R.string.enable_offline_reading);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        return onMenuItemSelected(item);
    }
}
