/*
 * Sets up a certificate, either the personal one or a group's. The personal starter adds no
 * extras; the group starter adds "biz_guid" and the group's current "password". onDoneClick
 * validates the two password fields and calls setupCert, which works on a worker thread. Without a
 * guid it generates a new certificate, refusing if one already exists; with a guid it re-protects
 * the group certificate from the server with the new password. Both branches upload and save
 * locally, then RESULT_OK is returned and the screen closes; on an exception the error is logged
 * and a failure toast shown.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class WizSetupCertActivity extends WizCertBaseActivity {
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	private EditText mPass;
	private EditText mRePass;
	private EditText mHint;

	public static void startSetupPersonalCert(Activity activity) {
		Intent intent = new Intent(activity, WizSetupCertActivity.class);
		activity.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * The password extra is the group certificate's current password, used to open it before the
	 * new password is applied.
	 */
	public static void startSetupBizCert(Activity fragment, String bizGuid,
			String password) {
		Intent intent = new Intent(fragment, WizSetupCertActivity.class);
		intent.putExtra("biz_guid", bizGuid);
		intent.putExtra("password", password);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}

	/**
	 * Null when started through startSetupPersonalCert.
	 */
	private String getBizCertPassword(){
		return getIntent().getStringExtra("password");
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_setup_cert);
		setTitle(R.string.init_cert);

		mPass = (EditText) findViewById(R.id.certPass);
		mRePass = (EditText) findViewById(R.id.certRePass);
		mHint = (EditText) findViewById(R.id.certHint);

		// A group guid switches both intro texts to the group wording.
		if (!TextUtils.isEmpty(getBizGuid())) {
			((TextView) findViewById(R.id.setup_cert_intro1))
					.setText(R.string.init_cert_intro1_group);
			((TextView) findViewById(R.id.setup_cert_intro2))
					.setText(R.string.init_cert_intro2_group);
		}
	}

	/**
	 * Empty password, empty repeat and mismatch are checked in that order; the first failure shows
	 * a toast and setupCert is not called.
	 */
	@Override
	protected void onDoneClick() {
		String password = mPass.getText().toString();
		String rePassword = mRePass.getText().toString();
		String hint = mHint.getText().toString();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showShortToast(this,
					getString(R.string.prompt_cannot_empty,
							getString(R.string.message_enter_password)));
		} else if (TextUtils.isEmpty(rePassword)) {
			ToastUtil.showShortToast(this,
					getString(R.string.prompt_cannot_empty,
							getString(R.string.message_enter_password)));
		} else if (!TextUtils.equals(password, rePassword)) {
			ToastUtil.showShortToast(this,
					R.string.error_message_verify_password);
		} else {
			setupCert(password, hint);
		}
	}

	private void setupCert(final String password, final String hint) {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public void onBegin(Object data) {
				WizLoading.showLoading(WizSetupCertActivity.this, R.string.hint_loading);	
			}
			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data)
					throws Exception {
				WizObject.WizCert cert = null;
				String bizGuid = getBizGuid();
				// TextUtils.isEmpty treats a null guid like an empty one, so the personal starter
				// always takes this branch.
				if (TextUtils.isEmpty(bizGuid)) {
					if (certHelper
							.isCertInitialed(getBizGuid())) {
						// Throwing sends control to onException, so an existing personal
						// certificate is never replaced; the user sees the failure toast.
						throw new Exception("cert initialed");
					}
					cert = WizObject.WizCert
							.generateCert(password, hint);
				}
				else{
					WizObject.WizCert oldCert = certHelper.getBizCertFromServer(bizGuid);
					cert = WizObject.WizCert.modifyCertPassword(oldCert, getBizCertPassword(), password, hint);
				}
				// Both branches upload and then save under the same guid; for the personal branch
				// that is the empty or null value.
				certHelper.uploadCert(cert, bizGuid);
				certHelper.saveCert(cert,bizGuid);
				return null;
			}
			@Override
			public void onEnd(Object data, Object result) {
				WizLoading.dismissLoading();
				ToastUtil.showShortToast(WizSetupCertActivity.this, R.string.cert_init_success);
				setResult(Activity.RESULT_OK);
				finish();
			}
			@Override
			public void onException(Object data, Exception e) {
				Logger.printExceptionToFile(e);
				ToastUtil.showShortToast(WizSetupCertActivity.this, R.string.cert_init_failed_try_later);
				WizLoading.dismissLoading();
			}
		});
	}
}
