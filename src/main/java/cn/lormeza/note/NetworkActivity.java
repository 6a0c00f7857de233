/*
 * Shows a web page in a WebView for one of two actions, chosen by an int extra that is also a
 * string resource id, and reports back to the caller when the create-group page signals success.
 * onCreate reads the extras, titles the screen with that id and configures the WebView, then
 * builds the URL inside an async action and loads it from the status callback. When the page whose
 * URL equals mUrl finishes, insertJS defines a JavaScript function that calls the "WizNote"
 * bridge, and onSuccessedCreateGroup then sets RESULT_SUCCESS_CREATE_GROUP. Any other action
 * yields an empty URL, so nothing is loaded.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.util.ToastUtil;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.util.WizMisc;

import android.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class NetworkActivity extends WizBaseActivity {
    /**
     * Request code passed to startActivityForResult, so the caller can match the returned result
     * to this screen.
     */
    public static int ACTIVITY_ID = WizMisc.getActivityId();
    /**
     * Result code set when the create-group page reports success; callers compare resultCode
     * against it.
     */
    public static int RESULT_SUCCESS_CREATE_GROUP = 100;

    /**
     * Holds a string resource id that selects the title, the URL in getUrl and the injected
     * script; it stays 0 until initParams runs.
     */
    private int mAction = 0;
    private String mUserId;
    private String mKbGuid;
    /**
     * Base of the group-members page URL built in getUrl.
     */
    private String mAsUrl = "http://as.app-host.example/appas/htmlpages/mobile/";
    private WebView mWebView;
    /**
     * URL last handed to the WebView; onPageFinished injects the script only when the finished URL
     * equals it exactly.
     */
    private String mUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        // The indicator is hidden in onPageFinished, so if getUrl returns an empty string no page
        // loads and it stays visible.
        showLoading(true);
        initParams();
        // Uses mAction as the title resource, so initParams must run first.
        setTitle(mAction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initWebView();
        // Runs after initWebView so the client and the JavaScript bridge are attached before any
        // page loads.
        loadingUrl();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Only the up arrow is handled; it finishes the activity, and every other item returns
        // false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        }
        return ret;
    }

    private void initWebView() {
        mWebView = getWebView();
        WebViewUtil.setZoomControlGone(this, mWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        // JavaScript is required for both the injected successCreateGroup function and the WizNote
        // bridge.
        webSettings.setJavaScriptEnabled(true);

        // Any exception from the zoom settings is swallowed, so the bridge and clients below are
        // still set up.
        try {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }catch (Exception ex) {}
        // Exposes this activity to page scripts as window.WizNote; only methods marked
        // @JavascriptInterface, here onSuccessedCreateGroup, are callable.
        mWebView.addJavascriptInterface(this, "WizNote");
        mWebView.setWebViewClient(new NetworkClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("NewApi")
            public void onConsoleMessage(java.lang.String message,
                                         int lineNumber,
                                         java.lang.String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });
    }

    /**
     * Only for the create-group action, loading a javascript: URL defines a global
     * successCreateGroup() that the page can call to reach onSuccessedCreateGroup; other actions
     * inject nothing.
     */
    private void insertJS(WebView wv) {
        switch (mAction) {
            case R.string.create_group:
                String js = "javascript: function successCreateGroup(){ window.WizNote.onSuccessedCreateGroup();}";
                wv.loadUrl(js);
                break;
        }
    }

    @JavascriptInterface
    public void onSuccessedCreateGroup() {
        onBeforeClose();
    }

    private WebView getWebView() {
        return (WebView) findViewById(R.id.networkView);
    }

    public static void startForResult(Activity context, String userId, String kbGuid, int action) {
        Intent intent = getStartIntent(context, userId, kbGuid, action);
        context.startActivityForResult(intent, ACTIVITY_ID);
    }

    public static void start(Context context, String userId, String kbGuid, int action) {
        Intent intent = getStartIntent(context, userId, kbGuid, action);
        context.startActivity(intent);
    }

    /**
     * Overloads without a kbGuid pass "", so the group-members URL would then end with an empty
     * kbguid parameter.
     */
    public static void startForResult(Activity context, String userId, int action) {
        Intent intent = getStartIntent(context, userId, "", action);
        context.startActivityForResult(intent, ACTIVITY_ID);
    }

    public static void start(Context context, String userId, int action) {
        Intent intent = getStartIntent(context, userId, "", action);
        context.startActivity(intent);
    }

    /**
     * The "userId", "kbGuid" and "action" keys must match the ones read back in initParams.
     */
    private static Intent getStartIntent(Context context, String userId, String kbGuid, int action) {
        Intent intent = new Intent(context, NetworkActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("kbGuid", kbGuid);
        intent.putExtra("action", action);
        return intent;
    }

    private void initParams() {
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Falls back to network_title when no action extra exists; that value matches neither case
        // in getUrl.
        mAction = data.getInt("action", R.string.network_title);
        mUserId = data.getString("userId");
        mKbGuid = data.getString("kbGuid");
    }

    private void onBeforeClose() {
        // Only the create-group action produces a result; for other actions nothing is set.
        switch (mAction) {
            case R.string.create_group:
                setResult(RESULT_SUCCESS_CREATE_GROUP);
                break;
        }
    }

    private View getLoading() {
        return findViewById(R.id.network_loading);
    }

    private void showLoading(boolean show) {
        getLoading().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class NetworkClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished URL that differs from mUrl, such as a later navigation, gets no script,
            // but the loading indicator is still hidden.
            if (TextUtils.equals(url, mUrl))
                insertJS(mWebView);
            showLoading(false);
        }
    }

    private void loadingUrl() {

        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
            @Override
            public void onBegin(Object onBeginData) {

            }

            @Override
            public Object work(WizAsyncAction.WizAsyncActionThread asyncActionThread, Object workingData) throws Exception {
                // The URL leaves work through the status message's format argument, not the return
                // value (null), and onStatus loads it.
                String url = getUrl();
                asyncActionThread.sendStatusMessage("", 0, 0, url);
                return null;
            }

            @Override
            public void onStatus(Object statusData, String act, int pos, int max, Object formatData) {
                // Non-String status data is ignored, so a null URL is never loaded.
                if (formatData instanceof String) {
                    String url = (String) formatData;
                    loadingUrl(url);
                }
            }

            @Override
            public void onEnd(Object endData, Object ret) {

            }

            @Override
            public void onException(Object exceptionData, Exception ret) {
                // An exception from work, such as an IOException declared by getUrl, is shown as a
                // toast and no page loads.
                ToastUtil.showShortToast(NetworkActivity.this, ret.getMessage());
            }
        });
    }

    private String getUrl() throws java.io.IOException {
        String url = "";
        switch (mAction) {
            case R.string.create_group:
                try {
                    // The whole "token=<token>" string is encoded, so a token abc becomes
                    // token%3Dabc and the URL ends "&a=token%3Dabc"; if encoding throws, url stays
                    // empty.
                    String userId = URLEncoder.encode("token=" + WizASXmlRpcServer.getInstance().getToken(), "UTF-8");
                    url = WizApiUrl2.getInstance().getCommandUrl("create_biz") + "&a=" + userId;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case R.string.group_info_manage_group_menbers:
                String token = WizASXmlRpcServer.getInstance().getToken();
                // Here the token and mKbGuid are appended as they are, without encoding.
                url = mAsUrl + "group_user_zh_CN.html?token=" + token + "&kbguid=" + mKbGuid;
                break;
        }
        // Returns "" for any action other than the two cases above.
        return url;
    }

    private void loadingUrl(String url) {
        // An empty URL leaves mUrl and the WebView unchanged.
        if (!TextUtils.isEmpty(url)) {
            mUrl = url;
            getWebView().loadUrl(url);
        }
    }
}
