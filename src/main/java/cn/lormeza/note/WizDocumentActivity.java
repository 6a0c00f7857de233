/*
 * Hosts a note in a WizWebView, either for reading or for editing, and handles loading, saving and
 * leaving the note. initData prepares the note's local edit files, loadDocument loads the index
 * HTML, and onPageFinished injects the editor script; the script reports back through the
 * "WizNote" JavaScript interface in afterWizEditorInit and doSave. Launch type, knowledge-base
 * guid and document live in the Intent extras, so setters write the Intent and onSaveInstanceState
 * copies them out. Moving between view and edit mode, and leaving from view mode, first close the
 * reader through stopViewBeforeNextAction, and processNextAction then carries out the stored
 * action.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.lormeza.custom.WizWebView;
import cn.lormeza.note.sdk.DocumentListener;
import cn.lormeza.note.sdk.DocumentListenerHelper;
import cn.lormeza.note.sdk.EditViewInterface;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.PermissionUtil;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.sdk.WizPerformance;
import cn.lormeza.note.service.RecordService;
import cn.lormeza.note.ui.EditBottom;
import cn.lormeza.note.ui.EditData;
import cn.lormeza.note.ui.EditHead;
import cn.lormeza.note.ui.EditImage;
import cn.lormeza.note.ui.EditJsInterface;
import cn.lormeza.note.ui.EditOptions;
import cn.lormeza.note.ui.EditProgress;
import cn.lormeza.note.ui.EditShareIntent;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizDocumentEditStatus;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizProtocol;
import cn.lormeza.sdk.api.WizStatusCenter;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizTemplateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WizDocumentActivity extends WizClipBoardActivity implements EditViewInterface, EditJsInterface.JsCallback,
        View.OnClickListener {
    /**
     * View ids that setGroupChildOnClickListener skips, so these leaf views get no click listener
     * from this activity.
     */
    private static List<Integer> IGNORE_IDS = new ArrayList<Integer>() {{
        add(R.id.toolFont);
    }};

    /**
     * Request code used by start() when it launches this activity for a result.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Action deferred until the reader has been closed by stopViewBeforeNextAction and
     * processNextAction runs.
     */
    public enum NextAction {
        Edit,
        Finish,
        Save
    }

    /**
     * Set by stopViewBeforeNextAction, and reset to null by processNextAction whether or not the
     * action throws.
     */
    private NextAction nextAction;
    /**
     * Guard against overlapping saves: jsFinalSave sets it before asking the page for its HTML,
     * and doSave (in finally) or onJsException clears it.
     */
    private boolean SAVING_NOTE = false;
    /**
     * Comes from the launching Intent or from the saved state; doSave and
     * calcDocumentStateAndUpdate change its title and localChanged in place.
     */
    private WizObject.WizDocument mDocument;
    private WizWebView mEditWebView;
    private DocumentListenerHelper mListenerHelper;
    /**
     * True while marker mode runs; closeActivity and cancelSave then only leave marker mode
     * instead of closing or discarding.
     */
    private boolean isMarker = false;

    private EditProgress mEditProgress;
    private EditData mEditData;

    /**
     * Timing markers are paired by label, so each costStart label needs a matching costEnd with
     * the same string.
     */
    private void costStart(String info) {
        WizPerformance.costStart(info);
    }

    private void costEnd(String info) {
        WizPerformance.costEnd(info);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        costStart("input");
        // WebView requires this call before any WebView is created, so it must come before the
        // layout holding the web view is inflated.
        WebView.enableSlowWholeDocumentDraw();
        setContentViewWithoutBaseLayout(R.layout.activity_base_note);

        // init runs after the content view is set, because it looks up views from that layout.
        init(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mListenerHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mListenerHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mListenerHelper.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mListenerHelper.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home both closes the activity and is still forwarded to the listeners once the editor is
     * initialised; returning true marks every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
        }
        if (isInitial() && !isDestroyed())
            mListenerHelper.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mListenerHelper.onConfigurationChanged(newConfig);
    }

    /**
     * Document, kb guid and launch type are stored because initHelper reads them back when
     * savedInstanceState is not null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mDocument != null)
            outState.putParcelable("document", mDocument);

        outState.putString("kb_guid", getKbGuid());
        outState.putSerializable("launch_type", getLaunchType());

        // In view mode the reader is closed with the Save action, which processNextAction treats
        // as a no-op; in edit mode a save without exit is requested.
        if (isView())
            stopViewBeforeNextAction(NextAction.Save);
        else
            jsFinalSave(false);

        mListenerHelper.onSaveInstanceState(outState);
    }

    /**
     * Order matters: initHelper sets mDocument and the helpers that initViews and
     * handleCreateTypeBeforeInitial use, and initData starts the async preparation last.
     */
    private void init(Bundle savedInstanceState) {

        costStart("initHelper");
        initHelper(savedInstanceState);
        costEnd("initHelper");

        initActionbar();

        costStart("initViews");
        initViews();
        costEnd("initViews");

        // Runs before the editor is ready, so a voice or camera launch starts at once instead of
        // waiting for the page.
        handleCreateTypeBeforeInitial();
        initData();
    }

    /**
     * With no saved state, only the document is read, because kb guid and launch type are already
     * in the launching Intent's extras.
     */
    private void initHelper(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mDocument = getIntent().getParcelableExtra("document");
        } else {
            mDocument = savedInstanceState.getParcelable("document");
            setKbGuid(savedInstanceState.getString("kb_guid"));
            setLaunchType((LaunchEditDocumentHelper.LaunchType) savedInstanceState.getSerializable("launch_type"));
        }

        // The other Edit* objects are built with this activity but not kept in fields; only
        // mEditData and mEditProgress are used later in this class.
        mListenerHelper = new DocumentListenerHelper(this);
        EditOptions editOptions = new EditOptions(this);
        EditHead editHead = new EditHead(this);
        EditBottom editBottom = new EditBottom(this);
        EditShareIntent editShareIntent = new EditShareIntent(this);
        mEditData = new EditData(this);


        mEditProgress = new EditProgress(this);
        // Listeners are created before this call, so they can take back their own state;
        // savedInstanceState may be null here.
        mListenerHelper.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The spinner is shown only in view mode, but the web view is hidden in both modes until
     * hideCircleLoading runs.
     */
    private void showCircleLoading() {
        if (isView()) {
            findViewById(R.id.circle_progressbar).setVisibility(View.VISIBLE);
        }
        mEditWebView.hide();
    }

    private void hideCircleLoading() {
        mEditWebView.show();
        findViewById(R.id.circle_progressbar).setVisibility(View.GONE);
    }

    /**
     * Click listeners are set before the web view is configured; onClick ignores clicks until the
     * editor reports it is initialised.
     */
    private void initViews() {
        setGroupChildOnClickListener((ViewGroup) findViewById(R.id.headLayout), this);
        setGroupChildOnClickListener((ViewGroup) findViewById(R.id.editBottomFontBar), this);
        setGroupChildOnClickListener((ViewGroup) findViewById(R.id.panel), this);
        setGroupChildOnClickListener((ViewGroup) findViewById(R.id.find_layout), this);

        mEditWebView = findViewById(R.id.xwalkview);
        EditJsInterface eji = new EditJsInterface(this, this);
        // The name "WizNote" must match the window.WizNote calls in the injected scripts, such as
        // doSave, afterWizEditorInit and onSelectionChange.
        mEditWebView.addJavascriptInterface(eji, "WizNote");
        showCircleLoading();

        mEditWebView.setHeader(findViewById(R.id.headLayout));

        mEditWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                costEnd("loadDocument");

                // Only the note's own index page starts the editor, so other pages loaded in the
                // web view do not inject it; a reload of the same URL does inject it again.
                if (TextUtils.equals(url, getDocumentUrl())) {
                    initWizEditor();
                }
            }

            // Builds one WizEditor.init call with String.format and injects it as the onload
            // handler of a script tag, so init runs only after wizEditor.js has loaded.
            private void initWizEditor() {
                costStart("initWizEditor");
                String usersinfo = WizLocalMisc.getUserInfoJson(getActivity(), getDb());
                String groupUsersJson = WizLocalMisc.getGroupUsersJson(getActivity(), getDb());
                String language = WizMisc.getLanguageCurrent();
                // A theme index of 5 switches on the editor's nightMode block.
                boolean isNightTheme = WizSystemSettings.getThemeIndex(getActivity()) == 5;
                // Pure-read mode needs all three: view mode, a clipped web page (url starting with
                // "http") and the user setting.
                boolean isPureRead = isView() && isClipNote() && WizSystemSettings.isPureReadOn(getActivity());
                // The chosen array entry is divided by 10, so an entry of 15 gives a line height
                // of 1.5 in the default style.
                float lineSpacing =
                        getActivity().getResources().getIntArray(R.array.default_line_spacing)[WizSystemSettings.getEditNoteLineSpacingIndex(getActivity())] / 10f;
                String documentType = getDocumentType();
                // Becomes the method name in the chained call: "off" gives ".off(function...)" for
                // reading and "on" gives ".on(function...)" for editing.
                String editType = isView()? "off" : "on";
                String fontSize = WizSystemSettings.getEditNoteFontSize(getActivity());
                // Arguments fill the %s markers in order: documentType is used twice (reader and
                // editor type), autoFocus is always true, and editType names the final chained
                // method.
                String initWizEditor = String.format(
                        "" +
                                "WizEditor.init({\n" +
                                "  document: window.document,\n" +
                                "  lang: '%s',\n" +
                                "  clientType: 'android',\n" +
                                "  userInfo: %s,\n" +
                                "  usersData: %s,\n" +
                                "  userNameEncoder: 'base64',\n" +
                                "  dependencyUrl: '%s',\n" +
                                "  pureReadMode: {\n" +
                                "    enable: %s,\n" +
                                "    needContentExtraction: true" +
                                "  }," +
                                "  nightMode: {\n" +
                                "    enable: %s,\n" +
                                "    color: '#7990b6',\n" +
                                "    bgColor: '#1f2126',\n" +
                                "    brightness: '0.5',\n" +
                                "  },\n" +
                                "  reader: {\n" +
                                "    type: '%s',\n" +
                                "    noAmend: false,\n" +
                                "    markdown: null\n" +
                                "  }\n" +
                                ",  editor: {\n" +
                                "    type: '%s',\n" +
                                "    autoFocus: %s,\n" +
                                "    autoCheckLink: true,\n" +
                                "    maxRedo: 100,\n" +
                                "    callback: {\n" +
                                "      undo: function(obj) {window.WizNote.updateUndoStatus(obj.undoCount, obj.undoIndex);},\n" +
                                "      markerUndo: function(redoString) {var redoObject = JSON.parse(redoString);window.WizNote.updateMarkerUndo(redoObject.canUndo, redoObject.canRedo)},\n" +
                                "      markerInitiated: function(options) {window.WizNote.markerInitiated(options)}\n" +
                                "    }\n" +
                                "  },\n" +
                                "})\n" +
                                ".insertDefaultStyle(false, '.wiz-editor-body {font-size: %s; line-height: %s; padding-left: 16px; padding-right: 16px;}')\n" +
                                ".%s(function() {\n" +
                                "  WizEditor.addListener(WizEditor.ListenerType.SelectionChange, function(style) {window.WizNote.onSelectionChange(JSON.stringify(style));});\n" +
                                "  window.WizNote.afterWizEditorInit();\n" +
                                "});"
                        ,
                        language,
                        usersinfo,
                        groupUsersJson,
                        "file:///android_asset/wiz/dependency",
                        isPureRead,
                        isNightTheme,
                        documentType,
                        documentType,
                        true,
                        fontSize,
                        lineSpacing,
                        editType
                );
                // The script tag gets the INJECT_VIEW_JS_ID id and loads the bundled editor from
                // the app assets.
                String jsString = String.format("\n" +
                                "e = document.createElement('script');\n" +
                                "e.id='%s';\n" +
                                "e.type='text/javascript';\n" +
                                "e.charset='utf-8';\n" +
                                "e.src='%s';\n" +
                                "e.onload=function() {\n" +
                                "  %s\n" +
                                "};\n" +
                                "document.body.appendChild(e);",
                        WizDatabase.INJECT_VIEW_JS_ID,
                        "file:///android_asset/wiz/wizEditor.js",
                        initWizEditor);

                exeJsMethod(jsString);

                // A template script is injected only when its file exists; it has no onload hook,
                // so nothing waits for it.
                File templateJsFile = WizTemplateUtil.getTemplateJsFile(WizDocumentActivity.this);
                if (templateJsFile.exists()) {
                    String filePath = templateJsFile.getAbsolutePath();
                    String templateJsString = String.format("\n" +
                                    "e = document.createElement('script');\n" +
                                    "e.id='%s';\n" +
                                    "e.type='text/javascript';\n" +
                                    "e.charset='utf-8';\n" +
                                    "e.src='%s';\n" +
                                    "document.body.appendChild(e);",
                            WizDatabase.INJECT_TEMPLATE_JS_ID,
                            filePath);
                    exeJsMethod(templateJsString);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideUrlLoading(view, url)) return true;
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (overrideUrlLoading(view, request.getUrl().toString())) return true;
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Returns true only for hyperlinks away from the note page: note links open another
            // note, attachment links open the attachment, and every other link, phone calls
            // included, goes to openUrlByBrowser.
            private boolean overrideUrlLoading(WebView view, String url) {
                if (HTMLUtil.isHyperLink(url, getDocumentUrl())) {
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
                } else {
                    return false;
                }
            }

            // The guid is read from the lowercased URL, split into pairs on '?' and '&' with '='
            // as separator, so "...?guid=ABC" looks up "abc".
            void openAttachment(String url) {
                String guid = WizMisc.keyValueList2Map(url.toLowerCase(), "?&", '=').get("guid");
                WizDatabase db = getDb();
                WizObject.WizAttachment attachment = db.getAttachmentByGuid(guid);
                mListenerHelper.onViewAttachment(attachment);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = interceptRequest(url);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = interceptRequest(request.getUrl().toString());
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Only file: URLs whose path is an image are answered here; anything else, and any
            // exception, returns null so the WebView loads it as usual.
            private WebResourceResponse interceptRequest(String url) {
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if (TextUtils.equals("file", scheme)) {
                        String path = uri.getPath();
                        File file = new File(path);
                        boolean isImage = FileUtil.isImageFile(file);
                        if (isImage) {
                            InputStream is;
                            if (!file.exists()) {
                                is = getActivity().getAssets().open("img/placeholder.png");
                            } else {
                                is = new FileInputStream(file);
                            }
                            WebResourceResponse response = new WebResourceResponse(FileUtil.FileType.IMAGE.getMimeType(), "UTF-8", is);
                            // An empty header map is set, so the response carries no headers.
                            response.setResponseHeaders(new HashMap<String, String>());
                            return response;
                        }
                    }
                } catch (Exception e) {
                    Logger.printExceptionToFile(e);
                }
                return null;
            }

            // The web view is told each new zoom level.
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                mEditWebView.setWizScale(newScale);
            }
        });

        // IME Done or an Enter key event moves focus from the title into the note body; other
        // actions fall through to the default handling.
        getEditHeadTitle().setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeFocus2WebView();
                    return true;
                }

                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        changeFocus2WebView();
                        return true;
                    }
                }
                return false;
            }

            private void changeFocus2WebView() {
                mEditWebView.requestFocus();
                exeJsMethod("WizEditor.focus();");
            }
        });

        getEditHeadTitle().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In view mode, focusing the title asks to close the reader and switch to editing,
                // and makes the title editable with the keyboard shown.
                if (isView() && hasFocus) {
                    stopViewBeforeNextAction(NextAction.Edit);
                    EditText editText = (EditText) v;
                    editText.setSingleLine(false);
                    editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                    editText.setSelection(editText.getText().length());
                    InputManagerUtil.showSoftInputWindow(getActivity(), v);
                    return;
                }
                // In edit mode the title is multi-line and editable while focused; when focus is
                // lost it goes back to one line and its key listener is removed.
                if (!isView()) {
                    EditText editText = (EditText) v;
                    if (hasFocus) {
                        editText.setSingleLine(false);
                        editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                        editText.setSelection(editText.getText().length());
                        InputManagerUtil.showSoftInputWindow(getActivity(), v);
                    } else {
                        editText.setSingleLine(true);
                        editText.setKeyListener(null);
                    }
                }
                // Losing focus in either mode also calls translateUp on the web view.
                if (!hasFocus)
                    mEditWebView.translateUp();
            }
        });

        // New Markdown, Text and Outline notes start in the title; only that path ends the "input"
        // timing started in onCreate.
        if (focusOnEditHeadTitle()) {
            getEditHeadTitle().requestFocus();
            costEnd("input");
        }
    }

    /**
     * A null launch type matches none of the three, so it gives false.
     */
    private boolean focusOnEditHeadTitle() {
        LaunchEditDocumentHelper.LaunchType lType = getLaunchType();
        return lType == LaunchEditDocumentHelper.LaunchType.Markdown
                || lType == LaunchEditDocumentHelper.LaunchType.Text
                || lType == LaunchEditDocumentHelper.LaunchType.Outline;
    }

    private EditText getEditHeadTitle() {
        return findViewById(R.id.editHeadTitle);
    }

    /**
     * The toolbar shows only the up arrow: title, home icon and custom view are turned off.
     */
    private void initActionbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar abr = getSupportActionBar();
        if (abr == null)
            return;
        abr.setDisplayHomeAsUpEnabled(true);
        abr.setDisplayShowTitleEnabled(false);
        abr.setDisplayShowHomeEnabled(false);
        abr.setDisplayShowCustomEnabled(false);
    }

    /**
     * Prepares the local edit files in work(), then loads the page in onEnd; onStatus offers
     * recovery of leftover edits and onException gives up and closes.
     */
    public void initData() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object arg) throws Exception {
                costStart("clearOldDocumentsCache");
                // Cached files of other notes are cleared before this note's files are checked.
                mEditData.clearOldDocumentsCache();
                costEnd("clearOldDocumentsCache");

                boolean useOldCache = false;
                // Leftover edit files are reused only when an edit record exists for another
                // session and the index HTML is still valid.
                if (editGuidExist() && isValidIndexHtml()) {
                    useOldCache = true;
                }
                if (useOldCache) {
                    // This status message only triggers onStatus, which offers to save or discard
                    // the recovered content; work() still goes on to load the page.
                    thread.sendStatusMessage(null, 0, 0, true);
                } else {
                    costStart("downloadDocument");
                    mEditData.downloadDocument(mEditProgress);
                    costEnd("downloadDocument");
                    // The download may take long, so a closed activity stops the work here instead
                    // of unzipping into a dead screen.
                    if (isDestroyed())
                        return null;

                    costStart("checkAvailableSpace");
                    mEditData.checkAvailableSpace();
                    costEnd("checkAvailableSpace");

                    // Unzip is skipped when a usable index HTML is already in place.
                    if (!isValidIndexHtml()) {
                        costStart("unzipDocument");
                        mEditData.unzipDocument();
                        costEnd("unzipDocument");
                    }
                }
                if (isDestroyed())
                    return null;
                // New notes are marked as being edited right away, while existing notes get the
                // mark later in onStartEdit.
                if (isCreate()) {
                    costStart("addEditGuid");
                    addEditGuid();
                    costEnd("addEditGuid");
                }
                // "prepareEnd" spans the time from the end of work() to onEnd.
                costStart("prepareEnd");
                return null;
            }

            // An index file of 10 bytes or less counts as invalid, so an empty or truncated file
            // leads to unzipping again.
            private boolean isValidIndexHtml(){
                File indexFile = getEditIndexHtml();
                return indexFile.exists() && indexFile.length() > 10;
            }

            @Override
            public void onStatus(Object arg, String message, int level, int percent, Object more) {
                WizDialogHelper.createAlertDialog(mActivity)
                        .setMessage(R.string.the_note_need_process_message)
                        .setNegativeButton(R.string.discard, new WizDialogHelper.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAndExit();
                            }
                        })
                        .setPositiveButton(R.string.save, new WizDialogHelper.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Object>() {
                                    @Override
                                    public Object work(WizAsyncAction.WizAsyncActionThread<Object, Object> thread, Object arg) throws Exception {
                                        String content = FileUtil.loadTextFromFile(getEditIndexHtml());
                                        // Recovered content is marked as a content change (state
                                        // 1) before it is saved, so localChanged ends as 1.
                                        calcDocumentStateAndUpdate(1);
                                        mEditData.saveDocument(content);
                                        return null;
                                    }

                                    @Override
                                    public void onException(Object arg, Exception e) {
                                        Logger.printExceptionToFile(e);
                                    }
                                });
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onException(Object arg, Exception e) {
                if (isDestroyed())
                    return;
                Logger.printExceptionToFile(e);
                if (!(e instanceof EditData.AvailableSpaceException))
                    ToastUtil.showShortToast(WizDocumentActivity.this, R.string.init_failed_later);

                clearAndExit();
            }

            @Override
            public void onEnd(Object arg, Object retParam) {
                costEnd("prepareEnd");
                if (isDestroyed())
                    return;
                loadDocument();
            }
        });
    }

    private String getDocumentUrl() {
        String url = null;
        try {
            url = "file://" + getEditIndexHtml().getAbsolutePath();
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
        return url;
    }

    public void loadDocument() {
        String url = getDocumentUrl();
        costStart("loadDocument");
        mEditWebView.load(url);
    }

    /**
     * True only after afterWizEditorInit has called setInitial(true).
     */
    @Override
    public boolean isInitial() {
        return mEditWebView.isInitial();
    }

    @Override
    public void addListener(DocumentListener listener) {
        mListenerHelper.addListener(listener);
    }

    @Override
    public DocumentListenerHelper getListenerHelper() {
        return mListenerHelper;
    }

    @Override
    public String getDocumentType() {
        // Checked in order, so a title ending in ".md" is "markdown" even when the type is
        // "outline"; a note matching none is "common".
        return isMarkdown() ? "markdown" : isMathJax() ? "mathjax" : isOutline() ? "outline" : "common";
    }

    @Override
    public boolean isClipNote() {
        WizObject.WizDocument document = getDocument();
        // Any url starting with "http", including "https", marks the note as clipped from the web.
        return document != null && !TextUtils.isEmpty(document.url) && document.url.startsWith("http");
    }

    @Override
    public void afterWizEditorInit() {
        costEnd("initWizEditor");
        if (isDestroyed()) {
            return;
        }
        mEditWebView.setInitial(true);
        hideCircleLoading();
        dismissLoadingWindow();
        // Results stored by mEditWebView.onActivityResult while the editor was loading are handled
        // now and then dropped.
        WizWebView.ActivityResult result = mEditWebView.getActivityResult();
        if (result != null) {
            processActivityResult(result.requestCode, result.resultCode, result.data);
            mEditWebView.destroyActivityResult();
        }
        restoreReadProgress();
        mListenerHelper.onInitial();
    }

    private void restoreReadProgress() {
        // Stored progress is multiplied by the view's scaleY, the inverse of saveReadProgress; a
        // stored 1200 with scaleY 1.0 scrolls to 1200.
        double progress = mDocument.readProgressY;
        int offset = (int) (progress * mEditWebView.getScaleY());
        mEditWebView.scrollTo(0, offset);
    }

    private void saveReadProgress() {
        // The scroll offset is divided by scaleY before storing, so restoreReadProgress can
        // multiply it back.
        int offset = mEditWebView.getScrollY();
        double progress = offset / mEditWebView.getScaleY();
        getDb().updateDocumentReadInfo(mDocument.guid, 0.0, progress);
    }

    @Override
    public void exeJsMethod(String jsMethodString) {
        mEditWebView.exeJsMethod(jsMethodString);
    }

    /**
     * Called when page JavaScript fails, so the save guard does not block all later saves.
     */
    @Override
    public void onJsException() {
        SAVING_NOTE = false;
    }

    /**
     * Leaves marker mode in the editor, gives touch events back to the web view and refreshes the
     * menu.
     */
    private void stopMarker() {
        isMarker = false;
        exeJsMethod("WizEditor.marker.quit();");
        mEditWebView.setPauseTouchListener(false);
        onEditTypeChange();
    }

    /**
     * localChanged 0 takes nextState; 1 (content changed) is kept; any other value becomes 1 only
     * when nextState is 1. So 2 with nextState 2 stays 2, and 0 with nextState 0 stays 0.
     */
    public void calcDocumentStateAndUpdate(int nextState) {
        if (mDocument.localChanged == 0) {
            mDocument.localChanged = nextState;
        } else if (mDocument.localChanged == 1) {
            // content change is already recorded and is kept
        } else {
            if (nextState == 1) {
                mDocument.localChanged = 1;
            }
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added for quotes are not doubled too;
     * "a'b\nc" becomes "a\'b<br/>c".
     */
    public void insertText(String value) {
        // escape for the single-quoted JS string literal
        String s = value.replace("\\", "\\\\").replace("'", "\\'").replaceAll("\n", "<br/>");
        exeJsMethod("WizEditor.insertHtml('" + s + "')");
    }

    /**
     * The attachment is generated from the file, linked to the current document's guid and saved
     * in the note's knowledge-base database.
     */
    public WizObject.WizAttachment saveAttachment(File attachFile) throws IOException {
        WizObject.WizAttachment attachment = WizObject.WizAttachment.generateByFile(attachFile, mDocument.guid);
        WizDatabase db = getDb();
        db.saveAttachment(attachment, attachFile.getAbsolutePath());
        return attachment;
    }

    @Override
    public void clearAndExit() {
        saveReadProgress();
        deleteEditGuid();
        if (getDocument().encrypted) {
            getDocument().deleteEditCacheFiles(getActivity());
        }
        finish();
    }

    private void deleteEditGuid() {
        // Edit records live in the personal database, the one opened with a null kb guid, whatever
        // knowledge base the note is in.
        WizDatabase db = getPersonalDb();
        db.deleteEditGuid(getDocument().guid);
        WizStatusCenter.deleteEditingDocument();
    }

    private void addEditGuid() {
        // Records the note both in the personal database and in WizStatusCenter, so editGuidExist
        // can tell this session's own record apart.
        WizDatabase db = getPersonalDb();
        String guid = getDocument().guid;
        db.addEditGuid(getKbGuid(), guid);
        WizStatusCenter.setEditingDocument(guid);
    }

    private boolean editGuidExist() {
        // True only for a stored edit record that is not the note WizStatusCenter marks as being
        // edited now, meaning edits left over from an earlier session.
        String guid = getDocument().guid;
        String editingDocument = WizStatusCenter.getEditingDocument();
        return getPersonalDb().editGuidExist(guid) && !TextUtils.equals(guid, editingDocument);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void closePanel() {
        KPSwitchConflictUtil.hidePanelAndKeyboard(findViewById(R.id.panel));
    }

    /**
     * While a recording runs the user only gets a toast; otherwise a confirm dialog asks before
     * discarding edits.
     */
    private synchronized void cancelSave() {
        closePanel();
        if (isMarker) {
            stopMarker();
        } else {
            if (RecordService.isRecordRunning()) {
                ToastUtil.showShortToast(getActivity(), getString(R.string.prompt_recording, getString(R.string.app_name)));
                return;
            }
            WizDialogHelper.showTwoOkCancelWizDialog(this, R.string.prompt_save_cancel_note, null,
                    new WizDialogHelper.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A new note is deleted from the database and the activity closes; an
                            // existing one returns to view mode and reloads the page, which runs
                            // initWizEditor again.
                            if (isCreate()) {
                                WizDatabase db = getDb();
                                db.removeDocument(mDocument.guid, true, true, true, true);
                                clearAndExit();
                            } else {
                                startView();
                                mEditWebView.reload();
                            }
                        }
                    });
        }
    }

    /**
     * Marker mode is left first; otherwise view mode closes the reader (or exits at once if the
     * editor never started) and edit mode saves with exit.
     */
    private synchronized void closeActivity() {
        closePanel();
        if (isMarker) {
            stopMarker();
        } else {
            if (RecordService.isRecordRunning()) {
                ToastUtil.showShortToast(getActivity(), getString(R.string.prompt_recording, getString(R.string.app_name)));
                return;
            }
            // Before init there is no reader to close, so there is no callback to wait for and the
            // activity exits directly.
            if (isView()) {
                if (isInitial())
                    stopViewBeforeNextAction(NextAction.Finish);
                else
                    clearAndExit();
            } else {
                jsFinalSave(true);
            }
        }
    }

    @Override
    public synchronized void jsFinalSave(boolean exit) {
        if (isDestroyed() || !isInitial() || isView())
            return;

        if (SAVING_NOTE) {
            ToastUtil.showLongToastInThread(this, R.string.saving_note, mDocument.title);
            return;
        }
        // The flag is checked again under the class lock, so two callers that both passed the
        // first check cannot both start a save.
        synchronized (WizDocumentActivity.class) {
            if (SAVING_NOTE) {
                ToastUtil.showLongToastInThread(this, R.string.saving_note, mDocument.title);
                return;
            }
            SAVING_NOTE = true;
            // The page calls back doSave with the HTML, the exit flag as text and its modified
            // flag, which doSave parses with Boolean.parseBoolean.
            String jsCallBack = "window.WizNote.doSave(WizEditor.getContentHtml(), " + exit + ", WizEditor.isModified());";
            exeJsMethod(jsCallBack);
        }
    }

    @Override
    public void doSave(String html, String needExit, String isModified) {
        boolean exit = Boolean.parseBoolean(needExit);
        try {
            if (exit) {
                showLoadingWindow(R.string.saving_note);
            }
            // HTML shorter than 100 characters counts as an error, so an empty or broken page is
            // never written over the note.
            if (TextUtils.isEmpty(html) || html.length() < 100) {
                String msg = String.format("error html: %s", html);
                throw new Exception(msg);
            }
            int nextState = 0;

            // A title change gives state 2; a modified body then overrides it with 1, so title and
            // body both changed gives 1.
            String title = getHeadTitle(html, exit);
            if (!TextUtils.equals(getDocument().title, title)) {
                nextState = 2;
                mDocument.title = title;
            }
            if (Boolean.parseBoolean(isModified)) {
                nextState = 1;
            }

            calcDocumentStateAndUpdate(nextState);
            mEditData.saveDocument(html);

            // Any local change turns the launch type into Edit and sets a result with kb and
            // document guid for the caller.
            if (mDocument.localChanged != 0) {

                setLaunchType(LaunchEditDocumentHelper.LaunchType.Edit);

                Intent intent = new Intent();
                intent.putExtra("kbGuid", getDb().getKbGuid());
                intent.putExtra("docGuid", mDocument.guid);
                mActivity.setResult(Activity.RESULT_OK, intent);
            }
            // On exit isCreate is still true only for a new note with no change (localChanged 0),
            // which is deleted; a changed note became Edit above and goes to view mode.
            if (exit) {
                if (isCreate()) {
                    getDb().removeDocument(mDocument.guid, true, true, true, true);
                    clearAndExit();
                } else {
                    startView();
                }
            } else
                Log.d("wiz_note", "temp saving");
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
            if (exit) {
                ToastUtil.showShortToastInThread(this, R.string.tip_sava_failed);
            }
        }
        finally {
            // Runs even when saving failed, so the guard and the loading window never stay behind.
            SAVING_NOTE = false;
            dismissLoadingWindow();
        }
    }

    /**
     * Results other than RESULT_OK are dropped before listeners see them.
     */
    private void processActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK)
            return;
        mListenerHelper.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == VoiceToTextActivity.ACTIVITY_ID) {
            onVoice2TextResult(intent);
        } else if (requestCode == SvgEditorActivity.ACTIVITY_ID) {
            // After the SVG editor the note counts as changed and the page is reloaded, which runs
            // initWizEditor and later dismisses the loading window in afterWizEditorInit.
            showLoadingWindow(R.string.saving_note);
            calcDocumentStateAndUpdate(1);
            showCircleLoading();
            mEditWebView.reload();
        }
    }

    private void onEditTypeChange() {
        getActivity().invalidateOptionsMenu();
        mListenerHelper.onEditTypeChange();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (isInitial())
            processActivityResult(requestCode, resultCode, intent);
        else
            mEditWebView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * An empty title falls back to the hint; for a new Text or Markdown note being saved on exit,
     * plain text taken from the content with a limit argument of 16 replaces it, plus the hint's
     * extension as extractFileExt returns it.
     */
    private String getHeadTitle(String content, boolean needExit) {
        EditText editHeadTitle = getEditHeadTitle();
        String data = editHeadTitle.getText().toString();
        if (data.isEmpty()) {
            data = editHeadTitle.getHint().toString();
            if (isCreate() && needExit) {
                if (getLaunchType() == LaunchEditDocumentHelper.LaunchType.Text
                        || getLaunchType() == LaunchEditDocumentHelper.LaunchType.Markdown) {
                    String realTitle = WizAbstractDatabase.getPlainTextFromHtml(content, 16);
                    if (!TextUtils.isEmpty(realTitle))
                        data = realTitle + FileUtil.extractFileExt(data);
                }
            }
        }
        return data;
    }

    /**
     * The target method is passed by its name, so renaming openVoice2Text means updating this
     * string too.
     */
    protected void openVoice2TextWithCheckPermission() {
        PermissionUtil.executeWithCheckRecord(this, this,
                WizDocumentActivity.class, "openVoice2Text", null);
    }

    /**
     * Voice-to-text is refused while a recording runs, because both would use the microphone.
     */
    protected void openVoice2Text() {
        if (RecordService.isRecordRunning()) {
            ToastUtil.showShortToast(this, R.string.prompt_can_not_voice_2_text);
            return;
        }
        closePanel();
        VoiceToTextActivity.startActivityForResult(this);
    }

    private void onVoice2TextResult(Intent data) {
        insertText(VoiceToTextActivity.getData(data));
    }

    @Override
    public void onStartMarker(String selection) {
        isMarker = true;
        mEditWebView.translateUp();
        mEditWebView.setPauseTouchListener(true);
        onEditTypeChange();
        getListenerHelper().onSelectionChangeMarker(selection);
    }

    /**
     * The "consumed" extra stays in the Intent across re-creation, so a voice or camera launch
     * runs only once per Intent.
     */
    private void handleCreateTypeBeforeInitial() {
        LaunchEditDocumentHelper.LaunchType type = getLaunchType();
        if (type != null && !getIntent().getBooleanExtra("consumed", false)) {
            switch (type) {
                case VoiceToText:
                    openVoice2TextWithCheckPermission();
                    getIntent().putExtra("consumed", true);
                    break;
                case Camera:
                    getListenerHelper().onEditImage(EditImage.UseImgType.Insert, EditImage.ImgSourceType.Camera, null);
                    getIntent().putExtra("consumed", true);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public WizDatabase getDb() {
        // Opens the database of the note's knowledge base, using the kb guid from the Intent
        // extras.
        return WizDatabase.getDb(getApplicationContext(), getUserId_2(), getKbGuid());
    }

    @Override
    public WizDatabase getPersonalDb() {
        return WizDatabase.getDb(getApplicationContext(), getUserId_2(), null);
    }

    @Override
    public String getUserId_2() {
        return WizAccountSettings.getUserId(getApplicationContext());
    }

    @Override
    public WizObject.WizDocument getDocument() {
        return mDocument;
    }

    /**
     * Also written to the Intent so a re-created activity without saved state picks up the new
     * document.
     */
    public void setDocument(WizObject.WizDocument document) {
        this.mDocument = document;
        getIntent().putExtra("document", document);
    }

    @Override
    public WizWebView getWebView() {
        // Looked up lazily, so callers may use it before initViews has set the field.
        if (mEditWebView == null) {
            mEditWebView = findViewById(R.id.xwalkview);
        }
        return mEditWebView;
    }

    @Override
    public void showLoadingWindow(int resId) {
        WizLoading.showLoading(this, resId);
    }

    @Override
    public void dismissLoadingWindow() {
        WizLoading.dismissLoading();
    }

    /**
     * The group and every nested ViewGroup get the listener; leaf views get it too unless their id
     * is in IGNORE_IDS.
     */
    @Override
    public void setGroupChildOnClickListener(ViewGroup view, View.OnClickListener clickListener) {
        view.setOnClickListener(clickListener);
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = view.getChildAt(i);
            if (childAt instanceof ViewGroup)
                setGroupChildOnClickListener((ViewGroup) childAt, clickListener);
            else {
                if (IGNORE_IDS.contains(childAt.getId()))
                    continue;
                childAt.setOnClickListener(clickListener);
            }
        }
    }

    @Override
    public boolean isMarkdown() {
        // Compared in lowercase, with the ".md" suffix allowed right before the localised
        // duplicate marker, so copied Markdown notes stay Markdown.
        return mDocument.title.toLowerCase().endsWith(".md")
                || mDocument.title.toLowerCase().endsWith(".md" + getString(R.string.duplicate).toLowerCase());
    }

    private boolean isMathJax() {
        return mDocument.title.toLowerCase().endsWith(".mj")
                || mDocument.title.toLowerCase().endsWith(".mj" + getString(R.string.duplicate).toLowerCase());
    }

    private boolean isOutline() {
        return Objects.equals(mDocument.type, "outline");
    }

    private boolean isLite() {
        // A null document counts as not lite; a type starting with "lite" blocks switching to edit
        // in onClick.
        return mDocument != null && mDocument.type.startsWith("lite");
    }

    @Override
    public boolean isMarker() {
        return isMarker;
    }

    /**
     * The edit record is removed and the editor turned off at once; launch type, menu and server
     * status are updated on the UI thread.
     */
    public void startView() {
        deleteEditGuid();
        String docType = getDocumentType();
        exeJsMethod(String.format("WizEditor.off({reader: {type: '%s'}, editor: {type: '%s'}});", docType, docType));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLaunchType(LaunchEditDocumentHelper.LaunchType.View);
                onEditTypeChange();
                mEditData.changeEditStatusOnServer(EditData.EditStatus.Stop);
            }
        });

    }

    /**
     * In a shared knowledge base editing starts only when checkEditingStatus returns no other
     * editors; otherwise nothing happens. A personal one always starts.
     */
    public void startEdit() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, Set<String>>() {
            @Override
            public Set<String> work(WizAsyncAction.WizAsyncActionThread<Object, Set<String>> thread, Object arg) {
                boolean isPersonal = getDb().isPersonalKb();
                Set<String> visitors = isPersonal ? new HashSet<String>()
                        : WizDocumentEditStatus.checkEditingStatus(getKbGuid(), getDocument().guid);
                if (visitors.isEmpty()) {
                    onStartEdit();
                }
                return null;
            }

            @Override
            public void onException(Object arg, Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Marks the note as edited locally, turns the editor on, then switches launch type, menu and
     * server status on the UI thread.
     */
    private void onStartEdit() {
        addEditGuid();
        exeJsMethod("WizEditor.on();");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLaunchType(LaunchEditDocumentHelper.LaunchType.Edit);
                onEditTypeChange();
                mEditData.changeEditStatusOnServer(EditData.EditStatus.Start);
            }
        });
    }

    @Override
    public File getEditDir() {
        return new File(mDocument.getEditNotePath(this));
    }

    @Override
    public File getEditIndexFilesDir() {
        return new File(mDocument.getEditNoteIndexFilePath(this, true));
    }

    @Override
    public File getEditIndexHtml() {
        return new File(mDocument.getEditNoteFileName(this));
    }

    @Override
    public File getZiwFile() {
        return mDocument.getZiwFile(getActivity(), getUserId_2());
    }

    /**
     * Counting isFinishing as destroyed makes async callbacks stop as soon as finish() has been
     * called.
     */
    @Override
    public boolean isDestroyed() {
        return super.isDestroyed() || isFinishing();
    }

    /**
     * Clicks are ignored until the editor is ready; give-up and edit are handled here before every
     * click is also passed to the listeners.
     */
    @Override
    public void onClick(View v) {
        if (!isInitial() || isDestroyed())
            return;
        int id = v.getId();
        if (id == R.id.action_edit_note_give_up) {
            cancelSave();
        } else if (id == R.id.view_note_action_edit) {
            if (isLite()) {
                ToastUtil.showLongToast(this, R.string.tip_lite);
                return;
            }
            stopViewBeforeNextAction(NextAction.Edit);
        }

        mListenerHelper.onViewClick(v);
    }

    /**
     * The stored action runs only when processNextAction is called after WizReader.closeDocument.
     */
    private void stopViewBeforeNextAction(NextAction nextAction) {
        this.nextAction = nextAction;
        exeJsMethod("WizReader.closeDocument()");
    }

    /**
     * Edit starts editing, Finish exits, and Save does nothing; the field is cleared in finally so
     * an action never runs twice.
     */
    public void processNextAction() {
        if (nextAction == null) {
            return;
        }
        try {
            switch (nextAction) {
                case Edit:
                    startEdit();
                    break;
                case Finish:
                    clearAndExit();
                    break;
                case Save:
                default:
                    break;
            }
        } finally {
            nextAction = null;
        }
    }

    /**
     * The kb guid is kept only in the Intent extras, where getKbGuid and getDb read it.
     */
    public void setKbGuid(String kbGuid) {
        getIntent().putExtra("kb_guid", kbGuid);
    }

    private void setLaunchType(LaunchEditDocumentHelper.LaunchType launchType) {
        getIntent().putExtra("launch_type", launchType);
    }


    @Override
    public String getKbGuid() {
        return getIntent().getStringExtra("kb_guid");
    }

    @Override
    public boolean isView() {
        return getLaunchType() == LaunchEditDocumentHelper.LaunchType.View;
    }

    @Override
    public boolean isCreate() {
        // Any launch type other than View or Edit, null included, counts as creating a note.
        return getLaunchType() != LaunchEditDocumentHelper.LaunchType.View
                && getLaunchType() != LaunchEditDocumentHelper.LaunchType.Edit;
    }

    @Override
    public LaunchEditDocumentHelper.LaunchType getLaunchType() {
        return (LaunchEditDocumentHelper.LaunchType) getIntent().getSerializableExtra("launch_type");
    }

    /**
     * With no Intent given, a new one is started for a result with ACTIVITY_ID; a given Intent is
     * retargeted to this class and started without a result.
     */
    public static void start(Activity activity, WizObject.WizDocument document, String kbGuid, LaunchEditDocumentHelper.LaunchType launchType,
                             Intent intent) {
        boolean startForResult = intent == null;
        if (intent == null)
            intent = new Intent(activity, WizDocumentActivity.class);
        else
            intent.setClass(activity.getApplicationContext(), WizDocumentActivity.class);

        intent.putExtra("kb_guid", kbGuid);
        intent.putExtra("document", document);
        intent.putExtra("launch_type", launchType);

        if (startForResult)
            activity.startActivityForResult(intent, ACTIVITY_ID);
        else
            activity.startActivity(intent);
    }

    /**
     * Always passes a null Intent, so this form always starts for a result.
     */
    public static void start(Activity activity, WizObject.WizDocument document, String kbGuid, LaunchEditDocumentHelper.LaunchType launchType) {
        start(activity, document, kbGuid, launchType, null);
    }

    @Override
    public WizDocumentActivity getActivity() {
        return this;
    }
}
