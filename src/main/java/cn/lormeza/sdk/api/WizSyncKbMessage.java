/*
 * Syncs system messages for one user with the server. Local read and delete marks are uploaded
 * first, then newer messages are downloaded in pages. Begin and end events frame the pass, and the
 * finally block sends the end event whatever happens. Exceptions are logged and reported rather
 * than thrown. The download position is kept as a message version in the personal database.
 */
package cn.lormeza.sdk.api;

import cn.lormeza.sdk.api.WizObject.WizMessage;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class WizSyncKbMessage extends WizSyncKb {

	private WizSyncKbMessage(String userId, String kbGuid) {
		super(userId, kbGuid);
	}

	public static WizSyncKb createMessage(String userId) {
		return new WizSyncKbMessage(userId, "message_kb_guid");
	}

	@Override
	void sync() {
		if (WizDatabase.isAnonymousUserId(getUserId()))
			return;
		try {
			WizEventsCenter.sendMessagesSyncBeginMessage();
			if (isStop())
				return;
			uploadMessages();
			if (isStop())
				return;
			downloadMessages();
		} catch (Exception e) {
			Logger.printExceptionToFile(e);
			WizEventsCenter.sendSyncExceptionMessage(e);
		} finally {
			WizEventsCenter.sendMessagesSyncEndMessage();
		}
	}

	/**
	 * 下载服务器的消息
	 */
	public synchronized void downloadMessages() throws Exception {
		// Pages of up to 500 start just after the stored version, and each page's version is saved
		// before the next request, so an interrupted run resumes after the last saved page.
		final int limit = 500;
		long localVersion = getPersonalDb().getMessageVersion();
		long serverVersion = getAsServer().getMessageMaxVersionFromServer(
				getPersonalDb().getUserInfo().userGuid);
		// Nothing is fetched when the stored version already equals or passes the server's
		// maximum.
		if (localVersion >= serverVersion)
			return;
		ArrayList<WizMessage> messageList = new ArrayList<WizMessage>();
		while (true) {
			if (isStop())
				return;
			messageList = getAsServer().getMessages(
					localVersion + 1, limit);
			if (messageList.isEmpty()) {
				break;
			}
			long maxVersion = getMaxVersion(messageList, localVersion);
			getPersonalDb().saveServerMessages(messageList);
			getPersonalDb().setMessageVersion(maxVersion);
			// A page shorter than the limit is the last one.
			if (messageList.size() != limit)
				break;
			localVersion = maxVersion;
		}
		// After paging, the stored version is set to the server maximum read at the start.
		getPersonalDb().setMessageVersion(serverVersion);
		WizSyncProgressHelper.onDownloadMessageEnd(getUserId());
	}

	/**
	 * 上传本地的消息
	 */
	private void uploadMessages() throws IOException {
		ArrayList<WizMessage> readModifiedMessages = getPersonalDb()
				.getModifiedReadedMessages();
		ArrayList<WizMessage> deleteModifiedMessages = getPersonalDb()
				.getModifiedDeletedMessages();
		if (readModifiedMessages.size() > 0) {
			getAsServer().markMessageRead(readModifiedMessages);
		}

		if (deleteModifiedMessages.size() > 0) {
			getAsServer().deleteMessagesFromServer(deleteModifiedMessages);
		}

		// The ids from both lists go to onUploadedMessages together, and only after both server
		// calls returned without throwing; when nothing was modified, neither that call nor the
		// progress event happens.
		ArrayList<String> messages = new ArrayList<String>();
		for (WizMessage msg : readModifiedMessages) {
			messages.add(Long.toString(msg.messageId));
		}

		for (WizMessage msg : deleteModifiedMessages) {
			messages.add(Long.toString(msg.messageId));
		}

		if (messages.size() == 0)
			return;

		String[] args = new String[messages.size()];
		messages.toArray(args);
		getPersonalDb().onUploadedMessages(args);
		WizSyncProgressHelper.onUploadMessageEnd(getUserId());
	}
}
