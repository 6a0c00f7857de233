/*
 * A popup that wraps its content. Through the view constructor it gets a background drawable and
 * outside touches, so a tap outside dismisses it.
 */
package cn.lormeza.note.fingerPaint;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class FingerPaintPopWindow extends PopupWindow {

	public FingerPaintPopWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FingerPaintPopWindow(View contentView, boolean focusable) {
		super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				focusable);
		setBackgroundDrawable(new BitmapDrawable()); // 设置背景
		setOutsideTouchable(true); // 可外部单击取消
		// Turns focus on regardless of the focusable argument.
		setFocusable(true); // 可获得焦点
	}

	public FingerPaintPopWindow(Context context) {
		super(context);
	}

}
