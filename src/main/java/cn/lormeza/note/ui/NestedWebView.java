package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The web note editor's WebView. Besides the usual interfaces it can give the page a timer driven
 * from the app side, for editing scripts whose own timers stall while the page is being edited.
 */
public class NestedWebView extends WebView {

	/** The name the page's scripts reach the timer interface under. */
	public static final String INTERVAL_INTERFACE_NAME = "WizInterval";

	private IntervalInterface mInterval;

	public NestedWebView(Context context) {
		super(context);
	}

	public NestedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Registers the timer interface under INTERVAL_INTERFACE_NAME: the given object, or, for null,
	 * the built-in one whose start(function, ms) calls the named page function every ms
	 * milliseconds until stop().
	 */
	public void addIntervalJavascriptInterface(Object intervalInterface) {
		if (intervalInterface == null) {
			if (mInterval == null) {
				mInterval = new IntervalInterface();
			}
			intervalInterface = mInterval;
		}
		addJavascriptInterface(intervalInterface, INTERVAL_INTERFACE_NAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mInterval != null) {
			mInterval.cancel();
		}
		super.onDetachedFromWindow();
	}

	private class IntervalInterface implements Runnable {
		private String mFunction;
		private long mPeriod;

		/** function names a page function, such as "editor.tick"; periodMs must be positive. */
		@JavascriptInterface
		public void start(final String function, final int periodMs) {
			if (function == null || periodMs <= 0) {
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					removeCallbacks(IntervalInterface.this);
					mFunction = function;
					mPeriod = periodMs;
					postDelayed(IntervalInterface.this, mPeriod);
				}
			});
		}

		@JavascriptInterface
		public void stop() {
			post(new Runnable() {
				@Override
				public void run() {
					cancel();
				}
			});
		}

		void cancel() {
			mFunction = null;
			removeCallbacks(this);
		}

		@Override
		public void run() {
			if (mFunction == null) {
				return;
			}
			loadUrl("javascript:" + mFunction + "();");
			postDelayed(this, mPeriod);
		}
	}
}
