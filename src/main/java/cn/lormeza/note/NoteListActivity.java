/*
 * Shows the notes of one folder or one tag in a knowledge base and keeps that list current. The
 * list is opened through start(), whose intent extras initParams reads back to resolve the
 * database, the folder or tag, and the title. refreshDocuments builds the list adapter on its
 * first call and reloads its data on later calls. Database, sync, read-status, abstract and sort
 * events from WizEventsCenter are registered in onCreate, removed in onDestroy, and either patch
 * single rows or trigger a refresh. Exactly one of three views is visible at a time: the list, a
 * syncing tip or a no-documents tip.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.WizDocumentsBatchActionModeHelper;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.List;

public class NoteListActivity extends WizFloatingButtonBaseActivity implements AdapterView.OnItemClickListener,
        WizEventsCenter.WizDatabaseEventsListener, WizDbAdapter.WizAdapterHelperBase, View.OnClickListener,
        WizEventsCenter.WizObjectSyncStatusEventsListener, WizEventsCenter.WizDocumentAbstractEventsListener,
        WizEventsCenter.WizReadStausChangedListener, WizEventsCenter.WizSyncEventsListener,
        WizEventsCenter.OnSortTypeChangedListener {

    /**
     * Selects what the intent key names: a folder location string, or a tag guid.
     */
    public enum NoteListType {
        LIST_TYPE_TAG,
        LIST_TYPE_DIRECTORY
    }

    private ListView mNoteList;
    private WizDatabase mDb;
    private WizDocumentsBatchActionModeHelper mBatchActionModeHelper;
    private WizObject.WizLocation mInitLocation;
    private WizObject.WizTag mInitTag;

    private SwipeRefreshLayout mNoteListSwipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);
        initFloatingActionButton();
        initParams();
        refreshDocuments();
        WizEventsCenter.addDatabaseListener(this);
        WizEventsCenter.addDocumentAbstractListener(this);
        WizEventsCenter.addDatabaseListener(this);
        WizEventsCenter.addObjectSyncStatusListener(this);
        WizEventsCenter.addReadStausChangedListener(this);
        WizEventsCenter.addSyncListener(this);
        WizEventsCenter.addOnSortTypeChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        WizEventsCenter.removeDatabaseListener(this);
        WizEventsCenter.removeDocumentAbstractListener(this);
        WizEventsCenter.removeDatabaseListener(this);
        WizEventsCenter.removeObjectSyncStatusListener(this);
        WizEventsCenter.removeReadStausChangedListener(this);
        WizEventsCenter.removeSyncListener(this);
        WizEventsCenter.removeOnSortTypeChangedListener(this);
        super.onDestroy();
    }

    /**
     * The folder variant passes the location string as the key; initParams turns it back into a
     * WizLocation.
     */
    public static void start(Context context, String kbGuid, WizObject.WizLocation initLocation) {
        start(context, kbGuid, NoteListType.LIST_TYPE_DIRECTORY, initLocation.getLocation());
    }

    /**
     * The tag variant passes the tag guid; initParams looks the tag up again with getTagByGuid.
     */
    public static void start(Context context, String kbGuid, WizObject.WizTag initTag) {
        start(context, kbGuid, NoteListType.LIST_TYPE_TAG, initTag.guid);
    }

    /**
     * The extra names "KbGuid", "noteListType" and "noteListKey" must match the ones read in
     * getKbGuid and initParams.
     */
    public static void start(Context context, String kbGuid,
                             NoteListType noteListType, String key) {
        Intent intent = new Intent(context, NoteListActivity.class);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("noteListType", noteListType);
        intent.putExtra("noteListKey", key);
        context.startActivity(intent);
    }

    private String getCurrentUserId() {
        return WizAccountSettings.getUserId(this);
    }

    private String getKbGuid() {
        return getIntent().getStringExtra("KbGuid");
    }


    @Override
    protected void handleFAB(LaunchEditDocumentHelper.LaunchType launchType, WizObject.WizTemplate2 template) {
        // Only authors may create notes here, so the button does nothing for other members.
        if (!mDb.isAuthor()) {
            return;
        }
        // The new note is placed in the current folder or tag, and an empty string stands for
        // "none". For example, a tag list passes the tag guid and "" as the directory.
        String directory = mInitLocation != null ? mInitLocation.getLocation() : "";
        String tagGuid = mInitTag != null ? mInitTag.guid : "";
        if (template != null) {
            LaunchEditDocumentHelper.startTemplate(this, mDb.getKbGuid(), tagGuid, directory, template);
        } else {
            LaunchEditDocumentHelper.startNormal(this, mDb.getKbGuid(), tagGuid, directory, launchType);
        }
    }

    @Override
    protected String getKbGuidForFab() {
        return mDb.getKbGuid();
    }

    @Override
    protected boolean finishActionModeIfNeed() {
        // Returns true only when a batch selection mode existed and the helper reports it
        // finished.
        return mBatchActionModeHelper != null && mBatchActionModeHelper.finish();
    }

    /**
     * Must run before refreshDocuments and initList, because they rely on mNoteList, mDb, the
     * batch helper and the init folder or tag set here.
     */
    private void initParams() {
        Bundle b = this.getIntent().getExtras();
        mNoteList = (ListView) findViewById(R.id.note_list);
        mNoteListSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.note_list_swipe_refresh);
        WizLocalMisc.initWizSwipeRefreshLayout(mNoteListSwipeRefresh);
        mNoteList.setOnItemClickListener(this);

        mNoteListSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh starts a document sync; the spinner is stopped later in
                // onDataLoaded or onSyncEnd.
                WizSync.syncDocument(getCurrentUserId(), getKbGuid());
            }
        });

        // mDb is opened before the batch helper, which needs it.
        mDb = WizDatabase.getDb(this, getCurrentUserId(), getKbGuid());
        mBatchActionModeHelper = new WizDocumentsBatchActionModeHelper(this, (Toolbar) findViewById(R.id.toolbar), mNoteList, mDb);
        String title = "";
        NoteListType noteListType = (NoteListType) b.get("noteListType");
        String noteListValue = b.getString("noteListKey");
        // With no list type, neither mInitLocation nor mInitTag is set, the title is left
        // unchanged and initList later shows nothing.
        if (noteListType == null) {
            return;
        }
        switch (noteListType) {
            case LIST_TYPE_DIRECTORY:
                mInitLocation = new WizObject.WizLocation(noteListValue);
                title = getString(R.string.title_note_list_folder, mInitLocation.getFullDisplayName());
                break;
            case LIST_TYPE_TAG:
                mInitTag = mDb.getTagByGuid(noteListValue);
                try {
                    // Personal knowledge bases title the list by tag names. Other knowledge bases
                    // show the tag's full path with the folder title.
                    if (mDb.isPersonalKb()) {
                        ArrayList<String> tags;
                        // When child tags are included, the parent name goes first. For example, a
                        // tag Work with children A and B gives [Work, A, B], so the plural title
                        // gets "3" and the joined names.
                        if (WizSystemSettings.isIncludeChildrenTagNotes(this)) {
                            tags = mDb.getAllChildTagsName(noteListValue);
                            tags.add(0, mInitTag.name);
                        } else {
                            tags = new ArrayList<>();
                            tags.add(mInitTag.name);
                        }
                        String tagName = WizMisc.stringArray2Strings(tags, ", ");
                        if (tags.size() == 1) {
                            title = getString(R.string.title_note_list_tag, tagName);
                        } else {
                            title = getString(R.string.title_note_list_tags, Integer.toString(tags.size()), tagName);
                        }
                    } else {
                        title = getString(R.string.title_note_list_folder, mInitTag.getFullPath(mDb));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu item ids reuse the string resource ids, which is why onOptionsItemSelected
        // switches on R.string values.
        menu.add(Menu.NONE, R.string.action_search, Menu.NONE, R.string.action_search)
                .setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Personal knowledge bases put sort and view options in the overflow menu. Other knowledge
        // bases offer only sort, shown as an action when there is room.
        if (mDb.isPersonalKb()) {
            menu.add(Menu.NONE, R.string.sort, Menu.NONE, R.string.sort)
                    .setIcon(R.drawable.ic_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, R.string.action_view_option, Menu.NONE, R.string.action_view_option)
                    .setIcon(R.drawable.ic_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(Menu.NONE, R.string.sort, Menu.NONE, R.string.sort).setIcon(R.drawable.ic_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.string.action_search:
                SearchResultActivity.start(this, mDb.getKbGuid(), "");
                break;
            case R.string.action_view_option:
                WizDialogHelper.showCustomNoteListDialog(this);
                break;
            // Sort consumes the event itself. Search and view options fall through to the
            // superclass after opening their screen.
            case R.string.sort:
                WizDialogHelper.showSortByDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the adapter for the folder or tag chosen in initParams. The activity is passed twice,
     * as the context and as the adapter helper that answers getDb and onDataLoaded.
     */
    private void initList() {
        if (mInitLocation != null) {
            boolean includeChildrenFolderNotes = WizSystemSettings.isIncludeChildrenFolderNotes(this);
            WizDocumentsView.initNotesByLocationList(mNoteList, mDb.getUserId(), this, this,
                    mInitLocation.getLocation(), includeChildrenFolderNotes, mBatchActionModeHelper);
        } else if (mInitTag != null) {
            if (mDb.isPersonalKb()) {
                boolean includeChildrenTagNotes = WizSystemSettings.isIncludeChildrenTagNotes(this);
                WizDocumentsView.initNotesByTagList(mNoteList, mDb.getUserId(), this, this,
                        mInitTag.guid, includeChildrenTagNotes, mBatchActionModeHelper);
            } else {
                boolean includeChildrenFolderNotes = WizSystemSettings.isIncludeChildrenFolderNotes(this);
                WizDocumentsView.initNotesByTagList(mNoteList, mDb.getUserId(), this, this,
                        mInitTag.guid, includeChildrenFolderNotes, mBatchActionModeHelper);
            }
        }
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are added, so
     * the real adapter is unwrapped. Returns null before initList has run.
     */
    private WizDbAdapter.WizListAdapter getWizListAdapter() {
        Adapter adapter = mNoteList.getAdapter();
        if (adapter == null) {
            return null;
        }
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
            return (WizDbAdapter.WizListAdapter) headerViewListAdapter.getWrappedAdapter();
        }
        return (WizDbAdapter.WizListAdapter) adapter;
    }

    /**
     * The first call creates the adapter. Later calls reuse it and only reload its data, keeping
     * the list and batch helper wiring.
     */
    private void refreshDocuments() {
        WizDbAdapter.WizListAdapter wizListAdapter = getWizListAdapter();
        if (wizListAdapter == null) {
            initList();
        } else {
            wizListAdapter.refreshData();
        }
    }

    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        mBatchActionModeHelper.onItemClick(view, position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Template selection is handled by the floating-button base class, which starts the note
        // editor, so no reload is needed here.
        if (requestCode == ChooseTemplateActivity.ACTIVITY_ID) {
            // The template selection result goes to the base class; the list is not refreshed
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Every other result goes to the batch helper first, then the list reloads, since batch
        // actions can change documents.
        mBatchActionModeHelper.onActivityResult(this, requestCode, resultCode, data);
        refreshDocuments();
    }

    @Override
    public WizDatabase getDb() {
        // Opens the database on demand if the adapter asks for it before initParams has set mDb.
        if (mDb == null) {
            mDb = WizDatabase.getDb(this, getCurrentUserId(), getKbGuid());
        }
        return mDb;
    }

    @Override
    public void onDocumentAbstractCreated(WizObject.WizAbstract documentAbstract) {
        // Updates only the row of the document whose abstract was created, without reloading the
        // list.
        WizDocumentsView.updateDocumentAbstract(mNoteList, documentAbstract);
    }

    @Override
    public void onDatabaseRefreshObject(WizDatabase db, WizEventsCenter.WizDatabaseObjectType type) {
        // Events from other accounts or other knowledge bases are ignored.
        if (!TextUtils.equals(mDb.getUserId(), db.getUserId()))
            return;

        String kbGuid = db.getKbGuid();
        String myKbGuid = mDb.getKbGuid();
        // A null guid is treated as empty, so a null guid and an empty guid count as the same
        // knowledge base.
        if (kbGuid == null) kbGuid = "";
        if (myKbGuid == null) myKbGuid = "";
        if (!kbGuid.equals(myKbGuid))
            return;

        // Only document changes reload the list. Tag, folder and other object changes are ignored.
        if (type == WizEventsCenter.WizDatabaseObjectType.DOCUMENT) {
            refreshDocuments();
        }
    }

    @Override
    public void onObjectSyncStatusChanged(WizObject.WizObjectBase object, WizEventsCenter.WizObjectSyncStatus status) {
        if (object instanceof WizObject.WizDocument) {
            WizDocumentsView.updateDocumentSyncStatus(mNoteList, (WizObject.WizDocument) object, status);
        }
    }

    @Override
    public void onDataLoaded(Adapter sender, Object result, boolean succeeded) {
        if (!succeeded)
            return;
        mNoteListSwipeRefresh.setRefreshing(false);
        // An empty result shows the no-documents tip only for the anonymous account or once a sync
        // has run before (last sync time not 0). Otherwise, the previous view stays, for example
        // the syncing tip on a first sync.
        if (isWizListAdapterEmpty()) {
            if (TextUtils.equals(mDb.getUserId(), "anonymous@lormeza.cn")) {

                showNoDocumentTip();
            }

            if (0 != WizSystemSettings.getLastSyncTime(this, mDb.getUserId())) {

                showNoDocumentTip();
            }

        } else {
            showNoteData();
        }
    }

    @Override
    public void onReadStausChanged(List<WizObject.WizObjectBase> documents) {
        WizDocumentsView.updateDocumentReadStatus(mDb.getKbGuid(), mNoteList, documents);
    }

    @Override
    public void onSyncBegin() {
        if (isWizListAdapterEmpty())
            showSyncDataTip();

    }

    @Override
    public void onSyncStatus(String status) {

    }

    @Override
    public void onSyncProgress(int progress) {

    }

    @Override
    public void onSyncEnd() {
        mNoteListSwipeRefresh.setRefreshing(false);
        if (isWizListAdapterEmpty())
            showNoDocumentTip();
    }

    @Override
    public void onSyncException(Exception e) {
        WizDialogHelper.showNetworkException(this, e, new WizDialogHelper.NetworkErrorAction() {
            @Override
            public void userError() {
                // An account error from sync logs the user out. Network-unavailable errors take no
                // extra action beyond the dialog.
                LoginHelper.logout();
            }

            @Override
            public void networkNotAvailable() {

            }
        });
    }

    /**
     * A missing adapter counts as empty, so the tips can appear before the list has been built.
     */
    private boolean isWizListAdapterEmpty() {
        return getWizListAdapter() == null || getWizListAdapter().isEmpty();
    }

    private View getNoDocumentTip() {
        return findViewById(R.id.tip_no_documents);
    }

    private View getSyncDataTip() {
        return findViewById(R.id.sync_data_tip);
    }

    /**
     * Each of the three show methods makes one view visible and hides the other two.
     */
    private void showSyncDataTip() {
        getSyncDataTip().setVisibility(View.VISIBLE);
        mNoteList.setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    private void showNoDocumentTip() {
        getNoDocumentTip().setVisibility(View.VISIBLE);
        mNoteList.setVisibility(View.GONE);
        getSyncDataTip().setVisibility(View.GONE);
    }

    private NoteListType getNoteListType() {
        return (NoteListType) getIntent().getExtras().get("noteListType");
    }

    private void showNoteData() {
        mNoteList.setVisibility(View.VISIBLE);
        getSyncDataTip().setVisibility(View.GONE);
        getNoDocumentTip().setVisibility(View.GONE);
    }

    @Override
    public void onSortTypeChanged(int sortIndex) {
        WizDocumentsView.onSortTypeChanged(this, mNoteList, sortIndex);
    }
}
