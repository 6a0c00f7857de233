/*
 * Base activity for signing in or binding an account through QQ or WeChat; subclasses supply the
 * actual authorization. The start helpers put a StartType and an SnsType into the launching
 * intent, and getStartType and getSnsType read them back to choose the branch. Login runs
 * LoginHelper.loginQQ or loginWeChat asynchronously to get a UserPass, then doLogin passes those
 * credentials to LoginHelper.login. Binding calls the matching WizASXmlRpcServer method. Success
 * sets RESULT_OK and finishes; failure only finishes, so the caller gets Android's default
 * cancelled result.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import cn.lormeza.note.sdk.LoginHelper;
import cn.lormeza.note.sdk.LoginHelper.LoginListener;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.exception.ReturnCodeException;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.UnsupportedEncodingException;

import redstone.xmlrpc.util.Base64;

public class OpenIdAuthActivity extends WizBaseActivity {
	/**
	 * Request code used by both start helpers, so the caller's onActivityResult can tell this
	 * flow's result apart from others.
	 */
	public static final int ACTIVITY_ID = WizMisc.getActivityId();

	/**
	 * Fixed at launch: Login turns the authorization into a signed-in session, while Bind attaches
	 * it to the account that is already signed in.
	 */
	public static enum StartType {
		Login, Bind
	}

	/**
	 * Credentials for LoginHelper.login, built either from a server exchange or from a login
	 * redirect URL.
	 */
	public static class UserPass {
		public String userId;
		public String password;

		// The password is delivered Base64-encoded
		public UserPass(String userId, String passBase64) throws UnsupportedEncodingException {
			this.userId = userId;
			byte[] b = Base64.decode(passBase64);
			// UTF-8 is always supported, so UnsupportedEncodingException cannot actually be thrown
			// here.
			this.password = new String(b, "UTF-8");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Both enums travel as Serializable extras; the result comes back to the starting activity
	 * under ACTIVITY_ID.
	 */
	protected static void startForLogin(Activity activity, SnsType type, Class c) {
		Intent it = new Intent(activity, c);
		it.putExtra("start_type", StartType.Login);
		it.putExtra("sns_type", type);
		activity.startActivityForResult(it, ACTIVITY_ID);
	}

	/**
	 * Starting from the fragment sends the result to the fragment's onActivityResult, not to its
	 * host activity.
	 */
	protected static void startForBind(PreferenceFragment act, SnsType type, Class c) {
		Intent it = new Intent(act.getActivity(), c);
		it.putExtra("start_type", StartType.Bind);
		it.putExtra("sns_type", type);
		act.startActivityForResult(it, ACTIVITY_ID);
	}

	protected StartType getStartType() {
		// Returns null when the extra is missing; callers compare with ==, so null matches neither
		// branch.
		return (StartType) getIntent().getSerializableExtra("start_type");
	}

	protected SnsType getSnsType() {
		return (SnsType) getIntent().getSerializableExtra("sns_type");
	}

	protected void doLogin(final UserPass user) {
		// The error string is wrapped in an Exception so login failures share onLoginFail with
		// async exceptions.
		LoginHelper.login(this, user.userId, user.password, null, new LoginListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String result) {
				onLoginSuccess();
			}

			@Override
			public void onFail(String error) {
				onLoginFail(new Exception(error));
			}
		});
	}

	/**
	 * An exception thrown by the bindQQ call in work reaches onException and onBindFail; otherwise
	 * onEnd reports success.
	 */
	protected void bindQQ(final String openId, final String nickName, final String avatarUrl, final String unionId) {
		WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Object>() {

			@Override
			public Object work(WizAsyncActionThread<Object, Object> action, Object act) throws Exception {
				WizASXmlRpcServer rpc = WizASXmlRpcServer.getInstance();
				rpc.bindQQ(openId, nickName, avatarUrl, unionId);
				return null;
			}

			@Override
			public void onEnd(Object act, Object ret) {
				onBindSuccess();
			}

			@Override
			public void onException(Object act, Exception e) {
				onBindFail(e);
			}
		});
	}

	protected void loginQQ(final String openId, final String nickName, final String avatarUrl, final String unionId) {
		WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, UserPass>() {

			@Override
			public UserPass work(WizAsyncActionThread<Object, UserPass> action, Object act) throws Exception {
				// Exchanges the QQ identity for a UserPass.
				return LoginHelper.loginQQ(openId, nickName, avatarUrl, unionId);
			}

			@Override
			public void onEnd(Object p, UserPass user) {
				doLogin(user);
				throw new RuntimeException("QQ 登陆应该使用 WebView");
			}

			@Override
			public void onException(Object p, Exception e) {
				onLoginFail(e);
				throw new RuntimeException("QQ 登陆应该使用 WebView");
			}
		});
	}

	/**
	 * The code is the one from the WeChat SendAuth response, sent with SnsType.WEIXIN.
	 */
	protected void bindWeChat(final String code) {
		WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, Object>() {

			@Override
			public Object work(WizAsyncActionThread<Object, Object> action, Object act) throws Exception {
				WizASXmlRpcServer rpc = WizASXmlRpcServer.getInstance();
				rpc.bindWeChat(code, SnsType.WEIXIN);
				return null;
			}

			@Override
			public void onEnd(Object act, Object ret) {
				onBindSuccess();
			}

			@Override
			public void onException(Object act, Exception e) {
				onBindFail(e);
			}
		});
	}

	/**
	 * Same exchange as the QQ path, but with a WeChat authorization code; the resulting UserPass
	 * goes straight to doLogin.
	 */
	protected void loginWeChat(final String code) {
		WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, UserPass>() {

			@Override
			public UserPass work(WizAsyncActionThread<Object, UserPass> action, Object act) throws Exception {
				return LoginHelper.loginWeChat(code, SnsType.WEIXIN);
			}

			@Override
			public void onEnd(Object p, UserPass user) {
				doLogin(user);
			}

			@Override
			public void onException(Object p, Exception e) {
				onLoginFail(e);
			}
		});
	}

	protected void onBindSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	protected void onBindFail(Exception e) {
		// Only a ReturnCodeException with code 36012 shows a toast; every other failure finishes
		// silently without setting a result.
		if (e instanceof ReturnCodeException) {
			if (((ReturnCodeException) e).getCode() == 36012) {
				ToastUtil.showShortToast(this, R.string.account_has_bind_wechat);
			}
		}
		finish();
	}

	protected void onLoginSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Logs to file only; the user sees no message from here.
	 */
	protected void onLoginFail(Exception e) {
		Logger.printExceptionToFile(e);
		finish();
	}

}
