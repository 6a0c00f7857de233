/*
 * Saves a web page into the user's notes in one of two ways: the server gathers it, or, when
 * offline, a local document stores the URL. start picks the path. Online requests run through
 * WizAsyncAction, whose worker sends a gather request tagged with a fresh task GUID and then polls
 * its status. The offline path saves the document and reports on the calling thread. A
 * URL2WizActionData object travels with each request and carries the server title from polling to
 * the callbacks.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import cn.lormeza.sdk.R;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.NetworkUtil;
import cn.lormeza.sdk.util.TimeUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import org.json.JSONObject;

/**
 * 网页收藏
 */
public class URL2WizAction {
	/**
	 * Thrown by URL2Wiz when the account has no inbox email for the current server; the worker
	 * rethrows it instead of folding it into SAVE_FAILED.
	 */
	public static class NoMyWizException extends Exception {}

	private static class URL2WizActionData {
		/**
		 * Set by check from the status message; stays null on the offline path and when polling
		 * ends without a final status.
		 */
		String serverTitle;
		String url;
		String folder;
		String defaultTitle;
		Context ctx;
		Object task;

		URL2WizActionData(Context ctx, String url, String folder, String defaultTitle, Object task) {
			this.ctx = ctx;
			this.url = url;
			this.folder = folder;
			this.task = task;
			this.defaultTitle = defaultTitle;
		}
	}

	private interface URL2WizTask {
		void onBegin();
	}

	public interface URL2WizWithoutCheckTask extends URL2WizTask{
		void onSuccess(String title);

		void onFailed(String title);
	}

	public interface URL2WizWithCheckTask extends URL2WizTask{
		void onSuccess(String serverTitle, String defaultTitle);

		void onFailed(String title, String defaultTitle, Exception e);
	}
	/**
	 * Result codes passed from the worker to onEnd. UNKNOW_RESULT is reported through onFailed
	 * there.
	 */
	private static final int SAVE_FAILED = -1;
	private static final int SAVE_SUCCESS = 1;
	private static final int UNKNOW_RESULT = 0;
	private static final URL2WizAction mAction;
	static {
		mAction = new URL2WizAction();
	}

	private URL2WizAction() {
	}

	/**
	 * The path is chosen from NetworkUtil.isOnline at call time; with the network down the task
	 * gets its outcome before start returns.
	 */
	public static void start(Context ctx, String url, String folder, String defaultTitle, URL2WizWithCheckTask task) {
		if (NetworkUtil.isOnline()) {
			mAction.executeWithCheck(ctx, url, folder, defaultTitle, task);
		} else {
			onNetworkUnavailable(ctx, url, folder, defaultTitle, task);
		}
	}

	/**
	 * Saves locally and reports at once; onBegin is not called on this path.
	 */
	private static void onNetworkUnavailable(Context ctx, String url, String folder, String defaultTitle, URL2WizTask task) {
		URL2WizActionData data = new URL2WizActionData(ctx, url, folder, defaultTitle, task);
		// Becomes SAVE_SUCCESS only if the local save returns without throwing; any exception is
		// logged and reported as failure.
		int saveResult = UNKNOW_RESULT;
		try {
			mAction.saveDocumentByLocal(data);
			saveResult = SAVE_SUCCESS;
		} catch (Exception e) {
			Logger.printExceptionToFile(ctx, e);
		}
		if (task instanceof URL2WizWithCheckTask) {
			URL2WizWithCheckTask checkTask = (URL2WizWithCheckTask)task;
			if (saveResult != UNKNOW_RESULT) {
				// serverTitle is still null here, since no server polling took place.
				checkTask.onSuccess(data.serverTitle, data.defaultTitle);
			} else {
				checkTask.onFailed(data.serverTitle, data.defaultTitle, null);
			}
		} else {
			URL2WizWithoutCheckTask checkTask = (URL2WizWithoutCheckTask)task;
			if (saveResult != UNKNOW_RESULT) {
				checkTask.onSuccess(data.defaultTitle);
			} else {
				checkTask.onFailed(data.defaultTitle);
			}
		}
	}

	private boolean saveDocumentByURL(URL2WizActionData data) {
		String userId = WizAccountSettings.getUserId(data.ctx);
		boolean seccess = true;
		try {
			WizDatabase.getDb(data.ctx, userId, null).saveDocumentByUrl(WizMisc.genGUID(), data.defaultTitle, data.url,
					data.folder);
		} catch (Exception e) {
			seccess = false;
			Logger.printExceptionToFile(e);
		}
		return seccess;

	}

	/**
	 * Writes a record under a new GUID in the target folder, stamped with the current time and
	 * holding defaultTitle and the URL; exceptions go to the caller.
	 */
	private void saveDocumentByLocal(URL2WizActionData data) throws Exception {
		String userId = WizAccountSettings.getUserId(data.ctx);
		WizDatabase db = WizDatabase.getDb(data.ctx, userId , null);
		db.saveDocument(WizMisc.genGUID(), data.folder, "", "document", "att", TimeUtil.getCurrentStringWithSqlPattern()
				, 1, data.defaultTitle, data.url, true, new String[0], false);
	}

	private void URL2Wiz(Context ctx, String url, String folder) throws Exception {
		URL2Wiz(ctx, url, folder, null);
	}

