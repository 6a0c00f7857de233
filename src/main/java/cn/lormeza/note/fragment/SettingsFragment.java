/*
 * Builds the app's settings screen from a preference XML resource, registers this fragment as
 * click or change listener on each preference it looks up, and fills their summaries from stored
 * system settings. A click either opens another activity or shows a dialog that writes a setting
 * and redraws the matching summary; for activities started with this fragment, onActivityResult
 * refreshes summaries on return. Two background flows share fields with the dialogs: the
 * cache-size computation fills mSDCardCacheSize, which the clear-cache seek bar scales, and the
 * data move to another storage volume reads the index picked in the storage dialog. Several
 * completion callbacks check isDestroy before touching the screen, because they can finish after
 * the fragment has been detached.
 */
package cn.lormeza.note.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lormeza.custom.seekbar.CustomSeekBar;
import cn.lormeza.note.ChooseDefaultTemplateActivity;
import cn.lormeza.note.MessagesSettingsActivity;
import cn.lormeza.note.NotificationSettingsActivity;
import cn.lormeza.note.OfflineSettingsActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SelectFolderActivity;
import cn.lormeza.note.SettingFloatActionButtonActivity;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizResources;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizClearSDCardCacheData;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.db.WizGlobalDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.StorageUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizTemplateUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the one listener for all its preferences, so both callbacks pick the action by comparing
 * the incoming preference against the cached fields by identity; a preference whose field was
 * never set falls through to the default branch.
 */
