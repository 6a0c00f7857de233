/*
 * Shows or cancels the status-bar create-note notification through static start and stop, showing
 * it only when that setting is on; destroying the service also cancels it.
 */
package cn.lormeza.note.service;

import android.content.Context;

import cn.lormeza.sdk.settings.WizSystemSettings;

/**
 * 创建文档的Service.
 */
public class CreateNoteService extends WizService {

	public static void start(Context context) {
		if (!WizSystemSettings.isStatusBarCreateOpen(context)) {
			return;
		}
		WizNotification.getInstance(context).showCreateNotification(context);
	}

	public static void stop(Context context) {
		WizNotification.getInstance(context).cancelCreateNotification();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		WizNotification.getInstance(this).cancelCreateNotification();
		super.onDestroy();
	}

}
