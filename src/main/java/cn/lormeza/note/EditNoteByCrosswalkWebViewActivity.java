/*
 * Hosts the note editor in a Crosswalk web view and bridges it to the Java activity in both
 * directions. Startup work runs on a background action, and loadDocumentData writes the note HTML,
 * with editor scripts and styles injected, to a cache file and loads it. When that file finishes
 * loading, the page editor is initialised, mLoadingEnd is set, and any queued mTasks are run. Java
 * drives the page through loadUrl("javascript:..."), and the page calls back through the
 * @JavascriptInterface methods exposed as window.WizNote. Saving is a round trip: onSaveDocument
 * asks the page for its body and HTML, and onEditorSave compares that body with mNoteHtmlBody to
 * decide whether the note changed.
 */
package cn.lormeza.note;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.analytics.Analytics;
import cn.lormeza.custom.dialog.SimpleColorPickerDialog;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.service.NotifyService;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizXWalkView;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZipUtil;
import cn.lormeza.sdk.util.DeviceUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.UnitUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class EditNoteByCrosswalkWebViewActivity extends EditNoteBaseActivity {

    /**
     * Request code used by startForResult when a fragment opens this editor.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Stays empty until loadDocumentData sets it to the file URL of the note cache file, and
     * onLoadFinished runs editor setup only for a load of exactly this URL.
     */
    private String mDocumentUrl = "";

    private WizXWalkView mXwalkView;

    /**
     * Static, so it is shared by every instance. The new-note start sets it and ignores further
     * calls while it is true. It is cleared when the CPU check fails, when the note page finishes
     * loading, and in onDestroy.
     */
    private static boolean mFastClick = false;
    
    /**
     * Written by the global layout listener and read in onInsertLastImg to decide whether the
     * keyboard must be shown again after an Enter key.
     */
    private boolean isInputShowing = false;
    /**
     * True after a translateDown has run and false after a translateUp has run. It is set inside
     * the posted runnable, so it reflects animations that have already started, not queued ones.
     */
    private boolean mXWalkViewScrolledDown = false;
    /**
     * Set from the page through onContentScroll: true when the content is scrolled away from the
     * top.
     */
    private boolean mXWalkViewContentScrolledDown = false;
    /**
     * Last full HTML reported by the page editor on save.
     */
    private String mNoteHtml;
    /**
     * Body text with the tags in needDelTagIds removed. It is first filled by initNoteBody and
     * serves as the baseline that onEditorSave and onPromptCancelSave compare against to detect
     * edits.
     */
    private String mNoteHtmlBody;

    /**
     * Editor actions requested before the page finished loading. The linked set keeps insertion
     * order, and the same Runnable instance added twice is kept only once.
     */
    private Set<Runnable> mTasks = new LinkedHashSet<Runnable>();

    /**
     * Created while the activity is constructed, so its posts run on the UI thread. JavaScript
     * interface callbacks use it to reach views.
     */
    private Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note_by_webview);
        // Must follow setContentView because the listener looks up android.R.id.content.
        initKeyboardShowListener();

        // The loading overlay is only shown for an existing note, and showEditView hides it once
        // the page has loaded.
        if (isEditNote()) {
            findViewById(R.id.edit_webnote_loading).setVisibility(View.VISIBLE);
        }
        init();
    }

    private void init() {
        initActionBar();
        
        mClipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        
        // Every step inside work runs off the UI thread, and view work is posted with
        // runOnUiThread without waiting. So initView runs on the main queue while initEditData
        // continues here. The menu refresh is posted later from the same thread, so it runs after
        // initView.
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                initParams();
                initAttachmentType();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
                initEditData();
                startTimerFor2Second();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //重新创建标题栏
                        invalidateOptionsMenu();
                        refreshAttachmentNum();
                    }
                });
                defaultAction();
                reShowNotification();
                return null;
            }
            @Override
            public void onException(Object actionData, Exception e) {
                // A failure in any step is only logged, and the steps after it in work do not run.
                Logger.printExceptionToFile(e);
            }
        });
    }

    /**
     * Restarts the status-bar clip and create notifications, each only if its setting is on.
     */
    private void reShowNotification() {
        if (WizSystemSettings.isStatusBarClipOpen(this)) {
            NotifyService.excuteCommand(this, NotifyService.NotifyCommand.START_CLIP);
        }
        if (WizSystemSettings.isStatusBarCreateOpen(this)) {
            NotifyService.excuteCommand(this, NotifyService.NotifyCommand.START_CREATE);
        }
    }



    private void initKeyboardShowListener() {
        final View rootView = findViewById(android.R.id.content);
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The inherited flag is set to true in onResume, so no keyboard state is measured
                // before the first resume.
                if (isListenLayoutChange) {
                    // The gap between the window height and the content height is taken as the
                    // space used by the soft keyboard. With density 2, 96dp is 192px, so the
                    // threshold is 292px, and a 600px gap counts as the keyboard showing.
                    final int j = rootView.getRootView().getHeight() - rootView.getHeight();
                    isInputShowing = j > UnitUtil.dip2px(EditNoteByCrosswalkWebViewActivity.this, 96)
                            + 100;
                }
            };
        });
    }

    @Override
    protected void setNoteGroupAndDir() {
    	// Both branches do the same work. They refresh the header labels and pass "group:
    	// location" to the page's changePath, but only once the web view exists and only if the
    	// page defines that function.
    	if((mXwalkView != null)){
    		String str;
    		if (mDb.isPersonalKb()) {
			str = getDocumentGroupString();
			 setHeadGroupText(str);
			 String loca = getDocumentLocationString();
			 setHeadLocationText(loca);
			str =str+ loca;
		} else {
			str=getDocumentGroupString();
			 setHeadGroupText(str);
			String dir = getDocumentLocationString();
			 setHeadLocationText(dir);
			str =str+dir;
		};
		// The text is escaped because it is placed inside a single-quoted JavaScript string.
		loadUrl("javascript:if (typeof(window.changePath) == \"function\") {window.changePath('"
				+ escapeJsString(str) + "')}");
    	}
    	
          
    }
    /**
     * Builds the header prefix, ending in ": ". For a personal knowledge base it uses the
     * localized personal notes label, and otherwise it uses the knowledge base name.
     */
    private String getDocumentGroupString() {
        String group;//组,类似个人笔记或者团队名
        if (mDb.isPersonalKb()) {
        	group = getString(R.string.personal_notes)+": ";
        } else {
        	group = mDb.getKb().name+": ";
        }
		return group;
	}
    
    /**
     * Personal notes show the display name of their folder location. Group notes show the full
     * names of the document's tags instead.
     */
    private String getDocumentLocationString() {
        String  WizLocationString;//路径
        if (mDb.isPersonalKb()) {
            WizObject.WizLocation dir = new WizObject.WizLocation(mDocument.location);
            WizLocationString = dir.getFullDisplayName();
        } else {
        	WizLocationString = WizLocalMisc.getDocumentTagsFullName(mDb, mDocument);
        }
        return WizLocationString;
	}
    
	@Override
    protected void onFontBold() {
        super.onFontBold();
        // Font commands are sent only after the page editor is initialised. Before that, the call
        // is dropped rather than queued.
        if (mLoadingEnd) {
            loadUrl("javascript:setFontBold()");
        }
    }


    @Override
    protected void onFontColor() {
        super.onFontColor();
        if (mLoadingEnd) {
            loadUrl("javascript:queryFontColor()");
        }
    }

    @Override
    protected void onFontStrikethrough() {
        super.onFontStrikethrough();
        if (mLoadingEnd) {
            loadUrl("javascript:setFontStrikethrough()");
        }
    }
    

    @Override
    protected void onFontOrderList() {
        super.onFontOrderList();
        if (mLoadingEnd) {
            loadUrl("javascript:setFontOrderList()");
        }
    }

    @Override
    protected void onFontUnOrderList() {
        super.onFontUnOrderList();
        if (mLoadingEnd) {
            loadUrl("javascript:setFontUnOrderList()");
        }
    }

    @Override
    protected void onUndoContent() {
        super.onUndoContent();
        // Undo and redo have no mLoadingEnd check, and loadUrl only checks that the web view
        // exists.
        loadUrl("javascript:document.execCommand('undo')");
    }

    @Override
    protected void onRedoContent() {
        super.onRedoContent();
        loadUrl("javascript:document.execCommand('redo')");
    }


    @JavascriptInterface
    @SuppressWarnings("unused")
    public void queryFontStates(final String states) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HashSet<String> set = WizMisc.string2HashSet(states, '*');
                resetEditToolBarDefault();
                mEditToolBar.clear();
                for (String state : set) {
                    if (TextUtils.isEmpty(state)) {
                        continue;
                    }
                    if ("bold".equalsIgnoreCase(state)) {
                        mEditToolBar.add(R.id.text_font_bold);
                        continue;
                    }
                    if ("strikethrough".equalsIgnoreCase(state)) {
                        mEditToolBar.add(R.id.text_font_strikethrough);
                        continue;
                    }
                    if ("orderlist".equalsIgnoreCase(state)) {
                        mEditToolBar.add(R.id.text_font_order_list);
                        continue;
                    }
                    if ("unOrderlist".equalsIgnoreCase(state)) {
                        mEditToolBar.add(R.id.text_font_unorder_list);
                        continue;
                    }
                    if ("color".equalsIgnoreCase(state)) {
                        mEditToolBar.add(R.id.text_font_color);
                        continue;
                    }
                }
                updateEditToolBar();
            }
        });
    }

    @Override
    protected void onMakeFontDefault() {
        super.onMakeFontDefault();
        if (mLoadingEnd) {
            // The default size is a fixed 18 passed to the page's makeFontSize.
            loadUrl("javascript:makeFontSize(18)");
        }
    }

    @Override
    protected void onMakeFontLarger() {
        super.onMakeFontLarger();
        if (mLoadingEnd) {
            loadUrl("javascript:makeFontLarger()");
        }
    }

    @Override
    protected void onMakeFontSmaller() {
        super.onMakeFontSmaller();
        if (mLoadingEnd) {
            loadUrl("javascript:makeFontSmaller()");
        }
    }

    @Override
    protected void onFontSize(ImageView v) {
        super.onFontSize(v);
        if (mLoadingEnd) {
            loadUrl("javascript:queryFontSize()");
        }
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void queryFontSize(final int fontSize) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshFontSizeView(fontSize);
            }
        });
    }


    @JavascriptInterface
    @SuppressWarnings("unused")
    public void queryFontColor(String string, String foreground, String background) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new SimpleColorPickerDialog(EditNoteByCrosswalkWebViewActivity.this, new SimpleColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void onColorChanged(int color) {
                        // Integer.toHexString of an opaque ARGB color gives eight digits, and
                        // substring(2) drops the alpha. For example, 0xFF336699 becomes "ff336699"
                        // and then "#336699". Pure white is replaced by a fixed color string.
                        String tmp = Integer.toHexString(color);
                        String colorString;
                        if (color == Color.WHITE) {
                            colorString = "#353c47";
                        } else {
                            colorString = "#" + tmp.substring(2);
                        }
                        loadUrl("javascript:setFontColor('" + colorString + "')");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showInput(mXwalkView);
                            }
                        }, 1000);
                    }
                }).show();
            }
        });
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onClickWebView() {
        // 什么也不做
    }

    /**
     * 判断是否是企业
     */
    @JavascriptInterface
    @SuppressWarnings("unused")
    public boolean isBizGroup() {
        // Lets the page ask whether the current knowledge base is a business group.
        return mDb.getKb().isBizGroupKb();
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void onAddMention() {
        // Runs on the UI thread: it records the analytics action, then opens the member picker for
        // the current knowledge base so a member can be mentioned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	Analytics.getInstance().recordAction("ReferToGroupMembers");
            	SelectGroupMembersActivity.startForResult(EditNoteByCrosswalkWebViewActivity.this,
                        mDb.getKbGuid());
            }
        });
    }

    @Override
    protected void reSetNoteTitle(String title) {
        super.reSetNoteTitle(title);
        // Also pushes the title into the page and the header field through changeTitle.
        changeTitle(title);
    }

    @Override
    protected void onPasteText(CharSequence text) {
        super.onPasteText(text);
    }

    /*******************************************************************************/
    /*************************** start and process data ***************************/
    /*******************************************************************************/
    private static Intent getStartIntent(Context context, String kbGuid) {
        // The knowledge base GUID is the one extra shared by every way of starting the editor.
        Intent intent = new Intent(context, EditNoteByCrosswalkWebViewActivity.class);
        intent.putExtra("keyOfGroupKbGuid", kbGuid);
        return intent;
    }


    /**
     * Opens an existing note for a result. It returns without doing anything if the fragment has
     * no activity, or if the CPU check fails, in which case a dialog is shown. The x and y extras
     * are the reading position the page is scrolled to after loading.
     */
    public static void startForResult(Fragment fragment, String kbguid, String noteGuid, double x, double y, String certPassword) {
        Activity activity = fragment.getActivity();
        if (activity == null || !isCPUArchMatch(activity)) return ;
        if (activity != null) {
            Intent it = getStartIntent(activity, kbguid);
            it.putExtra("keyofNoteGuid", noteGuid);
            it.putExtra("currentx", x);
            it.putExtra("currenty", y);
            it.putExtra("certPassword", certPassword);
            fragment.startActivityForResult(it, ACTIVITY_ID);
        }
    }


    private double getReadProgressX() {
        // Defaults to 0 when the extra is absent, so the page stays at the left edge or the top.
        return getIntent().getDoubleExtra("currentx", 0);
    }

    private double getReadProgressY() {
        return getIntent().getDoubleExtra("currenty", 0);
    }

    /**
     * Opens an existing note, optionally as a copy. A CPU mismatch shows a dialog and starts
     * nothing.
     */
    public static void start(Activity activity, String kbguid, String noteGuid, boolean isCopy) {
        if (!isCPUArchMatch(activity)) return ;
        if (activity == null)
            return;
        Intent it = getStartIntent(activity, kbguid);
        it.putExtra("keyofNoteGuid", noteGuid);
        it.putExtra("keyofIsCopy", isCopy);
        activity.startActivity(it);
    }


    /**
     * Only the exact string "ARM" passes. Any other value shows a dialog naming the detected
     * architecture and the app name, and returns false.
     */
    private static boolean isCPUArchMatch(Activity activity) {
        boolean isMatch = true;
        String cpuArch = DeviceUtil.getCPUType();
        if (!TextUtils.equals(cpuArch, "ARM")) {
            String message = activity.getString(R.string.editor_error_cpu_arch_mismatch_message, cpuArch, WizLocalMisc.getAppName());
            WizDialogHelper.showOneOkDialog(activity, R.string.editor_error_can_not_edit, message, null);
            isMatch = false;
        }
        return isMatch;
    }


    /**
     * Creates a new note. mFastClick blocks a second launch until the first editor's page has
     * loaded or the editor is destroyed. It is reset right away only when the CPU check fails,
     * since no activity starts in that case.
     */
    public static void start(Activity activity, String kbGuid, String initTagGuid, String initLocation, AddAttachmentType attType, WizObject.WizTemplate template) {
        if (!mFastClick) {
            mFastClick = true;
        } else {
            return;
        }
        if (!isCPUArchMatch(activity)) {
            mFastClick = false;
            return ;
        }
        Intent it = getStartIntent(activity, kbGuid);
        it.putExtra("keyOfNoteTagGuids", initTagGuid);
        it.putExtra("keyOfNotePath", initLocation);
        it.putExtra("keyOfAddAttachmentType", attType);
        it.putExtra("keyOfTemplate", template);
        activity.startActivity(it);
        activity.overridePendingTransition(R.anim.translat_enter, 0);
    }

    /**
     * For a new note, the page is built from the default HTML asset, and the body already in the
     * cache file is placed into the content-view-body div. For an existing note, the cache file is
     * used as it is.
     */
    private String getNoteData() {
        String file = getNoteCacheFile();
        String s;
        if (!isEditNote()) {
            final String[] imgNames = new String[] {
                    "icon-folder.png",
                    "icon-select.png",
                    "icon-mention.png"
            };
            String path = FileUtil.getRamImagePath(this);
            path = FileUtil.pathAddBackslash(path);
            for (final String imgName : imgNames) {
                final String imgPath = path + imgName;
                // Deleting first means the existence check below only skips copying if the delete
                // failed. So each new note normally gets fresh copies of the asset images.
                FileUtil.deleteFile(imgPath);
                if (!FileUtil.fileExists(imgPath)) {
                    FileUtil.copyAssetsFile(this, "img/" + imgName, imgPath);
                }
            }
            s = FileUtil.loadStringFromAssetsFile(this, "html/editnote_default.html");
            s = HTMLUtil.text2Html(s, "title");
            String oldBody = HTMLUtil.getHtmlBody(file);
            s = HTMLUtil.replaceTagContent(s, "div", "content-view-body", oldBody);
        } else {
            s = FileUtil.loadTextFromFile(file);
        }
        return s;
    }

    /*******************************************************************************/
    /*************************** constructor method and cycle method ***************************/
    /*******************************************************************************/

    @Override
    protected void initView() {
        // initHeadLayout and initWebView must run before translateDown, which uses both
        // mHeadLayout and mXwalkView. The header height is read when the posted runnable runs.
        getStopRecord().setOnClickListener(this);
        initFontButton();
        getFontBar().setVisibility(WizSystemSettings.getFontBarState(this) ? View.VISIBLE : View.GONE);
        initHeadLayout();
        initWebView();
        findViewById(R.id.markdownTitle).setOnClickListener(this);
        findViewById(R.id.markdownQuote).setOnClickListener(this);
        findViewById(R.id.markdownBold).setOnClickListener(this);
        findViewById(R.id.markdownList).setOnClickListener(this);
        findViewById(R.id.markdownTodo).setOnClickListener(this);
        if (mDb.isBizGroupKb()) {
            // The mention icon is shown only for business group knowledge bases.
            mHeadMention.setVisibility(View.VISIBLE);
        }
        translateDown(mXwalkView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The superclass handles the click first. The markdown buttons then insert their literal
        // markers through onInsertText, which waits for the page if needed.
        switch (v.getId()) {
            case R.id.markdownTitle:
                onInsertText("#");
                break;
            case R.id.markdownList:
                onInsertText("- ");
                break;
            case R.id.markdownBold:
                onInsertText("**");
                break;
            case R.id.markdownQuote:
                onInsertText(">");
                break;
            case R.id.markdownTodo:
                onTodo();
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void hideFontButton(){
    	// Only the paste button is hidden here.
    	findViewById(R.id.text_paste_text).setVisibility(View.GONE);
    }

    /**
     * When a touch ends, the header and editor slide up if they are currently shifted down. They
     * slide back down when they are not shifted and the content is at the top. translateUp clears
     * the flag only inside a posted runnable, so the second check in the same call still sees
     * true, and one touch never triggers both slides.
     */
    private void prepareXwalkView() {
        mXwalkView = new WizXWalkView(this);
        mXwalkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mXwalkView.setTouchUpListener(new WizXWalkView.OnTouchUpListener() {
			
			@Override
			public void onTouchUp() {
				if(mXWalkViewScrolledDown){
					translateUp(mXwalkView);
					translateUp(mHeadLayout);
					
				}
				if(!mXWalkViewScrolledDown && !mXWalkViewContentScrolledDown){
					translateDown(mXwalkView);
					translateDown(mHeadLayout);
				}
				
			}

			@Override
			public void onScrollUpDTouchUp() {
			}

			@Override
			public void onScrollDownTouchUp() {
			}
		});
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        prepareXwalkView();
        FrameLayout fl = (FrameLayout) findViewById(R.id.editNoteContent);
        fl.addView(mXwalkView);
        // Makes every @JavascriptInterface method of this activity callable from the page as
        // window.WizNote.
        mXwalkView.addJavascriptInterface(this, "WizNote");
        mXwalkView.setResourceClient(new XWalkResourceClient(mXwalkView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // Any load whose URL is not the note file is ignored, so this setup runs only for
                // the note page.
                if (!mDocumentUrl.equals(url)) {
                    return;
                }
                // Sends page scroll positions back to onContentScroll.
                loadUrl("javascript:wizScroll.on(function(x){window.WizNote.onContentScroll(x);});");
                loadUrl("javascript:clearBaseTag();");
                showEditView();
                // The editor is configured with the UI language and with user and group-member
                // JSON from inherited fields. Redo depth is capped at 20.
                String data = "javascript:WizEditor.init({\n"
                        + "    document: window.document,\n"
                        + "    lang: '" + WizMisc.getLanguageForJs() + "',\n"
                        + "    clientType: 'android',\n"
                        + "    userInfo: " + userInfoJsonString + ",\n"
                        + "    usersData: " + groupUsersJsonString + ",\n"
                        + "    maxRedo: 20,\n"
                        + "    reDoCallback: function() {}\n"
                        + "}).on();";
                loadUrl(data);
                requestContentViewBodyFocus();
                // For a new note, the keyboard opens for plain, audio and markdown types unless
                // the note is a copy. The page then reports an empty baseline body, so any typed
                // content counts as a change at save.
                if (!isEditNote()) {
                    if ((type == AddAttachmentType.Null || type == AddAttachmentType.Audio || type == AddAttachmentType.Markdown) && !isCopyNote()) {
                        showInput(view);
                    }
                    if (type == AddAttachmentType.Markdown) {
                        changeTitleTip(getString(R.string.markdown_title));
                    } else {
                        changeTitle(getString(R.string.title));
                    }
                    if (!TextUtils.equals(getDefaultTitle(), mDocument.title)) {
                        reSetNoteTitle(mDocument.title);
                    }
                    loadUrl("javascript:window.WizNote.initNoteBody('', document.documentElement.innerHTML);");
                } else {

                    // For an existing note, the baseline body is the editor's current body text,
                    // so only later edits mark the note modified.
                    loadUrl("javascript:window.WizNote.initNoteBody(WizEditor.getBodyText(), document.documentElement.innerHTML);");
                    changeTitle(mDocument.title);
                }
                setNoteGroupAndDir();
                loadUrl("javascript:WizTodo.init('android');");
                // Restores the reading position passed in the intent. Both values default to 0.
                loadUrl("javascript:{document.body.scrollLeft=" + getReadProgressX() + "; document.body.scrollTop=" + getReadProgressY() + ";}");
                // Order matters: once mLoadingEnd is set, runOnLoadingEnd runs actions right away,
                // and the actions queued before this point are run just after.
                setLoadingEnd();
                runAllTasks();
                initIfFromAndroidShare();
                // Clearing the static guard allows another new-note launch.
                mFastClick = false;
                Logger.printDebugInfoToFile();
            }
        });
    }

    @Override
    protected void requestContentViewBodyFocus() {
        // No focus request is made when a template is in use.
        if (mTemplate != null) {
            return;
        }
        loadUrl("javascript:if (typeof(window.contentViewBodyfocus) == \"function\") {window.contentViewBodyfocus();}"); //有模板时不需要
    }

    private void changeTitleTip(String string) {//markdown_title
        // Sets the placeholder shown in the page title and in the header title field.
        loadUrl("javascript:if (typeof(window.changeTitletip) == \"function\") {window.changeTitletip('"
                + escapeJsString(string) + "')}");
        setHeadTitleTip(string);
    }
    
    private void changeTitle(String string) {
        // Keeps the stored title, the page title and the header field in step.
        setCurrentTitle(string);
        loadUrl("javascript:if (typeof(window.changeTitle) == \"function\") {window.changeTitle('"
                + escapeJsString(string) + "')}");
        setHeadTitle(string);
    }

    // 转义后才能放进js的单引号字符串
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are escaped first. Otherwise the backslashes added for quotes would be
        // doubled. For example, it's becomes it\'s, and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    private int getHeadHeight(){
        return mHeadLayout.getHeight();
    }

    private void translate(View view, float from , float to) {
    	// Animates translationY with the default duration.
    	ObjectAnimator.ofFloat(view, "translationY", from, to).start();
    }
    
    /**
     * The shift is relative to the view's current translation. From 0 with a 120px header, the
     * view moves to 120, and each further call adds another header height.
     */
    private void translateDown(final View view){
    		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				mXWalkViewScrolledDown = true;
				float from = view.getTranslationY();
				float to = from + getHeadHeight();
				translate(view, from, to);
			}
		});
    };
    
    private void translateUp(final View view){
    		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				mXWalkViewScrolledDown = false;
				float from = view.getTranslationY();
	    		float to = from - getHeadHeight();
	    		translate(view, from, to);
			}
		});
    }
    
    @JavascriptInterface
    public void onContentScroll(final int scrollY) {
    		mXWalkViewContentScrolledDown = (scrollY == 0) ? false : true;
    }
    
    @JavascriptInterface
    public void onFirstTimeInputText() {
    		if(mXWalkViewScrolledDown){
    			translateUp(mXwalkView);
    	    	translateUp(mHeadLayout);
    		}
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	return super.dispatchTouchEvent(ev);
    }
    
    // 观察者标题相关布局控件

    private TextView mHeadTitleTv;

    private TextView mHeadGroupTv;

    private TextView mHeadLocationTv;

    private LinearLayout mHeadLayout;
    
    private ImageView mHeadMention;

	/**
	 * Clicks on the folder, tag, group, location and mention views go to onClick. When the title
	 * field loses focus, a non-empty changed title is committed. An existing non-template note is
	 * renamed, and otherwise only the displayed title changes.
	 */
	private void initHeadLayout() {
    	mHeadLayout = (LinearLayout) findViewById(R.id.editHeadLayout);
    	mHeadMention = (ImageView) findViewById(R.id.editHeadMention);
    	mHeadTitleTv = (TextView) findViewById(R.id.editHeadTitle);
    	ImageView headLocationImg = (ImageView) findViewById(R.id.edit_note_folder);
    	ImageView headTagImg = (ImageView) findViewById(R.id.editHeadSelectTag);
    	mHeadGroupTv = (TextView) findViewById(R.id.editHeadGroup);
    	mHeadLocationTv = (TextView) findViewById(R.id.editHeadLocation);
    	mHeadGroupTv.setText(getDocumentGroupString());
    	mHeadLocationTv.setText(getDocumentLocationString());
    	headLocationImg.setOnClickListener(this);
    	headTagImg.setOnClickListener(this);
    	mHeadGroupTv.setOnClickListener(this);
    	mHeadLocationTv.setOnClickListener(this);
    	mHeadMention.setOnClickListener(this);
    	mHeadTitleTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String s = mHeadTitleTv.getText().toString();
					if(!TextUtils.isEmpty(s)){
						if(!TextUtils.equals(getCurrentTitle(), s)){
							if (isEditNote() && mTemplate == null) {
								onRename(s);
							} else {
								changeTitle(s);
							}
						}
					}
				}
			}
		});
    }
    
    private void setHeadGroupText(String groupname){
    	mHeadGroupTv.setText(groupname);
    }
    
    private void setHeadLocationText(String location){
    	mHeadLocationTv.setText(location);
    }
    
    private void setHeadTitleTip(String string){
    	mHeadTitleTv.setHint(string);
    }
    
    private void setHeadTitle(String string){
    	mHeadTitleTv.setText(string);
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void initNoteBody(final String body, String html) {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
                mNoteHtmlBody = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
                return null;
            }
        });
    }



    /**
     * All page commands and the note URL go through here. Calls before the web view is created are
     * dropped.
     */
    protected void loadUrl(String url) {
        if (mXwalkView != null) {
            mXwalkView.load(url, null);
        }
    }




    /**
     * Defers editor calls until the page has loaded. Before that point the runnable is queued and
     * later run by runAllTasks. Queued tasks are in a LinkedHashSet, so they run in the order added.
     */
    private void runOnLoadingEnd(Runnable runnable) {
        if (mLoadingEnd) {
            runnable.run();
        } else {
            mTasks.add(runnable);
        }
    }

    /**
     * Runs each queued action in the order it was added, then empties the queue. It is called from
     * onLoadFinished after mLoadingEnd is set.
     */
    private void runAllTasks() {
        for (Runnable r : mTasks) {
            r.run();
        }
        mTasks.clear();
    }


    public void showEditView() {
        // Hides the loading overlay that onCreate shows for existing notes.
        findViewById(R.id.edit_webnote_loading).setVisibility(View.GONE);
    }


    @JavascriptInterface
    public void onChangedTitle(String title) {
    }

    @JavascriptInterface
    public void onFolderClick() {
        selectLocation();
    }

    @JavascriptInterface
    public void onTagClick() {
        selectTag();
    }


    @JavascriptInterface
    public void log(String message) {
        System.out.println(message);
    }

    /** 获取最后的html并重新保存 **/
    @JavascriptInterface
    public void finalHtml(String html) {
        // The HTML the page reports at the end is saved again through reSaveIndex.
        reSaveIndex(html);
    }

    @JavascriptInterface
    public void onEditorClickImage(final String src) {
        // Moved to the UI thread because onClickImage may open views.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onClickImage(src);
            }
        });
    }
    
    @Override
    protected void onClickImage(Object object) {
        // Remembers the clicked image's src so onClickImg can later replace or remove that file.
        mOnClickImgSrc = (String)object;
        super.onClickImage(object);
    }

    private void onClickImg(String newImgSrc) {
        final String newImgPath;
        if(TextUtils.isEmpty(newImgSrc)){
            newImgPath ="";
        }else {
            newImgPath = "index_files/" + FileUtil.extractFileName(newImgSrc);
        }
        String js = "javascript:zWizEditorUpdateImg({'src':'%1'})";
        js = js.replace("%1", newImgPath);
        loadUrl(js);
        updateDocumentLocalChange(1);

        String old = FileUtil.extractFileName(mOnClickImgSrc);
        newImgSrc = FileUtil.extractFileName(newImgPath);
        if (!TextUtils.equals(old, newImgSrc )) {
            String oldPath = mOnClickImgSrc.replace("file://", "");
            if (isInsideNoteFolder(oldPath)) {
                FileUtil.deleteFile(oldPath);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The base gets a trailing separator, so a sibling
     * such as "note2" does not match "note". Any error returns false, so nothing is deleted.
     */
    private boolean isInsideNoteFolder(String path) {
        try {
            String base = new File(mDocument.getEditNotePath(this)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(FileUtil.pathAddBackslash(base));
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            return false;
        }
    }


    @Override
    protected void onDeleteImage() {
        super.onDeleteImage();
        onClickImg("");
    }

    private void onUpdateHtmlImg(String imgSrc) {
        onClickImg(imgSrc);
    }


    @Override
    protected void loadDocumentData() {
        String noteFile = getNoteCacheFile();
        String s = null;
        // Template notes are unzipped into the note's edit folder, and the index file is read from
        // there. If unzipping or reading fails, the user is told and the editor closes.
        if (mTemplate != null) {
            try {
                ZipUtil.unZipData(mTemplate.getTemplateFile(), mDocument.getEditNotePath(this), null);
                s = FileUtil.loadTextFromFile(noteFile);
            } catch (Exception e) {
                e.printStackTrace();
                onLoadDocumentDataFailed();
                return;
            }
        } else {
            s = getNoteData();
        }
        // The editor scripts are injected first. Then the editor CSS, the no-scaling style and the
        // image max-width style are added to the head.
        s = HTMLUtil.addImgMaxWidthStyle2HtmlHead(HTMLUtil.addNoScalableStyle2HtmlHead(HTMLUtil.addWizEditCSS2HtmlHead(injectEditorJavaScript(s))));
        try {
            // A write failure shows a toast and closes the editor.
            cn.lormeza.sdk.util.FileUtil.writeStringToFileWithUTF8Head(new File(noteFile), s);
        } catch (IOException e) {
            Logger.printExceptionToFile(EditNoteByCrosswalkWebViewActivity.this, e);
            onLoadDocumentDataFailed();
            return;
        }
        // Must be set before the load is posted, because onLoadFinished compares the finished URL
        // with this value.
        mDocumentUrl = "file://" + noteFile;
        Logger.printDebugInfoToFile();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadUrl(mDocumentUrl);
            }
        });
    }

    /**
     * The toast can be shown from any thread, and finish is posted to the UI thread.
     */
    private void onLoadDocumentDataFailed() {
        ToastUtil.showShortToastInThread(this, R.string.editor_error_can_not_edit);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * 为笔记添加编辑器相关的js
     */
    private String injectEditorJavaScript(String html) {
        String [] jsFileNames = new String[] {
                "insert.js",
                "editorImage.js",
                "setInterval.js",
                "browser_extension.js",
                "fontState.js",
                "clearBaseTag.js",
                "todo.js",
                "export.js",
                "wizEditor.js"
        };
        String jsPath = FileUtil.getRamJavaScriptPath(this);
        jsPath = FileUtil.pathAddBackslash(jsPath);
        if (WizSystemSettings.isUpdateEditNoteJavaScript(this)) {
            for (final String jsFileName : jsFileNames) {
                final String path = jsPath + jsFileName;
                FileUtil.deleteFile(path);
            }
        }
        for (final String jsFileName : jsFileNames) {
            final String path = jsPath + jsFileName;
            if (!FileUtil.fileExists(path)) {
                FileUtil.copyAssetsFile(this, "editor/" + jsFileName, path);
            }
        }
        String []jsFileNames2;
        if (WizObject.WizTemplate.isJsDownloaded()) {
            jsFileNames2 = new String[jsFileNames.length + 1];
            for (int i = 0; i < jsFileNames.length; i++) {
                jsFileNames2[i] = jsFileNames[i];
            }
            jsFileNames2[jsFileNames.length] = WizObject.WizTemplate.getJsFile().getName();
        } else {
            jsFileNames2 = jsFileNames;
        }
        return HTMLUtil.WizJSAction.injectRamJS2HtmlContent(this, html, WizLocalMisc.INJECT_EDIT_JS_ID, jsFileNames2);
    }

    @Override
    protected void onSaveDocument(int typeOfExist) {
        // Nothing is saved until the page has loaded. Otherwise the page clears editor DOM
        // helpers, then calls back onEditorSave with body and HTML. New non-template notes export
        // their body with exportsContentBody, and all others use getBodyText. typeOfExist travels
        // as a number literal and comes back as a string.
        if (mLoadingEnd) {
            loadUrl("javascript:WizEditor.clearWizDom();");
            if (!isEditNote() && mTemplate == null) {
                loadUrl("javascript:window.WizNote.onEditorSave(exportsContentBody(), WizEditor.getContentHtml(), " + typeOfExist + ");");
            } else {
                loadUrl("javascript:window.WizNote.onEditorSave(WizEditor.getBodyText(), WizEditor.getContentHtml(), " + typeOfExist + ");");
            }
        }
    }

    @JavascriptInterface
    public void onEditorSave(String body, String html, String saveType) {
        // A body that differs from the baseline marks the note modified. The baseline and HTML are
        // then updated, and the superclass saves with the parsed type.
        String s = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
        if (!TextUtils.equals(s, mNoteHtmlBody)) {
            updateDocumentLocalChange(1);
        }
        mNoteHtmlBody = s;
        mNoteHtml = html;
        super.onSaveDocument(Integer.parseInt(saveType));
    }


    @Override
    protected void promptCancelSave() {
        // Same round trip as saving, except the page calls onPromptCancelSave instead.
        loadUrl("javascript:WizEditor.clearWizDom();");
        if (!isEditNote() && mTemplate == null) {
            loadUrl("javascript:window.WizNote.onPromptCancelSave(exportsContentBody(), WizEditor.getContentHtml());");
        } else {
            loadUrl("javascript:window.WizNote.onPromptCancelSave(WizEditor.getBodyText(), WizEditor.getContentHtml());");
        }

    }

    @JavascriptInterface
    public void onPromptCancelSave(String body, String html) {
        // Only the modified flag is updated here, and the stored body and HTML stay as they were.
        String s = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
        if (!TextUtils.equals(mNoteHtmlBody, s)) {
            updateDocumentLocalChange(1);
        }
        super.promptCancelSave();
    }

    @Override
    protected void onUsingImage(String srcFile, boolean isLast) {
        super.onUsingImage(srcFile, isLast);
        // mImageUsing decides whether a chosen image replaces the clicked image or is inserted as
        // a new one.
        switch (mImageUsing) {
            case REPLACE:
                onUpdateHtmlImg(srcFile);
                break;
            case INSERT:
                insertImage2Html(srcFile, isLast);
                break;
            default:
                break;
        }
    }

    /**
     * The insert is deferred until the page has loaded. For example, "/x/pic.png" with isLast true
     * becomes insertImage('index_files/pic.png', true).
     */
    private void insertImage2Html(final String srcFile, final boolean isLast) {
        runOnLoadingEnd(new Runnable() {
            @Override
            public void run() {
                String imgSrc = "index_files/" + FileUtil.extractFileName(srcFile);
                String js = "javascript:insertImage('%1$s', %2$s)";
                loadUrl(String.format(js, imgSrc, isLast));
            }
        });
    }


    @JavascriptInterface
    public void onKeyEnter() {
        onInsertLastImg();
    }

    private void onInsertLastImg() {
        mXwalkView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        if (isInputShowing) {
            showInput(mXwalkView);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:scrollToAdjustInput()");
            }
        }, 500);
    }


    @Override
    protected void onTodo() {
        loadUrl("javascript:WizTodo.insertOneTodo();");
    }

    /*******************************************************************************/
    /************************** javascript interface ****************************/
    /*******************************************************************************/
    @JavascriptInterface
    public String getUserAlias() {
        return WizAccountSettings.getUserAlias(mDb.getKbGuid());
    }

    /**
     * The size arrives as text and is parsed to an int. The current user's avatar, with the
     * bundled default bitmap as a fallback, is saved next to the note index file. On failure the
     * page gets an empty name.
     */
    @JavascriptInterface
    public String getUserAvatarFileName(String avatarSize) {
        int size = Integer.parseInt(avatarSize);
        String fileName;
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar_light);
            fileName =
                    WizAvatarCache.saveCurrentUserAvatarToFile(
                            this,
                            size,
                            mDocument.getEditNoteIndexFilePath(this),
                            bitmap);
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            fileName = "";
        }
        return fileName;
    }


    @JavascriptInterface
    public boolean isPersonalDocument() {
        return mDb.isPersonalKb();
    }

    @JavascriptInterface
    public String getLocalDateTime(String dt) {
        // Returns the current date and time formatted by the device's Android settings.
        return TimeUtil.getCurrentDateTimeByAndroidSetting(this);
    }

    @JavascriptInterface
    public void setDocumentModified() {
        // Lets the page mark the note modified directly.
        updateDocumentLocalChange(1);
    }

    @JavascriptInterface
    public String getCheckedImageFileName() {
        String fileName;
        try {
            // Copies the checked icon into the note's index files folder and returns its name, or
            // an empty string on failure.
            fileName = WizLocalMisc.copyCheckedIconFromAssetsToIndexFiles(this, mDocument.getEditNoteIndexFilePath(this));
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            fileName = "";
        }
        return fileName;
    }

    @JavascriptInterface
    public String getUnCheckedImageFileName() {
        String fileName;
        try {
            fileName = WizLocalMisc.copyUncheckedIconFromAssetsToIndexFiles(this, mDocument.getEditNoteIndexFilePath(this));
        } catch (Exception e) {
            Logger.printExceptionToFile(this, e);
            fileName = "";
        }
        return fileName;
    }

    @JavascriptInterface
    public void setDocumentType(String type) {
        // The document type is set directly from the page.
        mDocument.type = type;
    }

    @JavascriptInterface
    public void canInsert(boolean insert) {
        // A toast is shown only when the page reports that a checklist cannot be inserted.
        if(!insert){
            ToastUtil.showShortToastInThread(this, R.string.prompt_can_not_do_checklist);
        }
    }
    
    @JavascriptInterface
    public boolean endHtml(){
    	// Exposes the inherited endHtml flag to the page.
    	return endHtml;
    }

    @Override
    protected void onInsertText(final String text) {
        super.onInsertText(text);
        runOnLoadingEnd(new Runnable() {
            @Override
            public void run() {
                // Newlines become <br/> before escaping. For example, "a\nb" becomes
                // insertText('a<br/>b').
                String finalText = text.replaceAll("\n", "<br/>");
                loadUrl("javascript:insertText('" + escapeJsString(finalText) + "')");
            }
        });

    }

    @Override
    protected String getNoteHtmlBody() {
        return mNoteHtmlBody;
    }

    @Override
    protected String getNoteHtml() {
        return mNoteHtml;
    }

    @Override
    protected void setNoteHtml(String noteHtml) {
        mNoteHtml = noteHtml;
    }

    @Override
    protected void setNoteHtmlBody(String noteHtmlBody) {
        mNoteHtmlBody = noteHtmlBody;
    }


    /*************************** crosswalk method ****************************/
    @Override
    protected void onPause() {
        super.onPause();
        if (mXwalkView != null) {
            // Page timers are paused while the activity is hidden. onResume restarts them.
            mXwalkView.pauseTimers();
            mXwalkView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables keyboard measurement in the global layout listener.
        isListenLayoutChange = true;
        if (mXwalkView != null) {
            mXwalkView.resumeTimers();
            mXwalkView.onShow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static guard so a later new-note start is not blocked by this instance.
        mFastClick = false;
        if (mXwalkView != null)
        {
            // Revision tracking and the editor are turned off before the web view is destroyed.
            loadUrl("javascript:WizEditor.amend.off()");
            loadUrl("javascript:WizEditor.off()");
            mXwalkView.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mXwalkView != null) {
            // The web view receives the result before the superclass handles it.
            mXwalkView.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mXwalkView != null) {
            // The new intent is forwarded to the web view.
            mXwalkView.onNewIntent(intent);
        }
    }

    /*******************************************************************************/
    /************************** modify and amend ****************************/
    /*******************************************************************************/

    //开启修订
    @Override
    protected void beginAmend() {
        // Each revision action calls the page editor's amend API.
        loadUrl("javascript:WizEditor.amend.on();");
    }

    //关闭修订
    @Override
    protected void endAmend() {
        loadUrl("javascript:WizEditor.amend.off();");
    }

    //接受所有
    @Override
    protected void acceptAllAmend() {
        loadUrl("javascript:WizEditor.amend.accept();");
    }

    //拒绝所有
    @Override
    protected void refuseAllAmend() {
        loadUrl("javascript:WizEditor.amend.refuse();");
    }

}
