/*
 * Base activity for the older note editors, holding one note (mDocument) from intent to save.
 * initParams opens the knowledge base named by the intent and either makes a new note object or
 * takes an existing one, which it unpacks from its archive into an edit folder. Toolbar, font,
 * image, folder and tag actions mostly only set mDocument.localChanged to 1 and leave the real
 * editing to subclass overrides. Back, home and the save prompt run onSaveDocument; onStop
 * auto-saves while the activity stays alive. Each save goes through isLocalChanged, builds title,
 * body and page HTML, and writes them with saveDocumentWithRamHtml.
 */
package cn.lormeza.note;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.CertHelper;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

/**
 * Common base of the older editors (plain text, web page, Chromium and Crosswalk): it reads the
 * note named by the intent (or makes a new one), unpacks it into the note's edit folder, keeps
 * title, folder, tags and the changed flag, and saves through WizDatabase.saveDocumentWithRamHtml.
 * Screens that set their layout before onCreate get onCreateTask here; the others run their own
 * init (initParams, initView, initEditData).
 */
public class EditNoteBaseActivity extends WizBaseActivity implements View.OnClickListener {

    /**
     * One above RESULT_FIRST_USER, so it cannot equal RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_RESET_ALL = RESULT_FIRST_USER + 1;
    /** onSaveDocument: save and stay, save and leave. */
    protected static final int SAVE_STAY = 0;
    protected static final int SAVE_EXIT = 1;
    /**
     * Both request codes come from WizMisc.getActivityId, and onActivityResult tells them apart
     * from the two picker screens' ACTIVITY_ID values.
     */
    private static final int REQUEST_PICK_IMAGE = WizMisc.getActivityId();
    private static final int REQUEST_CAMERA = WizMisc.getActivityId();
    /**
     * The same id list drives listener setup in initFontButton, highlighting in updateEditToolBar
     * and clearing in resetEditToolBarDefault, so a new font button must be added here to take
     * part in all three.
     */
    private static final int[] FONT_BUTTONS = { R.id.text_font_bold, R.id.text_font_strikethrough,
            R.id.text_font_color, R.id.text_font_unorder_list, R.id.text_font_order_list, R.id.text_font_size,
            R.id.text_paste_text, R.id.text_to_do };

    /**
     * Handed to every saveDocumentWithRamHtml call in this class, the normal save and the copy
     * alike.
     */
    public static String[] needDelTagIds = new String[] { WizLocalMisc.mInJectEditJSId, "edit.div" };

    /**
     * Read from the "keyOfAddAttachmentType" extra by initAttachmentType; in this class only
     * Camera changes what defaultAction does.
     */
    public enum AddAttachmentType {
        Null, Camera, Audio, Paint, VoiceToText, Markdown
    }

    /**
     * Records whether a pending image result should be inserted or should replace the tapped
     * image: INSERT before taking a photo, REPLACE before picking a replacement.
     */
    protected enum ImageUsing {
        INSERT, REPLACE
    }

    protected WizDatabase mDb;
    protected WizObject.WizDocument mDocument;
    protected WizObject.WizTemplate mTemplate;
    protected AddAttachmentType type = AddAttachmentType.Null;
    protected boolean mLoadingEnd = false;
    protected boolean endHtml = false;
    protected boolean isListenLayoutChange = false;
    protected String mNoteText;
    protected String mNoteOldText;
    protected String mOldNoteBody;
    protected String mOnClickImgSrc = "";
    protected ImageUsing mImageUsing = ImageUsing.INSERT;
    /**
     * Ids of font buttons that updateEditToolBar shows as selected; every id left out is shown
     * unselected.
     */
    protected HashSet<Integer> mEditToolBar = new HashSet<Integer>();
    protected ClipboardManager mClipBoard;
    /**
     * Stays "{}" when initEditData fails to build the user object.
     */
    protected String userInfoJsonString = "{}";
    protected String groupUsersJsonString = "[]";
    /**
     * Title as of the last load, rename or save; isLocalChanged compares the title view against it
     * to detect a rename.
     */
    private String mCurrentTitle;
    /**
     * Full page HTML; while null, saving builds the page from the body with HTMLUtil.text2Html.
     */
    private String mPageHtml;
    /**
     * Path the camera is asked to write to; onActivityResult uses it only if the file exists by
     * then.
     */
    private String mCameraFile;

