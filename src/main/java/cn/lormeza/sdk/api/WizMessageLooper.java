/*
 * Runs a one-shot background check that downloads new messages when the user allows it. Download
 * is blocked inside the configured quiet window and otherwise needs an enabled, connected Wi-Fi or
 * mobile network. The thread then compares the server's highest message version with the local
 * one. Only when the server is ahead does it save the group list, download messages, and broadcast
 * sync begin and end events carrying the stored messages not yet notified.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class WizMessageLooper extends Thread {
	private Context mContext;

	public WizMessageLooper(Context context) {
		mContext = context;
	}

	/**
	 * 当前是否可以下载
	 */
	private boolean canDataDownload() {
		// The quiet window wins over network settings. Outside it, either enabled and connected
		// network type is enough.
		if (isInNoDisturbTime(System.currentTimeMillis())) {
			return false;
		} else {
			boolean receiveInWifi = WizSystemSettings.isReceiveMessageInWifi(mContext);
			boolean receiveInMobileNetworks = WizSystemSettings.isReceiveMessageInMobileNetworks(mContext);
			if (receiveInWifi && NetworkUtil.isWifiConnected()) {
				return true;
			} else if (receiveInMobileNetworks && NetworkUtil.isMobileConnected(mContext)) {
				return true;
			}
		}
		return false;
	}

	private boolean isInNoDisturbTime(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		WizSystemSettings.WizTime begainTime = WizSystemSettings.getFeatureAlertsBegainTime(mContext);
		WizSystemSettings.WizTime endTime = WizSystemSettings.getFeatureAlertsEndTime(mContext);

		// Starts as true, so each branch only clears it when the time is shown to lie outside the
		// window. Both window ends count as inside.
		boolean isInNoDisturbTime = true;

		// The window lies within one day. For example, with 09:00–17:30, the time 17:30 is inside
		// and 17:31 is not.
		if (begainTime.hourOfDay < endTime.hourOfDay) {
			if (!((hour > begainTime.hourOfDay && hour < endTime.hourOfDay) || (hour == begainTime.hourOfDay && minute >= begainTime.minute) || (hour == endTime.hourOfDay && minute <= endTime.minute))) {
				isInNoDisturbTime = false;
			}
		} else if (begainTime.hourOfDay == endTime.hourOfDay) {
			if (begainTime.minute < endTime.minute) {
				if (!(hour == begainTime.hourOfDay && minute >= begainTime.minute && minute <= endTime.minute)) {
					isInNoDisturbTime = false;
				}
			} else if (begainTime.minute == endTime.minute) {
				if (!(hour == begainTime.hourOfDay && minute == begainTime.minute)) {
					isInNoDisturbTime = false;
				}
			} else if (begainTime.minute > endTime.minute) {
				// Here the window wraps round the whole day. With begin 08:50 and end 08:10, only
				// 08:11 to 08:49 fall outside it.
				if (hour == begainTime.hourOfDay && minute > endTime.minute && minute < begainTime.minute) {
					isInNoDisturbTime = false;
				}
			}
		} else if (begainTime.hourOfDay > endTime.hourOfDay) {
			// The window crosses midnight. With 22:00–07:00, 12:30 is outside, while 23:10 and
			// 06:59 stay inside.
			if (hour > endTime.hourOfDay && hour < begainTime.hourOfDay) {
				isInNoDisturbTime = false;
			} else if (hour == begainTime.hourOfDay && minute < begainTime.minute) {
				isInNoDisturbTime = false;
			} else if (hour == endTime.hourOfDay && minute > endTime.minute) {
				isInNoDisturbTime = false;
			}
		}

		return isInNoDisturbTime;
	}

	/**
	 * Saves the server's group list locally before downloading messages, then reads back the
	 * messages stored as not yet notified.
	 */
	private List<WizObject.WizMessage> startMessageDownload(String oldUserId, long oldVersion) throws Exception {
		WizDatabase db = WizDatabase.getDb(mContext, oldUserId, null);
		// 登陆

		WizASXmlRpcServer server = WizASXmlRpcServer.getInstance();

		// 群组列表
		ArrayList<WizObject.WizKb> kbs = server.getGroupList();
		// 保存到本地数据库
		db.saveDownloadKbs(kbs);
		// --群组列表--------------------------------------------------------------------

		// 消息: the current sync's message download
		((WizSyncKbMessage) WizSyncKbMessage.createMessage(oldUserId)).downloadMessages();
		return db.getUnNotifyMessages();
	}

	public static void startWizMessageLooperThread(Context context) {
		Thread messageLooperThread = WizStatusCenter.getCurrentWizMessageLooperThread("WizMessageLooper");
		// Reuses the thread registered under this key while it is alive. Otherwise a new looper
		// replaces it in the registry.
		if (messageLooperThread == null || !messageLooperThread.isAlive()) { // 还没有启动,或者已经死掉
			messageLooperThread = new WizMessageLooper(context);
			WizStatusCenter.setCurrentWizMessageLooperThread("WizMessageLooper", messageLooperThread);
			messageLooperThread.start();
		}
	}

	@Override
	public void run() {
		if (canDataDownload()) {
			String userId = WizAccountSettings.getUserId(mContext);
			// Requires a non-empty account that differs from the fixed anonymous id.
			if (!TextUtils.isEmpty(userId) && !TextUtils.equals(userId, "anonymous@lormeza.cn")) {
				String personGuid = WizAccountSettings.getUserGuid(mContext);
				if (!TextUtils.isEmpty(personGuid)) {
					Long resultLong = null;
					try {
						resultLong = WizASXmlRpcServer.getInstance().getMessageMaxVersionFromServer(personGuid);
					} catch (IOException e) {
						Logger.printExceptionToFile(mContext, e);
					} catch (JSONException e) {
						Logger.printExceptionToFile(mContext, e);
					}
					long oldVersion = WizDatabase.getDb(mContext, userId, "").getMessageVersion();
					// The value stays null when the version request failed, and no download is
					// attempted then.
					if (resultLong != null && resultLong.longValue() > oldVersion) {
						try {
							WizEventsCenter.sendMessagesSyncBeginMessage();
							List<WizObject.WizMessage> returnData = startMessageDownload(userId, oldVersion);
							WizEventsCenter.sendMessagesSyncEndMessage(returnData);
						} catch (Exception e) {
							e.printStackTrace();
							// Sends an empty end event on failure, so every begin event is still
							// matched by an end event.
							WizEventsCenter.sendMessagesSyncEndMessage(new ArrayList<WizObject.WizMessage>());
						}
					}
				}
			}
		}
	}
}
