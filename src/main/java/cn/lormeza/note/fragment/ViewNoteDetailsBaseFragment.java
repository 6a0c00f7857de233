/*
 * Shows one note in a WebView and drives every action on the reading screen. Opening a note runs a
 * background pipeline: prepare user data, download if needed, decrypt or unzip, convert the index
 * to UTF-8, cache the HTML. It then loads the file URL, and page scripts call back into this class
 * through the JavaScript bridge for render end, image taps, saves and lock checks. Toolbar,
 * overflow and search clicks all go through onOptionsItemSelected(int). Actions that need the page
 * saved first store mNextAction in saveCurrentDocumentBeforeNextAction and run later in
 * dispatchWizTodoReadCheckedClose. Fields such as mDb, mDocument and mActivity are read from
 * workers, the status timer and bridge threads as well as the UI thread, and subclasses supply the
 * WebView, scroll position and icon updates.
 */
package cn.lormeza.note.fragment;

import cn.lormeza.note.ui.WizLoading;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.FindListener;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.lormeza.note.AttachmentListActivity;
import cn.lormeza.note.CreateCopyDocumentActivity;
import cn.lormeza.note.DocumentRemindActivity;
import cn.lormeza.note.EditDocumentActivity;
import cn.lormeza.note.EditDocumentBaseActivity;
import cn.lormeza.note.ImageBrowserActivity;
import cn.lormeza.note.R;
import cn.lormeza.note.SelectGroupLocationActivity;
import cn.lormeza.note.ShareLinkForCopyActivity;
import cn.lormeza.note.ShareLinkGroupCopyActivity;
import cn.lormeza.note.ShareLinkToMomentsActivity;
import cn.lormeza.note.ShareLinkToOtherAppActivity;
import cn.lormeza.note.ShareLinkToWeChatActivity;
import cn.lormeza.note.ShareLinkToWeiboActivity;
import cn.lormeza.note.ShareNoteByEmailActivity;
import cn.lormeza.note.UpgradeVIPActivity;
import cn.lormeza.note.ViewNoteActivity;
import cn.lormeza.note.ViewNoteInfoActivity;
import cn.lormeza.note.WebViewActivity;
import cn.lormeza.note.sdk.CertHelper;
import cn.lormeza.note.sdk.CertHelper.CertListener;
import cn.lormeza.note.sdk.CertHelper.FinishException;
import cn.lormeza.note.sdk.EditDataHelper;
import cn.lormeza.note.sdk.LauncherUtil;
import cn.lormeza.note.sdk.ShareNoteHelper;
import cn.lormeza.note.sdk.ShareUtil;
import cn.lormeza.note.sdk.ShareUtil.ShareItemClickListener;
import cn.lormeza.note.sdk.ViewAttachmentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.sdk.WizLocalMisc.OnDeleteDocumentCompleteListener;
import cn.lormeza.note.tablet.ViewNoteDetailsForTabletFragment;
import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.NetworkErrorAction;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizParam;
import cn.lormeza.sdk.api.WizProtocol;
import cn.lormeza.sdk.api.WizRemindHelper;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.db.WizDatabase.SharedDocument;
import cn.lormeza.sdk.exception.ExternalStorageNotAvailableException;
import cn.lormeza.sdk.exception.ServerDocumentNotExistsException;
import cn.lormeza.sdk.settings.OEMPreferences;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.settings.WizUserPreferences;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.FileUtil.FileType;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizMisc.SDCardStatusAction;
import cn.lormeza.sdk.util.WizMisc.WizInvalidPasswordException;
import cn.lormeza.sdk.util.WizTemplateUtil;
import cn.lormeza.sdk.util.ZipUtil;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, certificate callback target and share-sheet listener, so all of
 * these entry points land on the same instance and share its fields.
 */
