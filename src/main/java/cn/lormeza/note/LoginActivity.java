/*
 * Sign-in screen built on BaseLoginActivity. doLogin reads the user id, password and server
 * address from the base class's inputs and passes them to AccountHelper. The result drives the
 * base class's success or error progress display. Once the success animation ends, the screen
 * finishes with RESULT_OK. A menu action opens a picker for choosing between the two server types.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import cn.lormeza.note.sdk.AccountHelper;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.WizMisc;

public class LoginActivity extends BaseLoginActivity {
	/**
	 * Obtained from WizMisc when the class loads and used as the request code in startForResult.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	private static Intent getStartIntent(Activity context) {
		Intent intent = new Intent(context, LoginActivity.class);
		return intent;
	}

	private void showChooseServerDialog() {
		// The keyboard is hidden first so it does not cover the dialog.
		InputManagerUtil.hideSoftInputWindow(this);

		// The array order matches the dialog rows, so the clicked position indexes into it.
		final int[] itemIds = new int[] { R.string.sign_in_to_wiznote,
				R.string.sign_in_to_enterprise_server };
		WizDialogHelper.OnClickListener onClickListener = new WizDialogHelper.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (itemIds[which]) {
				case R.string.sign_in_to_wiznote:
					chooseWizServer();
					break;
				case R.string.sign_in_to_enterprise_server:
					chooseEnterpriseServer();
					break;
				default:
					break;
				}

				dialog.cancel();
			}
		};
		WizDialogHelper.showMultiItemsDialog(this,
				R.string.account_login_select_server, itemIds, onClickListener);
	}

	public static void startForResult(Activity context) {
		context.startActivityForResult(getStartIntent(context), ACTIVITY_ID);
	}

	@Override
	protected void doLogin() {
		String userId = getInputUserId();
		String password = getInputPassword();
		String kApiUrl = getInputAddress();

		// A false result and an exception both lead to the error progress display.
		AccountHelper.AccountListener<Boolean> accountListener = new AccountHelper.AccountListener<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (result) {
					loadSuccessProgress();
				} else {
					loadErrorProgress();
				}
			}

			@Override
			public void onException(Exception e) {
				loadErrorProgress();
			}
		};

		AccountHelper accountHelper = new AccountHelper(this);
		accountHelper.login(userId, password, kApiUrl, accountListener);
	}

	@Override
	protected void onSuccessAnimationEnd() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string id is reused as the menu item id, and onOptionsItemSelected matches on it.
		MenuItem chooseServerItem = menu.add(0, R.string.account_login, 0,
				R.string.account_login);
		chooseServerItem.setIcon(R.drawable.icon_action_account_login_select_server);
		chooseServerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.account_login:
			showChooseServerDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
