/*
 * Runs a contextual action mode over a ListView of notes so several documents can be selected and
 * acted on together. A long press on a document row selects it and starts the mode through the
 * toolbar; later taps, routed in through onItemClick, toggle rows in and out of a selection held
 * in a list and a parallel set of guids. The menu built in onCreateActionMode is enabled or
 * disabled by item position as the selection changes, and its actions either run background work
 * or launch pickers whose results come back through onActivityResult. Completed actions end the
 * mode through finish(), after which onDestroyActionMode restores the status bar color and
 * refreshes the list.
 */
package cn.lormeza.note.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import cn.lormeza.note.AllRemindActivity;
import cn.lormeza.note.EditTitleActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SelectAllLocationActivity;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SelectLocationBaseActivity;
import cn.lormeza.note.SelectTagActivity;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.ui.adapter.WizDbAdapter;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WizDocumentsBatchActionModeHelper implements ActionMode.Callback {
    /**
     * Non-null only while the mode is active; isShowing and finish test it, and
     * onDestroyActionMode clears it.
     */
    private ActionMode mCurrentActionMode;
    /**
     * Selected documents in the order they were picked; onCreateActionMode reads element 0, so the
     * mode must only start with at least one entry here.
     */
    private List<WizDocument> mSelectedDocuments = new ArrayList<>();
    /**
     * Guids of the same documents, used for the membership test when a row is tapped; the add,
     * remove and clear methods keep it in step with the list.
     */
    private Set<String> mSelectedDocumentIds = new HashSet<>();
    private WizDatabase mDb;
    private Activity mActivity;
    private ListView mTargetListView;
    /**
     * Menu of the active mode; viewNote addresses items by position, which follows the order
     * values 0 to 6 given when they are added.
     */
    private Menu mMenu;
    /**
     * The saved status bar color; it is only restored while mHasOldStatusBarColor is true.
     */
    private int mOldStatusBarColor;
    /**
     * Set when the color is saved and cleared on restore, so a second restore does nothing.
     */
    private boolean mHasOldStatusBarColor;

    public WizDocumentsBatchActionModeHelper(Activity activity, final Toolbar toolbar, ListView targetListView, WizDatabase db) {
        initParams(activity, targetListView, db);
        // On the first long press the toolbar starts the action mode with this helper as its
        // callback.
        initBatchActionModeListView(targetListView, new Runnable() {
            @Override
            public void run() {
                toolbar.startActionMode(WizDocumentsBatchActionModeHelper.this);
            }
        });
    }

    private void initBatchActionModeListView(final ListView targetListView, final Runnable longClickRunnable) {
        targetListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While the mode is open a long press acts like a tap and toggles the row.
                if (isShowing()) {
                    onItemClick(view, position);
                    return true;
                } else {
                    // Outside the mode only document rows start it; the selection is reset to just
                    // this document first because onCreateActionMode reads the first selected one,
                    // and other rows return false so the long press is not consumed.
                    Object obj = targetListView.getAdapter().getItem(position);
                    if (obj instanceof WizDocument) {
                        WizDocument document = (WizDocument) obj;
                        clearSelectedDocumets();
                        addSelectedDocumet(document);
                        longClickRunnable.run();
                        return true;
                    }
                    return false;
                }
            }
        });
    }

    public void onItemClick(View view, int position) {
        onItemClick(view, position, null);
    }

    /**
     * Looks the row up by adapter position and returns early on a null item; documents go to
     * viewNote and a reminder task row opens the reminder list.
     */
    public void onItemClick(View view, int position, String searchKey) {
        Object obj = mTargetListView.getAdapter().getItem(position);
        if (obj == null) {
            return;
        }
        if (obj instanceof WizDocument) {
            viewNote((WizDocument) obj, view, position, searchKey);
        }
        if (obj instanceof WizDbAdapter.WizRemindTask) {
            AllRemindActivity.startForResult(mActivity);
        }
    }

    /**
     * In the mode a tap toggles the document in the selection and sets the row background to
     * match; outside it the note opens for viewing.
     */
    public void viewNote(final WizDocument document, final View view, final int position, String searchKey) {
        if (isShowing()) {
            if (getSelectedDocumentIds().contains(document.guid)) {
                removeSelectedDocumet(document);
                view.setBackgroundResource(R.drawable.selector_common_white_item);
            } else {
                addSelectedDocumet(document);
                view.setBackgroundColor(ResourceUtils.getColor(mActivity, R.attr.colorListParentPressed));
            }

            // The stick item stays enabled only when every selected document has the same sticky
            // state, e.g. one stickied and one not disables it at i == 1, while two stickied leave
            // it enabled.
            boolean initStatus = false;
            int size = mSelectedDocuments.size();
            MenuItem stickyItem = mMenu.getItem(2);
            stickyItem.setEnabled(true);
            for (int i = 0; i < size; i++) {
                final WizDocument doc = mSelectedDocuments.get(i);
                if (i == 0) {
                    initStatus = doc.isStickied();
                } else {
                    if (initStatus != doc.isStickied()) {
                        stickyItem.setEnabled(false);
                        break;
                    }
                    initStatus = doc.isStickied();
                    if (i == size - 1) {
                        stickyItem.setEnabled(true);
                    }
                }
            }

            // Index 3 is rename, which only applies to one document; in a personal knowledge base
            // index 5 is the tag item, retitled for a multi-document selection. Dropping to zero
            // selected ends the mode.
            if (size > 1) {
                mMenu.getItem(3).setEnabled(false);
                if (mDb.isPersonalKb()) {
                    mMenu.getItem(5).setTitle(R.string.action_select_tag);
                }
                refreshDocumentBatchCount();
            } else if (size == 1) {
                mMenu.getItem(3).setEnabled(true);
                if (mDb.isPersonalKb()) {
                    mMenu.getItem(5).setEnabled(true);
                }
                refreshDocumentBatchCount();
            } else {
                finish();
            }
        } else {
            LaunchEditDocumentHelper.startView(mActivity, mDb.getKbGuid(), document.guid);
        }
    }

    /**
     * Returns false for any result other than RESULT_OK and leaves the mode open; otherwise
     * applies the picked value to the selection, ends the mode and returns true, also for request
     * codes it does not recognize.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (requestCode == SelectTagActivity.ACTIVITY_ID) {
            // One document: its tag list is replaced, and an unchanged list ends the mode without
            // saving.
            if (mSelectedDocuments.size() == 1) {
                WizDocument document = mSelectedDocuments.get(0);
                String tags = SelectTagActivity.getSelectedTagGuids(data);
                if (TextUtils.equals(document.tagGUIDs, tags)) {
                    finish();
                    return true;
                }
                document.tagGUIDs = tags;
                document.localChanged = 2;
                mDb.saveLocalDocument(document, true);
            } else {
                // Several documents: the picked tags are merged into each document's existing
                // '*'-separated tags, e.g. "a*b" plus {b, c} gives a set of a, b and c; documents
                // whose joined string comes out equal to the old one are skipped.
                for (WizDocument document : mSelectedDocuments) {
                    HashSet<String> selectedTags = SelectTagActivity.getSelectedTags(data);
                    HashSet<String> docTags = WizMisc.string2HashSet(document.tagGUIDs, '*');
                    docTags.addAll(selectedTags);
                    String tagGuids = WizMisc.hashSet2String(docTags, '*');
                    if (TextUtils.equals(document.tagGUIDs, tagGuids)) {
                        continue;
                    }
                    document.tagGUIDs = tagGuids;
                    document.localChanged = 2;
                    mDb.saveLocalDocument(document, true);
                }
            }
        } else if (EditTitleActivity.ACTIVITY_ID == requestCode) {
            String text = EditTitleActivity.getText(data);
            // Carriage returns and line feeds are removed so the title stays on one line; the save
            // happens only when the text differs from the current title.
            text = text.replaceAll("\r", "").replaceAll("\n", "");
            WizDocument document = mSelectedDocuments.get(0);
            if (!WizMisc.textEquals(text, document.title)) {
                document.title = text;
                document.localChanged = 2;
                mDb.saveLocalDocument(document, true);
            }
        } else if (SelectFolderActivity.ACTIVITY_ID == requestCode) {
            String folder = SelectFolderActivity.getSelectedFoleder(data);
            // A copy of the selection is passed because the background work runs after finish()
            // below, and a later long press clears and refills the shared list.
            onModifyFolder(mDb.getKbGuid(), folder, new ArrayList<>(mSelectedDocuments));
        } else if (SelectAllLocationActivity.ACTIVITY_ID == requestCode) {
            // The picked location may belong to another knowledge base, so both its guid and its
            // folder are read.
            String kbGuid = SelectLocationBaseActivity.getKbGuidFromIntent(data);
            String folder = SelectLocationBaseActivity.getLocationFromIntent(data);
            onModifyFolder(kbGuid, folder, new ArrayList<>(mSelectedDocuments));
        }
        finish();
        return true;
    }

    /**
     * Moves each document in the background, within the current knowledge base when the target
     * guid matches it and across knowledge bases otherwise; an exception stops the loop and is
     * logged to a file.
     */
    private void onModifyFolder(final String kbGuid, final String folder, final List<WizDocument> documents) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object params) throws Exception {
                for (WizDocument document : documents) {
                    if (TextUtils.equals(kbGuid, mDb.getKbGuid())) {
                        WizLocalMisc.onModifyFolderInSelfKb(mActivity, mDb, folder, document);
                    } else {
                        WizLocalMisc.onModifyFolderAcrossKb(mActivity, mDb, kbGuid, folder, document);
                    }
                }
                return null;
            }

            @Override
            public void onException(Object params, Exception e) {
                Logger.printExceptionToFile(e);
            }
        });
    }

    protected void initParams(Activity activity, ListView targetListView, WizDatabase db) {
        mDb = db;
        mActivity = activity;
        mTargetListView = targetListView;
    }

    /**
     * Both collections change together so the guid set always matches the list.
     */
    public void addSelectedDocumet(WizDocument document) {
        mSelectedDocuments.add(document);
        mSelectedDocumentIds.add(document.guid);
    }

    public void removeSelectedDocumet(WizDocument document) {
        mSelectedDocuments.remove(document);
        mSelectedDocumentIds.remove(document.guid);
    }

    public void clearSelectedDocumets() {
        mSelectedDocuments.clear();
        mSelectedDocumentIds.clear();
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getSelectedDocumentIds() {
        return mSelectedDocumentIds;
    }

    public List<WizDocument> getSelectedDocuments() {
        return mSelectedDocuments;
    }

    /**
     * Saves and replaces the status bar color, then builds the menu. Each item's id is the string
     * resource of its action, and the stick item keeps the id R.string.stick even when titled with
     * R.string.un_stick, so onActionItemClicked handles both with one case.
     */
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        setActionModeStatusBarColorResId(ResourceUtils.getColor(mActivity, R.attr.colorWizActionMode));
        mCurrentActionMode = mode;
        mMenu = menu;
        menu.add(Menu.NONE, R.string.del_current_document, 0, R.string.del_current_document).setIcon(R.drawable.icon_action_delete_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.add_to_desktop, 1, R.string.add_to_desktop).setIcon(R.drawable.icon_action_add_to_destop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (mSelectedDocuments.get(0).isStickied()) {
            menu.add(Menu.NONE, R.string.stick, 2, R.string.un_stick).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            menu.add(Menu.NONE, R.string.stick, 2, R.string.stick).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        menu.add(Menu.NONE, R.string.rename, 3, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Personal knowledge bases get a folder item and a tag item; others get only a group
        // folder item, so there is no item with order 5.
        if (mDb.isPersonalKb()) {
            menu.add(Menu.NONE, R.string.modify_document_folder, 4, R.string.modify_document_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(Menu.NONE, R.string.modify_document_tag, 5, R.string.modify_document_tag).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            menu.add(Menu.NONE, R.string.modify_kbgroup_document_folder, 4, R.string.modify_kbgroup_document_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        menu.add(Menu.NONE, R.string.copy_note, 6, R.string.copy_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        refreshDocumentBatchCount();
        refreshListViewAdapter();
        return true;
    }

    /**
     * Saves the current color before changing it so resetStatusBarColor can put it back.
     */
    private void setActionModeStatusBarColorResId(int colorResId) {
        mOldStatusBarColor = mActivity.getWindow().getStatusBarColor();
        mHasOldStatusBarColor = true;
        setStatusBarColorCore(colorResId);
    }

    private void setStatusBarColorCore(int colorResId) {
        mActivity.getWindow().setStatusBarColor(colorResId);
    }

    private void resetStatusBarColor() {
        if (mHasOldStatusBarColor) {
            setStatusBarColorCore(mOldStatusBarColor);
            mHasOldStatusBarColor = false;
        }
    }

    /**
     * Shows the selection count as the mode title, e.g. "3", and enables copy only for exactly one
     * document.
     */
    private void refreshDocumentBatchCount() {
        mCurrentActionMode.setTitle(String.valueOf(mSelectedDocuments.size()));
        mMenu.findItem(R.string.copy_note).setEnabled(mSelectedDocuments.size() == 1);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Delete ends the mode only from its completion callback, stick ends it when the background
     * work finishes, and add to desktop and copy end it at once; rename, tag and folder only open
     * another screen and leave the mode open. Always returns true to mark the click handled.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.string.del_current_document:
                WizLocalMisc.deleteDocuments(mActivity, mSelectedDocuments, mDb, new WizLocalMisc.OnDeleteDocumentCompleteListener() {
                    @Override
                    public void onDeleteDocumentComplete() {
                        finish();
                    }
                });
                break;
            case R.string.add_to_desktop:
                LauncherUtil.addDocuments2Desktop(mActivity, mSelectedDocuments, mDb.getKbGuid());
                finish();
                break;
            case R.string.stick:
                stickDocuments();
                break;
            case R.string.rename:
                // Rename uses the first selected document; viewNote enables index 3 only for a
                // single selection.
                WizDocument document = mSelectedDocuments.get(0);
                ActivityHelper.modifyDocumentName(mActivity, mDb, document.guid, document.title);
                break;
            case R.string.modify_document_tag:
                changeTags();
                break;
            case R.string.modify_document_folder:
                moveDocuments();
                break;
            case R.string.modify_kbgroup_document_folder:
                moveDocuments();
                break;
            case R.string.copy_note:
                copyNote();
                break;
        }
        return true;
    }

    /**
     * A single document passes its current tags to the picker; for several, null is passed, and
     * onActivityResult merges the result into each document's tags instead of replacing them.
     */
    private void changeTags() {
        if (mSelectedDocuments.size() == 1) {
            WizDocument document = mSelectedDocuments.get(0);
            ActivityHelper.modifyPersonalDocumentTag(mActivity, mDb, document.tagGUIDs);
        } else {
            ActivityHelper.modifyPersonalDocumentTag(mActivity, mDb, null);
        }
    }

    /**
     * A single document is passed to the folder picker, or null when several are selected.
     */
    private void moveDocuments() {
        if (mSelectedDocuments.size() == 1) {
            ActivityHelper.modifyDocumentFolder(mActivity, mDb, mSelectedDocuments.get(0));
        } else {
            ActivityHelper.modifyDocumentFolder(mActivity, mDb, null);
        }
    }

    private void stickDocuments() {
        // Snapshot of the selection for the background thread.
        final List<WizDocument> documents = new ArrayList<>(mSelectedDocuments);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object params) throws Exception {
                // Every document is checked before any change: if one is not editable nothing is
                // changed and the returned message lists the titles.
                List<WizDocument> noPermissionDocuments = new ArrayList<>();
                for (WizDocument document : documents) {
                    if (!mDb.canEditCurrentDocument(document.guid)) {
                        noPermissionDocuments.add(document);
                    }
                }
                if (!WizMisc.isEmptyArray(noPermissionDocuments)) {
                    StringBuilder noPermissionNoteNames = new StringBuilder();
                    for (WizDocument document : noPermissionDocuments) {
                        noPermissionNoteNames.append(document.title).append(",");
                    }
                    // Drops the trailing comma, e.g. "A,B," becomes "A,B"; the list is non-empty
                    // here, so a comma is always present.
                    noPermissionNoteNames.deleteCharAt(noPermissionNoteNames.length() - 1);
                    return mActivity.getString(R.string.batch_stick_no_permission, noPermissionNoteNames.toString());
                }
                // Each document's sticky flag is toggled on its own, then saved as a parameter
                // stamped with the current time and applied to the document record.
                for (WizDocument document : documents) {
                    WizParam param = new WizParam();
                    param.docGuid = document.guid;
                    param.name = "DOCUMENT_FLAGS";
                    param.localChanged = 1;
                    param.kbGuid = mDb.getKb().kbGuid;
                    param.version = System.currentTimeMillis();
                    if (document.isStickied()) {
                        document.unStick();
                    } else {
                        document.stick();
                    }
                    param.value = document.DOCUMENT_FLAGS;
                    mDb.saveParam(param);
                    mDb.updateDocumentFlags(param, true);
                }
                return mActivity.getString(R.string.modify_success);
            }

            @Override
            public void onEnd(Object params, String result) {
                ToastUtil.showShortToast(mActivity, result);
                finish();
            }
        });
    }

    private void copyNote() {
        // Only one document can be copied; uneditable documents show a tip and keep the mode open.
        if (mSelectedDocuments.size() != 1) {
            return;
        }
        WizDocument document = mSelectedDocuments.get(0);
        if (WizLocalMisc.showTipIfUneditable(mActivity, document, mDb, R.string.prompt_can_not_copy_note)) {
            return;
        }
        LaunchEditDocumentHelper.startCopy(mActivity, document, mDb.getKbGuid());
        finish();
    }

    public boolean isShowing() {
        return mCurrentActionMode != null;
    }

    /**
     * Called when the mode closes by any route; the reference is cleared first so isShowing is
     * false during the refresh. The selection itself is not cleared here; the next long press does
     * that.
     */
    public void onDestroyActionMode(ActionMode mode) {
        mCurrentActionMode = null;
        resetStatusBarColor();
        refreshListViewAdapter();
    }

    /**
     * Returns true when a mode was open and asked to close; onDestroyActionMode then runs.
     */
    public boolean finish() {
        if (mCurrentActionMode != null) {
            mCurrentActionMode.finish();
            return true;
        }
        return false;
    }

    /**
     * A ListView with headers or footers wraps its adapter in a HeaderViewListAdapter, so the
     * inner adapter is unwrapped before notifying it; other adapter types are left alone.
     */
    private void refreshListViewAdapter() {
        ListAdapter adapter = mTargetListView.getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        } else if (adapter instanceof HeaderViewListAdapter) {
            ListAdapter listAdapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter) listAdapter).notifyDataSetChanged();
            }
        }
    }
}