	/**
	 * Sends the gather request under the mailbox name taken from the user's inbox email; guid is
	 * the task id that check later polls.
	 */
	private void URL2Wiz(Context ctx, String url, String folder, String guid) throws Exception {
		String userId = WizAccountSettings.getUserId(ctx);
		if(WizDatabase.isAnonymousUserId(userId)){
			throw new Exception("no user");
		}
		WizDatabase db = WizDatabase.getDb(ctx, userId, "");
		WizObject.WizUserInfo info = db.getUserInfo();

		String email;
		// An empty configured server address selects mywizEmail; any other address selects
		// wizMyWizEmail.
		if (TextUtils.isEmpty(WizSystemSettings.getServerAddress(userId, ""))) {
			email = info.mywizEmail;
		} else {
			email = info.wizMyWizEmail;
		}
		if (TextUtils.isEmpty(email)) {
			throw new NoMyWizException();
		}

		String mywizName = "";
		if (email.endsWith("@inbox.notes.example")) {
			mywizName = email.substring(0, email.length() - "@inbox.notes.example".length());
		}
		if (TextUtils.isEmpty(mywizName)) {
			throw new Exception("no user");
		}
		WizASXmlRpcServer.getInstance().url2Wiz(url, folder, mywizName, guid);
	}

	private boolean saveDocumentByAndroidDevice(URL2WizActionData data) throws Exception {
		return false;
	}

	/**
	 * Wraps the request in a URL2WizActionData and hands it to WizAsyncAction; the action below
	 * routes results to the task.
	 */
	private void executeWithCheck(final Context ctx, String url, String folder, String defaultTitle, Object task) {
		URL2WizActionData actionData = new URL2WizActionData(ctx, url, folder, defaultTitle, task);
		WizAsyncAction.startAsyncAction(actionData, new WizAsyncAction.WizAction() {
			@Override
			public void onStatus(Object data, String status, int count, int max, Object detail) {

			}

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
				URL2WizActionData actionData = (URL2WizActionData)data;
				int result = URL2WizWithCheckCore(actionData);
				// SAVE_FAILED means the request or the polling threw something other than NoMyWizException.
				if (result == SAVE_FAILED) {
					if (saveDocumentByAndroidDevice(actionData)) {
						result = SAVE_SUCCESS;
					} else {
						result = SAVE_FAILED;
					}
				}
				return result;
			}


			private int URL2WizWithCheckCore(URL2WizActionData data) throws Exception {

				// Stays SAVE_FAILED when URL2Wiz or check throws. NoMyWizException is rethrown so the
				// caller learns the account lacks an inbox.
				int code = SAVE_FAILED;
				try {
					String taskID = WizMisc.genGUID();
					URL2Wiz(data.ctx, data.url, data.folder, taskID);
				    // code is assigned only when check returns, so a JSON or network error while
				    // polling leaves SAVE_FAILED.
				    code = check(data, taskID);
				} catch (Exception e) {
					if (e instanceof NoMyWizException) {
						throw e;
					}
				}
				return code;
			}

			// Polls up to 21 times as numOfChecked runs 0 to 20. The first five polls wait 5 s
			// each and the rest 10 s, so giving up as UNKNOW_RESULT costs 5×5 + 16×10 = 185 s of
			// sleep. An empty response just polls again.
			private int check(URL2WizActionData data, String taskID) throws Exception{
				int numOfChecked = -1;
				final int max = 20;
				final int timeToCheckLocal = 5;
				final int tryTimeToCheckLocal = 5;
				while (true) {
					numOfChecked++;
					if (numOfChecked > max) {
						return UNKNOW_RESULT;
					}
					if (numOfChecked < tryTimeToCheckLocal) {
						Thread.sleep(timeToCheckLocal * 1000);
					} else {
						Thread.sleep(timeToCheckLocal * 2 * 1000);
					}
					String res = WizASXmlRpcServer.getInstance().getGatherStatus(taskID);
					if (!TextUtils.isEmpty(res)) {
						JSONObject json = new JSONObject(res);
						int returnCode = json.getInt("return_code");
						if (returnCode == 200) {
							String status = json.getString("status");
							// Status 0 means saved, and message carries the title the server used;
							// error also passes its message as the title; any other status keeps
							// polling.
							if ("0".equals(status)) {
								data.serverTitle = json.getString("message");
								return SAVE_SUCCESS;
							} else if ("error".equals(status) ) {
								data.serverTitle = json.getString("message");
								return SAVE_FAILED;
							} else {
								continue;
							}
						} else if (returnCode == -304){
							ToastUtil.showLongToast(data.ctx, R.string.toast_url2wiz_error_personal_traffic_exhausted);
							return UNKNOW_RESULT;
						} else {
							return UNKNOW_RESULT;
						}
					}
				}
			}

			@Override
			public void onException(Object data, Exception e) {
				Logger.printExceptionToFile(ctx, e);
				URL2WizActionData url2wiz = (URL2WizActionData)data;
				getTask(data).onFailed(url2wiz.serverTitle, url2wiz.defaultTitle, e);
			}

			@Override
			public void onEnd(Object data, Object res) {
				URL2WizActionData actionData = (URL2WizActionData)data;
				int value = (Integer)res;
				// UNKNOW_RESULT is treated like SAVE_FAILED, so the task always gets an outcome.
				if (value == SAVE_SUCCESS) {
					getTask(data).onSuccess(actionData.serverTitle, actionData.defaultTitle);
				} else {
					getTask(data).onFailed(actionData.serverTitle, actionData.defaultTitle, null);
				}
			}

			@Override
			public void onBegin(Object data) {
				getTask(data).onBegin();
			}

			// The cast holds because executeWithCheck is reached only from start, which takes a
			// URL2WizWithCheckTask.
			private URL2WizWithCheckTask getTask(Object data) {
				URL2WizActionData actionData = (URL2WizActionData)data;
				return (URL2WizWithCheckTask)(actionData.task);
			}

		});
	}

}
