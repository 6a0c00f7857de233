/*
 * Base fragment for an account home page that shows one knowledge base's documents, folders and
 * tags. When the view is created, init calls refreshAllData if isRefreshData allows it.
 * refreshAllData resolves mDb from the helper's user id and kb guid, sets the title, lets
 * subclasses refresh their views and data, and registers this fragment with nine event-center
 * listener types, which onDestroy removes. Context menus for the selected folder
 * (mSelectedLocation) or tag (mSelectedTag), and the options menu, add items whose ids are string
 * resource ids; onMenuItemSelected switches on those ids to run create, rename, delete, favorite,
 * offline and new-note actions. Subclasses supply the lists, the extra menu items and the source a
 * menu item came from.
 */
package cn.lormeza.note.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.lormeza.note.R;
import cn.lormeza.note.SearchResultActivity;
import cn.lormeza.note.SettingsActivity;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.LauncherUtil;
import cn.lormeza.note.sdk.WizDocumentsView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSync;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;

/**
 * 账户主页 - 文档
 */
public abstract class AccountHomeDocumentsBaseFragment extends AccountHomeBaseFragment implements
        WizEventsCenter.WizSyncEventsListener,
        WizEventsCenter.WizDatabaseEventsListener,
        WizEventsCenter.WizDocumentAbstractEventsListener,
        WizEventsCenter.WizObjectSyncStatusEventsListener,
        WizEventsCenter.WizAvatarListener,
        WizEventsCenter.WizReadStausChangedListener,
        WizEventsCenter.WizGroupInfoListener,
        WizEventsCenter.OnSortTypeChangedListener,
        WizEventsCenter.WizRemindItemShowListener
{

    /**
     * Where a new-note or favorite action started; fromTag and fromFolder choose the default tag
     * guid or folder location, and which favorite key is built.
     */
    public enum NewNoteSource {
        fromButton,
        fromTag,
        fromFolder
    }

    protected View mHomeView;
    /**
     * Set by refreshDb from WizSync.isSyncing for the database's user; stays false until refreshDb
     * has run.
     */
    protected boolean mSyncing = false;
    /**
     * Assigned only in refreshDb; almost every method here dereferences it, so refreshAllData must
     * have run before menus or actions are used.
     */
    protected WizDatabase mDb;
    /**
     * Nothing in this class assigns it; the tag menu and actions dereference it, and in group kbs
     * it also stands for the selected folder.
     */
    protected WizObject.WizTag mSelectedTag;
    protected WizObject.WizLocation mSelectedLocation;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the options menu for the new configuration.
        mHomeActivity.invalidateOptionsMenu();
    }

    @Override
    public boolean onBackPressed() {
        // An open action mode is closed first; only when none was finished does the parent handle
        // Back.
        return finishActionMode() || super.onBackPressed();
    }

    /**
     * Returns true when an action mode was open and has now been closed.
     */
    public abstract boolean finishActionMode();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    protected void init() {
        // When isRefreshData returns false, nothing here resolves mDb or registers listeners.
        if (isRefreshData()) {
            refreshAllData();
        }
    }

    @Override
    public void refreshAllData() {
        // refreshDb must come first because the title and the subclass refreshes all read mDb.
        refreshDb();
        refreshActionbarTitle();
        refreshViews();
        refreshData();
        // Runs on every refreshAllData call; removeListeners in onDestroy is the only place the
        // registrations are dropped.
        addListeners();
    }

    protected abstract void refreshViews();
    protected abstract void refreshData();
    protected abstract void refreshTagsData();

    protected void addListeners() {
        WizEventsCenter.addSyncListener(this);
        WizEventsCenter.addDatabaseListener(this);
        WizEventsCenter.addDocumentAbstractListener(this);
        WizEventsCenter.addObjectSyncStatusListener(this);
        WizEventsCenter.addAvatarListener(this);
        WizEventsCenter.addReadStausChangedListener(this);
        WizEventsCenter.addGroupInfoListener(this);
        WizEventsCenter.addOnSortTypeChangedListener(this);
        WizEventsCenter.addRemindItemShowListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters from the static event center so it stops calling back into this fragment
        // once it is destroyed.
        removeListeners();
        super.onDestroy();
    }

    private void removeListeners() {
        WizEventsCenter.removeSyncListener(this);
        WizEventsCenter.removeDatabaseListener(this);
        WizEventsCenter.removeDocumentAbstractListener(this);
        WizEventsCenter.removeObjectSyncStatusListener(this);
        WizEventsCenter.removeAvatarListener(this);
        WizEventsCenter.removeReadStausChangedListener(this);
        WizEventsCenter.removeGroupInfoListener(this);
        WizEventsCenter.removeOnSortTypeChangedListener(this);
        WizEventsCenter.removeRemindItemShowListener(this);

    }

    protected void refreshActionbarTitle() {
        String title = mDb.getKbName();
        // A null kb name leaves the current title as it was.
        if (title == null)
            return;
        mHomeActivity.setTitle(title);
    }

    private void refreshDb() {
        String kb = mHelper.getKbGuid();
        // The handle is chosen by the helper's current user and kb guid, and the syncing flag is
        // read for that same user.
        mDb = WizDatabase.getDb(mHomeActivity, mHelper.getUserId_2(), kb);
        mSyncing = WizSync.isSyncing(mDb.getUserId());
    }

    /**
     * The header shows the folder name; each item's id is its title string resource, which
     * onMenuItemSelected switches on, and the favorite item becomes add or delete depending on
     * isFavorite.
     */
    protected void addFolderContextMenuItem(ContextMenu menu, final ContextMenu.ContextMenuInfo menuInfo) {
        WizLocalMisc.setWizContextMenuHeaderView(mHomeActivity, menu, mSelectedLocation.getName());

        if (isFavorite(ContextType.FOLDER)) {
            addMenu(menu, R.id.folders_page_list, R.string.action_delete_favorite);
        } else {
            addMenu(menu, R.id.tags_page_list, R.string.action_add_favorite);
        }
        addMenu(menu, R.id.folders_page_list, R.string.rename_folder);

        // The subclass decides which offline-reading item, if any, to add for this folder.
        showOfflineSyncMenu(R.id.folders_page_list, menuInfo, menu);

        addMenu(menu, R.id.folders_page_list, R.string.new_sub_folder);
        addMenu(menu, R.id.folders_page_list, R.string.delete_current_folder);
        addMenu(menu, R.id.folders_page_list, R.string.action_new_note);
        addMenu(menu, R.id.folders_page_list, R.string.action_new_photo_note);
        addMenu(menu, R.id.folders_page_list, R.string.add_to_desktop_location);
    }



    /**
     * Personal kbs get tag rename, sub-tag and delete items; group kbs treat tags as folders, with
     * group folder wording and an offline option; the new-note and desktop items are appended in
     * both cases.
     */
    protected void addTagContextMenuItem(ContextMenu menu, final ContextMenu.ContextMenuInfo menuInfo) {
        WizLocalMisc.setWizContextMenuHeaderView(mHomeActivity, menu, mSelectedTag.name);

        if (mDb.isPersonalKb()) {
            if (isFavorite(ContextType.TAG)) {
                addMenu(menu, R.id.folders_page_list, R.string.action_delete_favorite);
            } else {
                addMenu(menu, R.id.tags_page_list, R.string.action_add_favorite);
            }

            addMenu(menu, R.id.tags_page_list, R.string.modify_tag_name);
            addMenu(menu, R.id.tags_page_list, R.string.new_sub_tag);
            addMenu(menu, R.id.tags_page_list, R.string.del_tag);
        } else {
            if (isFavorite(ContextType.TAG)) {
                addMenu(menu, R.id.folders_page_list, R.string.action_delete_favorite);
            } else {
                addMenu(menu, R.id.tags_page_list, R.string.action_add_favorite);
            }

            addMenu(menu, R.id.tags_page_list, R.string.modify_kbgroup_folder_name);

            showOfflineSyncMenu(R.id.tags_page_list, menuInfo, menu);

            addMenu(menu, R.id.tags_page_list, R.string.new_kbgroup_sub_folder);
            addMenu(menu, R.id.tags_page_list, R.string.delete_kbgroup_folder);
        }
        addMenu(menu, R.id.tags_page_list, R.string.action_new_note);
        addMenu(menu, R.id.tags_page_list, R.string.action_new_photo_note);
        addMenu(menu, R.id.tags_page_list, R.string.add_to_desktop_tag);
    }

    /**
     * Builds the same key format used by addFavoriteFolder and deleteFavoriteFolder; for example,
     * kb guid "k1" and tag guid "t1" give "/Type=tag /KbGUID=k1 /TagGUID=t1". In a group kb only
     * tags are looked up, in the database for the same user with an empty kb guid, so a folder
     * there always yields false.
     */
    public boolean isFavorite(ContextType type) {
        boolean result = false;
        if (mDb.isPersonalKb()) {// Personal
            if (type == ContextType.FOLDER) {
                String location = "/Type=folder /Location=" + mSelectedLocation.getLocation();
                result =  mDb.favoriteExists(location);
            } else if (type == ContextType.TAG) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                result =  mDb.favoriteExists(tag);
            }
        } else {// Group
            if (type == ContextType.TAG) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                return WizDatabase.getDb(getActivity(), mDb.getUserId(), "").favoriteExists(tag);
            }
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sync and search always appear as action icons; their ids equal their title resources,
        // matching the cases in onMenuItemSelected.
        menu.add(Menu.NONE, R.string.action_sync, Menu.NONE, R.string.action_sync).setIcon(R.drawable.ic_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.string.action_search, Menu.NONE, R.string.action_search).setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Subclass-specific items are added before the parent's items.
        addOptionsMenuDiff(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected abstract void addOptionsMenuDiff(Menu menu);

    /**
     * Id and title are the same string resource; with order Menu.NONE, items appear in the order
     * they are added.
     */
    protected void addMenu(ContextMenu menu, int groupId, int resMenuItem) {
        menu.add(groupId, resMenuItem, Menu.NONE, resMenuItem);
    }

    /**
     * Cases either call a helper and break, or return that helper's result; every path, including
     * an id that matches no case, returns true.
     */
    protected boolean onMenuItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.string.action_view_option: {
                WizDialogHelper.showCustomNoteListDialog(getActivity());
                break;
            }
            case R.string.action_sync:
                // Starts a manual sync for the helper's current user rather than for mDb's user.
                WizSync.syncManually(mHelper.getUserId_2());
                break;
            case R.string.action_search:
                searchDocuments();
                break;
            case R.string.action_settings:
                SettingsActivity.start(mHomeActivity);
                break;
            case R.string.action_new_root_folder:
                newRootFolder();
                break;
            case R.string.action_new_kbgroup_root_folder:
                newGroupRootFolder();
                break;
            case R.string.action_new_root_tag:
                newRootTag();
                break;
            case R.string.new_sub_folder:
                newSubFolder();
                break;
            case R.string.new_kbgroup_sub_folder:
                return newGroupSubFolder();
            case R.string.sort:
                sortList();
                break;
            case R.string.rename_folder:
                renameFolder();
                break;
            case R.string.delete_current_folder:
                deleteCurrentFolder();
                break;
            case R.string.delete_kbgroup_folder:
                return deleteGroupFolder();
            case R.string.new_sub_tag:
                newSubTag();
                break;
            case R.string.del_tag:
                delTag();
                break;
            case R.string.modify_tag_name:
                modifyTagName();
                break;
            case R.string.modify_kbgroup_folder_name:
                modifyGroupFolderName();
                break;
            case R.string.action_new_photo_note:
                newPhotoNote(item);
                break;
            case R.string.action_add_favorite:
                // The toast appears only when the favorite store reports success.
                if (addFavoriteFolder(item)) {
                    ToastUtil.showShortToast(getActivity(), R.string.favorite_add_tip);
                }
                break;
            case R.string.action_delete_favorite:
                if (deleteFavoriteFolder(item)) {
                    ToastUtil.showShortToast(getActivity(), R.string.favorite_delete_tip);
                }
                break;
            case R.string.action_new_note:
                newNote(item);
                break;
            case R.string.enable_offline_reading:
                return enableOfflineReading();
            case R.string.disable_offline_reading:
                return disableOfflineReading();
            case R.string.add_to_desktop_location:
                // The launcher shortcut uses mDb's kb guid from getKbGuidForFab.
                LauncherUtil.addLocation2Desktop(mHomeActivity, getKbGuidForFab(), mSelectedLocation);
                break;
            case R.string.add_to_desktop_tag:
                LauncherUtil.addTag2Desktop(mHomeActivity, getKbGuidForFab(), mSelectedTag);
                break;
        }
        return true;
    }

    /**
     * The subclass resolves the source without tips. Personal kbs add a folder or tag key to mDb;
     * group kbs add only tag keys, to the same user's database opened with an empty kb guid,
     * matching isFavorite. A fromButton source, or a folder in a group kb, returns false, so no
     * toast is shown.
     */
    private boolean addFavoriteFolder(final MenuItem item) {
        NewNoteSource source = getNewNoteSource(false, item);
        if (mDb.isPersonalKb()) {// Personal
            if (source == NewNoteSource.fromFolder) {
                String location = "/Type=folder /Location=" + mSelectedLocation.getLocation();
                return mDb.localAddFavorite(location);
            } else if (source == NewNoteSource.fromTag) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                return mDb.localAddFavorite(tag);
            }
        } else {// Group
            if (source == NewNoteSource.fromTag) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                return WizDatabase.getDb(getActivity(), mDb.getUserId(), "").localAddFavorite(tag);
            }
        }
        return false;
    }

    /**
     * Mirrors addFavoriteFolder with identical keys and databases, so a favorite added there can
     * be removed here.
     */
    private boolean deleteFavoriteFolder(final MenuItem item) {
        NewNoteSource source = getNewNoteSource(false, item);
        if (mDb.isPersonalKb()) {// Personal
            if (source == NewNoteSource.fromFolder) {
                String location = "/Type=folder /Location=" + mSelectedLocation.getLocation();
                return mDb.localDeleteFavorite(location);
            } else if (source == NewNoteSource.fromTag) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                return mDb.localDeleteFavorite(tag);
            }
        } else {// Group
            if (source == NewNoteSource.fromTag) {
                String tag = "/Type=tag /KbGUID=" + mDb.getKbGuid() + " /TagGUID=" + mSelectedTag.guid;
                return WizDatabase.getDb(getActivity(), mDb.getUserId(), "").localDeleteFavorite(tag);
            }
        }
        return false;
    }

    private void newPhotoNote(final MenuItem item) {
        startEditNoteActivity(LaunchEditDocumentHelper.LaunchType.Camera, getNewNoteSource(false, item), false, null);
    }

    /**
     * Users who are not authors of mDb get a no-permission toast and nothing is launched. When
     * showPageList is set, the passed source is replaced by the subclass's answer with tips
     * enabled.
     */
    public void startEditNoteActivity(LaunchEditDocumentHelper.LaunchType type, NewNoteSource source, boolean showPageList, WizObject.WizTemplate2 template) {
        if (!mDb.isAuthor()) {
            ToastUtil.showShortToastFormatWithStrResIds(mHomeActivity, R.string.no_permission, R.string.new_note);
            return;
        }
        if (showPageList) {
            source = getNewNoteSource(true, null);
        }
        // Only the matching source fills a default: fromFolder with location "/Notes/" gives
        // defaultTagGuid "" and defaultLocation "/Notes/", while fromButton leaves both empty.
        String defaultTagGuid = source == NewNoteSource.fromTag && mSelectedTag != null ? mSelectedTag.guid : "";
        String defaultLocation = source == NewNoteSource.fromFolder ? (mSelectedLocation != null ? mSelectedLocation.getLocation() : "") : "";
        // A template takes priority, and the launch type is then ignored.
        if (template != null) {
            LaunchEditDocumentHelper.startTemplate(mHomeActivity, mHelper.getKbGuid(), defaultTagGuid, defaultLocation, template);
        } else {
            LaunchEditDocumentHelper.startNormal(mHomeActivity, mHelper.getKbGuid(), defaultTagGuid, defaultLocation, type);
        }
    }

    private void newNote(final MenuItem item) {
        startEditNoteActivity(LaunchEditDocumentHelper.LaunchType.Text, getNewNoteSource(false, item), false, null);
    }

    private boolean disableOfflineReading() {

        // Personal kbs act on the selected folder's location and reload the folder list; group kbs
        // act on the selected tag and reload the tags.
        if (mDb.isPersonalKb()) {// Personal
            mDb.cancelOfflineLocationIfRoot(mSelectedLocation.getLocation());
            refreshFoldersData();
        } else {// Group
            // A group tag with an empty guid is the default folder and is refused with a toast;
            // the method still returns true.
            if (TextUtils.isEmpty(mSelectedTag.guid)) {
                ToastUtil.showShortToast(mHomeActivity, R.string.prompt_can_not_delete_default_dir);
                return true;
            }
            mDb.cancelOfflineTagIfRoot(mSelectedTag.guid);
            refreshTagsData();
        }
        return true;
    }

    private boolean enableOfflineReading() {

        if (mDb.isPersonalKb()) {// Personal
            mDb.setOfflineLocationIfRoot(mSelectedLocation.getLocation());
            refreshFoldersData();
        } else {// Group
            if (TextUtils.isEmpty(mSelectedTag.guid)) {
                ToastUtil.showShortToast(mHomeActivity, R.string.prompt_can_not_delete_default_dir);
                return true;
            }
            mDb.setOfflineTagIfRoot(mSelectedTag.guid);
            refreshTagsData();
        }
        // Runs after either branch completes, but not after the default-folder refusal above
        // returns.
        WizMedalUtil.getNewMedal(26, true);
        return true;
    }

    private void modifyTagName() {
        WizLocalMisc.updateTag(mHomeActivity, mDb, mSelectedTag);
    }

    private void delTag() {
        WizLocalMisc.deleteTag(mHomeActivity, mDb, mSelectedTag);
    }

    private void newSubTag() {
        WizLocalMisc.createTag(mHomeActivity, mDb, mSelectedTag);
    }

    private void modifyGroupFolderName() {
        WizLocalMisc.updateGroupLocation(mHomeActivity, mDb, mSelectedTag);
    }

    private boolean deleteGroupFolder() {
        // The default group folder, whose tag guid is empty, cannot be deleted; the toast is shown
        // and the event still counts as handled.
        if (TextUtils.isEmpty(mSelectedTag.guid)) {
            ToastUtil.showShortToast(mHomeActivity, R.string.prompt_can_not_delete_default_dir);
            return true;
        }
        WizLocalMisc.deleteGroupLocation(mHomeActivity, mDb, mSelectedTag);
        return true;
    }

    private void deleteCurrentFolder() {
        WizLocalMisc.deleteLocation(mHomeActivity, mDb, mSelectedLocation);
    }

    private boolean newGroupSubFolder() {
        // A sub-folder cannot be created under the default group folder; the same toast resource
        // as the delete refusal is shown.
        if (TextUtils.isEmpty(mSelectedTag.guid)) {
            ToastUtil.showShortToast(mHomeActivity, R.string.prompt_can_not_delete_default_dir);
            return true;
        }
        WizLocalMisc.createGroupLocation(mHomeActivity, mDb, mSelectedTag);
        return true;
    }

    private void newSubFolder() {
        WizLocalMisc.createLocation(mHomeActivity, mDb, mSelectedLocation);
    }

    private void newRootTag() {
        // A null parent makes this a root tag; the root-folder helpers below pass null for the
        // same reason.
        WizLocalMisc.createTag(mHomeActivity, mDb, null);
    }

    private void newGroupRootFolder() {
        WizLocalMisc.createGroupLocation(mHomeActivity, mDb, null);
    }

    private void newRootFolder() {
        WizLocalMisc.createLocation(mHomeActivity, mDb, null);
    }

    private void searchDocuments() {
        SearchResultActivity.start(mHomeActivity, mHelper.getKbGuid(), "");
    }

    private void sortList() {
        WizDialogHelper.showSortByDialog(getActivity());
    }

    protected abstract NewNoteSource getNewNoteSource(boolean showTips, final MenuItem item);

    /**
     * Opens a text dialog prefilled with the folder name, with the cursor placed at its end. On
     * confirm, an empty trimmed name returns before dialog.dismiss. Personal kbs reject a name
     * already used under the same parent, then rename and request a document sync; group kbs
     * rename the selected tag and save it with modifyTag.
     */
    private void renameFolder() {
        final View view = View.inflate(mHomeActivity, R.layout.dialog_enter_text, null);
        final EditText et = (EditText) view.findViewById(R.id.dialog_name_editText);
        et.setText(mSelectedLocation.getName());
        et.setSelection(mSelectedLocation.getName().length());

        WizDialogHelper.createAlertDialogBySoftInputWindow(mHomeActivity, R.string.folder, view, et,
                new WizDialogHelper.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the same EditText as et, found again through the inflated view.
                        String name = ((EditText) view.findViewById(R.id.dialog_name_editText)).getText().toString()
                                .trim();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        if (mDb.isPersonalKb()) {
                            WizObject.WizLocation location = mSelectedLocation;
                            if (location == null) {
                                return;
                            }
                            WizDatabase db = mDb;
                            try {
                                // Builds the sibling path from the old folder's parent and the new
                                // name, so only a clash at the same level is rejected.
                                if (db.locationExistsLocal(WizDatabase.makeLocation(location.getParent(), name))) {
                                    // 检查是否有相同的名字
                                    ToastUtil
                                            .showShortToast(getActivity(), R.string.prompt_already_exist, name);
                                    return;
                                }
                                db.renamePersonalFolder(location.getLocation(), name);
                                WizSync.syncDocument(mDb.getUserId(), "");
                            } catch (Exception e) {
                                // Exceptions are logged and shown to the user.
                                Logger.printExceptionToFile(mHomeActivity, e);
                                ToastUtil.showShortToast(mHomeActivity, e.toString());
                                return;
                            }
                        } else {
                            WizObject.WizTag tag = mSelectedTag;
                            if (tag == null) {
                                return;
                            }
                            // Changes the shared mSelectedTag object in place before saving it.
                            tag.name = name;
                            mDb.modifyTag(tag, true);
                        }
                        dialog.dismiss();
                    }
                }, new WizDialogHelper.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // Re-sorts the subclass's recent-note list with the new sort type.
        WizDocumentsView.onSortTypeChanged(mHomeActivity, getRecentNoteList(), sortType);
    }

    protected abstract ListView getRecentNoteList();

    protected void invalidateOptionsMenu(){
        mHomeActivity.invalidateOptionsMenu();
    }

    public String getKbGuidForFab() {
        // Comes from mDb rather than the helper, so it matches whatever database refreshDb last
        // resolved.
        return mDb.getKbGuid();
    }

    /**
     * Tells isFavorite whether to build a folder key or a tag key.
     */
    public enum ContextType {
        FOLDER,
        TAG
    }

    protected abstract void refreshFoldersData();

    /**
     * Adds an enable or disable offline-reading item to the given group, based on the menu info.
     */
    protected abstract void showOfflineSyncMenu(int groupId, final ContextMenu.ContextMenuInfo menuInfo, ContextMenu menu);
}
