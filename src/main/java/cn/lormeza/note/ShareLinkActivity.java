/*
 * Base screen for sharing a document as a link with a days limit, a read-count limit and an
 * optional four-digit password. onCreate reads the document and kbGuid from the Intent. A
 * background task then uploads local changes and asks the server for any existing share, whose
 * options seed the checkbox and radio groups before the subclass's initCustom runs. A subclass
 * calls shareDocumentLink, which asks the server for a new or updated link from the checked
 * options. It passes the link, password and input text to the subclass's doShare, then closes the
 * screen.
 */
package cn.lormeza.note;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.security.SecureRandom;

import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizKSXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public abstract class ShareLinkActivity extends WizBaseActivity {
	/**
	 * Value -1 means no limit. It is a key in both maps and the starting value of both limits.
	 */
	private static final int UMLIMITED = -1;
	private static final int DAY_LIMIT_1 = 1;
	private static final int DAY_LIMIT_3 = 3;
	private static final int DAY_LIMIT_7 = 7;
	private static final int READ_COUNT_30 = 30;
	private static final int READ_COUNT_50 = 50;
	private static final int READ_COUNT_100 = 100;
	/**
	 * These start unlimited and are replaced by an existing share's values. They only seed the
	 * radio groups: the values sent to the server are read back from the checked buttons by
	 * getDaysLimit and getReadCount.
	 */
	protected int mDaysLimit = UMLIMITED;
	protected int mReadCountLimit = UMLIMITED;
	/**
	 * Seeds the private checkbox. It becomes true when the existing share has a non-empty
	 * password.
	 */
	protected boolean isPrivate = false;

	private RadioGroup mDaysLimitView;
	private RadioGroup mReadCountView;
	protected CheckBox mPrivateSettingsView;

	/**
	 * Each map goes from a limit value to its radio button id. The getters search them by value to
	 * turn the checked button back into a limit.
	 */
	private SparseIntArray mDaysLimitMap = new SparseIntArray();
	private SparseIntArray mReadTimeMap = new SparseIntArray();

	protected WizObject.WizDocument mDocument;
	protected WizDatabase mDb;
	/**
	 * Result of the share query. When it is null or its shareId is empty, shareDocumentLink
	 * requests a brand-new link instead of updating this one.
	 */
	protected WizObject.WizDocumentShareStatus mExistShare;
	private boolean mSharing = false;

	/**
	 * onCreate reads the "document" and "kbGuid" extras back, so every start path builds its
	 * Intent here.
	 */
	public static Intent getShareLinkBaseIntent(
			Class<? extends WizBaseActivity> cls, Context ctx, String kbGuid,
			WizObject.WizDocument document) {
		Intent intent = new Intent(ctx, cls);
		intent.putExtra("document", document);
		intent.putExtra("kbGuid", kbGuid);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mDocument = (WizObject.WizDocument) intent
				.getParcelableExtra("document");
		String kbGuid = intent.getStringExtra("kbGuid");
		// mDb must be set before initCurrentShareStatus, because the background work takes its
		// kbGuid from it.
		mDb = WizDatabase.getDb(this, WizAccountSettings.getUserId(this),
				kbGuid);
		// init, which looks up views, runs from this task's onEnd and not directly here.
		initCurrentShareStatus();

	}

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
	}

	/**
	 * Shows a loading dialog, uploads local changes, then queries the share status. Success seeds
	 * the options and builds the UI; every failure path shows a message and closes the screen.
	 */
	private void initCurrentShareStatus() {
		WizAsyncAction.startAsyncAction(
				null,
				new WizAsyncAction.WizSimpleAction<Object, WizObject.WizDocumentShareStatus>() {
					@Override
					public void onBegin(Object aParam) {
						WizLoading.showLoading(ShareLinkActivity.this,
								R.string.share_query_exists_share);
					}

					@Override
					public WizObject.WizDocumentShareStatus work(
							WizAsyncAction.WizAsyncActionThread<Object, WizObject.WizDocumentShareStatus> thread,
							Object aParam) throws Exception {
						// The upload comes first so the share points at current content. A
						// ShareLinkException from it skips the query and lands in onException.
						uploadData(mDb, mDocument);
						// 上传成功了，则查询在线的分享状态
						WizKSXmlRpcServer server = WizKSXmlRpcServer
								.getInstance(mDb.getKbGuid());
						return server.queryShareStatus(mDocument.guid);
					}

					@Override
					public void onEnd(Object aParam,
							WizObject.WizDocumentShareStatus result) {
						mExistShare = result;
						if (mExistShare != null
								&& !TextUtils.isEmpty(mExistShare.shareId)) {
							// 获取已有的分享，则用已有的分享选项
							mDaysLimit = mExistShare.daysLimit;
							mReadCountLimit = mExistShare.readCountLimit;
							// Any stored password marks the existing share as private.
							isPrivate = (!TextUtils
									.isEmpty(mExistShare.password));
						}
						WizLoading.dismissLoading();
						// init runs only after a successful query, so views and listeners exist
						// only on that path.
						init();
					}

					@Override
					public void onException(Object aParam, Exception e) {
						Logger.printExceptionToFile(e);
						WizLoading.dismissLoading();
						// Any ReturnCodeException shows the share_black_list dialog and closes on
						// OK. A ShareLinkException toasts its string resource; anything else
						// toasts a generic failure.
						if (e instanceof ReturnCodeException) {
							WizDialogHelper.showOneOkWizDialog(mActivity,
									R.string.share_black_list,
									new WizDialogHelper.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											finish();
										}
									});
						} else if (e instanceof ShareLinkException) {
							ToastUtil.showShortToast(mActivity,
									((ShareLinkException) e).getMsg());
							finish();
						} else {
							ToastUtil.showShortToast(mActivity,
									R.string.prompt_fail_to_share);
							finish();
						}
					}
				});
	}

	/**
	 * Uploads the document only when localChanged is nonzero, then each attachment whose
	 * localChanged is nonzero. Each upload gets at most two attempts.
	 */
	private void uploadData(WizDatabase db, WizObject.WizDocument doc) throws Exception {
		boolean needUploadDocument = false;
		WizKSXmlRpcServer server = WizKSXmlRpcServer
				.getInstance(db.getKbGuid());
		// 判断是否需要上传
		if (doc.localChanged != 0) {
			needUploadDocument = true;
		}
		// 尝试上传笔记
		if (needUploadDocument) {
			// The first failure is swallowed and retried. The second throws a ShareLinkException
			// carrying error_message_upload_document, and the original exception is not kept.
			for (int i = 0; i < 2; i++) {
				try {
					server.uploadDocument(doc);
					break;
				} catch (Exception e) {
					if (i == 0) {
						// not fail for first time
						continue;
					} else {
						// fail at last
						throw new ShareLinkException(
								R.string.error_message_upload_document);
					}
				}
			}
		}
		// 尝试上传附件
		for (WizObject.WizAttachment attachment : db.getDocumentAttachments(doc.guid)) {
			if (attachment.localChanged != 0) {
				for (int i = 0; i < 2; i++) {
					try {
						server.uploadAttachment(attachment);
						break;
					} catch (Exception e) {
						if (i == 0) {
							// not fail for first time
							continue;
						}
						// fail at last
						throw new ShareLinkException(
								R.string.error_message_upload_attachment);
					}
				}
			}
		}
	}

	/**
	 * Carries a string resource id rather than text; onException hands it to ToastUtil.
	 */
	public class ShareLinkException extends Exception {
		private static final long serialVersionUID = -3556829715270052385L;
		private int msg;

		public ShareLinkException(int msg) {
			this.msg = msg;
		}

		public int getMsg() {
			return msg;
		}
	}

	/**
	 * initSettings must run first so initCustom in a subclass can hide or reset
	 * mPrivateSettingsView.
	 */
	private void init() {
		initSettings();
		initCustom();
	}

	private void initSettings() {
		// 初始化时长，次数的map
		mPrivateSettingsView = (CheckBox) findViewById(R.id.share_link_private_selected);
		mDaysLimitView = (RadioGroup) findViewById(R.id.share_link_settings_sharing_time);
		mReadCountView = (RadioGroup) findViewById(R.id.share_link_settings_views_count_limit);

		mDaysLimitMap.put(DAY_LIMIT_1, R.id.share_link_settings_sharing_time1);
		mDaysLimitMap.put(DAY_LIMIT_3, R.id.share_link_settings_sharing_time2);
		mDaysLimitMap.put(DAY_LIMIT_7, R.id.share_link_settings_sharing_time3);
		mDaysLimitMap.put(UMLIMITED,
				R.id.share_link_settings_sharing_time_unlimited);

		mReadTimeMap.put(READ_COUNT_30,
				R.id.share_link_settings_views_count_limit1);
		mReadTimeMap.put(READ_COUNT_50,
				R.id.share_link_settings_views_count_limit2);
		mReadTimeMap.put(READ_COUNT_100,
				R.id.share_link_settings_views_count_limit3);
		mReadTimeMap.put(UMLIMITED,
				R.id.share_link_settings_views_count_limit_unlimited);

		// 初始化
		mPrivateSettingsView.setChecked(isPrivate);
		mDaysLimitView.check(mDaysLimitMap.get(mDaysLimit));
		mReadCountView.check(mReadTimeMap.get(mReadCountLimit));

		// 设置监听
		int childCount = mDaysLimitView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			mDaysLimitView.getChildAt(i).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mReadCountView.check(mReadTimeMap.get(UMLIMITED));

						}
					});
		}
		childCount = mReadCountView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			mReadCountView.getChildAt(i).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDaysLimitView
									.check(mDaysLimitMap.get(UMLIMITED));

						}
					});
		}
	}

	protected abstract void initCustom();

	/**
	 * Reverse lookup from the checked button to its limit. For example, checked sharing_time2 is
	 * found at the index whose key is 3. It is called from the worker thread in shareDocumentLink.
	 */
	protected int getDaysLimit() {
		int resId = mDaysLimitView.getCheckedRadioButtonId();
		int index = mDaysLimitMap.indexOfValue(resId);
		return mDaysLimitMap.keyAt(index);
	}

	protected int getReadCount() {
		int resId = mReadCountView.getCheckedRadioButtonId();
		int index = mReadTimeMap.indexOfValue(resId);
		return mReadTimeMap.keyAt(index);
	}

	protected abstract void doShare(String shareLink, String simplePasswd,
			String shareText);

	/**
	 * With isSingleLine true and no password, the result is just the link. With password 1234, it
	 * is the share_link text, a space, the link, then the share_link_password text, a space and
	 * 1234. When isSingleLine is false, the title template and a space come first.
	 */
	protected String genShareText(String shareLink, String simplePasswd,
			boolean isSingleLine) {
		StringBuilder builder = new StringBuilder();
		if (!isSingleLine) {
			builder.append(getString(R.string.template_share_link,
					mDocument.title));
			builder.append(" ");
		}
		if (!TextUtils.isEmpty(simplePasswd)) {
			// 有简单密码
			builder.append(getString(R.string.share_link));
			builder.append(" ");
		}
		builder.append(shareLink);
		if (!TextUtils.isEmpty(simplePasswd)) {
			builder.append(getString(R.string.share_link_password));
			builder.append(" ");
			builder.append(simplePasswd);
		}

		return builder.toString();
	}

	protected abstract String getInputText();

	/**
	 * mSharing blocks a second request while one is running. It is cleared when the request ends
	 * and on any exception.
	 */
	protected void shareDocumentLink(final boolean isPrivateLink) {
		if (mSharing)
			return;
		mSharing = true;
		WizAsyncAction.startAsyncAction(null,
				new WizAsyncAction.WizSimpleAction<Object, String>() {
					// Kept on the action so onEnd passes doShare the same password that was sent
					// to the server.
					String simplePasswd;

					@Override
					public void onBegin(Object aParam) {
						WizLoading.showLoading(ShareLinkActivity.this, R.string.sharing_link);
					}

					@Override
					public String work(WizAsyncAction.WizAsyncActionThread thread,
							Object aParam) throws Exception {
						simplePasswd = null;
						// A public link sends a null password. A private link reuses the existing
						// share's password if it has one, otherwise it gets a new one.
						if (isPrivateLink) {
							// 获取简单密码
							if (mExistShare != null) {
								// 之前有过分享，获得之前的分享密码
								if (!TextUtils.isEmpty(mExistShare.password)) {
									simplePasswd = mExistShare.password;
								} else {
									// 之前没有过密码，现在添加密码
									simplePasswd = genSimplePassword();
								}
							} else {
								// 之前没分享，生成新的密码
								simplePasswd = genSimplePassword();
							}
						}
						// With an existing shareId, that share is updated with the checked limits
						// and password. Otherwise a new share is created for the document guid. A
						// public request on an existing share sends a null password.
						return mExistShare != null
								&& !TextUtils.isEmpty(mExistShare.shareId) ? (WizKSXmlRpcServer
								.getInstance(mDb.getKbGuid())
								.getShareExistDocumentUrl(mExistShare.shareId,
										getDaysLimit(), getReadCount(),
										simplePasswd, mExistShare))
								: (WizKSXmlRpcServer
										.getInstance(mDb.getKbGuid())
										.getShareNewDocumentUrl(
												mDocument.guid,
												getDaysLimit(),
												getReadCount(), simplePasswd));
					}

					@Override
					public void onEnd(Object aParam, String result) {
						WizLoading.dismissLoading();
						// An empty link counts as failure. Either way the screen finishes.
						if (!TextUtils.isEmpty(result)) {
							doShare(result, simplePasswd, getInputText());
							mSharing = false;
							finish();
						} else {
							mSharing = false;
							ToastUtil.showShortToast(mActivity,
									R.string.prompt_fail_to_share);
							finish();
						}
					}

					@Override
					public void onException(Object aParam, Exception e) {
						Logger.printExceptionToFile(e);
						mSharing = false;
						WizLoading.dismissLoading();
						// Only a ReturnCodeException with code 33701 gets the share_black_list
						// dialog, which closes the screen on OK. All other errors toast and close
						// immediately.
						if (e instanceof ReturnCodeException
								&& ((ReturnCodeException) e).getCode() == 33701) {
							// 提示在黑名单中
							WizDialogHelper.showOneOkWizDialog(mActivity,
									R.string.share_black_list,
									new WizDialogHelper.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											finish();
										}
									});
						} else {
							ToastUtil.showShortToast(mActivity,
									R.string.prompt_fail_to_share);
							finish();
						}
					}

					// Builds four digits, each from SecureRandom.nextInt(10), giving 10000
					// possible values. For example, draws 0, 7, 2, 5 give "0725", and the leading
					// zero is kept because the result is a String.
					private String genSimplePassword() {
						SecureRandom random = new SecureRandom();
						String simplePassword = "";
						for (int j = 0; j < 4; j++) {
							simplePassword = simplePassword
									+ Character
											.toString("0123456789"
													.charAt(random.nextInt(10)));
						}
						return simplePassword;
					}
				});
	}
}
