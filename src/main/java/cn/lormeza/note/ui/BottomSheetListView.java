/*
 * A ListView for use inside a bottom sheet. It takes every touch gesture for itself and, while it
 * can scroll, asks its parent not to intercept the gesture, so the sheet does not take scrolls
 * meant for the list.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    /**
     * View是否能上下滑动
     *
     * @return true 能滑动,false 不能滑动
     */
    public boolean canScrollVertically(AbsListView child) {
        if (child == null || child.getChildCount() <= 0) {
            return false;
        }
        // isBottom can only be true when isTop is, so the result is true exactly when the list is
        // not resting at its very top, that is, when the first item is not visible with its top at
        // 0.
        boolean isTop = !(child.getFirstVisiblePosition() == 0 && child.getChildAt(0).getTop() == 0);
        boolean isBottom = isTop ? (child.getLastVisiblePosition() == child.getChildCount()) : false;

        if (isTop || isBottom) {
            return true;
        } else {
            return false;
        }
    }
}
