/*
 * Runs a third-party (SNS) sign-in or account bind inside a WebView and returns the outcome to the
 * caller through setResult. The static starters put the SNS type and a Login or Bind start type
 * into the intent. onCreate then either handles a callback URL already in the intent data, or
 * builds the page and fetches the start URL in a background action. Every URL the WebView starts
 * or navigates to, and any URL arriving through onNewIntent, is tested by isOauthSuccess, and a
 * match goes to onOauthSuccess, which a flag lets run once. For login, the user id and a
 * Base64-decoded access token taken from the URL become the result data.
 */
package cn.lormeza.note;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.util.WizMisc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import redstone.xmlrpc.util.Base64;

public class OpenidLoginByWebviewActivity extends WizBaseActivity {

    /**
     * Request code passed to startActivityForResult by both starters. It is taken from
     * WizMisc.getActivityId when the class loads.
     */
    public static final int ACTIVITY_ID = WizMisc.getActivityId();

    /**
     * Set on the first call to onOauthSuccess. A success URL can reach that method from several
     * places (onPageStarted, shouldOverrideUrlLoading and an incoming intent), and the flag makes
     * sure it is acted on only once.
     */
    private boolean isProcessingOauthSuccess = false;

    /**
     * Returns true only when the intent's data URI is a success URL, after passing that URL to
     * onOauthSuccess. A null intent, a missing URI or any other URL returns false.
     */
    private boolean checkIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String url = uri.toString();

