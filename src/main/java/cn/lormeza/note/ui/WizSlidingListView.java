/*
 * A list view that drops its own touch handling while the linked sliding layout has judged the
 * gesture horizontal. This stops the list from scrolling vertically during a menu slide.
 * setmSlidingLayout must be called before any touch reaches the list.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class WizSlidingListView extends ListView {
	WizSlidingLinearLayout mSlidingLayout;

	public WizSlidingListView(Context context) {
		super(context);
	}

	public WizSlidingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizSlidingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false declines the event. When the gesture is not horizontal, the list handles
		// it normally.
		return mSlidingLayout.isHorizontal() ? false : super.onTouchEvent(ev);
	}

	public void setmSlidingLayout(WizSlidingLinearLayout slidingLayout) {
		mSlidingLayout = slidingLayout;
	}
}
