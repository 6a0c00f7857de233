/*
 * Base screen that obtains a URL off the main thread and then shows it in a WebView. Subclasses
 * supply the title resource and the URL through getUrl, which is called from the async action's
 * work method. onCreate configures the WebView and registers the JavaScript bridge, then starts
 * the fetch and shows the loading view. When the action ends, the loading view is hidden and the
 * page is loaded; on failure the loading view is hidden and the exception text is toasted. Page
 * scripts call back into the activity through a JsInterface object registered under a fixed global
 * name.
 */
package cn.lormeza.note;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormeza.note.sdk.WizLocalMisc;
import cn.lormeza.note.text.WebViewUtil;
import cn.lormeza.sdk.api.WizAsyncAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAction;
import cn.lormeza.sdk.api.WizAsyncAction.WizAsyncActionThread;
import cn.lormeza.sdk.api.WizProtocol;
import cn.lormeza.sdk.util.ToastUtil;

@SuppressLint({ "SetJavaScriptEnabled" })
public abstract class WebViewAsyncGetURLActivity extends WizBaseActivity {
	// Called from work() inside the async action. Any exception it throws reaches onException,
	// which hides the loading view and shows the exception text as a long toast.
	protected abstract String getUrl() throws Exception;

	// String resource id that onCreate passes to setTitle.
	protected abstract int getTitleId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_network);
		ActionBar actionBar = getSupportActionBar();
		setTitle(getTitleId());
		// The Up arrow sends android.R.id.home to onOptionsItemSelected, which finishes the
		// activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		initWebView();
		loadingUrl();
		showLoading();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Only the Up item is handled here. Every other item returns false, so the menu system
		// keeps processing it.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	private View getLoading() {
		return findViewById(R.id.network_loading);
	}

	private void showLoading() {
		getLoading().setVisibility(View.VISIBLE);
	}

	private void dismissLoading() {
		getLoading().setVisibility(View.GONE);
	}

	private WebView getWebView() {
		return (WebView) findViewById(R.id.networkView);
	}

	private WebView mWebView;
	
	// Page JavaScript reaches the bridge object as a global with this name.
	private static final String JSInterfaceName = "WizNoteAndroid";
	
	// Methods marked @JavascriptInterface are callable from page JavaScript. The WebView invokes
	// them on its own background thread, not on the UI thread.
	public class JsInterface {
		private Context mContext;

		public JsInterface(Context context) {
			mContext = context;
		}
		
		private static final int RESULT_CODE_REFRESH = 1;

		@JavascriptInterface
		public void setResultCode(String code) {
			// parseInt throws NumberFormatException on non-numeric text. Only code 1 changes
			// anything: it sets RESULT_OK for the activity that started this one, and every other
			// value leaves the result as it was.
			int c = Integer.parseInt(code);
			switch(c) {
			case RESULT_CODE_REFRESH:
				WebViewAsyncGetURLActivity.this.setResult(Activity.RESULT_OK);
			default:
				
			}
		}
		
		@JavascriptInterface
		public void onPrepareToPayVip(String productId, int count) {
		}
		
		@JavascriptInterface
		public void openURLInDefaultBrowser(String url) {
			// Sends the link to the device's browser instead of loading it in this WebView.
			WizLocalMisc.openUrlByBrowser(mContext, url);
		}
		
		@JavascriptInterface
		public void close() {
		    finish();
		}
		
		@JavascriptInterface
		public void openWizURL(String url) {
			// Only URLs that WizProtocol recognizes as open-document links do anything here.
			if (WizProtocol.isOpenDocumentUrl(url)) {
				WizLocalMisc.openDocumentByWizURL(WebViewAsyncGetURLActivity.this, url);
			} else if (WizProtocol.isOpenAttachment(url)) {
				
			}
		}
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		mWebView = getWebView();
		WebViewUtil.setZoomControlGone(this, mWebView);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		mWebView.setWebViewClient(new WebViewClient());
		// Downloads are not handled in the app; the download URL is passed to the external
		// browser.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String arg1, String arg2,
					String arg3, long arg4) {
			    WizLocalMisc.openUrlByBrowser(WebViewAsyncGetURLActivity.this, url);
			}
		});

		WebSettings settings = mWebView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		// Exceptions from the zoom settings are swallowed so that the JavaScript bridge below is
		// still registered.
		try {
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
		} catch (Exception e) {
		}
		mWebView.addJavascriptInterface(new JsInterface(this), JSInterfaceName);
	}

	private void loadingUrl() {
		// Only work, onEnd and onException carry behaviour; the status and begin callbacks are
		// intentionally empty.
		WizAction task = new WizAction() {

			@Override
			public void onStatus(Object sender, String msg, int progress,
					int max, Object data) {
			}

			@Override
			public void onException(Object sender, Exception e) {
				WebViewAsyncGetURLActivity.this.dismissLoading();
				ToastUtil.showLongToast(WebViewAsyncGetURLActivity.this, e.toString());
			}

			@Override
			public Object work(WizAsyncActionThread thread, Object sender)
					throws Exception {
				return getUrl();
			}

			@Override
			public void onEnd(Object sender, Object result) {
				// Only a String result is loaded. Any other result, including null, loads nothing
				// and leaves the loading view visible.
				if (result instanceof String) {
					String url = (String) result;
					WebViewAsyncGetURLActivity.this.dismissLoading();
					loadingUrl(url);
				}
			}

			@Override
			public void onBegin(Object sender) {

			}

			private void loadingUrl(String url) {
				// A null or empty URL is skipped, so the WebView stays blank.
				if (!TextUtils.isEmpty(url)) {
					getWebView().loadUrl(url);
				}
			}

		};
		WizAsyncAction.startAsyncAction(null, task);
	}
}
