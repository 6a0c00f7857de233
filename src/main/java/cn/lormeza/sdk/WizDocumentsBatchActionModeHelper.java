/*
 * Runs a multi-select action mode over a ListView of notes. A long press on a document row seeds
 * the selection with that document and starts the mode through an activity-specific runnable.
 * After that, taps and long presses toggle the row's checkbox and add or remove the document.
 * While the mode is open the menu offers delete, add to desktop, rename and folder or tag changes;
 * picker activities report back through onActivityResult, which applies the change to the
 * selection and ends the mode. A non-null mCurrentActionMode is what marks the mode as showing,
 * and entering or leaving the mode refreshes the adapter and toggles fast scrolling.
 */
package cn.lormeza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormeza.note.EditTitleActivity;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SelectTagActivity;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.ui.WizDbAdapter;
import cn.lormeza.sdk.util.WizMisc;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WizDocumentsBatchActionModeHelper implements ActionMode.Callback {

    /**
     * Selected documents in selection order, kept in step with mSelectedDocumentIds by the add,
     * remove and clear methods; rename and tag editing act on index 0 only.
     */
    private List<WizDocument> mSelectedDocuments = new ArrayList<WizDocument>();

    /**
     * Guid mirror of the selection, returned live by getSelectedDocumentIds; as a set it holds
     * each guid once even if the list gets the same document twice.
     */
    private Set<String> mSelectedDocumentIds = new HashSet<String>();

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, which is what isShowing
     * reports.
     */
    private ActionMode mCurrentActionMode;

    private WizDatabase mDb;

    private Activity mActivity;

    private ListView mTargetListView;

    /**
     * Set in onCreateActionMode; onItemClick reads items by index, so it is only touched while the
     * mode is showing.
     */
    private Menu mMenu;

    /**
     * The two constructors differ only in which activity type's startActionMode the long-click
     * runnable calls.
     */
    public WizDocumentsBatchActionModeHelper(final SherlockActivity targetActivity,
            ListView targetListView, WizDatabase db) {
        initParams(targetActivity, targetListView, db);
        initBatchActionModeListView(targetListView, new Runnable() {

            @Override
            public void run() {
                targetActivity.startActionMode(WizDocumentsBatchActionModeHelper.this);
            }
        });
    }

    public WizDocumentsBatchActionModeHelper(final SherlockFragmentActivity targetActivity,
            ListView targetListView, WizDatabase db) {
        initParams(targetActivity, targetListView, db);
        initBatchActionModeListView(targetListView, new Runnable() {

            @Override
            public void run() {
                targetActivity.startActionMode(WizDocumentsBatchActionModeHelper.this);
            }
        });
    }

    private void initBatchActionModeListView(final ListView targetListView, final Runnable longClickRunnable) {
        targetListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
                final boolean hasConsumed = true;
                // Inside batch mode a long press behaves like a tap and toggles the row's
                // selection.
                if (isShowing()) {
                    onItemClick(view, R.id.note_item_selected, position);
                } else {
                    ListAdapter adapter = targetListView.getAdapter();
                    Object item = adapter.getItem(position);
                    // Rows whose item is not a WizDocument return false, leaving the long press
                    // unconsumed.
                    if (item instanceof WizDocument) {
                        final WizDocument document = (WizDocument) item;
                        // The selection is seeded before the mode starts, so onCreateActionMode
                        // already sees one document and the smart-bar counter shows 1.
                        clearSelectedDocumets();
                        addSelectedDocumet(document);
                        longClickRunnable.run();
                    } else {
                        return false;
                    }
                }
                return hasConsumed;
            }

        });
    }

    /**
     * noteItemSelected is the id of the row's checkbox view; outside batch mode the tap opens the
     * note instead of toggling it.
     */
    public void onItemClick(View view, int noteItemSelected, int position) {
        ListAdapter listAdapter = mTargetListView.getAdapter();
        Object item = listAdapter.getItem(position);
        if (item == null || !(item instanceof WizDocument)) {
            return;
        }
        WizDocument document = (WizDocument) item;
        // The tap is ignored when the document can no longer be found by guid in the database; the
        // selection still stores the adapter's object, not this copy.
        WizDocument doc = mDb.getDocumentByGuid(document.guid);
        if (doc == null) {
            return;
        }
        if (isShowing()) {
            CheckBox checkBox = (CheckBox) view.findViewById(noteItemSelected);
            // The checkbox is flipped first and its new state decides whether the document is
            // added or removed.
            checkBox.setChecked(!checkBox.isChecked());
            if (checkBox.isChecked()) {
                addSelectedDocumet(document);
            } else {
                removeSelectedDocumet(document);
            }

            // Example: going from 1 to 2 selected disables rename (index 2) and, in a personal kb,
            // tag editing (index 4); dropping back to 1 re-enables them; reaching 0 ends the mode.
            int selectedDocumentsSze = mSelectedDocuments.size();
            if (selectedDocumentsSze > 1) {
                mMenu.getItem(2).setEnabled(false);

                // Index 4 exists only in the personal-kb menu, hence the guard.
                if (mDb.isPersonalKb()) {
                    mMenu.getItem(4).setEnabled(false);
                }

                if (WizLogger.hasSmartBar(mActivity)) {
                    refreshDocumentBatchCountForMx();
                }
            } else if (selectedDocumentsSze == 1) {
                mMenu.getItem(2).setEnabled(true);

                if (mDb.isPersonalKb()) {
                    mMenu.getItem(4).setEnabled(true);
                }

                if (WizLogger.hasSmartBar(mActivity)) {
                    refreshDocumentBatchCountForMx();
                }
            } else {
                // Deselecting the last document closes the mode, which runs onDestroyActionMode.
                finish();
            }
        } else {
            final WizDbAdapter.WizListAdapter adapter;
            // A list with header or footer views is wrapped in HeaderViewListAdapter, so it is
            // unwrapped to reach the document list.
            if (listAdapter instanceof HeaderViewListAdapter) {
                adapter = (WizDbAdapter.WizListAdapter) ((HeaderViewListAdapter) listAdapter)
                        .getWrappedAdapter();
            } else {
                adapter = (WizDbAdapter.WizListAdapter) listAdapter;
            }
            // 得到完整的笔记列表
            ArrayList<WizDocument> documents = adapter.getDocuments();
            // The viewer gets the tapped document's guid plus the guids of every document in the
            // list.
            WizLocalMisc.startViewNoteActivity(mActivity, mDb.getKbGuid(), document.guid,
                    WizMisc.getDocumentsGuid(documents));
        }

    }

    /**
     * Returns true only for an OK result from the folder, tag or title picker; a cancelled result
     * returns false and leaves the mode open.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SelectFolderActivity.ACTIVITY_ID) {
            final boolean hasConsumed = true;
            if (resultCode == Activity.RESULT_OK) {
                String dir = SelectFolderActivity.getSelectedFoleder(data);
                // The chosen folder is applied to every selected document before the mode ends.
                WizLocalMisc.onModifyDocumentsFolder(activity, getSelectedDocuments(), dir, mDb);
                finish();
                return hasConsumed;
            }
        } else if (requestCode == SelectTagActivity.ACTIVITY_ID) {
            final boolean hasConsumed = true;
            if (resultCode == Activity.RESULT_OK) {
                HashSet<String> newTags = SelectTagActivity.getSelectedTags(data);
                // The chosen tag set is applied to the whole selection, then the mode ends.
                WizLocalMisc.onModifyGroupDocumentsLocation(activity, getSelectedDocuments(), newTags, mDb);
                finish();
                return hasConsumed;
            }
        } else if (EditTitleActivity.ACTIVITY_ID == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String text = EditTitleActivity.getText(data);
                text = text.replaceAll("\r", ""); // 去掉回车
                text = text.replaceAll("\n", ""); // 去掉换行符
                // Rename is only enabled with exactly one selection, so index 0 is the document
                // being renamed.
                WizDocument document = getSelectedDocuments().get(0);
                // The document is saved, with localChanged set to 2, only when the cleaned title
                // differs from the current one.
                if (!WizMisc.textEquals(text, document.title)) {
                    document.title = text;
                    document.localChanged = 2;
                    mDb.saveLocalDocument(document, true);
                }
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before any click handling, since onItemClick and the menu code read mDb, mActivity
     * and mTargetListView.
     */
    protected void initParams(Activity targetActivity, ListView targetListView, WizDatabase db) {
        mDb = db;
        mActivity = targetActivity;
        mTargetListView = targetListView;
    }

    /**
     * The list keeps duplicates while the set does not, so both stay consistent only if a document
     * is added once.
     */
    public void addSelectedDocumet(WizDocument document) {
        mSelectedDocuments.add(document);
        mSelectedDocumentIds.add(document.guid);
    }

    public void removeSelectedDocumet(WizDocument document) {
        // List.remove drops the first entry equal to the document, and the guid leaves the set.
        mSelectedDocuments.remove(document);
        mSelectedDocumentIds.remove(document.guid);
    }

    public void clearSelectedDocumets() {
        mSelectedDocuments.clear();
        mSelectedDocumentIds.clear();
    }

    /**
     * Returns the live set, so later selection changes show through it.
     */
    public Set<String> getSelectedDocumentIds() {
        return mSelectedDocumentIds;
    }

    public List<WizDocument> getSelectedDocuments() {
        return mSelectedDocuments;
    }

    /**
     * The order values 0 to 4 fix the menu indices that onItemClick enables and disables; the
     * smart-bar branch differs only in icons and the counter view.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mCurrentActionMode = mode;
        mMenu = menu;

        if (WizLogger.hasSmartBar(mActivity)) {
            menu.add(Menu.NONE, R.string.del_current_document, 0, R.string.del_current_document)
                    .setIcon(R.drawable.icon_action_delete_note_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, R.string.add_to_destop, 1, R.string.add_to_destop)
                    .setIcon(R.drawable.icon_action_add_to_destop_mx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, R.string.rename, 2, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            if (mDb.isPersonalKb()) {
                menu.add(Menu.NONE, R.string.modify_document_folder, 3, R.string.modify_document_folder).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menu.add(Menu.NONE, R.string.modify_document_tag, 4, R.string.modify_document_tag).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            } else {
                menu.add(Menu.NONE, R.string.modify_kbgroup_document_folder, 3, R.string.modify_kbgroup_document_folder)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }

            // 设置文档批量操作计数器
            mode.setCustomView(View.inflate(mActivity, R.layout.actionbar_header_documents_batch, null));
            // The custom view is inflated just above because the counter refresh reads its
            // TextView from it.
            refreshDocumentBatchCountForMx();
        } else {
            menu.add(Menu.NONE, R.string.del_current_document, 0, R.string.del_current_document)
                    .setIcon(R.drawable.icon_action_delete_note_dark_gray)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, R.string.add_to_destop, 1, R.string.add_to_destop)
                    .setIcon(R.drawable.icon_action_add_to_destop_dark_gray)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, R.string.rename, 2, R.string.rename)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            if (mDb.isPersonalKb()) {
                menu.add(Menu.NONE, R.string.modify_document_folder, 3, R.string.modify_document_folder)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                menu.add(Menu.NONE, R.string.modify_document_tag, 4, R.string.modify_document_tag)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            } else {
                menu.add(Menu.NONE, R.string.modify_kbgroup_document_folder, 3, R.string.modify_kbgroup_document_folder)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }
        }

        // 批量操作期间禁用快速滚动
        mTargetListView.setFastScrollEnabled(false);
        
        // Redraws the rows so they reflect batch mode.
        refreshListViewAdapter();
        
        return true;
    }

    /**
     * Only valid after the smart-bar custom view has been set in onCreateActionMode.
     */
    private void refreshDocumentBatchCountForMx() {
        TextView documentBatchCount = (TextView) mCurrentActionMode.getCustomView().findViewById(R.id.documents_batch_count);
        documentBatchCount.setText(String.valueOf(mSelectedDocuments.size()));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode the menu was not changed.
        return false;
    }

    /**
     * Always returns true. Delete ends the mode only from its completion callback; folder, tag and
     * rename open pickers, and onActivityResult ends the mode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.string.del_current_document: {
            WizLocalMisc.deleteDocuments(mActivity, mSelectedDocuments, mDb, new WizLocalMisc.OnDeleteDocumentCompleteListener() {

                @Override
                public void onDeleteDocumentComplete() {
                    finish();
                }
            });
            break;
        }

        case R.string.add_to_destop: {
            WizLocalMisc.addDocuments2Desktop(mActivity, mSelectedDocuments, mDb.getKbGuid());
            finish();
            break;
        }

        case R.string.modify_document_tag: {
            // FIXME: 批量修改了标签，先取第 0 个
            WizDocument document = mSelectedDocuments.get(0);
            WizLocalMisc.modifyDocumentTag(mActivity, mDb, null, document.tagGUIDs);
            break;
        }

        case R.string.modify_document_folder: {
            // A single selection passes its guid; a larger selection passes an empty string.
            String documentGUID = "";
            if (mSelectedDocuments.size() == 1) {
                documentGUID = mSelectedDocuments.get(0).guid;
            } else {
                documentGUID = "";
            }
            WizLocalMisc.modifyDocumentFolder(mActivity, mDb, documentGUID);
            break;
        }

        case R.string.modify_kbgroup_document_folder: {
            if (mSelectedDocuments.size() == 1) {
                WizDocument document = mSelectedDocuments.get(0);
                WizLocalMisc.modifyGroupDocumentFolder2(mActivity, mDb, document.guid);
            } else {
                // With more than one selection no guid is passed, only null.
                WizLocalMisc.modifyGroupDocumentFolder2(mActivity, mDb, null);
            }
            break;
        }

        case R.string.rename: {
            WizDocument document = mSelectedDocuments.get(0);
            WizLocalMisc.modifyDocumentName(mActivity, mDb, document.guid, document.title);
            break;
        }

        default:
            break;
        }

        return true;
    }

    /**
     * True from onCreateActionMode until onDestroyActionMode clears the field.
     */
    public boolean isShowing() {
        return mCurrentActionMode != null;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared before the refresh so the rows redraw with isShowing already false.
        mCurrentActionMode = null;
        refreshListViewAdapter();
        
        // 退出批量操作后恢复快速滚动
        mTargetListView.setFastScrollEnabled(true);
    }

    /**
     * Does nothing when no mode is active; otherwise the action mode's finish leads to
     * onDestroyActionMode.
     */
    public void finish() {
        if (mCurrentActionMode != null) {
            mCurrentActionMode.finish();
        }
    }

    /**
     * Notifies a BaseAdapter directly, or one wrapped in a HeaderViewListAdapter; any other
     * adapter type is left alone.
     */
    private void refreshListViewAdapter() {
        ListAdapter adapter = mTargetListView.getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        } else if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();

            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

}
