/*
 * Shows the account's share list in a WebView whose page script can call back into the app to open
 * a document. The view is inflated with JavaScript enabled and this fragment bound as the WizNote
 * object. Once the activity exists, an async action builds the list address from the current
 * token, and then the page loads. Link taps go through openLink, and Back steps through the
 * WebView's history before falling back to the base fragment.
 */
package cn.lormeza.note.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.LaunchEditDocumentHelper;
import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizAsyncAction;

public class AccountHomeShareListFragment
        extends AccountHomeBaseHideWaveTabFragment {
    public static String SHARE_LIST_KBGUID = "ShareList";
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_list, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview_share_list);
        WebSettings nodeWebSetting = mWebView.getSettings();
        nodeWebSetting.setJavaScriptEnabled(true);

        // Public methods marked @JavascriptInterface become callable from page script as
        // WizNote.<name>.
        mWebView.addJavascriptInterface(this, "WizNote");

        return view;
    }

    @JavascriptInterface
    public void openDocument(final String kbGuid, final String docGuid) {
        // Runs on the WebView's script thread, not the UI thread. It passes both guids straight to
        // the document viewer.
        LaunchEditDocumentHelper.startView(getActivity(), kbGuid, docGuid);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizSimpleAction<Object, String>() {
            @Override
            public String work(WizAsyncAction.WizAsyncActionThread<Object, String> thread, Object param) throws Exception {
                String sToken = WizASXmlRpcServer.getInstance().getToken();
                String sUrl = WizApiUrl2.getInstance().getShareList(sToken);
                return sUrl;
            }

            @Override
            public void onEnd(Object param, String result) {
                // The client is set only once the URL is known, because openLink compares each
                // link's authority with that of result.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        openLink(view, request.getUrl().toString(), result);
                        // Returning true means the WebView never loads a link by itself; openLink
                        // decides. The String overload serves platforms that do not call the
                        // request version.
                        return true;
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        openLink(view, url, result);
                        return true;
                    }

                });
                mWebView.loadUrl(result);
            }
        });
    }

    /**
     * Pages of the share list's own site load here, where their script reaches WizNote. Links to
     * any other site open in the browser.
     */
    private void openLink(WebView view, String url, String listUrl) {
        // Authority includes host and port, so a different port on the same host counts as another
        // site.
        if (TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(listUrl).getAuthority())) {
            view.loadUrl(url);
        } else {
            WizLocalMisc.openUrlByBrowser(getActivity(), url);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the page history. Only when there is none does the base fragment handle
        // it.
        if( mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void refreshAllData() {
        // A refresh only resets the title; the page is not reloaded.
        mHomeActivity.setTitle(R.string.share_list);
    }
}
