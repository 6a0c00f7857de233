/*
 * Lets a signed-in user change the account password. The done action in the action bar runs
 * onSave, which checks the three fields and passes the old and new password to doChange. doChange
 * calls the server's changePassword on a background action. On success it shows a one-button
 * dialog whose OK logs the user out. On failure it logs the exception to file and shows a toast.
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
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;

public class ModifyAccountPasswordActivity extends WizBaseActivity {
	/**
	 * Old password, new password and the repeated new password; bound in init and read in onSave.
	 */
	private EditText oldPassEt, newPassEt, rePassEt;

	public static void start(PreferenceFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ModifyAccountPasswordActivity.class);
        fragment.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_account_pass);
		init();
	}

	private void init() {
		setTitle(R.string.modify_password);
		oldPassEt = (EditText) findViewById(R.id.accountOldPass);
		newPassEt = (EditText) findViewById(R.id.accountPass);
		rePassEt = (EditText) findViewById(R.id.accountRePass);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The drawable resource value doubles as the menu item id, so onOptionsItemSelected must
		// compare against the same constant.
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
	 * Checks run in order and stop at the first failure, each with its own toast: empty old, empty
	 * new, empty repeat, then new and repeat unequal. For example, new "abc" with repeat "abd"
	 * passes the empty checks and fails the match. No length or strength rule is applied here.
	 */
	private void onSave() {
		final String oldPass = oldPassEt.getText().toString();
		final String newPass = newPassEt.getText().toString();
		final String rePass = rePassEt.getText().toString();
		if (TextUtils.isEmpty(oldPass)) {
			ToastUtil.showShortToast(this, R.string.password_can_not_empty);
			return;
		}
		if (TextUtils.isEmpty(newPass)) {
			ToastUtil.showShortToast(this, R.string.password_can_not_empty);
			return;
		}
		if (TextUtils.isEmpty(rePass)) {
			ToastUtil.showShortToast(this, R.string.error_message_null_confirm_password);
			return;
		}
		if (!TextUtils.equals(newPass, rePass)) {
			ToastUtil.showShortToast(this, R.string.error_message_password_does_not_match);
			return;
		}
		// do change password
		doChange(oldPass, newPass);
	}

	private void doChange(final String oldPass, final String newPass) {
		WizAsyncAction.startAsyncAction(null,
				new WizAsyncAction.WizSimpleAction() {
					@Override
					public Object work(
							WizAsyncAction.WizAsyncActionThread thread,
							Object input) throws Exception {
						// Runs on the action's worker thread; an exception thrown here goes to
						// onException instead of onEnd.
						WizASXmlRpcServer.getInstance().changePassword(oldPass, newPass);
						return null;
					}
					@Override
					public void onEnd(Object input, Object result) {
						WizDialogHelper.OnClickListener listener = new WizDialogHelper.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Logout runs only when the dialog's OK is pressed, not when onEnd
								// is reached.
								LoginHelper.logout();
							}
						};
						WizDialogHelper.showOneOkWizDialog(ModifyAccountPasswordActivity.this, R.string.modify_password_success_re_login, listener);
					}
					@Override
					public void onException(Object input, Exception e) {
						Logger.printExceptionToFile(e);
						if (e instanceof ReturnCodeException) {
							// Return code 31002 is shown as invalid_password; every other
							// exception falls through to the modify_failed toast.
							if (((ReturnCodeException) e).getCode() == 31002) {
								ToastUtil.showShortToastInThread(mActivity, R.string.invalid_password);
								return;
							}
						}
						ToastUtil.showShortToast(ModifyAccountPasswordActivity.this, R.string.modify_failed);
					}
				});
	}
}
