/*
 * Runs the sign-in screen, which can also create an account, and returns RESULT_OK to its caller
 * once any sign-in path succeeds. init wires the clickable views to onClick, which dispatches by
 * view id to tab switching, server selection, the third-party sign-in activities, and doMajor or
 * doMinor. The isLogin flag, set only by onLogin and onRegister, decides whether those two actions
 * sign in, sign up, open the forgotten-password page or use the default user. Password, sign-up
 * and default-user requests report through the shared loginListener, and third-party sign-ins come
 * back through onActivityResult; both end in onAuthSuccess. The server address row becomes visible
 * only when the enterprise option is chosen or a remembered user with a stored server address is
 * typed.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormeza.note.adapter.AccountAutoCompleteAdapter;
import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.ResourceUtils;
import cn.lormeza.note.ui.WizDialogHelper;
import cn.lormeza.note.ui.WizLoading;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizBoxClient;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.settings.WizSystemSettings;
import cn.lormeza.sdk.util.InputManagerUtil;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.util.ArrayList;

public class WizLoginActivity extends WizBaseActivity implements View.OnClickListener {
	/**
	 * Request code from WizMisc.getActivityId; start uses it, so a caller's onActivityResult can
	 * match this screen's result against it.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * Started for a result because onAuthSuccess reports success to the caller only through
	 * RESULT_OK.
	 */
	public static void start(Activity activity) {
		activity.startActivityForResult(new Intent(activity, WizLoginActivity.class), ACTIVITY_ID);
	}

	/**
	 * True in sign-in mode and false in registration mode.
	 */
	private boolean isLogin;
	/**
	 * User ids of the accounts saved on the device, without the anonymous account.
	 * chooseWizServer, chooseEnterpriseServer and onUserIdFinish use it to tell whether a typed id
	 * has signed in before.
	 */
	private ArrayList<String> loggedUsers = new ArrayList<String>();

	/**
	 * Shared by login, signup and the default-user sign-in: a loading indicator is shown on start
	 * and dismissed on either outcome, but only success closes the screen. The failure message is
	 * not shown here.
	 */
	private LoginHelper.LoginListener loginListener = new LoginHelper.LoginListener() {
		@Override
		public void onStart() {
			WizLoading.showLoading(mActivity, R.string.hint_loading);
		}

		@Override
		public void onSuccess(String message) {
			WizLoading.dismissLoading();
			onAuthSuccess();
		}

		@Override
		public void onFail(String message) {
			WizLoading.dismissLoading();
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_login);
		hideToolbar();
		// init must run after setContentView, because every view getter looks its view up in the
		// inflated layout.
		init();
	}

	private void showChooseServerDialog() {
		InputManagerUtil.hideSoftInputWindow(this);
		final int[] itemIds = new int[] {
				R.string.sign_in_to_wiznote,
				R.string.sign_in_to_enterprise_server,
		};

		WizDialogHelper.showMultiItemsDialog(this, R.string.account_login_select_server, itemIds,
				new WizDialogHelper.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the clicked position; mapping it through itemIds lets the
						// switch match string ids, so reordering the array keeps each choice tied
						// to its handler.
						switch (itemIds[which]) {
							case R.string.sign_in_to_wiznote:
								chooseWizServer();
								break;
							case R.string.sign_in_to_enterprise_server:
								chooseEnterpriseServer();
								break;
						}
						dialog.cancel();
					}
				});
	}

	/**
	 * Refuses the switch when the typed id is a saved account that has a stored server address,
	 * because that account signed in to an enterprise server. Otherwise it hides the server row
	 * and shows the open-id buttons. For an id never signed in here, the field is always cleared.
	 */
	private void chooseWizServer() {
		String userId = getInputUserId();
		boolean hasLogin = loggedUsers.contains(userId);
		if (!TextUtils.isEmpty(WizSystemSettings.getServerAddress(userId, "")) && hasLogin) {
			ToastUtil.showShortToast(this, R.string.user_has_signed_in_enterprise);
		} else {
			// Clearing the text fires the watcher, so the find button comes back, and login or
			// signup then receives an empty server string.
			getApiServerView().setText("");
			getApiServerLayout().setVisibility(View.GONE);
			getOpenIdLayout().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirror of chooseWizServer: it refuses when a saved account has no stored address, meaning it
	 * signed in to the main service. Any address already typed is kept.
	 */
	private void chooseEnterpriseServer() {
		String userId = getInputUserId();
		boolean hasLogin = loggedUsers.contains(userId);
		if (TextUtils.isEmpty(WizSystemSettings.getServerAddress(userId, "")) && hasLogin) {
			ToastUtil.showShortToast(this, R.string.user_has_signed_in_wiz);
		} else {
			getApiServerLayout().setVisibility(View.VISIBLE);
			getOpenIdLayout().setVisibility(View.GONE);
		}
	}

	/**
	 * WizBoxClient.findWizBox runs on a worker thread, and its result is written into the server
	 * field in onEnd.
	 */
	private void findWizBox() {
		WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {

			@Override
			public void onBegin(Object data) {
				WizLoading.showLoading(mActivity, R.string.wizbox_finding, true);
			}

			@Override
			public void onEnd(Object data, String server) {
				WizLoading.dismissLoading();
				// Setting the text fires the watcher, which swaps the find button for the clear
				// button when a server was found.
				getApiServerView().setText(server);
			}

			@Override
			public String work(WizAsyncAction.WizAsyncActionThread thread, Object data) {
				WizBoxClient client = new WizBoxClient();
				return client.findWizBox();
			}
		});
	}

	private void init() {
		findViewById(R.id.wechat_login).setOnClickListener(this);
		findViewById(R.id.weibo_login).setOnClickListener(this);
		findViewById(R.id.qq_login).setOnClickListener(this);
		findViewById(R.id.clearUserId).setOnClickListener(this);
		findViewById(R.id.clearApiServer).setOnClickListener(this);
		findViewById(R.id.findApiServer).setOnClickListener(this);
		findViewById(R.id.switchServer).setOnClickListener(this);

		getLoginTab().setOnClickListener(this);
		getRegisterTab().setOnClickListener(this);
		getPasswordVisibilityView().setOnClickListener(this);
		getMajorAction().setOnClickListener(this);
		getMinorAction().setOnClickListener(this);

		getApiServerLayout().setVisibility(View.GONE);
		// The watcher also fires on programmatic setText calls, so every path that changes the
		// field keeps the find and clear buttons in step.
		getApiServerView().addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				onApiServerChange();
			}
		});
		// initUserIdView fills the suggestions first, then onLogin empties the fields and styles
		// the tabs. The screen therefore always opens on the sign-in tab.
		initUserIdView();
		onLogin();
		initPrivacyPolicy();
	}

	/**
	 * The dialog is shown while the stored setting asks for it and cannot be dismissed with back.
	 * Continue clears the setting so it is not shown again, and disagree closes the screen without
	 * setting a result.
	 */
	private void initPrivacyPolicy() {
		boolean isShowPrivacy = WizSystemSettings.showPrivacyPolicy(this);
		if(isShowPrivacy){
			Dialog dialog = WizDialogHelper.createAlertDialog(this)
					.setMessage(R.string.privacy_and_policy_message)
					.setPositiveButton(R.string.continue_to_use_wiz, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							WizSystemSettings.setShowPrivacyPolicy(mActivity, false);
						}
					}).setNegativeButton(R.string.disagree_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WizLoginActivity.this.finish();
						}
					}).setCancelable(false).show();
			// The message view is looked up only after show(). If it is not found, the policy link
			// keeps the default behaviour.
			View viewMessage = dialog.findViewById(android.R.id.message);
			if(viewMessage == null){
				return;
			}

			TextView textView = (TextView) viewMessage;

			//让文本支持点击事件,否则相关span无法正常使用
			textView.setMovementMethod(new LinkMovementMethod(){

				// Converts the touch point into a character offset; if a ClickableSpan lies there,
				// the privacy page opens on ACTION_UP instead of the span's own action.
				@Override
				public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_DOWN) {
						int x = (int) event.getX();
						int y = (int) event.getY();
						// Subtracting padding and adding scroll gives layout coordinates, so a
						// touch at x=120 with 20 px left padding and no scroll hits x=100.
						x -= widget.getTotalPaddingLeft();
						y -= widget.getTotalPaddingTop();
						x += widget.getScrollX();
						y += widget.getScrollY();

						Layout layout = widget.getLayout();
						int line = layout.getLineForVertical(y);
						int off = layout.getOffsetForHorizontal(line, x);

						ClickableSpan[] links = buffer.getSpans(off, off,
								ClickableSpan.class);
						// ACTION_DOWN is consumed too, so the matching ACTION_UP reaches this
						// method. Because super is skipped for both, the span's own onClick never
						// runs.
						if (links.length != 0) {
							if(action == MotionEvent.ACTION_UP)
								WebViewActivity.startPrivacy(mActivity);
							return true;
						}
					}
					return super.onTouchEvent(widget, buffer, event);
				}

			});

		}
	}

	/**
	 * Rebuilds the suggestion list from the saved accounts. The delete callback calls this method
	 * again, so removing a user refreshes the list.
	 */
	private void initUserIdView() {
		// The method runs again after each deletion, so the list must be cleared first or ids
		// would repeat.
		loggedUsers.clear();
		ArrayList<WizObject.WizAccount> accounts = WizAccountSettings.getAccounts(this);

		for (int i = 0; i < accounts.size(); i++) {
			loggedUsers.add(accounts.get(i).accountUserId);
		}
		// The anonymous account is dropped so it is never offered as a suggestion or treated as a
		// signed-in user.
		loggedUsers.remove("anonymous@lormeza.cn");
		AutoCompleteTextView userIdView = getUserIdView();
		if (!WizMisc.isEmptyArray(loggedUsers)) {
			AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(this, loggedUsers,
					new AccountAutoCompleteAdapter.DeleteListener() {
						@Override
						public void onDeleteUser() {
							initUserIdView();
						}
					});
			userIdView.setAdapter(adapter);
		}
		// Leaving the field fills in the server address remembered for a saved user.
		userIdView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					onUserIdFinish();
				}
			}
		});
	}

	/**
	 * These getters look the view up on every call instead of caching it.
	 */
	private AutoCompleteTextView getUserIdView() {
		return (AutoCompleteTextView) findViewById(R.id.userId);
	}

	private String getInputUserId() {
		return getUserIdView().getText().toString();
	}

	private EditText getPasswordView() {
		return (EditText) findViewById(R.id.password);
	}

	private String getPassword() {
		return getPasswordView().getText().toString();
	}

	private ImageView getPasswordVisibilityView() {
		return (ImageView) findViewById(R.id.passwordVisibility);
	}

	private EditText getApiServerView() {
		return (EditText) findViewById(R.id.apiServer);
	}

	private String getApiServer() {
		return getApiServerView().getText().toString();
	}

	private Button getMajorAction() {
		return (Button) findViewById(R.id.majorAction);
	}

	private TextView getMinorAction() {
		return (TextView) findViewById(R.id.minorAction);
	}

	private LinearLayout getOpenIdLayout() {
		return (LinearLayout) findViewById(R.id.openIdLayout);
	}

	private View getApiServerLayout() {
		return findViewById(R.id.apiServerLayout);
	}

	/**
	 * An empty field shows the find button and hides clear; any text does the reverse.
	 */
	private void onApiServerChange() {
		if (TextUtils.isEmpty(getApiServer())) {
			findViewById(R.id.findApiServer).setVisibility(View.VISIBLE);
			findViewById(R.id.clearApiServer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.findApiServer).setVisibility(View.GONE);
			findViewById(R.id.clearApiServer).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches to sign-in mode and resets all inputs. The active tab gets the primary colour at
	 * size 20 and the other tab the secondary colour at 16.
	 */
	private void onLogin() {
		isLogin = true;
		getUserIdView().setText("");
		getPasswordView().setText("");
		getApiServerView().setText("");
		getApiServerLayout().setVisibility(View.GONE);
		getOpenIdLayout().setVisibility(View.VISIBLE);
		getMajorAction().setText(R.string.login_account);
		getMinorAction().setText(R.string.forget_password);

		getLoginTab().setTextColor(ResourceUtils.getColor(this, R.attr.colorWizPrimaryText));
		getLoginTab().setTextSize(20);
		getRegisterTab().setTextColor(ResourceUtils.getColor(this, R.attr.colorWizSecondText));
		getRegisterTab().setTextSize(16);
	}

	/**
	 * The open-id row becomes INVISIBLE rather than GONE, so it keeps its space and the form does
	 * not shift between tabs.
	 */
	private void onRegister() {
		isLogin = false;
		getUserIdView().setText("");
		getPasswordView().setText("");
		getApiServerView().setText("");
		getApiServerLayout().setVisibility(View.GONE);
		getOpenIdLayout().setVisibility(View.INVISIBLE);
		getMajorAction().setText(R.string.create_account);
		getMinorAction().setText(R.string.login_no_account);

		getLoginTab().setTextColor(ResourceUtils.getColor(this, R.attr.colorWizSecondText));
		getLoginTab().setTextSize(16);
		getRegisterTab().setTextColor(ResourceUtils.getColor(this, R.attr.colorWizPrimaryText));
		getRegisterTab().setTextSize(20);
	}

	/**
	 * Only ids in loggedUsers are handled, and unknown ids leave the server row untouched. A saved
	 * user with a stored address gets it shown and filled in; one without gets the row hidden.
	 */
	private void onUserIdFinish() {
		String userId = getInputUserId();
		String apiServer = WizSystemSettings.getServerAddress(userId, null);
		boolean hasLogin = loggedUsers.contains(userId);

		if (hasLogin) {
			getApiServerLayout().setVisibility(TextUtils.isEmpty(apiServer) ? View.GONE : View.VISIBLE);
			getApiServerView().setText(apiServer);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids not listed are ignored.
		switch (v.getId()) {
			case R.id.clearUserId:
				getUserIdView().setText("");
				break;
			case R.id.clearApiServer:
				getApiServerView().setText("");
				break;
			case R.id.findApiServer:
				findWizBox();
				break;
			case R.id.switchServer:
				showChooseServerDialog();
				break;
			case R.id.loginTab:
				// login
				onLogin();
				break;
			case R.id.registerTab:
				// register
				onRegister();
				break;
			case R.id.qq_login:
				// QQ and Weibo sign in through the web-view activity and WeChat through the SDK
				// activity; each result arrives in onActivityResult.
				OpenIdAuthByWebViewActivity.startForLogin(this, WizObject.SnsType.QQ);
				break;
			case R.id.wechat_login:
				OpenIdAuthBySdkActivity.startForLogin(this, WizObject.SnsType.WEIXIN);
				break;
			case R.id.weibo_login:
				OpenIdAuthByWebViewActivity.startForLogin(this, WizObject.SnsType.SINA);
				break;
			case R.id.majorAction:
				doMajor();
				break;
			case R.id.passwordVisibility:
				changePasswordVisibility();
				break;
			case R.id.minorAction:
				doMinor();
				break;
		}
	}

	private TextView getLoginTab() {
		return (TextView) findViewById(R.id.loginTab);
	}

	private TextView getRegisterTab() {
		return (TextView) findViewById(R.id.registerTab);
	}

	/**
	 * Only the exact hidden-password type switches to visible; any other input type is switched to
	 * hidden. The icon changes to match.
	 */
	private void changePasswordVisibility() {
		int type = getPasswordView().getInputType();
		if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			getPasswordView().setInputType(type);
			getPasswordVisibilityView().setImageResource(R.drawable.ic_input_password_hidden);
		} else {
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			getPasswordView().setInputType(type);
			getPasswordVisibilityView().setImageResource(R.drawable.ic_input_password_show);
		}
		// Places the cursor after the last character once the input type has changed.
		getPasswordView().setSelection(getPassword().length());
	}

	/**
	 * In sign-in mode this opens the forgotten-password page for the typed id and server; in
	 * registration mode it signs in as the default user through loginListener.
	 */
	private void doMinor() {
		if (isLogin) {
			WebViewActivity.start(this, R.string.forget_password, WizApiUrl2.getForgotPassword(getApiServer(), getInputUserId()), true);
		} else {
			LoginHelper.clientLoginDefaultUser(this, loginListener);
		}
	}

	/**
	 * Passes the current field values; signup receives null for its two extra arguments.
	 */
	private synchronized void doMajor() {
		if (isLogin) {
			LoginHelper.login(this, getInputUserId(), getPassword(), getApiServer(), loginListener);
		} else {
			LoginHelper.signup(this, getInputUserId(), getPassword(), getApiServer(), null, null, loginListener);
		}
	}

	/**
	 * The caller gets RESULT_OK only from here.
	 */
	private void onAuthSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the open-id activities with RESULT_OK finish this screen; every result
		// still goes to super.
		if (resultCode == RESULT_OK && requestCode == OpenIdAuthActivity.ACTIVITY_ID) {
			onAuthSuccess();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
