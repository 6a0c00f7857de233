/*
 * Hosts the note editor: an XWalk web view shows the note's HTML, and this activity wires the
 * title header, formatting toolbar, keyboard panel, recording bar and result screens around it.
 * init builds the views, then the helpers, then starts initData, which loads the databases and
 * document, prepares certificate passwords, unpacks and injects scripts, and finally loads the
 * page; afterWizEditorInit then reveals the editor. Edits reach the page through EditJsHelper, and
 * saves come back as doTempSave, doFinalSave or doCancelSave with the page's head and body.
 * mInitDataFinish and isWizEditorInited gate result handling, and the personal database's edit
 * guid marks a document whose unpacked files are reused rather than rebuilt.
 */
package cn.lormeza.note;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;
import cn.lormeza.custom.WizXWalkView;
import cn.lormeza.note.sdk.ActivityHelper;
import cn.lormeza.note.sdk.CertHelper;
import cn.lormeza.note.sdk.EditDataHelper;
import cn.lormeza.note.sdk.EditJsHelper;
import cn.lormeza.note.sdk.EditMiscHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.service.RecordService;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.exception.PrepareException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.SystemAppUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMedalUtil;
import cn.lormeza.sdk.util.WizMisc;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public abstract class EditDocumentBaseActivity extends WizBaseActivity implements View.OnClickListener,
		EditJsHelper.JsInterface, EditDataHelper.DataInterface, CertHelper.CertListener {

	public static final int ACTIVITY_ID = WizMisc.getActivityId();
	/**
	 * Element ids passed to every tempSave and finalSave call, so the data helper can strip these
	 * tags from the saved head.
	 */
	public static String[] needDelTagIds = new String[] {
			WizLocalMisc.INJECT_EDIT_JS_ID,
			WizLocalMisc.INJECT_VIEW_JS_ID,
			"wiz_html_default_meta",
			"wiz_img_default_css" };
	protected Activity mActivity;
	private boolean isEdit;
	private Toolbar mToolbar;
	protected WizDatabase mPersonalDb;
	protected WizObject.WizDocument mDocument;
	/**
	 * Head HTML as first reported by initNoteBody; later saves compare against it to tell whether
	 * the content changed.
	 */
	private String mHtml;
	private String mBody;
	protected WizDatabase mDocDb;
	protected String mUserId;
	protected EditDataHelper mDataHelper;
	protected EditText mHeadTitle;
	private TextView mHeadLocation;
	private View mHeadMention;
	private ImageView mHeadSelectTag;
	private TextView mHeadGroup;
	private ImageView mKeyboardImg;
	private ImageView mFontImg;
	private WizXWalkView mXWalkView;
	private CircleProgressBar mLoadingView;
	private LinearLayout mBottomFontBar;
	private EditJsHelper mJsHelper;
	private KPSwitchPanelLinearLayout mPanelLayout;
	protected EditMiscHelper mMiscHelper;
	private LinearLayout mBottomRecordLayout;
	private Chronometer mBottomRecordChronometer;
	private ProgressBar mBottomRecordProgress;
	private String userInfoJsonString;
	private String groupUsersJsonString;
	private ClipboardManager mClipBoardManager;
	private ClipData mOldClipData;
	private MenuItem mAttachItem;
	/**
	 * Subclasses derive the stored title from the page body; it is called just before each temp or
	 * final save.
	 */
	protected abstract String getDocumentTitle(String mBody);
	protected abstract void prepareZiwFile() throws Exception;
	protected abstract void clearCertPassword();
	private CertHelper mCertHelper;
	private String mPreviousClipContent = null;
	/**
	 * Only registered while the activity is resumed, via addClipboardListener and
	 * removeClipboardListener.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener mClipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			if (mClipboardListener != null) {
				ClipData data = mClipBoardManager.getPrimaryClip();
				if (data == null) {
					return;
				}
				if (data.getItemCount() == 0) {
					return;
				}
				ClipData.Item item = data.getItemAt(0);
				String html = null;
				// getHtmlText is used only from Jelly Bean on; older systems fall back to the
				// plain text of the first item.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					html = item.getHtmlText();
				} else {
					html = item.getText().toString();
				}
				// Repeated notifications for the same clip content are ignored, so its images are
				// copied only once.
				if (TextUtils.equals(html, mPreviousClipContent)) {
					return;
				}
				mPreviousClipContent = html;
				for (String imgSrc : HTMLUtil.getHtmlBodyImgUrlSrc(html)) {
					if (imgSrc.startsWith("file:///")) {
						try {
							File srcFile = new File(imgSrc.replaceFirst("file://", ""));
							File destDir = WizStorageManager.getClipImageCacheDirectory(mActivity);
							String destFileName = FileUtil.extractFileName(imgSrc);
							File destFile = new File(destDir, destFileName);
							FileUtil.copyFile(srcFile, destFile);
						} catch (Exception e) {
							Logger.printExceptionToFile(e);
						}
					}
				}
			}
		}
	};
	/**
	 * Maps the font size value the page reports to the toolbar button that shows it;
	 * setSingleChoice marks the matching button and clears the rest.
	 */
	private HashMap<String, Integer> fontSizeMap = new HashMap<String, Integer>() {
		{
			put(EditJsHelper.FontSize.Small.getFontSize(), R.id.fontSmall);
			put(EditJsHelper.FontSize.Normal.getFontSize(), R.id.fontNormal);
			put(EditJsHelper.FontSize.Big.getFontSize(), R.id.fontBig);
			put(EditJsHelper.FontSize.Large.getFontSize(), R.id.fontLarge);
		}
	};
	/**
	 * Same lookup as fontSizeMap, for text colours.
	 */
	private HashMap<String, Integer> foreColorMap = new HashMap<String, Integer>() {
		{
			put(EditJsHelper.FontColor.Color1.getColor(), R.id.fontColor1);
			put(EditJsHelper.FontColor.Color2.getColor(), R.id.fontColor2);
			put(EditJsHelper.FontColor.Color3.getColor(), R.id.fontColor3);
			put(EditJsHelper.FontColor.Color4.getColor(), R.id.fontColor4);
			put(EditJsHelper.FontColor.Color5.getColor(), R.id.fontColor5);
			put(EditJsHelper.FontColor.Color6.getColor(), R.id.fontColor6);
			put(EditJsHelper.FontColor.Color7.getColor(), R.id.fontColor7);
		}
	};
	/**
	 * Same lookup as fontSizeMap, for background colours.
	 */
	private HashMap<String, Integer> backColorMap = new HashMap<String, Integer>() {
		{
			put(EditJsHelper.BgColor.BgColor1.getColor(), R.id.bgColor1);
			put(EditJsHelper.BgColor.BgColor2.getColor(), R.id.bgColor2);
			put(EditJsHelper.BgColor.BgColor3.getColor(), R.id.bgColor3);
			put(EditJsHelper.BgColor.BgColor4.getColor(), R.id.bgColor4);
			put(EditJsHelper.BgColor.BgColorF.getColor(), R.id.bgColorF);
		}
	};
	/**
	 * Starts true and is cleared only after a fresh ziw file was prepared and unpacked in
	 * initData. While it stays true, which happens when an earlier edit session left its files
	 * behind, updateDocumentLocalChanged marks every save as a content change.
	 */
	private boolean existWithException = true;
	/**
	 * Set at the end of initData's onEnd once the page load has been started; together with
	 * isWizEditorInited it decides whether onActivityResult runs now or waits.
	 */
	private boolean mInitDataFinish = false;
	/**
	 * Page zoom reported by onScaleChanged; padding values are divided by it so they keep their
	 * on-screen size.
	 */
	private double mCurrentWebviewScale = 1;
	private boolean isWizEditorInited = false;
	/**
	 * Index of the last chosen amend action, preselected the next time the amend dialog opens; -1
	 * means nothing is preselected.
	 */
	private int mAmendDialogCheckedItem = -1;
	/**
	 * Read by the image result handlers after the picker returns, so it must be set before
	 * launching camera, gallery or finger paint; it is also kept across recreation in the saved
	 * state.
	 */
	private UseImgType mUseImgType = UseImgType.Insert;
	/**
	 * URL returned by loadDocument; onLoadFinished runs the init script only for this URL.
	 */
	private String mDocumentUrl;
	private File mRecordFile;
	/**
	 * Source of the image the user tapped in the editor; the replace, edit and delete actions work
	 * on it.
	 */
	private String mClickedImgSrc;
	/**
	 * Tracks the modal loading window so finalSave ignores a second request while a save is in
	 * progress.
	 */
	private boolean isShowLoading = false;

	/**
	 * These getters read the launching intent; onRestoreInstanceState writes tag, location and kb
	 * guid back into it so the values survive recreation.
	 */
	protected CreateDocumentActivity.CreateType getCreateType() {
		return (CreateDocumentActivity.CreateType) getIntent().getSerializableExtra("create_type");
	}
	protected WizObject.WizTemplate2 getTemplate() {
		return (WizObject.WizTemplate2) getIntent().getSerializableExtra("template");
	}
	protected String getLocation() {
		return getIntent().getStringExtra("location");
	}
	protected abstract WizObject.WizDocument getDocument() throws PrepareException;
	protected abstract void saveNothing();
	protected double getCurrentReadX() {
		return getIntent().getDoubleExtra("read_x", 0);
	}
	protected double getCurrentReadY() {
		return getIntent().getDoubleExtra("read_y", 0);
	}
	protected String getKbGuid() {
		return getIntent().getStringExtra("kb_guid");
	}
	protected String getTagGuid() {
		return getIntent().getStringExtra("tag_guid");
	}
	protected abstract View getEditBottomFontBar();
	protected abstract void setHeadTitle();

	/**
	 * Returns true only when DeviceUtil reports "ARM"; any other type shows a dialog naming the
	 * CPU type and returns false, and the dialog's OK button opens a help page in the browser.
	 */
	protected static boolean isCPUArchMatch(Activity activity) {
		String cpuType = DeviceUtil.getCPUType();
		if (TextUtils.equals(cpuType, "ARM")) {
			return true;
		}
		WizDialogHelper.showOneOkDialog(activity, R.string.editor_error_can_not_edit,
				activity.getString(R.string.editor_error_cpu_arch_mismatch_message, cpuType, WizLocalMisc.getAppName()),
				new WizDialogHelper.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							SystemAppUtil.startBrowserActivity(WizSDK.getApplicationContext(),
									"https://support.example/u/android_x86");
						} catch (SystemAppUtil.IntentNotAvailableException e) {
							Logger.printExceptionToFile(e);
						}
					}
				});
		return false;
	}

	@Override
	public String getUserGuid() {
		return mPersonalDb.getUserInfo().userGuid;
	}

	@Override
	public String getUserAlias() {
		return WizAccountSettings.getUserAlias(mDocDb.getKbGuid());
	}

	@Override
	public String getUserAvatarFileName(String userId) {
		// The path is resolved for the user of the document database, and the avatar file is
		// ensured to exist by that call.
		return WizLocalMisc.getUserAvatarPathEnsureExist(mActivity, mDocDb.getUserId());
	}

	@Override
	public void saveFakeCookie(String cookie) {
		// The cookie is stored per document guid; prepareCookie reads it back into the page.
		WizSystemSettings.saveCookie(mDocument.guid, cookie);
	}

	@Override
	public void setDocumentModified() {
		// Level 1 means the body changed; see updateDocumentLocalChanged for how levels combine.
		updateDocumentLocalChanged(1);
	}

	@Override
	public boolean isPersonalDocument() {
		return mDocDb.isPersonalKb();
	}

	/**
	 * Called with the page's head and body when the user gives up. If nothing changed, the note is
	 * closed at once; otherwise a confirm dialog asks first, and only its OK button discards and
	 * closes.
	 */
	@Override
	public void doCancelSave(String head, String body) {
		updateDocumentLocalChanged(head, body);
		if (mDocument.localChanged == 0) {
			saveNothing();
			onFinish();
		} else {
			WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					saveNothing();
					onFinish();
				}
			};
			WizDialogHelper.showTwoOkCancelWizDialog(mActivity, R.string.prompt_save_cancel_note, null, listener);
		}
	}

	@Override
	public void setDocumentType(String type) {
		mDocument.type = type;
	}

	/**
	 * The cert password is checked before saving so an encrypted note can be written. Any failure
	 * is only logged, and the finally block always resets the shared saving flag so the next save
	 * is not blocked.
	 */
	@Override
	public void doTempSave(String head, String body, boolean isAutoSave) {
		try {
			final boolean isCreate = !isEdit;
			prepareCertPassword();
			updateDocumentLocalChanged(head, body);
			mDocument.title = getDocumentTitle(body);
			mDataHelper.tempSave(mDocDb, mDocument, head, needDelTagIds, isCreate, 0.0, isAutoSave);
		} catch (Exception e) {
			Logger.printExceptionToFile(e);
		} finally {
			EditJsHelper.SAVING_STATUS = EditJsHelper.NOT_SAVING;
		}
	}

	public void onClick(View view) {
		handleAllClick(view.getId());
	}

	/**
	 * Reveals the editor once the page side is ready. It runs on the UI thread because it touches
	 * views, marks the editor as initialised, starts the auto save timer and hides both loading
	 * indicators.
	 */
	public void afterWizEditorInit() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View header = findViewById(R.id.editHeadLayout);
				mXWalkView.setHeader(header);
				// The header height becomes the page's top padding so the text starts below the
				// overlaid header.
				final int height = header.getHeight();
				setTopPadding(height);
				mXWalkView.addTranslateListener(new WizXWalkView.TranslateListener() {
					@Override
					public void onTranslate(float percent, boolean isMaxY) {

					}

					@Override
					public void onTranslate(boolean isMaxY) {
						// When the view reports isMaxY the header is out of the way, so the
						// padding drops to 0; otherwise it goes back to the header height.
						if (isMaxY) {
							setTopPadding(0);
						} else {
							setTopPadding(height);
						}
					}
				});
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(500);
				mXWalkView.startAnimation(animation);
				mXWalkView.setVisibility(View.VISIBLE);
				EditDocumentBaseActivity.this.isWizEditorInited = true;
				mDataHelper.startAutoSaveTimer();
				handleSundries();

				showLoading(false);
				dismissLoadingWindow();
				// Only new Markdown or Text notes get the title focused with the keyboard open;
				// other create types and existing notes do not.
				if (EditDocumentBaseActivity.this instanceof CreateDocumentActivity
						|| EditDocumentBaseActivity.this instanceof CreateMarkdownDocumentActivity) {
					CreateDocumentActivity.CreateType createType = getCreateType();
					if (createType == CreateDocumentActivity.CreateType.Markdown
							|| createType == CreateDocumentActivity.CreateType.Text) {
						mHeadTitle.requestFocus();
						InputManagerUtil.showSoftInputWindow(EditDocumentBaseActivity.this, mHeadTitle);
					}
				}
			}
		});
	}

	/**
	 * Empty hook run by afterWizEditorInit after the auto save timer starts; subclasses may add
	 * setup here.
	 */
	protected void handleSundries() {

	}

	/**
	 * True for the Markdown create screen, or for an existing note whose title ends in ".md". If
	 * getDocument throws PrepareException the answer is false.
	 */
	protected boolean isMarkdown() {
		boolean markdown = false;
		try {
			if (this instanceof CreateMarkdownDocumentActivity) {
				markdown = true;
			} else if (this instanceof EditDocumentActivity) {
				WizObject.WizDocument doc = getDocument();
				if (doc.title.endsWith(".md")) {
					markdown = true;
				}
			}
		} catch (PrepareException ignored) {
			ignored.printStackTrace();
		}
		return markdown;
	}

	@Override
	public void initNoteBody(String head, String body) {
		mHtml = head;
		mBody = body;
	}

	@Override
	public void onEditorClickImage(String src) {
		mClickedImgSrc = src;
		// Dialog items are string resource ids, and handleAllClick has a case for each, so
		// choosing position which dispatches itemsId[which].
		final int[] itemsId = new int[] { R.string.update_imgsrc_editor_image, R.string.update_imgsrc_camera, R.string.update_imgsrc_select_picture,
				R.string.update_imgsrc_finger_paint, R.string.update_imgsrc_delete };
		WizDialogHelper.showMultiItemsDialog(this, R.string.update_imgsrc_editor_image, itemsId,
				new WizDialogHelper.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleAllClick(itemsId[which]);
						dialog.cancel();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithoutBaseLayout(R.layout.activity_edit_document_base);
		init();
	}

	/**
	 * Recording is stopped before the web view is destroyed, and the view reference is dropped
	 * afterwards.
	 */
	@Override
	protected void onDestroy() {
		stopRecord();
		mJsHelper.destroyXWalkView();
		mXWalkView = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mJsHelper.pauseXWalkView();
		removeClipboardListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mJsHelper.resumeXWalkView();
		addClipboardListener();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mRecordFile != null) {
			outState.putString("recordFilePath", mRecordFile.getAbsolutePath());
		}
		outState.putSerializable("useImgType", mUseImgType);
		if (mDocument != null) {
			outState.putString("tag_guid", mDocument.tagGUIDs);
			outState.putString("location", mDocument.location);
			outState.putString("kb_guid", getKbGuid());
			outState.putParcelable("document", mDocument);
		}
		outState.putString("click_img_src", mClickedImgSrc);
		tempSave();
	}

	private synchronized void tempSave() {
		mJsHelper.tempSave(false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The document is taken from the bundle only if initData has not already set one.
		super.onRestoreInstanceState(savedInstanceState);
		mUseImgType = (UseImgType) savedInstanceState.getSerializable("useImgType");
		String recordFilePath = savedInstanceState.getString("recordFilePath");
		if (!TextUtils.isEmpty(recordFilePath)) {
			mRecordFile = new File(recordFilePath);
		}
		if (mDocument == null) {
			mDocument = savedInstanceState.getParcelable("document");
		}
		mClickedImgSrc = savedInstanceState.getString("click_img_src");
		getIntent().putExtra("tag_guid", savedInstanceState.getString("tag_guid"));
		getIntent().putExtra("location", savedInstanceState.getString("location"));
		getIntent().putExtra("kb_guid", savedInstanceState.getString("kb_guid"));
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the moderate trim level stops a running recording; other levels do nothing here.
		if (level == TRIM_MEMORY_MODERATE) {
			stopRecord();
		}
	}

	protected void insertText(String text) {
		mJsHelper.insertText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The web view always gets the result first, even when the editor is not ready yet.
		if (null != mXWalkView) {
			mXWalkView.onActivityResult(requestCode, resultCode, data);
		}
		// Results that arrive before both init flags are set are deferred by waitInitData, which
		// calls this method again once the editor is ready.
		if (!mInitDataFinish || !isWizEditorInited) {
			waitInitData(requestCode, resultCode, data);
			return;
		}
		// Only successful results are handled; cancelled screens change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == AttachmentListActivity.ACTIVITY_ID) {
				// Attachments changed, which counts as a metadata change (level 2).
				updateDocumentLocalChanged(2);
				addAttachmentsShortcuts((ArrayList<WizObject.WizAttachment>) data.getSerializableExtra("attaches"));
			} else if (requestCode == WizTakePhotoActivity.CAMERA_CODE) {
				onCameraResult(data);
			} else if (requestCode == FingerPaintActivity.ACTIVITY_ID) {
				onFingerPaintResult(data);
			} else if (requestCode == VoiceToTextActivity.ACTIVITY_ID) {
				onVoice2TextResult(data);
			} else if (requestCode == WizTakePhotoActivity.PICK_CODE) {
				onOpenGalleryResult(data);
			} else if (requestCode == SelectAllLocationActivity.ACTIVITY_ID) {
				String kbGuid = SelectAllLocationActivity.getKbGuidFromIntent(data);
				String folder = SelectAllLocationActivity.getLocationFromIntent(data);
				WizLocalMisc.onModifyFolderBySelectAllLocation(this, mDocDb, kbGuid, folder, Arrays.asList(mDocument));
				// The document may now live in another knowledge base, so mDocDb is switched to it
				// and later saves, headers and the mention button follow the new base.
				mDocDb = WizDatabase.getDb(this, mUserId, kbGuid);
				mHeadLocation.setText(mDocument.getLocationString(mDocDb));
				mHeadGroup.setText(WizLocalMisc.getDocumentGroupString(mDocDb, mActivity));
				changeMentionViewVisibility();
			} else if (requestCode == SelectFolderActivity.ACTIVITY_ID) {
				String folder = SelectFolderActivity.getSelectedFoleder(data);
				WizLocalMisc.onModifyFolderBySelectFolder(this, mDocDb, folder, Arrays.asList(mDocument));
			} else if (requestCode == SelectTagActivity.ACTIVITY_ID) {
				onSelectTagResult(data);
			} else if (requestCode == SelectGroupMembersActivity.ACTIVITY_ID) {
				onSelectMemberResult(data);
			} else if (requestCode == SvgEditorActivity.ACTIVITY_ID) {
				// After SVG editing the note files are re-injected and the page reloaded, with the
				// view hidden behind the saving window until afterWizEditorInit shows it again.
				try {
					showLoadingWindow(R.string.saving_note);
					mXWalkView.setVisibility(View.INVISIBLE);
					mDataHelper.injectCssAndJs(mDocument);
				} catch (Exception e) {
					Logger.printExceptionToFile(e);
				}
				// Set directly to 1 so the reloaded content is saved as changed.
				mDocument.localChanged = 1;
				mXWalkView.reload(0);
			}
		}
	}

	private void onFingerPaintResult(Intent data) {
		useImg(FingerPaintActivity.getImgFile(data));
	}

	private void onSelectTagResult(Intent data) {
		String guids = SelectTagActivity.getSelectedTagGuids(data);
		// Nothing happens when the selected tags equal the current ones; otherwise the change is
		// recorded as level 2 and the header texts refresh.
		if (!WizMisc.textEquals(guids, mDocument.tagGUIDs)) {
			updateDocumentLocalChanged(2);
			mDocument.tagGUIDs = guids;
			mHeadLocation.setText(mDocument.getLocationString(mDocDb));
			mHeadGroup.setText(WizLocalMisc.getDocumentGroupString(mDocDb, mActivity));
		}
	}

	private void onSelectMemberResult(Intent data) {
		WizMedalUtil.getNewMedal(21, true);
		String selectedNameWithAtStr = SelectGroupMembersActivity.getSelectedGroupMembersStr(data);
		// Selected names are appended to the current title, or to the hint when the title is
		// empty.
		String newTitle = getHeadTitle() + selectedNameWithAtStr;
		mHeadTitle.setText(newTitle);
	}

	@Override
	public void onCertFinish() {
		onFinish();
	}

	@Override
	public void prepareCookie() {
		String cookie = WizSystemSettings.getCookie(mDocument.guid);
		mJsHelper.setCookie(cookie);
	}

	private void initData() {
		// Prepares the document on a background action. work resolves user and databases, loads
		// the document, asks for view setup, checks cert passwords, unpacks the ziw file only when
		// no edit session is recorded for this guid, injects CSS and JS and reads amend user data.
		// Each step's failure becomes a PrepareException with its own error type, which
		// onException shows before closing.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
				mUserId = WizAccountSettings.getUserId(mActivity);
				mDocDb = WizDatabase.getDb(mActivity, mUserId, getKbGuid());
				mPersonalDb = WizDatabase.getDb(mActivity, mUserId, null);

				//初始化笔记
				try {
					if (mDocument == null) {
						mDocument = getDocument();
					}
				} catch (Exception e) {
					Logger.printExceptionToFile(e);
					throw new PrepareException(PrepareException.ErrorType.DOC_ERROR);
				}
				// View setup goes through a status message handled in onStatus, not from work
				// itself, once the document is known.
				thread.sendStatusMessage("setupViews", 0, 0, null);

				//如果有笔记口令,获取口令
				prepareCertPassword();

				//如果没有正在编辑笔记,初始化笔记
				if (!mPersonalDb.editGuidExist(mDocument.guid)) {
					mDataHelper.clearOldCacheFile(mDocument);
					{
						try {
							prepareZiwFile();
						} catch (Exception e) {
							throw new PrepareException(PrepareException.ErrorType.ZIW_ERROR);
						}
					}
					// 解压ziw文件
					{
						try {
							unZipDocument();
						} catch (Exception e) {
							throw new PrepareException(PrepareException.ErrorType.UNZIP_ERROR);
						}
					}
					// Reached only when the files were rebuilt in this run; see the field's
					// comment.
					existWithException = false;
				}

				try {
					mDataHelper.injectCssAndJs(mDocument);
				} catch (Exception e) {
					Logger.printExceptionToFile(e);
					throw new PrepareException(PrepareException.ErrorType.INJECT_ERROR);
				}

				prepareAmendData();
				return null;
			}

			private void prepareAmendData() {
				userInfoJsonString = WizLocalMisc.getUserInfoJson(mActivity, mDocDb);
				groupUsersJsonString = WizLocalMisc.getGroupUsersJson(mActivity, mDocDb);
			}

			private void unZipDocument() throws Exception {
				WizObject.WizCert cert = mPersonalDb.getCert(mDocDb.getBizGuid());
				mDataHelper.unZipDocument(mDocument, mUserId, mDocDb.getBizGuid(), cert);
			}

			@Override
			public void onStatus(Object data, String action, int current, int max, Object detail) {
				if (TextUtils.equals(action, "setupViews")) {
					setupViews();
				}
			}

			@Override
			public void onException(Object data, Exception e) {
				// A FinishException from the cert helper means the user left the password prompt;
				// nothing is shown and the activity is not finished here.
				if (e instanceof CertHelper.FinishException) {
					return;
				}
				Logger.printExceptionToFile(e);
				if (e instanceof PrepareException) {
					ToastUtil.showLongToast(mActivity, e.getMessage());
				} else {
					ToastUtil.showShortToast(mActivity, R.string.init_failed_later);
				}
				finish();
			}

			private void setupViews() {
				// The JS helper is exposed to the page under the name "WizNote".
				mXWalkView.addJavascriptInterface(mJsHelper, "WizNote");
				final View headLayout = findViewById(R.id.editHeadLayout);
				mXWalkView.setHeader(headLayout);
				setHeadTitle();
				mHeadLocation.setText(mDocument.getLocationString(mDocDb));
				mHeadGroup.setText(WizLocalMisc.getDocumentGroupString(mDocDb, mActivity));
				changeMentionViewVisibility();
				// The tag button is shown only for personal knowledge bases.
				mHeadSelectTag.setVisibility(mDocDb.isPersonalKb() ? View.VISIBLE : View.GONE);
				mBottomFontBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onEnd(Object data, Object result) {
				mDataHelper.changeEditStatusOnServer(
						EditDataHelper.EditStatus.Start, mDocDb, mDocument);
				mPersonalDb.setEditGuid(new WizDatabase.WizKbDocGuid(mDocDb.getKbGuid(), mDocument.guid));
				refreshAttachmentNum();
				// The URL is kept so onLoadFinished can tell the note page from other loads.
				mDocumentUrl = mDataHelper.loadDocument(mDocument);
				mInitDataFinish = true;
			}
		});
	}

	@Override
	public void onRecordStart() {
		// Also called from initBottomViews, so a recording that is still running when the screen
		// is rebuilt shows the record bar again.
		if (!RecordService.isRecordRunning()) {
			return;
		}
		mBottomFontBar.setVisibility(View.GONE);
		mBottomRecordLayout.setVisibility(View.VISIBLE);
		// The chronometer counts from now, so the shown time starts at zero.
		mBottomRecordChronometer.setBase(SystemClock.elapsedRealtime());
		mBottomRecordChronometer.start();
	}

	@Override
	public void onVolumeChanged(int progress) {
		mBottomRecordProgress.setProgress(progress);
	}

	@Override
	public void onRecordStop() {
		// Without a record file from startRecord there is nothing to attach, so the bars are left
		// as they are.
		if (mRecordFile == null) {
			return;
		}
		mBottomRecordChronometer.stop();
		mBottomRecordLayout.setVisibility(View.GONE);
		mBottomFontBar.setVisibility(View.VISIBLE);
		updateDocumentLocalChanged(1);
		try {
			// The recorded file is stored as an attachment of this note and its shortcut is
			// inserted into the page.
			WizObject.WizAttachment attchment = saveAttachment(mRecordFile);
			addAttachmentsShortcuts(Arrays.asList(attchment));
		} catch (Exception e) {
			Logger.printExceptionToFile(e);
			ToastUtil.showShortToast(this, R.string.tip_sava_failed);
		}
	}

	@Override
	public void onFirstInputText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mXWalkView.translateUp();
			}
		});
	}

	/**
	 * Order matters: views first so mXWalkView exists, then the action bar, then helpers that take
	 * the view, then the async data load, and the clipboard last.
	 */
	private void init() {
		mActivity = this;
		isEdit = this instanceof EditDocumentActivity;
		initViews();
		initActionbar();
		initMisc();
		initData();
		initClipboard();
	}

	private void initActionbar() {
		{
			setSupportActionBar(mToolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(WizLocalMisc.getDoneResourceId(this));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	}

	private void initMisc() {
		// EditJsHelper is given the view found in initViews, and EditDataHelper uses it, so this
		// must follow initViews.
		mJsHelper = new EditJsHelper(this, mXWalkView, mActivity);
		mDataHelper = new EditDataHelper(this, mActivity, mJsHelper);
		mMiscHelper = new EditMiscHelper(mActivity);
		// Both tool menu groups get styled labels; the three capture items are shown only for
		// Markdown notes.
		mMiscHelper.reShowNotification();
	}

	private void initViews() {
		initHeadViews();
		initXWalkView();
		initBottomViews();
		showLoading(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_note_action, menu);
		mAttachItem = menu.findItem(R.id.action_edit_note_attach);
		MenuItem undoItem = menu.findItem(R.id.action_edit_note_undo);
		MenuItem redoItem = menu.findItem(R.id.action_edit_note_redo);
		WizLocalMisc.changeMenuItemTextStyle(mActivity, menu, R.id.action_edit_note_add, R.string.action_edit_note_group_add);
		WizLocalMisc.changeMenuItemTextStyle(mActivity, menu, R.id.action_edit_note_edit, R.string.edit_mode);
		WizLocalMisc.changeMenuItemTextStyle(mActivity, menu, R.id.action_edit_note_if_save, R.string.action_edit_note_group_save);
		boolean isMarkdown = isMarkdown();
		menu.findItem(R.id.action_edit_note_photo).setVisible(isMarkdown);
		menu.findItem(R.id.action_edit_note_record).setVisible(isMarkdown);
		menu.findItem(R.id.action_edit_note_select_pic).setVisible(isMarkdown);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleAllClick(item.getItemId());
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the font panel or keyboard if one is open; only when nothing was open
		// does it save and leave. The key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!closePanel()) {
				finalSave();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignored while the loading window is showing. A running recording is stopped instead of
	 * saving, so the user must ask again to save. A cert failure shows a toast but the save is
	 * still requested; the page answers with doFinalSave.
	 */
	private synchronized void finalSave() {
		if (isLoadingShow()) {
			return;
		}
		closePanel();
		if (RecordService.isRecordRunning()) {
			stopRecord();
			return;
		}
		try {
			prepareCertPassword();
		} catch (PrepareException e) {
			Logger.printExceptionToFile(e);
			dismissLoadingWindow();
			ToastUtil.showShortToast(this, R.string.cert_init_failed_try_later);
		}
		// 显示进度条
		showLoadingWindow(R.string.saving_note);
		mJsHelper.finalSave();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mJsHelper.newIntentXWalkView(intent);
	}

	@Override
	public void doFinalSave(String head, String body) {
		try {
			// 首先初始化基本数据
			final boolean isCreate = !isEdit;
			updateDocumentLocalChanged(head, body);
			mDocument.title = getDocumentTitle(body);
			// 保存
			mDataHelper.finalSave(mDocDb, mDocument, head, needDelTagIds, isCreate, 0.0);
			onFinish();
		} catch (Exception e) {
			dismissLoadingWindow();
			Logger.printExceptionToFile(e);
			ToastUtil.showShortToastInThread(mActivity, R.string.tip_sava_failed);
		} finally {
			EditJsHelper.SAVING_STATUS = EditJsHelper.NOT_SAVING;
		}
	}

	/**
	 * Ends an edit session: clears the cert password, stops auto save, tells the server editing
	 * stopped and removes the edit guid so the next open unpacks fresh files. A launch from the
	 * widget returns to the home screen and resets that flag. The cache is cleared before the
	 * activity finishes.
	 */
	protected void onFinish() {
		clearCertPassword();
		mDataHelper.stopAutoSaveTimer();
		mDataHelper.changeEditStatusOnServer(EditDataHelper.EditStatus.Stop, mDocDb, mDocument);
		mPersonalDb.deleteEditGuid(mDocument.guid);
		if (WizLocalMisc.isFromWidget) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			WizLocalMisc.isFromWidget = false;
		}
		mDataHelper.clearOldCacheFile(mDocument);
		dismissLoadingWindow();
		finish();
	}

	/**
	 * 取消保存,不报错
	 */
	private void cancelSave() {
		// Like finalSave, an active recording is stopped first and the cancel waits for another
		// request.
		closePanel();
		if (RecordService.isRecordRunning()) {
			stopRecord();
		} else {
			mJsHelper.cancelSave();
		}
	}

	private void setBottomPadding(int dip) {
		// Converts a view distance into page units by dividing by the current zoom.
		mJsHelper.setBottomPadding((int) (dip / mCurrentWebviewScale));
	}

	private void setTopPadding(int dip) {
		// Divides by zoom and adds 20. For a header 120 high at zoom 2.0 the page gets 120 / 2.0 +
		// 20 = 80.
		mJsHelper.setTopPadding((int) (dip / mCurrentWebviewScale) + 20);
	}

	/**
	 * Single dispatch for view clicks, menu items and the image dialog, which passes string
	 * resource ids; every path into an action goes through here.
	 */
	private void handleAllClick(int id) {
		switch (id) {
			case android.R.id.home:
				finalSave();
				break;
			case R.id.action_edit_note_save:
				finalSave();
				break;
			case R.id.action_edit_note_give_up:
				cancelSave();
				break;
			case R.id.action_edit_note_undo:
				mJsHelper.undo();
				break;
			case R.id.action_edit_note_redo:
				mJsHelper.redo();
				break;
			case R.id.action_edit_note_finger:
				mJsHelper.createSvg();
				break;
			case R.id.action_edit_note_photo:
				openCameraWithCheckPermission(UseImgType.Insert);
				break;
			case R.id.action_edit_note_record:
				startRecordWithCheckPermission();
				break;
			// Permission-gated actions call their target by reflection on the method name, so
			// renaming startAddAttachment, openGallery, openCamera, startRecord, openFingerPaint
			// or openVoice2Text makes the lookup fail and the action only prints the error.
			case R.id.action_edit_note_attach:
				try {
					PermissionUtil.executeWithCheckExternal(this, this, EditDocumentBaseActivity.class.getDeclaredMethod("startAddAttachment"));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				break;
			case R.id.action_edit_note_select_pic:
				openGalleryWithCheck(UseImgType.Insert);
				break;
			case R.id.action_edit_note_convert:
				openVoice2TextWithCheckPermission();
				break;
			case R.id.action_edit_note_amend:
				startAmend();
				break;
			case R.id.toolRecord:
				startRecordWithCheckPermission();
				break;
			case R.id.audio_stop:
				stopRecord();
				break;
			case R.id.fontBold:
				mJsHelper.setFontBold();
				break;
			case R.id.fontItalic:
				mJsHelper.setFontItalic();
				break;
			case R.id.fontUnder:
				mJsHelper.setFontUnderLine();
				break;
			case R.id.fontThrough:
				mJsHelper.setFontStrikeThrough();
				break;
			case R.id.fontUnOrder:
				mJsHelper.insertUnOrderList();
				break;
			case R.id.fontOrder:
				mJsHelper.insertOrderList();
				break;
			case R.id.headSize:
				changeHeadSize();
				break;
			case R.id.fontLeft:
				mJsHelper.setFontRight();
				break;
			case R.id.fontRight:
				mJsHelper.setFontLeft();
				break;
			case R.id.fontAlign:
				changeAlign();
				break;
			case R.id.toolCamera:
				openCameraWithCheckPermission(UseImgType.Insert);
				break;
			case R.id.toolPhoto:
				openGalleryWithCheck(UseImgType.Insert);
				break;
			case R.id.toolKeyboard:
				changeKeyboardStates();
				break;
			case R.id.toolTodo:
				mJsHelper.insertTODO();
				break;
			case R.id.fontClear:
				clearSelectionStyle();
				break;
			case R.id.fontColor1:
				setFontColor(EditJsHelper.FontColor.Color1);
				break;
			case R.id.fontColor2:
				setFontColor(EditJsHelper.FontColor.Color2);
				break;
			case R.id.fontColor3:
				setFontColor(EditJsHelper.FontColor.Color3);
				break;
			case R.id.fontColor4:
				setFontColor(EditJsHelper.FontColor.Color4);
				break;
			case R.id.fontColor5:
				setFontColor(EditJsHelper.FontColor.Color5);
				break;
			case R.id.fontColor6:
				setFontColor(EditJsHelper.FontColor.Color6);
				break;
			case R.id.fontColor7:
				setFontColor(EditJsHelper.FontColor.Color7);
				break;
			case R.id.fontSmall:
				setFontSize(EditJsHelper.FontSize.Small);
				break;
			case R.id.fontNormal:
				setFontSize(EditJsHelper.FontSize.Normal);
				break;
			case R.id.fontBig:
				setFontSize(EditJsHelper.FontSize.Big);
				break;
			case R.id.fontLarge:
				setFontSize(EditJsHelper.FontSize.Large);
				break;
			case R.id.bgColor1:
				setBgColor(EditJsHelper.BgColor.BgColor1);
				break;
			case R.id.bgColor2:
				setBgColor(EditJsHelper.BgColor.BgColor2);
				break;
			case R.id.bgColor3:
				setBgColor(EditJsHelper.BgColor.BgColor3);
				break;
			case R.id.bgColor4:
				setBgColor(EditJsHelper.BgColor.BgColor4);
				break;
			case R.id.bgColorF:
				setBgColor(EditJsHelper.BgColor.BgColorF);
				break;
			case R.id.editHeadMention:
				selectMembers();
				break;
			case R.id.editHeadSelectTag:
				selectTag();
				break;
			case R.id.edit_note_folder:
				selectLocation();
				break;
			case R.id.editHeadLocation:
				selectLocation();
				break;
			case R.id.editHeadGroup:
				selectLocation();
				break;
			case R.id.markdownTitle:
				insertText("#");
				break;
			case R.id.markdownBold:
				insertText("**");
				break;
			case R.id.markdownList:
				insertText("- ");
				break;
			case R.id.markdownQuote:
				insertText(">");
				break;
			case R.id.markdownTodo:
				mJsHelper.insertTODO();
				break;
			case R.string.update_imgsrc_editor_image:
				openFingerPaintForEdit();
				break;
			case R.string.update_imgsrc_camera:
				openCameraWithCheckPermission(UseImgType.Replace);
				break;
			case R.string.update_imgsrc_select_picture:
				openGalleryWithCheck(UseImgType.Replace);
				break;
			case R.string.update_imgsrc_finger_paint:
				openFingerPaintForCreate(UseImgType.Replace);
				break;
			case R.string.update_imgsrc_delete:
				deleteImg();
				break;
		}
	}

	private void addClipboardListener() {
		if (mClipBoardManager != null) {
			mClipBoardManager.addPrimaryClipChangedListener(mClipboardListener);
		}
	}

	private void removeClipboardListener() {
		if (mClipBoardManager != null) {
			mClipBoardManager.removePrimaryClipChangedListener(mClipboardListener);
		}
	}

	private void initClipboard() {
		if (mClipBoardManager == null) {
			mClipBoardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		}
	}

	private void selectMembers() {
		SelectGroupMembersActivity.startForResult(this, mDocDb.getKbGuid());
	}

	/**
	 * Group knowledge bases show the mention button and hide the tag button; others do the
	 * opposite.
	 */
	private void changeMentionViewVisibility() {
		mHeadMention.setVisibility(mDocDb.isBizGroupKb() ? View.VISIBLE : View.GONE);
		mHeadSelectTag.setVisibility(mDocDb.isBizGroupKb() ? View.GONE : View.VISIBLE);
	}

	private void openGallery(UseImgType type) {
		mUseImgType = type;
		closePanel();
		// Replacing an image takes a single picture; inserting allows several.
		if (type == UseImgType.Replace) {
			//更换图片
			WizTakePhotoActivity.startForPicture(EditDocumentBaseActivity.this,
					WizTakePhotoActivity.GetType.SinglePick, WizTakePhotoActivity.PICK_CODE);
		} else {
			WizTakePhotoActivity.startForPicture(EditDocumentBaseActivity.this,
					WizTakePhotoActivity.GetType.MultiPick, WizTakePhotoActivity.PICK_CODE);
		}
	}

	private void onOpenGalleryResult(final Intent data) {
		showLoadingWindow(R.string.prompt_adding_image);
		// Runs the file work off the UI thread with the loading window showing; onEnd and
		// onException both close it.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
				List<String> imgsFiles = WizTakePhotoActivity.getImagePaths(data);
				List<String> newImgs = new ArrayList<>();
				// Missing paths are skipped. Each existing image is copied into a new file for
				// this note, then the source file is deleted.
				for (String imgPath : imgsFiles) {
					File image = new File(imgPath);
					if (!image.exists()) {
						continue;
					}
					String newImgFile = mDataHelper.getNewImgFile(mDocument);
					FileUtil.copyFile(image, new File(newImgFile));
					FileUtil.deleteFileOrDirectory(image);
					newImgs.add(newImgFile);
				}
				// Replace uses only the first copied image; if none existed, get(0) throws and
				// onException just logs and closes the window.
				if (mUseImgType == UseImgType.Replace) {
					//更换图片
					useImg(newImgs.get(0));
				} else {
					insertImages(newImgs);
				}
				return null;
			}

			@Override
			public void onEnd(Object data, Object result) {
				dismissLoadingWindow();
			}

			@Override
			public void onException(Object data, Exception e) {
				Logger.printExceptionToFile(e);
				dismissLoadingWindow();
			}
		});
	}

	protected void useImg(String imgFile) {
		switch (mUseImgType) {
			case Insert:
				mJsHelper.insertImage(imgFile);
				break;
			case Replace:
				replaceImg(imgFile);
				break;
		}
	}

	private void replaceImg(String imgFile) {
		// An empty file gives an empty URL; otherwise the page points at "index_files/<name>".
		// Example: a new file ".../b.png" gives "index_files/b.png".
		String imgUrl;
		if (TextUtils.isEmpty(imgFile)) {
			imgUrl = "";
		} else {
			imgUrl = "index_files/" + FileUtil.extractFileName(imgFile);
		}
		mJsHelper.replaceImage(imgUrl);
		// The old file is deleted only when its name differs from the new one, so editing an image
		// in place keeps it. This needs mClickedImgSrc set by onEditorClickImage.
		if (!TextUtils.equals(FileUtil.extractFileName(mClickedImgSrc), FileUtil.extractFileName(imgUrl))) {
			FileUtil.deleteFileOrDirectoryQuietly(mClickedImgSrc.replace("file://", ""));
		}
	}

	private void openGalleryWithCheck(UseImgType type) {
		try {
			PermissionUtil.executeWithCheckExternal(this, this,
					EditDocumentBaseActivity.class.getDeclaredMethod("openGallery", UseImgType.class), type);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void setFontSize(EditJsHelper.FontSize size) {
		// The button highlight is updated locally before the page applies the size, so the toolbar
		// reacts at once.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("fontSize", size.getFontSize());
			setSingleChoice(jsonObject, "fontSize", fontSizeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mJsHelper.setFontSize(size);
	}

	private void setFontColor(EditJsHelper.FontColor color) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("foreColor", color.getColor());
			setSingleChoice(jsonObject, "foreColor", foreColorMap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mJsHelper.setFontColor(color);
	}

	private void clearSelectionStyle() {
		mJsHelper.removeFormat();
	}

	private void changeAlign() {
		// The tag is set by setJustifyView; without one no alignment has been seen yet and the tap
		// does nothing.
		ImageView imageView = (ImageView) findViewById(R.id.fontAlign);
		Object tag = imageView.getTag(R.id.fontAlign);
		if (tag == null) {
			return;
		}
		String align = (String) tag;
		// Each tap moves to the next alignment: left to center, center to right, right to left.
		if (TextUtils.equals(align, "left")) {
			mJsHelper.execCommand("justifyCenter");
		} else if (TextUtils.equals(align, "right")) {
			mJsHelper.execCommand("justifyLeft");
		} else if (TextUtils.equals(align, "center")) {
			mJsHelper.execCommand("justifyRight");
		}
	}

	private void changeHeadSize() {
		ImageView imageView = (ImageView) findViewById(R.id.headSize);
		Object tag = imageView.getTag(R.id.headSize);
		// Cycles h1, h2, h3 and back to h1; a missing or other tag starts at h1.
		String nextSize = "h1";
		if (TextUtils.equals((String) tag, "h1")) {
			nextSize = "h2";
		} else if (TextUtils.equals((String) tag, "h2")) {
			nextSize = "h3";
		} else if (TextUtils.equals((String) tag, "h3")) {
			nextSize = "h1";
		}
		mJsHelper.formatBlock(nextSize);
	}

	@Override
	public void onClickSvg(String svgPath) {
		openSvgEditor(svgPath);
	}

	@Override
	public void onSaveNothing() {
		saveNothing();
	}

	@Override
	public void onSelectionChange(final String json) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(json);
					setBottomToolViewSelected(jsonObject, "bold", R.id.fontBold);
					setBottomToolViewSelected(jsonObject, "underline", R.id.fontUnder);
					setBottomToolViewSelected(jsonObject, "italic", R.id.fontItalic);
					setBottomToolViewSelected(jsonObject, "strikeThrough", R.id.fontThrough);
					setBottomToolViewSelected(jsonObject, "InsertUnorderedList", R.id.fontUnOrder);
					setBottomToolViewSelected(jsonObject, "InsertOrderedList", R.id.fontOrder);
					setJustifyView(jsonObject);
					setHeadSizeView(jsonObject);
					setSingleChoice(jsonObject, "fontSize", fontSizeMap);
					setSingleChoice(jsonObject, "foreColor", foreColorMap);
					setSingleChoice(jsonObject, "backColor", backColorMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Marks the button whose key equals the reported value and clears all others; a value that
	 * matches no key clears them all.
	 */
	private void setSingleChoice(JSONObject jsonObject, String key, HashMap<String, Integer> map) throws JSONException {
		String actual = jsonObject.getString(key);
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			String expectKey = entry.getKey();
			boolean selected = TextUtils.equals(actual, expectKey);
			findViewById(entry.getValue()).setSelected(selected);
		}
	}

	private void setHeadSizeView(JSONObject jsonObject) throws JSONException {
		String value = jsonObject.getString("blockFormat");
		ImageView imageView = (ImageView) findViewById(R.id.headSize);
		// The icon shows the level the next tap will apply, matching changeHeadSize: h1 shows the
		// h2 icon, h2 the h3 icon, and anything else the h1 icon.
		if (TextUtils.equals(value, "h1")) {
			imageView.setImageResource(R.drawable.edit_icon_head2_unchecked);
		} else if (TextUtils.equals(value, "h2")) {
			imageView.setImageResource(R.drawable.edit_icon_head3_unchecked);
		} else if (TextUtils.equals(value, "h3")) {
			imageView.setImageResource(R.drawable.edit_icon_head1_unchecked);
		} else {
			imageView.setImageResource(R.drawable.edit_icon_head1_unchecked);
		}
		imageView.setTag(R.id.headSize, value);
	}

	private void setJustifyView(JSONObject jsonObject) throws JSONException {
		String left = jsonObject.getString("justifyleft");
		String right = jsonObject.getString("justifyright");
		String center = jsonObject.getString("justifycenter");
		String justifyfull = jsonObject.getString("justifyfull");
		ImageView imageView = (ImageView) findViewById(R.id.fontAlign);
		// Full justification is shown as left. When no flag is "1", the icon and tag keep their
		// previous state.
		if (TextUtils.equals(left, "1") || TextUtils.equals(justifyfull, "1")) {
			imageView.setImageResource(R.drawable.edit_icon_align_left_checked);
			imageView.setTag(R.id.fontAlign, "left");
		} else if (TextUtils.equals(right, "1")) {
			imageView.setImageResource(R.drawable.edit_icon_align_right_checked);
			imageView.setTag(R.id.fontAlign, "right");
		} else if (TextUtils.equals(center, "1")) {
			imageView.setImageResource(R.drawable.edit_icon_align_center_checked);
			imageView.setTag(R.id.fontAlign, "center");
		}
	}

	private void setBgColor(EditJsHelper.BgColor color) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("backColor", color.getColor());
			setSingleChoice(jsonObject, "backColor", backColorMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mJsHelper.setBgColor(color);
	}

	private void setBottomToolViewSelected(JSONObject jsonObject, String item, int id) throws JSONException {
		String value = jsonObject.getString(item);
		// Only the string "1" counts as active.
		boolean selected = TextUtils.equals(value, "1");
		findViewById(id).setSelected(selected);
	}

	/**
	 * Returns true when the font panel or keyboard was open and is now hidden, so callers such as
	 * onKeyDown can tell whether anything was closed.
	 */
	private boolean closePanel() {
		if (mFontImg.isSelected() || mKeyboardImg.isSelected()) {
			KPSwitchConflictUtil.hidePanelAndKeyboard(mPanelLayout);
			mFontImg.setSelected(false);
			mKeyboardImg.setSelected(false);
			return true;
		}
		return false;
	}

	private void changeKeyboardStates() {
		// mKeyboardImg's selected state follows the keyboard listener in initBottomViews, so it
		// reflects whether the keyboard is up.
		if (mKeyboardImg.isSelected()) {
			InputManagerUtil.hideSoftInputWindow(this);
		} else {
			InputManagerUtil.showSoftInputWindow(this, mXWalkView);
		}
	}

	protected void insertImages(List<String> imgsFiles) {
		mJsHelper.insertImages(imgsFiles);
	}

	private void deleteImg() {
		mJsHelper.deleteImage();
	}

	/**
	 * Recurses through nested groups so every group and leaf view routes clicks to onClick.
	 */
	private void setGroupChildOnClickListener(ViewGroup group) {
		group.setOnClickListener(this);
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setGroupChildOnClickListener((ViewGroup) child);
			} else {
				child.setOnClickListener(this);
			}
		}
	}

	private void initBottomViews() {
		FrameLayout editToolLayout = (FrameLayout) findViewById(R.id.editBottomToolbar);
		setGroupChildOnClickListener(editToolLayout);
		mBottomRecordLayout = (LinearLayout) findViewById(R.id.editBottomAudioBar);
		mBottomRecordChronometer = (Chronometer) findViewById(R.id.audio_timer);
		mBottomRecordProgress = (ProgressBar) findViewById(R.id.audio_progress);
		mBottomFontBar = (LinearLayout) getEditBottomFontBar();
		mFontImg = (ImageView) findViewById(R.id.toolFont);
		mKeyboardImg = (ImageView) findViewById(R.id.toolKeyboard);
		mPanelLayout = (KPSwitchPanelLinearLayout) findViewById(R.id.panel);
		setGroupChildOnClickListener(mPanelLayout);
		// When the keyboard appears the font button is cleared, and the keyboard button follows
		// the keyboard's state.
		KeyboardUtil.attach(this, mPanelLayout,
				new KeyboardUtil.OnKeyboardShowingListener() {
					@Override
					public void onKeyboardShowing(boolean isShowing) {
						if (isShowing) {
							mFontImg.setSelected(false);
						}
						mKeyboardImg.setSelected(isShowing);
					}
				});
		// The font button toggles the panel; turning it off hides the panel and
		// changeKeyboardStates then shows the keyboard, since the keyboard button is not selected
		// at that point.
		KPSwitchConflictUtil.attach(mPanelLayout, mFontImg,
				mXWalkView,
				new KPSwitchConflictUtil.SwitchClickListener() {
					@Override
					public void onClickSwitch(View v, boolean isOn) {
						mXWalkView.requestFocus();
						if (isOn) {
							mPanelLayout.setVisibility(View.VISIBLE);
							mFontImg.setSelected(true);
						} else {
							mFontImg.setSelected(false);
							changeKeyboardStates();
						}
					}
				});
		onRecordStart();
	}

	private void initHeadViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mHeadTitle = (EditText) findViewById(R.id.editHeadTitle);
		mHeadMention = findViewById(R.id.editHeadMention);
		ImageView headFolder = (ImageView) findViewById(R.id.edit_note_folder);
		mHeadSelectTag = (ImageView) findViewById(R.id.editHeadSelectTag);
		mHeadGroup = (TextView) findViewById(R.id.editHeadGroup);
		mHeadLocation = (TextView) findViewById(R.id.editHeadLocation);
		mHeadMention.setOnClickListener(this);
		mHeadSelectTag.setOnClickListener(this);
		headFolder.setOnClickListener(this);
		mHeadGroup.setOnClickListener(this);
		mHeadLocation.setOnClickListener(this);
	}

	private void initXWalkView() {
		mXWalkView = (WizXWalkView) findViewById(R.id.xwalkview);
		// Hidden until afterWizEditorInit fades it in.
		mXWalkView.setVisibility(View.INVISIBLE);
		// 设置client
		mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
			@Override
			public void onLoadFinished(XWalkView view, String url) {
				super.onLoadFinished(view, url);
				if (TextUtils.equals(url, mDocumentUrl)) {
					mJsHelper.loadInitScript(userInfoJsonString, groupUsersJsonString,
							mUserId,
							getCurrentReadX(),
							getCurrentReadY(),
							!isEdit);
				}
			}
		});
		mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
			@Override
			public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				mCurrentWebviewScale = newScale;
			}
		});
	}

	private void showLoading(boolean show) {
		// Only the edit screen shows this spinner; create screens skip it. The view is looked up
		// once and kept.
		if (!isEdit) {
			return;
		}
		if (mActivity == null) {
			return;
		}
		if (mLoadingView == null) {
			mLoadingView = (CircleProgressBar) mActivity.findViewById(R.id.loading_progress);
		}
		mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showLoadingWindow(int text) {
		isShowLoading = true;
		WizLoading.showLoading(this, text);
	}

	private void dismissLoadingWindow() {
		isShowLoading = false;
		WizLoading.dismissLoading();
	}

	private boolean isLoadingShow() {
		return isShowLoading;
	}

	private void startAddAttachment() {
		AttachmentListActivity.startForResult(EditDocumentBaseActivity.this, mDocDb.getKbGuid(), mDocument.guid);
	}

	/**
	 * Falls back to the hint when the title is empty, so a note saved without a typed title keeps
	 * the hint text.
	 */
	private String getHeadTitle() {
		String title = mHeadTitle.getText().toString();
		if (TextUtils.isEmpty(title)) {
			title = mHeadTitle.getHint().toString();
		}
		return title;
	}

	/**
	 * A title change counts as level 2. A changed head, or leftover files from an earlier session
	 * (existWithException), counts as level 1.
	 */
	private void updateDocumentLocalChanged(String head, String body) {
		String newTitle = getHeadTitle();
		if (!TextUtils.equals(newTitle, mDocument.title)) {
			updateDocumentLocalChanged(2);
			mDocument.title = newTitle;
		}
		if ((!TextUtils.equals(head, mHtml)) || existWithException) {
			updateDocumentLocalChanged(1);
		}
	}

	/**
	 * Levels: 0 unchanged, 1 content changed, 2 only metadata changed. Level 1 always wins, and
	 * level 2 never overwrites it; for example 1 followed by 2 stays 1. Each non-zero update also
	 * reports a modify status to the server.
	 */
	private void updateDocumentLocalChanged(int localChange) {
		if (localChange == 0) {
			mDocument.localChanged = localChange;
		} else if (localChange == 1) {
			mDocument.localChanged = localChange;
			mDataHelper.changeEditStatusOnServer(EditDataHelper.EditStatus.Modify, mDocDb, mDocument);
		} else if (localChange == 2) {
			if (mDocument.localChanged != 1) {
				mDocument.localChanged = localChange;
				mDataHelper.changeEditStatusOnServer(EditDataHelper.EditStatus.Modify, mDocDb, mDocument);
			}
		}
	}

	/**
	 * 在一定情况下，调用onActivityResult之前可能js还没有注入完毕，因此手动等待一段时间
	 */
	private void waitInitData(final int requestCode, final int resultCode,
	                          final Intent data) {
		// Polls every 100 ms on a new thread until both init flags are set, then repeats
		// onActivityResult on the UI thread with the same arguments.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mInitDataFinish || !isWizEditorInited) {
					SystemClock.sleep(100);
				}
				// 执行回调
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onActivityResult(requestCode, resultCode, data);
					}
				});
			}
		});
		thread.start();
	}

	private void addAttachmentsShortcuts(List<WizObject.WizAttachment> attaches) {
		// Shortcuts are copied first, skipping any attachment that fails, then the count icon is
		// refreshed and each shortcut is inserted into the page.
		Map<String, String> all = new HashMap<>();
		for (WizObject.WizAttachment attach : attaches) {
			try {
				String shortUrl = WizLocalMisc.copyAttachmentShortcut(mActivity, mDocument, attach,
						mXWalkView);
				all.put(attach.guid, shortUrl);
			} catch (Exception e) {
				Logger.printExceptionToFile(e);
			}
		}
		refreshAttachmentNum();
		for (String guid : all.keySet()) {
			String shortUrl = all.get(guid);
			mJsHelper.addAttachmentShortcut(guid, shortUrl);
		}
	}

	private void selectLocation() {
		// Folder changes are allowed only when the database says this document can be edited.
		if (!mDocDb.canEditCurrentDocument(mDocument.guid)) {
			return;
		}
		ActivityHelper.modifyDocumentFolder(this, mDocDb, mDocument);
	}

	protected void startRecordWithCheckPermission() {
		try {
			PermissionUtil.executeWithCheckRecord(this, this,
					EditDocumentBaseActivity.class.getDeclaredMethod("startRecord"));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void startRecord() {
		// The returned file is kept for onRecordStop and stored in the saved state.
		mRecordFile = mDataHelper.startRecord(mDocument);
	}

	private void stopRecord() {
		mDataHelper.stopRecord();
	}

	private void selectTag() {
		ActivityHelper.modifyPersonalDocumentTag(this, mDocDb, mDocument.tagGUIDs);
	}

	protected void openCameraWithCheckPermission(UseImgType type) {
		try {
			PermissionUtil.executeWithCheckCamera(this, this,
					EditDocumentBaseActivity.class.getDeclaredMethod("openCamera", UseImgType.class), type);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	protected void openCamera(UseImgType type) {
		// isOpenCamera is set here and cleared in onCameraResult.
		isOpenCamera = true;
		mUseImgType = type;
		closePanel();
		WizTakePhotoActivity.startForPicture(EditDocumentBaseActivity.this,
				WizTakePhotoActivity.GetType.Capture,
				WizTakePhotoActivity.CAMERA_CODE);
	}

	private void onCameraResult(final Intent data) {
		isOpenCamera = false;
		WizMedalUtil.getNewMedal(9, true);
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object param) throws Exception {
				// The first returned path is used; an empty list or a missing file shows a failure
				// toast and nothing is inserted.
				showLoadingWindow(R.string.prompt_adding_image);
				List<String> resList = WizTakePhotoActivity
						.getImagePaths(data);
				if (WizMisc.isEmptyArray(resList)) {
					ToastUtil.showShortToastInThread(mActivity, R.string.save_photo_failed);
					return null;
				}
				String path = resList.get(0);
				File image = new File(path);
				if (!image.exists()) {
					ToastUtil.showShortToastInThread(mActivity, R.string.save_photo_failed);
					return null;
				}
				// The photo is copied into a new file for this note and the source deleted, then
				// inserted or used to replace according to mUseImgType.
				String newImgFile = mDataHelper.getNewImgFile(mDocument);
				FileUtil.copyFile(image, new File(newImgFile));
				FileUtil.deleteFileOrDirectory(image);
				useImg(newImgFile);
				return null;
			}

			@Override
			public void onEnd(Object data, Object result) {
				dismissLoadingWindow();
			}

			@Override
			public void onException(Object data, Exception e) {
				dismissLoadingWindow();
				Logger.printExceptionToFile(e);
			}
		});
	}

	protected void openFingerPaintForCreate(final UseImgType type) {
		try {
			// The new file path is made first and painted into; the result comes back through
			// onFingerPaintResult using the given mode.
			String newImgFile = mDataHelper.getNewImgFile(mDocument);
			mUseImgType = type;
			openFingerPaintWithCheck(newImgFile);
		} catch (ExternalStorageNotAvailableException e) {
			Logger.printExceptionToFile(e);
		}
	}

	private void openFingerPaintForEdit() {
		try {
			//编辑
			mUseImgType = UseImgType.Replace;
			String newImgFile = mDataHelper.getNewImgFile(mDocument);
			String imgFileName = FileUtil.extractFileName(mClickedImgSrc);
			File indexFileDir = mDataHelper.getEditIndexDir(mDocument);
			File imgFile = new File(indexFileDir, imgFileName);
			FileUtil.copyFile(imgFile, new File(newImgFile));
			openFingerPaintWithCheck(newImgFile);
		} catch (ExternalStorageNotAvailableException | IOException e) {
			Logger.printExceptionToFile(e);
		}
	}

	private void openFingerPaintWithCheck(String newImgFile) {
		try {
			PermissionUtil.executeWithCheckExternal(this, this,
					EditDocumentBaseActivity.class.getDeclaredMethod("openFingerPaint", String.class), newImgFile);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void openFingerPaint(String newImgFile) {
		closePanel();
		FingerPaintActivity.startForResult(EditDocumentBaseActivity.this, newImgFile);
	}

	protected void openSvgEditor(String svgPath) {
		SvgEditorActivity.startEdit(this, svgPath,
				mDocDb.getKbGuid(),
				mDocument.guid);
	}

	protected void openVoice2TextWithCheckPermission() {
		try {
			PermissionUtil.executeWithCheckRecord(this, this,
					EditDocumentBaseActivity.class.getDeclaredMethod("openVoice2Text"));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	protected void openVoice2Text() {
		// Voice input is refused while a recording runs.
		if (RecordService.isRecordRunning()) {
			ToastUtil.showShortToast(this, R.string.prompt_can_not_voice_2_text);
			return;
		}
		closePanel();
		VoiceToTextActivity.startActivityForResult(EditDocumentBaseActivity.this);
	}

	private void startAmend() {
		// Returns quietly when WizLocalMisc says amendments cannot start for this document.
		if (!WizLocalMisc.canStartAmend(mActivity, mDocument)) {
			return;
		}
		final int[] choices = new int[]{
				R.string.amend_begin,
				R.string.amend_end,
				R.string.amend_accept,
				R.string.amend_refuse };
		WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen index is kept so the dialog preselects it next time.
				mAmendDialogCheckedItem = which;
				switch (choices[which]) {
					case R.string.amend_begin:
						mJsHelper.beginAmend();
						break;
					case R.string.amend_end:
						mJsHelper.endAmend();
						break;
					case R.string.amend_accept:
						mJsHelper.acceptAllAmend();
						break;
					case R.string.amend_refuse:
						mJsHelper.refuseAllAmend();
						break;
				}
				dialog.dismiss();
			}
		};
		WizDialogHelper.showSingleChoiceDialog(this, R.string.amend, choices,
				mAmendDialogCheckedItem, listener);
	}

	private void onVoice2TextResult(Intent data) {
		String location = VoiceToTextActivity.getData(data);
		insertText(location);
	}

	protected boolean checkPermission(String permission, int requestCode) {
		// Returns the current grant; when not granted it also requests the permission with
		// requestCode and returns false, so the caller must wait for the permission result.
		boolean permissionGrant = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		if (!permissionGrant) {
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
		return permissionGrant;
	}

	protected WizObject.WizAttachment saveAttachment(File tempFile) throws Exception {
		WizObject.WizAttachment attach = WizObject.WizAttachment.generateByFile(tempFile, mDocument.guid);
		// 保存数据库
		mDocDb.saveAttachment(attach, tempFile.getAbsolutePath());
		return attach;
	}

	protected void refreshAttachmentNum() {
		// 刷新附件个数
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
				int num = mDocDb.getAttachmentsCountFromDb(mDocument.guid);
				while (mAttachItem == null) {
					SystemClock.sleep(100);
				}
				return WizLocalMisc.getAttachmentNumDrawableResIdForActionbar(num, EditDocumentBaseActivity.this);
			}

			@Override
			public void onEnd(Object data, Object result) {
				mAttachItem.setIcon((int) result);
			}
		});
	}

	private void prepareCertPassword() throws PrepareException {
		// The helper is created once, from the first document and kb guid seen.
		if (mCertHelper == null) {
			mCertHelper = new CertHelper(mActivity, mDocument, getKbGuid(), this);
		}
		try {
			// Only encrypted knowledge bases or documents need the password. If the stored
			// password fails the cert check it is cleared and the method runs again to ask anew.
			// Any failure, including one from that repeat, becomes a CERT_ERROR PrepareException.
			if (mDocDb.getKb().isEncrypt() || mDocument.isEncrypted(this, mPersonalDb.getUserId())) {
				mCertHelper.prepareCertPassword(true);
				String bizGuid = mDocDb.getBizGuid();
				String certPassword = WizAccountSettings.getCertPassword(bizGuid);
				WizObject.WizCert cert = mPersonalDb.getCert(bizGuid);
				if (!cert.checkPassword(certPassword)) {
					WizAccountSettings.clearCertPassword(bizGuid);
					prepareCertPassword();
				}
			}
		} catch (Exception e) {
			throw new PrepareException(PrepareException.ErrorType.CERT_ERROR);
		}
	}

	/**
	 * Insert adds a new image at the cursor; Replace swaps the image the user tapped.
	 */
	protected enum UseImgType {
		Insert,Replace
	}
}
