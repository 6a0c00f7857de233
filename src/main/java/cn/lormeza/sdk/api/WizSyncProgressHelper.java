/*
 * Turns sync milestones into a 0–100 progress bar and publishes it through WizEventsCenter. All
 * state is static and shared by every caller. Fixed milestones cover login, the group list and
 * messages up to 15, and the remaining 85 points are split evenly among kbs, each of which
 * WizSyncDocumentsProgressHelper divides by phase. A separate mode counts offline content
 * downloads, resets the bar and reports downloaded over total as a percentage. onLoginEnd must
 * start a pass, and onGetGroupListEnd must run before any per-kb helper is created, because it
 * sets the slot width.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizUserPreferences;
import cn.lormeza.sdk.util.ToastUtil;

import java.util.List;

public class WizSyncProgressHelper {

	private static final int SYNC_PROGRESS_LOGIN_END = 2;
	private static final int SYNC_PROGRESS_GET_GROUP_LIST_END = 5;
	private static final int SYNC_PROGRESS_UPLOAD_MESSAGES_END = 10;
	private static final int SYNC_PROGRESS_DOWNLOAD_MESSAGES_END = 15;
	private static final int SYNC_PROGRESS_SYNC_DOCUMENTS_BEGIN = 15;
	private static final int SYNC_PROGRESS_SYNC_DOCUMENTS_RANGE = 85;

	private static final int SYNC_PROGRESS_SYNC_DOCUMENTS_END = 100;
	private static final int PROGRESS_MAX = 100;

	/**
	 * mCurrentProgress is the latest target and mProcessedProgress is the last value published;
	 * processProgress walks the latter up to the former.
	 */
	private static int mProcessedProgress;
	private static int mCurrentProgress;

	/**
	 * Width in points of one kb's slot, set by onGetGroupListEnd and read by
	 * WizSyncDocumentsProgressHelper; it stays 0 until then.
	 */
	private static int eachDocumentSyncRange;

	/**
	 * Offline-download mode: the total number of documents to fetch across kbs, and how many have
	 * finished.
	 */
	private static int mSyncOfflineCount;
	private static int mTotalDownloadCount;

	public static void onLoginEnd(String userId) {
		// Starting from zero means the first milestone publishes both 1 and 2.
		mCurrentProgress = 0;
		mProcessedProgress = 0;

		sendSyncProgress(userId, SYNC_PROGRESS_LOGIN_END);
	}

	public static void onGetGroupListEnd(String userId, int groupCount) {
		// Integer truncation can leave points unused: 85/4 gives 21, so the fourth kb ends at
		// 15+63+21 = 99 before the final 100.
		eachDocumentSyncRange = (int) ((double) SYNC_PROGRESS_SYNC_DOCUMENTS_RANGE / groupCount);

		sendSyncProgress(userId, SYNC_PROGRESS_GET_GROUP_LIST_END);
	}

	public static void onUploadMessageEnd(String userId) {
		sendSyncProgress(userId, SYNC_PROGRESS_UPLOAD_MESSAGES_END);
	}

	public static void onDownloadMessageEnd(String userId) {
		sendSyncProgress(userId, SYNC_PROGRESS_DOWNLOAD_MESSAGES_END);
	}

	private static synchronized void sendSyncProgress(String userId, int progress) {
		// Updates for a user other than the current account are ignored; values above 100 are
		// clamped, and a repeat of the current target is dropped.
		if (!TextUtils.equals(userId, WizAccountSettings.getUserId(getContext()))) {
			return;
		}

		if (progress > PROGRESS_MAX)
			progress = PROGRESS_MAX;

		if (mCurrentProgress == progress)
			return;

		mCurrentProgress = progress;
		processProgress();
	}

	private static void processProgress() {
		int processedProgress = mProcessedProgress;
		// Each integer step is published, so moving from 5 to 10 sends 6, 7, 8, 9 and 10; if the
		// target is below the last value, nothing is sent and the marker simply drops to the
		// target.
		while (++processedProgress <= mCurrentProgress) {
			mProcessedProgress = processedProgress;
			WizEventsCenter.sendSyncProgressMessage(mProcessedProgress);
		}
		mProcessedProgress = mCurrentProgress;
	}

	public static void onSyncDocumentsEnd(String userId) {
		sendSyncProgress(userId, SYNC_PROGRESS_SYNC_DOCUMENTS_END);
	}

	public static void onSyncOfflineDataBegin (String userId, List<WizKb> mediaList) {
		if (!TextUtils.equals(userId, WizAccountSettings.getUserId(getContext()))) {
			return;
		}

		// 获取所有下载离线数据
		int allCount = 0;
		for (WizKb kb : mediaList) {
			// The personal kb is opened with a null kb guid; this sum becomes the denominator in
			// onSyncOfflineDataDownload.
			allCount += WizDatabase.getDb(getContext(), userId, kb.isPersonalKb() ? null : kb.kbGuid)
					.getNeedToBeDownloadedDocumentsCount();
		}

		mSyncOfflineCount = allCount;
		mTotalDownloadCount = 0;

		// The bar is reset to 0 and the one-time prompt considered only when there is something to
		// download.
		if (allCount > 0) {
			mCurrentProgress = 0;
			mProcessedProgress = 0;
			WizEventsCenter.sendSyncProgressMessage(mCurrentProgress);
			showSyncNoteDataPromptIfNeed(userId);
		}
	}

	private static void showSyncNoteDataPromptIfNeed(String userId) {
		// The prompt is shown once per user; the preference is set right after the toast.
		if (WizUserPreferences.hasShowSyncNoteDataTip(getContext(), userId)) {
			return;
		}

		ToastUtil.showShortToastInThread(getContext(), R.string.prompt_start_sync_note_data);
		WizUserPreferences.setShowSyncNoteDataTip(getContext(), userId);
	}

	public static void onSyncOfflineDataDownload(String userId) {
		if (!TextUtils.equals(userId, WizAccountSettings.getUserId(getContext()))) {
			return;
		}

		int downloadedCount = ++mTotalDownloadCount;
		// Example: 3 of 8 documents gives 37.5, truncated to 37. With a total of 0 the division
		// yields Infinity, which casts to Integer.MAX_VALUE and is clamped to 100.
		double progress = downloadedCount * 1.0 / mSyncOfflineCount * 100.0;

		sendSyncProgress(userId, (int) progress);
	}

	private static Context getContext() {
		return WizSDK.getApplicationContext();
	}

	/**
	 * Maps a kb's own phase marks, from 5 up to 100, into that kb's slot of the overall bar.
	 */
	public static class WizSyncDocumentsProgressHelper {

		/**
		 * The phase marks in kb-local points are 5, 10, 15, 25, 45, 55, 60, 70, 90 and 100; the
		 * upload key-value mark is built from the upload-deleted mark.
		 */
		private static final int SYNC_DOCUMENTS_PROGRESS_UPLOAD_DELETED_GUIDS_END = 5;
		private static final int SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_DELETED_GUIDS_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_DELETED_GUIDS_END + 5);
		private static final int SYNC_DOCUMENTS_PROGRESS_UPLOAD_KEY_VALUES_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_DELETED_GUIDS_END + 10);
		private static final int SYNC_DOCUMENTS_PROGRESS_UPLOAD_TAGS_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_KEY_VALUES_END + 10);
		private static final int SYNC_DOCUMENTS_PROGRESS_UPLOAD_DOCUMENTS_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_TAGS_END + 20);
		private static final int SYNC_DOCUMENTS_PROGRESS_UPLOAD_ATTACHMENTS_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_DOCUMENTS_END + 10);
		private static final int SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_KEY_VALUES_END = (SYNC_DOCUMENTS_PROGRESS_UPLOAD_ATTACHMENTS_END + 5);
		private static final int SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_TAGS_END = (SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_KEY_VALUES_END + 10);
		private static final int SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_DOCUMENTS_END = (SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_TAGS_END + 20);
		private static final int SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_ATTACHMENTS_END = (SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_DOCUMENTS_END + 10);
		private static final int SYNC_DOCUMENTS_PROGRESS_MAX = 100;

		private String userId;
		private Integer mStartProgress;

		public WizSyncDocumentsProgressHelper(String userId) {
			this.userId = userId;
			// Single-kb use: the earlier milestones are replayed with one group, so the slot spans
			// all 85 points from 15.
			WizSyncProgressHelper.onLoginEnd(userId);
			WizSyncProgressHelper.onGetGroupListEnd(userId, 1);
			WizSyncProgressHelper.onUploadMessageEnd(userId);
			WizSyncProgressHelper.onDownloadMessageEnd(userId);
			initStartProgress(0);

			// Both counters are zeroed after the replay, so the next update republishes every step
			// from 1.
			mProcessedProgress = 0;
			mCurrentProgress = 0;
		}

		public WizSyncDocumentsProgressHelper(String userId, int groupIndex) {
			this.userId = userId;

			initStartProgress(groupIndex);
		}

		private void initStartProgress(int groupIndex) {
			// The slot starts at 15 plus the index times the slot width; index 2 with width 21
			// starts at 57.
			mStartProgress = (SYNC_PROGRESS_SYNC_DOCUMENTS_BEGIN + groupIndex * eachDocumentSyncRange);
		}

		public void onUploadDeletedGUIDsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_UPLOAD_DELETED_GUIDS_END);
		}

		public void onDownloadDeletedGUIDsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_DELETED_GUIDS_END);
		}

		public void onUploadKeyValuesEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_UPLOAD_KEY_VALUES_END);
		}

		public void onUploadTagsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_UPLOAD_TAGS_END);
		}

		public void onUploadDocumentsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_UPLOAD_DOCUMENTS_END);
		}

		public void onUploadAttachmentsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_UPLOAD_ATTACHMENTS_END);
		}

		public void onDownloadKeyValuesEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_KEY_VALUES_END);
		}

		public void onDownloadTagsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_TAGS_END);
		}

		public void onDownloadDocumentsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_DOCUMENTS_END);
		}

		public void onDownloadAttachmentsEnd() {
			sendDocumentProgressMessage(userId, SYNC_DOCUMENTS_PROGRESS_DOWNLOAD_ATTACHMENTS_END);
		}

		private void sendDocumentProgressMessage(String userId, int documentProgress) {
			// Integer arithmetic: width 21 at the 45 mark gives 21*45/100 = 9, so kb index 2
			// reports 57+9 = 66.
			int nRegionProgress = eachDocumentSyncRange * documentProgress / SYNC_DOCUMENTS_PROGRESS_MAX;
			WizSyncProgressHelper.sendSyncProgress(userId,
					mStartProgress + nRegionProgress);
		}
	}
}
