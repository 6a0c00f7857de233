/*
 * Edits a note's HTML in a WebView by loading the note's cached file and, once it finishes
 * loading, injecting editor scripts from the assets. There are two modes, chosen by
 * supportContentEditable. One makes the body contentEditable and inserts text and images at the
 * cursor. The other uses a script editor whose text clicks open EditTextActivity, with the edited
 * text written back through zWizEditorUpdateHtml. Page scripts call back into this activity
 * through the "WizNote" JavaScript interface to report the original body, the current body and the
 * body to save or copy. Saving is asynchronous: saveAndBack only asks the page for its HTML, and
 * the base class save runs later in onEditorSave.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.note.ui.NestedWebView;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.WizMisc;

/**
 * 网页编辑界面
 * 
 */
public class EditNoteByWebActivity extends EditNoteBaseActivity{

	/**
	 * Request code used by start, so the caller can recognise this activity's result.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();
	private WebView mWebView;
	private String mDocumentUrl = "";
	/**
	 * 用来记录正文是否为空
	 */
	private boolean mEmptyBody = false;
	private String mBodyResult = "";
	private boolean mEditingText = false;
	Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate, so these views already exist when the base
		// onCreate runs.
		setContentView(R.layout.activity_edit_web_note);
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onCreateTask(boolean createTask) {
		super.onCreateTask(createTask);
		mLoadingEnd = true;
	}
	@Override
	protected void initOnClick() {
		super.initOnClick();
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);

	}
	/**
	 * Builds the intent with the extras this screen reads: the group knowledge-base guid and the
	 * note guid.
	 */
	public static Intent getStartIntent(Context context, String kbGuid,
			String documentGuid) {
		Intent intent = new Intent(context, EditNoteByWebActivity.class);
		intent.putExtra("keyOfGroupKbGuid", kbGuid);
		intent.putExtra("keyofNoteGuid", documentGuid);
		return intent;
	}
	public static void start(Activity ctx, String kbGuid, String documentGuid){
		Intent intent = getStartIntent(ctx, kbGuid, documentGuid);
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}
	@Override
	protected void initView() {
		super.initView();
		initWebView();
		viewDocument();
	}
	private boolean supportContentEditable(){
		boolean ret = WizSystemSettings.isSDKVersion4_12(this);
		return ret;
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi", "JavascriptInterface"})
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.edit_webnote_view_note);
		// In contentEditable mode the WebView takes focus so typing goes into the page; otherwise
		// the soft keyboard is hidden, because edits go through separate dialogs.
		if (supportContentEditable()) {
			mWebView.setFocusable(true);
			mWebView.requestFocus();
		} else {
			WizSystemSettings.hideSoftInputWindow(this, getNoteTitle(),
					mWebView);
		}
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		WebViewUtil.setZoomControlGone(this, mWebView);

		// Exceptions from the zoom settings are swallowed, so setup goes on without zoom.
		try {
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
		} catch (Exception e) {
		}

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Exposes the @JavascriptInterface methods below to page scripts as window.WizNote.
		mWebView.addJavascriptInterface(this, "WizNote");

		// 支持contenteditable时注册定时回调接口
		if (supportContentEditable()) {
			((NestedWebView) mWebView).addIntervalJavascriptInterface(null);
		}

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the note's own file triggers injection, so other pages that finish loading
				// leave the editor alone.
				if (mDocumentUrl.equals(url)) {
					WizLocalMisc.injectAssetsScripts(mWebView,
							new String[] { "editor/clearBaseTag.js" },
							WizLocalMisc.mInJectEditJSId);
					// 去掉加载数据的loading
					findViewById(R.id.edit_webnote_loading).setVisibility(View.GONE);
					
					if (supportContentEditable()) {
						mWebView.loadUrl("javascript:document.body.contentEditable=true; ");
						String[] jsList = new String[] {
								"editor/insert.js", "editor/editorImage.js",
								"editor/setInterval.js" };
						WizLocalMisc
								.injectAssetsScripts(mWebView, jsList,
										WizLocalMisc.mInJectEditJSId);
					} else {
						String[] jsList = new String[] {
								"editor/insert.js", "editor/jquery.min.js",
								"editor/editor.js" };
						WizLocalMisc
								.injectAssetsScripts(mWebView, jsList,
										WizLocalMisc.mInJectEditJSId);
					}
					
					// Sends the loaded body back to onGetNoteBody as the baseline for spotting
					// later changes.
					mWebView.loadUrl("javascript:window.WizNote.onGetNoteBody(" +
							"document.body.innerHTML, " +
							"document.documentElement.innerHTML);");
					super.onPageFinished(view, url);
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is blocked, so link taps never move the WebView away from the
				// note.
				return true;
			}
		});
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back, menu and home pass through untouched; every other key counts as a local
				// change.
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_MENU
						|| keyCode == KeyEvent.KEYCODE_HOME) {
					return false;
				}
				updateDocumentLocalChange(1);
				// A multi-character key event carries a whole string; it is replayed one character
				// at a time as separate key events so the WebView receives each one.
				if ((event.getAction() == KeyEvent.ACTION_MULTIPLE)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)) {
					String s = event.getCharacters();
					if (TextUtils.isEmpty(s)) {
						return false;
					}
					for (int i = 0; i < s.length(); i++) {
						String substring = s.substring(i, i + 1);
						KeyEvent event2 = new KeyEvent(0, substring,
								event.getDeviceId(), event.getFlags());
						mWebView.onKeyDown(keyCode, event2);
					}
					return true;
				}
				return false;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});
	}
	@Override
	protected View getEditNoteView() {
		return mWebView;
	}
	
	/**
	 * Called from the page on a background thread, so UI work is posted to mHandler. A body that
	 * is empty, or that has no text once tags are stripped (for example only "<br>"), gets the
	 * empty-body script.
	 */
	@JavascriptInterface
	public void onGetNoteBody(String bodyHtml, String documentHtml)
	{
		String body = HTMLUtil.delAllHtmlTagByIds(bodyHtml, needDelTagIds);
		mOldNoteBody = body;
		mBodyResult = mOldNoteBody;
		if(TextUtils.isEmpty(body) || TextUtils.isEmpty(HTMLUtil.delAllTag(body).trim())){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					injectJavaScript();
				}
			});
		}
	}
	@JavascriptInterface
	public void finalHtml(String text)
	{
		reSaveIndex(text);
	}
	private void injectJavaScript(){
		String[] jsEmptyBody = {"editor/emptyBody.js"};
		WizLocalMisc.injectAssetsScripts(mWebView, jsEmptyBody, WizLocalMisc.mInJectEditJSId);
		// Outside contentEditable mode a clickable prompt div stands in for the empty body, and
		// mEmptyBody records this so a later empty edit can restore the prompt.
		if(!supportContentEditable()){
			WizLocalMisc.injectDiv(mWebView, "edit.div", getString(R.string.prompt_click_insert_content));
			mEmptyBody = true;
		}
	}
	@JavascriptInterface
	public void onWebBodyResult(String bodyText, String html){
		// Keeps the latest body reported by the page; getNoteContent returns it.
		mBodyResult = HTMLUtil.delAllHtmlTagByIds(bodyText,needDelTagIds);
	}
	@Override
	protected String getNoteContent(){
		return mBodyResult;
	}
	@JavascriptInterface
	public void onEditorClickText(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// mEditingText lets only one text editor open at a time; onActivityResult clears
				// it. The prompt placeholder opens as empty text.
				if (!mEditingText) {
					String s = text;
					mEditingText = true;
					if (TextUtils.equals(s, getString(R.string.prompt_click_insert_content))) {
						s = "";
					}
					EditTextActivity.startForResult(EditNoteByWebActivity.this, s, true);
				}
			}
		});
	}
	@JavascriptInterface
	public void onEditorClickImage(final String src) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onClickImage(src);
			}
		});

	}
	@Override
	protected void onClickImage(Object object) {
		// The clicked image's src is remembered so that a replacement or deletion can find the old
		// file.
		mOnClickImgSrc = (String)object;
		super.onClickImage(object);
	}
	/**
	 * 替换图片
	 * @param src
	 */
	private void onClickImg(String src)
	{
		// An empty src (from onDeleteImage) passes an empty src to the page; any other src becomes
		// a path relative to the note's index_files folder.
		String newSrc = "";
		if (TextUtils.isEmpty(src)) {
			newSrc = "";
		} else {
			newSrc = "index_files/" + FileUtil.extractFileName(src);
		}
		String js = "javascript:zWizEditorUpdateImg({'src':'%1'})".replace("%1", newSrc);
		mWebView.loadUrl(js);
		updateDocumentLocalChange(1);
		// 比较旧的src和新的src，如果不一致，删除旧的文件
		String oldName = FileUtil.extractFileName(mOnClickImgSrc);
		String newName = FileUtil.extractFileName(newSrc);
		if (!TextUtils.equals(oldName, newName)) {
			String oldPath = mOnClickImgSrc.replace("file://", "");
			if (isInNoteFolder(oldPath)) {
				FileUtil.deleteFile(oldPath);
			}
		}
	}
	/**
	 * 判断文件是否位于笔记缓存目录内
	 * @param path
	 */
	private boolean isInNoteFolder(String path) {
		try {
			// Canonical paths resolve ".." and links before comparing. The base is the folder
			// holding the cache file, and any ancestor of the file that equals the base counts; an
			// IOException or a missing parent gives false.
			File base = new File(getNoteCacheFile()).getCanonicalFile().getParentFile();
			if (base == null) {
				return false;
			}
			File file = new File(path).getCanonicalFile();
			for (File p = file.getParentFile(); p != null; p = p.getParentFile()) {
				if (p.equals(base)) {
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}
	@Override
	protected void onDeleteImage() {
		super.onDeleteImage();
		onClickImg("");
	}
	/**
	 * 编辑图片【替换图片】
	 * @param src
	 */
	private void onUpdateHtmlImg(String src)
	{
		onClickImg(src);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EditTextActivity.ACTIVITY_ID) {
			mEditingText = false;
			// 编辑文本信息
			if (resultCode == Activity.RESULT_OK) {
				String text = EditTextActivity.getText(data);
				// Backslashes and single quotes are escaped for the JavaScript string, and line
				// breaks become HTML breaks: a'b followed by a newline and c becomes a\'b<br />c.
				String html = text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "<br />").replace("\n", "<br />");
				// Clearing all text from a body that started empty puts the prompt back, so there
				// is still something to click.
				if (mEmptyBody && TextUtils.isEmpty(html)) {
					html = getString(R.string.prompt_click_insert_content);
				}
				String js = "javascript:zWizEditorUpdateHtml('%1')".replace("%1", html);
				mWebView.loadUrl(js);
				updateDocumentLocalChange(1);
			}
		}
	}

	/**
	 * 在WebView中加载笔记缓存文件
	 */
	private void viewDocument() {
		final String noteCacheFile = getNoteCacheFile();
		// The page URL is stored so that onPageFinished can recognise the note's own load.
		mDocumentUrl = "file://" + noteCacheFile;
		mWebView.loadUrl(mDocumentUrl);
	}
	@Override
	protected boolean onKeyVolume(int keyCode)
	{
		// Volume up and down page the WebView up and down.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			WebViewUtil.webViewPageUp(mWebView);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			WebViewUtil.webViewPageDown(mWebView);
			break;
		}
		return true;
	}
	@Override
	protected boolean saveAndBack() {
		// Returning false holds back the base save; the page then calls onEditorSave with its
		// HTML, and that finishes the save.
		mWebView.loadUrl("javascript:zWizEditorReset()");
		mWebView.loadUrl("javascript:window.WizNote.onEditorSave(document.body.innerHTML, document.documentElement.innerHTML);");
		return false;//表示在onEditorSave中调用父类的方法
	}
	/**
	 * 保存编辑的文档**/
	@JavascriptInterface
	public void onEditorSave(String bodyHtml, String html)
	{
		// The body is marked changed only when it differs from the baseline stored by
		// onGetNoteBody.
		mNoteText = HTMLUtil.delAllHtmlTagByIds(bodyHtml,needDelTagIds);
		if(!TextUtils.equals(mOldNoteBody,mNoteText))
		{
			updateDocumentLocalChange(1);
		}
		super.saveAndBack();
	}
	@Override
	protected void copyDocument(String destKbGuid, String destLocation) {
		// The destination values are escaped because they are placed inside single-quoted
		// JavaScript strings; the page replies through onEditorCurrentSaveDocumentAction.
		mWebView.loadUrl("javascript:window.WizNote.onEditorCurrentSaveDocumentAction(document.body.innerHTML,'"+ escapeJs(destKbGuid) +"','"+ escapeJs(destLocation) +"');");
	}
	@JavascriptInterface
	public void onEditorCurrentSaveDocumentAction(String bodyHtml, final String destKbGuid, final String destLocation){
		// Same check as onEditorSave before the base copy runs with the destination the page
		// passed back.
		mNoteText = HTMLUtil.delAllHtmlTagByIds(bodyHtml,needDelTagIds);
		if(!TextUtils.equals(mOldNoteBody,mNoteText))
		{
			updateDocumentLocalChange(1);
		}
		super.copyDocument(destKbGuid, destLocation);
	}
	@Override
	protected void onSaveDocumentAction(boolean needSaveBody, boolean needSave) throws Exception {
		super.onSaveDocumentAction(needSaveBody, needSave);
	}
	@Override
	protected void onUseingImage(String imageFile) {
		super.onUseingImage(imageFile);
		// REPLACE swaps the clicked image's file; INSERT puts the image at the cursor in
		// contentEditable mode and at the end of the body otherwise.
		switch (mImageUsing) {
		case REPLACE:
			onUpdateHtmlImg(imageFile);
			break;
		case INSERT:
			if (supportContentEditable()) {
				insertImage2Html(imageFile);
			} else {
				insertImage2HtmlBottom(imageFile);
			}
			break;
		}
	}
	/**
	 * 支持contenteditable时，在光标处插入图片
	 * @param imageFile
	 */
	private void insertImage2Html(String imageFile)
	{
		String imageSrc = "index_files/" + FileUtil.extractFileName(imageFile);
		mWebView.loadUrl("javascript:insertImage('" + imageSrc + "')");
		updateDocumentLocalChange(1);
	}
	/**
	 * 不支持contenteditable时，将图片追加到文档末尾
	 * @param imageFile
	 */
	private void insertImage2HtmlBottom(String imageFile)
	{
		String imageSrc = "index_files/" + FileUtil.extractFileName(imageFile);
		String jsContent = "javascript:"
				+ "{ var e = document.createElement('img');"
				+ " e.src='" +imageSrc+ "'; document.body.appendChild(e); }";
		mWebView.loadUrl(jsContent);
		updateDocumentLocalChange(1);
	}
	@Override
	protected void hideHeadBar() {
		super.hideHeadBar();
		ScrollView sv = (ScrollView)getEditNoteContentView();
		View v = getEditNoteHead();
		// Scrolls by the head's height so the head moves out of view while the editor stays where
		// it is.
		sv.scrollTo(sv.getScrollX(), v.getHeight());
	}
	@JavascriptInterface
	public boolean endHtml() {
		return endHtml;
	}
	@Override
	protected void onInsertText(String text) {
		super.onInsertText(text);
		mWebView.loadUrl("javascript:insertText('"+escapeJs(text)+"')");
	}
	/**
	 * 转义文本以放入JS单引号字符串
	 */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Unlike the text editor result, line breaks here stay as \r and \n escapes rather than
		// becoming HTML breaks; null input returns null.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
}
