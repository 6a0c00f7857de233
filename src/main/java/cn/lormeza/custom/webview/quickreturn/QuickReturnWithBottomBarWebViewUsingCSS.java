/*
 * A WebView that slides a title bar up and a bottom bar down as its content scrolls, and brings
 * them back. Scroll changes that follow a touch event move both bars by the scroll delta, clamped
 * between the hidden and shown limits. On release, bars left half-way are animated to one end
 * based on swipe direction. The limits stay zero until setHeadBar's posted task has measured the
 * title bar, so setHeadBar must run before bars can hide.
 */
package cn.lormeza.custom.webview.quickreturn;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.lormeza.custom.R;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class QuickReturnWithBottomBarWebViewUsingCSS extends WebView implements QuickReturnWithBottomBarWebViewInterface{

	public QuickReturnWithBottomBarWebViewUsingCSS(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		initAttrs(context,attrs);
	}

	public QuickReturnWithBottomBarWebViewUsingCSS(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		initAttrs(context,attrs);
	}

	public QuickReturnWithBottomBarWebViewUsingCSS(Context context) {
		super(context);
		init(context);
	}
	
	private int mBottomBarPlaceHolderHeight;
	private int mTitleBarPlaceHolderHeight;
	/**
	 * Reads attribute indexes 0 and 1 of the styleable as pixel sizes, defaulting to 0 when unset.
	 */
	private void initAttrs(Context context,AttributeSet attrs){
		TypedArray typeArray;
		typeArray = context.obtainStyledAttributes(attrs, R.styleable.quick_return_with_bottombar_webview);
		mBottomBarPlaceHolderHeight = typeArray.getDimensionPixelSize(0, 0);
		mTitleBarPlaceHolderHeight = typeArray.getDimensionPixelSize(1, 0);
		typeArray.recycle();
	}
	
	private void init(Context context){
		mTitleBarHeight = 0;
		mMaxTranslationY = 0;
	}
	
	private View mTitleBar;
	private int mTitleBarHeight;
	/**
	 * Hidden limit: minus the measured title height, e.g. -100 for a 100 px bar; mMaxTranslationY
	 * (0) is the shown limit.
	 */
	private int mMinTranslationY;
	private int mMaxTranslationY;
	@Override
	public void setHeadBar(View titleBar, androidx.appcompat.widget.Toolbar toolbar, android.widget.TextView title, cn.lormeza.sdk.api.WizObject.WizDocument doc) {
		mTitleBar = titleBar;
		// the height is only known once the title bar has been laid out
		mTitleBar.post(new Runnable(){

			@Override
			public void run() {
				mTitleBarHeight = mTitleBar.getHeight();
				mMinTranslationY = -1 * mTitleBarHeight;
			}
			
		});
	}
	
	private View mBottomBar;
	@Override
	public void setBottomBar(View bottomBar,Activity activity){
		mBottomBar = bottomBar;
	}
	
	/**
	 * Set on every touch event and cleared by the first scroll change after it, so only scroll
	 * changes that follow a touch move the bars.
	 */
	private boolean isTouch = false;
	private float mActionDownY;
	private float mActionUpY;
	private boolean isActionUpOrCancel = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			mActionDownY = event.getY(); 
			isActionUpOrCancel = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mActionUpY = event.getY();
			isActionUpOrCancel = true;
			onActionUpOrCancel();
			break;
		}
		isTouch = true;
		return super.onTouchEvent(event);
	}
	
	/**
	 * Does nothing when the title bar sits exactly at either limit or the finger ended where it
	 * started. Overscroll (negative scrollY) snaps both bars shown at once. An upward swipe hides
	 * the bottom bar, and hides the title bar only once scrolled past its height. A downward swipe
	 * shows both.
	 */
	private void onActionUpOrCancel(){
		if(mTitleBar!=null){
			int oldTY = (int) ViewHelper.getTranslationY(mTitleBar);
			// only settle the bars when they stopped half-way
			if(oldTY == mMinTranslationY || oldTY == mMaxTranslationY){
				
			}else{
				int scrollY = getScrollY();
				if(scrollY<0){
					setTranslationY(mTitleBar, mMaxTranslationY);
					setTranslationY(mBottomBar, -mMaxTranslationY);
				}else if(mActionUpY<mActionDownY){
					if(scrollY>mTitleBarHeight){
						startAnimation(mTitleBar, mMinTranslationY);
					}
					startAnimation(mBottomBar, -mMinTranslationY);
				}else if(mActionUpY>mActionDownY){
					startAnimation(mTitleBar, mMaxTranslationY);
					startAnimation(mBottomBar, -mMaxTranslationY);
				}
			}
		}
	}
	
	private void setTranslationY(View view,int translationY){
		if(view!=null){
			ViewHelper.setTranslationY(view, translationY);
		}
	}
	
	private void startAnimation(View view,int translationY){
		if(view!=null){
			// Cancelling first makes the new target replace any running animation rather than
			// queue behind it.
			ViewPropertyAnimator.animate(view).cancel();
			ViewPropertyAnimator.animate(view).translationY(translationY);
		}
	}
	
	@Override
	public boolean isTitleBarShow(){
		return ViewHelper.getY(mTitleBar)>=0;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(isTouch){
			isTouch = false;
			if(mTitleBar!=null){
				ViewPropertyAnimator.animate(mTitleBar).cancel();
				if(mBottomBar!=null){
					ViewPropertyAnimator.animate(mBottomBar).cancel();
				}
				if(isActionUpOrCancel){
					onActionUpOrCancel();
				}
				int offset = (t - oldt);
				// Near the top while scrolling down, the title bar tracks the content exactly:
				// with a 100 px bar and t = 40, the title goes to -40 and the bottom bar to +40.
				if(t<=mTitleBarHeight && offset>0 && t>0){
					setTranslationY(mTitleBar, -t);
					setTranslationY(mBottomBar, t);
				}else{
					int oldTY = (int) ViewHelper.getTranslationY(mTitleBar);
					// Moves opposite to the scroll delta and clamps: oldTY -30, offset 90 gives
					// -120, clamped to -100.
					int newTY = (oldTY - offset);
					if(offset>0){
						if(oldTY!=mMinTranslationY){
							newTY = Math.max(newTY, mMinTranslationY);
							setTranslationY(mTitleBar, newTY);
							setTranslationY(mBottomBar, -newTY);
						}
					}else if(offset<0){
						if(oldTY!=mMaxTranslationY){
							newTY = Math.min(newTY, mMaxTranslationY);
							setTranslationY(mTitleBar, newTY);
							setTranslationY(mBottomBar, -newTY);
						}
					}
				}
				}
			}
	}

	@Override
	public WebView getContentWebView() {
		return this;
	}
	
	@Override
	public void setOriginalPosition(double x,double y){
		// Runs JavaScript in the page to set the document body's scroll offsets.
		loadUrl("javascript:{" +
	              "document.body.scrollLeft="+x+"; " +
	              "document.body.scrollTop="+y+";" +
	            "}");
	}

	@Override
	public int getTitleHeight() {
		return mTitleBarHeight;
	}
	
	@Override
	public int getVisibleContentScrollY(){
		int webViewScroll = getScrollY();
		int webViewTiltleHeight = getTitleHeight();
		int titleBarHeight = isTitleBarShow() ? webViewTiltleHeight : 0;
		// Equals scrollY while the title bar shows; otherwise scrollY minus the title height, e.g.
		// 300 - 100 = 200.
		return (webViewScroll + titleBarHeight - webViewTiltleHeight);
	}

	@Override
	public boolean isPaddingBottom() {
		return mBottomBar!=null;
	}

}
