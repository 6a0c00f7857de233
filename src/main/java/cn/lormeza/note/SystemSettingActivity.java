/*
 * Builds the app's settings screen from an XML preference resource and routes every preference
 * click and value change through this activity's two listener methods. Some choices act right
 * away, such as download modes, home page summaries and clipboard watching. Others open a dialog
 * or another activity and are applied later: password protection and the default folder return
 * through onActivityResult, and upload limit, cache clearing and storage moves finish in dialog
 * callbacks or async actions. The cached byte count of the notes cache and the list of storage
 * paths are held in fields so that later dialogs can reuse them.
 */
package cn.lormeza.note;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import cn.lormeza.custom.seekbar.CustomSeekBar;
import cn.lormeza.note.password.PasswordSettingCancelPasswordActivity;
import cn.lormeza.note.password.PasswordSettingSetPasswordActivity;
import cn.lormeza.note.service.ClipboardWatchService;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.WizResources;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizLogger;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizClearSDCardCacheData;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.Locale;

public class SystemSettingActivity extends WizBasePreferenceActivity implements Preference.OnPreferenceClickListener,
                                                                        Preference.OnPreferenceChangeListener
{

	private CheckBoxPreference mSystemSettingsPwdProtection;
	private Preference mSystemSetDefaultDirectory;
	private ListPreference mPersonalDownLoadDataWay;
	private ListPreference mGroupDownLoadDataWay;
	private ListPreference mSystemSetDefaultPage;
	private Preference mSystemUploadSizeLimite;
	private Preference mSystemSetClearSDCardCache;
	private Preference mSystemSetAbout;
	private Preference mSystemSetWeChatSave2WizNote;
	private Preference mSystemSetUseExternalStorage;
	private Preference mSystemSetRecommendedApp;
	private Preference mSystemSettMessages;
	private String mKbGuid;
	/**
	 * Its key comes from WizSystemSettings rather than a literal, so it has to match the key used
	 * in the preference XML.
	 */
	private CheckBoxPreference mAutoAdaptToPhoneScreenCheckBox; // 是否自动适应手机屏幕
	/**
	 * Byte count of the account's cached notes, or 0 while it is being measured or after measuring
	 * failed; it sets the range of the cache-clearing seek bar.
	 */
	private long mSDCardCacheSize = 0;
	/**
	 * Storage roots from FileUtil.getStoragePaths; a dialog index "which" is mapped back to a path
	 * through this array, so its order must not change while the dialog is open.
	 */
	private String[] mStorageList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wiz_system_setting);
		// The preference XML must be loaded first, because every findPreference call in init needs
		// it.
		init();
	}

	/**
	 * Order matters: the init helpers look up the preference fields, and initData then fills in
	 * their summaries, so moving initData earlier would dereference null fields.
	 */
	private void init()
	{
		getSupportActionBar().setTitle(R.string.title_settings);
		initSystemSettingsSync();
		initSystemSettingsView();
		initSystemSettingsPwdProtection();
		initSystemSettingsAutoAdaptToPhoneScreen();
		initSystemSettingsOthers();
		initSystemSettingsAbout();
		initData();

	}

	/**
	 * Starts the screen without waiting for a result.
	 */
	public static void start(Context ctx)
	{
		Intent intent = new Intent(ctx, SystemSettingActivity.class);
		ctx.startActivity(intent);
	}

	private void initSystemSettingsPwdProtection()
	{
		// This box is never written to directly by a change; onPreferenceClick and
		// onActivityResult decide its final state.
		mSystemSettingsPwdProtection = (CheckBoxPreference) findPreference("systemSettingsCheckBox");
		mSystemSettingsPwdProtection.setOnPreferenceClickListener(this);
		mSystemSettingsPwdProtection.setOnPreferenceChangeListener(this);
	}

	private void initSystemSettingsAutoAdaptToPhoneScreen()
	{
		mAutoAdaptToPhoneScreenCheckBox = (CheckBoxPreference) findPreference(WizSystemSettings.mAutoAdaptToPhoneScreenCheckBox);
		mAutoAdaptToPhoneScreenCheckBox.setOnPreferenceClickListener(this);
		mAutoAdaptToPhoneScreenCheckBox.setOnPreferenceChangeListener(this);
	}

	private void initSystemSettingsView()
	{
		mSystemSetDefaultPage = (ListPreference) findPreference("system_setting_default_page");
		mSystemSetDefaultPage.setOnPreferenceChangeListener(this);
	}

	private void initSystemSettingsSync()
	{
		initUploadSizeLimite();
		mPersonalDownLoadDataWay = (ListPreference) findPreference("personalDownloadTypeListPreference");
		mPersonalDownLoadDataWay.setOnPreferenceClickListener(this);
		mPersonalDownLoadDataWay.setOnPreferenceChangeListener(this);
		mGroupDownLoadDataWay = (ListPreference) findPreference("groupDownloadTypeListPreference");
		mGroupDownLoadDataWay.setOnPreferenceClickListener(this);
		mGroupDownLoadDataWay.setOnPreferenceChangeListener(this);
	}

	private void initUploadSizeLimite()
	{
		mSystemUploadSizeLimite = findPreference("system_settings_upload_size_limite");
		mSystemUploadSizeLimite.setOnPreferenceClickListener(this);
		refreshUploadSizeLimiteSummary();
	}

	/**
	 * WizMisc.b2Mb(size, 2) turns the stored byte limit into the Double passed to the summary
	 * format string.
	 */
	private void refreshUploadSizeLimiteSummary()
	{
		long size = WizSystemSettings.getUploadSizeLimite(this);
		Double limite = WizMisc.b2Mb(size, 2);
		mSystemUploadSizeLimite.setSummary(getString(R.string.system_settings_upload_size_limite_summary, limite));
	}

	/**
	 * Called from initSystemSettingsOthers instead of init, but still ahead of initData, which
	 * sets this preference's summary.
	 */
	private void initSystemSettingsEdit()
	{
		mSystemSetDefaultDirectory = findPreference("systemSettingsDefaultDirectory");
		mSystemSetDefaultDirectory.setOnPreferenceClickListener(this);
	}

	private void initSystemSettingsOthers()
	{
		initSystemSettingsExternalStorage();
		mSystemSetClearSDCardCache = findPreference("system_settings_clear_sdcard_cache");
		mSystemSetClearSDCardCache.setOnPreferenceClickListener(this);
		refreshSdCardCacheSize();

		mSystemSettMessages = findPreference("system_settings_messages");
		mSystemSettMessages.setOnPreferenceClickListener(this);

		initSystemSettingsEdit();
		// 微信保存至笔记
		PreferenceCategory mSystemSetOthersCategory = (PreferenceCategory) findPreference("category_system_settings_others");
		mSystemSetWeChatSave2WizNote = findPreference("system_settings_wechat_save_to_wiznote");
		Locale currentLocale = getResources().getConfiguration().locale;
		// The comparison needs an exact locale match, language and country both, so for example a
		// Traditional Chinese locale also removes the option.
		if (currentLocale.equals(Locale.CHINA))
		{
			mSystemSetWeChatSave2WizNote.setOnPreferenceChangeListener(this);
		}
		else
		{
			// Once removed, this preference is never shown, so onPreferenceChange can no longer
			// receive it.
			mSystemSetOthersCategory.removePreference(mSystemSetWeChatSave2WizNote);
		}
	}

	private void initSystemSettingsExternalStorage()
	{
		mSystemSetUseExternalStorage = findPreference("externalStoragePosition");
		mStorageList = FileUtil.getStoragePaths(this);
		// A storage choice only makes sense when there are at least two roots; with null or a
		// single path the option is taken off the screen.
		if (mStorageList == null || mStorageList.length < 2)
		{
			PreferenceCategory cat = (PreferenceCategory) findPreference("category_system_settings_others");
			cat.removePreference(mSystemSetUseExternalStorage);
		}
		else
		{
			setExternalStorageSummary();
			mSystemSetUseExternalStorage.setOnPreferenceClickListener(this);
		}
	}

	public void setExternalStorageSummary()
	{
		String path = WizSystemSettings.getExternalStoragePath(this);
		mSystemSetUseExternalStorage.setSummary(path);
	}

	protected void initSystemSettingsAbout()
	{
		mSystemSetAbout = findPreference("system_settings_about");
		mSystemSetAbout.setOnPreferenceClickListener(this);

		mSystemSetRecommendedApp = findPreference("system_settings_recommended_app");
		// trim() means stray whitespace in the OEM source still matches an entry in the block
		// list.
		String curOEM = WizLogger.getOEMSource(this).trim();
		for (String oem : DISABLE_RECOMMENDED_APP_OEM_LIST)
		{
			if (oem.equals(curOEM))
			{
				PreferenceCategory mSystemSetOthers = (PreferenceCategory) findPreference("category_system_settings_others");
				mSystemSetOthers.removePreference(mSystemSetRecommendedApp);
				// Returning here means a removed preference never gets a click listener.
				return;
			}
		}
		mSystemSetRecommendedApp.setOnPreferenceClickListener(this);
	}

	private void initData()
	{
		initDownloadDataWay();
		// The stored home page enum is turned into the same string form the ListPreference uses;
		// for example ordinal 1 becomes "1" and picks the second entry of default_page.
		setHomePageSummary(WizSystemSettings.getHomePagePreference(this).ordinal() + "");
		resetDefaultDirectorySummary();
	}

	private void initDownloadDataWay()
	{
		setDownLoadSummary(mPersonalDownLoadDataWay, mPersonalDownLoadDataWay.getValue());
		setDownLoadSummary(mGroupDownLoadDataWay, mGroupDownLoadDataWay.getValue());
	}

	/**
	 * The return value accepts or rejects the change: true lets the preference store newValue,
	 * false refuses it for any preference not handled here.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		boolean break_ = true;
		// Both check boxes accept the toggle without further work; onPreferenceClick then reverts
		// it and decides what to do.
		if ((preference == mSystemSettingsPwdProtection) || (preference == mAutoAdaptToPhoneScreenCheckBox))
		{
		}
		else if ((preference == mPersonalDownLoadDataWay) || (preference == mGroupDownLoadDataWay))
		{
			// The summary is set from newValue because the preference's own value has not yet been
			// updated while this listener runs.
			setDownLoadSummary((ListPreference) preference, newValue.toString());
		}
		else if (preference == mSystemSetDefaultPage)
		{
			setHomePageSummary(newValue.toString());
		}
		else if (preference == mSystemSetWeChatSave2WizNote)
		{
			// Turning the option on shows the explanation dialog and starts the clipboard service,
			// and turning it off stops the service.
			if ((Boolean) newValue)
			{
				showWeChatSaveDescriptionDialog();
				// 开启监听
				ClipboardWatchService.start(this);
			}
			else
			{
				// 停止监听
				ClipboardWatchService.stop(this);
			}
		}
		else
		{
			break_ = false;
		}
		return break_;
	}

	/**
	 * 微信保存至笔记描述对话框
	 */
	private void showWeChatSaveDescriptionDialog()
	{
		// A plain Dialog without a title; its only button just dismisses it and saves nothing.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = View.inflate(this, R.layout.dialog_wechat_save_to_wiznote, null);
		dialog.setContentView(view);
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		};
		view.findViewById(R.id.wechat_save_to_wiznote_ok).setOnClickListener(listener);
		dialog.show();
	}

	/**
	 * 不显示推荐应用的oem列表
	 */
	private static final String[] DISABLE_RECOMMENDED_APP_OEM_LIST = { "wostore", "189store" };

	/**
	 * Always returns false, so the default click handling, such as opening a ListPreference's
	 * choice dialog, still runs after these branches.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if (preference == mSystemSettingsPwdProtection)
		{
			// The click has already toggled the box through onPreferenceChange returning true, so
			// this flip restores the previous state; the box changes for real only in
			// onActivityResult after the password activity returns RESULT_OK.
			mSystemSettingsPwdProtection.setChecked(mSystemSettingsPwdProtection.isChecked() ? false : true);
			// After the revert, a checked box means protection is currently on, so the cancel flow
			// runs; otherwise the set-password flow runs.
			if (mSystemSettingsPwdProtection.isChecked())
			{
				PasswordSettingCancelPasswordActivity.startForResult(this);
			}
			else
			{
				PasswordSettingSetPasswordActivity.startForResult(this);
			}
		}

		else if (preference == mAutoAdaptToPhoneScreenCheckBox)
		{
			// Restores the pre-click state in the same way, and the confirm dialog flips it again
			// only when the user accepts.
			mAutoAdaptToPhoneScreenCheckBox.setChecked(mAutoAdaptToPhoneScreenCheckBox.isChecked() ? false : true);
			changeAutoAdaptToPhoneScreenState();
		}
		else if (preference == mSystemSetDefaultDirectory)
		{
			onSelectLocation();
		}
		else if (preference == mSystemUploadSizeLimite)
		{
			onBeforeSetUploadSizeLimite();
		}
		else if (preference == mSystemSetAbout)
		{
			AboutActivity.start(this);
		}
		else if (preference == mSystemSetClearSDCardCache)
		{
			onBeforeClearSDCardCacheData();
		}
		else if (preference == mSystemSetRecommendedApp)
		{
			WebViewActivity.start(this, getString(R.string.wiz_about_recommended_app), getRecommendedAppsUrl());
		}
		else if (preference == mSystemSettMessages)
		{
			MessagesSettingActivity.start(this);
		}
		else if (preference == mSystemSetUseExternalStorage)
		{
			onBeforeSelectExternalStorage();
		}
		return false;
	}

	public void onBeforeSelectExternalStorage()
	{
		// A value of -1 leaves no item pre-selected when the saved path is not in mStorageList,
		// and the toast warns that the current storage is unavailable; the dialog is shown either
		// way.
		int selected = -1;
		String path = WizSystemSettings.getExternalStoragePath(this);
		for (int i = 0; i < mStorageList.length; i++)
		{
			if (TextUtils.equals(path, mStorageList[i]))
			{
				selected = i;
				break;
			}
		}
		if (selected == -1)
		{
			ToastUtil.showShortToast(this,
					getString(R.string.alert_storage_un_available, getString(R.string.app_name)));
		}
		WizDialogHelper.showSingleChoiceDialog(this, R.string.title_change_sd_card, mStorageList, selected,
				new WizDialogHelper.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int which)
					{
						// The dialog is dismissed before the move starts, so the loading indicator
						// from onBegin is not shown underneath it.
						dialog.dismiss();
						selectExternalStorageAction(which);
					}
				});
	}

	public void selectExternalStorageAction(final int which)
	{
		// 把数据移动到选择的SD卡路径
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction()
		{
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception
			{
				// The chosen path is checked inside work, so a card removed after the dialog
				// opened still ends in the unavailable alert instead of a move.
				String newStoragePath = mStorageList[which];
				if (!FileUtil.isSdCardAvailable(SystemSettingActivity.this, newStoragePath))
				{
					throw new FileUtil.StorageUnAvailable();
				}
				String oldDataRoot = WizAccountSettings.getDataRootPath(SystemSettingActivity.this);
				String newDateRoot = WizAccountSettings.getDataRootPathBase(SystemSettingActivity.this, newStoragePath);
				// 移动数据
				FileUtil.moveDirectory(oldDataRoot, newDateRoot);
				WizSystemSettings.setExternalStoragePath(SystemSettingActivity.this, newStoragePath);
				return null;
			}

			@Override
			public void onStatus(Object actionData, String status, int time, int total, Object userData)
			{
			}

			@Override
			public void onException(Object actionData, Exception e)
			{
				// Other exception types only close the loading indicator, and the summary keeps
				// showing the old path.
				WizLoading.dismissLoading();
				// 存储不可用
				if (e instanceof FileUtil.StorageUnAvailable)
				{
					WizDialogHelper.showOneOkDialog(
							SystemSettingActivity.this,
							R.string.app_name,
							getString(R.string.alert_storage_un_available,
									SystemSettingActivity.this.getString(R.string.app_name)), null);
				}
			}

			@Override
			public void onEnd(Object actionData, Object ret)
			{
				// The summary is read back from settings, so it shows the path that was actually
				// saved.
				setExternalStorageSummary();
				WizLoading.dismissLoading();
			}

			@Override
			public void onBegin(Object actionData)
			{
				WizLoading.showLoading(SystemSettingActivity.this,
						R.string.prompt_move_data_to_new_storage);
			}
		});

	}

	private String getRecommendedAppsUrl()
	{
		// The URL format string gets three values: the app version name, the default locale string
		// such as "zh_CN", and the OEM source.
		String url = getString(R.string.url_recommended_app, WizSystemSettings.getVersionName(this), Locale
				.getDefault().toString(), WizLogger.getOEMSource(this));
		return url;
	}

	private void resetDefaultDirectorySummary()
	{
		String location = WizSystemSettings.getDefaultDirectory(this);
		// The stored directory string is wrapped in a WizLocation only to get its display name for
		// the summary.
		WizObject.WizLocation loc = new WizObject.WizLocation(location);
		mSystemSetDefaultDirectory.setSummary(loc.getFullDisplayName());
	}

	/**
	 * The labels come from a separate array indexed by the entry's position, so
	 * download_document_data_department has to list items in the same order as the preference's
	 * entry values; a null or empty value leaves the summary unchanged.
	 */
	private void setDownLoadSummary(ListPreference perference, String newValue)
	{
		if (!TextUtils.isEmpty(newValue))
		{
			String[] mSystemSetDownLoadWayArrStr = WizResources.getStringArray(this,
					R.array.download_document_data_department);
			int mDownLoadWayPromptPosition = perference.findIndexOfValue(newValue);
			String mSummary = mSystemSetDownLoadWayArrStr[mDownLoadWayPromptPosition];
			perference.setSummary(mSummary);
		}
	}

	private void setHomePageSummary(String newValue)
	{
		if (!TextUtils.isEmpty(newValue))
		{
			// newValue is the ordinal as text; parseInt throws on text that is not a number.
			int id = Integer.parseInt(newValue);
			String[] mSystemSetDownLoadWayArr = WizResources.getStringArray(this, R.array.default_page);
			String mSummary = "";
			// An index outside default_page is caught and leaves an empty summary instead of
			// stopping the screen.
			try
			{
				mSummary = mSystemSetDownLoadWayArr[id];
			}
			catch (Exception e)
			{
			}
			mSystemSetDefaultPage.setSummary(mSummary);
		}
	}

	private void onSelectLocation()
	{
		String filePath = WizSystemSettings.getDefaultDirectory(this);
		SelectFolderActivity.startForResult(SystemSettingActivity.this, mKbGuid, filePath);
	}

	/**
	 * 设置上传文件大小
	 */
	private void onBeforeSetUploadSizeLimite()
	{
		// The upper bound of the slider comes from the account database, and the slider stores a
		// percentage of it.
		final long maxLimiteSize = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), null)
				.getUploadSizeLimite();
		final CustomSeekBar customSeekBar = new CustomSeekBar(this);
		customSeekBar.setMax(R.string.prompt_key_mb, WizMisc.b2Mb(maxLimiteSize, 1));
		customSeekBar.setMin(R.string.prompt_key_mb, "0.0");
		customSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnCustomSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser)
			{
				// Example: with a maximum of 52428800 bytes and progress 20, size is 10485760
				// bytes, which b2Mb with precision 1 shows as the value label.
				long size = (maxLimiteSize * progress) / 100;
				double limite = WizMisc.b2Mb(size, 1);
				seekBar.setValue(R.string.prompt_key_mb, limite);
			}
		});

		long curLimite = WizSystemSettings.getUploadSizeLimite(this);
		// The current limit is turned back into a percentage; 10485760 of 52428800 bytes gives
		// progress 20. Integer division rounds down, so the saved limit can shrink slightly each
		// time the dialog is confirmed unchanged.
		int progress = (int) ((curLimite * 100) / maxLimiteSize);
		customSeekBar.setProgressTimer(progress);

		WizDialogHelper.showCustomTwoTitle(this,
				R.string.title_set_upload_size_limite, customSeekBar, R.string.cancel, null, R.string.ok, new WizDialogHelper.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int progress = customSeekBar.getProgress();
						// The limit is worked out again from the final progress rather than from
						// the last value shown, using the same rounding as onProgressChanged.
						long limite = (maxLimiteSize * progress) / 100;
						WizSystemSettings.setUploadSizeLimite(SystemSettingActivity.this, limite);
						// Records that the limit was changed in settings, together with the new
						// value.
						WizSystemSettings.setAlterUploadSizeLimiteOpen(SystemSettingActivity.this);
						refreshUploadSizeLimiteSummary();
					}
				});
	}

	/**
	 * 刷新显示sd卡缓存大小
	 */
	private void refreshSdCardCacheSize()
	{
		// This async action and the clear flow both read and write mSDCardCacheSize, so a clear
		// started while this runs uses whatever value the field holds at that moment.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction()
		{
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception
			{
				Context ctx = SystemSettingActivity.this;
				// The measured total is kept in the field so the clear dialog can size its slider
				// from it.
				mSDCardCacheSize = WizMisc.getNotesCapacityOfAccount(ctx, WizAccountSettings.getUserId(ctx));
				return null;
			}

			@Override
			public void onStatus(Object actionData, String status, int time, int total, Object userData)
			{
			}

			@Override
			public void onException(Object actionData, Exception e)
			{
				mSDCardCacheSize = 0;
				// A failed measurement is shown like an empty cache: blank summary and the
				// preference enabled again.
				setClearSDCardCacheSummary(mSDCardCacheSize);
			}

			// onEnd设置sdcard到到summay
			@Override
			public void onEnd(Object actionData, Object ret)
			{
				setClearSDCardCacheSummary(mSDCardCacheSize);
			}

			@Override
			public void onBegin(Object actionData)
			{
				mSDCardCacheSize = 0;
				// The preference stays disabled while measuring, so the clear dialog cannot open
				// with a half-computed size.
				mSystemSetClearSDCardCache.setSummary(R.string.prompt_is_calculated);
				mSystemSetClearSDCardCache.setEnabled(false);
			}

			// 设置sd卡到到summary
			private void setClearSDCardCacheSummary(long byteSize)
			{
				String summary = "";
				// A size of zero or less leaves the summary blank instead of showing "0.00".
				if (byteSize > 0)
				{
					summary = getString(R.string.prompt_sdcard_cache_data_size,
							WizMisc.b2Mb(mSDCardCacheSize, 2));
				}
				mSystemSetClearSDCardCache.setSummary(summary);
				mSystemSetClearSDCardCache.setEnabled(true);
			}
		});
	}

	private void onBeforeClearSDCardCacheData()
	{
		// A zero size may be left over from a failed or unfinished refresh, so it is measured
		// again on the calling thread before the slider range is set.
		if (mSDCardCacheSize <= 0)
		{
			// 有可能之前刷新失败
			mSDCardCacheSize = WizMisc.getNotesCapacityOfAccount(this, WizAccountSettings.getUserId(this));
		}

		final CustomSeekBar customSeekBar = new CustomSeekBar(this);

		// Precision 2 here matches the "0.00" minimum label, while the upload slider uses
		// precision 1 and "0.0".
		customSeekBar.setMax(R.string.prompt_key_mb, WizMisc.b2Mb(mSDCardCacheSize, 2));
		customSeekBar.setMin(R.string.prompt_key_mb, "0.00");
		customSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.OnCustomSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(CustomSeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(CustomSeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser)
			{
				long size = (mSDCardCacheSize * progress) / 100;
				double clear = WizMisc.b2Mb(size, 2);
				seekBar.setValue(R.string.prompt_key_mb, clear);
				seekBar.setDescription(R.string.prompt_clear_sdcard_cache_data_size, clear);
			}
		});

		WizDialogHelper.showCustomTwoTitle(this,
				R.string.title_clear_sdcard_cache_data, customSeekBar, R.string.cancel, null, R.string.ok, new WizDialogHelper.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int progress = customSeekBar.getProgress();
						// Example: with 209715200 cached bytes and the default progress of 50,
						// clearSize is 104857600 bytes; progress 0 gives 0 and nothing is queued.
						long clearSize = (mSDCardCacheSize * progress) / 100;
						if (clearSize > 0)
							onClearSDCardCacheData(clearSize);
					}
				});
		// 设置默认progress为50
		customSeekBar.setProgressTimer(50);
	}

	private void onClearSDCardCacheData(long size)
	{
		final Context ctx = this;
		// The clearing is queued through WizClearSDCardCacheData, which calls back at start, on
		// exception and at the end.
		WizClearSDCardCacheData.addClearAction(this, WizAccountSettings.getUserId(ctx), size,
				new WizClearSDCardCacheData.ClearSDCardCacheStatus()
				{
					@Override
					public void onStart()
					{
						WizLoading.showLoading(SystemSettingActivity.this, R.string.prompt_clear_sdcard_cache_data);
					}

					@Override
					public void onException(Exception e)
					{
					}

					@Override
					public void onEnd(boolean bHasToBeUploadedFile)
					{
						// The size is measured again, because the amount actually freed can differ
						// from the requested size.
						refreshSdCardCacheSize();
						WizLoading.dismissLoading();

						// 由于清除sdcard后,在sdcard中找不到或损坏的数据不能下载，需要进行设置
						WizSystemSettings.DownloadDataType personalDownloadType = WizSystemSettings
								.getPersonalDownLoadDataType(SystemSettingActivity.this);
						WizSystemSettings.DownloadDataType groupDownloadType = WizSystemSettings
								.getGroupDownLoadDataType(SystemSettingActivity.this);
						// Any type that is DOWNLOAD_ALL is reset in settings, and the returned
						// string is pushed into its ListPreference so the screen matches the
						// stored value.
						if (personalDownloadType == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL
								|| groupDownloadType == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL)
						{
							if (personalDownloadType == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL)
							{
								String typeString = WizSystemSettings.reSetPersonalDownLoadDataType(ctx);
								mPersonalDownLoadDataWay.setValue(typeString);
							}
							if (groupDownloadType == WizSystemSettings.DownloadDataType.DOWNLOAD_ALL)
							{
								String typeString = WizSystemSettings.reSetGroupDownLoadDataType(ctx);
								mGroupDownLoadDataWay.setValue(typeString);
							}
							// setValue does not call the change listener, so the summaries are
							// rebuilt here from the new values.
							initDownloadDataWay();
							WizDialogHelper.showOneOkDialog(SystemSettingActivity.this,
									R.string.prompt_reset_download_data_type,
									getString(R.string.prompt_conflict_download_and_clear), null);
						}
					}
				});
	}

	public static final int RESULT_REFRESH_ALL = 100;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code is routed to its own flow; results that are not RESULT_OK leave the
		// settings and check boxes as onPreferenceClick left them.
		if (SelectFolderActivity.ACTIVITY_ID == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				String newPath = SelectFolderActivity.getSelectedFoleder(data);
				String oldPath = WizSystemSettings.getDefaultDirectory(SystemSettingActivity.this);
				// The setting is written only when the folder really changed, which avoids
				// rewriting it and redrawing the summary for the same choice.
				if (!TextUtils.equals(newPath, oldPath))
				{
					WizSystemSettings.setDefaultDirectory(SystemSettingActivity.this, newPath);
					resetDefaultDirectorySummary();
				}
			}
		}
		else if (PasswordSettingSetPasswordActivity.ACTIVITY_ID == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				String pwd = PasswordSettingSetPasswordActivity.getPassword(data);
				setPasswordProtection(true, pwd);
			}
		}
		else if (PasswordSettingCancelPasswordActivity.ACTIVITY_ID == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				// An empty string is passed because the disable path only unchecks the box and
				// does not use the password.
				setPasswordProtection(false, "");
			}
		}

	}

	private void changeAutoAdaptToPhoneScreenState()
	{

		WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Applies the toggle that onPreferenceClick reverted; cancelling the dialog skips
				// this and the box keeps its old state.
				mAutoAdaptToPhoneScreenCheckBox.setChecked(mAutoAdaptToPhoneScreenCheckBox.isChecked() ? false
						: true);
				dialog.dismiss();
				WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction()
				{

					@Override
					public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception
					{
						WizDatabase database = WizDatabase.getDb(SystemSettingActivity.this,
								WizAccountSettings.getUserId(SystemSettingActivity.this), mKbGuid);
						// Clears the saved read progress of all documents in the database opened
						// for this account.
						database.clearAllReadProgress();
						return null;
					}

					@Override
					public void onStatus(Object actionData, String status, int time, int total, Object userData)
					{
					}

					@Override
					public void onException(Object actionData, Exception e)
					{
					}

					@Override
					public void onEnd(Object actionData, Object ret)
					{
					}

					@Override
					public void onBegin(Object actionData)
					{
					}
				});
			}
		};
		WizDialogHelper.showTwoOkCancelDialog(this, R.string.title_change_auto_adapt_2_screen,
				getString(R.string.message_change_auto_adapt_2_screen), null, listener);
	}

	/**
	 * The check box follows b, but a password is stored only when b is true, so this method never
	 * writes the password when protection is turned off.
	 */
	private void setPasswordProtection(boolean b, String password)
	{
		mSystemSettingsPwdProtection.setChecked(b);
		if (b)
		{
			WizSystemSettings.setSystemPassword(SystemSettingActivity.this, password);
		}
	}
}