        if (isOauthSuccess(url)) {
            onOauthSuccess(url);
            return true;
        }
        return false;
    }

    /**
     * Read from the launching intent on each call, and null if the starter did not set "sns_type".
     */
    private WizObject.SnsType getStParam() {
        return (WizObject.SnsType) getIntent().getSerializableExtra("sns_type");
    }

    private WizObject.StartType getStartType() {
        return (WizObject.StartType) getIntent().getSerializableExtra("start_type");
    }

    /**
     * Sets up the WebView before anything loads. The client links page events to the success check
     * and the loading view, and downloads open in the external browser. JavaScript, file access
     * and DOM storage are turned on. loadPage is called last so that the client is already in
     * place when the first URL loads.
     */
    private void init() {
        setTitle(getString(R.string.login_account));
        mWebView = (WebView) findViewById(R.id.openid_login_web);
        mLoading = findViewById(R.id.openid_login_loading);
        mWebView.setWebViewClient(new MyWebViewClient());
        WebViewUtil.setZoomControlGone(this, mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                WizLocalMisc.openUrlByBrowser(OpenidLoginByWebviewActivity.this, s);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView webView, String s, boolean b) {
                super.onReceivedTouchIconUrl(webView, s, b);
            }

        });

        loadPage();
    }

    /**
     * Uses plain substring tests anywhere in the URL, together with a Bind start type. Because of
     * the start-type test, a URL can count as bind success or as login success, never both.
     */
    private boolean isBindSuccessUrl(String url) {
        return url.contains("wiznote_oauth_success") &&
                url.contains("token") && getStartType() == WizObject.StartType.Bind;
    }

    /**
     * Needs all three parameter names somewhere in the URL and a Login start type.
     */
    private boolean isLoginSuccessUrl(String url) {
        return url.contains("user_id") && url.contains("user_guid") &&
                url.contains("access_token") && getStartType() == WizObject.StartType.Login;
    }

    private boolean isOauthSuccess(String url) {
        return isLoginSuccessUrl(url) || isBindSuccessUrl(url);
    }

    /**
     * Builds the start URL off the main thread. Login uses a URL derived from the SNS type, and
     * bind uses a URL that also carries the current server token. A start type that is neither
     * throws, and onException reports that as a no-network toast.
     */
    private void loadPage() {
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction() {
            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread thread, Object data) throws Exception {
                if (getStartType() == WizObject.StartType.Login) {
                    return WizApiUrl2.getOpenIdLoginUrlWithSt(null, getStParam());
                } else if (getStartType() == WizObject.StartType.Bind) {
                    return WizApiUrl2.getInstance().getOauthBind(getStParam().getSnsType(), WizASXmlRpcServer.getInstance().getToken(), "sns");
                }
                throw new Exception();
            }

            @Override
            public void onEnd(Object data, Object result) {
                // QQ 在外部浏览器中授权，其他第三方在本页面中加载
                if (getStParam() == WizObject.SnsType.QQ) {
                    WizLocalMisc.openUrlByBrowser(OpenidLoginByWebviewActivity.this, (String) result);
                } else {
                    mWebView.loadUrl((String) result);
                }
            }

            @Override
            public void onException(Object data, Exception e) {
                Logger.printExceptionToFile(OpenidLoginByWebviewActivity.this, e);
                ToastUtil.showShortToast(OpenidLoginByWebviewActivity.this, R.string.error_message_no_network);
            }
        });
    }

    /**
     * Bind only needs RESULT_OK. For login, the URL is decoded first, then split on '?' and '&',
     * and the values after the case-insensitive prefixes "user_id=" and "access_token=" are kept;
     * a later duplicate overwrites an earlier one. For example, "...?user_id=u1&access_token=T"
     * gives uid "u1" and a token made from Base64.decode(T) read as UTF-8. If
     * UnsupportedEncodingException is thrown it is only logged, and the screen stays open with the
     * flag still set.
     */
    private void onOauthSuccess(String url) {
        if (isProcessingOauthSuccess) {
            return;
        }
        isProcessingOauthSuccess = true;
        if (getStartType() == WizObject.StartType.Bind) {
            setResult(RESULT_OK);
            finish();
        } else if (getStartType() == WizObject.StartType.Login) {
            try {
                url = URLDecoder.decode(url, "utf-8");
                ArrayList<String> args = WizMisc.string2ArrayList(url, "?&");
                String uid = "";
                String token = "";
                for (String authToken : args) {
                    if (TextUtils.isEmpty(authToken)) {
                        continue;
                    }
                    String lowerCaseAuthToken = authToken.toLowerCase();
                    if (lowerCaseAuthToken.startsWith("user_id=")) {
                        uid = authToken.substring("user_id=".length());
                    } else if (lowerCaseAuthToken.startsWith("access_token=")) {
                        token = authToken.substring("access_token=".length());
                    }
                }
                token = new String(Base64.decode(token), "utf-8");
                setResult(RESULT_OK, OpenIdChooseSnsTypeActivity.createLoginData(uid, token));
                finish();
            } catch (UnsupportedEncodingException e) {
                Logger.printExceptionToFile(e);
            }
        }
    }

    /**
     * Starts in Bind mode from a settings fragment. The fragment receives ACTIVITY_ID with
     * RESULT_OK once a bind URL is seen.
     */
    public static void startForBind(PreferenceFragment fragment, WizObject.SnsType type) {
        Intent intent = new Intent(fragment.getActivity(), OpenidLoginByWebviewActivity.class);
        intent.putExtra("sns_type", type);
        intent.putExtra("start_type", WizObject.StartType.Bind);
        fragment.startActivityForResult(intent, ACTIVITY_ID);
    }

    /**
     * Starts in Login mode. On success the activity receives RESULT_OK with the intent built by
     * OpenIdChooseSnsTypeActivity.createLoginData.
     */
    public static void startForLogin(Activity activity, WizObject.SnsType type) {
        Intent intent = new Intent(activity, OpenidLoginByWebviewActivity.class);
        intent.putExtra("sns_type", type);
        intent.putExtra("start_type", WizObject.StartType.Login);
        activity.startActivityForResult(intent, ACTIVITY_ID);
    }


    private WebView mWebView;
    private View mLoading;

    /**
     * Shows the loading view while a page loads and hides it when the page finishes. It also sends
     * every navigation URL through the success check.
     */
    private class MyWebViewClient extends WebViewClient {

        private void dismissLoadingView() {
            mLoading.setVisibility(View.GONE);
        }

        private void showLoadingView() {
            mLoading.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissLoadingView();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A success URL is handled before the loading view is shown, because a match normally
            // ends the screen.
            if (isOauthSuccess(url)) {
                onOauthSuccess(url);
                return;
            }
            showLoadingView();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isOauthSuccess(url)) {
                onOauthSuccess(url);
            }
            // Returning false lets the WebView keep loading the URL itself, even after a match.
            // The later onPageStarted call for the same URL is then stopped by the flag in
            // onOauthSuccess.
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launching intent already carries a success URL, it is handled here and neither
        // the layout nor the WebView is set up.
        if (checkIntent(getIntent())) {
            return;
        }
        setContentView(R.layout.activity_openid_login_by_webview);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A URL delivered to the running instance is checked, and then the screen closes whether
        // or not it matched.
        checkIntent(intent);
        finish();
    }

}
