/*
 * Runs the account-wide sync for one user: user info and avatar, the group list, business info,
 * messages, then documents for every knowledge base, and finally reminders. It does nothing for an
 * anonymous user id, and sync checks isStop between steps. Documents are synced in two passes over
 * the same kb list, with the personal kb first. The first pass syncs metadata through
 * WizSyncKbDocument and the second downloads content through WizSyncKbDownloadData. Before each kb
 * in either pass, a high-priority task from the callback, if one is waiting, is synced first.
 */
package cn.lormeza.sdk.api;

import android.text.TextUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.api.WizObject.WizKb;
import cn.lormeza.sdk.api.WizObject.WizKbInfoVersion;
import cn.lormeza.sdk.api.WizObject.WizKeyValue;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WizSyncKbManual extends WizSyncKb {

	/**
	 * Supplies a WizSyncKb to run ahead of the next kb; when it is null, no task is inserted.
	 */
	private WizSync.GetHighPriorityTaskCallback getTaskCallback;

	private WizSyncKbManual(String userId,
			String kbGuid,
			WizSync.GetHighPriorityTaskCallback getTaskCallback) {
		super(userId, kbGuid);
		this.getTaskCallback = getTaskCallback;
	}

	public static WizSyncKb createManual(String userId,
			WizSync.GetHighPriorityTaskCallback getTaskCallback) {
		// The guid is a fixed label, since this pass spans every kb of the user.
		return new WizSyncKbManual(userId, "manual_kb_guid", getTaskCallback);
	}

	@Override
	void sync() throws Exception {
		if (WizDatabase.isAnonymousUserId(getUserId()))
			return;
		if (isStop())
			return;
		updateUser();
		if (isStop())
			return;
		updateKb();
		if (isStop())
			return;
		downloadBizInfo();
		if (isStop())
			return;
		syncMessage();
		if (isStop())
			return;
		syncDocument();
		if (isStop())
			return;
		initRemind();
	}

	private void initRemind() {
		try{
			// Failures in reminder setup are logged and swallowed, so they never fail a sync that
			// has otherwise finished.
			WizRemindHelper.getHelper().initRemind();
			// the lists showing today's reminders count them again
			WizEventsCenter.sendRemindItemShowMessage(WizSystemSettings.isShowTodayRemindItem(WizSDK.getApplicationContext()));
		}catch (Exception e){
			Logger.printExceptionToFile(e);
		}
	}

	private void syncKbDocumentIfNeeded() throws Exception{
		if(getTaskCallback == null)
			return;
		WizSyncKb kb = getTaskCallback.getHighPriorityTask();
		if (kb == null)
			return;
		kb.sync();
	}

	private void syncDocument() throws Exception {
		ArrayList<WizKb> kbs = getPersonalDb().getAllGroups();
		List<String> kbGuids = new ArrayList<String>();
		for (WizKb kb : kbs) {
			kbGuids.add(kb.kbGuid);
		}
		// The empty string at index 0 stands for the personal kb, which keeps it first and makes
		// index i match its progress slot.
		kbGuids.add(0, "");

		Map<String, WizKbInfoVersion> kbVersions = getAsServer().getKbInfoVersions();
		Map<String, Map<String, WizKeyValue>> kvVersions = getAsServer().getAllKeyValueVersions();
		for (int i = 0; i < kbGuids.size(); i++) {
			try {
				if (isStop())
					return;
				syncKbDocumentIfNeeded();
				if (isStop())
					return;
				String kbGuid = kbGuids.get(i);
				if (TextUtils.isEmpty(kbGuid)) {
					// 下载个人知识库需要使用这个
					kbGuid = getPersonalDb().getKb().kbGuid;
				}
				WizSyncProgressHelper.WizSyncDocumentsProgressHelper helper = new WizSyncProgressHelper.WizSyncDocumentsProgressHelper(getUserId(), i);
				WizKbInfoVersion ver = kbVersions.get(kbGuid);
				Map<String, WizKeyValue> map = kvVersions.get(kbGuid);
				// kbGuids.get(i) is still empty for the personal kb, while the version maps are
				// read with the resolved guid.
				WizSyncKbDocument client = new WizSyncKbDocument(getUserId(), kbGuids.get(i), ver, map ,helper);
				client.sync();
			} catch (IOException e) {
				Logger.printExceptionToFile(e);
			}
		}

		// Content download starts only after metadata for every kb has been synced, and the
		// personal kb again comes first with an empty guid.
		for (String kbGuid : kbGuids) {
			try {
				if (isStop())
					return;
				syncKbDocumentIfNeeded();
				if (isStop())
					return;
				WizSyncKbDownloadData client = new WizSyncKbDownloadData(getUserId(), kbGuid);
				client.sync();
			} catch (IOException e) {
				Logger.printExceptionToFile(e);
			}
		}
	}

	private void syncMessage() throws Exception {
		WizSyncKb syncMessageClient = WizSyncKbMessage.createMessage(getUserId());
		syncMessageClient.sync();
	}

	private void downloadBizInfo() throws Exception {
		String data = getAsServer().downloadBizInfos();
		getPersonalDb().saveBizInfos(data);
	}

	private void updateKb() throws Exception {
		ArrayList<WizKb> medias = getAsServer().getGroupList();
		getPersonalDb().saveDownloadKbs(medias);
		WizEventsCenter.sendGroupInfoDownloadedMessage();
		// The +1 counts the personal kb alongside the groups, so the document range is split into
		// groupCount+1 slots; for 3 groups each slot is 85/4, truncated to 21.
		WizSyncProgressHelper.onGetGroupListEnd(getUserId(), medias.size() + 1);
	}

	private void updateUser() throws IOException {
		/**
		 * 给UI发登录同步信息
		 */
		WizEventsCenter.sendSyncStatusMessage(R.string.sync_sign_in);
		getAsServer().updateUserInfo();
		WizAvatarCache.getAvatar(getContext(), getUserId(), getUserId(), true);
		WizSyncProgressHelper.onLoginEnd(getUserId());
	}
}
