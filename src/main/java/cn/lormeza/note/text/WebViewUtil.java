package cn.lormeza.note.text;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtil {

	/**
	 * Keeps pinch zoom but hides the on-screen zoom buttons.
	 */
	public static void setZoomControlGone(Context context, WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	}

	/**
	 * Scrolls up by half a page, as the volume-up key does.
	 */
	public static void webViewPageUp(WebView webView) {
		webView.pageUp(false);
	}

	public static void webViewPageDown(WebView webView) {
		webView.pageDown(false);
	}
}
