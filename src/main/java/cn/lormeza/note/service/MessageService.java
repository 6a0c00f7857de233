/*
 * Listens for message-sync events while running, and when a sync ends it gathers the messages not
 * yet notified and shows them in one notification. Mention, edit and comment messages are kept
 * only if their alert setting is on; every other type is always kept. All fetched messages are
 * then marked notified, including those filtered out.
 */
package cn.lormeza.note.service;

import android.content.Context;
import android.content.Intent;

import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizEventsCenter;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.util.ArrayList;
import java.util.List;

public class MessageService extends WizService implements WizEventsCenter.WizMessagesListener {

	public static void start(Context context) {
		context.startService(new Intent(context, MessageService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, MessageService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registering here and removing in onDestroy ties the listener's lifetime to the
		// service's.
		WizEventsCenter.addMessagesListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WizEventsCenter.removeMessagesListener(this);
	}
	
	@Override
	public void onMessagesSyncBegin() {
	}

	@Override
	public void onMessagesSyncEnd() {
		// Filled by work on the background thread and read by onEnd after work has returned.
		final List<WizObject.WizMessage> unNotifyMessages = new ArrayList<WizObject.WizMessage>();
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

			@Override
			public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object arg) {
				WizDatabase db = WizDatabase.getDb(getApplicationContext(), WizAccountSettings.getUserId(getApplicationContext()), null);
				ArrayList<WizObject.WizMessage> messages = db.getUnNotifyMessages();
				boolean isReceiveAtMessage = WizSystemSettings.isReceiveAtAlertMessage(getApplicationContext());
				boolean isReceiveEditMessage = WizSystemSettings.isReceiveEditAlertMessage(getApplicationContext());
				boolean isReceiveCommentMessage = WizSystemSettings.isReceiveCommentAlertMessage(getApplicationContext());
				for (WizObject.WizMessage wizMessage : messages) {
					switch (wizMessage.getMessageType()) {
					case NEWS:  //mention_me
						if (isReceiveAtMessage) {
							unNotifyMessages.add(wizMessage);
						}
						break;
					case EDIT:  //edit
						if (isReceiveEditMessage) {
							unNotifyMessages.add(wizMessage);
						}
						break;
					case COMMENT:
						if (isReceiveCommentMessage) {
							unNotifyMessages.add(wizMessage);
						}
						break;
					default:
						unNotifyMessages.add(wizMessage);
						break;
					}
				}
				// Runs after the filter loop, so a message skipped by a disabled setting is marked
				// notified as well.
				db.setAllMessageNotify();
				return null;
			}

			@Override
			public void onEnd(Object arg, String result) {
				// The list is passed on even when no message passed the filter.
				WizNotification.getInstance(getApplicationContext()).showMessageNotification(getApplicationContext(), unNotifyMessages);
			}
		});
	}

}
