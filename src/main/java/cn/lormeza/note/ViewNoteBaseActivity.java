/*
 * Shows one note in a WebView. On create, the activity reads the kb and note guid from its intent
 * and opens that kb's database. A background action then downloads, decrypts or unzips the note's
 * data until it is viewable, and the note file is loaded into the WebView with the view scripts
 * injected. Page script calls back into the activity through the "WizNote" bridge for image
 * clicks, edit checks, saving checked to-do html and close notices. Exit, edit, share and info
 * actions are first recorded and handed to the page to close; they run only when the page calls
 * back. A second WebView renders the same file for screen-capture sharing.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormeza.custom.CustomGlobal;
import cn.lormeza.custom.progressbar.CustomProgressBar;
import cn.lormeza.custom.webview.quickreturn.QuickReturnWithBottomBarWebViewInterface;
import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizDialogHelper.NetworkErrorAction;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.DeleteNoteCache;
import cn.lormeza.note.sdk.ShareNoteHelper;
import cn.lormeza.note.sdk.ShareNoteHelper.OnShareMenuListenter;
import cn.lormeza.note.sdk.ShareNoteHelper.onShareNote;
import cn.lormeza.note.sdk.ViewAttachmentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.sdk.WizLocalMisc.OnDeleteDocumentCompleteListener;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncThread;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizDocumentAbstractCache;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject.BizGroupUser;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDataStatus;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.db.WizDatabase.SharedDocument;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.WizMisc.WizInvalidPasswordException;
import cn.lormeza.sdk.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak", "DefaultLocale" })
abstract public class ViewNoteBaseActivity extends WizBaseMenuDrawerActivity
		implements OnShareMenuListenter {

	// The two message codes mShareHandler understands. They report whether copying the note into
	// another kb succeeded or failed.
	private static final int SHAREDOCUMENTSUCCESS = 1;
	private static final int SHAREDOCUMENTFAIL = 2;
	// Set last in onDestroy. The background load action checks it so it stops early and posts no
	// UI updates to a dead activity.
	private boolean mDestroyed = false;
	private WizDatabase mDb;

	// Every note decrypted while this screen was open. onDestroy hands each one to
	// DeleteNoteCache; being a set, adding the same object again has no effect.
	private HashSet<WizDocument> mDecryptNotes = new HashSet<WizDocument>();

	String mDocumentUrl;
	private String mDocumentGuid;
	private WebView mWebView;

	// True until the first page finishes, and set true again for reloads without animation. It
	// decides whether the snapshot overlay is used and whether cancelling a password or a network
	// failure closes the screen.
	private boolean mFirstDocument = true;

	// Picks the exit animation for the snapshot overlay in switchViewAnimation; this class only
	// ever holds RIGHT_LEFT.
	private PopUpDirection mPopUpDirection = PopUpDirection.RIGHT_LEFT;

	// Holds a picture of the old page while a new one loads, so the switch can be animated.
	private ImageView mScreenImageView;

	private Handler mScrollHandler = new Handler();

	// Keeps a second edit request from starting while one is underway. It is reset when an editor
	// returns and when a page finishes loading.
	private boolean mEditing = false;

	// Created while the activity is constructed on the main thread, so runnables posted here from
	// bridge threads run on the UI thread.
	private Handler mHandler = new Handler();

	private ViewAttachmentHelper mViewAttachmentUtil;

	// Turns share outcomes into toasts. shareDocumentToWiz can run on the download worker thread,
	// so its result goes through this UI-thread handler instead of touching views directly.
	public Handler mShareHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHAREDOCUMENTSUCCESS:
				ToastUtil.showShortToast(ViewNoteBaseActivity.this,
						R.string.prompt_success_to_share);
				break;
			case SHAREDOCUMENTFAIL:
				ToastUtil.showShortToast(ViewNoteBaseActivity.this,
						R.string.prompt_fail_to_share);
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// The app picked in the share menu. It is kept here because the share finishes only after the
	// asynchronous save and page check round trip.
	private ResolveInfo mShareedResolveInfo;

	public enum PopUpDirection {
		LEFT_RIGHT, RIGHT_LEFT, TOP_BOTTOM, BOTTOM_TOP
	}

	// True from startViewDocument until the note page finishes loading. onBeforeEditNote refuses
	// to edit while it is set.
	private boolean mLoading = false;

	// Password used to decrypt encrypted notes. It starts from the saved setting and is replaced
	// by dialog input; an empty value makes decryptData ask the user.
	private String mCertPassword = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the base drawer activity is ready before the content view
		// is built.
		init();
	}

	// The content view must come first because every later step finds views in it. initParams must
	// run before startViewDocument, which needs mDb and mDocumentGuid. onActivityResult calls init
	// again after rewriting the intent extras, which reloads a different or moved note on the same
	// screen.
	public void init() {
		initContentView();
		initScreenShot();
		initParams();
		iniWebView();
		iniShareDocumentWebView();
		startViewDocument(false);
		initActionBar();
		initWebViewTitleBar();
	}

	private WebView mShareWebView;

	private View mComment;
	private TextView mCommentCount;

	// Wires the comment button and the home button of the title bar. The comment screen is started
	// for a result, so returning from it refreshes the count in onActivityResult.
	private void initWebViewTitleBar() {
		mComment = findViewById(R.id.note_comment);
		mCommentCount = (TextView) findViewById(R.id.note_comment_count);
		mComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: network first, then a fixed user id that is refused with
				// the no-account hint, then the kb lookup.
				if (!WizMisc.isNetworkAvailable(ViewNoteBaseActivity.this)) {
					ToastUtil.showShortToast(ViewNoteBaseActivity.this,
							R.string.error_message_no_network);
				} else if (TextUtils.equals(
						WizAccountSettings.getUserId(ViewNoteBaseActivity.this),
						"anonymous@lormeza.cn")) {
					ToastUtil.showShortToast(ViewNoteBaseActivity.this,
							R.string.hint_no_account_comment);
				} else {
					String kbGuid;
					// In a personal kb the comment request uses the personal kb guid from the user
					// info rather than the database's kb guid.
					if (mDb.isPersonalKb()) {
						kbGuid = mDb.getUserInfo().personalKbGuid;
					} else {
						kbGuid = mDb.getKbGuid();
					}
					CommentActivity.startForResult(
							ViewNoteBaseActivity.this, kbGuid, mDocumentGuid);
				}
			}
		});
		findViewById(R.id.view_note_home).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Goes through the save path with FINISH rather than calling finish, so
						// checked to-do items are saved before the screen closes.
						saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.FINISH);
					}
				});

	}
	
	private void setTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.view_note_titlebar_title);
		titleView.setText(title);
	}

	// Asks the KS server for the note's comment count on a background thread and shows it on the
	// UI thread. A lookup that throws returns null, and null or zero clears the label. For
	// example, a count of 3 shows "3" and a count of 0 shows nothing.
	private void refreshCommentCount() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result != null && result > 0) {
					mCommentCount.setText(result.toString());
				} else {
					mCommentCount.setText("");
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				String userId = WizAccountSettings
						.getUserId(ViewNoteBaseActivity.this);
				String password = WizAccountSettings
						.getAccountPasswordByUserId(ViewNoteBaseActivity.this,
								userId);
				Integer commentCount = null;
				try {
					commentCount = WizKSXmlRpcServer.getKsServer(mDb)
							.getCommentCount(mDocument.guid);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return commentCount;
			}
		}.execute();
	}

	// A null list falls back to the two-extra overload. Otherwise the list is also passed under
	// DocumentList. The extra names must match the ones initParams reads.
	protected static void start(Context ctx, String kbGuid,
			String documentGuid, ArrayList<String> documentGuids,
			Class<? extends ViewNoteBaseActivity> clazz) {

		if (documentGuids == null) {
			start(ctx, kbGuid, documentGuid, clazz);
		} else {
			Intent intent = new Intent(ctx, clazz);
			intent.putExtra("KbGuid", kbGuid);
			intent.putExtra("DocumentGuid", documentGuid);
			intent.putExtra("DocumentList", documentGuids);
			ctx.startActivity(intent);
		}
	}

	protected static void start(Context ctx, String kbGuid,
			String documentGuid, Class<? extends ViewNoteBaseActivity> clazz) {
		Intent intent = new Intent(ctx, clazz);
		intent.putExtra("KbGuid", kbGuid);
		intent.putExtra("DocumentGuid", documentGuid);
		ctx.startActivity(intent);
	}


	// Reads the extras both start overloads put in the intent and opens the database for the
	// current user and that kb.
	private void initParams() {
		String userId = WizAccountSettings.getUserId(this);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String kbGuid = extras.getString("KbGuid");
		mDocumentGuid = extras.getString("DocumentGuid");
		mDb = WizDatabase.getDb(this, userId, kbGuid);
		if (!extras.containsKey("DocumentList")) {
		}
	}

	protected String getCurrentDocumentGuid() {
		return mDocumentGuid;
	}

	// Resolves the note file off the UI thread, then loads it on the UI thread. If the note is
	// editable, the raw html is cached for getDocHtml before the file is rewritten. If a later
	// step fails after the name was resolved, a toast is shown but the file still loads; only a
	// failure to resolve the name leaves the WebView unchanged.
	private void viewDocument() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String documentFile = null;
				try {
					documentFile = mDocument
							.getNoteFileName(ViewNoteBaseActivity.this);
					if (canEdit()) {
						mOriginalHtml = FileUtil
								.loadTextFromFile(documentFile);
					}

					// Edits the file on disk, so it must finish before the URL is loaded in
					// onPostExecute.
					HTMLUtil.addImgMaxWidthStyle2HtmlHeadForFile(documentFile);
				} catch (Exception e) {
					ToastUtil.showShortToastInThread(ViewNoteBaseActivity.this, e.getMessage());
					e.printStackTrace();
				}
				return documentFile;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					// Set before loadUrl because onPageStarted and onPageFinished compare the URL
					// against it.
					mDocumentUrl = "file://" + result;
					mWebView.loadUrl(mDocumentUrl);
				}
			}

		}.execute();
	}

	private QuickReturnWithBottomBarWebViewInterface mQuickReturnWebView;

	// Scale read once at setup. getBodyPaddingBottom divides by this fixed value, while
	// getBodyPaddingTop uses the current scale.
	private float mWebViewScale;

	@SuppressLint("NewApi")
	private void iniWebView() {
		// The wrapper view owns the real WebView and the title bar given to setHeadBar. mWebView
		// is the inner content WebView it returns.
		mQuickReturnWebView = (QuickReturnWithBottomBarWebViewInterface) findViewById(R.id.webViewDocument);
		mQuickReturnWebView.setHeadBar(findViewById(R.id.view_note_titlebar), null, null, null);
		mWebView = mQuickReturnWebView.getContentWebView();

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		// Single-column layout applies only when the auto-adapt setting is on.
		if (WizSystemSettings.isAutoAdaptsScreen(this)) {
			webSettings
					.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		}
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		mWebViewScale = mWebView.getScale();

		WebViewUtil.setZoomControlGone(this, mWebView);

		// This subclass hook runs before the bridge and clients are set. Any WebViewClient or
		// WebChromeClient the subclass sets here is replaced by the ones set just below.
		initWebView(mQuickReturnWebView);
		mWebView.addJavascriptInterface(this, "WizNote");
		mWebView.setWebViewClient(new WebViewClient() {

			@SuppressLint("DefaultLocale")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isHandleHyperLink = false;
				if (HTMLUtil.isHyperLink(url, mDocumentUrl)) {
					if (url.indexOf("wiz:open_document") >= 0) {
						openDocument(url);
					} else if (url.indexOf("wiz:open_attachment") >= 0) {
						openAttachment(url);
					} else {
						WizLocalMisc.openUrlByBrowser(
								ViewNoteBaseActivity.this, url);
					}
					isHandleHyperLink = true;
				} else {
					isHandleHyperLink = super.shouldOverrideUrlLoading(view,
							url);
				}
				return isHandleHyperLink;

			}

			// The whole URL is lower-cased before keyValueList2Map parses it with "?&" and '=', so
			// the guid and kb guid handed on are lower-case too. A missing guid does nothing,
			// while a missing kbguid is passed on as null.
			public void openDocument(String url) {
				HashMap<String, String> keyValueMap = WizMisc
						.keyValueList2Map(url.toLowerCase(), "?&", '=');
				String guid = keyValueMap.get("guid");
				String kbGuid = keyValueMap
						.get("kbguid");
				if (!TextUtils.isEmpty(guid)) {
					WizLocalMisc.startViewNoteActivity(
							ViewNoteBaseActivity.this, kbGuid, guid);
				}
			}

			public void openAttachment(String url) {
				// The attachment helper is created on first use. The attachment is looked up by
				// the lower-cased guid from the link.
				if (mViewAttachmentUtil == null) {
					initViewAttachmentUtil();
				}
				HashMap<String, String> keyValueMap = WizMisc
						.keyValueList2Map(url.toLowerCase(), "?&", '=');
				String guid = keyValueMap.get("guid");
				WizAttachment attachment = mDb.getAttachmentByGuid(guid);
				mViewAttachmentUtil.startViewAttachment(attachment);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// When the note URL loads again after the first load, the current WebView picture
				// is copied into the overlay before the new content paints. switchViewAnimation
				// later slides that picture away.
				if (url.equals(mDocumentUrl) && !mFirstDocument) {
					refreshImage(view);
					mScreenImageView.setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the note's own page counts. The order is: render markdown or MathJax,
				// inject the view scripts, hide loading, animate the overlay, clear the loading
				// and editing flags, add bottom padding, and restore the saved scroll position.
				if (url.equals(mDocumentUrl)) {
					renderNotes();
					// Among these injected scripts is the one whose
					// WizTodoReadChecked.onDocumentClose is called by
					// saveCurrentDocumentBeforeNextAction. The shared id lets dispatchEdit skip
					// these tags.
					WizLocalMisc
							.injectAssetsScripts(
									mWebView,
									new String[] { "view/tagCheck.js",
											"view/clickimage.js",
											"view/scroll.js",
											"editor/clearBaseTag.js",
											"view/setViewInterval.js",
											"view/inputBox.js",
											"view/wiztodo_read_checked.js" },
									WizLocalMisc.mInJectViewJSId);

					showLoading(false);
					switchViewAnimation(view);
					mLoading = false;
					mEditing = false;
					if (mQuickReturnWebView.isPaddingBottom()) {
						setBottomPadding();
					}
					// Restores the unscaled scroll position that onPause stored on the document.
					mQuickReturnWebView.setOriginalPosition(
							mDocument.readProgressX, mDocument.readProgressY);
				}
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(
					ConsoleMessage consoleMessage) {
				return super.onConsoleMessage(consoleMessage);
			}

			public void onReceivedTouchIconUrl(WebView view, String url,
					boolean precomposed) {
				super.onReceivedTouchIconUrl(view, url, precomposed);
			}

			// Page load progress goes to setLoadingProgress. There it is mapped according to the
			// current phase; once onEnd sets PROGRESS_LOAD, a page at 0 to 100 fills the last part
			// of the bar.
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setLoadingProgress(newProgress);
			}
		});

	}

	// Injects a style element whose body padding-bottom is the page's computed padding plus the
	// value getBodyPaddingBottom returns through the bridge. Each call appends another style
	// element with the id bottom_padding_css.
	private void setBottomPadding() {
		StringBuilder str = new StringBuilder();
		str.append("javascript:{var headNode = document.getElementsByTagName('head')[0];");
		str.append("var styleNode = document.createElement('style'); ");
		str.append("headNode.appendChild(styleNode);");
		str.append("styleNode.id='bottom_padding_css';");
		str.append("styleNode.type='text/css';");
		str.append("var currentPaddingBottom = parseInt(window.getComputedStyle(document.querySelector('body')).paddingBottom);");
		str.append("var finalPaddingBottom = window.WizNote.getBodyPaddingBottom(currentPaddingBottom);");
		str.append("var cssContent = document.createTextNode('body{ padding-bottom: ' + finalPaddingBottom + 'px}');");
		str.append("styleNode.appendChild(cssContent);}");
		mWebView.loadUrl(str.toString());
		
	}

	// Converts the title bar height from screen pixels to page pixels by dividing by the current
	// scale, then adds it to the page's padding. For example, padding 8 with a 96 px bar at scale
	// 2.0 gives 8 + 48 = 56. The cast drops any fraction.
	@JavascriptInterface
	public int getBodyPaddingTop(int currentBodyPaddingTop) {
		return (int) (currentBodyPaddingTop + mQuickReturnWebView
				.getTitleHeight() / mWebView.getScale());
	}

	// Same sum as getBodyPaddingTop but divides by the scale captured in iniWebView, so later
	// zooming does not change it.
	@JavascriptInterface
	public int getBodyPaddingBottom(int currentBodyPaddingBottom) {
		return (int) (currentBodyPaddingBottom + mQuickReturnWebView
				.getTitleHeight() / mWebViewScale);
	}

	// Creates the helper only once, bound to this database's user and kb.
	private void initViewAttachmentUtil() {
		if (mViewAttachmentUtil == null) {
			mViewAttachmentUtil = new ViewAttachmentHelper(this,
					mDb.getUserId(), mDb.getKbGuid());
		}
	}

	// Takes the text from the last dot of the lower-cased title up to the first space after it.
	// For example, "Plan.MD (copy)" gives ".md", "readme" gives "" and a null title gives "". It
	// never returns null.
	@SuppressLint("DefaultLocale")
	private String getNoteFileExt() {
		String ext;
		String title = mDocument.title;
		if (title == null) {
			ext = "";
		} else {
			title = title.toLowerCase();
			int index = title.lastIndexOf('.');
			if (-1 == index) {
				ext = "";
			} else {
				ext = title.substring(index);
				index = ext.indexOf(' ');
				if (-1 != index) {
					ext = ext.substring(0, index);
				}
			}
		}
		return ext;
	}

	// Only .md and .mj titles get extra rendering; any other extension leaves the page as loaded.
	private void renderNotes() {
		String ext = getNoteFileExt();
		if (ext != null) {
			if (ext.equals(".md")) {
				renderMarkdown();
			} else if (ext.equals(".mj")) {
				renderMathjax();
			}
		}
	}

	// Markdown is styled and rendered by assets injected into the loaded page. The CSS and JS ids
	// are the ones dispatchEdit tells the page to skip.
	private void renderMarkdown() {
		WizLocalMisc.injectAssetsCSS(this.mWebView,
				new String[] { "markdown/github2.css" },
				WizLocalMisc.mInJectMarkDownCSSId);
		WizLocalMisc.injectAssetsScripts(
				this.mWebView,
				new String[] { "markdown/marked.js",
						"markdown/highlight.pack.js",
						"markdown/jquery.min.js",
						"markdown/wiznote-markdown-inject.js" },
				WizLocalMisc.mInJectMarkDownJSId);
	}

	// The MathJax script comes from a remote address rather than the app's assets, so rendering
	// .mj notes needs network access.
	private void renderMathjax() {
		WizLocalMisc
				.injectScripts(
						this.mWebView,
						new String[] { "http://cdn.mathjax.org/mathjax/latest/MathJax.js?config=TeX-AMS-MML_HTMLorMML" },
						WizLocalMisc.mInJectMathJaxJSId);
	}

	// Resets the overlay, then builds the WebView's drawing cache and makes a bitmap from it
	// before the cache is turned off again.
	private void refreshImage(View view) {
		initScreenShot();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap srcBmp = view.getDrawingCache();
		Bitmap destBmp = Bitmap.createBitmap(srcBmp);
		mScreenImageView.setImageBitmap(destBmp);
		view.setDrawingCacheEnabled(false);
	}

	private WizDocument mDocument;

	// Finds the overlay once and leaves it empty and hidden, so a stale picture is never shown on
	// a first load.
	@SuppressLint("NewApi")
	private void initScreenShot() {
		if (mScreenImageView == null) {
			mScreenImageView = (ImageView) findViewById(R.id.viewDocumentScreenShot);
		}
		mScreenImageView.setImageDrawable(null);
		mScreenImageView.setVisibility(View.GONE);
	}

	// The first finished load only clears mFirstDocument. Later loads hide the overlay and give it
	// an exit animation picked by mPopUpDirection.
	@SuppressLint("NewApi")
	private void switchViewAnimation(View view) {
		if (mFirstDocument) {
			mFirstDocument = false;
		} else {
			mScreenImageView.setVisibility(View.GONE);
			Animation translateOut = null;
			switch (mPopUpDirection) {
			case LEFT_RIGHT:
				translateOut = AnimationUtils.loadAnimation(this,
						R.anim.flipper_right_out);
				break;
			case RIGHT_LEFT:
				translateOut = AnimationUtils.loadAnimation(this,
						R.anim.flipper_left_out);
				break;
			case TOP_BOTTOM:
				translateOut = AnimationUtils.loadAnimation(this,
						R.anim.flipper_top_out);
				break;
			case BOTTOM_TOP:
				translateOut = AnimationUtils.loadAnimation(this,
						R.anim.flipper_bottom_out);
				break;

			default:
				break;
			}
			translateOut.setDetachWallpaper(true);
			mScreenImageView.setAnimation(translateOut);
		}
	}

	// Touches are only recorded here; every event is still passed to super, so nothing is
	// consumed.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dispatchTouchEventDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			dispatchTouchEventMove(event);
			break;
		case MotionEvent.ACTION_UP:
			dispatchTouchEventUp(event);
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private MotionEvent mStartEvent;
	private MotionEvent mOldEvent;

	// Copies are taken with obtain because the framework may reuse the passed event after
	// dispatch.
	@SuppressLint("Recycle")
	private void dispatchTouchEventDown(MotionEvent event) {
		mStartEvent = MotionEvent.obtain(event);
		mOldEvent = MotionEvent.obtain(event);
	}

	private void dispatchTouchEventMove(MotionEvent event) {
		if (mOldEvent != null) {
			// Moves closer than 5 in raw Y to the previous recorded event are skipped.
			if (CustomGlobal.skipCurrentMotionEventByRawY(mOldEvent, event, 5)) {
				return;
			}
			switch (CustomGlobal.getGesttureNormalDirection(mOldEvent, event)) {
			default:
				break;
			}
		}

	}

	private void dispatchTouchEventUp(MotionEvent event) {
		if (mStartEvent == null) {
			return;
		}

	}

	// Called from page script with the horizontal offset. At zero or less, the screen is closed on
	// the UI thread through mScrollHandler. This path calls finish directly and does not go
	// through the save path.
	@JavascriptInterface
	public void scrollLeft(float left) {
		if (left <= 0) {
			mScrollHandler.post(new Runnable() {
				@Override
				public void run() {
					ViewNoteBaseActivity.this.finish();
				}
			});
		}
	}

	@JavascriptInterface
	public void scrollRight(float left, float clientWidth, float scrollWidth) {
	}

	// The page sends all image paths as one string joined by '*'; it is split before the image
	// browser opens.
	@JavascriptInterface
	public void onClickImg(String src, String paths) {
		ArrayList<String> imgs = WizMisc.string2ArrayList(paths, '*');
		showImageByTool(src, imgs);

	}

	private void showImageByTool(String src, ArrayList<String> paths) {
		if (src.indexOf("file://") == 0) {
			src = src.replace("file://", "");
		}

		if (FileUtil.fileExists(src) && FileUtil.isImageFile(src)) {
			if (ImageUtil.filterImageByMinLength(this, src, 100)) {
				ArrayList<String> localPath = new ArrayList<String>();
				for (String i : paths) {
					if (!TextUtils.isEmpty(i)) {
						i = i.replace("file://", "");
						if (!TextUtils.isEmpty(i) && !localPath.contains(i)
								&& FileUtil.fileExists(i)
								&& FileUtil.isImageFile(i)) {
							localPath.add(i);
						}
					}
				}

				ImageBrowserActivity.startActivity(this, src, localPath);
			}
		} else {
			ToastUtil.showShortToast(this,
					R.string.prompt_unable_to_view_image);
		}
	}

	// Sets up a second WebView used only to render the note for screen-capture sharing. It always
	// uses single-column layout and shares the WizNote bridge, but every link goes to the browser
	// with no wiz: routing.
	@SuppressLint("NewApi")
	private void iniShareDocumentWebView() {
		mShareWebView = (WebView) findViewById(R.id.webViewDocument2ShareNote);

		WebSettings webSettings = mShareWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings
				.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// A failure to enable zoom here is ignored, so setup continues.
		try {
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);

		} catch (Exception e) {

		}
		WebViewUtil.setZoomControlGone(this, mShareWebView);
		mShareWebView.addJavascriptInterface(this, "WizNote");
		mShareWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isHandleHyperLink = false;
				if (HTMLUtil.isHyperLink(url, mDocumentUrl)) {
					WizLocalMisc.openUrlByBrowser(ViewNoteBaseActivity.this,
							url);
					isHandleHyperLink = true;
				} else {
					isHandleHyperLink = super.shouldOverrideUrlLoading(view,
							url);
				}
				return isHandleHyperLink;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Once the note has rendered in the share WebView, a logo image may be appended
				// whose script also calls window.WizNote.onLoadFinished. Otherwise onLoadFinished
				// is called directly. Both paths end in the delayed capture.
				if (url.equals(mDocumentUrl)) {
					renderNotes();
					if (ShareNoteHelper.addWizLog(ViewNoteBaseActivity.this,
							mDb.getUserId(), mShareedResolveInfo)) {
						view.loadUrl("javascript:var e = document.createElement('img'); e.src = 'file:///android_asset/view/share_note_logo.png'; document.body.appendChild(e); e.addEventListener('DOMSubtreeModified', window.WizNote.onLoadFinished(), true);");
					} else {
						onLoadFinished();
					}
				}
			}
		});
	}

	// Shows a loading indicator, remembers the target app and goes through the save path. The
	// chain continues: page closes, checkBodyAndImage runs, onCheckBodyAndImage is called, and
	// ShareNoteHelper picks text or screen capture.
	@Override
	public void onClickShareMenu(ResolveInfo resolveInfo) {
		WizLoading.showLoading(this, R.string.prompt_processing);

		mShareedResolveInfo = resolveInfo;
		saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.SHARE_TO_OTHER_APP);
	}

	// Called from page script on a bridge thread with the note's body text and whether it has
	// images, and moved to the UI thread. The screen-capture choice loads the note into the share
	// WebView, whose onPageFinished goes on from there. The text choice shares at once and
	// dismisses the loading indicator.
	@JavascriptInterface
	public void onCheckBodyAndImage(final String body, final boolean imgExists) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ShareNoteHelper.onBeforeShare(ViewNoteBaseActivity.this, mDocument.title, body,
						imgExists,  mShareedResolveInfo, new onShareNote() {

							@Override
							public void onShareForScreenCapture(String subject) {
								mShareWebView.loadUrl(mDocumentUrl);
							}

							@Override
							public void onShareForText(String subject,
									String text) {
								ShareNoteHelper.onShareDocumentForText(ViewNoteBaseActivity.this, subject,
										text, mShareedResolveInfo);
								onAfterShareNote();
							}
						});
			}
		});
	}

	// Dismisses the indicator shown in onClickShareMenu; it is reached at the end of both share
	// paths.
	private void onAfterShareNote() {
		WizLoading.dismissLoading();
	}

	// Waits five seconds on the UI thread so the share WebView can finish painting. It then
	// captures that WebView to an image file, sends it to the picked app and ends the loading
	// indicator.
	@JavascriptInterface
	public void onLoadFinished() {
		this.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String bmp = ImageUtil.onCutoutWebViewAndSaveImage(
						ViewNoteBaseActivity.this, mShareWebView);
				ShareNoteHelper.onShareDocumentForImage(ViewNoteBaseActivity.this, mDocument.title,
						bmp, mShareedResolveInfo);
				onAfterShareNote();
			}
		}, 5000);

	}

	// Keyed by the menu item's string resource id. Always returns true, even for ids not listed.
	protected boolean onOptionsItemSelected(int resId) {

		switch (resId) {
		case R.string.add_to_destop:
			WizLocalMisc
					.addDocument2Desktop(this, mDocument, mDb.getKbGuid());
			break;

		case R.string.action_del_document:
			WizLocalMisc.deleteDocument(this, mDocument, mDb,
					new OnDeleteDocumentCompleteListener() {
						@Override
						public void onDeleteDocumentComplete() {
							ViewNoteBaseActivity.this.finish();
						}
					});
			break;
		case R.string.action_document_info:
			WizDataStatus status = null;
			String userId = WizAccountSettings.getUserId(this);
			try {
				// If reading the status throws, status stays null and the toast below is shown,
				// the same as for a note not yet downloaded.
				status = mDocument.getDocumentStatus(this, userId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The info screen opens only for fully viewable data. It still goes through the save
			// path first.
			if (WizDataStatus.VIEWDATA != status) {
				ToastUtil.showShortToast(this,
						R.string.prompt_view_note_after_download);
			} else {
				saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.DOCUMENT_INFO);
			}
			break;
		case R.string.action_edit_note:
			onBeforeEditNote();
			break;

		case R.string.action_view_attachments:
			AttachmentListActivity.startForResult(this, mDb.getKbGuid(),
					mDocument.guid);
			break;

		case R.string.action_share_to_wiz_group:
			saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.SHARE_TO_WIZ_GROUP);
			break;
		case R.string.action_share_note2friend_by_email:
			saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.SHARE_NOTE_BY_EMAIL);
			break;
		default:
			break;

		}

		return true;
	}

	// Editing starts only when no load is running, a note is present and showTipIfUneditable
	// allows it. mEditing stops a second request until the editor returns or the page reloads.
	private void onBeforeEditNote() {
		if (!mLoading && mDocument != null && !showTipIfUneditable()) {
			if (!mEditing) {
				mEditing = true;
				saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.EDIT);
			}
		}
	}

	// With the SDK-version-4 setting, the editor opens at once. Otherwise the page script is asked
	// for its body's child tag names, skipping the ids of the injected view, markdown and MathJax
	// tags joined by ';'. The page answers through onReceiveTagsNameAndBody.
	private void dispatchEdit() {
		if (WizSystemSettings.isSDKVersion4(ViewNoteBaseActivity.this)) {
			editNoteAction();
		} else {
			HashSet<String> skipTagsId = new HashSet<String>();
			skipTagsId.add(WizLocalMisc.mInJectViewJSId);
			skipTagsId.add(WizLocalMisc.mInJectMarkDownJSId);
			skipTagsId.add(WizLocalMisc.mInJectMarkDownCSSId);
			skipTagsId.add(WizLocalMisc.mInJectMathJaxJSId);
			mWebView.loadUrl("javascript:getBodyChildrenTagName('"
					+ WizMisc.hashSet2String(skipTagsId, ';') + "')");
		}
	}

	// Returns true and shows a toast when the note cannot be edited. Special note types are
	// checked first, then the database permission; it returns false only when both checks pass.
	private boolean showTipIfUneditable() {
		String sorry = null;
		int tips = -1;
		boolean flag = true;
		String userId = WizAccountSettings.getUserId(this);

		switch (mDocument.getDocumentEditType(this, userId)) {
		case UNEDITABLE_ENCRYPTED_DOCUMENT:
			tips = R.string.note_type_encrypt;
			break;
		case UNEDITABLE_GRID_DIARY:
			tips = R.string.note_type_grid_diary;
			break;
		case UNEDITABLE_TO_DO_LIST_PC_ONLY:
			tips = R.string.note_type_todolist;
			break;
		default:
			break;

		}
		if (-1 != tips) {
			sorry = getString(tips);
			// The note type's name is formatted into the general cannot-edit message.
			sorry = getString(R.string.prompt_can_not_edit_note, sorry);
			ToastUtil.showShortToast(this, sorry);
		} else {
			if (!mDb.canEditCurrentDocument(mDocument.guid)) {
				ToastUtil.showShortToastFormatWithStrResIds(this, R.string.no_permission,
						R.string.edit_note);
			} else {
				flag = false;
			}
		}
		return flag;
	}

	// A null or empty tag list counts as simple. Otherwise every comma-separated, lower-cased tag
	// must be in the allowed set. For example, "P,B,img" is simple and "p,table" is not.
	@SuppressLint("DefaultLocale")
	private boolean isSimpleTags(String tagNames) {
		boolean simple = true;
		if (!TextUtils.isEmpty(tagNames)) {
			HashSet<String> tags = WizMisc.string2HashSet(
					tagNames.toLowerCase(), ',');
			HashSet<String> limits = new HashSet<String>();
			limits.add("b");
			limits.add("i");
			limits.add("tt");
			limits.add("sup");
			limits.add("sub");
			limits.add("u");
			limits.add("strike");
			limits.add("a");
			limits.add("img");
			limits.add("font");
			limits.add("br");
			limits.add("p");
			limits.add("blockquote");
			limits.add("div");
			for (String i : tags) {
				if (!TextUtils.isEmpty(i)) {
					if (!limits.contains(i)) {
						simple = false;
						break;
					}
				}
			}
		}
		return simple;
	}

	// Called from page script with the body's tag names and html. A note counts as simple when its
	// html is under 10240 characters, uses only simple tags and has no background-color:, style=
	// or class= text. A simple note opens the plain editor; any other opens the rich editor. The
	// lower-casing only affects this check.
	@JavascriptInterface
	@SuppressLint("DefaultLocale")
	public void onReceiveTagsNameAndBody(String tagNames, String html) {
		if (TextUtils.isEmpty(html)) {
			html = "";
		}
		boolean shortNote = false;
		if (html.length() < 10240 && isSimpleTags(tagNames)) {
			html = html.toLowerCase();
			if (html.indexOf("background-color:") < 0
					&& html.indexOf("style=") < 0 && html.indexOf("class=") < 0) {
				shortNote = true;
			}
		}
		// shortNote is assigned more than once, so its value is copied into a variable the
		// Runnable can capture.
		boolean simpleNote = shortNote;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onEditNote(simpleNote);
			}
		});
	}

	// Chooses the plain editor for simple notes and the rich editor for all others.
	private void onEditNote(boolean simpleNote) {
		if (simpleNote) {
			EditNoteActivity.startForResult(this, mDb.getKbGuid(),
					mDocument.guid);
		} else {
			editNoteAction();
		}
	}

	// The SDK-version-4 setting picks the content-view editor; otherwise the web-based editor
	// opens.
	public void editNoteAction() {
		if (WizSystemSettings.isSDKVersion4(this)) {
			EditNoteByContentViewActivity.start(ViewNoteBaseActivity.this,
					mDb.getKbGuid(), mDocument.guid);
		} else {
			EditNoteByWebActivity.start(ViewNoteBaseActivity.this,
					mDb.getKbGuid(), mDocument.guid);
		}
	}

	// Called from page script with cleaned html. Non-empty html is written as UTF-8 to the note's
	// edit file on a worker thread, and the editor then opens on the UI thread whether the write
	// succeeded or threw. Empty html opens the editor at once without writing.
	@JavascriptInterface
	public void clearBaseTags(final String html) {
		if (!TextUtils.isEmpty(html)) {
			WizAsyncAction.startAsyncAction(null, new WizAction() {

				@Override
				public void onStatus(Object actionData, String status,
						int progress, int pos, Object data) {

				}

				@Override
				public void onException(Object actionData, Exception e) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							editNoteAction();
						}
					});
				}

				@Override
				public void onEnd(Object actionData, Object result) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							editNoteAction();
						}
					});

				}

				@Override
				public Object work(WizAsyncActionThread thread, Object actionData)
						throws Exception {
					String file = mDocument
							.getEditNoteFileName(ViewNoteBaseActivity.this);
					FileUtil.saveTextToFile(file, html, "UTF-8");
					return null;
				}

				@Override
				public void onBegin(Object actionData) {

				}
			});
		} else {
			editNoteAction();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the save path and is consumed, so the screen closes only after the
		// page answers. The volume keys page the note up and down, and other keys go to super.
		boolean isHandled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			saveCurrentDocumentBeforeNextAction(ViewNoteNextAction.FINISH);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			WebViewUtil.webViewPageUp(mWebView);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			WebViewUtil.webViewPageDown(mWebView);
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result from any of the three editors clears mEditing. RESULT_OK reloads the note from
		// the database without the slide animation. RESULT_RESET_ALL rewrites the intent extras
		// and runs init again for the kb and note the editor returns.
		if (requestCode == EditNoteActivity.ACTIVITY_ID
				|| requestCode == EditNoteByWebActivity.ACTIVITY_ID
				|| requestCode == EditNoteByContentViewActivity.ACTIVITY_ID) {
			mEditing = false;
			if (resultCode == RESULT_OK) {
				mDocument = mDb.getDocumentByGuid(mDocumentGuid);
				if (mDocument != null) {
					setTitle(mDocument.title);
					reStartViewDocumentNoAnimation();
				}
			} else if (resultCode == EditNoteBaseActivity.RESULT_RESET_ALL) {
				getIntent().putExtra("KbGuid",
						EditNoteBaseActivity.getKbGuidFromIntent(data));
				getIntent().putExtra("DocumentGuid",
						EditNoteBaseActivity.getDocumentGuidFromIntent(data));
				init();
			}
		} else if (requestCode == ViewNoteInfoActivity.ACTIVITY_ID) {
			// The info screen answers RESULT_OK with the note's kb and guid, for a new title as for a move.
			if (resultCode == RESULT_OK) {
				getIntent()
						.putExtra("KbGuid",
								ViewNoteInfoActivity.getKbGuidFromIntent(data));
				getIntent()
						.putExtra(
								"DocumentGuid",
								ViewNoteInfoActivity
										.getDocumentGuidFromIntent(data));
				init();
			}
		} else if (requestCode == AttachmentListActivity.ACTIVITY_ID) {
			// A changed attachment list can change which menu entries apply, so the menu is
			// rebuilt.
			if (resultCode == RESULT_OK) {
				supportInvalidateOptionsMenu();
			}
		} else if (requestCode == SelectGroupLocationActivity.ACTIVITY_ID) {
			if (resultCode == RESULT_OK) {
				final String kbGuid = SelectGroupLocationActivity
						.getKbGuidFromIntent(data);
				final String location = SelectGroupLocationActivity
						.getLocationFromIntent(data);
				prepareForShare(kbGuid, location);
			}
		} else if (requestCode == CommentActivity.ACTIVITY_ID) {
			// The count is refreshed whatever the comment screen returns.
			refreshCommentCount();
		}

	}

	// Shares into the kb and folder picked in SelectGroupLocationActivity. If some attachment
	// still needs downloading, the user is asked once: OK downloads the attachments and shares
	// with them, and cancel shares without copying attachments. With nothing left to download, the
	// note is shared with its attachments at once. A failure while checking reports a share
	// failure.
	private void prepareForShare(final String kbGuid, final String location) {
		ArrayList<WizAttachment> attachments = mDb
				.getDocumentAttachments(mDocument.guid);
		String userId = WizAccountSettings
				.getUserId(ViewNoteBaseActivity.this);
		boolean isExistUnloadAtt = false;
		try {
			for (WizAttachment att : attachments) {
				if (WizDataStatus.DOWNLOADDATA == att.getAttachmentStatus(
						ViewNoteBaseActivity.this, userId)) {
					WizDialogHelper
							.showTwoBtnDialog(
									this,
									R.string.app_name,
									getString(R.string.prompt_if_download_unload_attachments_before_share),
									R.string.ok,
									new WizDialogHelper.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											shareDocumentWithUnloadAttachments(
													kbGuid, location);
										}
									},
									R.string.cancel,
									new WizDialogHelper.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											shareDocumentToWiz(kbGuid,
													location, false);
										}
									});
					isExistUnloadAtt = true;
					break;
				}
			}
			if (!isExistUnloadAtt) {
				shareDocumentToWiz(kbGuid, location, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			mShareHandler.sendEmptyMessage(SHAREDOCUMENTFAIL);
		}
	}

	// A personal target kb gets the note under "/My Notes/"; a group kb gets it under a folder
	// named after the user id, for example "/u1/" for user "u1". A new guid is made for the copy.
	// The outcome goes through mShareHandler because this can run on the download worker thread.
	private void shareDocumentToWiz(String destKbGuid, String location,
			boolean isCopyAttachments) {
		String userId = WizAccountSettings
				.getUserId(ViewNoteBaseActivity.this);
		WizDatabase db = WizDatabase.getDb(ViewNoteBaseActivity.this, userId,
				destKbGuid);
		String destDir = "";

		if (db.isPersonalKb()) {
			destDir = "/My Notes/";
		} else {
			destDir = "/" + userId + "/";
		}
		SharedDocument destData = new SharedDocument(destKbGuid,
				WizMisc.genGUID(), location, destDir);
		try {
			mDb.shareDocument2Wiz(mDocument.guid, destData, isCopyAttachments);
			Message msg = new Message();
			msg.what = SHAREDOCUMENTSUCCESS;
			mShareHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = SHAREDOCUMENTFAIL;
			mShareHandler.sendMessage(msg);
		}
	}

	// Re-reads the attachment list and downloads the ones still missing before sharing.
	private void shareDocumentWithUnloadAttachments(String kbGuid,
			String location) {
		ArrayList<WizAttachment> attachments = mDb
				.getDocumentAttachments(mDocument.guid);
		downLoadAttachments(attachments, kbGuid, location);
	}

	private void downLoadAttachments(
			final ArrayList<WizAttachment> attachments, final String kbGuid,
			final String location) {
		// The token is fetched once, only when the first attachment needing download is met. The
		// first failed download reports a share failure and stops without sharing. When every
		// download succeeds, the note is shared with attachments copied.
		WizAsyncAction.startAsyncAction(null, new WizAction() {
			@Override
			public Object work(WizAsyncActionThread thread, Object actionData)
					throws Exception {
				String userId = WizAccountSettings
						.getUserId(ViewNoteBaseActivity.this);
				String password = WizAccountSettings
						.getAccountPasswordByUserId(ViewNoteBaseActivity.this,
								userId);
				String token = "";
				for (WizAttachment att : attachments) {
					if (WizDataStatus.DOWNLOADDATA == att.getAttachmentStatus(
							ViewNoteBaseActivity.this, userId)) {
						if (TextUtils.isEmpty(token)) {
							token = WizASXmlRpcServer.getInstance().getToken();
						}
						try {
							WizLocalMisc.downloadAttacumentData(
									ViewNoteBaseActivity.this, mDb, att, token,
									thread);
						} catch (Exception e) {
							e.printStackTrace();
							mShareHandler.sendEmptyMessage(SHAREDOCUMENTFAIL);
							return false;
						}
					}
				}
				shareDocumentToWiz(kbGuid, location, true);
				return true;
			}

			@Override
			public void onStatus(Object actionData, String status,
					int progress, int pos, Object data) {

			}

			@Override
			public void onException(Object actionData, Exception e) {

			}

			@Override
			public void onEnd(Object actionData, Object result) {

			}

			@Override
			public void onBegin(Object actionData) {
				ToastUtil.showShortToast(ViewNoteBaseActivity.this,
						R.string.prompt_downloading_attachments);
			}
		});
	}

	// Marks the load as a first one so no overlay or slide animation is shown. It forces an unzip
	// even if the data is already viewable, so edited content is read again.
	private void reStartViewDocumentNoAnimation() {
		mFirstDocument = true;
		startViewDocument(true);
	}

	// Runs on the UI thread. It re-reads the note, rebuilds the menu and, if the note exists,
	// shows the loading bar, starts the progress timer and runs the fetch in a background action.
	// If the note is missing, nothing more happens and mLoading stays true.
	@SuppressLint({ "NewApi", "DefaultLocale" })
	void startViewDocument(boolean forceUpdate) {
		mLoading = true;
		mDocument = mDb.getDocumentByGuid(mDocumentGuid);
		supportInvalidateOptionsMenu();
		if (mDocument != null) {
			showLoading(true);
            setTitle(mDocument.title);
			mCertPassword = WizAccountSettings.getCertPassword();
			final String userId = WizAccountSettings
					.getUserId(ViewNoteBaseActivity.this);
			final String password = WizAccountSettings
					.getAccountPasswordByUserId(ViewNoteBaseActivity.this,
							userId);
            startRefreshLoadingTimer();
			WizAsyncAction.startAsyncAction(null, new WizAction() {

				// Codes passed as the progress argument of sendStatusMessage from the worker.
				// onStatus decodes them on the UI thread.
				final int STATUS_SHOW_POPUP_WINDOW = 1;
				final int STATUS_HIDE_POPUP_WINDOW = 2;
				final int STATUS_SET_STATUS_TEXT = 3;
				final int STATUS_SET_PROGRESS = 4;
				final int STATUS_ENTER_CERT_PASSWORD = 5;
				final int STATUS_INVALID_PASSWORD = 11;

				// For STATUS_SET_PROGRESS the download percent arrives in pos. For
				// STATUS_ENTER_CERT_PASSWORD, status holds the certificate hint and data holds the
				// worker thread waiting in decryptData.
				@Override
				public void onStatus(Object actionData, String status,
						int progress, int pos, Object data) {
					if (mDestroyed) {
						return;
					}
					if (STATUS_SHOW_POPUP_WINDOW == progress) {
						showStatus();
					} else if (STATUS_HIDE_POPUP_WINDOW == progress) {
						hideStatus();
					} else if (STATUS_SET_STATUS_TEXT == progress) {
						setStatusText(status);
					} else if (STATUS_SET_PROGRESS == progress) {
						String text = getString(R.string.downloading_note) + " ("
								+ pos + "%)";
						setStatusText(text);
					} else if (STATUS_ENTER_CERT_PASSWORD == progress) {
						View view = LayoutInflater.from(
								ViewNoteBaseActivity.this).inflate(
								R.layout.dialog_query_cert_password, null);
						final EditText keyEdit = (EditText) view
								.findViewById(R.id.wizAesGetKeyDialogQueryKey);
						final CheckBox rememberBox = (CheckBox) view
								.findViewById(R.id.checkBoxRememberPassword);
						TextView hint = (TextView) view
								.findViewById(R.id.wizAesGetKeyDialogHint);
						String hintText = getString(R.string.wiz_aes_hint,
								status);
						hint.setText(hintText);

						// The worker is blocked in wait on this thread object. Each way of closing
						// the dialog calls a handler that notifies it; otherwise it waits until
						// the timeout.
						final Thread thread = (Thread) data;
						WizDialogHelper.OnClickListener oKClick = new WizDialogHelper.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EditText password = keyEdit;
								CheckBox remember = rememberBox;
								Thread waitThread = thread;
								onDecryptionNote(password, remember, waitThread);
							}
						};
						WizDialogHelper.OnClickListener cancelClick = new WizDialogHelper.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Thread waitThread = thread;
								onCancelDecryptionNote(dialog, waitThread);
							}
						};
						Dialog dialog = WizDialogHelper.createAlertDialogBySoftInputWindow(
								ViewNoteBaseActivity.this,
								R.string.message_enter_password, view, keyEdit,
								oKClick, cancelClick);
						// Back cancels and Enter submits, but only on key down so one press is not
						// handled twice. Other keys are not consumed.
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								boolean consumed = true;
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									Thread waitThread = thread;
									onCancelDecryptionNote(dialog, waitThread);
								} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
									if (event.getAction() == KeyEvent.ACTION_DOWN) {
										EditText password = keyEdit;
										CheckBox remember = rememberBox;
										Thread waitThread = thread;
										onDecryptionNote(password, remember,
												waitThread);
									}
								} else {
									consumed = false;
								}
								return consumed;
							}
						});
						keyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId,
									KeyEvent event) {
								boolean consumed;
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									EditText password = keyEdit;
									CheckBox remember = rememberBox;
									Thread waitThread = thread;
									onDecryptionNote(password, remember,
											waitThread);
									consumed = true;
								} else {
									consumed = false;
								}
								return consumed;
							}
						});
						dialog.show();
					} else if (STATUS_INVALID_PASSWORD == progress) {
						ToastUtil
								.showShortToast(
										ViewNoteBaseActivity.this,
										getString(R.string.invalid_password));
					}
				}

				// Stores the typed password where the worker reads it after waking. It saves the
				// password only if remember is checked, and otherwise clears the saved one. It
				// then notifies the worker.
				public void onDecryptionNote(EditText keyEdit,
						CheckBox rememberBox, Thread thread) {
					mCertPassword = keyEdit.getText().toString();
					if (rememberBox.isChecked()) {
						WizAccountSettings.setCertPassword(mCertPassword);
					} else {
						WizAccountSettings.setCertPassword("");
					}
					synchronized (thread) {
						thread.notify();
					}
				}

				// An empty password makes decryptData return false after waking. On a first load
				// the screen closes, since there is no earlier note to fall back to.
				public void onCancelDecryptionNote(DialogInterface dialog,
						Thread thread) {
					mCertPassword = "";
					synchronized (thread) {
						thread.notify();
					}
					if (mFirstDocument) {
						finish();
					}

					dialog.dismiss();
				}

				// Failures from work arrive here. A user error sends the user to log in again; no
				// network on a first load closes the screen.
				@Override
				public void onException(Object actionData, Exception e) {
					if (mDestroyed) {
						return;
					}
					hideStatus();
					WizDialogHelper.showNetworkException(ViewNoteBaseActivity.this,
							e, new NetworkErrorAction() {

								@Override
								public void userError() {
									WizLocalMisc.loginAccountAgain(ViewNoteBaseActivity.this);
								}

								@Override
								public void networkNotAvailable() {
									if (mFirstDocument) {
										ViewNoteBaseActivity.this.finish();
									}
								}
							});

				}

				// ret is the Boolean returned by work. Only true marks the note read, refreshes
				// the comment count, switches the progress phase to page load and loads the file.
				// False leaves the screen as it is.
				@Override
				public void onEnd(Object actionData, Object ret) {
					if (mDestroyed) {
						return;
					}
					boolean success = (Boolean) ret;
					if (success) {
						mDb.setDocumentReaded(mDocument);
						refreshCommentCount();
                        mLoadingProgressType = LoadingProgressType.PROGRESS_LOAD;
						viewDocument();
					}
				}

				@Override
				public void onBegin(Object actionData) {
					if (mDestroyed) {
						return;
					}
				}

				// Makes up to two attempts. Each attempt downloads if needed, then decrypts
				// encrypted data or unzips when the data is only zipped or a reload is forced. A
				// failed unzip deletes the zip and starts the next attempt, so if that makes the
				// status DOWNLOADDATA the zip is fetched again. After a successful pass the data
				// must be viewable; the file is then re-saved as UTF-8 and true is returned.
				@Override
				public Object work(WizAsyncActionThread thread, Object actionData)
						throws Exception {
					String guid = mDocumentGuid;
					thread.sendStatusMessage(null, STATUS_SHOW_POPUP_WINDOW,
							0, null);
					for (int i = 0; i < 2; i++) {
                        mLoadingProgressType = LoadingProgressType.PROGRESS_DOWNLOAD;
						if (WizDataStatus.DOWNLOADDATA == mDocument
								.getDocumentStatus(ViewNoteBaseActivity.this,
										userId)) {
							thread.sendStatusMessage(
                                    getString(R.string.downloading_note), STATUS_SET_STATUS_TEXT,
									0, null);
							downloadData(mDb, thread);
						}
						if (mDestroyed) {
							return false;
						}
                        mLoadingProgressType = LoadingProgressType.PROGRESS_UNZIP;
						if (WizDataStatus.DECRYPTIONDATA == mDocument
								.getDocumentStatus(ViewNoteBaseActivity.this,
										userId)) {
							thread.sendStatusMessage(
									getString(R.string.decrypting_note),
									STATUS_SET_STATUS_TEXT, 0, null);
							mDecryptNotes.add(mDocument);
                            updateUnZipSpeed(true);
							if (!decryptData(mDb, thread)) {
								thread.sendStatusMessage(
										getString(R.string.invalid_password),
										STATUS_SET_STATUS_TEXT, 0, null);
								return false;
							}
						} else {
                            WizDataStatus status = mDocument
                                    .getDocumentStatus(ViewNoteBaseActivity.this,
                                            userId);
                            boolean unzip = false;
							if (WizDataStatus.UNZIPDATA == status) {
                                unzip = true;
                            }
                            if (WizDataStatus.VIEWDATA == status && forceUpdate) {
                                unzip = true;
                            }
                            if (unzip) {
                                updateUnZipSpeed(false);
                                thread.sendStatusMessage(
                                        getString(R.string.uncompressing_note),
                                        STATUS_SET_STATUS_TEXT, 0, null);
                                if (!unzipData()) {
                                    deleteDocumentData(ViewNoteBaseActivity.this,
                                            userId, mDocument);
                                    continue;
                                }
                            }
						}
						if (mDestroyed) {
							return false;
						}
						// guid was captured when work began. If mDocument now refers to another
						// note, this result belongs to an old request and is dropped.
						if (!TextUtils.equals(guid, mDocument.guid)) {
							return false;
						}
						if (WizDataStatus.VIEWDATA != mDocument.getDocumentStatus(ViewNoteBaseActivity.this, userId)) {
							throw new Exception("Can't init note data");
						} else {
							if (mDestroyed) {
								return false;
							}
							String documentFile = mDocument
									.getNoteFileName(ViewNoteBaseActivity.this);
							FileUtil.reSaveFileToUTF8(documentFile);
							if (mDestroyed) {
								return false;
							} else {
								return true;
							}
						}
					}
					// Reached only when both unzip attempts failed. The failure goes to
					// onException unless the screen is already gone.
					if (!mDestroyed) {
						throw new Exception(
								getString(R.string.wiz_exception_download_part_error));
					}
					return false;
				}

				// Fetches the user's certificate from the account server and stores it in the
				// database before returning it.
				private WizCert getServerWizCert(WizDatabase db)
						throws Exception {
					WizASXmlRpcServer as = WizASXmlRpcServer.getInstance();
					WizCert cert = as.getUserCert();
					db.saveCert(cert);
					return cert;

				}

				// Uses the certificate from the user-level database (kb guid null) and fetches it
				// from the server if it is incomplete. The loop asks for a password whenever none
				// is known. Each password gets two tries: the first invalid result refreshes the
				// certificate and retries, and the second shows the invalid-password toast and
				// clears both stored passwords, so the loop asks again. Errors other than a wrong
				// password leave work and reach onException.
				private boolean decryptData(WizDatabase db,
						WizAsyncAction.WizAsyncThread thread) throws Exception {
					WizCert cert = WizDatabase.getDb(ViewNoteBaseActivity.this,
							userId, null).getCert();
					if (!WizMisc.isFullCert(cert)) {
						cert = getServerWizCert(db);
					}
					if (!WizMisc.isFullCert(cert)) {
						throw new Exception("Encryption certificate is incomplete");
					}

					while (true) {
						if (TextUtils.isEmpty(mCertPassword)) {
							String hint = cert.hint;
							if (hint == null) {
								hint = "";
							}
							// The status is sent while the monitor is held. The dialog's notify
							// also synchronizes on this thread, so it cannot run before wait
							// releases the monitor, and a quick answer is not lost.
							synchronized (thread) {
								mCertPassword = "";
								thread.sendStatusMessage(hint,
										STATUS_ENTER_CERT_PASSWORD, 0, thread);
								// Block until the password dialog notifies this thread
								try {
									// Waits at most three minutes (3 × 60000 ms). A timeout leaves
									// the password empty, and the check after the block returns
									// false.
									thread.wait(3 * 60000);
								} catch (Exception e) {
									return false;
								}
							}
							if (TextUtils.isEmpty(mCertPassword)) {
								return false;
							}
						}
						boolean decrypted = false;
						for (int i = 0; i < 2; i++) {
							long oldTime = System.currentTimeMillis();
							try {
								if ((!WizMisc.decryptAndUnzipDocument(
										ViewNoteBaseActivity.this, userId,
										mDocument, mCertPassword, cert))) {
									throw new Exception(
											getString(R.string.error_message_file_not_fount));
								} else {
									decrypted = true;
									break;
								}
							} catch (WizInvalidPasswordException iPe) {
								if (i == 0) {
									cert = getServerWizCert(db);
								} else {
									thread.sendStatusMessage(null,
											STATUS_INVALID_PASSWORD, 0, null);
									WizAccountSettings.setCertPassword("");
									mCertPassword = "";
								}
							} finally {
								// Records zip bytes per elapsed millisecond as the decrypt speed
								// that updateUnZipSpeed later uses for progress estimates. Any
								// error here, including zero elapsed time, is ignored.
								try {
									long time = System.currentTimeMillis()
											- oldTime;
									File file = mDocument.getZipFile(
											ViewNoteBaseActivity.this, userId);
									long decryptSpeed = file.length() / time;
									WizSystemSettings
											.setDecryptAndUnzipSpeed(
													ViewNoteBaseActivity.this,
													decryptSpeed);
								} catch (Exception e) {

								}
							}
						}
						if (decrypted) {
							return true;
						}
					}

				}

				// Unzips the zip file into the note folder with an empty password. It returns true
				// on success and false on any exception, and in both cases records the unzip speed
				// in bytes per millisecond.
				private boolean unzipData() {
					long oldTime = System.currentTimeMillis();
					boolean unzipped = false;
					try {
						ZipUtil
								.unZipData(
										mDocument
												.getZipFile(ViewNoteBaseActivity.this,
														userId), mDocument
												.getNotePath(ViewNoteBaseActivity.this),
										"");
						unzipped = true;
						return unzipped;
					} catch (Exception e) {
						return unzipped;
					} finally {
						try {
							long time = System.currentTimeMillis() - oldTime;
							File file = mDocument.getZipFile(
									ViewNoteBaseActivity.this, userId);
							long unZipSpeed = file.length() / time;
							WizSystemSettings.setUnZipSpeed(
									ViewNoteBaseActivity.this, unZipSpeed);
						} catch (Exception e) {

						}
					}
				}

				// Fetches a fresh token and talks to the KS server at this kb's database URL. The
				// database hooks run before and after the download into the note's zip file.
				// Progress goes through DownloadDocumentEvents, and the cached abstract is
				// refreshed afterwards. Failures are rethrown to work.
				private void downloadData(WizDatabase db,
						WizAsyncAction.WizAsyncThread thread) throws Exception {
					String token = WizASXmlRpcServer.getInstance().getToken();
					WizKb kb = mDb.getKbByGuid(mDb.getKbGuid());
					try {
						WizKSXmlRpcServer ks = new WizKSXmlRpcServer(
								ViewNoteBaseActivity.this, kb.kbDatabaseUrl,
								userId, token, kb.kbGuid);
						db.onBeforeDownloadDocument(mDocument);
						File destFile = mDocument.getZipFile(
								ViewNoteBaseActivity.this, userId);
						ks.downloadDocument(mDocument.guid, destFile,
								new DownloadDocumentEvents(thread,
										STATUS_SET_PROGRESS));
						db.onDocumentDownloaded(mDocument);
						WizDocumentAbstractCache.forceUpdateAbstract(userId,
								mDocument.guid);
					} catch (Throwable e) {
						throw e;
					}
				}

				// The popup statuses only show and hide the shared loading bar.
				private void showStatus() {
					showLoading(true);
				}

				private void hideStatus() {
					showLoading(false);
				}

				private void setStatusText(String text) {
				}
			});
		}
	}

    // The current load phase. It decides how raw progress maps onto the bar and is written by the
    // worker thread and read on the UI thread.
    private enum LoadingProgressType {
        PROGRESS_DOWNLOAD,
        PROGRESS_UNZIP,
        PROGRESS_LOAD,
        NULL
    }

    private LoadingProgressType mLoadingProgressType = LoadingProgressType.NULL;

    // Last combined percent shown on the bar.
    private int mProgress = 0;

    // The bar is split into download 0 to 80, unzip 80 to 90 and page load 90 to 100.
    private final int mLoadingProportionDownload = 80;
    private final int mLoadingProportionUnZip = 10;
    private final int mLoadingProportionLoad = 10;
    // Tick length in milliseconds of the progress timer; the speed fields are points added per
    // tick.
    private long mDisplaysLoadingProgressInterval = 200;
    private final int MESSAGE_REFRESH_LOADING = 0x2;

    // Estimated progress inside the download and unzip phases, advanced by the timer rather than
    // by real events.
    private double mLoadingProgressDownload = 0;
    private double mLoadingProgressUnZip = 0;

    private final double mMinDownloadSpeed = 0;
    private final double mMinUnZipSpeed = 1;
    private double mDownloadSpeed = 0;
    // Points added per tick during unzip. It starts at 1 and never falls below mMinUnZipSpeed once
    // estimated.
    private double mUnZipSpeed = 1;

    // Estimates the unzip time as zip bytes divided by the saved bytes-per-millisecond speed, then
    // spreads the remaining unzip points over it. For example, 2,000,000 bytes at 1000 B/ms gives
    // 2000, so 10 / 2000 = 0.005, which is raised to the minimum of 1. A saved speed of 0 means
    // nothing was recorded, and the previous value is kept.
    private void updateUnZipSpeed(boolean decryptAndUnzip) {
        long speed;
        if (decryptAndUnzip) {
            speed = WizSystemSettings.getDecryptAndUnzipSpeed(ViewNoteBaseActivity.this);
        } else {
            speed = WizSystemSettings.getUnZipSpeed(ViewNoteBaseActivity.this);
        }
        if (speed != 0) {
            File file = mDocument.getZipFile(
                    ViewNoteBaseActivity.this, mDb.getUserId());
            double unZipTime = file.length() / speed;
            mUnZipSpeed = (mLoadingProportionUnZip * 1.0 - mLoadingProgressUnZip * 1.0) / unZipTime;
            if (mUnZipSpeed < mMinUnZipSpeed) {
                mUnZipSpeed = mMinUnZipSpeed;
            }
        }
    }

    // Forwards the server's download percent to the worker as STATUS_SET_PROGRESS. It also turns
    // part sizes into the timer's per-tick download step.
    private class DownloadDocumentEvents implements
			WizKSXmlRpcServer.WizDownloadDataEvents {

		private WizAsyncThread mThread;
		private int mStatusSetProgress;
		private long oldTime;
        private final long defaultLastSize = -1;
        private long lastSize = defaultLastSize;

		public DownloadDocumentEvents(WizAsyncThread thread,
				int statusSetProgress) {
			this.mThread = thread;
			this.mStatusSetProgress = statusSetProgress;
			oldTime = System.currentTimeMillis();
		}

		@Override
		public void onProgress(int percent) {
			mThread.sendStatusMessage(null, mStatusSetProgress, percent, null);
		}

		/**
		 * Speed is part bytes per elapsed millisecond, in whole numbers. Remaining bytes start at
		 * objSize on the first call. The ticks left are the remaining bytes divided by (speed ×
		 * 200), and the step is the remaining download points over that. For example, a
		 * 1,000,000-byte object with a first part of 100,000 bytes in 500 ms gives 200 B/ms and
		 * 900,000 bytes left, so 22.5 ticks and 80 / 22.5 ≈ 3.56 points per tick. A speed of 0
		 * gives an infinite time and a step of 0.
		 */
		@Override
		public void onDataSize(long objSize, long partSize) {
			long newTime = System.currentTimeMillis();
			// Avoid dividing by zero when two parts arrive within the same millisecond
			long elapsed = Math.max(newTime - oldTime, 1);
			Double speed = (double) (partSize / elapsed);
			oldTime = newTime;
            if (lastSize == defaultLastSize) {
                lastSize = objSize;
            }
            lastSize -= partSize;
            if (lastSize > 0) {
                double downloadLastTime = lastSize / (speed * mDisplaysLoadingProgressInterval);
                int lastProgress = (int) (mLoadingProportionDownload - mLoadingProgressDownload);
                mDownloadSpeed = lastProgress / downloadLastTime;
                if (mDownloadSpeed < 0) {
                    mDownloadSpeed = mMinDownloadSpeed;
                }
            }
        }
	}


	// Removes only the downloaded zip file of the note; unzipped files are left alone.
	private void deleteDocumentData(Context context, String userId,
			WizDocument document) {
		if (document != null) {
			String fileName = document.getZipFileName(context, userId);
			FileUtil.deleteFile(fileName);
		}
	}

    // The progress bar view itself is what is shown and hidden.
    private void showLoading(boolean show) {
        View loadingView = findViewById(R.id.view_loading_progressbar);
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // NULL ignores the update. Download clamps to 80. Unzip adds at most 10 to 80. Page load maps
    // 0 to 100 onto 90 to 100 with whole-number math; for example, 55 gives 90 + 550 / 100 = 95.
    private void setLoadingProgress(int progress) {
        if (!mDestroyed) {
            String description = "";
            switch (mLoadingProgressType) {
                case NULL: return;
                case PROGRESS_DOWNLOAD:
                    mProgress = progress > mLoadingProportionDownload ? mLoadingProportionDownload : progress;
                    description = getString(R.string.downloading_note);
                    break;
                case PROGRESS_UNZIP:
                    mProgress = mLoadingProportionDownload + (progress > mLoadingProportionUnZip ? mLoadingProportionUnZip : progress);
                    description = getString(R.string.uncompressing_note);
                    break;
                case PROGRESS_LOAD:
                    mProgress = 100 - mLoadingProportionLoad + mLoadingProportionLoad * progress / 100;
                    description = getString(R.string.loading_note);
                    break;
                default: break;
            }
            CustomProgressBar progressBar = (CustomProgressBar) findViewById(R.id.view_loading_progressbar);
            progressBar.setProgress(mProgress, description);
        }
    }

    // Resets the estimates and starts a UI-thread handler that ticks every 200 ms, adding the
    // current phase's speed and redrawing the bar. It stops re-posting once the phase is
    // PROGRESS_LOAD or NULL or the activity is destroyed. Each startViewDocument starts a new one.
    private void startRefreshLoadingTimer() {
        mLoadingProgressDownload = 0;
        mLoadingProgressUnZip = 0;
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mLoadingProgressType == LoadingProgressType.PROGRESS_LOAD || mLoadingProgressType == LoadingProgressType.NULL || mDestroyed) {
                    this.removeMessages(MESSAGE_REFRESH_LOADING);
                } else {
                    switch (mLoadingProgressType) {
                        case PROGRESS_DOWNLOAD:
                            mLoadingProgressDownload += mDownloadSpeed;
                            setLoadingProgress((int) mLoadingProgressDownload);
                            break;
                        case PROGRESS_UNZIP:
                            mLoadingProgressUnZip += mUnZipSpeed;
                            setLoadingProgress((int) mLoadingProgressUnZip);
                            break;
                        default: break;
                    }
                    this.sendMessageDelayed(Message.obtain(this, MESSAGE_REFRESH_LOADING), mDisplaysLoadingProgressInterval);

                }
            }
        };
        handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_LOADING));
	}

	// Must set a layout that holds every view id this class looks up; it runs first in init.
	abstract protected void initContentView();

	// Runs in iniWebView after zoom settings and before the bridge and clients are set.
	abstract protected void initWebView(
			QuickReturnWithBottomBarWebViewInterface quickReturnWebView);

	abstract protected void initActionBar();

	@Override
	public WizDatabase getCurrentDb() {
		return mDb;
	}

	@Override
	public String getNewNoteLocation() {
		// This screen supplies no folder or tag for a new note.
		return null;
	}

	@Override
	public String getNewNoteTag() {
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll offsets divided by the scale, so they are in page units; a scrollY of
		// 1200 at scale 2.0 is stored as 600. onPageFinished restores them through
		// setOriginalPosition.
		if (mDocument != null) {
			double scale = mWebView.getScale();
			mDocument.readProgressX = mWebView.getScrollX()
					/ scale;
			mDocument.readProgressY = mQuickReturnWebView
					.getVisibleContentScrollY() / scale;
			mDb.updateDocumentReadInfo(mDocument.guid, mDocument.readProgressX,
					mDocument.readProgressY);

		}
	}

	// The action waiting for the page to close. It is set before the page is asked, then read when
	// the page calls back and by setDocHtml and showSaveTip.
	private ViewNoteNextAction mNextAction;

	private enum ViewNoteNextAction {
		FINISH, EDIT, SHARE_TO_WIZ_GROUP, SHARE_NOTE_BY_EMAIL, DOCUMENT_INFO, SHARE_TO_OTHER_APP
	}

	// Records the action and asks the page script to close the note. The action itself runs only
	// when the page calls onWizTodoReadCheckedClose.
	private void saveCurrentDocumentBeforeNextAction(
			ViewNoteNextAction nextAction) {
		mNextAction = nextAction;
		mWebView.loadUrl("javascript:WizTodoReadChecked.onDocumentClose();");
	}

	@Override
	protected void onDestroy() {
		// Queues cleanup of decrypted note data and saves any modified attachment before super.
		// mDestroyed is set last and makes running work stop.
		deleteNoteCache();
		if (mViewAttachmentUtil != null) {
			mViewAttachmentUtil.saveModifiedAttachment();
			mViewAttachmentUtil.onDestroy();
		}
		super.onDestroy();
		mDestroyed = true;
	}

	private void deleteNoteCache() {
		for (WizDocument document : mDecryptNotes) {
			DeleteNoteCache.startThread(this).addAction2Cache(document);
		}
	}

	// Returns the html cached in viewDocument, or the last html saved. It is null if the note was
	// not editable when loaded.
	@JavascriptInterface
	public String getDocHtml() {
		return mOriginalHtml;
	}

	private String mOriginalHtml;

	// Called from page script with the html to save. When sharing, the loading indicator is
	// already up, so the save runs without the saving tip. Otherwise the tip is posted to the UI
	// thread around the save, which itself runs on the bridge thread.
	@JavascriptInterface
	public void setDocHtml(String html, String resources) {
		if (mNextAction == ViewNoteNextAction.SHARE_TO_OTHER_APP) {
			saveHtmlCore(html);
		} else {
			showSaveTip();
			saveHtmlCore(html);
			dismissSaveTip();
		}
	}

	// Updates the cached html before saving, so getDocHtml returns the new text even if the save
	// throws. Errors are reported on the UI thread.
	private void saveHtmlCore(String html) {
		mOriginalHtml = html;
		try {
			mDb.saveDocumentOnViewNoteIfUseCheck(mDocument, html);
		} catch (Exception e) {
			e.printStackTrace();
			onShowSaveErrorWindow(e);
		}
	}

	private void dismissSaveTip() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WizLoading.dismissLoading();
			}
		});
	}

	private void showSaveTip() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Closing the screen shows the saving-note text; every other action shows the
				// saving-checklist text.
				int resId = 0;
				if (mNextAction == ViewNoteNextAction.FINISH) {
					resId = R.string.saving_note;
				} else {
					resId = R.string.saving_checklist;
				}

				WizLoading.showLoading(ViewNoteBaseActivity.this, resId);
			}
		});
	}

	// With no SD card, a dedicated dialog is shown; otherwise a dialog with the exception's
	// message.
	private void onShowSaveErrorWindow(final Exception e) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WizMisc.sdCardExists(new WizMisc.SDCardStatusAction() {
					@Override
					public void onSDCardUnAvailable() {
						WizDialogHelper.showSDCardUnAvailableDialog(ViewNoteBaseActivity.this);

					}

					@Override
					public void onSDCardAvailable() {
						WizDialogHelper.showOneOkDialog(
								ViewNoteBaseActivity.this,
								R.string.prompt_save_error, e.getMessage(),
								null);
					}
				});
			}
		});
	}

	// Called from page script after the close step; it moves the pending action to the UI thread.
	@JavascriptInterface
	public void onWizTodoReadCheckedClose() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dispatchWizTodoReadCheckedClose();
			}
		});
	}

	// Carries out the recorded action. EDIT goes on through dispatchEdit. SHARE_TO_WIZ_GROUP comes
	// back through onActivityResult into prepareForShare. SHARE_TO_OTHER_APP asks the page to
	// check its body, which calls onCheckBodyAndImage.
	private void dispatchWizTodoReadCheckedClose() {
		switch (mNextAction) {
		case FINISH:
			finish();
			break;
		case EDIT:
			dispatchEdit();
			break;
		case SHARE_NOTE_BY_EMAIL:
			ShareNoteByEmailActivity.startActivityForResult(
					ViewNoteBaseActivity.this, mDb.getKbGuid(), mDocumentGuid);
			break;
		case SHARE_TO_WIZ_GROUP:
			SelectGroupLocationActivity.startForResult(
					ViewNoteBaseActivity.this,
					R.string.action_share_to_wiz_group);
			break;
		case DOCUMENT_INFO:
			ViewNoteInfoActivity.startForResult(this, mDb.getKbGuid(),
					mDocument.guid, null);
			break;
		case SHARE_TO_OTHER_APP:
			mWebView.loadUrl("javascript:checkBodyAndImage()");
			break;
		}
	}

	// Shows why the to-do list cannot be edited; the returned flag is not used here.
	@JavascriptInterface
	public void onTodoImageClicked() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTipIfUneditable();
			}
		});
	}

	// Both the note's own check and the database permission must allow editing. viewDocument also
	// calls this on a background thread.
	@JavascriptInterface
	public boolean canEdit() {
		String userId = WizAccountSettings.getUserId(this);
		return mDocument.canEdit(this, userId)
				&& mDb.canEditCurrentDocument(mDocumentGuid);
	}

	// Copies the checked icon into the note's index files folder for page script. It returns the
	// file name, or "" if copying fails.
	@JavascriptInterface
	public String getCheckedImageFileName() {
		String fileName;
		try {
			fileName = WizLocalMisc.copyCheckedIconFromAssetsToIndexFiles(this,
					mDocument.getViewNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			fileName = "";
		}

		return fileName;
	}

	// Same as the checked icon, for the unchecked one.
	@JavascriptInterface
	public String getUnCheckedImageFileName() {
		String fileName;
		try {
			fileName = WizLocalMisc.copyUncheckedIconFromAssetsToIndexFiles(
					this, mDocument.getViewNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			fileName = "";
		}

		return fileName;
	}

	@JavascriptInterface
	public boolean isPersonalDocument() {
		return mDb.isPersonalKb();
	}

	// Returns the current date and time formatted by the Android settings, whatever dt holds.
	@JavascriptInterface
	public String getLocalDateTime(String dt) {
		return TimeUtil.getCurrentDateTimeByAndroidSetting(this);
	}

	private BizGroupUser mCurrentUser;

	// Looks up the group user once and caches it. It falls back to the user id when there is no
	// user or alias.
	@JavascriptInterface
	public String getUserAlias() {
		if (mCurrentUser == null) {
			mCurrentUser = WizAccountSettings.getCurrentUserByBizGroup(this,
					mDb.getKbGuid());
		}
		if (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.alias)) {
			return mCurrentUser.alias;
		} else {
			return WizAccountSettings.getUserId(this);
		}
	}

	// The page passes the size as text, which is parsed as an int. The avatar is saved into the
	// note's index folder; the file name is returned, or "" on failure.
	@JavascriptInterface
	public String getUserAvatarFileName(String size) {
		int avatarSize = Integer.parseInt(size);
		String fileName;
		try {
			fileName = WizAvatarCache
					.saveCurrentUserAvatarToFile(this, avatarSize,
							mDocument.getViewNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			fileName = "";
		}

		return fileName;
	}

	// Lets page script print a line to standard output.
	@JavascriptInterface
	public void log(String log) {
		System.out.println(log);
	}

}
