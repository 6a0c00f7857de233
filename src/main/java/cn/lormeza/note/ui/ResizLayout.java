/*
 * A LinearLayout that passes every size change, with the new and old width and height, to one
 * optional listener.
 */
package cn.lormeza.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizLayout extends LinearLayout {
	private OnResizeListener mListerner = null;

	public ResizLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 设置尺寸变化监听
	public void setOnResizeListener(OnResizeListener l) {
		mListerner = l;
	}

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// With no listener set, size changes are only handled by the base class.
		if (mListerner != null) {
			mListerner.OnResize(w, h, oldw, oldh);
		}
	}
}
