/*
 * Runs QQ or WeChat authorization through a web page rather than a native SDK. init installs a
 * WebViewClient that watches for a success URL, and loadPage asynchronously builds either the
 * login URL or a bind URL that carries the current token. QQ's page opens in the external browser,
 * so its result can only return through onNewIntent, while WeChat's loads in the embedded WebView.
 * A bind success just finishes with RESULT_OK. A login success takes user_id and access_token from
 * the URL and passes them to doLogin, with the token as the Base64 password.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizAsyncAction.WizSimpleAction;
import cn.lormeza.sdk.api.WizObject.SnsType;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

public class OpenIdAuthByWebViewActivity extends OpenIdAuthActivity {
	private WebView mWebView;

	public static void startForLogin(Activity activity, SnsType type) {
		startForLogin(activity, type, OpenIdAuthByWebViewActivity.class);
	}

	public static void startForBind(PreferenceFragment fragment, SnsType type) {
		startForBind(fragment, type, OpenIdAuthByWebViewActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openid_login_by_webview);
		init();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);
	}

	private boolean checkIntent(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String uriString = uri.toString();
				if (isOauthSuccess(uriString)) {
					onOauthSuccess(uriString);
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOauthSuccess(String uriString) {
		return isLoginSuccessUrl(uriString) || isBindSuccessUrl(uriString);
	}

	/**
	 * These are plain substring tests on the whole URL, valid only for the matching StartType, so
	 * a login-shaped URL seen during binding is not treated as success.
	 */
	private boolean isLoginSuccessUrl(String uriString) {
		return uriString.contains("user_id") && uriString.contains("user_guid") && uriString.contains("access_token")
				&& getStartType() == StartType.Login;
	}

	private boolean isBindSuccessUrl(String uriString) {
		return uriString.contains("wiznote_oauth_success") && uriString.contains("token") && getStartType() == StartType.Bind;
	}

	private void onOauthSuccess(String uriString) {
		// Binding needs nothing from the URL; reaching the success URL is enough.
		if (getStartType() == StartType.Bind) {
			onBindSuccess();
		} else if (getStartType() == StartType.Login) {
			try {
				// The whole URL is decoded first, then its pieces from string2ArrayList are
				// scanned for the two keys.
				String decoded = URLDecoder.decode(uriString, "utf-8");
				ArrayList<String> list = WizMisc.string2ArrayList(decoded, "?&");
				String userId = null;
				String accessToken = null;
				Iterator<String> iterator = list.iterator();
				while (iterator.hasNext()) {
					String str = iterator.next();
					if (TextUtils.isEmpty(str)) {
						continue;
					}
					// Match keys case-insensitively but keep the original value
					String lower = str.toLowerCase();
					if (lower.startsWith("user_id=")) {
						userId = str.substring("user_id=".length());
					} else if (lower.startsWith("access_token=")) {
						accessToken = str.substring("access_token=".length());
					}
				}

				UserPass userPass = new UserPass(userId, accessToken);
				doLogin(userPass);
			} catch (Exception e) {
				// Errors are only logged; the activity stays open on the current page.
				Logger.printExceptionToFile(e);
			}
		}
	}

	private void init() {
		setTitle(getString(R.string.login_account));
		mWebView = (WebView) findViewById(R.id.openid_login_web);
		mWebView.setWebViewClient(new WebViewClient() {
			// Returning true keeps the WebView from loading the success URL itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isOauthSuccess(url)) {
					onOauthSuccess(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		WebViewUtil.setZoomControlGone(this, mWebView);
		loadPage();
	}

	private void loadPage() {
		WizAsyncAction.startAsyncAction(null, new WizSimpleAction<Object, String>() {

			// Returns null for an unknown StartType; the bind URL needs the token of the current
			// session.
			@Override
			public String work(WizAsyncActionThread action, Object act) throws Exception {
				if (getStartType() == StartType.Login) {
					return WizApiUrl2.getOpenIdLoginUrlWithSt(null, getSnsType());
				} else if (getStartType() == StartType.Bind) {
					String token = WizASXmlRpcServer.getInstance().getToken();
					String url = WizApiUrl2.getInstance().getOauthBind(getSnsType().getSnsType(), token, "sns");
					return url;
				}

				return null;
			}

			@Override
			public void onException(Object act, Exception e) {
				Logger.printExceptionToFile(OpenIdAuthByWebViewActivity.this, e);
				ToastUtil.showShortToast(OpenIdAuthByWebViewActivity.this, R.string.error_message_no_network);
			}

			@Override
			public void onEnd(Object act, String url) {
				// QQ authorization is opened in the external browser
				if (getSnsType() == SnsType.QQ) {
					WizLocalMisc.openUrlByBrowser(OpenIdAuthByWebViewActivity.this, url);
				} else {
					mWebView.loadUrl(url);
				}
			}
		});
	}
}
