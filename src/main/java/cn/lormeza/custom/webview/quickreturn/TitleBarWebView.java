package cn.lormeza.custom.webview.quickreturn;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

/**
 * A WebView with a title bar view embedded above the page: the bar is a child at the top of the
 * content, scrolls away with it, and the page is drawn and touched one title height lower.
 */
@SuppressWarnings("deprecation")
public class TitleBarWebView extends WebView {

	private View mTitleBar;

	public TitleBarWebView(Context context) {
		super(context);
	}

	public TitleBarWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleBarWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Embeds the given view as the title bar; subclasses may place it another way. */
	public void setTitleBar(View titleBar) {
		setEmbeddedTitleBarCompat(titleBar);
	}

	/**
	 * Puts the view at the top of the content, full width, in place of any earlier one; null
	 * removes it.
	 */
	public void setEmbeddedTitleBarCompat(View titleBar) {
		if (mTitleBar == titleBar) {
			return;
		}
		if (mTitleBar != null) {
			removeView(mTitleBar);
		}
		mTitleBar = titleBar;
		if (titleBar != null) {
			if (titleBar.getParent() instanceof ViewGroup) {
				((ViewGroup) titleBar.getParent()).removeView(titleBar);
			}
			// A height the bar already asks for is kept; otherwise it wraps its content.
			ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
			int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
			addView(titleBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
		}
		requestLayout();
		invalidate();
	}

	/** Height of the embedded title bar, 0 without one. */
	public int getTitleHeight() {
		if (mTitleBar == null) {
			return 0;
		}
		int height = mTitleBar.getHeight();
		return height > 0 ? height : mTitleBar.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mTitleBar != null) {
			int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			ViewGroup.LayoutParams lp = mTitleBar.getLayoutParams();
			int height = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			mTitleBar.measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mTitleBar != null) {
			mTitleBar.layout(0, 0, mTitleBar.getMeasuredWidth(), mTitleBar.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int offset = getTitleHeight();
		if (offset == 0) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.translate(0, offset);
		super.onDraw(canvas);
		canvas.restore();
	}

	/** Touches that miss the title bar reach the page shifted back by the title height. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int offset = getTitleHeight();
		if (offset == 0) {
			return super.onTouchEvent(event);
		}
		event.offsetLocation(0, -offset);
		boolean handled = super.onTouchEvent(event);
		event.offsetLocation(0, offset);
		return handled;
	}
}
