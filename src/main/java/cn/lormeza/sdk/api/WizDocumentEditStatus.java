/*
 * Tracks which documents this device is editing, keyed by knowledge-base GUID and document GUID,
 * and reports that state to the server through WizKSXmlRpcServer on one background HandlerThread.
 * Public entry points run on the caller's thread and update three static collections under mLock:
 * documents open for editing, each with the set of activity hash codes holding it open; documents
 * saved while open; and documents whose finished-editing report is still owed. They then post
 * messages to the thread, which reports at once and re-sends pending reports every minute until
 * the collections drain. startEditingDocument creates the thread lazily, most other entry points
 * do nothing until it exists, and quit makes one last pass over owed finished reports and retires
 * the thread.
 */
package cn.lormeza.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class WizDocumentEditStatus {

	/**
	 * Identity of a tracked document: equality and hash use only the two GUIDs, so a fresh
	 * instance built from the same GUIDs finds entries that were created elsewhere; the database
	 * handle plays no part in matching.
	 */
	private static class WizEditingDocumentObject {
		private String documentGuid;
		private String kbGuid;
		private WizDatabase db;

		WizEditingDocumentObject(String kbGuid, String documentGuid) {
			this.documentGuid = documentGuid;
			this.kbGuid = kbGuid;

			Context context = WizSDK.getApplicationContext();
			db = WizDatabase.getDb(context,
					WizAccountSettings.getUserId(context), kbGuid);
		}

		@Override
		public int hashCode() {
			return (this.kbGuid.hashCode() + this.documentGuid.hashCode());
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof WizEditingDocumentObject) {
				WizEditingDocumentObject editingObject = (WizEditingDocumentObject) o;
				if (this.kbGuid.equals(editingObject.kbGuid)
						&& this.documentGuid.equals(editingObject.documentGuid)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Exceptions are printed and swallowed, so a failed editing report is simply sent again on
		 * the next periodic pass while the document is still tracked.
		 */
		void reportEditingMessage() {
			try {
				String encodeAlias = getEncodeUserAlias();
				WizKSXmlRpcServer.getInstance(kbGuid)
						.reportDocumentEditingStatus(this.documentGuid,
								encodeAlias);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns true only when the server call succeeds; any exception yields false, which
		 * leaves the document in mEditedDocuments for the periodic retry.
		 */
		boolean reportEditedMessage() {
			try {
				String encodeAlias = getEncodeUserAlias();
				boolean isSuccess = WizKSXmlRpcServer
						.getInstance(kbGuid)
						.reportDocumentEditedStatus(this.documentGuid,
								encodeAlias);
				return isSuccess;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		private String getEncodeUserAlias() {
			return WizAccountSettings.getUserAlias(this.kbGuid);
		}
	}

	private static class ReportEditStatusThread extends HandlerThread {
		static final int PROCESS_SINGLE_EDITING = 0;
		static final int PROCESS_ALL_EDITING = 1;
		static final int PROCESS_SINGLE_EDITED = 2;
		static final int PROCESS_ALL_EDITED = 3;
		static final int PROCESS_QUIT = 4;

		/**
		 * 60 * 1 * 1000 = 60000 ms, so repeated passes run one minute apart.
		 */
		private static final long REPORT_SERVER_TIMER_PERIOD_MILLISECONDS = 60 * 1 * 1000;// 每分钟重复上报
		/**
		 * Makes the has-pending-message check and the post a single step in both scheduling
		 * methods, so at most one periodic message of each kind is queued.
		 */
		private static final Object mReportEditStatusLock = new Object();

		private Handler mHandler;

		private ReportEditStatusThread() {
			super("ReportEditStatusThread");
		}

		/**
		 * The handler is built after super.start(); getLooper waits until the thread has a looper,
		 * so mHandler is ready when start returns, and the send methods may only be used after
		 * that.
		 */
		public synchronized void start() {
			super.start();

			mHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case PROCESS_SINGLE_EDITING:
						WizEditingDocumentObject singleEditing = (WizEditingDocumentObject) msg.obj;
						singleEditing.reportEditingMessage();
						// After the immediate report, ensures the one-minute cycle is running.
						sendAllEditingMessageDelayedSafely();
						break;
					case PROCESS_SINGLE_EDITED:
						WizEditingDocumentObject singleEdited = (WizEditingDocumentObject) msg.obj;
						// On success the document leaves the pending set; on failure it stays, and
						// the timer posted next retries it through handleAllEdited.
						if (singleEdited.reportEditedMessage()) {
							mEditedDocuments.remove(singleEdited);
						}
						sendAllEditedMessageDelayedSafely();
						break;
					case PROCESS_ALL_EDITING:
						handleAllEditing();
						break;
					case PROCESS_ALL_EDITED:
						handleAllEdited();
						break;
					case PROCESS_QUIT:
						// Drops queued periodic passes and single reports, makes one last attempt
						// at every owed finished report, then stops; any timer that attempt posts
						// is discarded when the looper quits.
						removeCallbacksAndMessages(null);
						handleAllEdited();// 在退出Reporting之前，还是把没有Report成功的，Report一下
						quit();
						break;
					default:
						break;
					}
				}
			};
		}

		void sendEditingStatusMessage(WizEditingDocumentObject documentObject) {
			Message msg = Message.obtain();
			msg.what = ReportEditStatusThread.PROCESS_SINGLE_EDITING;
			msg.obj = documentObject;
			this.mHandler.sendMessage(msg);
		}

		void sendEditedStatusMessage(WizEditingDocumentObject documentObject) {
			Message msg = Message.obtain();
			msg.what = ReportEditStatusThread.PROCESS_SINGLE_EDITED;
			msg.obj = documentObject;
			this.mHandler.sendMessage(msg);
		}

		void sendQuitMessage() {
			this.mHandler.sendEmptyMessage(ReportEditStatusThread.PROCESS_QUIT);
		}

		/**
		 * Reports every open document and every saved-but-not-uploaded document as still being
		 * edited, then reschedules. The saved set is cloned under mLock so the network calls run
		 * outside the lock; the open documents are read through the concurrent map's live key
		 * view.
		 */
		private void handleAllEditing() {
			Set<WizEditingDocumentObject> copiedEditingDocuments = null;
			Set<WizEditingDocumentObject> copiedModifiedDocuments = null;

			synchronized (mLock) {
				Set<WizEditingDocumentObject> editingDocuments = mEditingDocuments
						.keySet();
				copiedEditingDocuments = editingDocuments;

				copiedModifiedDocuments = WizMisc
						.cloneSet(mModifiedDocuments);
			}

			for (WizEditingDocumentObject documentObject : copiedEditingDocuments) {
				documentObject.reportEditingMessage();
			}

			for (WizEditingDocumentObject documentObject : copiedModifiedDocuments) {
				documentObject.reportEditingMessage();
			}

			sendAllEditingMessageDelayedSafely();
		}

		private void sendAllEditingMessageDelayedSafely() {
			// With nothing open or saved, no timer is posted, which ends the cycle until the next
			// start. Example: opening A at t=0 posts a pass for t=60s; opening B at t=10s finds
			// that pass queued and adds none; at t=60s both are reported and the next pass is set
			// for t=120s.
			int size = mEditingDocuments.size() + mModifiedDocuments.size();
			if (size <= 0)
				return;

			synchronized (mReportEditStatusLock) {
				if (this.mHandler.hasMessages(ReportEditStatusThread.PROCESS_ALL_EDITING)) {
					return;
				}

				// send one
				this.mHandler
						.sendEmptyMessageDelayed(
								ReportEditStatusThread.PROCESS_ALL_EDITING,
								REPORT_SERVER_TIMER_PERIOD_MILLISECONDS);
			}
		}

		/**
		 * Snapshots under mLock, reports outside it, then removes only the documents the server
		 * accepted; failures stay for the next pass a minute later.
		 */
		private void handleAllEdited() {
			Set<WizEditingDocumentObject> copiedEditedDocuments = null;

			synchronized (mLock) {
				copiedEditedDocuments = WizMisc
						.cloneSet(mEditedDocuments);
			}

			Set<WizEditingDocumentObject> successEditedObjects = new HashSet<WizEditingDocumentObject>();
			for (WizEditingDocumentObject documentObject : copiedEditedDocuments) {
				if (documentObject.reportEditedMessage()) {
					successEditedObjects.add(documentObject);
				}
			}

			synchronized (mLock) {
				mEditedDocuments.removeAll(successEditedObjects);
			}

			sendAllEditedMessageDelayedSafely();
		}

		private void sendAllEditedMessageDelayedSafely() {
			// The retry cycle stops once every owed finished report has succeeded.
			int size = mEditedDocuments.size();
			if (size <= 0)
				return;

			synchronized (mReportEditStatusLock) {
				if (this.mHandler.hasMessages(ReportEditStatusThread.PROCESS_ALL_EDITED)) {
					return;
				}

				// send one
				this.mHandler
						.sendEmptyMessageDelayed(
								ReportEditStatusThread.PROCESS_ALL_EDITED,
								REPORT_SERVER_TIMER_PERIOD_MILLISECONDS);
			}
		}
	}

	/**
	 * Null before the first start and after quit; most entry points test it and do nothing while
	 * it is null, and quit leaves the three collections untouched.
	 */
	private static ReportEditStatusThread mReportEditStatusThread;
	// 正在编辑的
	private static Map<WizEditingDocumentObject, Set<Integer>> mEditingDocuments = new ConcurrentHashMap<WizEditingDocumentObject, Set<Integer>>();

	// 保存的
	private static Set<WizEditingDocumentObject> mModifiedDocuments = Collections
			.synchronizedSet(new HashSet<WizEditingDocumentObject>());

	// 已经结束编辑，等待上报的
	private static Set<WizEditingDocumentObject> mEditedDocuments = Collections
			.synchronizedSet(new HashSet<WizEditingDocumentObject>());

	/**
	 * Guards updates that span several of the three collections; single operations rely on each
	 * collection's own thread safety.
	 */
	private static final Object mLock = new Object();

	/**
	 * Asks the server who else is editing and returns their names. The result is empty when kbGuid
	 * is empty, when this device already tracks the document, when offline (after a toast), or
	 * when the request or JSON parsing fails; the network call runs on the caller's thread.
	 */
	public static Set<String> checkEditingStatus(String kbGuid,
			String documentGuid) {
		Set<String> editingUsers = new HashSet<String>();
		if (TextUtils.isEmpty(kbGuid))
			return editingUsers;

		WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
				kbGuid, documentGuid);

		// 本设备已在跟踪的文档不必检查
		synchronized (mLock) {
			if (mEditingDocuments.containsKey(documentObject)
					|| mModifiedDocuments.contains(documentObject)
					|| mEditedDocuments.contains(documentObject)) {
				return editingUsers;
			}
		}

		Context context = WizSDK.getApplicationContext();
		if (!NetworkUtil.isOnline()) {
			ToastUtil.showShortToastInThread(WizSDK.getApplicationContext(),
					R.string.prompt_can_not_lock_edit);
			return editingUsers;
		}

		try {
			WizKSXmlRpcServer xmlRpcServer = WizKSXmlRpcServer
					.getInstance(kbGuid);
			String str = xmlRpcServer.getDocumentEditStatus(documentGuid);
			JSONArray array = new JSONArray(str);
			String myUserAlias = WizAccountSettings.getUserAlias(kbGuid);
			String myUserId = WizAccountSettings.getUserId(context);
			for (int i = 0; i < array.length(); i++) {
				String editingUser = array.getString(i);
				if (!TextUtils.equals(editingUser, myUserAlias)
						&& !TextUtils.equals(editingUser, myUserId)) {
					// 忽略自己：UserAlias 或 UserId
					editingUsers.add(editingUser);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only other users reach this set, so a toast appears only for a real conflict.
		if (editingUsers.size() > 0) {
			ToastUtil.showShortToastInThread(context,
					getEditingConflictPrompt(context, editingUsers));
		}

		return editingUsers;
	}

	/**
	 * Example: for {a, b, c} the size is 3, so the third prompt is filled with two of the names;
	 * HashSet iteration order decides which two.
	 */
	private static String getEditingConflictPrompt(Context context,
			Set<String> editingUsers) {
		int size = editingUsers.size();
		if (size == 0)
			return "";
		if (size == 1) {
			return context.getString(R.string.prompt_editing_conflict_1,
					editingUsers.iterator().next());
		}
		if (size == 2) {
			Iterator<String> it = editingUsers.iterator();
			return context.getString(R.string.prompt_editing_conflict_2,
					it.next(), it.next());
		}

		Iterator<String> it = editingUsers.iterator();
		return context.getString(R.string.prompt_editing_conflict_more,
				it.next(), it.next());
	}

	/**
	 * Activity hash codes act as a per-document reference count, so the document stays open until
	 * every activity that started it has stopped; the same activity starting twice counts once.
	 */
	public static void startEditingDocument(Activity activity, String kbGuid,
			String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return;

		synchronized (mLock) {
			int hashCode = activity.hashCode();
			if (mReportEditStatusThread == null) {
				mReportEditStatusThread = new ReportEditStatusThread();
				mReportEditStatusThread.start();
			}

			WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
					kbGuid, documentGuid);
			// The document is open again, so any owed finished report is withdrawn from the retry
			// set.
			mEditedDocuments.remove(documentObject);

			Set<Integer> editingDocumentHashCodes = mEditingDocuments
					.get(documentObject);
			if (null == editingDocumentHashCodes) {
				editingDocumentHashCodes = new HashSet<Integer>();
			}

			editingDocumentHashCodes.add(hashCode);
			mEditingDocuments.put(documentObject, editingDocumentHashCodes);

			// Reports right away and starts the periodic cycle.
			mReportEditStatusThread.sendEditingStatusMessage(documentObject);
		}
	}

	/**
	 * A local map lookup with no server call; false before the first start or after quit, even if
	 * entries remain.
	 */
	public static boolean isDocumentEditing(String kbGuid, String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return false;
		if (mReportEditStatusThread == null) {
			return false;
		}

		WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
				kbGuid, documentGuid);
		return mEditingDocuments.containsKey(documentObject);
	}

	/**
	 * Marks the document as saved but not uploaded: it keeps receiving periodic editing reports
	 * until onDocumentUploaded, and stopEditingDocument then leaves the finished report to that
	 * upload. Posts nothing itself.
	 */
	public static void setEditingDocumentsModified(String kbGuid,
			String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return;
		if (mReportEditStatusThread == null)
			return;

		synchronized (mLock) {
			WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
					kbGuid, documentGuid);
			mModifiedDocuments.add(documentObject);
		}
	}

	public static void stopEditingDocument(Activity activity, String kbGuid,
			String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return;
		if (mReportEditStatusThread == null)
			return;

		synchronized (mLock) {
			int hashCode = activity.hashCode();
			WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
					kbGuid, documentGuid);
			Set<Integer> editingDocumentHashCodes = mEditingDocuments
					.get(documentObject);
			// A document this device never started is ignored.
			if (editingDocumentHashCodes == null)
				return;

			editingDocumentHashCodes.remove(hashCode);
			if (editingDocumentHashCodes.size() != 0) {
				// 本设备中还有其他在此文档编辑
				return;
			}

			mEditingDocuments.remove(documentObject);

			if (mModifiedDocuments.contains(documentObject)) {
				// 编辑完成后已经保存了
				return;
			}

			// Queued before the message so that a failed immediate report is retried by the
			// periodic pass.
			mEditedDocuments.add(documentObject);
			mReportEditStatusThread.sendEditedStatusMessage(documentObject);
		}
	}

	/**
	 * Acts only on a document open on this device: it leaves both the open and saved sets and is
	 * reported finished at once, whatever activities still hold it.
	 */
	static void onDocumentUploadDeletedGUIDs(String kbGuid, String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return;
		if (mReportEditStatusThread == null)
			return;

		synchronized (mLock) {
			WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
					kbGuid, documentGuid);
			if (mEditingDocuments.remove(documentObject) != null) {
				mModifiedDocuments.remove(documentObject);
				mEditedDocuments.add(documentObject);
				mReportEditStatusThread.sendEditedStatusMessage(documentObject);
			}
		}
	}

	/**
	 * 已保存的文档上传完成后，若已不在编辑则上报编辑完成
	 */
	static void onDocumentUploaded(String kbGuid, String documentGuid) {
		if (TextUtils.isEmpty(kbGuid))
			return;
		if (mReportEditStatusThread == null)
			return;

		synchronized (mLock) {
			WizEditingDocumentObject documentObject = new WizEditingDocumentObject(
					kbGuid, documentGuid);
			// Only documents marked saved count; if still open, the finished report waits for
			// stopEditingDocument, which then no longer finds the document in the saved set.
			if (mModifiedDocuments.remove(documentObject)) {
				if (!mEditingDocuments.containsKey(documentObject)) {
					// 仅在没有编辑时，才认为是编辑完成
					mEditedDocuments.add(documentObject);
					mReportEditStatusThread
							.sendEditedStatusMessage(documentObject);
				}
			}
		}
	}

	/**
	 * The quit message runs after messages already queued; clearing the field under mLock lets the
	 * next startEditingDocument create a new thread, and a second quit does nothing.
	 */
	public static void quit() {
		synchronized (mLock) {
			if (mReportEditStatusThread != null) {
				mReportEditStatusThread.sendQuitMessage();
				mReportEditStatusThread = null;
			}
		}
	}
}
