/*
 * Watches each touch stream while the menu is not out and forwards horizontal gestures to the
 * linked scroll view. Every ACTION_DOWN is sent to horView and resets the direction. Later events
 * are compared with a copy of the previous one, and once movement reads as horizontal they are
 * forwarded as well. WizSlidingListView reads isHorizontal to stop its own scrolling. While the
 * menu is out, every event is intercepted.
 */
package cn.lormeza.note.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

@SuppressLint("Recycle")
public class WizSlidingLinearLayout extends LinearLayout {

	View horView;

	public WizSlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isHorizontal = false;
	private MotionEvent oldEvent;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Stays true while the menu is out, so the layout claims every event and children receive
		// none.
		boolean handled = true;
		if (!WizMenuHorizontalScrollView.menuOut) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				horView.onTouchEvent(ev);
				isHorizontal = false;
			} else {
				// The distance is measured from the previous event, not from the down point.
				float deltaX = Math.abs(ev.getRawX() - oldEvent.getRawX());
				if (!isHorizontal()) {
					float deltaY = Math.abs(ev.getRawY() - oldEvent.getRawY());
					// Example: dx 10 and dy 4 count as horizontal. Once set, the flag is not
					// rechecked until the next down event.
					isHorizontal = deltaX > deltaY && deltaX > 3;
				}
				if (isHorizontal()) {
					if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						// Skips moves with no horizontal travel since the last event.
						if (deltaX > 0) {
							horView.onTouchEvent(ev);
						}
					} else {
						horView.onTouchEvent(ev);
					}
				}
			}
			// Copied because the passed event is reused by the framework after this call.
			oldEvent = MotionEvent.obtain(ev);
			handled = super.onInterceptTouchEvent(ev);
		}
		return handled;
	}

	/**
	 * Must be set before the first touch, since every down event is sent to this view.
	 */
	public void setScrollView(View scrollView) {
		this.horView = scrollView;
	}

	public boolean isHorizontal() {
		return isHorizontal;
	}
}
