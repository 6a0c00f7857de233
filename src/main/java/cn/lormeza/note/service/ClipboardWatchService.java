/*
 * Watches the system clipboard for a non-anonymous account and, when new non-blank text is copied,
 * shows a notification offering to save it. The notification's actions return as start commands:
 * create a new note from the text, append it to the note last created this way, or save it through
 * URL2WizAction. The last copied text is kept in preText and shared by the listener and every
 * command handler. The GUID of the note made by the create action is kept in default shared
 * preferences so a later append can find it. Saves run as background actions that write the note
 * to the local database and then upload it.
 */
package cn.lormeza.note.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.URL2WizAction;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.AssetsUtil;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;
import cn.lormeza.sdk.util.ZiwUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 监控系统粘贴板.如果内容发生改变,则显示保存到笔记的通知.
 * 
 */
public class ClipboardWatchService extends WizService {
	/**
	 * Set in onCreate and cleared in onDestroy; a non-null value means the listener is already
	 * registered, so onCreate returns early.
	 */
	private ClipboardManager mClipboardManager;
	private ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;

	/**
	 * Does nothing when the status-bar clipboard setting is off, so the service is started only
	 * while that option is on.
	 */
	public static void start(Context context) {
		if (!WizSystemSettings.isStatusBarClipOpen(context)) {
			return;
		}
		context.startService(new Intent(context, ClipboardWatchService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, ClipboardWatchService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Guards against adding a second listener while one is still registered.
		if (mClipboardManager != null) {
			return;
		}
		mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				onClipboardTextChanged();
			}
		};// 监听粘贴板数据改变
		mClipboardManager.addPrimaryClipChangedListener(mClipChangedListener);
	}

