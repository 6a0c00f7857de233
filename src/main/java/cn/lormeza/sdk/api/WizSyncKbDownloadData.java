/*
 * Downloads the content of documents and then attachments for one knowledge base. The whole pass
 * is skipped when downloads are limited to Wi-Fi and Wi-Fi is not connected. Each loop asks the
 * database for the next item still needing download, passing the set of guids that have failed so
 * far. A loop stops on a stop request, when no item is left, or once a sixth distinct item has
 * failed. The database and server objects are looked up again on every call from the user id and
 * kb guid given to the constructor.
 */
package cn.lormeza.sdk.api;

import android.os.SystemClock;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadingException;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizLocalNotSaveException;
import cn.lormeza.sdk.api.WizObject.WizAttachment;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ServerAttachmentNotExistsException;
import cn.lormeza.sdk.exception.ServerDocumentNotExistsException;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;

import java.util.HashSet;
import java.util.Set;

public class WizSyncKbDownloadData extends WizSyncKb {

	protected WizSyncKbDownloadData(String userId, String kbGuid) {
		super(userId, kbGuid);
	}

	@Override
	void sync() throws Exception {
		if (isStop())
			return;
		if (skipDownloadData()) {
			return;
		}
		downloadDocumentsData();
		// The stop check between the two passes ends the work before any attachment download
		// starts.
		if (isStop())
			return;
		downloadAttachmentsData();
	}

	private boolean skipDownloadData() {
		boolean onlyWifiDownload = WizSystemSettings.isWifiOnlyDownloadData(getContext());
		boolean isConnectWifi = NetworkUtil.isWifiConnected();
		// 如果只有Wifi下载，但是当前网络没有连接Wifi，那么跳过下载
		if (onlyWifiDownload && !isConnectWifi) {
			return true;
		}
		return false;
	}

	private void downloadDocumentsData() {
		Set<String> failedGuids = new HashSet<String>();
		while (true) {
			if (isStop())
				return;
			// More than 5 guids means a sixth distinct document failed with an unexpected error,
			// and the pass gives up at that point.
			if (failedGuids.size() > 5)
				return;
			WizDocument doc = getDocumentDb().getNextDocumentNeedToBeDownloaded(failedGuids);
			if (doc == null)
				return;
			// The record is reread by guid and fetched only when it exists and its localChanged is
			// 0; any other record is left alone and the loop asks again.
			WizDocument demo = getDocumentDb().getDocumentByGuid(doc.guid);
			if (demo != null && demo.localChanged == 0) {
				try {
					WizEventsCenter.sendSyncStatusMessage(R.string.sync_downloading_note, demo.title);
					getKsServer().downloadDocumentData(demo, null);
					// Each successful document download moves the offline-data progress forward by
					// one document.
					WizSyncProgressHelper.onSyncOfflineDataDownload(getUserId());
				} catch (ServerDocumentNotExistsException e) {
					Logger.printExceptionToFile(e);
					// For the personal kb the literal string "null" is sent in place of a kb guid.
					String kbGuid = isPersonal() ? "null" : getDocumentDb().getKb().kbGuid;
					WizEventsCenter.sendSyncStatusMessage(R.string.delete_note_info, demo.title, demo.guid, kbGuid);
				} catch (WizLocalNotSaveException e) {
					Logger.printExceptionToFile(e);
				} catch (WizDownloadingException e) {
					// A WizDownloadingException makes the loop sleep one second and ask again; it
					// is not counted as a failure.
					SystemClock.sleep(1 * 1000);
				} catch (Exception e) {
					Logger.printExceptionToFile(e);
					failedGuids.add(demo.guid);
				}
			}
		}
	}

	private void downloadAttachmentsData() {
		Set<String> failedGuids = new HashSet<String>();
		while (true) {
			if (isStop())
				return;
			if (failedGuids.size() > 5)
				return;
			WizAttachment attachment = getDocumentDb().getNextAttachmentNeedToBeDownloaded(failedGuids);
			if (attachment == null)
				return;
			WizAttachment demo = getDocumentDb().getAttachmentByGuid(attachment.guid);
			if (demo != null && demo.localChanged == 0) {
				try {
					WizDocument doc = getDocumentDb().getDocumentByGuid(demo.docGuid);
					// An attachment whose parent document is missing locally is skipped without
					// being counted as failed.
					if (doc == null)
						continue;
					getKsServer().downloadAttachmentData(demo, null);
				} catch (ServerAttachmentNotExistsException e) {
					Logger.printExceptionToFile(e);
				} catch (Exception e) {
					Logger.printExceptionToFile(e);
					failedGuids.add(demo.guid);
				}
			}
		}
	}

	/**
	 * A fresh lookup on each call, keyed by context, user id and kb guid.
	 */
	public WizDatabase getDocumentDb() {
		return WizDatabase.getDb(getContext(), getUserId(), getKbGuid());
	}

	public String getBizGuid(){
		return getDocumentDb().getBizGuid();
	}

	public WizKSXmlRpcServer getKsServer() {
		return WizKSXmlRpcServer.getInstance(getKbGuid());
	}

	public boolean isPersonal() {
		return getDocumentDb().isPersonalKb();
	}
}
