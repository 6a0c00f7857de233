/*
 * Changes the account's e-mail, or binds an e-mail to the account, depending on the isBindEmail
 * extra that start puts on the intent. The extra picks the title in initActionbar. After onSave
 * validates the password and address, it also picks doBindEmail or doChangeEmail. Both run server
 * calls on a background action, and on success show a dialog whose OK logs out. Failures are
 * logged to file and server return codes are mapped to toasts.
 */
package cn.lormeza.note;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public class ModifyEmailActivity extends WizBaseActivity {
	/**
	 * The typed password plays a different role by mode: it is sent with the new e-mail when
	 * changing, and becomes the new password when binding.
	 */
	private EditText passEt, emailEt;

	public static void start(PreferenceFragment fragment, boolean isBindEmail) {
        Intent intent = new Intent(fragment.getActivity(), ModifyEmailActivity.class);
        intent.putExtra("isBindEmail", isBindEmail);
        fragment.startActivity(intent);
	}

	/**
	 * Read from the intent on each call; a launch without the extra counts as change, not bind.
	 */
	private boolean isBindEmail() {
		return getIntent().getBooleanExtra("isBindEmail", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_account_email);
		init();
	}

	private void init() {
		initActionbar();
		passEt = (EditText) findViewById(R.id.accountPass);
		emailEt = (EditText) findViewById(R.id.accountEmail);
	}

	private void initActionbar() {
		if (isBindEmail()) {
			setTitle(R.string.bind_email);
		} else {
			setTitle(R.string.modify_email);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.drawable.icon_action_done, 0, R.string.app_name)
				.setIcon(R.drawable.ic_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.drawable.icon_action_done) {
			onSave();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks for an empty password, then an empty e-mail, then the address format via
	 * HTMLUtil.verifyEmail, each stopping with a toast. The invalid-address message has the typed
	 * address filled into the string.
	 */
	private void onSave() {
		final String pass = passEt.getText().toString();
		final String email = emailEt.getText().toString();
		if (TextUtils.isEmpty(pass)) {
			ToastUtil.showShortToast(this, R.string.password_can_not_empty);
			return;
		}
		if (TextUtils.isEmpty(email)) {
			ToastUtil.showShortToast(this, R.string.email_can_not_empty);
			return;
		}
		// check email
		if (!HTMLUtil.verifyEmail(email)) {
			String errorEmail = getString(R.string.error_message_invalid_email_address, email);
			ToastUtil.showShortToast(this, errorEmail);
			return;
		}
		// do change account
		if (isBindEmail()) {
			doBindEmail(pass, email);
		} else {
			doChangeEmail(pass, email);
		}
	}

	/**
	 * The typed password is not used to authorise these calls. The password stored for the saved
	 * user id is read from WizAccountSettings and used for both calls.
	 */
	private void doBindEmail(final String newPass, final String newEmail) {
		WizAsyncAction.startAsyncAction(null,
				new WizAsyncAction.WizSimpleAction() {
					@Override
					public Object work(
							WizAsyncAction.WizAsyncActionThread thread,
							Object input) throws Exception {
						String userId = WizAccountSettings.getUserId(ModifyEmailActivity.this);
						String userPwd = WizAccountSettings.getAccountPasswordByUserId(ModifyEmailActivity.this, userId);
						// Order matters: the user id is changed to the new e-mail first, then the
						// password is changed from the stored one to newPass. If changePassword
						// throws, changeUserId has already returned and onException still shows a
						// failure toast.
						WizASXmlRpcServer.getInstance().changeUserId(newEmail, userPwd);
						WizASXmlRpcServer.getInstance().changePassword(userPwd, newPass);
						return null;
					}
					@Override
					public void onEnd(Object input, Object result) {
						WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LoginHelper.logout();
							}
						};
						// The dialog's only action is OK, which logs out.
						WizDialogHelper.showOneOkWizDialog(ModifyEmailActivity.this, R.string.modify_account_success_re_login, listener);
					}
					@Override
					public void onException(Object input, Exception e) {
						Logger.printExceptionToFile(e);
						if (!(e instanceof ReturnCodeException)) {
							ToastUtil.showShortToast(ModifyEmailActivity.this, R.string.modify_failed);
						} else {
							ReturnCodeException ce = (ReturnCodeException) e;
							// 31000 is shown as email_has_been_occupied and 31002 as
							// invalid_password. Any other return code is shown as modify_failed.
							if (ce.getCode() == 31000) {
								ToastUtil.showShortToast(mActivity, R.string.email_has_been_occupied);
							} else if (ce.getCode() == 31002) {
								ToastUtil.showShortToastInThread(mActivity, R.string.invalid_password);
							} else {
								ToastUtil.showShortToast(ModifyEmailActivity.this, R.string.modify_failed);
							}
						}
					}
				});
	}

	/**
	 * Unlike binding, the password typed by the user is sent together with the new e-mail in a
	 * single changeUserId call.
	 */
	private void doChangeEmail(final String password, final String newEmail) {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
					@Override
					public Object work(WizAsyncAction.WizAsyncActionThread thread, Object input) throws Exception {
						WizASXmlRpcServer.getInstance().changeUserId(newEmail, password);
						return null;
					}
					@Override
					public void onEnd(Object input, Object result) {
						WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								LoginHelper.logout();
							}
						};
						WizDialogHelper.showOneOkWizDialog(ModifyEmailActivity.this, R.string.modify_account_success_re_login, listener);
					}
					@Override
					public void onException(Object input, Exception e) {
						Logger.printExceptionToFile(e);
						if (!(e instanceof ReturnCodeException)) {
							ToastUtil.showShortToast(ModifyEmailActivity.this, R.string.modify_failed);
						} else if (((ReturnCodeException) e).getCode() == 31000) {
							ToastUtil.showShortToast(mActivity, R.string.email_has_been_occupied);
						} else if (((ReturnCodeException) e).getCode() == 31002) {
							ToastUtil.showShortToast(mActivity, R.string.invalid_password);
						} else {
							ToastUtil.showShortToast(ModifyEmailActivity.this, R.string.modify_failed);
						}
					}
				});
	}
}
