/*
 * Frees a requested number of bytes of note storage on a background thread by deleting cached
 * ".ziw" files, newest first. It lists the files under the account data directory, then maps the
 * guids of downloaded documents and attachments in every group kb and the user's own kb to their
 * kb guid. A file is deleted only when its guid is known and the object has no local changes. Each
 * deleted object is then flagged in its kb database as server-changed, to be downloaded again.
 * Progress callbacks are posted through a Handler, and onEnd reports whether any file was kept
 * because it may still need uploading.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.os.Handler;

import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class WizClearSDCardCacheData extends Thread {
	public static interface ClearSDCardCacheStatus {
		void onStart();

		void onException(Exception e);

		void onEnd(boolean bHasToBeUploadedFile);
	}

	/**
	 * Holds the guids of both documents and attachments, mapped to the kb guid used to reopen that
	 * object's database after deletion.
	 */
	private HashMap<String, String> mGuid2KbGuid = new HashMap<String, String>();
	private HashMap<String, WizDocument> mGuid2Document = new HashMap<String, WizDocument>();
	private HashMap<String, WizAttachment> mGuid2Attachment = new HashMap<String, WizAttachment>();

	private String mUserId;
	private Context mContext;

	private List<File> mFiles = new ArrayList<File>();
	private ClearSDCardCacheStatus mClearStatus;
	/**
	 * Bytes still to free. Each deleted file's length is subtracted, and deletion stops once this
	 * reaches zero or less.
	 */
	private long mClearSize = 0;
	/**
	 * Created on the thread that constructs the instance, which is the caller of addClearAction.
	 * All callbacks therefore run there, and that thread needs a Looper.
	 */
	private Handler mHandler = new Handler();

	private WizClearSDCardCacheData(Context context, String userId) {
		this.mUserId = userId;
		this.mContext = context;
	}

	private void initDocumentsData() {
		WizDatabase database = WizDatabase.getDb(mContext, mUserId, "");
		WizKb userKb = database.getKb();
		// The user's own kb is keyed by the empty guid, matching the getDb call above, so it is
		// scanned like the group kbs.
		userKb.kbGuid = "";

		ArrayList<WizKb> groupKbs = database.getAllGroups();
		groupKbs.add(userKb);

		for (WizKb kb : groupKbs) {
			String kbGuid = kb.kbGuid;
			updateDocuments(kbGuid, mGuid2Document, mGuid2KbGuid);
			updateAttachments(kbGuid, mGuid2Attachment, mGuid2KbGuid);
		}
	}


	private void updateAttachments(String kbGuid,
			HashMap<String, WizAttachment> guid2Attachment,
			HashMap<String, String> guid2KbGuid) {
		if (kbGuid == null)
			kbGuid = "";

		WizDatabase database = WizDatabase.getDb(mContext, mUserId, kbGuid);
		ArrayList<WizAttachment> downAttachments = database
				.getAllDownloadedAttachments();
		if (WizMisc.isEmptyArray(downAttachments))
			return;
		
		for (WizAttachment at : downAttachments) {
			if (at == null)
				continue;
			
			String atGuid = at.guid;
			guid2Attachment.put(atGuid, at);
			guid2KbGuid.put(atGuid, kbGuid);
		}
	}

	private void updateDocuments(String kbGuid,
			HashMap<String, WizDocument> guid2Document,
			HashMap<String, String> guid2KbGuid) {
		if (kbGuid == null)
			kbGuid = "";

		WizDatabase database = WizDatabase.getDb(mContext, mUserId, kbGuid);
		ArrayList<WizDocument> downDoc = database.getAllDownloadedDocuments();
		if (WizMisc.isEmptyArray(downDoc))
			return;
		
		for (WizDocument doc : downDoc) {
			if (doc == null)
				continue;
			
			String docGuid = doc.guid;
			guid2Document.put(docGuid, doc);
			guid2KbGuid.put(docGuid, kbGuid);
		}
	}

	private boolean initNotesFileData() {
		String path = WizStorageManager.getAccountDataDirectory(mContext,
				mUserId);
		Collection<File> files = FileUtils.listFiles(new File(path),
				new String[] { "ziw" }, true);
		mFiles.addAll(files);

		// Sorts by modification time in descending order, so the most recently modified files are
		// deleted first.
		Collections.sort(mFiles, new Comparator<File>() {
			public int compare(File arg0, File arg1) {
				long firstModified = arg0.lastModified();
				long secondModified = arg1.lastModified();
				if (firstModified > secondModified) {
					return -1;
				} else if (firstModified == secondModified) {
					return 0;
				} else {
					return 1;
				}
			}
		});
		// When no file is found, run skips the database scan and the deletion step.
		return !mFiles.isEmpty();
	}

	private boolean onClearSDCardData() {
		String kbGuid;
		String guid;
		boolean bHasToBeUploadedFile = false;
		for (File file : mFiles) {
			// Example: with 5 MB requested and files of 3 MB and 4 MB, the first deletion leaves 2
			// MB, the second leaves -2 MB, and the loop stops.
			if (mClearSize <= 0)
				break;

			String fileName = file.getName();
			int index = fileName.indexOf(".ziw");
			// Skips names without ".ziw" and names that start with it, since those have no guid
			// before the extension.
			if (index <= 0)
				continue;

			guid = fileName.substring(0, index);

			WizDocument doc = null;
			WizAttachment at = null;
			// A guid found among both documents and attachments is handled as a document.
			if (mGuid2KbGuid.containsKey(guid)
					&& mGuid2Document.containsKey(guid)) {
				doc = mGuid2Document.get(guid);
				if (doc != null && doc.localChanged == 1) {
					bHasToBeUploadedFile = true;
					continue;
				}

				kbGuid = mGuid2KbGuid.get(guid);
			} else if (mGuid2KbGuid.containsKey(guid)
					&& mGuid2Attachment.containsKey(guid)) {
				at = mGuid2Attachment.get(guid);
				if (at != null && at.localChanged == 1) {
					bHasToBeUploadedFile = true;
					continue;
				}

				kbGuid = mGuid2KbGuid.get(guid);
			} else {
				// file not known as a downloaded document or attachment
				bHasToBeUploadedFile = true;
				continue;
			}

			// The length is read before deletion because File.length returns 0 once the file is
			// gone.
			long fileLength = file.length();
			FileUtil.deleteFileOrDirectoryQuietly(file);
			mClearSize -= fileLength;

			if (doc != null) {
				WizDatabase database = WizDatabase.getDb(mContext, mUserId,
						kbGuid);
				// Flags the object as changed on the server so it shows as needing download again.
				// Both the database row and the in-memory object are updated before listeners are
				// notified.
				database.setDocumentServerChanged(guid);
				doc.serverChanged = 1;
				WizEventsCenter.sendObjectSyncStatusChangedMessage(doc,
						WizEventsCenter.WizObjectSyncStatus.ObjectToBeDownloaded);
			}
			if (at != null) {
				WizDatabase database = WizDatabase.getDb(mContext, mUserId,
						kbGuid);
				database.setAttachmentServerChanged(guid, true);
				at.serverChanged = 1;
				WizEventsCenter.sendObjectSyncStatusChangedMessage(at,
						WizEventsCenter.WizObjectSyncStatus.ObjectToBeDownloaded);
			}
		}
		return bHasToBeUploadedFile;
	}

	@Override
	public void run() {
		super.run();
		onStart();
		boolean bHasToBeUploadedFile = false;
		try {
			if (initNotesFileData()) {
				initDocumentsData();
				bHasToBeUploadedFile = onClearSDCardData();
			}
		} catch (Exception e) {
			// The exception is reported, but onEnd below still runs, so listeners always receive a
			// final callback.
			onException(e);
		}
		onEnd(bHasToBeUploadedFile);
	}

	private void onStart() {
		if (mClearStatus == null)
			return;

		mHandler.post(new Runnable() {
			public void run() {
				mClearStatus.onStart();
			}
		});
	}

	private void onException(final Exception e) {
		if (mClearStatus == null)
			return;

		mHandler.post(new Runnable() {
			public void run() {
				mClearStatus.onException(e);
			}
		});
	}

	private void onEnd(final boolean bHasToBeUploadedFile) {
		if (mClearStatus == null)
			return;

		mHandler.post(new Runnable() {
			public void run() {
				mClearStatus.onEnd(bHasToBeUploadedFile);
			}
		});
	}

	/**
	 * This is the only way to create an instance. It sets the listener and the target size before
	 * start, so the worker thread sees them. A clearSize of zero or less deletes nothing.
	 */
	public static void addClearAction(Context context, String userId,
			long clearSize, ClearSDCardCacheStatus clearStatus) {
		WizClearSDCardCacheData action = new WizClearSDCardCacheData(context,
				userId);
		action.mClearStatus = clearStatus;
		action.mClearSize = clearSize;
		action.start();
	}

}
