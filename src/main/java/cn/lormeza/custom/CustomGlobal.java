package cn.lormeza.custom;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small helpers shared by the custom views and the note screens.
 */
public class CustomGlobal {

	public static final int GESTURE_DIRECTION_NONE = 0;
	public static final int GESTURE_DIRECTION_UP = 1;
	public static final int GESTURE_DIRECTION_DOWN = 2;
	public static final int GESTURE_DIRECTION_LEFT = 3;
	public static final int GESTURE_DIRECTION_RIGHT = 4;

	/**
	 * Measures the view from its layout params (unspecified where they wrap or fill). A view that
	 * has not been laid out yet is also laid out at its measured size, so getHeight() and
	 * getWidth() hold the size afterwards.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int widthSpec = lp != null && lp.width > 0
				? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = lp != null && lp.height > 0
				? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			int left = view.getLeft();
			int top = view.getTop();
			view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
		}
	}

	/**
	 * The main direction of the move from one event to the next: vertical when the raw y change
	 * is at least the raw x change, else horizontal. No move gives GESTURE_DIRECTION_NONE.
	 */
	public static int getGesttureNormalDirection(MotionEvent from, MotionEvent to) {
		float dx = to.getRawX() - from.getRawX();
		float dy = to.getRawY() - from.getRawY();
		if (dx == 0 && dy == 0) {
			return GESTURE_DIRECTION_NONE;
		}
		if (Math.abs(dy) >= Math.abs(dx)) {
			return dy < 0 ? GESTURE_DIRECTION_UP : GESTURE_DIRECTION_DOWN;
		}
		return dx < 0 ? GESTURE_DIRECTION_LEFT : GESTURE_DIRECTION_RIGHT;
	}

	/**
	 * True when the raw y position moved less than minDistance pixels between the two events, so
	 * the move is too small to count.
	 */
	public static boolean skipCurrentMotionEventByRawY(MotionEvent from, MotionEvent to, int minDistance) {
		return Math.abs(to.getRawY() - from.getRawY()) < minDistance;
	}
}
