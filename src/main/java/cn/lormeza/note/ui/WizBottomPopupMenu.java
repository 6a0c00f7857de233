/*
 * A popup window that shows a menu layout full-width along the bottom of an activity, with a
 * bottom animation style and a gray background, and that closes when the user touches outside it.
 * Only the Activity constructor inflates and configures the content. updateUI shows the popup
 * anchored to the activity's root view, bottom-centred, if it is not already showing.
 */
package cn.lormeza.note.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.lormeza.note.R;

public class WizBottomPopupMenu extends PopupWindow {
	private View mWindowView;

	public WizBottomPopupMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WizBottomPopupMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizBottomPopupMenu(Activity activity) {
		super(activity);
		initMenu(activity);

		onCreate(activity);
	}

	private void initMenu(Activity activity) {
		mWindowView = View.inflate(activity, R.layout.popup_window_bottom_menu,
				null);
		setContentView(mWindowView);
		// 设置弹出窗体的宽高
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable together with a background drawable and outside-touchable lets a touch outside
		// the popup dismiss it.
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);

		setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.popup_window_background_gray));
		this.setOutsideTouchable(true);
	}

	private void onCreate(Activity activity) {

	}

	public void onActiviyResume() {

	}

	public void updateUI(Activity activity) {
		// The check stops a second showAtLocation call while the popup is already visible.
		if (!isShowing()) {
			View parent = activity.findViewById(android.R.id.content)
					.getRootView();
			showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}

	public void destory() {

	}
}
