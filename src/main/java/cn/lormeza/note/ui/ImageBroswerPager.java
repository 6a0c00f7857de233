/*
 * Adds a flag that turns off a ViewPager's swiping. When the flag is cleared, both touch hooks
 * report events as unhandled, so the current page stays put until setScrollEnable runs again.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览ViewPager.
 */
public class ImageBroswerPager extends ViewPager {
	/**
	 * 是否允许滚动. true:为允许 false:不允许
	 */
	private boolean mScrollable = true;

	public ImageBroswerPager(Context context) {
		super(context);
	}

	public ImageBroswerPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置为可滚动
	 */
	public void setScrollEnable(){
		mScrollable = true;
	}

	/**
	 * 设置为不可滚动
	 */
	public void setScrollDisable(){
		mScrollable = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// An exception from the superclass is swallowed and treated as not intercepted, so it does
		// not propagate out of the pager.
		try {
			if (mScrollable) {
				return super.onInterceptTouchEvent(ev);
			}
		} catch (Exception localException) {
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			if (mScrollable) {
				return super.onTouchEvent(ev);
			}
		} catch (Exception localException) {
		}
		return false;
	}

}