    public static String getKbGuidFromIntent(Intent intent) {
        // A null intent gives null rather than an exception, so a missing extra and a missing
        // intent look the same to callers.
        return intent == null ? null : intent.getStringExtra("keyOfGroupKbGuid");
    }

    public static String getDocumentGuidFromIntent(Intent intent) {
        return intent == null ? null : intent.getStringExtra("keyofNoteGuid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view has children only if the subclass called setContentView before
        // super.onCreate; the others skip this block and run their own init later.
        super.onCreate(savedInstanceState);
        mClipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            initActionBar();
            initParams();
            // A non-null saved state means the system is recreating the activity, which subclasses
            // can use to skip first-time actions.
            onCreateTask(savedInstanceState != null);
        }
    }

    protected void onCreateTask(boolean reCreate) {
        initAttachmentType();
        initView();
        initOnClick();
        setNoteGroupAndDir();
    }

    protected void initActionBar() {
        if (getSupportActionBar() != null) {
            // The up arrow arrives as android.R.id.home, which onOptionsItemSelected routes to
            // saveAndBack.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The database and the note: an existing one unpacked into its edit folder, a copy, or a new one. */
    protected void initParams() {
        String userId = WizAccountSettings.getUserId(this);
        // A null kb guid from the intent is passed straight to getDb.
        mDb = WizDatabase.getDb(this, userId, getKbGuidFromIntent(getIntent()));
        String guid = getDocumentGuidFromIntent(getIntent());
        // An empty guid, or a guid not found in the database, both lead to a brand-new note.
        WizObject.WizDocument doc = TextUtils.isEmpty(guid) ? null : mDb.getDocumentByGuid(guid);
        if (doc == null) {
            mDocument = new WizObject.WizDocument();
            mDocument.guid = WizMisc.genGUID();
            mDocument.location = getIntent().getStringExtra("keyOfNotePath");
            mDocument.tagGUIDs = getIntent().getStringExtra("keyOfNoteTagGuids");
            mDocument.type = "document";
            mDocument.fileType = "";
            mDocument.title = getDefaultTitle();
            // New notes inherit the encryption setting of the knowledge base they are created in.
            mDocument.encrypted = mDb.getKb().isEncrypt();
            return;
        }
        mDocument = doc;
        // For a copy, the note is loaded again as a separate object, so changing its guid and
        // clearing its creation date leave doc untouched.
        if (isCopyNote()) {
            mDocument = mDb.getDocumentByGuid(guid);
            mDocument.guid = WizMisc.genGUID();
            mDocument.dateCreated = null;
        }
        try {
            // The archive is read from the original note (doc) and unpacked into the edit folder
            // of mDocument, which for a copy is the object with the new guid.
            File ziw = doc.getZiwFile(this, userId);
            if (ziw.exists()) {
                String bizGuid = mDb.getBizGuid();
                // The password and certificate of the group (biz) the database belongs to are
                // handed to the unzip.
                ZiwUtil.unzipZiwFile(ziw, new File(mDocument.getEditNotePath(this)), "",
                        CertHelper.getInstance().getCertPassword(bizGuid), CertHelper.getInstance().getCert(bizGuid));
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            ToastUtil.showShortToastInThread(this, e.getMessage() == null ? e.toString() : e.getMessage());
            // Any failure to unpack ends the screen; the return keeps mOldNoteBody and
            // mCurrentTitle from being set from a half-unpacked note.
            finish();
            return;
        }
        if (isCopyNote()) {
            // A copy starts out changed, so the first save writes it even if the user edits
            // nothing.
            mDocument.localChanged = 1;
        }
        // The body is read from the unpacked cache file, so this needs the unzip above to have
        // succeeded.
        mOldNoteBody = HTMLUtil.getHtmlBody(getNoteCacheFile());
        mCurrentTitle = mDocument.title;
    }

    @SuppressWarnings("deprecation")
    protected void initAttachmentType() {
        // getSerializableExtra returns null when the extra is missing; the instanceof checks then
        // leave the defaults (type Null, no template).
        Object t = getIntent().getSerializableExtra("keyOfAddAttachmentType");
        if (t instanceof AddAttachmentType) {
            type = (AddAttachmentType) t;
        }
        Object template = getIntent().getSerializableExtra("keyOfTemplate");
        if (template instanceof WizObject.WizTemplate) {
            mTemplate = (WizObject.WizTemplate) template;
        }
    }

    protected void initView() {
        View title = getNoteTitle();
        // A new note or a copy keeps whatever the layout's title view already shows.
        if (title instanceof TextView && isEditNote()) {
            ((TextView) title).setText(mDocument.title);
        }
    }

    protected void initOnClick() {
    }

    /** Listens to the font bar's buttons found in the layout. */
    protected void initFontButton() {
        // Buttons a given layout lacks are skipped, so one list serves every editor variant.
        for (int id : FONT_BUTTONS) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // Both hook spellings are called, so an override of either one takes effect.
        hideFountButton();
        hideFontButton();
    }

    protected void hideFountButton() {
    }

    protected void hideFontButton() {
    }

    protected void initEditData() {
        try {
            JSONObject user = new JSONObject();
            user.put("user_guid", WizAccountSettings.getUserId(this));
            // The alias is looked up for the current knowledge base, so the same user can get
            // different names in different groups.
            user.put("user_name", WizAccountSettings.getUserAlias(mDb.getKbGuid()));
            userInfoJsonString = user.toString();
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
        }
        // Called even when building the user JSON failed, so loading never depends on that step.
        loadDocumentData();
    }

    /** The page is shown when it has not reported its load within two seconds. */
    protected void startTimerFor2Second() {
        // Posted on the main looper because the runnable touches views.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                View loading = findViewById(R.id.edit_webnote_loading);
                // mLoadingEnd becomes true only through setLoadingEnd; once it is set, this timer
                // leaves the loading view alone.
                if (!mLoadingEnd && loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
        }, 2000);
    }

    protected void loadDocumentData() {
    }

    protected void refreshAttachmentNum() {
        if (getSupportActionBar() != null) {
            // The attachment count is read from the database on each call, so a refresh after
            // adding or removing attachments shows the new number.
            int num = mDb.getDocumentAttachments(mDocument.guid).size();
            getSupportActionBar().setIcon(WizLocalMisc.getAttachmentNumDrawableResIdForActionbar(num, this));
        }
    }

    protected void setLoadingEnd() {
        mLoadingEnd = true;
    }

    // ------------------------------ views ------------------------------

    protected View getEditNoteView() {
        return null;
    }

    protected View getNoteTitle() {
        return findViewById(R.id.edit_note_title);
    }

    protected View getEditNoteHead() {
        return findViewById(R.id.edit_note_head);
    }

    protected View getEditNoteContentView() {
        return findViewById(R.id.edit_note_content);
    }

    protected View getFontBar() {
        return findViewById(R.id.edit_note_font_bar);
    }

    protected View getStopRecord() {
        return findViewById(R.id.edit_note_stop_record);
    }

    protected void hideHeadBar() {
    }

    protected void showInput(View view) {
        WizSystemSettings.showSoftInputWindow(this, view);
    }

    protected void requestContentViewBodyFocus() {
        View v = getEditNoteView();
        if (v != null) {
            v.requestFocus();
        }
    }

    /** The folder (or the group's tags) in the action bar's subtitle. */
    protected void setNoteGroupAndDir() {
        if (getSupportActionBar() != null && mDocument != null) {
            // A personal knowledge base shows the note's folder; a null location is treated as ""
            // so a new note without a folder still builds a name. Group notes show their tags
            // instead.
            getSupportActionBar().setSubtitle(mDb.isPersonalKb()
                    ? new WizObject.WizLocation(mDocument.location == null ? "" : mDocument.location).getFullDisplayName()
                    : WizLocalMisc.getDocumentTagsFullName(mDb, mDocument));
        }
    }

    // ------------------------------ title ------------------------------

    protected String getDefaultTitle() {
        return getString(R.string.new_note);
    }

    protected String getCurrentTitle() {
        return mCurrentTitle;
    }

    protected void setCurrentTitle(String title) {
        mCurrentTitle = title;
    }

    protected String getNoteTitleContents() {
        View v = getNoteTitle();
        if (v instanceof TextView) {
            // Trimmed, so "  Plan " and "Plan" count as the same title when isLocalChanged
            // compares.
            return ((TextView) v).getText().toString().trim();
        }
        // Without a title view, the remembered title stands in, and never null.
        return mCurrentTitle == null ? "" : mCurrentTitle;
    }

    protected void setNoteTitleContents(String title) {
        mCurrentTitle = title;
        View v = getNoteTitle();
        if (v instanceof TextView) {
            ((TextView) v).setText(title);
        }
    }

    protected void reSetNoteTitle(String title) {
        setNoteTitleContents(title);
        // Every programmatic title change marks the note changed, so the next save writes it.
        updateDocumentLocalChange(1);
    }

    protected void onRename(String title) {
        reSetNoteTitle(title);
    }

    /** The title typed, else the first line of the text, else the default title. */
    protected String getTitle(String text, String title) {
        // A typed title wins unless it is empty or still the default title.
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(title, getDefaultTitle())) {
            return title;
        }
        // Line breaks, closing p and closing div tags become newlines before HTMLUtil.delAllTag.
        // For example "<p>Hello</p><p>World</p>" turns into "<p>Hello\n<p>World\n" first, and the
        // first line later picked is "Hello".
        String plain = HTMLUtil.delAllTag(text == null ? "" : text.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n")).trim();
        if (!TextUtils.isEmpty(plain)) {
            String line = plain.split("\n")[0].trim();
            // A first line of 60 characters is cut to its first 50; shorter lines are kept whole.
            return line.length() > 50 ? line.substring(0, 50) : line;
        }
        // Getting here means title is empty or equal to the default, so this returns the default
        // title in both cases.
        return TextUtils.isEmpty(title) ? getDefaultTitle() : title;
    }

    // ------------------------------ content ------------------------------

    protected boolean isEditNote() {
        // A copy carries a guid but still counts as a new note, so no title is preset and title
        // edits are not tracked by isLocalChanged.
        return !TextUtils.isEmpty(getDocumentGuidFromIntent(getIntent())) && !isCopyNote();
    }

    protected boolean isCopyNote() {
        return getIntent().getBooleanExtra("keyofIsCopy", false);
    }

    protected String getNoteCacheFile() {
        return mDocument.getEditNoteFileName(this);
    }

    protected String getNoteResCachePath() {
        return mDocument.getEditNoteIndexFilePath(this);
    }

    protected String getNoteContent() {
        return mNoteText;
    }

    protected String getNoteHtmlBody() {
        return mNoteText;
    }

    protected void setNoteHtmlBody(String body) {
        mNoteText = body;
    }

    protected String getNoteHtml() {
        return mPageHtml;
    }

    protected void setNoteHtml(String html) {
        mPageHtml = html;
    }

    protected void updateDocumentLocalChange(int localChanged) {
        // Only ever set to a value here, never cleared; the flag also goes to
        // saveDocumentWithRamHtml.
        mDocument.localChanged = localChanged;
    }

    protected boolean isLocalChanged() {
        // A title that differs from mCurrentTitle marks the note changed, but only for an existing
        // note with a title view. For a new note or a copy, the flag alone decides.
        if (!TextUtils.equals(getNoteTitleContents(), mCurrentTitle == null ? "" : mCurrentTitle)
                && isEditNote() && getNoteTitle() != null) {
            updateDocumentLocalChange(1);
        }
        return mDocument.localChanged != 0;
    }

    /** The page written back by the editor's script. */
    protected void reSaveIndex(String html) {
        try {
            FileUtil.saveTextToFile(getNoteCacheFile(), html, "UTF-8");
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
        }
    }

    /** What the new note was opened for: a photo to take, else typing. */
    protected void defaultAction() {
        if (type == AddAttachmentType.Camera) {
            // The photo is written straight into the note's resource folder under a fresh guid, so
            // it needs no copy afterwards.
            mCameraFile = getNoteResCachePath() + WizMisc.genGUID() + ".jpg";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFile)));
            mImageUsing = ImageUsing.INSERT;
            // The result comes back to onActivityResult under REQUEST_CAMERA, which reads
            // mCameraFile.
            startActivityForResult(intent, REQUEST_CAMERA);
        } else if (getEditNoteView() != null) {
            requestContentViewBodyFocus();
        }
    }

    /** Text and subject shared to the app go into the note. */
    protected void initIfFromAndroidShare() {
        Intent intent = getIntent();
        // Only the ACTION_SEND intent is handled; any other action leaves the note as is.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (!TextUtils.isEmpty(subject)) {
            // Goes through reSetNoteTitle, so a shared subject alone already marks the note
            // changed.
            reSetNoteTitle(subject);
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            onInsertText(text);
        }
    }

    // ------------------------------ tool bar ------------------------------

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text_font_bold) {
            onFontBold();
        } else if (id == R.id.text_font_strikethrough) {
            onFontStrikethrough();
        } else if (id == R.id.text_font_color) {
            onFontColor();
        } else if (id == R.id.text_font_order_list) {
            onFontOrderList();
        } else if (id == R.id.text_font_unorder_list) {
            onFontUnOrderList();
        } else if (id == R.id.text_font_size) {
            onFontSize((ImageView) v);
        } else if (id == R.id.text_to_do) {
            onTodo();
        } else if (id == R.id.text_paste_text) {
            // A clipboard with no clip or no items is ignored; otherwise the first item is turned
            // into text, so a copied link or intent also pastes as text.
            ClipData clip = mClipBoard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                onPasteText(clip.getItemAt(0).coerceToText(this));
            }
        } else if (id == R.id.edit_note_folder || id == R.id.editHeadGroup || id == R.id.editHeadLocation) {
            // Three different header views open the same folder picker.
            selectLocation();
        } else if (id == R.id.editHeadSelectTag) {
            selectTag();
        }
    }

    protected void onFontBold() {
        updateDocumentLocalChange(1);
    }

    protected void onFontStrikethrough() {
        updateDocumentLocalChange(1);
    }

    protected void onFontColor() {
        updateDocumentLocalChange(1);
    }

    protected void onFontOrderList() {
        updateDocumentLocalChange(1);
    }

    protected void onFontUnOrderList() {
        updateDocumentLocalChange(1);
    }

    protected void onMakeFontDefault() {
        updateDocumentLocalChange(1);
    }

    protected void onMakeFontLarger() {
        updateDocumentLocalChange(1);
    }

    protected void onMakeFontSmaller() {
        updateDocumentLocalChange(1);
    }

    protected void onFontSize(ImageView fontSizeView) {
    }

    /** The size the page reports, with larger, smaller and the default size to choose from. */
    protected void refreshFontSizeView(int fontSize) {
        // The dialog title shows the reported size. Item 0 ("A+") makes the font larger, item 1
        // ("A-") smaller, and any other item goes back to the default size.
        new AlertDialog.Builder(this).setTitle(String.valueOf(fontSize))
                .setItems(new CharSequence[] { "A+", "A-", "A" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            onMakeFontLarger();
                        } else if (which == 1) {
                            onMakeFontSmaller();
                        } else {
                            onMakeFontDefault();
                        }
                    }
                }).show();
    }

    protected void updateEditToolBar() {
        for (int id : FONT_BUTTONS) {
            View v = findViewById(id);
            if (v != null) {
                // Each listed button present in the layout is set, so a button whose id leaves
                // mEditToolBar is turned off on the next call.
                v.setSelected(mEditToolBar.contains(id));
            }
        }
    }

    protected void resetEditToolBarDefault() {
        for (int id : FONT_BUTTONS) {
            View v = findViewById(id);
            if (v != null) {
                v.setSelected(false);
            }
        }
    }

    protected void onPasteText(CharSequence text) {
    }

    protected void onInsertText(String text) {
        updateDocumentLocalChange(1);
    }

    protected void onTodo() {
    }

    protected void onUndoContent() {
    }

    protected void onRedoContent() {
    }

    protected void beginAmend() {
    }

    protected void endAmend() {
    }

    protected void acceptAllAmend() {
    }

    protected void refuseAllAmend() {
    }

    // ------------------------------ images ------------------------------

    protected void onUseingImage(String srcFile) {
        updateDocumentLocalChange(1);
    }

    protected void onUsingImage(String srcFile, boolean isLast) {
        // isLast is dropped here; the base only passes srcFile on to onUseingImage.
        onUseingImage(srcFile);
    }

    /** A tapped image: replace it with a picked one, or delete it. */
    protected void onClickImage(Object object) {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[] { getString(R.string.replace_image), getString(R.string.delete_image) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // Set before the picker starts, because the picked file comes
                                    // back later in onActivityResult with no other sign of its
                                    // purpose.
                                    mImageUsing = ImageUsing.REPLACE;
                                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                                            REQUEST_PICK_IMAGE);
                                } else {
                                    onDeleteImage();
                                }
                            }
                        }).show();
    }

    protected void onDeleteImage() {
        updateDocumentLocalChange(1);
    }

    // ------------------------------ folder and tags ------------------------------

    protected void selectLocation() {
        // The result comes back in onActivityResult under SelectFolderActivity.ACTIVITY_ID.
        SelectFolderActivity.startForResult(this, mDb.getKbGuid(), getString(R.string.title));
    }

    protected void selectTag() {
        // The current tag guids go along so the picker can start from them.
        SelectTagActivity.startForResult(this, mDb.getKbGuid(), mDocument.tagGUIDs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of any request are dropped before the request code is
        // checked.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SelectFolderActivity.ACTIVITY_ID && data != null) {
            // A new folder or new tags mark the note changed and refresh the subtitle at once.
            mDocument.location = SelectFolderActivity.getSelectedFoleder(data);
            updateDocumentLocalChange(1);
            setNoteGroupAndDir();
        } else if (requestCode == SelectTagActivity.ACTIVITY_ID && data != null) {
            mDocument.tagGUIDs = SelectTagActivity.getSelectedTagGuids(data);
            updateDocumentLocalChange(1);
            setNoteGroupAndDir();
        } else if (requestCode == REQUEST_CAMERA && mCameraFile != null && new File(mCameraFile).exists()) {
            onUsingImage(mCameraFile, true);
        } else if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            // A picked image is copied into the note's resource folder under a fresh guid with a
            // .jpg name, whatever format it has.
            String file = getNoteResCachePath() + WizMisc.genGUID() + ".jpg";
            // try-with-resources closes the picked stream even when the copy throws; a failure is
            // only logged and no image is used.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                org.apache.commons.io.FileUtils.copyInputStreamToFile(in, new File(file));
                onUsingImage(file, true);
            } catch (Exception e) {
                Logger.printExceptionToFile(this, e);
            }
        }
    }

    // ------------------------------ saving ------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed; saveAndBack decides whether anything is written.
            saveAndBack();
            return true;
        }
        // Volume keys are consumed only when onKeyVolume returns true, which the base never does,
        // so they keep their normal action here.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && onKeyVolume(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            saveAndBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean onKeyVolume(int keyCode) {
        return false;
    }

    /** Saves a changed note and leaves; true when done here. */
    protected boolean saveAndBack() {
        onSaveDocument(SAVE_EXIT);
        // Always true in the base, whatever onSaveDocument did.
        return true;
    }

    protected void onSaveDocument(int typeOfExist) {
        try {
            // isLocalChanged may itself set the changed flag after a rename, so it must run before
            // the save decision.
            if (isLocalChanged()) {
                onSaveDocumentAction(true, true);
                // RESULT_OK goes back only when something was saved, with the knowledge base and
                // note guid so the caller can find the note; for a copy this is the new guid.
                setResult(RESULT_OK, new Intent().putExtra("keyOfGroupKbGuid", mDb.getKbGuid())
                        .putExtra("keyofNoteGuid", mDocument.guid));
            }
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            ToastUtil.showShortToast(this, e.getMessage() == null ? e.toString() : e.getMessage());
            // On a failed save the activity stays open even for SAVE_EXIT, so the user's edits are
            // not lost.
            return;
        }
        if (typeOfExist == SAVE_EXIT) {
            finish();
        }
    }

    /** Writes the note's page (the body in mNoteText) into the database, packed for sync. */
    protected void onSaveDocumentAction(boolean clearImg, boolean notifyRefresh) throws Exception {
        // mNoteText is preferred; getNoteHtmlBody is reached only when it is null and a subclass
        // overrides it.
        String body = mNoteText != null ? mNoteText : getNoteHtmlBody();
        // The title is derived from the body and the typed title, so a note saved with an empty or
        // default title is named by its first line.
        String title = getTitle(body, getNoteTitleContents());
        // Without page HTML, the page is built from the body with the HTML-encoded title.
        String html = getNoteHtml() != null ? getNoteHtml() : HTMLUtil.text2Html(body, TextUtils.htmlEncode(title));
        mDb.saveDocumentWithRamHtml(mDocument.guid, mDocument.location, mDocument.tagGUIDs, mDocument.type,
                mDocument.fileType, mDocument.dateCreated, mDocument.localChanged, title, body, html, notifyRefresh,
                needDelTagIds);
        // Keeping both in step with the saved title means the next isLocalChanged does not treat
        // this save as a rename.
        mDocument.title = title;
        mCurrentTitle = title;
    }

    protected void autoSaveDocumentAction() throws Exception {
        if (isLocalChanged()) {
            // Auto-save passes notifyRefresh false, unlike the full save.
            onSaveDocumentAction(false, false);
        }
    }

    /** Saves the note as a new one in another group and folder. */
    protected void copyDocument(String destKbGuid, String destLocation) {
        try {
            // The target database is opened for the same user, so copies can cross knowledge
            // bases.
            WizDatabase dest = WizDatabase.getDb(this, WizAccountSettings.getUserId(this), destKbGuid);
            String body = mNoteText != null ? mNoteText : getNoteContent();
            String title = getTitle(body, getNoteTitleContents());
            // The copy gets a new guid, no tags, no creation date and a changed flag of 1. Its
            // page is always rebuilt from the body, even when mPageHtml is set.
            dest.saveDocumentWithRamHtml(WizMisc.genGUID(), destLocation, "", mDocument.type, mDocument.fileType,
                    null, 1, title, body, HTMLUtil.text2Html(body, TextUtils.htmlEncode(title)), true, needDelTagIds);
            // The toast appears only after a successful write; a failure is only logged.
            ToastUtil.showShortToast(this, R.string.save);
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
        }
    }

    /** Leaving without saving: asked first when something changed. */
    protected void promptCancelSave() {
        // Nothing changed means the screen closes without a dialog.
        if (!isLocalChanged()) {
            finish();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.save_changes)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving goes through saveAndBack, which closes the screen after a
                        // successful save.
                        saveAndBack();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing screens are skipped because leaving through back or home already ran
        // onSaveDocument. The null check covers a screen whose initParams never ran.
        if (!isFinishing() && mDocument != null) {
            try {
                autoSaveDocumentAction();
            } catch (Exception e) {
                Logger.printExceptionToFile(this, e);
            }
        }
    }
}
