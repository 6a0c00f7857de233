/*
 * Changes the password of a certificate. onDoneClick checks that the old and new passwords are
 * filled and that the new one matches its repeat, then modifyCert works on a worker thread. It
 * downloads the current certificate, verifies the old password, builds a certificate protected by
 * the new password and hint, uploads it and saves it locally, all under the guid from getBizGuid.
 * start passes the group guid as the "biz_guid" extra.
 */
package cn.lormeza.note;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

public class WizModifyCertActivity extends WizCertBaseActivity {
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * Started from the fragment, so the result is delivered to that fragment.
	 */
	public static void start(Fragment fragment, String bizGuid) {
		Intent intent = new Intent(fragment.getActivity(),
				WizModifyCertActivity.class);
		intent.putExtra("biz_guid", bizGuid);
		fragment.startActivityForResult(intent, ACTIVITY_ID);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_modify_cert);
		setTitle(R.string.modify_cert_password);
	}

	private String getOldPassword() {
		String password = ((EditText) findViewById(R.id.certOldPass))
				.getText().toString();
		return password;
	}

	private String getNewPassword() {
		String password = ((EditText) findViewById(R.id.certPass)).getText()
				.toString();
		return password;
	}

	private String getRePassword() {
		String password = ((EditText) findViewById(R.id.certRePass)).getText()
				.toString();
		return password;
	}

	private String getHint() {
		return ((EditText) findViewById(R.id.certHint)).getText().toString();
	}

	/**
	 * The checks run in order and the first failure shows a toast and stops; empty old and empty
	 * new passwords share one message.
	 */
	@Override
	protected void onDoneClick() {
		if (TextUtils.isEmpty(getOldPassword())) {
			ToastUtil.showShortToast(this,
					getString(R.string.prompt_cannot_empty,
							getString(R.string.message_enter_password)));
		} else if (TextUtils.isEmpty(getNewPassword())) {
			ToastUtil.showShortToast(this,
					getString(R.string.prompt_cannot_empty,
							getString(R.string.message_enter_password)));
		} else if (!TextUtils.equals(getNewPassword(), getRePassword())) {
			ToastUtil.showShortToast(this,
					R.string.error_message_verify_password);
		} else {
			modifyCert();
		}
	}

	private void modifyCert() {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
			@Override
			public void onBegin(Object data) {
				WizLoading.showLoading(getActivity(), R.string.hint_loading);
			}

			@Override
			public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data)
					throws Exception {
				// The input fields are read on the worker thread, as each step needs them.
				WizObject.WizCert oldCert = certHelper.getUserCertFromServer(getBizGuid());
				if (!certHelper.verifiedPassword(oldCert,
						getOldPassword(), getBizGuid())) {
					// On a wrong old password a toast is shown from the worker thread and the
					// method returns early. Nothing is uploaded and the screen stays open.
					ToastUtil.showShortToastInThread(getActivity(),
							R.string.invalid_password);
					return null;
				}
				WizObject.WizCert newCert = WizObject.WizCert.modifyCertPassword(oldCert, getOldPassword(),
						getNewPassword(), getHint());
				certHelper.uploadCert(newCert, getBizGuid());
				certHelper.saveCert(newCert,getBizGuid());
				ToastUtil.showShortToastInThread(getActivity(),
						R.string.modify_success);
				// The screen closes right after the local save; no result code is set here.
				finish();
				return null;
			}

			@Override
			public void onEnd(Object data, Object result) {
				WizLoading.dismissLoading();
			}
			@Override
			public void onException(Object data, Exception e) {
				ToastUtil.showShortToast(WizModifyCertActivity.this,
						R.string.modify_failed);
				WizLoading.dismissLoading();
			}
		});
	}
}
