package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.lormeza.custom.CustomGlobal;
import cn.lormeza.custom.dialog.CustomColorPickerDialog;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.WizActionBarHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizAvatarCache;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.chromium.content.browser.ActivityContentVideoViewClient;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.ContentVideoViewClient;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.DeviceUtils;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content.browser.TracingIntentHandler;
import org.chromium.content.common.CommandLine;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.ui.WindowAndroid;

public class EditNoteByContentViewActivity extends EditNoteBaseActivity {

	// 编辑文档的实现方法，使用Chromium ContentView实现

	private static final String TAG = "EditNoteByContentViewActivity";

	/**
	 * Request code passed to startActivityForResult when an existing note is opened; the new-note
	 * variant of start uses startActivity and gets no result.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * Intent extra holding a String array of switches; they are appended only when the Chromium
	 * command line has not yet been initialized in this process.
	 */
	public static final String COMMAND_LINE_ARGS_KEY = "commandLineArgs";

	/**
	 * Bundle key for the content view's URL, written in onSaveInstanceState and read back by
	 * finishInitialization when the shell is relaunched.
	 */
	private static final String ACTIVE_SHELL_URL_KEY = "activeUrl";

	/**
	 * Both actions are handled by the receiver created in onResume; a start request must carry a
	 * non-empty "file" extra naming the trace file.
	 */
	private static final String ACTION_START_TRACE = "org.chromium.content_shell.action.PROFILE_START";
	private static final String ACTION_STOP_TRACE = "org.chromium.content_shell.action.PROFILE_STOP";

	/**
	 * Filled lazily by getUserAlias and looked up again on each call while it is still null.
	 */
	private WizObject.BizGroupUser mCurrentUser;

	private String mDocumentUrl = "";
	/**
	 * Work deferred by runOnLoadingEnd until the page finishes loading. The linked set keeps
	 * insertion order for runAllTasks and holds a given Runnable instance at most once.
	 */
	private Set<Runnable> mTasks = new LinkedHashSet<Runnable>();
	/**
	 * A new receiver is made in each onResume and unregistered in the matching onPause.
	 */
	private BroadcastReceiver mReceiver;

	private ShellManager mShellManager;
	private WindowAndroid mWindowAndroid;

	/**
	 * Kept so initWebView and the startup callback, which may run after onCreate returns, can
	 * still read the restored state; it is null on a first launch.
	 */
	protected Bundle mSavedInstanceState;
	/**
	 * Whole-document HTML from the latest save callback, passed with mNoteText to
	 * saveDocumentWithRamHtml.
	 */
	private String mNoteHtml;

	/**
	 * Cleaned body returned by getNoteContent. It is empty until onGetNoteBody or onWebBodyResult
	 * runs.
	 */
	private String mBodyResult = "";

	/**
	 * Bound to the thread that creates the activity. Bridge callbacks that touch views post
	 * through it so the work runs on the main thread.
	 */
	Handler mHandler = new Handler();

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		WizActionBarHelper.setSplitForMX(this, this);
		mSavedInstanceState = savedInstanceState;

		// Runs before setContentView so the command line and ShellManager setup are complete
		// before the layout holding the ShellManager view is inflated.
		initCommandLine();

		setContentView(R.layout.activity_edit_note_by_contentview);

		super.onCreate(savedInstanceState);
		defaultAction();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		// 销毁当前的Shell
		Shell shell = getShell();
		// getShell returns null if the ShellManager was never found or has no active shell, so a
		// failed startup still reaches super.onDestroy.
		if (shell != null) {
			shell.destroy();
		}

