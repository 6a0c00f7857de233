/*
 * Measures views before they are laid out, so their width can be read without a parent;
 * getViewWidth skips null and GONE views, then calls measureView, which builds measure specs from
 * the view's layout params.
 */
package cn.lormeza.sdk.util;

import android.view.View;
import android.view.ViewGroup;

public class UIUtil {

	/**
	 * Measured width of a view that may not be laid out yet; 0 for null or a GONE view.
	 */
	public static int getViewWidth(View view) {
		int measuredWidth = 0;
		if(view == null || view.getVisibility() == View.GONE){
			return 0;
		}
		measureView(view);
		measuredWidth = view.getMeasuredWidth();
		return measuredWidth;
	}

	public static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// A view with no layout params measures as match-parent width and wrap-content height.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a fixed positive height is measured exactly; wrap-content, match-parent or 0 is
		// measured with no limit, giving the view's natural height.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