public class SettingsFragment extends WizBasePreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Storage roots from StorageUtil, the primary one included; its order defines the row
     * positions in the storage dialog and the index kept in mCurrentExternalStorageIndex, so the
     * list must stay the same between showing the dialog and running the move.
     */
    private List<String> mStorageList;
    private Preference mSystemSetDefaultDirectory;
    private Preference mSystemSetUseExternalStorage;
    private Preference mSystemSetClearSDCardCache;
    private Preference mSystemSettMessages;
    private Preference mPersonalDownLoadDataWay;
    private Preference mGroupDownLoadDataWay;
    private Preference mUploadImageQuality;
    private Preference mSystemSetDefaultPage;
    private Preference mSystemSetFAB;
    private Preference mSystemNotification;
    private Preference mDefaultTemplate;
    private Preference mSystemEditNoteFontSize;
    private Preference mSystemEditNoteLineSpacing;

    private CheckBoxPreference mAutoAdaptToPhoneScreenCheckBox;

    /** 当前选择的外部存储的下标 */
    private int mCurrentExternalStorageIndex;

    /**
     * 获取缓存的SDCard文件的使用空间
     */
    private long mSDCardCacheSize = 0;
    private CheckBoxPreference mShowTodayRemindItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(savedInstanceState, R.xml.wiz_setting);
        getActivity().setTheme(R.style.SettingPreferenceTheme);
        // init has to follow setContentView because every init step looks preferences up by key in
        // the inflated hierarchy; a key missing from the XML makes findPreference return null and
        // the next listener call throws.
        init();
    }

    /**
     * initData must run last: it writes summaries on the two download preferences set in
     * initSystemSettingsSync and on the default-directory preference, which
     * initSystemSettingsOthers sets through initSystemSettingsEdit.
     */
    private void init() {
        initSystemSettingsSync();
        initSystemDefaultTemplate();
        initSystemSettingsEditFAB();
        initSystemSettingsView();
        initSystemSettingsAutoAdaptToPhoneScreen();
        initSystemSettingsOthers();
        initUploadImageQuality();
        initSystemSettingsNotification();
        initShowRemindItem();
        initData();
    }

    /**
     * Only a change listener is set here: the framework toggles and stores the checkbox itself,
     * and onPreferenceChange passes the new value on.
     */
    private void initShowRemindItem() {
        mShowTodayRemindItem = (CheckBoxPreference) findPreference("showTodayRemindTaskItem");
        mShowTodayRemindItem.setOnPreferenceChangeListener(this);
    }

    private void initSystemSettingsNotification() {
        mSystemNotification = findPreference("system_settings_notification");
        mSystemNotification.setOnPreferenceClickListener(this);
    }

    private void initSystemSettingsAutoAdaptToPhoneScreen() {
        // Both callbacks are set: the change callback accepts the toggle, and the click callback
        // then asks for confirmation before the new state is kept.
        mAutoAdaptToPhoneScreenCheckBox = (CheckBoxPreference) findPreference(WizSystemSettings.mAutoAdaptToPhoneScreenCheckBox);
        mAutoAdaptToPhoneScreenCheckBox.setOnPreferenceClickListener(this);
        mAutoAdaptToPhoneScreenCheckBox.setOnPreferenceChangeListener(this);
    }

    /**
     * Also run again from the default-page dialog after a choice, so it only looks preferences up
     * and refreshes summaries; setting a click listener again replaces it with the same one.
     */
    private void initSystemSettingsView() {
        // default page:
        mSystemSetDefaultPage = findPreference("system_setting_default_page");
        mSystemSetDefaultPage.setOnPreferenceClickListener(this);
        String defaultPage = WizSystemSettings.getDefaultPageIndex(getActivity());
        String defaultPageArrs[] = getResources().getStringArray(R.array.default_page);
        // The page is stored as a numeric string used as a position, so "1" selects the second
        // entry of default_page; the stored text must parse and lie inside the array.
        String default_page_summary = defaultPageArrs[Integer.parseInt(defaultPage)];
        mSystemSetDefaultPage.setSummary(default_page_summary);

        // note font size:
        mSystemEditNoteFontSize = findPreference("system_setting_edit_note_font_size");
        mSystemEditNoteFontSize.setOnPreferenceClickListener(this);
        setEditFontSizeSummary();

        // note line spacing:
        mSystemEditNoteLineSpacing = findPreference("system_setting_edit_note_line_spacing");
        mSystemEditNoteLineSpacing.setOnPreferenceClickListener(this);
        setEditLineSpacing();
    }

    /**
     * Shared with the line-spacing dialog callback, which calls it to redraw the summary after a
     * choice.
     */
    private void setEditLineSpacing() {
        int index = WizSystemSettings.getEditNoteLineSpacingIndex(getActivity());
        int[] lineSpacingPt = getResources().getIntArray(R.array.default_line_spacing);
        // The array holds spacing in tenths, so a stored value of 15 becomes the float 1.5 and the
        // text "1.5".
        String lineSpacing = "" + (float) lineSpacingPt[index] / 10;
        // Position 3 is labelled as the default choice by appending the default text in brackets.
        if (index == 3) {
            lineSpacing += "(" + getString(R.string.default_text) + ")";
        }
        mSystemEditNoteLineSpacing.setSummary(lineSpacing);
    }

    private void setEditFontSizeSummary() {
        String fontSize = WizSystemSettings.getEditNoteFontSize(getActivity());
        String[] fontSizes = getResources().getStringArray(R.array.default_note_font_size_string);
        String[] values = getResources().getStringArray(R.array.default_note_font_size_pt_value);
        // The pt-value array and the display array line up by position, so the stored size is
        // found among the values and its position picks the label; the stored size has to be one
        // of those values.
        int index = Arrays.asList(values).indexOf(fontSize);
        mSystemEditNoteFontSize.setSummary(fontSizes[index]);
    }

    private void initSystemSettingsEditFAB() {
        mSystemSetFAB = findPreference("systemSettingFABSetting");
        mSystemSetFAB.setOnPreferenceClickListener(this);
    }

    private void initSystemDefaultTemplate() {
        mDefaultTemplate = findPreference("systemSettingDefaultTemplate");
        mDefaultTemplate.setOnPreferenceClickListener(this);
        // Run again from onActivityResult after the template chooser returns, so the summary
        // follows the new default.
        String defaultTemplateName = WizTemplateUtil.getDefaultTemplate(getActivity()).name;
        mDefaultTemplate.setSummary(defaultTemplateName);
    }

    /**
     * Both preferences open OfflineSettingsActivity on click; their summaries are filled later by
     * initDownloadDataWay.
     */
    private void initSystemSettingsSync() {
        mPersonalDownLoadDataWay = findPreference("personalDownloadTypeListPreference");
        mPersonalDownLoadDataWay.setOnPreferenceClickListener(this);
        mGroupDownLoadDataWay = findPreference("groupDownloadTypeListPreference");
        mGroupDownLoadDataWay.setOnPreferenceClickListener(this);
    }

    /**
     * Not called from init directly but from the end of initSystemSettingsOthers, and
     * resetDefaultDirectorySummary relies on the field it sets.
     */
    private void initSystemSettingsEdit() {
        mSystemSetDefaultDirectory = findPreference("systemSettingsDefaultDirectory");
        mSystemSetDefaultDirectory.setOnPreferenceClickListener(this);
    }

    private void initSystemSettingsOthers() {
        initSystemSettingsExternalStorage();
        mSystemSetClearSDCardCache = findPreference("system_settings_clear_sdcard_cache");
        mSystemSetClearSDCardCache.setOnPreferenceClickListener(this);
        // Starts the size computation at once; the clear-cache preference stays disabled until it
        // finishes.
        refreshSdCardCacheSize();
        mSystemSettMessages = findPreference("system_settings_messages");
        mSystemSettMessages.setOnPreferenceClickListener(this);
        initSystemSettingsEdit();
    }

    private void initSystemSettingsExternalStorage() {
        mSystemSetUseExternalStorage = findPreference("externalStoragePosition");
        // Fills mStorageList; if fewer than two roots come back the preference is removed before a
        // click listener is set, so the storage dialog is only reachable with two or more entries.
        mStorageList = StorageUtil.getStoragePaths(getActivity());
        if (mStorageList.size() < 2) {
            // 如果小于2的话, 说明当前手机不存在外部存储
            PreferenceCategory category = (PreferenceCategory) findPreference("category_system_settings_others");
            category.removePreference(mSystemSetUseExternalStorage);
            return;
        }
        setExternalStorageSummary();
        mSystemSetUseExternalStorage.setOnPreferenceClickListener(this);
    }

    /**
     * 设置外部存储设备的Summary显示值
     */
    public void setExternalStorageSummary() {
        String currentStoragePath = WizSystemSettings.getExternalStoragePath(getActivity());
        if (mStorageList.size() == 2) { // 判断当前手机外部设备的数目
            // 还要判断当前存储在哪个设备上, 外部存储路径也可能在手机自身的存储上
            if (StorageUtil.isPrimaryStorage(getActivity(), currentStoragePath)) {
                mSystemSetUseExternalStorage.setSummary(R.string.internal_storage);
            } else {
                mSystemSetUseExternalStorage.setSummary(R.string.external_storage);
            }
        } else {
            // 内部存储器和1个以上的外部存储都存在
            mSystemSetUseExternalStorage.setSummary(currentStoragePath);
        }
    }

    /**
     * Also run after each choice in the upload-quality dialog to redraw the summary from the newly
     * stored value.
     */
    private void initUploadImageQuality() {
        mUploadImageQuality = findPreference("uploadImageQualityListPreference");
        mUploadImageQuality.setOnPreferenceClickListener(this);
        String key = WizSystemSettings.getUploadImageQuality(getActivity());
        List<String> list = Arrays.asList(WizResources.getStringArray(getActivity(), R.array.upload_image_quality_value));
        // The value array and the department array line up by position: if the stored key sits at
        // position 2 of the values, the summary is the third display label.
        String summary = getResources().getStringArray(R.array.upload_image_quality_department)[list.indexOf(key)];
        mUploadImageQuality.setSummary(summary);
    }

    private void initData() {
        initDownloadDataWay();
        resetDefaultDirectorySummary();
    }

    /**
     * Refreshes both download summaries; called at init, after OfflineSettingsActivity returns OK,
     * and after a cache clear resets a download mode.
     */
    private void initDownloadDataWay() {
        initDownloadDataWayPersonal();
        initDownloadDataWayGroup();
    }

    private void initDownloadDataWayPersonal() {
        String state = WizSystemSettings.getPersonalDownLoadDataTypeString(getActivity());
        String arrs[] = getResources().getStringArray(R.array.download_document_data_department);
        // The stored mode is a numeric string used as a position, so "0" shows the first entry of
        // download_document_data_department.
        String summaryString = arrs[Integer.parseInt(state)];
        mPersonalDownLoadDataWay.setSummary(summaryString);
    }

    private void initDownloadDataWayGroup() {
        String state = WizSystemSettings.getGroupDownLoadDataTypeString(getActivity());
        String arrs[] = getResources().getStringArray(R.array.download_document_data_department);
        String summaryString = arrs[Integer.parseInt(state)];
        mGroupDownLoadDataWay.setSummary(summaryString);
    }

    /**
     * Returning true lets the framework store the new checked state; false rejects the change for
     * any other preference.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mAutoAdaptToPhoneScreenCheckBox) {
            return true;
        } else if (preference == mShowTodayRemindItem) {
            // The value is a Boolean because the preference is a checkbox, and the new state is
            // broadcast through WizEventsCenter so other screens can show or hide the remind item.
            onShowRemindItemChanged((Boolean) newValue);
            return true;
        } else {
            return false;
        }
    }

    private void onShowRemindItemChanged(boolean checked) {
        WizEventsCenter.sendRemindItemShowMessage(checked);
    }

    /**
     * getActivity returns null once the fragment is detached; callbacks that finish late test this
     * before touching views or resources.
     */
    private boolean isDestroy() {
        return getActivity() == null || isDetached();
    }

    /**
     * Returns false in every branch, which lets the framework go on with its default click
     * handling after this one.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference == mAutoAdaptToPhoneScreenCheckBox) {
            // The framework toggles a checkbox before calling the click listener, so this undoes
            // that toggle; the new state only takes hold when the user confirms in the dialog.
            mAutoAdaptToPhoneScreenCheckBox.setChecked(!mAutoAdaptToPhoneScreenCheckBox.isChecked());
            changeAutoAdaptToPhoneScreenState();
        } else if (preference == mSystemSetDefaultDirectory) {
            onSelectLocation();
        } else if (preference == mSystemSetClearSDCardCache) {
            onBeforeClearSDCardCacheData();
        } else if (preference == mSystemSettMessages) {
            MessagesSettingsActivity.start(getActivity());
        } else if (preference == mSystemSetUseExternalStorage) {
            // 选择外部存储器
            onBeforeSelectExternalStorage();
        } else if (preference == mSystemSetFAB) {
            SettingFloatActionButtonActivity.start(getActivity());
        } else if (preference == mSystemNotification) {
            NotificationSettingsActivity.startForResult(getActivity());
        } else if (preference == mDefaultTemplate) {
            // The fragment is passed so the result can reach onActivityResult below, which matches
            // ChooseDefaultTemplateActivity.ACTIVITY_ID and refreshes the summary.
            ChooseDefaultTemplateActivity.start(SettingsFragment.this);
        } else if (preference == mPersonalDownLoadDataWay) {
            OfflineSettingsActivity.start(SettingsFragment.this, WizSystemSettings.DownloadDataCategory.PERSONAL);
        } else if (preference == mGroupDownLoadDataWay) {
            OfflineSettingsActivity.start(SettingsFragment.this, WizSystemSettings.DownloadDataCategory.GROUP);
        } else if (preference == mUploadImageQuality) {
            String key = WizSystemSettings.getUploadImageQuality(getActivity());
            final List<String> list = Arrays.asList(WizResources.getStringArray(getActivity(), R.array.upload_image_quality_value));
            // The dialog opens with the stored quality preselected; which in the callback is a
            // position in the display array, and list.get maps it back to the stored value because
            // both arrays line up.
            int value = list.indexOf(key);
            WizDialogHelper.OnClickListener clickListener = new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WizSystemSettings.setUploadImageQuality(getActivity(), list.get(which));
                    // Re-reading the setting redraws the summary before the dialog is closed.
                    initUploadImageQuality();
                    dialog.cancel();
                }
            };
            WizDialogHelper.showSingleChoiceDialog(getActivity(), R.string.upload_image_quality, R.array.upload_image_quality_department, value, clickListener);
        } else if (preference == mSystemSetDefaultPage) {
            String defaultPage = WizSystemSettings.getDefaultPageIndex(getActivity());
            WizDialogHelper.OnClickListener clickListener = new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is saved as its position in text form, the same form
                    // getDefaultPageIndex returns and parseInt reads back.
                    WizSystemSettings.setDefaultPageIndex(getActivity(), String.valueOf(which));
                    initSystemSettingsView();
                    dialog.cancel();
                }
            };
            int index = Integer.parseInt(defaultPage);
            WizDialogHelper.showSingleChoiceDialog(getActivity(), R.string.system_settings_default_page, R.array.default_page, index,
                    clickListener);
        } else if (preference == mSystemEditNoteFontSize) {

            WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener saves nothing itself; it only reads the stored font size back
                    // into the summary.
                    setEditFontSizeSummary();
                }
            };
            WizDialogHelper.showChooseDefaultNoteFontSizeDialog(getActivity(), R.string.system_settings_edit_font_size, listener);

        } else if (preference == mSystemEditNoteLineSpacing) {

            WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // As with font size, this only redraws the summary from what is stored.
                    setEditLineSpacing();
                }
            };
            WizDialogHelper.showChooseEditNoteLineSpacingDialog(getActivity(), R.string.system_settings_edit_line_spacing, listener);

        }
        return false;
    }

    /**
     * 选择SD卡的存储路径
     */
    public void onBeforeSelectExternalStorage() {
        // Reset to -1 each time; the saved path is matched with contains, so a path inside a
        // storage root matches that root, and the first matching entry in list order wins.
        mCurrentExternalStorageIndex = -1;
        String path = WizSystemSettings.getExternalStoragePath(getActivity());
        for (int i = 0; i < mStorageList.size(); i++) {
            if (path != null && path.contains(mStorageList.get(i))) {
                mCurrentExternalStorageIndex = i;
                break;
            }
        }
        // If nothing matched, the warning is shown and the chooser still opens, with no row
        // checked since the checked index is -1.
        if (mCurrentExternalStorageIndex == -1) {
            // 在设置中SD卡的路径为不可用路径, 提示用户选择有效的路径
            WizDialogHelper.showExternalStorageUnavailableDialog(getActivity());
        }

        // The adapter rows come straight from mStorageList, so a row position equals the list
        // index later stored as the choice.
        WizDialogHelper.createAlertDialog(getActivity()).setTitle(R.string.prompt_select_storage)
                .setSingleChoiceItems(new BaseAdapter() {
                    class ViewHolder {
                        TextView name;
                        TextView path;
                        TextView freeSpace;
                        RadioButton selectedIndicator;
                    }

                    // Label counter for non-primary volumes when there are more than two entries,
                    // giving "external storage 1", "2", and so on. It is recomputed from the row
                    // position each time getView builds such a row.
                    private int mExternalStorageIndex = 1;

                    @Override
                    public int getCount() {
                        return mStorageList.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        // getItem and getItemId return placeholders; the click listener below only
                        // uses the row position.
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        ViewHolder holder;
                        // Reuses a recycled row and its cached child views when one is given, and
                        // inflates and tags a new row otherwise.
                        if (convertView == null) {
                            convertView = View.inflate(getActivity(), R.layout.list_item_select_external_storage, null);
                            holder = new ViewHolder();
                            holder.name = (TextView) convertView.findViewById(R.id.dialog_external_storage_name);
                            holder.path = (TextView) convertView.findViewById(R.id.dialog_external_storage_path);
                            holder.freeSpace = (TextView) convertView.findViewById(R.id.dialog_external_storage_free_space);
                            holder.selectedIndicator = (RadioButton) convertView.findViewById(R.id.dialog_external_storage_radio);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        int externalStorageCount = mStorageList.size();

                        String path = mStorageList.get(position);
                        // The primary volume is always labelled internal storage whatever its
                        // position.
                        boolean isPrimaryStorage = StorageUtil.isPrimaryStorage(getActivity(), path);
                        if (isPrimaryStorage) {
                            holder.name.setText(R.string.internal_storage);
                        } else {
                            // With exactly two roots the single non-primary volume gets the plain
                            // external storage label without a number.
                            if (externalStorageCount == 2) {
                                holder.name.setText(R.string.external_storage);
                            } else if (externalStorageCount > 2) {
                                // Counts non-primary entries up to and including this row: for a
                                // list of primary, A, B, the row at position 2 counts 2 and reads
                                // as the external storage text with 2 appended directly.
                                mExternalStorageIndex = 0;
                                for (int i = 0; i <= position; i++) {
                                    if (!StorageUtil.isPrimaryStorage(getActivity(), mStorageList.get(i))) {
                                        mExternalStorageIndex++;
                                    }
                                }
                                String text = getString(R.string.external_storage) + mExternalStorageIndex;
                                holder.name.setText(text);
                            }
                        }
                        holder.path.setText(path);

                        File file = new File(path);
                        // File.getFreeSpace gives 0 when the path names no partition, so a missing
                        // volume shows zero free space instead of failing.
                        long freeSpace = file.getFreeSpace();
                        String size = UnitUtil.getBestFormattedSpaceSizeStr(freeSpace, 2);
                        holder.freeSpace.setText(getString(R.string.free_space, size));
                        // Only the row whose position equals the current index gets its radio
                        // button checked.
                        boolean selected = position == mCurrentExternalStorageIndex ? true : false;
                        holder.selectedIndicator.setChecked(selected);
                        return convertView;
                    }

                }, mCurrentExternalStorageIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The choice is stored in the field before the permission check, because
                        // selectExternalStorageAction takes no arguments and reads the index from
                        // there.
                        mCurrentExternalStorageIndex = which;
                        // The action is named only by the string "selectExternalStorageAction", so
                        // renaming or changing that method's signature breaks this call without a
                        // compile error.
                        PermissionUtil.executeWithCheckExternal(getActivity(), SettingsFragment.this, SettingsFragment.class,
                                "selectExternalStorageAction", null);
                    }
                }).setNegativeButton(R.string.cancel, null).show();

    }

    /**
     * Moves the app data to the chosen volume in a fixed order: the root must exist, the free
     * space must cover the data, a probe file must be writable, then the data is moved, the new
     * path saved and the database singletons reset; a throw at any step leaves the saved path
     * unchanged.
     */
    public void selectExternalStorageAction() {
        WizAsyncAction.WizAction<Object, Object> action = new WizAsyncAction.WizAction<Object, Object>() {

            @Override
            public void onBegin(Object arg) {
                WizLoading.showLoading(getActivity(), R.string.prompt_move_data_to_new_storage);
            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object arg) throws Exception {
                // Reads the index set by the storage dialog's click listener.
                String path = mStorageList.get(mCurrentExternalStorageIndex);
                File externaStorageFile = new File(path);
                if (!externaStorageFile.exists()) {
                    throw new Exception("file not exists: " + externaStorageFile.getAbsolutePath());
                }

                File oldPath = WizStorageManager.getDataDirectory(getActivity());
                File dic = StorageUtil.getExternalFilesDirByExternalStorageDirectory(getActivity(), externaStorageFile);
                // The space check runs before anything is written, so a too-small volume fails
                // with SDCardIsNotEnoughException and no files touched.
                if (!StorageUtil.isEnoughToCopy(oldPath, dic)) {
                    throw new SDCardIsNotEnoughException();
                }

                // 评估数据是否能够移动到当前的文件下
                prepare(dic);
                FileUtil.moveDirectory(oldPath, dic);
                // The path is saved only after the move returns, so the setting is not switched to
                // the new volume if the move throws.
                WizSystemSettings.setExternalStoragePath(getActivity(), path);

                // 因为改变了当前的存储路径,
                // 所以同样也改变了当前对应的数据库在系统中的路径地址,
                // 需要重置,WizDatabase中的单例对象
                WizAbstractDatabase.reset();
                WizGlobalDatabase.reset();
                return null;
            }

            /**
             * 做前期准备，判断dic是否支持写文档等类型文件
             * 
             * @param dic
             * @throws UnsupportException
             */
            private void prepare(File dic) throws UnsupportException {
                // Writes and removes a probe file in the target folder; if the writer cannot be
                // opened, the failure turns into UnsupportException, and the file is closed and
                // deleted only when the writer was opened.
                File f = new File(dic, "prepare.txt");
                PrintWriter printWriter = null;
                try {
                    printWriter = new PrintWriter(f);
                    printWriter.println("prepare");
                } catch (Exception e) {
                    throw new UnsupportException();
                } finally {
                    if (printWriter != null) {
                        printWriter.close();
                        f.delete();
                    }
                }
            }

            @Override
            public void onException(Object arg, Exception e) {
                // Only the two marker exceptions get a message dialog; any other failure just
                // closes the loading indicator.
                WizLoading.dismissLoading();
                if (e instanceof UnsupportException) {
                    WizDialogHelper.showOneOkWizDialog(getActivity(), R.string.prompt_system_unsupport_write_to_external_storage, null);
                } else if (e instanceof SDCardIsNotEnoughException) {
                    WizDialogHelper.showOneOkWizDialog(getActivity(), R.string.sd_avalueble_size_isnot_enough, null);
                }
            }

            // Both marker exceptions carry no data and exist so that onException can tell the
            // failure causes apart by type.
            class SDCardIsNotEnoughException extends Exception {
                private static final long serialVersionUID = -7559883578780498519L;
            }

            class UnsupportException extends Exception {
                private static final long serialVersionUID = 6320531465476618159L;
            }

            @Override
            public void onEnd(Object arg, Object result) {
                // The summary is redrawn from the newly saved path, so after a move it names the
                // new volume.
                WizLoading.dismissLoading();
                if (isDestroy()) {
                    return;
                }
                setExternalStorageSummary();
            }

            @Override
            public void onStatus(Object arg, String message, int totalCount, int completeCount, Object data) {
            }

        };
        WizAsyncAction.startAsyncAction(null, action);
    }

    private void resetDefaultDirectorySummary() {
        String defaultDirectory = WizSystemSettings.getDefaultDirectory(getActivity());
        WizObject.WizLocation location = new WizObject.WizLocation(defaultDirectory);
        // The stored default directory is wrapped in a WizLocation so the summary shows its full
        // display name.
        mSystemSetDefaultDirectory.setSummary(location.getFullDisplayName());
    }

    private void onSelectLocation() {
        // A folder returned under SelectFolderActivity.ACTIVITY_ID is saved in onActivityResult,
        // which also redraws this summary.
        ActivityHelper.modifyDocumentDefaultFolder(SettingsFragment.this, null);
    }

    /**
     * onBegin zeroes the size, shows the calculating text and disables the preference; work
     * computes the cached notes size for the current user, and onEnd or onException enables the
     * preference again with the result.
     */
    private void refreshSdCardCacheSize() {
        WizAsyncAction.WizAction action = new WizAsyncAction.WizAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object arg) {
                Activity activity = getActivity();
                String userId = WizAccountSettings.getUserId(activity);
                // This field is shared: onEnd shows it, and the clear-cache dialog scales its seek
                // bar by it.
                mSDCardCacheSize = WizStorageManager.getNotesCapacityOfAccount(activity, userId);
                return null;
            }

            @Override
            public void onBegin(Object arg) {
                mSDCardCacheSize = 0;
                mSystemSetClearSDCardCache.setSummary(R.string.prompt_is_calculated);
                mSystemSetClearSDCardCache.setEnabled(false);
            }

            @Override
            public void onException(Object arg, Exception e) {
                // A failed computation counts as zero, which leaves an empty summary and an
                // enabled preference; a click then makes onBeforeClearSDCardCacheData compute the
                // size again.
                mSDCardCacheSize = 0;
                setClearSDCardCacheSummary(mSDCardCacheSize);
            }

            @Override
            public void onEnd(Object arg, Object result) {
                if (isDestroy()) {
                    return;
                }
                setClearSDCardCacheSummary(mSDCardCacheSize);
            }

            private void setClearSDCardCacheSummary(long size) {
                // A size of zero or less leaves the summary empty; both callers pass the field
                // itself, so reading mSDCardCacheSize here gives the same value as size.
                String summary = "";
                if (size > 0) {
                    summary = getString(R.string.prompt_sdcard_cache_data_size, UnitUtil.getBestFormattedSpaceSizeStr(mSDCardCacheSize, 2));
                }
                mSystemSetClearSDCardCache.setSummary(summary);
                mSystemSetClearSDCardCache.setEnabled(true);
            }

            @Override
            public void onStatus(Object arg, String message, int totalCount, int completeCount, Object data) {

            }
        };
        WizAsyncAction.startAsyncAction(null, action);
    }

    /**
     * Asks how much cache to clear with a seek bar, then hands the chosen byte count to
     * onClearSDCardCacheData when OK is pressed.
     */
    private void onBeforeClearSDCardCacheData() {
        // Zero means the size was never computed, the computation failed, or nothing is cached, so
        // it is computed again here on the calling thread before giving up.
        if (mSDCardCacheSize <= 0) {
            mSDCardCacheSize = WizStorageManager.getNotesCapacityOfAccount(getActivity(), WizAccountSettings.getUserId(getActivity()));
        }

        if (mSDCardCacheSize <= 0) {
            ToastUtil.showShortToast(getActivity(), R.string.prompt_no_local_cached_data);
            return;
        }

        // 选择要清除的缓存大小
        final CustomSeekBar customSeekBar = new CustomSeekBar(getActivity());
        // The end labels show 0 and the formatted total, while progress itself is treated as a
        // percentage of that total.
        customSeekBar.setMax(UnitUtil.getBestFormattedSpaceSizeStr(mSDCardCacheSize, 2));
        customSeekBar.setMin("0");
        customSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnCustomSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CustomSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CustomSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
                // Scales the total by the percentage: with 200 MB cached and progress 25, 200 MB
                // times 25 divided by 100 gives 50 MB; long division truncates, so 150 bytes at
                // progress 1 gives 1 byte.
                long size = mSDCardCacheSize * progress / 100;
                String userAndSizeString = UnitUtil.getBestFormattedSpaceSizeStr(size, 2);
                seekBar.setValue(userAndSizeString);
                seekBar.setDescription(R.string.prompt_clear_sdcard_cache_data_size, userAndSizeString);
            }
        });

        WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int progress = customSeekBar.getProgress();
                // Recomputed from the final progress; at progress 0 the size is 0 and OK does
                // nothing.
                long currentSize = mSDCardCacheSize * progress / 100;
                if (currentSize <= 0) {
                    return;
                }
                onClearSDCardCacheData(currentSize);
            }
        };
        WizDialogHelper.showCustomTwoTitle(getActivity(), R.string.title_clear_sdcard_cache_data, customSeekBar, R.string.cancel, null,
                R.string.ok, listener);
        customSeekBar.setProgressTimer(50);
    }

    private void onClearSDCardCacheData(long clearSize) {
        // Clears up to clearSize bytes of the current user's cache; the callbacks drive the
        // loading indicator and the follow-up settings changes.
        WizClearSDCardCacheData.addClearAction(getActivity(), WizAccountSettings.getUserId(getActivity()), clearSize,
                new WizClearSDCardCacheData.ClearSDCardCacheStatus() {
                    @Override
                    public void onStart() {
                        WizLoading.showLoading(getActivity(), R.string.prompt_clear_sdcard_cache_data);
                    }

                    @Override
                    public void onException(Exception e) {
                        WizLoading.dismissLoading();
                    }

                    @Override
                    public void onEnd(boolean needUpload) {
                        if (isDestroy()) {
                            return;
                        }
                        // The size is computed again so the clear-cache summary shows what is left
                        // after the clear.
                        refreshSdCardCacheSize();
                        WizLoading.dismissLoading();
                        WizSystemSettings.DownloadDataType personal = WizSystemSettings.getPersonalDownLoadDataType(getActivity());
                        WizSystemSettings.DownloadDataType group = WizSystemSettings.getGroupDownLoadDataType(getActivity());
                        // A download-all mode conflicts with clearing cached data, so each
                        // category still set to DOWNLOAD_ALL gets a reset mode stored, the
                        // summaries are redrawn and the conflict is shown in a toast.
                        boolean needResetPersonal = personal == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL;
                        boolean needResetGroup = group == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL;
                        if (needResetPersonal || needResetGroup) {
                            if (needResetPersonal) {
                                String type = WizSystemSettings.reSetPersonalDownLoadDataType(getActivity());
                                WizSystemSettings.setPersonalDownloadTypeString(getActivity(), type);
                            }
                            if (needResetGroup) {
                                String type = WizSystemSettings.reSetGroupDownLoadDataType(getActivity());
                                WizSystemSettings.setGroupDownloadDataTypeString(getActivity(), type);
                            }
                            initDownloadDataWay();
                            ToastUtil.showLongToast(getActivity(), R.string.prompt_conflict_download_and_clear);
                        }
                        // needUpload from the clear action adds a toast that some files still have
                        // to be uploaded.
                        if (needUpload) {
                            ToastUtil.showLongToast(getActivity(), R.string.prompt_has_to_be_uploaded_file);
                        }
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, a cancelled picker included, is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else if (SelectFolderActivity.ACTIVITY_ID == requestCode) {
            String path = SelectFolderActivity.getSelectedFoleder(data);
            // TextUtils.equals also handles null, so the folder is saved and the summary redrawn
            // only when it differs from the stored one.
            if (!TextUtils.equals(path, WizSystemSettings.getDefaultDirectory(getActivity()))) {
                WizSystemSettings.setDefaultDirectory(getActivity(), path);
                resetDefaultDirectorySummary();
            }
            // 获得一个奖章
            WizMedalUtil.getNewMedal(18, false);
        } else if (ChooseDefaultTemplateActivity.ACTIVITY_ID == requestCode) {
            // Rebuilds the template summary from the default template now stored.
            initSystemDefaultTemplate();
        } else if (OfflineSettingsActivity.ACTIVITY_ID == requestCode) {
            // Refreshes both download summaries after the offline settings screen returns.
            initDownloadDataWay();
        }
    }

    /**
     * Asks before switching the auto-adapt mode; Cancel has no listener, so the state restored in
     * onPreferenceClick stays, and OK flips the checkbox and clears all read progress for the
     * current user.
     */
    private void changeAutoAdaptToPhoneScreenState() {
        WizDialogHelper.OnClickListener cancel = null;
        WizDialogHelper.OnClickListener ok = new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setChecked on a CheckBoxPreference also stores the value, so only this confirmed
                // flip changes the saved setting.
                mAutoAdaptToPhoneScreenCheckBox.setChecked(!mAutoAdaptToPhoneScreenCheckBox.isChecked());
                dialog.dismiss();
                WizAsyncAction.WizAction action = new WizAsyncAction.WizAction() {
                    @Override
                    public Object work(final WizAsyncAction.WizAsyncActionThread thread, Object arg) {
                        String userId = WizAccountSettings.getUserId(getActivity());
                        // The read progress in the current user's database is cleared through
                        // WizAsyncAction; every callback is empty, so neither completion nor
                        // failure is reported to the user.
                        WizDatabase db = WizDatabase.getDb(getActivity(), userId, "");
                        db.clearAllReadProgress();
                        return null;
                    }

                    @Override
                    public void onBegin(Object arg) {
                    }

                    @Override
                    public void onEnd(Object arg, Object result) {
                    }

                    @Override
                    public void onException(Object arg, Exception e) {

                    }

                    @Override
                    public void onStatus(Object arg, String message, int totalCount, int completeCount, Object data) {

                    }
                };
                WizAsyncAction.startAsyncAction(null, action);
            }
        };
        WizDialogHelper.showTwoBtnDialog(getActivity(), R.string.title_change_auto_adapt_2_screen, R.string.message_change_auto_adapt_2_screen,
                R.string.cancel, cancel, R.string.ok, ok);
    }
}