		super.onDestroy();
	}

	private void initCommandLine() {

		// 初始化命令行默认参数
		// Initializing the command line must occur before loading the library.
		if (!CommandLine.isInitialized()) {
			// The file switches are read first and the intent switches appended after them. Both
			// are skipped once the command line exists, so a later intent's extras have no effect
			// within the same process.
			ShellManager.initCommandLineFromFile();
			String[] commandLineParams = getCommandLineParamsFromIntent(getIntent());
			if (commandLineParams != null) {
				CommandLine.getInstance().appendSwitchesAndArguments(commandLineParams);
			}
		}
		// Runs after the command line is built so a "wait-for-java-debugger" switch from either
		// the file or the intent is seen.
		waitForDebuggerIfNeeded();
		DeviceUtils.addDeviceSpecificUserAgentSwitch(this);
		ShellManager.ensureInitialized(this);
	}

	private static String[] getCommandLineParamsFromIntent(Intent intent) {
		// Returns null for a null intent or a missing extra; the caller appends nothing in that
		// case.
		return intent != null ? intent.getStringArrayExtra(COMMAND_LINE_ARGS_KEY) : null;
	}

	private void waitForDebuggerIfNeeded() {
		if (CommandLine.getInstance().hasSwitch("wait-for-java-debugger")) {
			// Blocks the calling thread, here the main thread during onCreate, until a debugger
			// attaches.
			Debug.waitForDebugger();
		}
	}

	// ------------------------------ 父类方法的具体实现 ------------------------------

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onCreateTask()
	 */
	@Override
	protected void onCreateTask(boolean reCreate) {
		super.onCreateTask(reCreate);
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#setNoteGroupAndDir() 设置笔记群组和路径名称
	 */
	@Override
	protected void setNoteGroupAndDir() {
		super.setNoteGroupAndDir();
		Shell shell = getShell();
		if (shell != null) {
			String path;
			// Builds the "label : path" text shown in the page header. For a personal knowledge
			// base the label is the personal-notes string and the path is the folder name from
			// mDocument.location; for a group it is the group name followed by the note's full tag
			// names.
			if (mDb.isPersonalKb()) {
				path = getString(R.string.personalNotes) + " : ";
				WizObject.WizLocation dir = new WizObject.WizLocation(mDocument.location);
				path += dir.getFullDisplayName();

			} else {
				path = mDb.getKb().name + " : ";
				path += WizLocalMisc.getDocumentTagsFullName(mDb, mDocument);
			}
			// The text is escaped so quotes, backslashes or line breaks in a folder or tag name
			// cannot end the single-quoted JS argument early; a folder named it's is sent as
			// it\'s.
			shell.loadUrl("javascript:changePath('" + escapeJsString(path) + "')");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#initOnClick() 实始化相关的单击事件
	 */
	@Override
	protected void initOnClick() {
		super.initOnClick();
		initFontButton();
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontBold() 加粗
	 */
	@Override
	protected void onFontBold() {
		super.onFontBold();
		// Formatting commands are sent only after onPageFinished has set mLoadingEnd; a tap made
		// earlier is dropped, not queued.
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:setFontBold()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontColor() 调色板
	 */
	@Override
	protected void onFontColor() {
		super.onFontColor();
		if (mLoadingEnd) {
			// The color arrives at the queryFontColor(r, g, b) bridge method below, which opens
			// the picker with it.
			getShell().loadUrl("javascript:queryFontColor()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontStrikethrough() 删除线
	 */
	@Override
	protected void onFontStrikethrough() {
		super.onFontStrikethrough();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:setFontStrikethrough()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontOrderList() 有序列表
	 */
	@Override
	protected void onFontOrderList() {
		super.onFontOrderList();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:setFontOrderList()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontUnOrderList() 无序列表
	 */
	@Override
	protected void onFontUnOrderList() {
		super.onFontUnOrderList();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:setFontUnOrderList()");
		}
	}

	/**
	 * 查询页面焦点的状态，设置查询状态回调函数
	 * 
	 * @param states 查询状态的状态值
	 */
	@JavascriptInterface
	public void queryFontStates(final String states) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// states is a '*'-separated list, matched without regard to case. The toolbar set
				// is cleared and rebuilt, so any state not listed becomes inactive. Empty and
				// unknown tokens are skipped; "bold*orderlist" marks only the bold and
				// ordered-list buttons.
				HashSet<String> stateSet = WizMisc.string2HashSet(states, '*');
				mEditToolBar.clear();
				for (String state : stateSet) {
					if (!TextUtils.isEmpty(state)) {
						if ("bold".equalsIgnoreCase(state)) {
							// 加粗
							mEditToolBar.add(R.id.text_font_bold);
						} else if ("strikethrough".equalsIgnoreCase(state)) {
							// 删除线
							mEditToolBar.add(R.id.text_font_strikethrough);
						} else if ("orderlist".equalsIgnoreCase(state)) {
							// 有序列表
							mEditToolBar.add(R.id.text_font_order_list);
						} else if ("unOrderlist".equalsIgnoreCase(state)) {
							// 无序列表
							mEditToolBar.add(R.id.text_font_unorder_list);
						} else if ("color".equalsIgnoreCase(state)) {
							// 调色板
							mEditToolBar.add(R.id.text_font_color);
						}
					}
				}
				// The refresh runs inside the posted Runnable because it changes toolbar views,
				// which must happen on the main thread.
				updateEditToolBar();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onMakeFontDefault() 默认字号
	 */
	@Override
	protected void onMakeFontDefault() {
		super.onMakeFontDefault();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:makeFontSize(17)");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onMakeFontLarger() 增大字号
	 */
	@Override
	protected void onMakeFontLarger() {
		super.onMakeFontLarger();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:makeFontLarger()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onMakeFontSmaller() 缩小字号
	 */
	@Override
	protected void onMakeFontSmaller() {
		super.onMakeFontSmaller();
		if (mLoadingEnd) {
			getShell().loadUrl("javascript:makeFontSmaller()");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onFontSize(android.widget.ImageView) 设置字号
	 */
	@Override
	protected void onFontSize(ImageView fontSizeView) {
		super.onFontSize(fontSizeView);
		if (mLoadingEnd) {
			// The size comes back through the queryFontSize(int) bridge method, which updates the
			// size control on the main thread.
			getShell().loadUrl("javascript:queryFontSize()");
		}
	}

	/**
	 * 回调修改字号
	 * 
	 * @param fontSize font-size的返回值
	 */
	@JavascriptInterface
	public void queryFontSize(final int fontSize) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshFontSizeView(fontSize);
			}
		});
	}

	/**
	 * 获取并修改字体颜色 javascript：可以获取到当前光标选中字体的颜色，以RGB的方式显示，显示效果：rgb(255,255,255)
	 * 
	 * @param r 红色的值
	 * @param g 绿色的值
	 * @param b 蓝色的值
	 */
	@JavascriptInterface
	public void queryFontColor(String r, String g, String b) {

		// The parsing runs on the bridge thread before anything is posted, so a non-numeric part
		// throws NumberFormatException and no dialog opens. Color.rgb adds full alpha:
		// "255","0","0" gives 0xFFFF0000.
		final int color = Color.rgb(Integer.valueOf(r).intValue(), Integer.valueOf(g).intValue(), Integer.valueOf(b)
				.intValue());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new CustomColorPickerDialog(EditNoteByContentViewActivity.this,
						new CustomColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						// For an opaque color toHexString gives eight digits, such as "ffff0000",
						// and dropping the first two (the alpha) leaves "#ff0000" for the page.
						String cs = Integer.toHexString(color);
						cs = "#" + cs.substring(2); // 去掉透明值
						getShell().loadUrl("javascript:setFontColor('" + cs + "')");
					}
				}, color).show();
			}
		});

	}

	/**
	 * 单击Web视图 javascript: 用于添加我们自己的一些方法，可以把页面中需要处理的事件，通过此方法进行回调。
	 */
	@JavascriptInterface
	public void onClickWebView() {
	}

	/**
	 * 判断当前知识库是否为企业群组 javascript:
	 * 
	 * @return 返回为boolean类型
	 */
	@JavascriptInterface
	public boolean isBizGroup() {
		// Answered synchronously to the page script that asks for it.
		return mDb.getKb().isBizGroupKb();
	}

	/**
	 * 添加提醒操作 javascript:
	 */
	@JavascriptInterface
	public void onAddMention() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Posted because starting an activity from a bridge callback must happen on the
				// main thread.
				SelectGroupMembersActivity.startForResult(EditNoteByContentViewActivity.this, mDb.getKbGuid());

			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#reSetNoteTitle(java.lang.String) 重新设置记事标题
	 */
	@Override
	protected void reSetNoteTitle(String title) {
		super.reSetNoteTitle(title);
		// JS设置标题
		getShell().loadUrl("javascript:changeTitle('" + escapeJsString(title) + "')");
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onPasteText(java.lang.CharSequence) 粘贴文本
	 */
	@Override
	protected void onPasteText(CharSequence text) {
		super.onPasteText(text);
		// Pasting goes through the ContentView itself; before the shell exists there is no view
		// and nothing is pasted.
		ContentView view = getContentView();
		if (view != null) {
			view.paste();
		}
	}

	// ------------------------------ 业务方法实现 ------------------------------

	/**
	 * 转义字符串，使其可以放在JS的单引号字符串中
	 * 
	 * @param s 原字符串
	 * @return 转义后的字符串
	 */
	private static String escapeJsString(String s) {
		// A null input returns null, which a caller concatenating it into a script writes as the
		// word null.
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
		// not doubled again: a'b\c becomes a\'b\\c, and a CRLF becomes the four characters \r\n.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * 
	 * 获取调用此Activity的Intent
	 * 
	 * @param ctx 上下文环境
	 * @param kbGuid 群组的编码
	 * @return 返回Intent的跳转位置
	 */
	private static Intent getStartIntent(Context ctx, String kbGuid) {
		Intent intent = new Intent(ctx, EditNoteByContentViewActivity.class);
		// Carries only the knowledge-base GUID; each start variant adds its own note extras.
		intent.putExtra("keyOfGroupKbGuid", kbGuid);
		return intent;
	}

	/**
	 * 启动记事编辑界面，编辑已有记事
	 * 
	 * @param ctx 上下文环境
	 * @param kbGuid 群组编码
	 * @param noteGuid 记事Guid
	 */
	public static void start(Activity ctx, String kbGuid, String noteGuid) {
		Intent intent = getStartIntent(ctx, kbGuid);
		intent.putExtra("keyofNoteGuid", noteGuid);
		// Opened for result with ACTIVITY_ID so the caller learns when editing of the existing
		// note ends.
		ctx.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * 启动编辑界面编辑一个新笔记
	 * 
	 * @param ctx 上下文环境
	 * @param kbGuid 群组编码
	 * @param initTagGuid 标签编码
	 * @param initLocation 文件夹路径
	 * @param attType 添加的附件类型
	 */
	public static void start(Activity ctx, String kbGuid, String initTagGuid, String initLocation,
			AddAttachmentType attType) {
		Intent intent = getStartIntent(ctx, kbGuid);
		intent.putExtra("keyOfNoteTagGuids", initTagGuid);
		intent.putExtra("keyOfNotePath", initLocation);
		intent.putExtra("keyOfAddAttachmentType", attType);
		// A new note gets its initial tag, folder and attachment type as extras, and the caller
		// gets no result back.
		ctx.startActivity(intent);
	}

	// 判断是编辑已有的还是编辑新笔记
	private String getNoteData() {
		// 如果编辑已有笔记，Web视图加载本地笔记缓存文件
		String file = getNoteCacheFile();
		// Picks the HTML to show. For an existing note it is the cache file's text as is; for a
		// new note it is the asset template with the cached body placed inside the
		// content-view-body div.
		String s;
		if (isEditNote()) {
			s = FileUtil.loadTextFromFile(file);

		} else {

			// 如果编辑新建的笔记，Web视图加载编辑器默认缓存文件
			// 复制图片到内存卡里面
			String[] imgs = new String[] { "icon-folder.png", "icon-select.png", "icon-mention.png" };
			String basePath = FileUtil.getRamImagePath(this);
			basePath = FileUtil.pathAddBackslash(basePath);
			for (String img : imgs) {
				String imgFile = basePath + img;
				// Each icon is deleted before the existence check, so the copy runs whenever the
				// delete succeeds and every new-note session uses the asset version.
				FileUtil.deleteFile(imgFile);
				if (!FileUtil.fileExists(imgFile)) {
					FileUtil.copyAssetsFile(this, "img/" + img, imgFile);
				}
			}

			// 加载模板html
			String html = FileUtil.loadStringFromAssetsFile(this, "html/editnote_default.html");
			html = HTMLUtil.text2Html(html, "title");

			String oldBody = HTMLUtil.getHtmlBody(file); // 加载body部分内容
			// The body comes from the same cache file that viewDocument overwrites with the full
			// page later.
			s = HTMLUtil.replaceTagContent(html, "div", "content-view-body", oldBody);
		}
		return s;
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#initView() 实例化相关的视图
	 */
	@Override
	protected void initView() {
		super.initView();
		// The order matters. initWebView registers the bridge and loading listener, viewDocument
		// sets the startup URL, and only then does switchCommandLine start the browser, whose
		// success launches the shell at that URL.
		initWebView();
		viewDocument();

		switchCommandLine();
	}

	// 初始化WebView视图
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	private void initWebView() {
		mShellManager = (ShellManager) findViewById(R.id.edit_note_data_shellManager);
		// 在没开始加载URL之前隐藏Shell，避免显示刷新效果
		mShellManager.setVisibility(View.INVISIBLE);

		mWindowAndroid = new WindowAndroid(this);
		// Restores window state from the saved bundle; on a first launch the bundle is null.
		mWindowAndroid.restoreInstanceState(mSavedInstanceState);

		mShellManager.setWindow(mWindowAndroid);
		// Every @JavascriptInterface method of this activity becomes callable from the page as
		// window.WizNote.
		mShellManager.addJavaScriptInterface(this, "WizNote");

		mShellManager.setLoadingListener(new Shell.LoadingListener() {

			@Override
			public void onPageStarted(Shell shell, ContentView view, String url) {
				// 如果5秒后就可以直接显示编辑区域
				if (mDocumentUrl.equals(url)) {
					// A fallback for a slow page: five seconds after the note URL starts loading,
					// the view is shown even if onPageFinished has not arrived. Showing twice is
					// harmless.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							showEditView();
						}
					}, 5 * 1000);
				}

			}

			@Override
			public void onPageProgress(Shell shell, ContentView view, String url, double progress) {

			}

			@Override
			public void onPageFinished(Shell shell, ContentView view, String url) {
				if (mDocumentUrl.equals(url)) {

					// Set first so that formatting commands and runOnLoadingEnd calls made from
					// this point on are carried out at once.
					mLoadingEnd = true;
					shell.loadUrl("javascript:clearBaseTag();");
					showEditView();

					// 设置可编辑
					if (isEditNote()) {
						// Only existing notes set the whole body editable here.
						shell.loadUrl("javascript:document.body.contentEditable=true; ");
					}
					// 清除焦点，新笔记由正文获取焦点
					view.clearFocus();
					if (!isEditNote()) {
						shell.loadUrl("javascript:contentViewBodyfocus();");
						WizSystemSettings.showSoftInputWindow(EditNoteByContentViewActivity.this, view);

						// 设置标题占位符
						shell.loadUrl("javascript:changeTitletip('" + getString(R.string.title) + "')");
						// 设置标题，笔记分组，笔记路径
						setNoteGroupAndDir();

						// 新建笔记，需要JS获取body内容保存
						shell.loadUrl("javascript:window.WizNote.onGetNoteBody('', document.documentElement.innerHTML);");
					} else {
						// For an existing note the current body becomes mOldNoteBody, the baseline
						// that later save and cancel callbacks compare against to decide whether
						// the note changed.
						shell.loadUrl("javascript:window.WizNote.onGetNoteBody(document.body.innerHTML, document.documentElement.innerHTML);");
					}
					// Deferred inserts run only after the page scripts have been asked to report
					// the body, and before the to-do script is initialized.
					runAllTasks();
					shell.loadUrl("javascript:WizTodo.init('android');");

					initIfFromAndroidShare();
				}

			}
		});
	}

	/**
	 * 对于某些初始化操作，需要确保Web视图以及被加载
	 * 
	 * @param task 需要初始化的方法
	 */
	private void runOnLoadingEnd(Runnable task) {
		// Once loaded, the task runs at once on the caller's thread; before that it waits in
		// mTasks for onPageFinished.
		if (mLoadingEnd) {
			task.run();
		} else {
			mTasks.add(task);
		}
	}

	/**
	 * 执行所有的初始化操作
	 */
	private void runAllTasks() {
		// A task that calls runOnLoadingEnd during this loop runs directly, because mLoadingEnd is
		// already true, so mTasks is not changed while it is being iterated.
		for (Runnable task : mTasks) {
			task.run();
		}
		mTasks.clear();
	}

	/**
	 * 显示Web视图，隐藏加载的图标
	 */
	public void showEditView() {
		// Called both by the five-second fallback and by onPageFinished; the second call has no
		// further effect.
		mShellManager.setVisibility(View.VISIBLE);
		findViewById(R.id.edit_webnote_loading).setVisibility(View.GONE);
	}

	/**
	 * 启动浏览器进程，成功后创建Shell，失败则关闭界面
	 */
	private void switchCommandLine() {
		// The startup controller will do all proper initialization.
		if (CommandLine.getInstance().hasSwitch("dump-render-tree")) {
			// When in DRT mode, ensure everything is started
			// synchronously.
			if (BrowserStartupController.get(this).startBrowserProcessesSync(9)) {
				finishInitialization(mSavedInstanceState);
			} else {
				initializationFailed();
			}
			return;
		}

		// Both outcomes end in one place: success launches the shell and failure closes the
		// activity.
		BrowserStartupController.get(this).startBrowserProcessesAsync(new BrowserStartupController.StartupCallback() {
			@Override
			public void onSuccess(boolean alreadyStarted) {
				finishInitialization(mSavedInstanceState);
			}

			@Override
			public void onFailure() {
				initializationFailed();
			}
		});
	}

	private void finishInitialization(Bundle savedInstanceState) {
		// Important: this is where the View is created.
		String shellUrl = "";
		// With no saved state the shell is launched with an empty string.
		if (savedInstanceState != null && savedInstanceState.containsKey(ACTIVE_SHELL_URL_KEY)) {
			shellUrl = savedInstanceState.getString(ACTIVE_SHELL_URL_KEY);
		}
		mShellManager.launchShell(shellUrl);
		// Relies on launchShell having made an active shell; getContentView returns null
		// otherwise.
		getContentView().setContentViewClient(new ContentViewClient() {
			@Override
			public ContentVideoViewClient getContentVideoViewClient() {
				return new ActivityContentVideoViewClient(EditNoteByContentViewActivity.this);
			}
		});

	}

	private void initializationFailed() {
		// Without browser processes the editor cannot work, so the activity is closed.
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		ContentView contentView = getContentView();
		if (contentView != null) {
			// The URL is stored only when a shell exists; mWindowAndroid is assigned in
			// initWebView.
			outState.putString(ACTIVE_SHELL_URL_KEY, contentView.getUrl());
		}
		mWindowAndroid.saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	public Shell getShell() {
		// Null-safe, so getContentView and the lifecycle methods can call it before the shell is
		// launched.
		return mShellManager != null ? mShellManager.getActiveShell() : null;
	}

	public ContentView getContentView() {
		Shell shell = getShell();
		return shell != null ? shell.getContentView() : null;
	}

	@Override
	protected View getEditNoteView() {
		// The header animations move this view, so they do nothing before a shell exists.
		return getContentView();
	}

	/**
	 * 标题发生变化时，设置笔记标题
	 * 
	 * @param title 笔记标题
	 */
	@JavascriptInterface
	public void onChangedTitle(String title) {

		// Called by the page as the title changes, keeping the base class's title text in step
		// with the editor.
		setNoteTitleContents(title);

	}

	/**
	 * javascript:
	 */
	@JavascriptInterface
	public void onChangePath() {
		// 点击路径，切换笔记分组
		selectLocation();
	}

	/**
	 * 获取html中文本内容回调函数
	 * 
	 * @param body html中body里的内容
	 * @param html html
	 */
	@JavascriptInterface
	public void onGetNoteBody(String body, String html) {
		// 利用JS获取body内容，设置更改本地使用的文本内容。
		mOldNoteBody = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
		// Also seeds mBodyResult, so getNoteContent returns the loaded body even if the page never
		// calls onWebBodyResult.
		mBodyResult = mOldNoteBody; // 若不做任何操作获取的数据也是可靠的
		// The body counts as empty when it is empty or when removing all tags leaves only
		// whitespace, for example "<br>". In that case emptyBody.js is injected on the main
		// thread.
		if (TextUtils.isEmpty(mOldNoteBody) || TextUtils.isEmpty(HTMLUtil.delAllTag(mOldNoteBody).trim())) {
			// 正文没有文字时注入emptyBody.js

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					injectJavaScript(getShell());
				}

			});

		}
	}

	/**
	 * @param msg 输出信息
	 */
	@JavascriptInterface
	public void log(String msg) {
		// Writes page messages to standard output.
		System.out.println(msg);
	}

	private void injectJavaScript(Shell shell) {
		if (shell != null) {
			// Injected under the same script id used for the editor scripts in
			// injectEditorJavaScript.
			shell.injectAssetsScripts(new String[] { "editor/emptyBody.js" }, WizLocalMisc.mInJectEditJSId);
		}
	}

	/**
	 * 获取笔记内容的回调函数方法
	 * 
	 * @param body 回调函数的body
	 * @param html 回调函数的Html
	 */
	@JavascriptInterface
	public void onWebBodyResult(String body, String html) {
		// Replaces the stored body with the page's latest version, cleaned the same way as in
		// onGetNoteBody.
		mBodyResult = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
	}

	@JavascriptInterface
	public void finalHtml(String html) {

		// Hands the page's final HTML to reSaveIndex.
		reSaveIndex(html);
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#getNoteContent() 获取笔记内容
	 */
	@Override
	protected String getNoteContent() {
		// Returns the last cleaned body reported by the page, or an empty string before any
		// report.
		return mBodyResult;
	}

	/**
	 * @param src 图片的路径
	 */
	@JavascriptInterface
	public void onEditorClickImage(final String src) {

		// The base image handling runs on the main thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				onClickImage(src);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onClickImage(java.lang.Object)
	 */
	@Override
	protected void onClickImage(Object object) {
		// Records the clicked image's src so onClickImg can delete the old file after a replace or
		// delete.
		mOnClickImgSrc = (String) object;
		super.onClickImage(object);
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onDeleteImage()
	 */
	@Override
	protected void onDeleteImage() {
		super.onDeleteImage();
		onClickImg("");

	}

	private void onClickImg(String newImgSrc) {

		String s;
		// An empty new src clears the image; otherwise the src points into index_files by file
		// name. "/sdcard/a/pic.png" becomes zWizEditorUpdateImg({'src':'index_files/pic.png'}).
		if (TextUtils.isEmpty(newImgSrc)) {
			s = "";
		} else {
			s = "index_files/" + FileUtil.extractFileName(newImgSrc);
		}
		String js = "javascript:zWizEditorUpdateImg({'src':'%1'})";
		js = js.replace("%1", s);
		getShell().loadUrl(js);
		// 设置改变状态
		updateDocumentLocalChange(1);

		String oldName = FileUtil.extractFileName(mOnClickImgSrc);
		String newName = FileUtil.extractFileName(s);
		// The old file is deleted only when the file names differ. Replacing an image with one of
		// the same name keeps the file, and a delete (new name empty) always removes it.
		if (!TextUtils.equals(oldName, newName)) {
			// 删除老图片
			FileUtil.deleteFile(mOnClickImgSrc.replace("file://", ""));
		}
	}

	// -------------------- 编辑文档 --------------------

	// 选择一个新图片来替换原文档中的图片
	private void onUpdateHtmlImg(final String newImgSrc) {
		// 直接根据原图片替换掉旧图片
		onClickImg(newImgSrc);
	}

	/**
	 * @param requestCode 请求码
	 * @param resultCode 结果码
	 * @param data 返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void viewDocument() {

		String html = getNoteData();

		String file = getNoteCacheFile();

		// Script tags, a non-scalable viewport style and an image max-width style are added to the
		// head before the page is written out.
		html = injectEditorJavaScript(html);
		html = HTMLUtil.addNoScalableStyle2HtmlHead(html);
		html = HTMLUtil.addImgMaxWidthStyle2HtmlHead(html);
		try {
			// The cache file is overwritten with the finished page. A failed write is caught, and
			// the URL below is still set, so the shell loads whatever file exists.
			FileUtil.saveTextToFile(file, html, "UTF-8");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		mDocumentUrl = "file://" + file;
		// This URL is also the key mDocumentUrl that the loading listener compares against.
		mShellManager.setStartupUrl(mDocumentUrl);
	}

	/**
	 * 注入编辑的Js
	 * 
	 * @param html 格式化好的Html
	 * @return 返回注入好的Js的Html
	 */
	private String injectEditorJavaScript(String html) {

		// The seven editor scripts are copied from the assets' editor folder into the RAM script
		// directory and referenced from the page by that path.
		final String[] scripts = new String[] { "insert.js", "editorImage.js", "setInterval.js",
				"browser_extension.js", "fontState.js", "clearBaseTag.js", "todo.js" };

		String basePath = FileUtil.getRamJavaScriptPath(this);
		basePath = FileUtil.pathAddBackslash(basePath);

		// 若配置文件发生改变则需要删除原来保存的js，并保存新的js
		if (WizSystemSettings.isUpdateEditNoteJavaScript(this)) {
			// When the settings report an editor-script update, the existing copies are deleted so
			// the loop below copies fresh ones; otherwise only missing files are copied.
			for (String script : scripts) {
				String scriptFile = basePath + script;
				FileUtil.deleteFile(scriptFile);
			}
		}

		for (String script : scripts) {
			String scriptFile = basePath + script;
			if (!FileUtil.fileExists(scriptFile)) {
				FileUtil.copyAssetsFile(this, "editor/" + script, scriptFile);
			}
		}

		return HTMLUtil.WizJSAction.injectRamJS2HtmlContent(this, html, WizLocalMisc.mInJectEditJSId, scripts);
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onKeyVolume(int)
	 */
	@Override
	protected boolean onKeyVolume(int keyCode) {

		// Returns true for every key code; the switch has only a default branch.
		switch (keyCode) {
		default:
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#saveAndBack()
	 */
	@Override
	protected boolean saveAndBack() {
		// Only asks the page for its content and returns false at once. The actual save happens
		// later in onEditorSave. Before the page has loaded, nothing is sent.
		if (mLoadingEnd) {
			Shell shell = getShell();
			shell.loadUrl("javascript:zWizEditorReset()");
			// 编辑文档保存到回调函数
			if (isEditNote()) {
				// An existing note sends its whole body; a new note sends what
				// exportsContentBody() returns from the page.
				shell.loadUrl("javascript:window.WizNote.onEditorSave(document.body.innerHTML, document.documentElement.innerHTML);");
			} else {
				shell.loadUrl("javascript:window.WizNote.onEditorSave(exportsContentBody(), document.documentElement.innerHTML);");
			}
		}
		return false;
	}

	/**
	 * javascript: 导出笔记
	 * 
	 * @param body 获取笔记回调函数中获取body字符串
	 * @param html 获取笔记回调函数中获取html字符串
	 */
	@JavascriptInterface
	public void exportsNote(String body, String html) {
		// Handled exactly like an editor save.
		onEditorSave(body, html);
	}

	/**
	 * javascript: 编辑保存
	 * 
	 * @param body 回调函数中获取body字符串
	 * @param html 回调函数中获取html字符串
	 */
	@JavascriptInterface
	public void onEditorSave(String body, String html) {
		// 编辑保存回调函数
		mNoteText = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
		// Both fields are set before the base call, so any save the base class starts from there
		// writes this content.
		mNoteHtml = html;
		// The note is marked changed only when the cleaned body differs from the baseline taken
		// when the page loaded.
		if (!TextUtils.equals(mOldNoteBody, mNoteText)) {
			updateDocumentLocalChange(1);
		}

		super.saveAndBack();
	}

	/**
	 * 另存为文档
	 * 
	 * @param kbGuid 群组编码
	 * @param location 文档存储路径
	 */
	@Override
	protected void copyDocument(String kbGuid, String location) {
		// 数据库中另存为的文件，需要获取最新的编辑内容
		if (isEditNote()) {
			// The target group and folder travel through the page as escaped JS strings and come
			// back in onEditorCurrentSaveDocumentAction, which performs the copy with the page's
			// latest content.
			getShell().loadUrl(
					"javascript:window.WizNote.onEditorCurrentSaveDocumentAction(document.body.innerHTML, document.documentElement.innerHTML, "
							+ "'" + escapeJsString(kbGuid) + "','" + escapeJsString(location) + "');");
		} else {
			getShell()
					.loadUrl(
							"javascript:window.WizNote.onEditorCurrentSaveDocumentAction(exportsContentBody(), document.documentElement.innerHTML, "
									+ "'" + escapeJsString(kbGuid) + "','" + escapeJsString(location) + "');");
		}
	}

	/**
	 * javascript: 当前保存的文档行为
	 * 
	 * @param body 回调函数中获取body字符串
	 * @param html 回调函数中获取html字符串
	 */
	@JavascriptInterface
	public void onEditorCurrentSaveDocumentAction(String body, String html, String kbGuid, String location) {

		mNoteText = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
		mNoteHtml = html;
		// The same change check as onEditorSave, followed by the base copy to the requested group
		// and folder.
		if (!TextUtils.equals(mOldNoteBody, mNoteText)) {
			updateDocumentLocalChange(1);
		}
		super.copyDocument(kbGuid, location);

	}

	/**
	 * 自动保存文档
	 */
	@Override
	protected void autoSaveDocumentAction() throws Exception {
		// The shell is driven from the UI thread. The base auto-save runs later, when the page
		// calls back.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isEditNote()) {
					getShell()
							.loadUrl(
									"javascript:window.WizNote.onEditorCurrentAutoSaveDocumentAction(document.body.innerHTML,"
											+ " document.documentElement.innerHTML);");
				} else {
					getShell()
							.loadUrl(
									"javascript:window.WizNote.onEditorCurrentAutoSaveDocumentAction(exportsContentBody(), "
											+ "document.documentElement.innerHTML);");
				}
			}

		});

	}

	/**
	 * javascript: 编辑自动保存回调函数
	 * 
	 * @param body 回调函数中获取body字符串
	 * @param html 回调函数中获取html字符串
	 */
	@JavascriptInterface
	public void onEditorCurrentAutoSaveDocumentAction(String body, String html) throws Exception {
		// Stores the body as received, without removing the needDelTagIds elements as the other
		// save callbacks do.
		mNoteText = body;
		mNoteHtml = html;
		super.autoSaveDocumentAction();
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onSaveDocumentAction(boolean, boolean)
	 */
	@Override
	protected void onSaveDocumentAction(boolean clearImg, boolean notifyRefresh) throws Exception {
		// 获取笔记标题
		String title = getNoteTitleContents();
		// The title is derived by getTitle from the body text and the title field, and
		// needDelTagIds is passed on for the saved copy.
		mDb.saveDocumentWithRamHtml(mDocument.guid, mDocument.location, mDocument.tagGUIDs, mDocument.type,
				mDocument.fileType, mDocument.dateCreated, mDocument.localChanged, getTitle(mNoteText, title),
				mNoteText, mNoteHtml, notifyRefresh, needDelTagIds);
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#promptCancelSave() 取消保存
	 */
	@Override
	protected void promptCancelSave() {
		Shell shell = getShell();
		// The page's body is requested only to decide whether to mark the note changed before the
		// base cancel prompt runs.
		if (isEditNote()) {
			shell.loadUrl("javascript:window.WizNote.onPromptCancelSave(document.body.innerHTML, "
					+ "document.documentElement.innerHTML);");
		} else {
			shell.loadUrl("javascript:window.WizNote.onPromptCancelSave(exportsContentBody(), "
					+ "document.documentElement.innerHTML);");
		}

	}

	/**
	 * javascript: 取消保存并返回
	 * 
	 * @param body 回调函数中获取body字符串
	 * @param html 回调函数中获取html字符串
	 */
	@JavascriptInterface
	public void onPromptCancelSave(String body, String html) {
		body = HTMLUtil.delAllHtmlTagByIds(body, needDelTagIds);
		// The cleaned body is compared with the load-time baseline and is not stored in mNoteText.
		if (!TextUtils.equals(mOldNoteBody, body)) {
			updateDocumentLocalChange(1);
		}
		super.promptCancelSave();

	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onUseingImage(java.lang.String) 使用图片
	 */
	@Override
	protected void onUseingImage(final String srcFile) {

		super.onUseingImage(srcFile);

		// mImageUsing decides what a chosen image does: REPLACE swaps the clicked image, INSERT
		// adds it at the cursor, and any other value does nothing.
		switch (mImageUsing) {
		case REPLACE:
			onUpdateHtmlImg(srcFile);
			break;
		case INSERT:
			insertImage2Html(srcFile);
			break;
		default:
			break;
		}

	}

	// 插入图片
	private void insertImage2Html(final String srcFile) {

		// Deferred until the page has loaded, because an image chosen during startup has no editor
		// to go into yet.
		runOnLoadingEnd(new Runnable() {
			@Override
			public void run() {

				// The page refers to images by file name inside index_files; "/tmp/p/photo.jpg"
				// becomes insertImage('index_files/photo.jpg').
				String imgSrc = "index_files/" + FileUtil.extractFileName(srcFile);
				getShell().loadUrl("javascript:insertImage('" + imgSrc + "')");

			}
		});
	}

	/**
	 * javascript: 键盘回车按钮
	 */
	@JavascriptInterface
	public void onKeyEnter() {
		// Delivers a synthetic Enter key-down to the content view when the page asks for one.
		getContentView().onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Override
	protected void onPause() {
		ContentView cv = getContentView();
		if (cv != null) {
			// The content view is paused before the base class pauses.
			cv.onActivityPause();
		}
		super.onPause();
		// Pairs with the registration in onResume, which creates a new receiver on each resume.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ContentView cv = getContentView();
		if (cv != null) {
			// Resumed after the base class, the reverse of the order in onPause.
			cv.onActivityResume();
		}
		// For tracing intent.
		IntentFilter f = new IntentFilter(ACTION_START_TRACE);
		f.addAction(ACTION_STOP_TRACE);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String traceFile = intent.getStringExtra("file");
				if (ACTION_START_TRACE.equals(action)) {
					// A start request without a "file" extra only logs an error and does not begin
					// tracing.
					if (TextUtils.isEmpty(traceFile)) {
						Log.e(TAG, "Can not start tracing without specifing saving location");
					} else {
						TracingIntentHandler.beginTracing(traceFile);
						Log.i(TAG, "start tracing");
					}
				} else if (ACTION_STOP_TRACE.equals(action)) {
					Log.i(TAG, "stop tracing");
					TracingIntentHandler.endTracing();
				}
			}
		};
		// RECEIVER_NOT_EXPORTED exists only from API 33. It keeps broadcasts from other apps, and
		// the trace paths they name, out of mReceiver. Older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, f);
		}
	}

	// ------------------------------ 界面动画 ------------------------------

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#hideHeadBar() 隐藏标题
	 */
	@Override
	protected void hideHeadBar() {
		super.hideHeadBar();
		View v = getEditNoteHead();
		// Animates only when the header is not already gone, so repeated hide calls do nothing.
		if (v.getVisibility() != View.GONE) {
			hideOrShowHeadBar(false);
		}
	}

	protected void hideOrShowHeadBar() {
		// Shows the header when it is not visible and hides it otherwise.
		hideOrShowHeadBar(getEditNoteHead().getVisibility() != View.VISIBLE);
	}

	private long mLastHideOrShowHeadBarTopTime = 0;
	private boolean isAnimationStarting = false;

	private void hideOrShowHeadBar(final boolean show) {
		// Ignores calls while an animation runs or within 1000 ms of the last one ending. If the
		// last ended at 5000 ms, a call at 5600 is dropped and one at 6000 runs; the initial 0
		// lets the first call through.
		if (!isAnimationStarting && (System.currentTimeMillis() - mLastHideOrShowHeadBarTopTime) >= 1000) {
			isAnimationStarting = true;
			// 头部工具栏
			Animation headBarAnimation = getHideOrShowHeadBarAnimation(show);
			headBarAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When showing, the header becomes visible only once its slide-in ends; when
					// hiding, it is set gone as the content animation starts, in the listener
					// below.
					if (show) {
						getEditNoteHead().setVisibility(View.VISIBLE);
					}
					isAnimationStarting = false;
					mLastHideOrShowHeadBarTopTime = System.currentTimeMillis();
				}
			});
			View headBarView = getEditNoteHead();
			if (headBarView != null) {
				headBarView.clearAnimation();
				headBarView.startAnimation(headBarAnimation);
			}

			// 显示内容
			Animation contentAnimation = getEditNoteContentAnimation(show);
			contentAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Removing the header at the start lets the content, starting topHeight lower,
					// slide up into the space it leaves.
					if (!show) {
						getEditNoteHead().setVisibility(View.GONE);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
			View contentView = getEditNoteView();
			if (contentView != null) {
				contentView.clearAnimation();
				contentView.startAnimation(contentAnimation);
			}
		}
	}

	/**
	 * Header height in pixels, measured once and cached; 0 means not measured yet.
	 */
	private int topHeight = 0;

	private Animation getHideOrShowHeadBarAnimation(boolean show) {
		refreshHeaderBarHeight();

		TranslateAnimation headBarAnimation = null;
		if (show) {
			// Showing slides the header down from -topHeight to 0 while the content moves from 0
			// to +topHeight. With a height of 120 each moves 120 px over 1000 ms.
			headBarAnimation = new TranslateAnimation(0, 0, -topHeight, 0);
		} else {
			headBarAnimation = new TranslateAnimation(0, 0, 0, -topHeight);
		}
		headBarAnimation.setDuration(1000);
		return headBarAnimation;
	}

	private Animation getEditNoteContentAnimation(boolean show) {
		refreshHeaderBarHeight();

		TranslateAnimation contentAnimation = null;
		if (show) {
			contentAnimation = new TranslateAnimation(0, 0, 0, topHeight);
		} else {
			contentAnimation = new TranslateAnimation(0, 0, topHeight, 0);
		}
		contentAnimation.setDuration(1000);
		return contentAnimation;
	}

	private void refreshHeaderBarHeight() {
		// Measures only while the cached height is 0, so a header that measures as 0 is measured
		// again on the next call.
		if (topHeight == 0) {
			View v = getEditNoteHead();
			CustomGlobal.measureView(v);
			topHeight = v.getHeight();
		}
	}

	// 插入待办事项
	@Override
	protected void onTodo() {
		// Sent without the mLoadingEnd check the formatting commands use.
		getShell().loadUrl("javascript:WizTodo.insertOneTodo();");
	}

	/**
	 * @return 返回用户别名由 Js调用
	 */
	@JavascriptInterface
	public String getUserAlias() {
		if (mCurrentUser == null) {
			mCurrentUser = WizAccountSettings.getCurrentUserByBizGroup(this, mDb.getKbGuid());
		}
		// Falls back to the account's user id when no group user is found or the alias is empty.
		return (mCurrentUser != null && !TextUtils.isEmpty(mCurrentUser.alias)) ? mCurrentUser.alias
				: WizAccountSettings.getUserId(this);
	}

	/**
	 * @param size 图片的大小
	 * @return 返回头像路径，由 Js调用
	 */
	@JavascriptInterface
	public String getUserAvatarFileName(String size) {
		// A non-numeric size throws here, before the try block; failures while saving the avatar
		// return an empty string.
		int s = Integer.parseInt(size);
		String file;
		try {
			file = WizAvatarCache.saveCurrentUserAvatarToFile(this, s, mDocument.getEditNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			file = "";
		}
		return file;
	}

	/**
	 * @return 判断当前文档是否为个人文档，由 Js调用
	 */
	@JavascriptInterface
	public boolean isPersonalDocument() {
		return mDb.isPersonalKb();
	}

	/**
	 * javascript: 当前时间
	 * 
	 * @param dtstr 未使用
	 * @return 按系统设置格式化的当前时间
	 */
	@JavascriptInterface
	public String getLocalDateTime(String dtstr) {
		// Uses the date and time format from the system settings.
		return TimeUtil.getCurrentDateTimeByAndroidSetting(this);
	}

	/**
	 * javascript: 设置文档是否修改或改变
	 */
	@JavascriptInterface
	public void setDocumentModified() {
		// Lets page scripts mark the note as changed directly.
		updateDocumentLocalChange(1);
	}

	/**
	 * @return 返回checkbox的勾选中图片的路径，由 Js调用
	 */
	@JavascriptInterface
	public String getCheckedImageFileName() {
		String f;
		try {
			// Copies the checked icon into the note's index folder and returns its path, or an
			// empty string if the copy throws.
			f = WizLocalMisc.copyCheckedIconFromAssetsToIndexFiles(this, mDocument.getEditNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			f = "";
		}
		return f;
	}

	/**
	 * @return 返回checkbox的未被勾选的图片路径，由 Js调用
	 */
	@JavascriptInterface
	public String getUnCheckedImageFileName() {
		String f;
		try {
			f = WizLocalMisc.copyUncheckedIconFromAssetsToIndexFiles(this, mDocument.getEditNoteIndexFilePath(this));
		} catch (Exception e) {
			e.printStackTrace();
			f = "";
		}
		return f;
	}

	@JavascriptInterface
	public void setDocumentType(String type) {
		// The new type is written to the database by the next onSaveDocumentAction.
		mDocument.type = type;
	}

	/**
	 * 清单Todo不存在的时候弹出消息
	 * 
	 * @param canInsert 是否能够插入代办事宜
	 */
	@JavascriptInterface
	public void canInsert(final boolean canInsert) {
		// Only a refusal shows a message, and the toast is posted to the UI thread.
		if (!canInsert) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showShortToast(EditNoteByContentViewActivity.this, R.string.prompt_can_not_do_checklist);
				}
			});
		}
	}

	@JavascriptInterface
	public boolean endHtml() {
		// Passes the base class's endHtml flag to the page.
		return endHtml;
	}

	/*
	 * (non-Javadoc)
	 * @see cn.lormeza.note.EditNoteBaseActivity#onInsertText(java.lang.String)
	 */
	@Override
	protected void onInsertText(final String text) {
		super.onInsertText(text);
		runOnLoadingEnd(new Runnable() {
			@Override
			public void run() {
				// Newlines become <br/> before escaping, so "a\nb" is sent as a<br/>b. The insert
				// is deferred until the page has loaded.
				String finalText = text.replaceAll("\n", "<br/>");
				getShell().loadUrl("javascript:insertText('" + escapeJsString(finalText) + "')");
			}
		});
	}
}
