/*
 * Lets paging be switched off: the two toggle methods set a flag that both touch hooks check,
 * passing events to ViewPager only while it is true.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 *@description viewpager for image browser
 */
public class ImageBrowserPager extends ViewPager {
	
	/**
	 * Starts true, so the pager swipes until setScrollDisable is called.
	 */
	private boolean mScrollable = true;

	public ImageBrowserPager(Context context) {
		super(context);
	}

	public ImageBrowserPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollEnable()
	{  
		mScrollable = true;   
	}
	
	public void setScrollDisable()
	{  
		mScrollable = false;   
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if(mScrollable)	return super.onInterceptTouchEvent(ev);
			// While disabled, returning false lets child views keep the gesture.
			return false;
		} catch (Exception e) {
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// An exception from ViewPager's handling is swallowed, and the event is reported as
		// unhandled.
		try {
			if(mScrollable)	return super.onTouchEvent(ev);  
			return false;
		} catch (Exception e) {
		}
		return false;
	}

}