public abstract class ViewNoteDetailsBaseFragment extends WizBaseFragment implements OnClickListener,
        CertListener, ShareItemClickListener {

    /**
     * Phase codes used as the type argument of setLoadingProgress. onStatus forwards its type
     * unchanged, and WebView page progress is always reported as PROGRESS_LOAD.
     */
    private static final int PROGRESS_PREPARE = 1;
    private static final int PROGRESS_DOWNLOAD = 2;
    private static final int PROGRESS_UNZIP = 3;
    private static final int PROGRESS_DECRYPT = 4;
    private static final int PROGRESS_LOAD = 5;

    /**
     * Shares of the single 0–100 bar given to each phase: 80 + 10 + 10 = 100. Decrypt reuses the
     * unzip share, so download covers 0–80, unzip or decrypt 80–90, and page load 90–100.
     */
    private static final int PROGRESS_DOWNLOAD_PERCENT = 80;
    private static final int PROGRESS_UNZIP_PERCENT = 10;
    private static final int PROGRESS_LOAD_PERCENT = 10;

    /**
     * Gate read by CheckStatusTask. onStart sets it and onStop clears it, so the timer skips
     * server lock checks while the screen is stopped.
     */
    private boolean mCheckStatus = true;
    /**
     * True from startEditCore until onPageFinished sees the note page again or the editor returns
     * in onActivityResult. While it is set, onBeforeEditNote and onBeforeCopy ignore further
     * requests.
     */
    private boolean mEditing = false;
    /**
     * Cert password used for status checks and decryption. It is reread from account settings
     * after each prepareCertPassword call in handleEncryption and unzipDocument.
     */
    protected String mCertPassword = "";

    protected Activity mActivity;

    protected Toolbar mToolbar;

    private TextView mStickTv;
    private TextView mAttachCountTv;
    private ImageView mEncryptImg;
    private ImageView mLinkShortcutImg;
    private PopupWindow mOverflow;

    /**
     * Current kb database and note. Both are replaced by updateDetailsView, and the background
     * actions read these fields when they run instead of keeping their own copies.
     */
    protected WizDatabase mDb;
    protected WizDocument mDocument;
    private ViewAttachmentHelper mViewAttachmentHelper;

    private OnViewNoteDetailsFragmentInteractionListener mListener;

    private CertHelper mCertHelper;
    private String mDocumentUrl;
    private WebView mWebView;
    /**
     * Action queued until the page has been asked to close. saveCurrentDocumentBeforeNextAction
     * sets it and dispatchWizTodoReadCheckedClose consumes it.
     */
    private ViewNoteNextAction mNextAction;
    /**
     * HTML handed to the page through getDocHtml. cacheOriginHtml loads it only when the user may
     * edit, and each save in saveHtmlCore replaces it.
     */
    private String mOriginalHtml;
    private Timer mCheckStatusTimer;
    /**
     * Every note unpacked while this screen is open. On finish, deleteNoteCache removes the
     * unpacked files of the encrypted ones.
     */
    private HashSet<WizDocument> mViewNotes = new HashSet();

    /**
     * setLoadingProgress needs isRenderEnd, set by onRenderEnd, as well as a full bar before it
     * hides the loading screen. pureReadingInited limits initPureRead to one run per loaded note,
     * and updateDetailsView resets both flags.
     */
    private boolean isRenderEnd = false;
    private boolean isPureReadOn = false;
    private boolean pureReadingInited = false;

    /**
     * mDownloading follows download progress below 100, and every setLoadingProgress call
     * recomputes mLoading. While either is true, onOptionsItemSelected ignores every item except
     * home.
     */
    private boolean mDownloading = false;
    private boolean mLoading = false;

    private TextView mFindPositionView;
    private EditText mFindWordsView;
    private String mKeywords;
    /**
     * Taken from the host's arguments and passed to checkDocumentChangedOnServer when deciding
     * whether to download again.
     */
    private boolean isForceCheckChangeOnServer;

    private String documentGuid;
    /**
     * Word count parsed from the nWords field at render end. setupHeaders shows it, and it goes to
     * the info screen as text.
     */
    private int DocumentWordCount = 0;

    /**
     * JSON strings built by prepareAmendData on the load worker before the page is loaded.
     * onJsLoadFinish then embeds them as they are into the editor init script.
     */
    protected String groupUsersJsonString;
    protected String userInfoJsonString;
    /**
     * Favor state and counts from the server. handleFavor sends isFavor back, and mCommentCount
     * changes only when a non-null count arrives.
     */
    private boolean isFavor;
    private int mFavorCount;
    private int mCommentCount;

    protected abstract int getScrollY();

    protected abstract WebView getWebView();

    /**
     * Order matters here. The toolbar and search views are wired first. updateDetailsView then
     * sets mDb and mDocument, and only after that can createCheckStatusTimer read the kb guid.
     * mListener must already be assigned by onActivityCreated.
     */
    private void init() {
        initActionbar();
        initSearchLayout();

        Bundle bundle = getArguments();
        String kbGuid = mListener.getKbGuid(bundle);
        documentGuid = mListener.getDocumentGuid(bundle);
        mKeywords = mListener.getKeywords(bundle);
        isForceCheckChangeOnServer = mListener.isForceCheckChangedOnServer(bundle);
        updateDetailsView(kbGuid, documentGuid);
        createCheckStatusTimer();
    }

    /**
     * The toolbar becomes the support action bar with an up button. Tapping anywhere on it scrolls
     * the note to the top through the subclass's moveTop.
     */
    private void initActionbar() {
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTop();
            }
        });
    }

    /**
     * Each text change runs a new find over the page, so the match counter updates while typing.
     * The keyboard's search key only hides the keyboard and returns true so the action is
     * consumed.
     */
    private void initSearchLayout() {
        mActivity.findViewById(R.id.find_layout).setOnClickListener(this);
        mFindWordsView = (EditText) mActivity.findViewById(R.id.find_words);
        mFindWordsView.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputManagerUtil.hideSoftInputWindow(mActivity);
                    return true;
                }
                return false;
            }
        });
        mFindPositionView = (TextView) mActivity.findViewById(R.id.find_position);
        ImageView findPre = (ImageView) mActivity.findViewById(R.id.find_pre);
        ImageView findNext = (ImageView) mActivity.findViewById(R.id.find_next);
        ImageView findClose = (ImageView) mActivity.findViewById(R.id.find_close);
        findNext.setOnClickListener(this);
        findPre.setOnClickListener(this);
        findClose.setOnClickListener(this);

        mFindWordsView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String keywords = s.toString();
                findWords(keywords);
            }
        });
    }

    /**
     * Runs again for each note through updateDetailsView, so the settings, clients and bridge are
     * applied to the WebView again each time. Script and file access are on because the note is a
     * local file driven by script. On API 16 and later, file URLs may not read other files or
     * origins.
     */
    private void iniWebView() {
        mWebView = getWebView();
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        WebViewUtil.setZoomControlGone(mActivity, mWebView);
        // Exposes this fragment to page script. Every @JavascriptInterface method here is
        // reachable from the page and runs on a WebView background thread, which is why most of
        // them post their work through runOnUiThread.
        mWebView.addJavascriptInterface(this, "WizNote");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.equals(mDocumentUrl)) {
                    File templateJs = WizTemplateUtil.getTemplateJsFile(mActivity);
                    if (templateJs.exists()) {
                        WizLocalMisc
                                .injectScripts(mWebView, new String[] {
                                        templateJs.getAbsolutePath()
                                }, WizLocalMisc.INJECT_VIEW_JS_ID);
                    }
                    WizLocalMisc.injectAssetsScripts(mWebView, new String[] {
                            "wiz/wizEditor.js"
                    }, WizLocalMisc.INJECT_VIEW_JS_ID);
                    mEditing = false;
                    onDocumentLoadFinished();
                }
            }

            // The URL is lowercased before its query is split on '?' and '&' into key=value pairs,
            // so the guid that is looked up is lowercase. For example, '...?Guid=AB12&x=1' yields
            // 'ab12'. The attachment helper is created on first use.
            void openAttachment(String url) {
                if (mViewAttachmentHelper == null) {
                    initViewAttachmentUtil();
                }

                Map<String, String> params = WizMisc.keyValueList2Map(url.toLowerCase(), "?&", '=');
                String attachmentGuid = params.get("guid");

                WizAttachment attachment = mDb.getAttachmentByGuid(attachmentGuid);
                mViewAttachmentHelper.startViewAttachment(attachment);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    if (TextUtils.equals("file", uri.getScheme())) {
                        File file = new File(uri.getPath());
                        if (FileUtil.isImageFile(file) && !file.exists()) {
                            InputStream open = getActivity().getAssets().open(
                                    "img/placeholder.png");
                            return new WebResourceResponse(FileType.IMAGE.getMimeType(), "UTF-8",
                                    open);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (HTMLUtil.isHyperLink(url, mDocumentUrl)) {
                    if (WizProtocol.isOpenDocumentUrl(url)) {
                        WizLocalMisc.openDocumentByWizURL(mActivity, url);
                    } else if (WizProtocol.isOpenAttachment(url)) {
                        openAttachment(url);
                    } else if (WizProtocol.isOpenPhoneCall(url)) {
                        WizLocalMisc.openUrlByBrowser(mActivity, url);
                    } else {
                        WizLocalMisc.openUrlByBrowser(mActivity, url);
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                setLoadingProgress(newProgress, PROGRESS_LOAD);
            };
        });
        if (VERSION.SDK_INT >= 16) {
            mWebView.setFindListener(new FindListener() {

                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                        boolean isDoneCounting) {
                    if (isDoneCounting) {
                        activeMatchOrdinal = numberOfMatches == 0 ? 0 : activeMatchOrdinal + 1;
                        String position = activeMatchOrdinal + "/" + numberOfMatches;
                        mFindPositionView.setText(position);
                    }
                }
            });
        }
    }

    /**
     * Clears highlights and the query before showing or hiding the bar, so reopening starts empty.
     * Opening focuses the input and shows the keyboard; closing hides the keyboard.
     */
    private void changeSearchLayout(boolean isShow) {
        mWebView.clearMatches();
        mFindWordsView.setText("");
        mActivity.findViewById(R.id.find_layout).setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            mFindWordsView.requestFocus();
            InputManagerUtil.showSoftInputWindow(mActivity, mFindWordsView);
        } else {
            InputManagerUtil.hideSoftInputWindow(mActivity);
        }
    }

    /**
     * The null check covers text changes before iniWebView has run. On API 16 and later the search
     * runs asynchronously and results reach the FindListener; older versions use the blocking
     * findAll.
     */
    private void findWords(String keywords) {
        if (mWebView == null) {
            return;
        }
        if (VERSION.SDK_INT >= 16) {
            mWebView.findAllAsync(keywords);
        } else {
            mWebView.findAll(keywords);
        }
    }

    /**
     * Moves forward through the matches of the last find.
     */
    private void findNextWord() {
        mWebView.findNext(true);
    }

    /**
     * Same call with false, which steps backward.
     */
    private void findPreWord() {
        mWebView.findNext(false);
    }

    /**
     * mActivity is cleared in onDestroyView, so this is true once the view is gone as well as
     * after detach. Background callbacks check it before touching views.
     */
    protected boolean isDestroy() {
        return mActivity == null || isDetached();
    }

    protected Toolbar getToolbar() {
        return (Toolbar) mActivity.findViewById(R.id.toolbar);
    }

    private String getNoteFileExt() {
        String title = mDocument.title;
        if (title == null) {
            return "";
        }
        title = title.toLowerCase();
        int index = title.lastIndexOf(".");
        if (-1 == index) {
            return "";
        }
        title = title.substring(index);
        String[] list = title.split("[ @]");
        return list[0];
    }

    /**
     * Releases the server edit lock for the current note. If the user may edit, modified
     * attachments are saved through the attachment helper before it is destroyed. Decrypted caches
     * are then deleted, the overflow is dismissed and the activity closes. Bridge callbacks and
     * delete completion call this as well as direct paths.
     */
    public void finish() {
        if (mDb != null && mDocument != null) {
            WizDocumentEditStatus.stopEditingDocument(mActivity, mDb.getKbGuid(), mDocument.guid);
        }
        if (mViewAttachmentHelper != null && hasPermission()) {
            mViewAttachmentHelper.saveModifiedAttachment();
            mViewAttachmentHelper.onDestroy();
        }
        deleteNoteCache();
        onFinish();
        mActivity.finish();
    }

    /**
     * Only encrypted notes are cleared, since their unpacked copies come from decryption. Each
     * attachment delete has its own try, so one failure does not stop the rest. An IOException on
     * the note folder skips that note's attachments.
     */
    private void deleteNoteCache() {
        for (WizDocument doc : mViewNotes) {
            if (doc != null && doc.encrypted) {
                try {
                    FileUtil.deleteFileOrDirectory(new File(doc.getNotePath(mActivity)));
                    ArrayList<WizAttachment> attachments = mDb.getDocumentAttachments(doc.guid);
                    for (int i = 0, len = attachments.size(); i < len; ++i) {
                        WizAttachment attachment = attachments.get(i);
                        try {
                            String attachmentPath = attachment.getAttachmentPath(mActivity);
                            File file = new File(attachmentPath);
                            file.delete();
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                        }
                    }
                } catch (IOException e) {
                    Logger.printExceptionToFile(e);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        onOptionsItemSelected(view.getId());
    }

    @JavascriptInterface
    public String getDocHtml() {
        return mOriginalHtml;
    }

    @JavascriptInterface
    public void clearBaseTags(final String html) {
        if (TextUtils.isEmpty(html)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editNoteAction();
                }
            });
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                String noteFileName = mDocument.getEditNoteFileName(mActivity);
                FileUtil.writeStringToFileWithUTF8Head(new File(noteFileName), html);
                return null;
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                editNoteAction();
            }

            @Override
            public void onEnd(Object input, Object output) {
                editNoteAction();
            }
        });
    }

    @JavascriptInterface
    public String getUserGuid() {
        return WizDatabase.getDb(mActivity, mDb.getUserId(), null).getUserInfo().userGuid;
    }

    @JavascriptInterface
    public String getUserAlias() {
        return WizAccountSettings.getUserAlias(mDb.getKbGuid());
    }

    @JavascriptInterface
    public String getUserAvatarFileName(String avatarSize) {
        final String userId = mDb.getUserId();
        String avatarPath = WizLocalMisc.getUserAvatarPath(mActivity, userId);
        if (FileUtil.fileExists(avatarPath)) {
            return avatarPath;
        }
        @SuppressWarnings("unused")
        int size = Integer.parseInt(avatarSize);
        Bitmap defaultAvatarBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_user_avatar_light);
        try {
            WizAvatar avatar = WizAvatarCache.forceGetCurrentUserAvatarFromDb(mActivity, userId);
            if (avatar != null && avatar.bitmap != null) {
                defaultAvatarBitmap = avatar.bitmap;
            }
        } catch (RuntimeException e) {
            Logger.printExceptionToFile(e);
        }
        ImageUtil.saveBitmap(defaultAvatarBitmap, avatarPath);
        return avatarPath;
    }

    @JavascriptInterface
    public boolean isPersonalDocument() {
        return mDb.isPersonalKb();
    }

    @JavascriptInterface
    public boolean hasPermission() {
        final String userId = WizAccountSettings.getUserId(mActivity);
        return mDocument.canEdit(mActivity, userId) && mDb.canEditCurrentDocument(mDocument.guid);
    }

    @JavascriptInterface
    public void saveFakeCookie(String cookie) {
        WizSystemSettings.saveCookie(mDocument.guid, cookie);
    }

    @JavascriptInterface
    public void prepareCookie() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String cookie = WizSystemSettings.getCookie(mDocument.guid);
                String format = "getFakeCookie('" + cookie + "');";
                exeJsMethod(format);
            }
        });
    }

    @JavascriptInterface
    public void checkDocLock() {
        if (TextUtils.isEmpty(mDb.getKbGuid())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exeJsMethod("WizReader.todo.onCheckDocLock(false, false);");
                }
            });
            return;
        }
        if (!NetworkUtil.isOnline(mActivity)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exeJsMethod("WizReader.todo.onCheckDocLock(false, true);");
                    changeTitleIfEditing(null);
                }
            });
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                return WizDocumentEditStatus.checkEditingStatus(mDb.getKbGuid(), mDocument.guid);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                exeJsMethod("WizReader.todo.onCheckDocLock(false, true);");
                changeTitleIfEditing(null);
            }

            @Override
            public void onEnd(Object input, Object output) {
                if (output instanceof Set<?>) {
                    @SuppressWarnings("unchecked")
                    Set<String> status = (Set<String>) output;
                    if (status.size() > 0) {
                        String waitPrompt = WizLocalMisc.getEditingConfilctWaitPrompt(mActivity,
                                status);
                        ToastUtil.showShortToast(mActivity, waitPrompt);
                        exeJsMethod("WizReader.todo.onCheckDocLock(true, true);");
                    } else {
                        exeJsMethod("WizReader.todo.onCheckDocLock(false, false);");
                        ToastUtil.showShortToast(mActivity, R.string.prompt_locking_note);
                        WizDocumentEditStatus.startEditingDocument(mActivity, mDb.getKbGuid(),
                                mDocument.guid);
                    }
                    changeTitleIfEditing(status);
                }
            }
        });
    }

    @JavascriptInterface
    public void onRenderEnd(final String extraInfos) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isRenderEnd = true;
                if (isDestroy()) {
                    return;
                }
                setLoadingProgress(100, PROGRESS_LOAD);

                initPureRead();
                initAutoOpenPDF();
                try {
                    JSONObject jsonObject = new JSONObject(extraInfos);
                    DocumentWordCount = jsonObject.getInt("nWords");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(mKeywords)) {
                    String format = "WizReader.highlight.on(" + mKeywords + ")";
                    exeJsMethod(format);
                }
                setupHeaders(DocumentWordCount);
            }
        });
    }

    @JavascriptInterface
    public void onReceiveTagsNameAndBody(String tags, String body) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onEditNote();
            }
        });
    }

    @JavascriptInterface
    public void onClickImg(String src, String allImgsSrcString) {
        showImageByTool(src, WizMisc.string2ArrayList(allImgsSrcString, ','));
    }

    private void showImageByTool(String imgSrc, ArrayList<String> allImgsSrc) {
        if (imgSrc.indexOf("file://") == 0) {
            imgSrc = imgSrc.replace("file://", "");
        }
        File imgFile = new File(imgSrc);
        if (!imgFile.exists() || !FileUtil.isImageFile(imgFile)) {
            ToastUtil.showShortToast(mActivity, R.string.prompt_unable_to_view_image);
            return;
        }

        if (ImageUtil.smallerThanMinLength(mActivity, imgSrc, 100)) {
            return;
        }

        ArrayList<String> correctImgSrcList = new ArrayList<String>();
        for (String imgSrcPath : allImgsSrc) {
            if (TextUtils.isEmpty(imgSrcPath)) {
                continue;
            }
            imgSrcPath = imgSrcPath.replace("file://", "");
            if (TextUtils.isEmpty(imgSrcPath)) {
                continue;
            }
            if (correctImgSrcList.contains(imgSrcPath)) {
                continue;
            }
            imgFile = new File(imgSrcPath);
            if (imgFile.exists() && FileUtil.isImageFile(imgFile)) {
                correctImgSrcList.add(imgSrcPath);
            }
        }
        ImageBrowserActivity.startActivity(mActivity, imgSrc, correctImgSrcList);
    }

    @JavascriptInterface
    public void onWizTodoReadCheckedClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchWizTodoReadCheckedClose();
            }
        });
    }

    @JavascriptInterface
    public void onJsException(String errMsg) {
        Logger.printExceptionToFile(new Exception(errMsg));
    }

    /**
     * Shows the cannot-edit tip on the UI thread if the note is not editable.
     */
    @JavascriptInterface
    public void onTodoImageClicked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WizLocalMisc.showTipIfUneditable(mActivity, mDocument, mDb,
                        R.string.prompt_can_not_edit_note);
            }
        });

    }

    @Override
    public void onCertFinish() {
        saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.FINISH);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mListener = (OnViewNoteDetailsFragmentInteractionListener) mActivity;
        init();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        destroyCheckStatusTimer();
        mActivity = null;
        mListener = null;
        if (mWebView != null) {
            mWebView.removeJavascriptInterface("WizNote");
            mWebView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishing while loading closes at once without involving the page. Otherwise the action is
     * stored and the page is told to close the document. If that script throws, the page calls
     * onSaveErr, which finishes. The stored action runs later in dispatchWizTodoReadCheckedClose,
     * and with no WebView only the action is stored.
     */
    protected void saveCurrentDocumentBeforeNextAction(ViewNoteNextAction nextAction) {
        if (nextAction == ViewNoteNextAction.FINISH) {
            if (mLoading) {
                finish();
                return;
            }
        }
        mNextAction = nextAction;
        if (mWebView == null) {
            return;
        }
        String exeJsByStatus = "try{WizReader.closeDocument();}catch(err){window.WizNote.onSaveErr();}";
        exeJsMethod(exeJsByStatus);
    }

    @JavascriptInterface
    public void setDocHtml(String originalHtml, String body) {
        showSaveTip();
        saveHtmlCore(originalHtml);
        dismissSaveTip();
    }

    private void dismissSaveTip() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WizLoading.dismissLoading();
            }
        });
    }

    private void showSaveTip() {
        // The message depends on the queued action: FINISH shows waiting_for_saving_note, and
        // anything else shows saving_checklist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int msgId = mNextAction == ViewNoteNextAction.FINISH ? R.string.waiting_for_saving_note
                        : R.string.saving_checklist;
                WizLoading.showLoading(mActivity, msgId);
            }
        });
    }

    /**
     * mOriginalHtml is updated before saving, so getDocHtml returns the new HTML even if the save
     * fails. Success marks the note modified in the edit-status tracker; failure opens the save
     * error window.
     */
    private void saveHtmlCore(String originalHtml) {
        mOriginalHtml = originalHtml;
        try {
            mDb.saveDocumentOnViewNoteIfUseCheck(mDocument, originalHtml, mDocument.encrypted);

            WizDocumentEditStatus.setEditingDocumentsModified(mDb.getKbGuid(), mDocument.guid);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            onShowSaveErrorWindow(e);
        }
    }

    /**
     * NEXT_DOCUMENT falls to default and does nothing here, because viewNextDocument loads the
     * next note itself. Copy requests go through the guards in onBeforeCopy.
     */
    private void dispatchWizTodoReadCheckedClose() {
        switch (mNextAction) {
            case FINISH:
                finish();
                break;
            case EDIT:
                dispatchEdit();
                break;
            case SHARE_NOTE_BY_EMAIL:
                ShareNoteByEmailActivity.startActivityForResult(this, mDb.getKbGuid(),
                        mDocument.guid);
                break;
            case SHARE_TO_WIZ_GROUP:
                SelectGroupLocationActivity.startForResult(this,
                        R.string.action_share_to_wiz_group);
                break;
            case DOCUMENT_INFO:
                ViewNoteInfoActivity.startForResult(this, mDb.getKbGuid(), mDocument.guid,
                        Integer.toString(DocumentWordCount));
                break;
            case COPY_DOCUMENT:
                onBeforeCopy();
                break;
            default:
                break;
        }
    }

    /**
     * Copying is ignored while the note is loading or an edit is in progress.
     */
    private void onBeforeCopy() {
        if (mLoading) {
            return;
        }
        if (mEditing) {
            return;
        }
        copyAndEdit();
    }

    /**
     * Toggled by onStart and onStop to pause the lock polling without cancelling the timer.
     */
    private void startCheckStatus() {
        mCheckStatus = true;
    }

    private void stopCheckStatus() {
        mCheckStatus = false;
    }

    /**
     * Uses a wide viewport with overview mode only for web clips outside pure reading with the
     * auto-adapt setting on. Every other case sets both options to false, so turning pure reading
     * on undoes them.
     */
    private void iniAutoAdaptsScreen() {
        boolean isAutoAdaptsScreen = WizSystemSettings.isAutoAdaptsScreen(mActivity);
        boolean isClipNote = isClipNote();
        WebSettings settings = mWebView.getSettings();
        if (isClipNote && !isPureReadOn && isAutoAdaptsScreen) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }
    }

    /**
     * A note counts as a clip when its source url starts with 'http', which also matches 'https'.
     */
    private boolean isClipNote() {
        return mDocument != null && !TextUtils.isEmpty(mDocument.url)
                && mDocument.url.startsWith("http");
    }

    /**
     * Empty input counts as simple. Otherwise tags are lowercased and split on commas, empty
     * entries are skipped, and any tag outside the fixed set fails. For example, 'B,p,,img' passes
     * and 'b,table' fails.
     */
    private boolean isSimpleTags(String tags) {
        if (TextUtils.isEmpty(tags)) {
            return true;
        }
        HashSet<String> tagSet = WizMisc.string2HashSet(tags.toLowerCase(), ',');
        HashSet<String> simpleTags = new HashSet<>();
        simpleTags.add("b");
        simpleTags.add("i");
        simpleTags.add("tt");
        simpleTags.add("sup");
        simpleTags.add("sub");
        simpleTags.add("u");
        simpleTags.add("strike");
        simpleTags.add("a");
        simpleTags.add("img");
        simpleTags.add("font");
        simpleTags.add("br");
        simpleTags.add("p");
        simpleTags.add("blockquote");
        simpleTags.add("div");
        for (String tag : tagSet) {
            if (!TextUtils.isEmpty(tag) && !simpleTags.contains(tag)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both edit routes end in editNoteAction, which reads scale and scroll from the WebView.
     */
    private void dispatchEdit() {
        editNoteAction();
    }

    private void onEditNote() {
        dispatchEdit();
    }

    protected abstract void setupHeaders(int WordCount);

    /**
     * Copies the note into another kb on a worker. Attachments still waiting for download are
     * fetched first, with failures logged and the copy continuing. The note is then cloned under a
     * new guid, and its package file is copied and saved in the target database. Loading and
     * result toasts bracket the work.
     */
    private void share2WizGroup(final String kbGuid, final String location) {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Object>() {
            @Override
            public void onBegin(Object input) {
                WizLoading.showLoading(mActivity, R.string.preparing);
            }

            @Override
            public void onEnd(Object input, Object output) {
                WizLoading.dismissLoading();
                ToastUtil.showShortToast(mActivity, R.string.prompt_success_to_share);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                WizLoading.dismissLoading();

                ToastUtil.showShortToast(mActivity, R.string.prompt_fail_to_share);
            }

            @Override
            public Object work(WizAsyncActionThread<Object, Object> thread, Object input)
                    throws Exception {
                final String userId = WizAccountSettings.getUserId(mActivity);
                List<WizAttachment> attachments = mDb.getDocumentAttachments(mDocument.guid);
                for (WizAttachment attachment : attachments) {
                    if (attachment.getAttachmentStatus(mActivity, userId) == WizDataStatus.DOWNLOADDATA) {
                        try {
                            WizLocalMisc.downloadAttachmentData(mActivity, mDb, attachment);
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                        }
                    }
                }
                WizDatabase db = WizDatabase.getDb(mActivity, userId, kbGuid);
                WizDocument doc = mDocument.clone();
                // Personal kbs place the copy by folder location; group kbs receive the chosen
                // value as tag guids.
                if (db.isPersonalKb()) {
                    doc.location = location;
                } else {
                    doc.tagGUIDs = location;
                }

                doc.guid = WizMisc.genGUID();
                File dstFile = doc.getZiwFile(mActivity, userId);
                FileUtils.copyFile(mDocument.getZiwFile(mActivity, userId), dstFile);
                db.saveLocalDocument(doc, true);
                // Each attachment's source file is resolved before its guid and docGuid are
                // replaced, and the destination after. The copy is saved as locally changed. The
                // loop changes the objects read from the current database.
                for (WizAttachment attachment : attachments) {
                    File attachmentSrc = attachment.getZiwFile(mActivity, userId);
                    attachment.guid = WizMisc.genGUID();
                    attachment.docGuid = doc.guid;
                    attachment.localChanged = 1;
                    File attachmentDstFile = attachment.getZiwFile(mActivity, userId);
                    FileUtils.copyFile(attachmentSrc, attachmentDstFile);
                    db.saveAttachment(attachment, true);
                }
                return null;
            }
        });
    }

    /**
     * The target location is '/My Notes/' for a personal kb and '/' + userId + '/' otherwise. It
     * runs on the calling thread and reports success or failure with a toast.
     */
    @SuppressWarnings("unused")
    private void shareDocumentToWiz(final String kbGuid, String docTitle, boolean isFavorite) {
        String userId = WizAccountSettings.getUserId(mActivity);
        String location = null;
        WizDatabase db = WizDatabase.getDb(mActivity, userId, kbGuid);
        if (db.isPersonalKb()) {
            location = "/My Notes/";
        } else {
            location = "/" + userId + "/";
        }
        SharedDocument sd = new SharedDocument(kbGuid, WizMisc.genGUID(), docTitle,
                location);
        try {
            mDb.shareDocument2Wiz(mDocument.guid, sd, isFavorite);
            ToastUtil.showShortToast(mActivity, R.string.prompt_success_to_share);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            ToastUtil.showShortToast(mActivity, R.string.prompt_fail_to_share);
        }
    }

    /**
     * Only plain notes may change size. Choosing a size reapplies the stored default size through
     * the page without reloading.
     */
    private void showChooseFontSizeDialog() {
        if (!canChangeFontSize()) {
            ToastUtil.showShortToast(mActivity, R.string.tip_can_not_change_font_size);
            return;
        }
        WizDialogHelper.showChooseDefaultNoteFontSizeDialog(mActivity, R.string.system_settings_font_size, new WizDialogHelper.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeFontSize();
            }
        });
    }

    /**
     * True only when both fileType and url are empty.
     */
    private boolean canChangeFontSize() {
        return TextUtils.isEmpty(mDocument.fileType) && TextUtils.isEmpty(mDocument.url);
    }

    /**
     * Inserts a style block under a fixed id that forces the body font size with !important. For
     * example, '14pt' gives body {font-size: 14pt !important}.
     */
    private void changeFontSize() {
        String jsString = "WizReader.insertCustomStyle('wiz_custom_resize_font_temp', 'body {font-size: "
                + WizSystemSettings.getViewNoteDefaultFontSize(mActivity) + " !important}', true);";
        exeJsMethod(jsString);
    }

    /**
     * Anonymous users are refused. On a worker, the cert password is prepared with true and reread
     * from settings. The note is then decrypted if it is encrypted, or encrypted if it is not, and
     * success reloads it. A FinishException is silent; any other error clears the cached password,
     * and the message 'decrypt' selects the decrypt-failure toast.
     */
    private void handleEncryption() {
        if (mDb.isAnonymous()) {
            ToastUtil.showShortToast(mActivity, R.string.anonymous_encrypt);
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                mCertHelper.prepareCertPassword(true);
                mCertPassword = WizAccountSettings.getCertPassword(mDb.getBizGuid());
                if (mDocument.isEncrypted(mActivity, mDb.getUserId())) {
                    doDecryptDocument(mCertHelper.getCert());
                } else {
                    doEncryptDocument(mCertHelper.getCert());
                }
                return null;
            }

            @Override
            public void onEnd(Object input, Object output) {
                startViewDocument(false);
            }

            @Override
            public void onException(Object input, Exception e) {
                if (e instanceof FinishException) {
                    return;
                }
                Logger.printExceptionToFile(e);
                WizAccountSettings.clearCertPassword(mDb.getBizGuid());
                if (e instanceof WizInvalidPasswordException) {
                    ToastUtil.showShortToastInThread(mActivity, R.string.invalid_password);
                } else {
                    int toastId = TextUtils.equals(e.getMessage(), "decrypt") ? R.string.do_not_encrypt_fail
                            : R.string.encrypt_doc_failed;
                    ToastUtil.showShortToastInThread(mActivity, toastId);
                }
            }
        });
    }

    /**
     * Failure throws with the message 'encrypt', which handleEncryption maps to the generic
     * failure toast. On success the note is flagged encrypted and locally changed, saved, and its
     * icon refreshed.
     */
    private void doEncryptDocument(WizCert cert) throws Exception {
        if (!WizMisc.encryptDocumentForRead(mDocument, mDb, mCertPassword, cert)) {
            throw new Exception("encrypt");
        }
        mDocument.localChanged = 1;
        mDocument.encrypted = true;
        mDb.saveLocalDocument(mDocument, true);
        refreshEncryptionStatus();
        ToastUtil.showShortToastInThread(mActivity, R.string.encrypt_doc_success);
    }

    /**
     * Works on the note's package file. A false result throws 'decrypt', which picks the matching
     * toast. Success clears the encrypted flag, marks the note changed and saves it.
     */
    private void doDecryptDocument(WizCert cert) throws Exception {
        File zipFile = mDocument.getZiwFile(mActivity, mDb.getUserId());
        final boolean ret = WizMisc.decryptDocument(zipFile, mCertPassword, cert);
        if (!ret) {
            throw new Exception("decrypt");
        }
        mDocument.localChanged = 1;
        mDocument.encrypted = false;
        mDb.saveLocalDocument(mDocument, true);
        refreshEncryptionStatus();
        ToastUtil.showShortToastInThread(mActivity, R.string.do_not_encrypt_success);
    }

    /**
     * Anonymous users get a toast; otherwise the remind screen opens for this note and kb.
     */
    private void onRemindClick() {
        if (mDb.isAnonymous()) {
            ToastUtil.showShortToast(mActivity, R.string.anonymous_remind);
            return;
        }

        String kbGuid = mDb.getKbGuid();
        DocumentRemindActivity.startForResult(this, mDocument, kbGuid);
    }

    protected abstract void refreshRemindIcon(boolean hasRemind);

    /**
     * The worker's Boolean is unboxed directly, and the subclass shows or hides the remind icon.
     */
    protected void refreshRemindStatus() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                return WizRemindHelper.isDocContainsOverTask(mDocument.guid);
            }

            @Override
            public void onEnd(Object input, Object output) {
                boolean hasRemind = (Boolean) output;
                refreshRemindIcon(hasRemind);
            }
        });
    }

    /**
     * Deletion is handed off, and the screen closes through finish only when the completion
     * callback fires.
     */
    private void deleteDocument() {
        WizLocalMisc.deleteDocument(mActivity, mDocument, mDb,
                new OnDeleteDocumentCompleteListener() {
                    @Override
                    public void onDeleteDocumentComplete() {
                        finish();
                    }
                });
    }

    /**
     * Sends the current isFavor to the server, which handles the change. On success initFavor
     * reloads the count, state and users; errors are only logged.
     */
    protected void handleFavor() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                return WizKSXmlRpcServer.getKsServer(mDb).handleDocumentFavorStatus(isFavor,
                        mDocument.guid);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
            }

            @Override
            public void onEnd(Object input, Object output) {
                boolean isSuccess = (Boolean) output;
                if (isSuccess) {
                    initFavor();
                }
            }
        });
    }

    /**
     * Called from the save path on the bridge thread, so the dialog is posted to the UI thread. An
     * unavailable SD card gets its own dialog; otherwise the exception message is shown.
     */
    private void onShowSaveErrorWindow(final Exception e) {
        Logger.printExceptionToFile(e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WizMisc.sdCardExists(new SDCardStatusAction() {

                    @Override
                    public void onSDCardUnAvailable() {
                        WizDialogHelper.showSDCardUnAvailableDialog(mActivity);
                    }

                    @Override
                    public void onSDCardAvailable() {
                        String message = e.getMessage();
                        WizDialogHelper.showOneOkDialog(mActivity, R.string.prompt_save_error,
                                message, null);
                    }
                });

            }
        });
    }

    /**
     * Keeps the edit lock under the returned kb and doc guids when the old note was marked as
     * editing. The tablet layout drops its current title, and the view then reloads for the new
     * guids.
     */
    private void handleResetAll(WizDatabase db, WizDocument doc, String kbGuid, String docGuid) {
        if (WizDocumentEditStatus.isDocumentEditing(db.getKbGuid(), doc.guid)) {
            WizDocumentEditStatus.startEditingDocument(mActivity, kbGuid, docGuid);
        }

        if (this instanceof ViewNoteDetailsForTabletFragment) {
            mListener.removeCurrentTitleIfDocuments();
        }

        updateDetailsView(kbGuid, docGuid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item.getItemId());
    }

    /**
     * Shows a tip and stops when the note cannot be copied; otherwise it opens the copy screen
     * with this fragment receiving the result.
     */
    protected void copyAndEdit() {
        if (WizLocalMisc.showTipIfUneditable(mActivity, mDocument, mDb,
                R.string.prompt_can_not_copy_note)) {
            return;
        }

        CreateCopyDocumentActivity.startForCopyDocument(this, mDocument, mDb.getKbGuid());
    }

    @Override
    public void onShareItemClick(int itemId, ResolveInfo appInfo) {
        if (!checkCanShare(itemId)) {
            return;
        }
        String kbGuid = mDb.getKbGuid();
        switch (itemId) {
            case R.string.action_share_note2friend_by_email:
                saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.SHARE_NOTE_BY_EMAIL);
                break;
            case R.string.action_share_to_wiz_group:
                saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.SHARE_TO_WIZ_GROUP);
                break;
            case R.string.action_share_copy_link:
                if (mDb.isPersonalKb()) {
                    ShareLinkForCopyActivity.start(mActivity, kbGuid, mDocument);
                } else {
                    ShareLinkGroupCopyActivity.start(mActivity, kbGuid, mDocument);
                }
                break;
            case R.string.action_share_copy_inner_link:
                ShareNoteHelper.copyDocumentInnerLink(mDocument, mDb, mActivity);
                break;
            case R.string.action_share_to_wechat:
                ShareLinkToWeChatActivity.start(mActivity, kbGuid, mDocument);
                break;
            case R.string.action_share_to_weibo:
                ShareLinkToWeiboActivity.start(mActivity, kbGuid, mDocument);
                break;
            case R.string.action_share_to_moments:
                ShareLinkToMomentsActivity.start(mActivity, kbGuid, mDocument);
                break;
            default:
                WizUserPreferences.addAccountShareLinkAppActivityInfoName(mActivity,
                        mDb.getUserId(), appInfo);
                ShareLinkToOtherAppActivity.start(mActivity, kbGuid, mDocument, appInfo);
                break;
        }
    }

    /**
     * Encrypted notes cannot be shared, and an error during that check also blocks. Email, group
     * and inner-link shares need no further check. The others ask hasPermissionToShare, with a
     * flag for the copy-link case.
     */
    private boolean checkCanShare(int itemId) {
        try {
            if (mDocument.isEncrypted(mActivity, mDb.getUserId())) {
                WizDialogHelper.showOneOkWizDialog(mActivity,
                        R.string.share_link_encrypted_note_cannot_share_tips, null);
                return false;
            }
        } catch (RuntimeException e) {
            Logger.printExceptionToFile(e);
            return false;
        }
        boolean isShareCopyLink = itemId == R.string.action_share_copy_link;
        if (itemId == R.string.action_share_note2friend_by_email
                || itemId == R.string.action_share_to_wiz_group
                || itemId == R.string.action_share_copy_inner_link) {
            return true;
        }
        return ShareNoteHelper.hasPermissionToShare(mDb, mActivity, isShareCopyLink);
    }

    /**
     * Skipped after teardown, without a kb guid, while offline, or when a timer already exists.
     * The task runs at once and then every 60000 ms, which is once a minute.
     */
    private void createCheckStatusTimer() {
        if (isDestroy()) {
            return;
        }
        if (TextUtils.isEmpty(mDb.getKbGuid())) {
            return;
        }
        if (!NetworkUtil.isOnline(WizSDK.getApplicationContext())) {
            return;
        }
        if (mCheckStatusTimer != null) {
            return;
        }
        mCheckStatusTimer = new Timer();
        // The task holds the fragment through a WeakReference, so a pending timer does not keep it
        // from being garbage collected.
        mCheckStatusTimer.schedule(new CheckStatusTask(this), 0, 60000);
    }

    /**
     * Cancels pending runs and clears the field so createCheckStatusTimer could build a new timer.
     */
    private void destroyCheckStatusTimer() {
        if (mCheckStatusTimer != null) {
            mCheckStatusTimer.cancel();
            mCheckStatusTimer = null;
        }
    }

    /**
     * Back saves, then finishes, and is consumed. Volume keys page the note up or down only while
     * no music is playing; otherwise they keep their normal role. Other keys return false.
     */
    public boolean onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.FINISH);
            return true;
        }
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isMusicActive()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                WebViewUtil.webViewPageUp(mWebView);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                WebViewUtil.webViewPageDown(mWebView);
                return true;
            }
        }
        return false;
    }

    /**
     * Central dispatch for menu items, overflow children and search buttons, all keyed by view or
     * menu id. Returns true for handled ids and for clicks swallowed during loading, and false for
     * unknown ids.
     */
    protected boolean onOptionsItemSelected(int itemId) {
        // 数据正在加载或下载时屏蔽点击事件（返回除外）
        if (itemId != android.R.id.home && (mLoading || mDownloading)) {
            return true;
        }

        // Every click that passes the loading guard closes the overflow first, including unknown
        // ids.
        dismissOverflow();
        switch (itemId) {
            case android.R.id.home:
                saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.FINISH);
                break;
            // Both the title and info items return startViewNoteInfo's result, which is true in
            // both of its branches.
            case R.id.view_note_real_title_layout:
                return startViewNoteInfo();
            case R.id.view_note_action_comment:
                startComment();
                break;
            case R.id.view_note_action_edit:
                onBeforeEditNote();
                break;
            case R.id.view_note_action_favor:
                handleFavor();
                break;
            case R.id.view_note_action_info:
                return startViewNoteInfo();
            case R.id.view_note_action_copy:
                saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.COPY_DOCUMENT);
                break;
            case R.id.view_note_action_remind:
                onRemindClick();
                break;
            case R.id.view_note_action_history:
                viewDocumentHistory();
                break;
            case R.id.view_note_action_delete:
                deleteDocument();
                break;
            case R.id.view_note_action_desktop:
                addDocument2Desktop();
                break;
            case R.id.view_note_action_share:
                ShareUtil.showShareDocumentSheet(mDb, mActivity, this);
                break;
            case R.id.view_note_action_pure:
                switchPureRead();
                break;
            case R.id.view_note_action_find:
                changeSearchLayout(true);
                break;
            case R.id.find_close:
                changeSearchLayout(false);
                break;
            case R.id.find_next:
                findNextWord();
                break;
            case R.id.find_pre:
                findPreWord();
                break;
            case R.id.view_note_action_more:
                showOverFlow();
                break;
            case R.id.view_note_action_encrypt:
                handleEncryption();
                break;
            case R.id.view_note_action_link_shortcut:
                refreshLinkShortcutStatus(true);
                break;
            case R.id.view_note_action_font_size:
                showChooseFontSizeDialog();
                break;
            case R.id.view_note_action_attachment:
                mListener.startAttachmentList(this, mDocument);
                break;
            case R.id.view_note_action_attachment_count:
                mListener.startAttachmentList(this, mDocument);
                break;
            case R.id.view_note_action_stick:
                stickDocument();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Requires a network connection and a non-anonymous account. The comment page URL is built on
     * a worker with the current token and opened with a title chosen by kb type. Its return
     * reaches onActivityResult, which refreshes the comment count.
     */
    private void startComment() {
        if (!NetworkUtil.isOnline(mActivity)) {
            ToastUtil.showShortToast(mActivity, R.string.error_message_no_network);
            return;
        }
        if (TextUtils.equals(WizAccountSettings.getUserId(mActivity), "anonymous@lormeza.cn")) {
            ToastUtil.showShortToast(mActivity, R.string.hint_no_account_comment,
                    WizLocalMisc.getAppName());
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncActionThread<Object, String> thread, Object input)
                    throws Exception {
                return WizApiUrl2.getInstance().getComment(WizASXmlRpcServer.getInstance().getToken(), mDb.getKb().kbGuid, mDocument.guid);
            }

            @Override
            public void onEnd(Object input, String url) {
                int titleResId = mDb.isPersonalKb() ? R.string.remark : R.string.action_comment;
                WebViewActivity.start(ViewNoteDetailsBaseFragment.this, titleResId, url, true);
            }
        });
    }

    /**
     * Sets mEditing before saving, so repeated edit taps are ignored until the page reloads or the
     * editor returns.
     */
    private void startEditCore() {
        mEditing = true;
        saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.EDIT);
    }

    /**
     * Guards run in order: loading, no note, not editable (shows a tip), already editing. Without
     * a kb guid, editing starts with no lock check; offline, it starts with a warning toast.
     * Online, editors reported by the server block editing with a dialog and update the title, and
     * a failed check falls back to editing.
     */
    private void onBeforeEditNote() {
        if (mLoading) {
            return;
        }
        if (mDocument == null) {
            return;
        }

        if (WizLocalMisc.showTipIfUneditable(mActivity, mDocument, mDb,
                R.string.prompt_can_not_edit_note)) {
            return;
        }

        if (mEditing) {
            return;
        }

        if (TextUtils.isEmpty(mDb.getKbGuid())) {
            startEditCore();
            return;
        }

        if (!NetworkUtil.isOnline(mActivity)) {
            startEditCore();
            ToastUtil.showShortToast(mActivity, R.string.prompt_can_not_lock_edit);
            changeTitleIfEditing(null);
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                return WizDocumentEditStatus.checkEditingStatus(mDb.getKbGuid(), mDocument.guid);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                startEditCore();
                changeTitleIfEditing(null);
            }

            @Override
            public void onEnd(Object input, Object output) {
                if (output instanceof Set<?>) {
                    @SuppressWarnings("unchecked")
                    Set<String> status = (Set<String>) output;
                    changeTitleIfEditing(status);
                    if (status.size() > 0) {
                        String waitPrompt = WizLocalMisc.getEditingConfilctWaitPrompt(mActivity,
                                status);
                        WizDialogHelper.showWizSimpleDialogQuietly(mActivity, waitPrompt);
                    } else {
                        startEditCore();
                    }
                }

            }

        });
    }

    /**
     * A null or empty set leaves the title alone; otherwise the title becomes the conflict prompt
     * built from the set.
     */
    private void changeTitleIfEditing(Set<String> editingDocUser) {
        if (editingDocUser != null && editingDocUser.size() > 0) {
            String title = WizLocalMisc.getEditingConfilctPrompt(mActivity, editingDocUser);
            setTitle(title);
        }
    }

    private void onFinish() {
        dismissOverflow();
    }

    /**
     * The read position is stored each time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateReadProgress();
    }

    /**
     * An editor result clears mEditing whatever the outcome, and on OK the returned kb and doc
     * guids reload the view. An info result reloads the same way. An attachment list result
     * refreshes the count, and a group location starts the copy, first reassigning ownership when
     * the target kb differs. Any comment-page return refreshes comments, and a successful VIP
     * upgrade starts a full sync.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EditDocumentActivity.ACTIVITY_ID) {
            mEditing = false;
            if (resultCode == Activity.RESULT_OK) {
                if (mDocument == null) {
                    return;
                }
                setTitle(mDocument.title);
                String kbGuid = data.getStringExtra("kbGuid");
                String docGuid = data.getStringExtra("docGuid");
                WizDatabase db = WizDatabase.getDb(mActivity, mDb.getUserId(), kbGuid);
                handleResetAll(db, mDocument, kbGuid, docGuid);
            }
        } else if (requestCode == ViewNoteInfoActivity.ACTIVITY_ID) {
            if (Activity.RESULT_OK == resultCode) {
                String kbGuid = ViewNoteInfoActivity.getKbGuidFromIntent(data);
                String docGuid = ViewNoteInfoActivity.getDocumentGuidFromIntent(data);
                handleResetAll(mDb, mDocument, kbGuid, docGuid);
            }
        } else if (requestCode == AttachmentListActivity.ACTIVITY_ID) {
            if (resultCode == Activity.RESULT_OK) {
                refreshAttachmentCount();
            }
        } else if (requestCode == SelectGroupLocationActivity.ACTIVITY_ID) {
            if (resultCode == Activity.RESULT_OK) {
                String kbGuid = SelectGroupLocationActivity.getKbGuidFromIntent(data);
                String location = SelectGroupLocationActivity.getLocationFromIntent(data);

                String userId = WizAccountSettings.getUserId(mActivity);
                WizDatabase db = WizDatabase.getDb(mActivity, userId, kbGuid);
                if (!db.getKbGuid().equals(mDb.getKbGuid())) {
                    WizLocalMisc.changeDocumentOwner2CurrentUser(mActivity, mDocument);
                }
                share2WizGroup(kbGuid, location);
            } else {
                return;
            }
        } else if (requestCode == WebViewActivity.ACTIVITY_ID) {
            refreshCommentCount();
        } else if (UpgradeVIPActivity.ACTIVITY_ID == requestCode && Activity.RESULT_OK == resultCode) {
            WizLocalMisc.forceAutoSyncAll(mActivity);
        }
    }

    /**
     * Safe to call before initOverFlow because it returns when no popup exists.
     */
    private void dismissOverflow() {
        if (mOverflow == null) {
            return;
        }
        mOverflow.dismiss();
    }

    /**
     * Scroll offsets are divided by the zoom scale so the editor gets unzoomed positions. At scale
     * 2.0, a scrollY of 600 becomes 300. A scale of 0 leaves both at 0.
     */
    public void editNoteAction() {
        double scale = mWebView.getScale();
        double scrollX = 0d;
        double scrollY = 0d;
        if (scale != 0) {
            scrollX = mWebView.getScrollX();
            scrollX = scrollX / scale;
            scrollY = getScrollY();
            scrollY = scrollY / scale;
        }
        EditDocumentActivity.startEditDocument(this, mDocument, mDb.getKbGuid(), scrollX, scrollY);
    }

    /**
     * Non-VIP users see the upgrade dialog. Otherwise a history URL for this note, with type
     * 'document', is built with the current token on a worker and opened.
     */
    private void viewDocumentHistory() {
        if (!mDb.isVip()) {
            showBuyVipDialog();
            return;
        }
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncActionThread<Object, String> thread, Object input)
                    throws Exception {
                String token = WizASXmlRpcServer.getInstance().getToken();
                String historyUrl = WizApiUrl2.getInstance().getHistory(
                        mDb.getKb().kbGuid, mDocument.guid, "document", token);
                return historyUrl;
            }

            @Override
            public void onEnd(Object input, String url) {
                int titleResId = R.string.history_version;
                WebViewActivity.start(mActivity, titleResId, url, true);
            }

        });
    }

    private void showBuyVipDialog() {
        WizDialogHelper.showVipDialog(mActivity, R.string.vip_can_view_history);
    }

    /**
     * Loads the note for the given kb and guid and restarts the view. A missing note, or a kb that
     * forbids offline reading while the device is offline, shows a toast and finishes. The render
     * flags reset before the WebView, overflow and icons are rebuilt, and then loading starts.
     */
    public void updateDetailsView(String kbGuid, String docGuid) {
        final String userId = WizAccountSettings.getUserId(mActivity);
        mDb = WizDatabase.getDb(mActivity, userId, kbGuid);
        mDocument = mDb.getDocumentByGuid(docGuid);
        if (mDocument == null) {
            ToastUtil.showShortToast(mActivity, R.string.document_shortcut_exist_top);
            finish();
            return;
        }

        if (!mDb.getKb().canOfflineRead() && !NetworkUtil.isOnline(mActivity)) {
            ToastUtil.showShortToast(mActivity, R.string.tip_denied_offline_read);
            finish();
            return;
        }

        isRenderEnd = false;
        pureReadingInited = false;
        iniWebView();
        initOverFlow();
        initAllAction();
        startViewDocument(false);
    }

    /**
     * Favors apply only to group kbs, and the share icon hides when the preferences say so. The
     * comment, attachment and remind refreshes each start their own worker and update icons when
     * done.
     */
    protected void initAllAction() {
        if (mActivity == null) {
            return;
        }

        if (mDb.isPersonalKb()) {
            hideFavorIcon();
        } else {
            initFavor();
        }
        if (OEMPreferences.isHideShare()) {
            hideShareIcon();
        }

        refreshEncryptionStatus();
        refreshLinkShortcutStatus(false);
        refreshCommentCount();
        refreshAttachmentCount();
        refreshRemindStatus();
    }

    /**
     * The server answers with JSON holding favor_count, favor_status and favor_users. Each user
     * guid is mapped to a group member of this kb, and unknown guids are dropped. The count and
     * state fields are set on the worker.
     */
    private void initFavor() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {
            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                String result = WizKSXmlRpcServer.getKsServer(mDb).getDocumentFavorStatus(
                        mDocument.guid);
                JSONObject jsonObject = new JSONObject(result);
                mFavorCount = jsonObject.getInt("favor_count");
                isFavor = jsonObject.getBoolean("favor_status");
                JSONArray favorUsers = jsonObject.getJSONArray("favor_users");
                ArrayList<String> guids = new ArrayList<>();
                for (int i = 0; i < favorUsers.length(); i++) {
                    String userGuid = favorUsers.getJSONObject(i).getString("userGuid");
                    guids.add(userGuid);
                }
                ArrayList<BizGroupUser> users = new ArrayList<>();
                for (String guid : guids) {
                    BizGroupUser groupUser = mDb.getBizGroupUserByUserGuidAndKbGuid(guid,
                            mDb.getKbGuid());
                    if (groupUser != null) {
                        users.add(groupUser);
                    }
                }
                return users;
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
            }

            // Filters the untyped output back into group users, then checks mActivity before
            // building the horizontal avatar list. The empty-state view shows when no users
            // remain. Losing focus on the list toggles its layout, and a long press on the favor
            // icon toggles it too.
            @Override
            public void onEnd(Object input, Object output) {
                List<BizGroupUser> favorUserList = new ArrayList<>();
                if (output instanceof List) {
                    for (Object object : (List<?>) output) {
                        if (object instanceof BizGroupUser) {
                            favorUserList.add((BizGroupUser) object);
                        }
                    }
                }
                if (mActivity == null) {
                    return;
                }
                try {
                    RecyclerView favorUserListView = (RecyclerView) getActivityWithCheck()
                            .findViewById(R.id.favorUserList);
                    favorUserListView.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                try {
                                    changeFavorUserListVisibility();
                                } catch (DetachException e) {
                                    Logger.printExceptionToFile(e);
                                }
                            }
                        }
                    });
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
                    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    favorUserListView.setLayoutManager(linearLayoutManager);
                    favorUserListView.setAdapter(new FavoriteAdapter(favorUserList));
                    setFavorIcon(isFavor, mFavorCount);
                    getActivityWithCheck().findViewById(R.id.favorEmpty).setVisibility(
                            favorUserList.isEmpty() ? View.VISIBLE : View.GONE);
                } catch (DetachException e) {
                    Logger.printExceptionToFile(e);
                }
                mActivity.findViewById(R.id.view_note_action_favor).setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            changeFavorUserListVisibility();
                        } catch (DetachException e) {
                            Logger.printExceptionToFile(e);
                        }
                        return true;
                    }
                });
            }
        });
    }

    protected abstract void setFavorIcon(boolean isFavor, int favorCount);

    protected abstract void hideFavorIcon();

    /**
     * Toggles the favor layout and requests focus when it becomes visible, so the focus listener
     * can hide it again.
     */
    protected void changeFavorUserListVisibility() throws DetachException {
        View favorLayout = getFavorLayout();
        int visibility = favorLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        favorLayout.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            favorLayout.requestFocus();
        }
    }

    private View getFavorLayout() throws DetachException {
        return getActivityWithCheck().findViewById(R.id.favorLayout);
    }

    /**
     * Throws DetachException instead of returning null once onDestroyView has cleared mActivity,
     * so callers can abort view work with one catch.
     */
    protected Activity getActivityWithCheck() throws DetachException {
        if (mActivity == null) {
            throw new DetachException();
        } else {
            return mActivity;
        }
    }

    protected abstract void hideShareIcon();

    private void addDocument2Desktop() {
        LauncherUtil.addDocument2Desktop(mActivity, mDocument, mDb.getKbGuid());
    }

    /**
     * Inflates the overflow against the toolbar and wires every leaf view to onClick. The find
     * item is hidden below API 16, and the encrypt button is hidden for encrypted kbs. The popup
     * has a transparent background and closes on outside touch.
     */
    private void initOverFlow() {
        View popupView = mActivity.getLayoutInflater().inflate(R.layout.pop_view_note_overflow,
                mToolbar, false);
        // 低于 4.1 时隐藏“页面内查找”
        if (VERSION.SDK_INT < 16) {
            View childView = popupView.findViewById(R.id.view_note_action_find);
            childView.setVisibility(View.GONE);
        }
        setAllViewClickListener((ViewGroup) popupView);
        mAttachCountTv = (TextView) popupView.findViewById(R.id.view_note_action_attachment_count);
        mEncryptImg = (ImageView) popupView.findViewById(R.id.view_note_action_encrypt);
        mEncryptImg.setVisibility(mDb.getKb().isEncrypt() ? View.GONE : View.VISIBLE);
        mLinkShortcutImg = (ImageView) popupView.findViewById(R.id.view_note_action_link_shortcut);
        mOverflow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mOverflow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mOverflow.setOutsideTouchable(true);

        mStickTv = (TextView) popupView.findViewById(R.id.view_note_action_stick);
        updateStickText();
    }

    /**
     * On a worker, refuses without edit rights. Otherwise it toggles the stick flag and writes the
     * resulting DOCUMENT_FLAGS as a locally changed param, versioned with the current time in
     * milliseconds, then updates the document flags. The UI result shows a success toast and
     * refreshes the label, or shows a permission toast.
     */
    private void stickDocument() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Boolean>() {
            @Override
            public Boolean work(WizAsyncActionThread<Object, Boolean> thread, Object input)
                    throws Exception {
                final boolean canHandle = mDb.canEditCurrentDocument(mDocument.guid);
                if (!canHandle) {
                    return false;
                }

                WizParam p = new WizParam();
                p.docGuid = mDocument.guid;
                p.name = "DOCUMENT_FLAGS";
                p.localChanged = 1;
                p.kbGuid = mDb.getKb().kbGuid;
                p.version = System.currentTimeMillis();
                if (mDocument.isStickied()) {
                    mDocument.unStick();
                } else {
                    mDocument.stick();
                }
                p.value = mDocument.DOCUMENT_FLAGS;

                mDb.saveParam(p);
                mDb.updateDocumentFlags(p, true);
                return true;
            }

            @Override
            public void onEnd(Object input, Boolean output) {
                if (output) {
                    ToastUtil.showShortToast(mActivity, getString(R.string.modify_success));
                    updateStickText();
                } else {
                    ToastUtil.showShortToast(mActivity, R.string.no_permission_handle_note);
                }
            }
        });
    }

    /**
     * Label shows the opposite of the current state: un_stick for a stuck note, stick otherwise.
     */
    private void updateStickText() {
        mStickTv.setText(mDocument.isStickied() ? R.string.un_stick : R.string.stick);
    }

    /**
     * Measures the popup first so its width is known. The x offset is screen width minus popup
     * width: on a 1080 px screen, a 400 px popup gets 680. The negative toolbar height moves it up
     * over the toolbar.
     */
    private void showOverFlow() {
        if (mOverflow == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mOverflow.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int height = getToolbar().getHeight();
        int xOffset = metrics.widthPixels - mOverflow.getContentView().getMeasuredWidth();
        mOverflow.showAsDropDown(getToolbar(), xOffset, -height);
    }

    /**
     * The position is stored in unzoomed units (scroll / scale), on the note object at once and in
     * the database on a worker.
     */
    private void updateReadProgress() {
        if (mDocument == null) {
            return;
        }
        if (mWebView == null) {
            return;
        }
        final double scale = mWebView.getScale();
        mDocument.readProgressX = mWebView.getScrollX() / scale;
        mDocument.readProgressY = getScrollY() / scale;
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                mDb.updateDocumentReadInfo(mDocument.guid, mDocument.readProgressX,
                        mDocument.readProgressY);
                return null;
            }

        });
    }

    protected abstract void moveTop();

    /**
     * Recurses into nested groups and attaches this fragment only to leaf views; the groups
     * themselves get no listener.
     */
    protected void setAllViewClickListener(ViewGroup viewGroup) {
        for (int i = 0, len = viewGroup.getChildCount(); i < len; ++i) {
            View childView = viewGroup.getChildAt(i);
            if (childView instanceof ViewGroup) {
                setAllViewClickListener((ViewGroup) childView);
            } else {
                childView.setOnClickListener(this);
            }
        }
    }

    /**
     * Ignored after teardown, because background callbacks can reach it late.
     */
    protected void setTitle(String title) {
        if (mActivity != null) {
            TextView titleView = (TextView) mActivity.findViewById(R.id.view_note_action_title);
            titleView.setText(title);
        }
    }

    /**
     * Anonymous users and failed requests produce null, which leaves the stored count and the icon
     * unchanged.
     */
    private void refreshCommentCount() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Integer>() {
            @Override
            public Integer work(WizAsyncActionThread<Object, Integer> thread, Object input)
                    throws Exception {
                if (mDb.isAnonymous()) {
                    return null;
                }
                try {
                    WizKSXmlRpcServer ksServer = WizKSXmlRpcServer.getKsServer(mDb);
                    return ksServer.getCommentCount(mDocument.guid);
                } catch (Exception e) {
                    Logger.printExceptionToFile(e);
                }
                return null;
            }

            @Override
            public void onEnd(Object input, Integer output) {
                if (output != null) {
                    mCommentCount = output;
                    refreshCommentCountIcon(mCommentCount);
                }
            }
        });
    }

    private void refreshAttachmentCount() {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                return mDb.getAttachmentsCountFromDb(mDocument.guid);
            }

            @Override
            public void onEnd(Object input, Object output) {
                if (output != null) {
                    refreshAttachmentCountIcon((Integer) output);
                }
            }
        });
    }

    /**
     * Counts above 99 show as 'n': 5 shows '5' and 120 shows 'n'. Skipped after teardown.
     */
    private void refreshAttachmentCountIcon(int count) {
        if (mActivity == null) {
            return;
        }

        String countString = count > 99 ? "n" : String.valueOf(count);
        mAttachCountTv.setText(countString);
    }

    protected abstract void refreshCommentCountIcon(int commentCount);

    /**
     * With isTapShortcut false, it only reads whether the shortcut record exists. With true, it
     * flips the record, shows the matching toast and returns the new state. The icon follows the
     * result, and failures show the exception message as a toast.
     */
    private void refreshLinkShortcutStatus(final boolean isTapShortcut) {
        WizAsyncAction.startAsyncAction(null, new WizSimpleAction() {

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                boolean isExists = isFavorite();
                if (isTapShortcut) {
                    if (isExists) {
                        deleteFavorite();
                    } else {
                        addFavorite();
                    }
                    isExists = !isExists;
                    int toastFavoriteId = isExists ? R.string.favorite_add_tip
                            : R.string.favorite_delete_tip;
                    ToastUtil.showShortToastInThread(mActivity, toastFavoriteId);
                }
                return isExists;
            }

            @Override
            public void onEnd(Object input, Object output) {
                boolean isExists = (Boolean) output;
                mLinkShortcutImg.setImageResource(isExists ? R.drawable.icon_action_view_note_favor_yes
                        : R.drawable.icon_action_view_note_favor_no);
            }

            @Override
            public void onException(Object input, Exception e) {
                Logger.printExceptionToFile(e);
                ToastUtil.showShortToast(mActivity, e.getMessage());
            }
        });
    }

    /**
     * Builds a record string from the kb and document guids. Personal kbs keep it in their own
     * database; group kbs use the database that getDb returns for this user instead.
     */
    public boolean isFavorite() {
        String favoriteRecord = "/Type=document /KbGUID=" + mDb.getKbGuid() + " /DocumentGUID="
                + mDocument.guid;
        WizDatabase shortcutDb = null;
        if (mDb.isPersonalKb()) {
            shortcutDb = mDb;
        } else {
            shortcutDb = WizDatabase.getDb(mActivity, mDb.getUserId(), "");
        }
        return shortcutDb.favoriteExists(favoriteRecord);
    }

    /**
     * Uses the same record and database choice as isFavorite. A false result throws 'failed',
     * which refreshLinkShortcutStatus reports.
     */
    private void addFavorite() throws Exception {
        String favoriteRecord = "/Type=document /KbGUID=" + mDb.getKbGuid() + " /DocumentGUID="
                + mDocument.guid;
        boolean success = false;
        if (mDb.isPersonalKb()) {
            success = mDb.localAddFavorite(favoriteRecord);
        } else {
            WizDatabase shortcutDb = WizDatabase.getDb(mActivity, mDb.getUserId(), "");
            success = shortcutDb.localAddFavorite(favoriteRecord);
        }
        if (success) {
            ToastUtil.showShortToastInThread(mActivity, R.string.favorite_add_tip);
        } else {
            throw new Exception("failed");
        }
    }

    /**
     * Mirror of addFavorite for removal, with the same failure handling.
     */
    private void deleteFavorite() throws Exception {
        String favoriteRecord = "/Type=document /KbGUID=" + mDb.getKbGuid() + " /DocumentGUID="
                + mDocument.guid;
        boolean success = false;
        if (mDb.isPersonalKb()) {
            success = mDb.localDeleteFavorite(favoriteRecord);
        } else {
            WizDatabase shortcutDb = WizDatabase.getDb(mActivity, mDb.getUserId(), "");
            success = shortcutDb.localDeleteFavorite(favoriteRecord);
        }
        if (success) {
            ToastUtil.showShortToastInThread(mActivity, R.string.favorite_delete_tip);
        } else {
            throw new Exception("failed");
        }
    }

    /**
     * Opening info needs the note fully prepared (VIEWDATA); any other status, or an error while
     * reading it, shows the download prompt. Both paths return true.
     */
    protected boolean startViewNoteInfo() {
        String userId = WizAccountSettings.getUserId(mActivity);
        WizDataStatus status;
        try {
            status = mDocument.getDocumentStatus(mActivity, userId, mCertPassword);
        } catch (Exception e) {
            status = null;
            Logger.printExceptionToFile(e);
        }
        if (WizDataStatus.VIEWDATA != status) {
            ToastUtil.showShortToast(mActivity, R.string.prompt_view_note_after_download);
            return true;
        }
        saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.DOCUMENT_INFO);
        return true;
    }

    /**
     * Group kbs hide the encrypt button; the icon still follows the note's encrypted flag.
     */
    protected void refreshEncryptionStatus() {
        if (!mDb.isPersonalKb()) {
            mEncryptImg.setVisibility(View.GONE);
        }
        if (mDocument != null) {
            mEncryptImg.setImageResource(mDocument.encrypted ? R.drawable.icon_action_view_note_encrypt_yes
                    : R.drawable.icon_action_view_note_encrypt_no);
        }
    }

    @JavascriptInterface
    public void onSaveErr() {
        finish();
    }

    /**
     * Asks the current page to close, then loads the next note at once without waiting for the
     * page's reply.
     */
    public void viewNextDocument(String kbGuid, String docGuid) {
        saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.NEXT_DOCUMENT);
        updateDetailsView(kbGuid, docGuid);
    }

    @Override
    public void onStart() {
        super.onStart();
        startCheckStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCheckStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops the task without a message after teardown. Bridge callbacks and exeJsMethod all go
     * through here.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (isDestroy()) {
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    protected abstract void onDocumentLoadFinished();

    /**
     * Maps a phase-local 0–100 value onto the shared bar. Download 50 gives 40, unzip or decrypt
     * 50 gives 85, load 50 gives 95, and prepare passes through unchanged. The loading screen
     * stays up, with the WebView invisible, until the value reaches 100 and render end has been
     * seen.
     */
    private void setLoadingProgress(int progress, int type) {
        if (isDestroy()) {
            return;
        }
        if (mActivity == null) {
            return;
        }

        ViewGroup progressLayout = (ViewGroup) mActivity
                .findViewById(R.id.circle_progress_layout);
        CircleProgressBar progressBar = (CircleProgressBar) mActivity
                .findViewById(R.id.circle_progress_progress);
        TextView progressMessage = (TextView) mActivity.findViewById(R.id.circle_progress_text);
        String loadingNoteString = "";

        switch (type) {
            case PROGRESS_PREPARE:
                loadingNoteString = mActivity.getString(R.string.preparing);
                break;
            case PROGRESS_DOWNLOAD:
                progress = (int) ((progress / 100.0f) * PROGRESS_DOWNLOAD_PERCENT);
                loadingNoteString = mActivity.getString(R.string.downloading_note);
                break;
            case PROGRESS_UNZIP:
                progress = (int) ((progress / 100.0f) * PROGRESS_UNZIP_PERCENT)
                        + PROGRESS_DOWNLOAD_PERCENT;
                loadingNoteString = mActivity.getString(R.string.uncompressing_note);
                break;
            case PROGRESS_DECRYPT:
                progress = (int) ((progress / 100.0f) * PROGRESS_UNZIP_PERCENT)
                        + PROGRESS_DOWNLOAD_PERCENT;
                loadingNoteString = mActivity.getString(R.string.decrypting_note);
                break;
            case PROGRESS_LOAD:
                progress = (int) ((progress / 100.0f) * PROGRESS_LOAD_PERCENT)
                        + PROGRESS_DOWNLOAD_PERCENT + PROGRESS_UNZIP_PERCENT;
                loadingNoteString = mActivity.getString(R.string.loading_note);
                break;
            default:
                break;
        }

        progressBar.setProgress(progress);
        progressMessage.setText(loadingNoteString);

        // Recomputed on every call, so a later low-progress call shows the loading screen again.
        mLoading = (progress < 100 || !isRenderEnd);
        int loadingScreenVisibility = mLoading ? View.VISIBLE : View.GONE;
        progressLayout.setVisibility(loadingScreenVisibility);
        mWebView.setVisibility(mLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shows the prepare state at 1, rereads the note when isReset is set, creates a cert helper
     * bound to this note, and runs the load pipeline on a worker. work returns true only when the
     * local file is ready for viewDocument. False means the download path already loaded the note
     * or the screen was torn down.
     */
    private void startViewDocument(final boolean isReset) {
        setLoadingProgress(1, PROGRESS_PREPARE);
        if (mDocument == null) {
            return;
        }

        if (isReset) {
            mDocument = mDb.getDocumentByGuid(mDocument.guid);
        }

        mCertHelper = new CertHelper(mActivity, mDocument, mDb.getKbGuid(), this);

        setTitle(mDocument.title);

        final String userId = WizAccountSettings.getUserId(mActivity);

        WizAsyncAction.startAsyncAction(null, new WizAction() {

            // Markers for a cert that lacks parts or a missing cert password. decryptData throws
            // them and unzipDocument catches them.
            class InvalidCertException extends Exception {

                private static final long serialVersionUID = -5169732485230340260L;
            }

            class InvalidCertPasswordException extends Exception {

                private static final long serialVersionUID = 1480313024545020929L;
            }

            @Override
            public Object work(WizAsyncActionThread thread, Object input) throws Exception {
                // User and group JSON is built first so the page init script has it when
                // onJsLoadFinish runs.
                prepareAmendData();
                WizDatabase mainDb = WizDatabase.getDb(mActivity, mDb.getUserId(), null);
                // An encrypted note with a leftover edit record first has its pending edit file
                // saved back into it, with a cert password prepared. localChanged is set for that
                // save and cleared afterwards.
                if (mDocument.encrypted && mainDb.editGuidExist(mDocument.guid)) {
                    mCertHelper.prepareCertPassword(false);
                    EditDataHelper editDataHelper = new EditDataHelper(null, mActivity, null);
                    mDocument.localChanged = 1;
                    String editContent = FileUtil.loadTextFromFile(mDocument
                            .getEditNoteFileName(mActivity));
                    editDataHelper.finalSave(mDb, mDocument, editContent,
                            EditDocumentBaseActivity.needDelTagIds, false, 0.0);
                    mainDb.deleteEditGuid(mDocument.guid);
                    mDocument.localChanged = 0;
                }
                // True means fresh HTML was downloaded for an unencrypted note. onHtmlDownloaded
                // already loaded it, so the pipeline stops here.
                final boolean ret = downloadDocument(thread);
                if (ret) {
                    return false;
                }
                if (isDestroy()) {
                    return false;
                }
                unzipDocument(thread);
                if (isDestroy()) {
                    return false;
                }
                checkIsPrepareSuccessful();
                if (isDestroy()) {
                    return false;
                }
                reSaveIndex2UTF8();
                cacheOriginHtml();
                if (isDestroy()) {
                    return false;
                }
                modifyDocumentInDb();
                if (isDestroy()) {
                    return false;
                }
                return true;
            }

            // Downloads when the server copy changed, with the force flag applied, or when the
            // local status still needs data. Encrypted notes return false so they continue to
            // decryption.
            private boolean downloadDocument(WizAsyncThread thread) throws Exception {
                WizDataStatus mDataStatus = mDocument.getDocumentStatus(mActivity, userId,
                        mCertPassword);
                boolean ret = WizLocalMisc.checkDocumentChangedOnServer(mActivity, mDocument, mDb,
                        isForceCheckChangeOnServer)
                        || WizDataStatus.DOWNLOADDATA == mDataStatus;
                if (ret) {
                    downloadData(thread);
                    return !mDocument.encrypted;
                }
                return false;
            }

            // Decrypts when the status asks for it; otherwise unzips when the status asks for it
            // or a reset was requested. A bad cert or password clears the stored password, saves a
            // new blank cert, shows a toast and recurses, so prepareCertPassword runs again. The
            // note is added to mViewNotes so finish can clear its cache.
            private void unzipDocument(WizAsyncActionThread thread) throws Exception {
                WizDataStatus mDataStatus = mDocument.getDocumentStatus(mActivity, userId,
                        mCertPassword);
                if (WizDataStatus.DECRYPTIONDATA == mDataStatus) {
                    mCertHelper.prepareCertPassword(false);
                    mCertPassword = WizAccountSettings.getCertPassword(mDb.getBizGuid());
                    boolean success = false;
                    try {
                        success = decryptData(mDb, mCertPassword, thread);
                    } catch (InvalidCertPasswordException | InvalidCertException e) {
                        Logger.printExceptionToFile(e);
                        WizAccountSettings.clearCertPassword(mDb.getBizGuid());
                        mDb.saveCert(new WizCert(), mDb.getBizGuid());
                        ToastUtil.showShortToastInThread(mActivity, R.string.invalid_password);
                        unzipDocument(thread);
                        return;
                    }
                    if (!success) {
                        WizAccountSettings.clearCertPassword(mDb.getBizGuid());
                    }
                    // The cached abstract for this note is deleted after a decryption attempt,
                    // whether it succeeded or not.
                    WizAbstractDatabase.deleteAbstract(mActivity, userId, mDocument.guid);
                } else if (WizDataStatus.UNZIPDATA == mDataStatus || isReset) {
                    unzipData(thread);
                }
                mViewNotes.add(mDocument);
            }

            // Tries to decrypt and unzip up to twice with the stored cert and returns true on the
            // first success. A wrong password becomes InvalidCertPasswordException. Each attempt
            // stores package size divided by elapsed milliseconds as the speed setting, and errors
            // in that step are only logged.
            private boolean decryptData(WizDatabase mDb, String mCertPassword,
                    WizAsyncActionThread thread) throws Exception {
                WizDatabase wizDb = WizDatabase.getDb(mActivity, userId, null);
                WizCert cert = wizDb.getCert(mDb.getBizGuid());
                if (!WizMisc.isFullCert(cert)) {
                    throw new InvalidCertException();
                }
                if (TextUtils.isEmpty(mCertPassword)) {
                    throw new InvalidCertPasswordException();
                }
                for (int i = 0; i < 2; i++) {
                    long time = System.currentTimeMillis();
                    boolean ret;
                    try {
                        ret = WizMisc.decryptAndUnzipDocumentForReading(mActivity, userId,
                                mDocument, mCertPassword, cert, null);
                    } catch (WizInvalidPasswordException e) {
                        throw new InvalidCertPasswordException();
                    } finally {
                        try {
                            time = (System.currentTimeMillis() - time);
                            File file = mDocument.getZiwFile(mActivity, userId);
                            long speed = file.length() / time;
                            WizSystemSettings.setDecryptAndUnzipSpeed(mActivity, speed);
                        } catch (Exception e) {
                            Logger.printExceptionToFile(e);
                        }
                    }
                    if (ret) {
                        return true;
                    }
                }
                return false;
            }

            private void unzipData(WizAsyncActionThread thread)
                    throws ExternalStorageNotAvailableException, IOException {
                // Unzip speed is measured only while no speed is stored. For example, 2,000,000
                // bytes in 40 ms stores 50,000. Runs under 1 ms are skipped.
                Long startTime = System.currentTimeMillis();
                File sourceFile = mDocument.getZiwFile(mActivity, userId);
                String targetPath = mDocument.getNotePath(mActivity);
                ZipUtil.unZipData(sourceFile, targetPath, "");
                long endTime = System.currentTimeMillis();
                long unzipSpeed = WizSystemSettings.getUnZipSpeed(mActivity);
                if (unzipSpeed == 0) {
                    long unzipSpent = endTime - startTime;
                    // 解压耗时不足 1 毫秒时无法计算速度
                    if (unzipSpent > 0) {
                        long speed = sourceFile.length() / unzipSpent;
                        WizSystemSettings.setUnZipSpeed(mActivity, speed);
                    }
                }
            }

            // The index file is rewritten as UTF-8 before the HTML is cached and loaded.
            private void reSaveIndex2UTF8() throws ExternalStorageNotAvailableException {
                final String indexFile = mDocument.getNoteFileName(mActivity);
                FileUtil.reSaveFileToUTF8(indexFile);
            }

            // A status other than VIEWDATA only shows a toast and logs; the pipeline continues and
            // can still return true.
            private void checkIsPrepareSuccessful() throws Exception {
                WizDataStatus status_ = mDocument.getDocumentStatus(mActivity, userId,
                        mCertPassword);
                if (WizDataStatus.VIEWDATA != status_) {
                    ToastUtil.showShortToastInThread(mActivity, R.string.err_init_note_data);
                    Exception e = new Exception("init data failed");
                    Logger.printExceptionToFile(e);
                }
            }

            // HTML is cached only for users who may edit, and deleteCSP strips its CSP first.
            private void cacheOriginHtml() throws ExternalStorageNotAvailableException {
                if (hasPermission()) {
                    final String indexFile = mDocument.getNoteFileName(mActivity);
                    mOriginalHtml = FileUtil.loadTextFromFile(indexFile);
                    mOriginalHtml = HTMLUtil.deleteCSP(mOriginalHtml);
                }
            }

            // Marks the note as read in the database after preparation.
            private void modifyDocumentInDb() {
                mDb.setDocumentReaded(mDocument);
            }

            private void showEncryptionCertificateIncompleteDialog() {
                WizDialogHelper.showOneOkWizDialog(mActivity,
                        R.string.err_encryption_certificate_incomplete, null);
            }

            // Progress and files arrive through callbacks during the download. A note missing on
            // the server shows a dialog that finishes the activity, then the exception is rethrown
            // so onException runs too.
            private void downloadData(WizAsyncThread thread) throws Exception {
                try {
                    WizLocalMisc.downloadData(mDocument, mDb,
                            new WizDownloadDataEvents() {

                                @Override
                                public void onDataSize(long allSize, long downSize) {

                                }

                                @Override
                                public void onProgress(int percent) {
                                    if (isDestroy()) {
                                        return;
                                    }
                                    mDownloading = percent < 100;
                                    updateResourceProgress(percent);
                                }

                                @Override
                                public void onResourceDownloaded(File resFileFromServer) {
                                    if (resFileFromServer == null) {
                                        return;
                                    }
                                    if (isDestroy()) {
                                        return;
                                    }

                                    try {
                                        String targetPath = mDocument
                                                .getViewNoteIndexFilePath(mActivity);
                                        FileUtils.copyFile(resFileFromServer, new File(targetPath,
                                                resFileFromServer.getName()));
                                        String script = "var images = document.images;\n"
                                                + "for (var i=0; i<images.length; i++) {\n"
                                                + "  var image = images[i];\n"
                                                + "  if (image.src.indexOf("
                                                + JSONObject.quote(resFileFromServer.getName())
                                                + ") != -1) {\n" + "    image.src = image.src + '?a=a';\n"
                                                + "    break;\n" + "  }\n" + "}";
                                        exeJsMethod(script);
                                    } catch (Exception e) {
                                        Logger.printExceptionToFile(e);
                                    }

                                }

                                @Override
                                public void onHtmlDownloaded(File htmlFile) {
                                    try {
                                        if (isDestroy()) {
                                            return;
                                        }
                                        String noteFileName = mDocument.getNoteFileName(mActivity);
                                        File onlineFile = new File(noteFileName);
                                        FileUtils.copyFile(htmlFile, onlineFile);
                                        reSaveIndex2UTF8();
                                        cacheOriginHtml();
                                        modifyDocumentInDb();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewDocument();
                                            }
                                        });
                                    } catch (Exception e) {
                                        Logger.printExceptionToFile(e);
                                    }
                                }
                            });
                } catch (ServerDocumentNotExistsException e) {
                    Logger.printExceptionToFile(e);
                    String format = getString(R.string.toast_note_not_exist, mDocument.title);
                    WizDialogHelper.showWizSimpleFinishActivityDialogQuietlyInThread(mActivity,
                            format);
                    throw e;
                }
            }

            // The thin bar is visible only while mDownloading is true.
            private void updateResourceProgress(final int percent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(
                                R.id.resource_progress);
                        progressBar.setVisibility(mDownloading ? View.VISIBLE : View.INVISIBLE);
                        progressBar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onBegin(Object input) {
            }

            @Override
            public void onStatus(Object input, String message, int type, int percent, Object data) {
                if (isDestroy()) {
                    return;
                }
                setLoadingProgress(percent, type);
            }

            @Override
            public void onEnd(Object input, Object output) {
                if (isDestroy()) {
                    return;
                }
                if ((Boolean) output) {
                    viewDocument();
                }
            }

            @Override
            public void onException(Object input, Exception e) {
                if (isDestroy()) {
                    return;
                }
                if (e instanceof FinishException) {
                    return;
                }
                Logger.printExceptionToFile(e);
                if (e instanceof InvalidCertException) {
                    showEncryptionCertificateIncompleteDialog();
                } else if (e instanceof ExternalStorageNotAvailableException) {
                    WizDialogHelper.showExternalStorageUnavailableDialog(mActivity);
                } else if (!mDb.isAnonymous()) {
                    WizDialogHelper.showNetworkException(mActivity, e,
                            new NetworkErrorAction() {

                                @Override
                                public void userError() {
                                    WizLocalMisc.loginAccountAgain(mActivity);
                                }

                                @Override
                                public void networkNotAvailable() {
                                    mActivity.finish();
                                }
                            });
                }
            }

        });
    }

    /**
     * mDocumentUrl is saved before loading because onPageFinished and link handling compare
     * against it.
     */
    private void viewDocument() {
        try {
            mDocumentUrl = "file://" + mDocument.getNoteFileName(mActivity);
            mWebView.loadUrl(mDocumentUrl);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            WizDialogHelper.showExternalStorageUnavailableDialog(mActivity);
        }
    }

    /**
     * Runs on the load worker; the results are read later on the UI thread in onJsLoadFinish.
     */
    private void prepareAmendData() {
        userInfoJsonString = WizLocalMisc.getUserInfoJson(mActivity, mDb);
        groupUsersJsonString = WizLocalMisc.getGroupUsersJson(mActivity, mDb);
    }

    @JavascriptInterface
    public void onJsLoadFinish(String noteText) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (isDestroy()) {
                    return;
                }

                String noteFileExt = getNoteFileExt();

                String format = "common";
                if (noteFileExt.equals(".md")
                        || noteFileExt.equals(".md"
                        + WizSDK.getApplicationContext().getString(R.string.duplicate))) {
                    format = "markdown";
                } else if (noteFileExt.equals(".mj")
                        || noteFileExt.equals(".mj"
                        + WizSDK.getApplicationContext().getString(R.string.duplicate))) {
                    format = "mathjax";
                }

                int lineSpacingIndex = WizSystemSettings
                        .getEditNoteLineSpacingIndex(mActivity);
                // Line spacing comes from a resource array at the stored index and is divided by
                // 10, so 15 gives 1.5.
                int lineSpacing = mActivity.getResources()
                        .getIntArray(R.array.default_line_spacing)[lineSpacingIndex];

                // 进入页面显示 wizEditor 的js代码
                int themIndex = WizSystemSettings.getThemeIndex(mActivity);
                // The off callback passes the reader's getWordCount result to onRenderEnd, which
                // parses it as JSON and ends the loading state.
                String jsString = "WizEditor.init({document: window.document,\n" + "lang: '"
                        + WizMisc.getLanguage() + "',\n" + "clientType: 'android',\n" + "userInfo: "
                        + userInfoJsonString + ",\n" + "usersData: " + groupUsersJsonString
                        + ",\n" + "userNameEncoder: 'base64',\n"
                        + "pureReadMode: {enable: false, needContentExtraction: false},"
                        + "dependencyUrl: 'file:///android_asset/wiz/dependency',"
                        + "nightMode: {enable: " + (themIndex == 5) + ", color: '#7990b6', bgColor: '#1f2126', brightness: '0.5'},"
                        + "reader: {type: '"
                        + format + "', noAmend: false}})"
                        + ".off(function() {var wordCount = WizReader.getWordCount();window.WizNote.onRenderEnd(wordCount)})";
                jsString += ".insertDefaultStyle(false)";

                String customFontSize = WizSystemSettings.getViewNoteDefaultFontSize(mActivity);
                // The custom font size is added only when it differs from '12pt' and
                // canChangeFontSize allows it.
                if (!TextUtils.equals(customFontSize, "12pt") && canChangeFontSize()) {
                    jsString += ".insertCustomStyle('wiz_custom_resize_font_temp', 'body {font-size: "
                            + customFontSize + " !important}', true)";
                }
                jsString += ".insertCustomStyle('edit_line_height', 'html, body {line-height: "
                        + (Float.parseFloat(lineSpacing + "") / 10) + "!important}', true)";
                exeJsMethod(jsString);
            }
        });
    }

    /**
     * Wraps the code in an immediately invoked function with try/catch that reports errors to
     * onJsException. The javascript: URL load is posted to the UI thread.
     */
    private void exeJsMethod(final String jsMethod) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String jsString = "javascript:(function(){try{" + jsMethod
                        + "}catch(error){console.error(error);window.WizNote.onJsException(error.stack)}})()";
                mWebView.loadUrl(jsString);
            }
        });
    }

    /**
     * Only notes whose fileType is '.pdf' are affected. With auto-open on, the first PDF
     * attachment opens at once; otherwise a dialog offers to turn the setting on and open it.
     */
    private void initAutoOpenPDF() {
        boolean autoOpen = WizSystemSettings.isAutoOpenPDF(mActivity);
        if (TextUtils.equals(mDocument.fileType, ".pdf")) {
            if (autoOpen) {
                startViewPDF();
            } else {
                WizDialogHelper.showTwoOkCancelWizDialog(mActivity,
                        R.string.auto_open_pdf_tip, new WizDialogHelper.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, new WizDialogHelper.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                WizSystemSettings.setAutoOpenPDFOn(mActivity);
                                startViewPDF();
                            }
                        });
            }
        }
    }

    /**
     * Opens the first attachment whose name ends in '.pdf', matched case-sensitively; if none
     * matches, nothing opens.
     */
    private void startViewPDF() {
        if (mViewAttachmentHelper == null) {
            initViewAttachmentUtil();
        }
        ArrayList<WizAttachment> documentAttachments = mDb.getDocumentAttachments(mDocument.guid);
        for (WizAttachment attachment : documentAttachments) {
            if (attachment.name.endsWith(".pdf")) {
                mViewAttachmentHelper.startViewAttachment(attachment);
                break;
            }
        }
    }

    private void initViewAttachmentUtil() {
        if (mViewAttachmentHelper == null) {
            mViewAttachmentHelper = new ViewAttachmentHelper(mActivity, mDb.getUserId(),
                    mDb.getKbGuid());
        }
    }

    /**
     * Runs once per loaded note. Clip notes show the auto pure-reading offer until its shown flag
     * is saved, which happens right after the dialog appears. A '.bak' beside the index file means
     * the file already holds extracted content, so pure mode is marked on without extracting
     * again. Otherwise clip notes enter pure mode if the setting is on, and other notes only
     * adjust the viewport.
     */
    private void initPureRead() {
        if (pureReadingInited) {
            return;
        }

        pureReadingInited = true;
        boolean isClipNote = isClipNote();
        boolean hasShownAutoPureReading = WizSystemSettings.hasShowAutoPureReadingTip(mActivity);
        if (isClipNote && !hasShownAutoPureReading) {
            WizDialogHelper.showTwoBtnDialog(mActivity, R.string.app_name,
                    R.string.auto_pure_reading_message,
                    R.string.cancel, new WizDialogHelper.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    },
                    R.string.auto_switch_on,
                    new WizDialogHelper.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            switchPureRead();
                            WizSystemSettings.setPureReadOn(mActivity, true);
                        }
                    });
            WizSystemSettings.setHasShowAutoPureReadingTip(mActivity);
        }

        // 这里添加一个判断，如果之前是纯净阅读的模式，不重新抓取原网页，直接使用原来的。
        try {
            String fileName = mDocument.getNoteFileName(mActivity) + ".bak";
            File file = new File(fileName);
            if (file.exists()) {
                isPureReadOn = true;
                mActivity.invalidateOptionsMenu();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isPureReadOpen = WizSystemSettings.isPureReadOn(mActivity);
        if (isClipNote && isPureReadOpen) {
            switchPureRead();
        } else {
            iniAutoAdaptsScreen();
        }
    }

    /**
     * Turning pure reading off renames the '.bak' original back over the extracted file and
     * reloads. Turning it on asks the page to extract content, which arrives in
     * onContentExtractionEnd. The flag then flips, the menu is rebuilt and the viewport settings
     * follow.
     */
    private void switchPureRead() {
        String jsString = "";
        if (isPureReadOn) {
            jsString = "WizReader.pureRead.off()";
            try {
                String fileName = mDocument.getNoteFileName(mActivity);
                String backupFile = fileName + ".bak";
                File originFile = new File(backupFile);
                originFile.renameTo(new File(fileName));
                mWebView.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jsString = "WizReader.pureRead.on({needContentExtraction: true});";
        }
        exeJsMethod(jsString);
        isPureReadOn = !isPureReadOn;
        mActivity.invalidateOptionsMenu();
        iniAutoAdaptsScreen();
    }

    /**
     * The pure-reading item appears only for clip notes. Its icon comes from the theme attribute
     * for the current state, with a drawable fallback.
     */
    protected void updateOptionsMenu(Menu menu) {
        MenuItem pureModeMenuItem = menu.findItem(R.id.view_note_action_pure);
        boolean isClipNote = isClipNote();
        pureModeMenuItem.setVisible(isClipNote);
        if (isClipNote) {
            int pureMode = isPureReadOn ? R.attr.iconActionPureReadingOn
                    : R.attr.iconActionPureReadingOff;
            int defaultId = isPureReadOn ? R.drawable.pure_readding_on
                    : R.drawable.pure_readding_off;
            int pureModeResId = WizLocalMisc.getResourceIdByAttr(getActivity(), pureMode,
                    defaultId);
            pureModeMenuItem.setIcon(pureModeResId);
        }
    }

    @JavascriptInterface
    public void onContentExtractionEnd(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }

        try {
            String fileName = mDocument.getNoteFileName(mActivity);
            String backupFile = fileName + ".bak";
            FileUtil.copyFile(new File(fileName), new File(backupFile));
            FileUtils.writeStringToFile(new File(fileName), content);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mWebView.reload();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the timer thread, so the server lock check stays off the UI thread and only the
     * title change is posted back. Each run does nothing once the fragment is collected, torn down
     * or stopped, or lacks a note or database.
     */
    private static class CheckStatusTask extends TimerTask {

        private WeakReference<ViewNoteDetailsBaseFragment> fragments;

        CheckStatusTask(ViewNoteDetailsBaseFragment fragment) {
            this.fragments = new WeakReference<ViewNoteDetailsBaseFragment>(fragment);
        }

        @Override
        public void run() {
            final ViewNoteDetailsBaseFragment fragment = fragments.get();
            if (fragment == null) {
                return;
            }
            if (!fragment.isDestroy() && fragment.mCheckStatus && fragment.mDocument != null
                    && fragment.mDb != null) {
                final Set<String> status = WizDocumentEditStatus.checkEditingStatus(
                        fragment.mDb.getKbGuid(), fragment.mDocument.guid);
                fragment.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fragment.changeTitleIfEditing(status);
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host activity. It supplies the kb guid, note guid, keywords and
     * force-check flag from the fragment arguments, opens the attachment list, and removes the
     * current title on tablet reloads.
     */
    public static interface OnViewNoteDetailsFragmentInteractionListener {

        void startAttachmentList(Fragment fragment, WizDocument mDocument);

        String getKeywords(Bundle bundle);

        String getKbGuid(Bundle bundle);

        String getDocumentGuid(Bundle bundle);

        boolean isForceCheckChangedOnServer(Bundle bundle);

        void removeCurrentTitleIfDocuments();

    }

    /**
     * Follow-up actions queued until the page confirms it has closed; NEXT_DOCUMENT has no
     * dispatch branch.
     */
    protected enum ViewNoteNextAction {
        FINISH, EDIT, SHARE_TO_WIZ_GROUP, SHARE_NOTE_BY_EMAIL, DOCUMENT_INFO, NEXT_DOCUMENT, COPY_DOCUMENT
    }

    /**
     * Extras use the keys 'KbGuid' and 'DocumentGuid'. The overloads add 'Keywords' as a string
     * array or 'DocumentList', and a null location list falls back to the plain form.
     */
    protected static void start(Context context, String kbGuid, String docGuid,
            Class<? extends ViewNoteActivity> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("DocumentGuid", docGuid);
        context.startActivity(intent);
    }

    protected static void start(Context context, String kbGuid, String docGuid,
            Class<? extends ViewNoteActivity> cls, String[] keywords) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("DocumentGuid", docGuid);
        intent.putExtra("Keywords", keywords);
        context.startActivity(intent);
    }

    protected static void start(Context context, String kbGuid, String docGuid,
            ArrayList<String> locations, Class<? extends ViewNoteActivity> cls) {
        if (locations == null) {
            start(context, kbGuid, docGuid, cls);
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra("KbGuid", kbGuid);
        intent.putExtra("DocumentGuid", docGuid);
        intent.putExtra("DocumentList", locations);
        context.startActivity(intent);
    }

    /**
     * Thrown by getActivityWithCheck once mActivity has been cleared.
     */
    private class DetachException extends Exception {

        private static final long serialVersionUID = 834189344536514433L;

    }

    /**
     * Binds only the avatar image for each favoring user, fetched from the avatar cache by that
     * user's id.
     */
    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteHolder> {

        FavoriteAdapter(List<BizGroupUser> users) {
            this.users = users;
        }

        private List<BizGroupUser> users;

        @Override
        public void onBindViewHolder(FavoriteHolder holder, int position) {
            BizGroupUser item = users.get(position);
            WizAvatar avatar = WizAvatarCache.getAvatar(mActivity, mDb.getUserId(), item.userId);
            holder.avatar.setImageBitmap(avatar.bitmap);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public FavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FavoriteHolder(LayoutInflater.from(mActivity).inflate(
                    R.layout.list_item_favorite_user, parent, false));
        }

    }

    /**
     * Holds the avatar view from the favorite-user list item.
     */
    private class FavoriteHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView name;

        FavoriteHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.favoriteAvatar);
        }
    }

}