	/**
	 * Dispatches on the int extra "command"; a missing extra yields -1, which matches no case, so
	 * only the base result is returned.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int command = intent.getIntExtra("command", -1);
			switch (command) {
			case Command.CLIP_DISMISS:
				cancelNotification();
				break;
			case Command.CLIP_CREATE:
				createNewDocument();
				collapseStatusBar();
				break;
			case Command.CLIP_APPEND:
				appendToExistNote();
				collapseStatusBar();
				break;
			case Command.CLIP_URL:
				// Saves the stored clipboard text, not a value from the intent; the notification
				// is cancelled only when the save reports success, so after a failure it stays
				// shown.
				saveByUrl2Wiz(this, preText, new Url2WizListener() {
					@Override
					public void onResult(boolean isSuccessful) {
						if (isSuccessful) {
							cancelNotification();
						}
					}
				});
				collapseStatusBar();
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void collapseStatusBar() {
		WizNotification.getInstance(this).collapseStatusBar(this);
	}

	private String getUserId_2() {
		return WizAccountSettings.getUserId(this);
	}

	/**
	 * Resolves the database anew on every call from the account id in settings.
	 */
	private WizDatabase getDb() {
		return WizDatabase.getDb(this, getUserId_2(), null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener and nulls both fields, so the early return in onCreate no
		// longer applies.
		if (mClipboardManager != null && mClipChangedListener != null) {
			mClipboardManager.removePrimaryClipChangedListener(mClipChangedListener);
			mClipboardManager = null;
			mClipChangedListener = null;
		}
	}

	/**
	 * Trimmed text of the last clipboard change that raised a notification; null until the first
	 * such change, and read by showNotify and every command handler.
	 */
	private String preText = null;

	private void setPreText(String text) {
		preText = text;
	}

	private String getPreText() {
		return preText;
	}

	/**
	 * Synchronized so that overlapping calls compare and update preText one at a time.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void onClipboardTextChanged() {
		// Anonymous accounts get no clipboard notifications.
		if (WizDatabase.isAnonymousUserId(WizAccountSettings
				.getUserId(this))) {
			return;
		}
		ClipData data = mClipboardManager.getPrimaryClip();
		if (data == null)
			return;
		String type = null;
		// Only the first MIME type is checked; with no description or no types, type stays null
		// and the clip is still processed.
		if (data.getDescription() != null && data.getDescription().getMimeTypeCount() != 0) {
			type = data.getDescription().getMimeType(0);
		}
		if (TextUtils.equals(type, "text/vnd.android.intent")) {
			return;
		}
		// 获取Item,安卓支持多Item复制
		String text = data.getItemAt(0).coerceToText(this).toString();
		// Only the first item is read, and coerceToText gives its text form; empty or
		// whitespace-only results are dropped.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		// The comparison uses the trimmed text, so copying "abc " right after "abc" raises no new
		// notification.
		if (!TextUtils.equals(getPreText(), text.trim())) {
			setPreText(text.trim());
			showNotify();
			// Each registered listener gets the new trimmed text after the notification is shown.
			for (OnClipboardTextChange listener : TEXTCHANGELISTENERS) {
				listener.onTextChange(preText);
			}
		}
	}

	/**
	 * The text counts as a link only when java.net.URL accepts it, which needs a known protocol
	 * prefix; text like "hello world" throws and returns false.
	 */
	private boolean isLink(String url) {
		try {
			new URL(url);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Cancels any shown clipboard notification before showing the new one; canAppend is true only
	 * when the GUID stored by the last create still finds a document in the current database.
	 */
	private void showNotify() {
		cancelNotification();
		boolean canAppend = getDb().getDocumentByGuid(getLastDocGuid()) != null;
		boolean isLink = isLink(preText);
		WizNotification.getInstance(this).showClipNotification(this, preText, canAppend,
				isLink);
	}

	private void appendToExistNote() {
		// Background work: unpack the note's ziw file into its edit folder, take the body HTML,
		// add a divider, a timestamp header and the clipboard text, then save and upload.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object arg)
					throws Exception {
				WizObject.WizDocument doc = getDb().getDocumentByGuid(getLastDocGuid());
				// A vanished note clears the stored GUID, and the thrown exception routes to
				// onFail, which shows the failure toast.
				if (doc == null) {
					setLastDocGuid("");
					throw new NullPointerException("do not have doc created by notification");
				}
				WizLocalMisc.downloadData(doc, getDb(), null);

				File ziwFile = doc.getZiwFile(getContext(), getDb().getUserId());
				String targetPath = doc.getEditNotePath(getContext());
				ZiwUtil.unzipZiwFile(ziwFile, new File(targetPath), "");

				String bodyHtmlText = FileUtil.loadTextFromFile(doc
						.getEditNoteFileName(ClipboardWatchService.this));
				bodyHtmlText = HTMLUtil.getBodyContent(bodyHtmlText);

				// The icon is copied from assets only when it is absent, so the relative src
				// index_files/notify-append-cut.png in the added HTML can load it.
				String imgFullPath = FileUtil.pathAddBackslash(doc
						.getEditNoteIndexFilePath(getContext()))
						+ "notify-append-cut.png";
				if (!new File(imgFullPath).exists()) {
					AssetsUtil.copyAssetsFile(getContext(), "img/notify-append-cut.png", imgFullPath);
				}

				StringBuffer buffer = new StringBuffer();
				buffer.append("<div>");
				buffer.append(" <img style=\"vertical-align:middle\" src=\"index_files/notify-append-cut.png\" height=\"20\" width=\"20\"/> ");
				buffer.append("<font style=\"vertical-align:middle\" color=\"#78909c\">");
				buffer.append(TimeUtil.getCurrentStringWithSqlPattern());
				buffer.append("</font> ");
				buffer.append("</div>");

				// Order is existing body, divider, header, escaped text; htmlEncode runs before
				// the newline replacement so the added <br/> tags stay unescaped, e.g. "a<b\nc"
				// becomes "a&lt;b<br/>c".
				String text = bodyHtmlText + HTMLUtil.getDashDivider("#cfd8dc", 10) + buffer.toString() + TextUtils.htmlEncode(preText).replaceAll("\n", "<br/>");
				text = HTMLUtil.addBody2Html(text);
				// Keeps the note's GUID, location, tags split on '*', type, file type, creation
				// date and title; only the HTML changes.
				getDb().saveDocument2(doc.guid, doc.location,
						WizMisc.string2HashSet(doc.tagGUIDs, '*'), doc.type, doc.fileType,
						doc.dateCreated, 1, doc.title, text, true, false, null);
				// The note is read again after the save, and that copy is uploaded.
				WizObject.WizDocument docWithData = getDb().getDocumentByGuid(doc.guid);
				uploadDocument(docWithData);
				return null;
			}

			@Override
			public void onEnd(Object arg, Object result) {
				onSuccess();
			}

			@Override
			public void onException(Object arg, Exception e) {
				onFail(e);
			}
		});
	}

	private void createNewDocument() {
		// Escapes the text and turns newlines into <br/>, derives a title with
		// getPlainTextFromHtml using 16 as its length argument, and saves under a new GUID at an
		// empty location. The GUID is stored only after the upload returns, so a throw leaves the
		// previous one in place.
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
			@Override
			public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object arg)
					throws Exception {
				String t = HTMLUtil.text2Html(TextUtils.htmlEncode(preText).replaceAll("\n", "<br/>"));
				String title = WizAbstractDatabase.getPlainTextFromHtml(t, 16);
				String guid = WizMisc.genGUID();

				getDb().saveDocument2(guid, "", null, "document", "",
						null, 1, title, t, true, false, null);
				WizObject.WizDocument document = getDb().getDocumentByGuid(guid);
				uploadDocument(document);
				setLastDocGuid(guid);
				return null;
			}

			@Override
			public void onEnd(Object arg, String result) {
				onSuccess();
			}

			@Override
			public void onException(Object arg, Exception e) {
				onFail(e);
			}
		});
	}

	/**
	 * On WizUploadingException it waits one second and calls itself again, repeating until an
	 * upload succeeds or another exception reaches the caller.
	 */
	private void uploadDocument(WizObject.WizDocument document) throws Exception {
		try {
			WizKSXmlRpcServer.getInstance("").uploadDocument(document);
		} catch (WizKSXmlRpcServer.WizUploadingException e) {
			e.printStackTrace();
			SystemClock.sleep(1000);
			uploadDocument(document);
		}
	}

	private void onFail(Exception e) {
		Logger.printExceptionToFile(e);
		ToastUtil.showShortToast(ClipboardWatchService.this, R.string.tip_sava_failed);
	}

	/**
	 * Cancelling the notification here means a saved text stops being offered.
	 */
	private void onSuccess() {
		cancelNotification();
		ToastUtil.showShortToast(ClipboardWatchService.this, R.string.hava_save);
	}

	private void cancelNotification() {
		WizNotification.getInstance(this).cancelClipNotification();
	}

	private void setLastDocGuid(String guid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("keyOfNotifyCreateGuid", guid);
		// apply writes to disk in the background, but a following read on the same preferences
		// already sees the new value.
		edit.apply();
	}

	private String getLastDocGuid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String guid = sp.getString("keyOfNotifyCreateGuid", "");
		return guid;
	}

	public interface Url2WizListener {
		void onResult(boolean isSuccessful);
	}

	/**
	 * Builds a task whose callbacks report progress as toasts, then starts URL2WizAction with the
	 * URL, a folder path and a folder name taken from the same string resource.
	 */
	public static void saveByUrl2Wiz(final Context context, final String url, final Url2WizListener listener) {
		URL2WizAction.URL2WizWithCheckTask temp = new URL2WizAction.URL2WizWithCheckTask() {
			@Override
			public void onBegin() {
				showMessage(R.string.prompt_saving_content_by_server,
						WizLocalMisc.getAppName());
			}

			private void showMessage(int resStrId, Object...args) {
				String msg = String.format(context.getString(resStrId), args);
				ToastUtil.showShortToastInThread(context, msg);
			}

			@Override
			public void onFailed(String videoUrl, String wizUrl, Exception e) {
				// A NoMyWizException shows its own message and never calls the listener, so the
				// caller gets no result; other failures report false.
				if (e instanceof URL2WizAction.NoMyWizException) {
					showMessage(R.string.tip_private_collector_mywiz);
				} else {
					if (!TextUtils.isEmpty(videoUrl)) {
						showMessage(R.string.prompt_save_content_by_server_failed, videoUrl);
					} else {
						showMessage(R.string.prompt_save_content_by_server_exception);
					}
					if (listener != null) {
						listener.onResult(false);
					}
				}
			}

			@Override
			public void onSuccess(String videoUrl, String wizUrl) {
				// The message depends on whether a video URL came back; either way the listener
				// gets true.
				if (!TextUtils.isEmpty(videoUrl)) {
					showMessage(R.string.prompt_save_content_by_server_success, videoUrl, WizLocalMisc.getAppName());
				} else {
					showMessage(R.string.prompt_wechat_save_content_by_local, WizLocalMisc.getAppName());
				}
				if (listener != null) {
					listener.onResult(true);
				}
			}
		};
		// The folder path wraps the resource string in slashes, so a name "Web" gives "/Web/".
		URL2WizAction.start(context, url, String.format("/%s/", context.getString(R.string.note_data_web)), context.getString(R.string.note_data_web), temp);
	}

	private Context getContext() {
		return this;
	}

	/**
	 * Values matched against the "command" extra in onStartCommand; the default -1 matches none of
	 * them.
	 */
	public static class Command {
		static final int CLIP_DISMISS = 0x0003;
		static final int CLIP_CREATE = 0x0001;
		static final int CLIP_APPEND = 0x0002;
		static final int CLIP_URL = 0x0004;
	}
}
